/*
 * Runs the per-tick logic and extra drawing for every map object built on Sprite, picking a
 * behaviour by animGroup. The same class covers enemies, the player's unit, floating numbers and
 * labels, dropped pickups, chests, a charging attack, a projectile and a following summon, and
 * several kinds reuse actionId as a payload such as an item id or a damage value. update is called
 * once per tick and advances timers, removes expired objects with reset, and reaches into
 * TileMapScene's shared object table and player and into GameScreen for damage, items and popups.
 * paint and paintOverlay draw on top of the sprite after the camera offset is subtracted. For
 * enemies, updateBehavior drives a mode-based AI on event 100 and plays attacks through
 * playAction.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All branching keys on animGroup, so loadStats should run after animGroup and animSet are set,
 * because it fills hit points, ranges and bounds from them.
 */
public final class BattleUnit extends Sprite {
    /**
     * Ticks a dropped item stays on the map before reset removes it; paint starts blinking it
     * after tick 80, so the last 20 ticks blink.
     */
    private static final int PICKUP_LIFETIME = 100;
    /**
     * A buff ends once buffTimer counts past this value, which triggers GameScreen.recalcStats so
     * stats drop the buff.
     */
    private static final int BUFF_TICKS = 600;
    /**
     * Per-kind tick counter whose meaning depends on animGroup (popup age, pickup age, charge
     * step); reset and loadStats both zero it.
     */
    public int stateTimer = 0;
    /**
     * When true, the damage number is drawn in red and, on its first tick, with a strip of image
     * 20 across the screen.
     */
    public boolean isCritical = false;
    public int attackCounter = 0;
    /**
     * Number of overlay frames the health bar stays visible once healthBarTimer is started.
     */
    public short healthBarDuration = 100;
    /**
     * -1 hides the health bar; any other value counts frames up to healthBarDuration.
     */
    public int healthBarTimer = -1;
    public int buffSkill = 0;
    /**
     * -1 means no buff is active; otherwise it counts update ticks up to BUFF_TICKS.
     */
    public int buffTimer = -1;
    /**
     * Only the value 0 runs the stun handling in updateBehavior mode 9; -1 turns it off and is
     * restored by reset.
     */
    public int stunState = -1;
    public int stunTimer = 0;

    /**
     * Returns the player unit (animGroup 0) to action 0 without forcing the animation to restart;
     * other kinds ignore the call.
     */
    public final void standIdle() {
        if (this.animGroup == 0) {
            this.setAction(0, false);
        }
    }

    public final void update() {
        // Returning before super.update freezes suspended units completely, including their
        // animation and buff timer.
        if (this.isSuspended()) {
            return;
        }
        super.update();
        if (this.buffTimer != -1) {
            ++this.buffTimer;
            if (this.buffTimer > BUFF_TICKS) {
                this.buffTimer = -1;
                GameScreen.recalcStats();
            }
        }
        // Number and label popups: groups -2, -3 and -5 are removed when stateTimer reaches 8,
        // group -4 when it reaches 11, and paintOverlay uses the same counter to raise the text.
        if (this.animGroup == -2 || this.animGroup == -3 || this.animGroup == -5) {
            ++this.stateTimer;
            if (this.stateTimer <= 7) return;
            this.reset();
            return;
        }
        if (this.animGroup == -4) {
            ++this.stateTimer;
            if (this.stateTimer <= 10) return;
            this.reset();
            return;
        }
        // Pickups age even when the player is far away; collection is only tried while the player
        // is within isNear range 1.
        if (this.animGroup == -6 || this.animGroup == -7) {
            ++this.stateTimer;
            if (this.stateTimer > PICKUP_LIFETIME) {
                this.reset();
            }
            if (!this.isNear(TileMapScene.player, 1)) return;
            boolean collected = false;
            // Group -6 goes into the bag (popup 1 on success, 3 on failure) and refreshes the
            // quick items; group -7 goes through addItem (popup 2 or 4). A failed pickup stays on
            // the map and retries the next tick.
            if (this.animGroup == -6) {
                collected = GameScreen.bag.add(this.actionId);
                byte popupType = collected ? (byte)1 : 3;
                GameScreen.setPopup(popupType, this.actionId);
                if (collected) {
                    GameScreen.refreshQuickItems();
                }
            } else {
                collected = GameScreen.addItem(this.actionId);
                byte popupType = collected ? (byte)2 : 4;
                GameScreen.setPopup(popupType, this.actionId);
            }
            if (!collected) return;
            this.reset();
            return;
        }
        // One-shot effect groups that are removed as soon as their animation reports actionDone.
        if (this.animGroup == 5 || this.animGroup == 6 || this.animGroup == 7 || this.animGroup == 11 || this.animGroup == 86 || this.animGroup == 10 || this.animGroup == 14 || this.animGroup == 15 || this.animGroup == 16 || this.animGroup == 17 || this.animGroup == 37 || this.animGroup == 41) {
            if (!this.actionDone) return;
            this.reset();
            return;
        }
        // Charging attack: speed falls by 1024 per tick from 6144 on tick 1 to 0 on tick 7, then
        // it moves the opposite way, rising from 1024 on tick 8 to 6144 on tick 13, and on tick 14
        // it stops and is removed.
        if (this.animGroup == 13) {
            ++this.stateTimer;
            switch (this.stateTimer) {
                case 1: {
                    this.setSpeed(6144);
                    break;
                }
                case 2: {
                    this.setSpeed(5120);
                    break;
                }
                case 3: {
                    this.setSpeed(4096);
                    break;
                }
                case 4: {
                    this.setSpeed(3072);
                    break;
                }
                case 5: {
                    this.setSpeed(2048);
                    break;
                }
                case 6: {
                    this.setSpeed(1024);
                    break;
                }
                case 7: {
                    this.setSpeed(0);
                    break;
                }
                case 8: {
                    this.moveOpposite(1024);
                    break;
                }
                case 9: {
                    this.moveOpposite(2048);
                    break;
                }
                case 10: {
                    this.moveOpposite(3072);
                    break;
                }
                case 11: {
                    this.moveOpposite(4096);
                    break;
                }
                case 12: {
                    this.moveOpposite(5120);
                    break;
                }
                case 13: {
                    this.moveOpposite(6144);
                    break;
                }
                default: {
                    this.setSpeed(0);
                    this.reset();
                }
            }
            // Every tick of the charge, including the removal tick, damages each active enemy
            // within range 20; the cast assumes every active slot holds a BattleUnit.
            for (int i = 1; i < TileMapScene.maxObjects; ++i) {
                if (!TileMapScene.objects[i].active) continue;
                BattleUnit target = (BattleUnit) TileMapScene.objects[i];
                if (!target.isEnemy() || !this.isInRange(TileMapScene.objects[i], 20)) continue;
                // Turns the hit enemy to face the charge on an 8-direction scale, for example
                // charge facing 6 gives (6 + 4) & 7 = 2.
                target.setFacing(this.getFacing() + 4 & 7);
                GameScreen.damageEnemy(target, 27);
            }
            return;
        }
        // Projectile that moves at speed 1536; it lands an enemy attack and disappears on contact
        // with the player, or stops and disappears once flag bit 0x4000 is set.
        if (this.animGroup == 44) {
            this.setSpeed(1536);
            if (this.isNear(TileMapScene.player, 1)) {
                GameScreen.tryEnemyAttack(this);
                this.reset();
                return;
            }
            if ((this.flags & 0x4000) == 0) return;
            this.setSpeed(0);
            this.reset();
            return;
        }
        // These groups are removed only after their action 1 has finished; other actions leave
        // them in place.
        if (this.animGroup == 9 || this.animGroup == 43 || this.animGroup == 39 || this.animGroup == 45) {
            if (this.actionId != 1 || !this.actionDone) return;
            this.reset();
            return;
        }
        // Chest: action 2 is the opening animation; once it finishes the chest switches to action
        // 1 and looks up its drop.
        if (this.animGroup == 8) {
            if (this.actionId != 2) return;
            if (!this.actionDone) return;
            this.setAction(1, false);
            short targetItemId = -1;
            // chestDrops holds pairs (mapId, itemId). The first pair for the current map is marked
            // in chestOpened at the pair index, for example i = 4 marks chestOpened[2], and its
            // item is spawned as a group -7 pickup 8 pixels below the chest.
            for (int i = 0; i < GameData.chestDrops.length; i += 2) {
                if (GameData.chestDrops[i] != TileMapScene.mapId) continue;
                targetItemId = GameData.chestDrops[i + 1];
                GameData.chestOpened[i >> 1] = true;
                break;
            }
            if (targetItemId == -1) return;
            TileMapScene.spawnObjectDirect(-1, -1, -7, targetItemId, 0, 0, 0, this.posX, this.posY + 8);
            return;
        }
        // Following summon: it steers toward a point offset from the player by facing, 40 pixels
        // below for facing 0, 40 above for 4, and 40 to the side and 20 above for 6 and 2.
        if (this.animGroup == 12) {
            int targetX = TileMapScene.player.posX;
            int targetY = TileMapScene.player.posY;
            // follow a point in front of (or beside) the player, depending on the player's facing
            if (TileMapScene.player.getFacing() == 0) {
                targetY += 40;
            } else if (TileMapScene.player.getFacing() == 4) {
                targetY -= 40;
            } else if (TileMapScene.player.getFacing() == 6) {
                targetX += 40;
                targetY -= 20;
            } else if (TileMapScene.player.getFacing() == 2) {
                targetX -= 40;
                targetY -= 20;
            }
            // Absolute distances to the target point; the summon stops once both are under 3
            // pixels, so it does not jitter around the target.
            int dx = this.posX - targetX;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = this.posY - targetY;
            if (dy < 0) {
                dy = -dy;
            }
            this.faceToward(targetX, targetY);
            this.setStep(768, 768);
            this.setSpeed(Sprite.fixedScale * 2);
            if (dx < 3 && dy < 3) {
                this.setSpeed(0);
            }
            // The summon neither counts down nor attacks while a script is running.
            if (TileMapScene.isInScript()) return;
            // Attack interval in ticks comes from skill 21's level, read from skillValues starting
            // at 189 and multiplied by 5; for example a value of 4 gives 20, so an attack fires on
            // every 21st tick. skillLevels[21] must be at least 1 here.
            int interval = GameData.skillValues[189 + (GameData.skillLevels[21] - 1)] * 5;
            ++this.attackCounter;
            if (this.attackCounter <= interval) return;
            this.attackCounter = 0;
            BattleUnit enemy = this.findEnemyInRange(65);
            if (enemy == null) return;
            // Spawns a group -9 effect at the enemy; its paintOverlay draws lightning from this
            // summon to it while damageEnemy applies hit type 6.
            TileMapScene.spawnObjectDirect(-1, -1, -9, -1, TileMapScene.player.getFacing(), -32752, 0, enemy.posX, enemy.posY);
            GameScreen.damageEnemy(enemy, 6);
        } else if (this.animGroup == -9) {
            ++this.stateTimer;
            if (this.stateTimer <= 3) return;
            this.reset();
        }
    }

    /**
     * Only enemies and the summon pause, and only while the player's actionId is 33, 21 or 27;
     * every other object keeps updating.
     */
    public final boolean isSuspended() {
        if (!this.isEnemy() && this.animGroup != 12) {
            return false;
        }
        if (TileMapScene.player.actionId == 33) {
            return true;
        }
        if (TileMapScene.player.actionId == 21) {
            return true;
        }
        return TileMapScene.player.actionId == 27;
    }

    /**
     * Enemy kinds are exactly these nine animGroup values; all AI, health bars and damage lookups
     * rely on this list.
     */
    public final boolean isEnemy() {
        return this.animGroup == 18 || this.animGroup == 19 || this.animGroup == 20 || this.animGroup == 21 || this.animGroup == 22 || this.animGroup == 23 || this.animGroup == 34 || this.animGroup == 38 || this.animGroup == 40;
    }

    /**
     * An enemy cannot be hit only when its actionId is 21 while the player's actionId is 6, 9 or
     * 12; of the other kinds, only groups 9, 43, 39 and 45 are hittable.
     */
    public final boolean isHittable() {
        if (this.isEnemy()) {
            if (TileMapScene.player.actionId != 6 && TileMapScene.player.actionId != 9 && TileMapScene.player.actionId != 12 || this.actionId != 21) {
                return true;
            }
            return false;
        }
        if (this.animGroup == 9 || this.animGroup == 43 || this.animGroup == 39) return true;
        if (this.animGroup != 45) return false;
        return true;
    }

    /**
     * Script events for this object. Map-change events do nothing until GameScreen.allDead is
     * true, then change the map and remove this object; events 3, 4 and 13 switch to mode 1 and
     * open menu screens 15, 8 and 11.
     */
    public final void onScriptEvent(byte event) {
        int i;
        int n;
        switch (event) {
            case 0: {
                if (this.actionId != 0) {
                    return;
                }
                System.out.println("dakaixiangzi");
                // Starts the chest opening animation, but only from the closed action 0, so
                // repeated events do nothing.
                this.setAction(2, false);
                return;
            }
            case 2: {
                if (!GameScreen.allDead()) {
                    return;
                }
                TileMapScene.changeMap(10, 2, 18, 6, 0, 0, false, 0);
                this.reset();
                return;
            }
            case 1: {
                if (!GameScreen.allDead()) {
                    return;
                }
                TileMapScene.changeMap(7, 2, 16, 12, 2, 0, false, 0);
                this.reset();
                return;
            }
            case 3: {
                GameScreen.setMode((byte)1);
                GameScreen.menuPanel.setScreen((byte)15);
                return;
            }
            case 4: {
                GameScreen.setMode((byte)1);
                GameScreen.menuPanel.setScreen((byte)8);
                return;
            }
            case 5: {
                if (!GameScreen.allDead()) return;
                TileMapScene.changeMap(11, 2, 7, 11, 6, 0, false, 0);
                this.reset();
                return;
            }
            case 6: {
                if (!GameScreen.allDead()) return;
                // Event 6 also counts the warp in GameBase.warpCount before changing the map.
                ++GameBase.warpCount;
                TileMapScene.changeMap(0, 9, 34, 23, 0, 0, false, 0);
                this.reset();
                return;
            }
            case 7: {
                if (!GameScreen.allDead()) return;
                TileMapScene.changeMap(39, 2, 16, 15, 0, 0, false, 0);
                this.reset();
                return;
            }
            case 8: {
                if (!GameScreen.allDead()) return;
                TileMapScene.changeMap(27, 2, 15, 19, 2, 0, false, 0);
                this.reset();
                return;
            }
            case 11: {
                if (!GameScreen.allDead()) return;
                TileMapScene.changeMap(36, 2, 19, 9, 6, 0, false, 0);
                this.reset();
                return;
            }
            case 12: {
                n = GameScreen.bag.count();
                i = 0;
                // Only the first bag slot holding item 53 is used: one unit is removed and scene 1
                // starts; without that item, scene 0 starts instead.
                while (i < n) {
                    int itemId = GameScreen.bag.getItemId(i);
                    if (itemId == 53) {
                        GameScreen.bag.removeOne(i);
                        TileMapScene.startScene(1, true);
                        return;
                    }
                    ++i;
                }
                TileMapScene.startScene(0, true);
                return;
            }
            case 13: {
                GameScreen.setMode((byte)1);
                GameScreen.menuPanel.setScreen((byte)11);
                return;
            }
        }
        return;
    }

    /**
     * Sets per-kind starting values after spawn: the draw offset, enemy stats, pickup bounds and
     * the chest's open or closed frame.
     */
    public final void loadStats() {
        this.stateTimer = 0;
        this.isCritical = false;
        if (this.animGroup == 1 || this.animGroup == 13) {
            this.screenOffsetY = -30;
        } else if (this.animGroup == 36) {
            this.screenOffsetY = 120;
        }
        if (this.isEnemy()) {
            // animSet selects a row of 10 entries in monsterData, with max hp at entry 0 and step
            // at entry 6; for example row 3 reads entries 30 and 36.
            byte statsRow = this.animSet;
            this.setShadow(GameScreen.images[7], -12566456);
            if (this.animGroup == 34 || this.animGroup == 40) {
                // The first range is always 7 tiles; the second depends on the enemy kind (4 or 3
                // tiles, 50 or 40), and the third is 20.
                this.setAiRanges(7 * GameData.tileSize, 4 * GameData.tileSize, 20);
            } else if (this.animGroup == 38) {
                this.setAiRanges(7 * GameData.tileSize, 3 * GameData.tileSize, 20);
            } else if (this.animGroup == 21) {
                this.setAiRanges(7 * GameData.tileSize, 50, 20);
            } else {
                this.setAiRanges(7 * GameData.tileSize, 40, 20);
            }
            if (this.animGroup == 40) {
                // Group 40 ignores monsterData and uses a fixed hit point total and step.
                this.maxHp = 299999;
                this.maxStep = 4;
            } else {
                this.maxHp = GameData.monsterData[statsRow * 10 + 0];
                this.maxStep = GameData.monsterData[statsRow * 10 + 6];
            }
            // Enemies always start at full health.
            this.hp = this.maxHp;
            return;
        }
        if (this.animGroup == -6 || this.animGroup == -7) {
            // Pickup hit box spans 16 pixels wide, from x -8 to 8, and 24 tall, from y -20 to 4,
            // relative to the position.
            this.boundsBox[0] = -8;
            this.boundsBox[1] = -20;
            this.boundsBox[2] = 8;
            this.boundsBox[3] = 4;
            return;
        }
        if (this.animGroup == 3 || this.animGroup == 4 || this.animGroup == 24 || this.animGroup == 25 || this.animGroup == 26 || this.animGroup == 27 || this.animGroup == 28 || this.animGroup == 29 || this.animGroup == 30 || this.animGroup == 31 || this.animGroup == 32 || this.animGroup == 33 || this.animGroup == 35) {
            if (GameScreen.images[7] != null) {
                this.setShadow(GameScreen.images[7], -12566456);
            }
            return;
        }
        // The chest picks its frame from the first chestDrops pair for this map, forcing action 1
        // if it was already opened and action 0 if not; with no pair, nothing is set.
        if (this.animGroup == 8) {
            for (int i = 0; i < GameData.chestDrops.length; i += 2) {
                if (GameData.chestDrops[i] != TileMapScene.mapId) continue;
                if (!GameData.chestOpened[i / 2]) {
                    this.setAction(0, true);
                    return;
                }
                this.setAction(1, true);
                return;
            }
        }
    }

    public final void reset() {
        // The base reset runs first, then the kind-specific counters are cleared so a reused slot
        // starts clean.
        super.reset();
        this.stateTimer = 0;
        this.isCritical = false;
        this.healthBarTimer = -1;
        this.stunState = -1;
        this.stunTimer = 0;
        // The leader object, such as the stun effect spawned in updateBehavior, is reset too so it
        // does not stay on the map after this unit.
        if (this.leader != null) {
            this.leader.reset();
            this.leader = null;
        }
    }

    /**
     * Pickups draw a centred shadow (image 7) and an icon 12 pixels higher that bobs by stateTimer
     * & 3: 0 gives -1, 1 gives 0, 2 gives +1, 3 gives 0.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        if (this.animGroup == -6) {
            // After tick 80 even ticks are skipped, so the pickup blinks until PICKUP_LIFETIME
            // removes it.
            if (this.stateTimer > 80 && (this.stateTimer & 1) == 0) {
                return;
            }
            int x = this.posX - TileMapScene.getCameraX();
            int y = this.posY - TileMapScene.getCameraY();
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // A group -6 pickup whose actionId is -1 draws nothing beyond the sprite itself.
            if (this.actionId == -1) {
                return;
            }
            GameScreen.drawClipped(g, GameScreen.images[7], x - (GameScreen.images[7].getWidth() >> 1), y - (GameScreen.images[7].getHeight() >> 1), 0, 0, GameScreen.images[7].getWidth(), GameScreen.images[7].getHeight());
            y -= 12;
            GameScreen.drawItemIcon(g, x - 8, y - 8 + ((this.stateTimer & 3) == 3 ? 0 : (this.stateTimer & 3) - 1), this.actionId);
        } else if (this.animGroup == -7) {
            if (this.stateTimer > 80 && (this.stateTimer & 1) == 0) {
                return;
            }
            int x = this.posX - TileMapScene.getCameraX();
            int y = this.posY - TileMapScene.getCameraY();
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            GameScreen.drawClipped(g, GameScreen.images[7], x - (GameScreen.images[7].getWidth() >> 1), y - (GameScreen.images[7].getHeight() >> 1), 0, 0, GameScreen.images[7].getWidth(), GameScreen.images[7].getHeight());
            GameScreen.drawEquipIcon(g, x, y - 12 + ((this.stateTimer & 3) == 3 ? 0 : (this.stateTimer & 3) - 1), this.actionId);
        }
    }

    /**
     * Health bars show for the player unit and enemies while healthBarTimer runs; the timer
     * advances here, once per overlay frame, not in update.
     */
    public final void paintOverlay(Graphics g) {
        super.paintOverlay(g);
        if ((this.animGroup == 0 || this.isEnemy()) && this.healthBarTimer != -1) {
            ++this.healthBarTimer;
            if (this.healthBarTimer > this.healthBarDuration) {
                this.healthBarTimer = -1;
            }
            this.drawHealthBar(g);
        }
        if (this.animGroup == 0) {
            this.drawBuffIcon(g);
            return;
        }
        // Popups rise from 32 pixels above the unit by a slowing table (+4, +8, +11, +14, +17,
        // +19, +21 for ticks 1 to 7), then 1 pixel per tick; for example tick 9 gives 32 + 21 + 2
        // = 55.
        if (this.animGroup == -2 || this.animGroup == -3 || this.animGroup == -4 || this.animGroup == -5) {
            int offset = 32;
            if (this.stateTimer == 1) {
                offset += 4;
            } else if (this.stateTimer == 2) {
                offset += 8;
            } else if (this.stateTimer == 3) {
                offset += 11;
            } else if (this.stateTimer == 4) {
                offset += 14;
            } else if (this.stateTimer == 5) {
                offset += 17;
            } else if (this.stateTimer == 6) {
                offset += 19;
            } else if (this.stateTimer == 7) {
                offset += 21;
            } else if (this.stateTimer > 7) {
                offset += 21 + (this.stateTimer - 7);
            }
            int screenX = this.posX - TileMapScene.getCameraX();
            int screenY = this.posY - TileMapScene.getCameraY() - offset;
            if (this.animGroup == -4) {
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                UiHelper.drawOutlinedString(g, "L\u00ean c\u00e2\u0301p", screenX, screenY - UiHelper.fontHeight, 17, 0xFFFFFF, 0xFF00, 0);
            } else if (this.animGroup == -5) {
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                UiHelper.drawOutlinedString(g, "Tr\u01b0\u01a1\u0323t", screenX, screenY - UiHelper.fontHeight, 17, 0xFFFFFF, 255, 0);
            } else {
                // A critical hit shows actionId as the damage number in red; on tick 1 it also
                // tiles image 20 across the screen in 16-pixel steps, using width / 16 + 1 tiles
                // to cover a partial tile, for example 16 tiles for a width of 240.
                if (this.isCritical) {
                    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    UiHelper.drawOutlinedString(g, String.valueOf(this.actionId), screenX, screenY - UiHelper.fontHeight, 17, 0xFFFFFF, 0xFF0000, 0);
                    if (this.stateTimer != 1) return;
                    int width = GameData.screenWidth / 16 + 1;
                    int height = 16;
                    g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    int i = 0;
                    while (i < width) {
                        if (GameScreen.images[20] != null) {
                            g.drawImage(GameScreen.images[20], i * 16, screenY + height, 20);
                        }
                        ++i;
                    }
                    return;
                }
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                // A normal damage number is drawn with a different colour pair from the critical
                // one.
                UiHelper.drawOutlinedString(g, String.valueOf(this.actionId), screenX, screenY - UiHelper.fontHeight, 17, 0, 0xFFFFFF, 0);
            }
        } else {
            // The lightning effect links itself to the first active summon found, starting 30
            // pixels above the summon; with no summon, nothing is drawn.
            if (this.animGroup != -9) return;
            int x = this.posX - TileMapScene.getCameraX();
            int y = this.posY - TileMapScene.getCameraY();
            for (int i = 1; i < TileMapScene.maxObjects; ++i) {
                if (!TileMapScene.objects[i].active) continue;
                BattleUnit summon = (BattleUnit) TileMapScene.objects[i];
                if (summon.animGroup != 12) continue;
                GameScreen.drawLightning(g, summon.posX - TileMapScene.getCameraX(), summon.posY - TileMapScene.getCameraY() - 30, x, y, 0, 0, 10);
                return;
            }
        }
    }

    /**
     * The bar is 16 by 2 pixels, 54 pixels above the position, with the green part scaled by
     * integer division; for example hp 30 of 120 fills 30 * 16 / 120 = 4 pixels.
     */
    private void drawHealthBar(Graphics g) {
        int barHeight = 2;
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        int px = this.posX - TileMapScene.getCameraX();
        int py = this.posY - TileMapScene.getCameraY() - 54;
        g.setColor(0xFF0000);
        g.fillRect(px - 8, py, 16, barHeight);
        int filledWidth = this.hp * 16 / this.maxHp;
        g.setColor(0xFF00);
        g.fillRect(px - 8, py, filledWidth, barHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(px - 8, py, 16, barHeight);
    }

    /**
     * The buff skill icon stays steady while buffTimer is between 5 and 550 and shows only on odd
     * ticks outside that range, so it flickers when the buff starts and before it expires.
     */
    private void drawBuffIcon(Graphics g) {
        if (this.buffTimer == -1) {
            return;
        }
        int sx = this.posX - TileMapScene.getCameraX();
        int sy = this.posY - TileMapScene.getCameraY() - 54;
        if (this.buffTimer >= 5 && this.buffTimer <= 550 || (this.buffTimer & 1) != 0) {
            GameScreen.drawSkillIcon(g, sx - 5, sy, this.buffSkill);
        }
    }

    public final void updateBehavior(byte event) {
        super.updateBehavior(event);
        // animation frames on which the attack lands
        int damageStart = 1;
        int damageMid = 1;
        int damageEnd = 1;
        // Actions 12, 6 and 9 are the attack actions set by playAction codes 5, 3 and 4. An attack
        // lands only on the first tick (frameTick 0) of a listed frame, so each listed frame hits
        // once.
        if (this.actionId == 12 || this.actionId == 6 || this.actionId == 9) {
            if (this.animGroup == 18 || this.animGroup == 19 || this.animGroup == 20 || this.animGroup == 21) {
                damageStart = 1;
                damageEnd = 1;
                damageMid = 1;
            } else if (this.animGroup == 22) {
                damageEnd = 2;
            } else if (this.animGroup == 34) {
                damageMid = 2;
                damageEnd = 3;
            } else if (this.animGroup == 23) {
                damageStart = 4;
                damageEnd = 4;
                damageMid = 4;
            } else if (this.animGroup == 38) {
                damageEnd = 4;
            } else if (this.animGroup == 40) {
                damageMid = 4;
                damageEnd = 6;
            }
            if ((this.actionFrame == damageStart || this.actionFrame == damageEnd || this.actionFrame == damageMid) && this.frameTick == 0) {
                // Group 21 attacks at range by spawning a group 44 projectile 10 pixels up,
                // passing its animSet; other enemies hit directly unless a script is running.
                if (this.animGroup == 21) {
                    TileMapScene.spawnObjectDirect(-1, -1, 44, 0, this.getFacing(), 8, this.animSet, this.posX, this.posY - 10);
                } else if (!TileMapScene.isInScript()) {
                    GameScreen.tryEnemyAttack(this);
                }
            }
        }
        switch (this.mode) {
            // Stun: on the first stun tick a group 42 object is spawned and kept as leader, and
            // once stunTimer passes the delay the enemy returns to mode 1 and the object is
            // removed.
            case 9: {
                ++this.stunTimer;
                if (this.stunState == 0) {
                    int delay = 20;
                    if (GameData.skillLevels[14] > 0) {
                        // The delay is 20 ticks by default; with skill 14 learned it is its
                        // skillValues entry, from index 126, times 10, for example a value of 3
                        // gives 30.
                        delay = GameData.skillValues[126 + (GameData.skillLevels[14] - 1)] * 10;
                    }
                    if (this.stunTimer == 1) {
                        this.leader = TileMapScene.spawnObjectDirect(-1, -1, 42, 0, 0, 0, 0, this.posX, this.posY + 1);
                    } else if (this.stunTimer > delay) {
                        this.stunTimer = 0;
                        this.setMode((byte)1);
                        if (this.leader != null) {
                            this.leader.reset();
                            this.leader = null;
                        }
                        this.stunState = -1;
                    }
                    // Dying while stunned removes the stun object before killEnemy, so it is not
                    // left behind.
                    if (this.hp <= 0) {
                        if (this.leader != null) {
                            this.leader.reset();
                            this.leader = null;
                        }
                        GameScreen.killEnemy(this);
                        this.stunState = -1;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Event 100 is the AI tick; nDist is the Manhattan distance to the player, compared
        // against 30.
        if (event == 100) {
            int dx = this.posX - TileMapScene.player.posX;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = this.posY - TileMapScene.player.posY;
            if (dy < 0) {
                dy = -dy;
            }
            int nDist = Math.abs(dx) + Math.abs(dy);
            switch (this.mode) {
                case 0: {
                    // The first AI tick sets actionCounter to 10, so the enemy waits before its
                    // first attack, then switches to mode 1.
                    this.actionCounter = 10;
                    this.stateTicks = 0;
                    this.setAction(0, false);
                    this.setMode((byte)1);
                    break;
                }
                case 1: {
                    // Within distance 30 the enemy stops, clears flag bit 0x80, idles and faces
                    // the player. The post-decrement means a counter of 10 lets 11 ticks pass
                    // before the roll.
                    if (30 > nDist) {
                        this.flags &= 0xFFFFFF7F;
                        this.setSpeed(0);
                        this.playAction(0);
                        this.faceSprite(TileMapScene.player);
                        if (this.actionCounter-- > 0) break;
                        // A roll of 0 picks mode 2 and attack code 3, a roll of 1 picks mode 3 and
                        // code 4, and any other roll picks mode 4 and code 5, so the last attack
                        // is the most common.
                        int roll = UiHelper.randomRange(0, 10);
                        if (roll == 0) {
                            this.setMode((byte)2);
                            this.playAction(3);
                            break;
                        }
                        if (roll == 1) {
                            this.setMode((byte)3);
                            this.playAction(4);
                            break;
                        }
                        this.setMode((byte)4);
                        this.playAction(5);
                        break;
                    }
                    // Out of range it walks toward the player's current position using code 1.
                    this.setTarget(TileMapScene.player.posX, TileMapScene.player.posY);
                    this.playAction(1);
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    // After an attack finishes, the enemy idles again with a random wait from
                    // randomRange(1, 10) before its next roll.
                    if (this.actionDone) {
                        this.setMode((byte)1);
                        this.playAction(0);
                        this.actionCounter = UiHelper.randomRange(1, 10);
                    }
                    break;
                }
                case 5:
                // Modes 5 to 7 wait for their animation to end; at zero hp they go to mode 8 and
                // play code 9, which calls killEnemy, and otherwise they resume mode 1. Modes 5
                // and 6 also stop movement.
                case 6: {
                    if (this.actionDone) {
                        if (this.hp == 0) {
                            this.setMode((byte)8);
                            this.playAction(9);
                        } else {
                            this.setMode((byte)1);
                            this.playAction(0);
                        }
                        this.setSpeed(0);
                    }
                    break;
                }
                case 7: {
                    if (this.actionDone) {
                        if (this.hp == 0) {
                            this.setMode((byte)8);
                            this.playAction(9);
                            break;
                        }
                        this.setMode((byte)1);
                        this.playAction(0);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // stateTicks counts AI ticks and only advances on event 100.
            ++this.stateTicks;
        }
    }

    /**
     * Maps AI action codes to sprite actions, none forced to restart: 0 to 0, 1 to 3, 3 to 6, 4 to
     * 9, 5 to 12, 6 to 15, 7 to 18, 8 to 21. Code 9 kills the enemy instead, and code 2 sets
     * nothing.
     */
    public final void playAction(int action) {
        switch (action) {
            case 0: {
                this.setAction(0, false);
                break;
            }
            case 3: {
                this.setAction(6, false);
                break;
            }
            case 4: {
                this.setAction(9, false);
                break;
            }
            case 5: {
                this.setAction(12, false);
                break;
            }
            case 6: {
                this.setAction(15, false);
                break;
            }
            case 7: {
                this.setAction(18, false);
                break;
            }
            case 8: {
                this.setAction(21, false);
                break;
            }
            case 9: {
                GameScreen.killEnemy(this);
                break;
            }
            case 1: {
                this.setAction(3, false);
            }
            case 2: {
            }
        }
    }

    /**
     * Scans object slots from 1 upward and returns the first active enemy within range, or null
     * when none is found; like the other scans it casts every active slot to BattleUnit.
     */
    private BattleUnit findEnemyInRange(int range) {
        for (int i = 1; i < TileMapScene.maxObjects; ++i) {
            if (!TileMapScene.objects[i].active) continue;
            BattleUnit unit = (BattleUnit) TileMapScene.objects[i];
            if (!unit.isEnemy() || !this.isInRange(TileMapScene.objects[i], range)) continue;
            return (BattleUnit) TileMapScene.objects[i];
        }
        return null;
    }

}
