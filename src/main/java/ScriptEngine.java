/**
 * Interprets paged byte code that drives one Sprite per engine instance. All loaded code lives in
 * one shared static buffer split into pages, whose start offsets sit in pageOffsets.
 * allocateBuffers or reset empties the buffer, and loadPages appends pages after whatever is
 * already there. Each instance keeps its own page, offset, phase, loop counter and one saved
 * return point. start chooses a page, and each execute call runs opcodes from the stored position
 * until one yields or ends, then stores the position again. The interpreter registers and result
 * are static and shared by all instances, so one execute call must finish before another begins,
 * and result carries over between engines.
 */
public final class ScriptEngine {

    public static byte idleState = 0, activeState = 2;

    /**
     * Null until allocateBuffers runs; execute and loadPages fail with NullPointerException before
     * that.
     */
    private static byte[] bytecode;
    /**
     * Start offset in bytecode of each loaded page, with up to 255 pages.
     */
    private static short[] pageOffsets;
    /**
     * Next free page slot and next free byte. loadPages advances both, so several loads accumulate
     * until the buffers are reallocated.
     */
    private static short pageCount, writePos;

    private static boolean running;
    /**
     * Working registers valid only while execute runs; each call rebuilds them from the instance
     * fields.
     */
    private static short scriptPage, pc;
    private static short pageBase;
    private static short opcode;
    private static short result;

    /**
     * Page numbers in the code and in scriptPos and savedPage are relative to phase. phase is
     * added before looking up pageOffsets and subtracted before storing a page.
     */
    public byte phase;

    /**
     * Offsets are stored as signed bytes and read back with & 255, so a page can use offsets 0 to
     * 255.
     */
    public byte scriptPos, scriptOffset, loopCounter;
    public boolean active, finished;
    /**
     * A single return point: a second CALL before a RETURN overwrites the first.
     */
    public byte savedPage, savedOffset, savedCounter;

    /**
     * The old buffers are released and garbage collection is requested before allocating the new
     * ones, so both sets need not be held in memory at once. Any previously loaded page offsets
     * become invalid.
     */
    public static void allocateBuffers() {
        bytecode = null;
        pageOffsets = null;
        System.gc();
        bytecode = new byte[4096];
        pageOffsets = new short[255];
        pageCount = writePos = 0;
    }

    public static void reset() {
        allocateBuffers();
    }

    /**
     * The input is one page-count byte, then for each page a length byte (0 to 255, read unsigned)
     * followed by that many code bytes. The return value is the index of the first page added by
     * this call: with 3 pages already loaded, adding 2 fills slots 3 and 4 and returns 3. There is
     * no bounds check, so going past 4096 bytes or 255 pages throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte loadPages(byte[] data) {
        short srcPos = 0;
        // The count is a signed byte, so a value above 127 is negative and the loop adds no pages.
        byte numPages = data[srcPos++];
        for (int i = 0; i < numPages; i++) {
            byte pageSize = data[srcPos++];
            int pageLen = pageSize & 255;
            pageOffsets[pageCount] = writePos;
            for (int j = 0; j < pageLen; j++)
                bytecode[writePos++] = data[srcPos++];
            pageCount++;
        }
        System.gc();
        return (byte)(pageCount - numPages);
    }

    /**
     * The index argument is not stored.
     */
    public ScriptEngine(int index) {
        active = false;
        finished = false;
    }

    /**
     * Resets phase to 0, so the given page is used as an absolute page. loopCounter and the saved
     * return point keep their earlier values.
     */
    public final void start(byte page) {
        scriptPos = page;
        phase = 0;
        active = true;
        finished = false;
        scriptOffset = 0;
    }

    public final void execute(Sprite sprite) {
        if (!active || finished)
            return;

        running = true;
        pageBase = 0;
        // + binds tighter than &, so this computes (scriptPos + phase) & 255. A stored page of -56
        // with phase 0 becomes page 200.
        scriptPage = (short)(scriptPos + phase & 255);
        pc = (short)(scriptOffset & 255);
        pageBase = pageOffsets[scriptPage];

        do {
            // Bytes are signed, so the opcode is masked to the range 0 to 255.
            opcode = bytecode[pageBase + pc++];
            opcode &= 255;

            switch (opcode) {
            case 1: // SCRIPT_IF_NOTFINISHED
                if (!sprite.actionDone) {
                    // Moving pc back onto the opcode makes the next execute call test the same
                    // condition again; the wait opcodes below use the same pattern.
                    pc--;
                    running = false;
                }
                break;

            case 0:  // SCRIPT_STARTANIMATIONSEQ
                int state = bytecode[pageBase + pc++] & 255;
                // 255 means no action is set. Otherwise, when the sprite has animation the state
                // is tripled, so state 2 gives action 6.
                if (state == 255) {
                    sprite.screenFixed = false;
                } else {
                    sprite.setAction(state * (sprite.hasAnimation() ? 3 : 1), true);
                }
                break;

            case 4: // SCRIPT_ROTATECLOCKWISE
                sprite.rotate((byte)-1);
                break;

            case 5: // SCRIPT_ROTATEANTICLOCKWISE
                sprite.rotate((byte)1);
                break;

            case 6: // SCRIPT_LOOKATPLAYER
                sprite.faceSprite(TileMapScene.player);
                break;

            case 7: // SCRIPT_SETDIRECTION
                sprite.setFacing(bytecode[pageBase + pc++]);
                break;

            case 3: // SCRIPT_SETMODE
                sprite.mode = bytecode[pageBase + pc++];
                break;

            case 8: // SCRIPT_GOTO
                // The offset is a signed byte relative to the offset byte itself, because pc has
                // not moved past it. An offset of -4 stored at pc 10 moves pc to 6.
                pc += bytecode[pageBase + pc];
                break;

            case 18: // SCRIPT_JUMP_TO_BANK
                // Adds phase and wraps to 0–255, then starts at the beginning of that page.
                scriptPage = (short)((byte)(bytecode[pageBase + pc] + phase) & 255);
                pc = 0;
                pageBase = pageOffsets[scriptPage];
                break;

            case 19: // SCRIPT_JUMP_TO_BANK_LINE
                scriptPage = (short)((byte)(bytecode[pageBase + pc++] + phase) & 255);
                // This operand is read with the old pageBase, so it comes from the current page.
                // It becomes the absolute start offset in the target page.
                pc = (short)(bytecode[pageBase + pc] & 255);
                pageBase = pageOffsets[scriptPage];
                break;

            case 20: // SCRIPT_CALL_BANK_LINE
                // Saves the caller's page, relative to phase, and the offset just past the
                // operand. RETURN resumes there with the loop counter that was saved here.
                savedPage = (byte)(scriptPage - phase);
                scriptPage = (short)((byte)(bytecode[pageBase + pc++] + phase) & 255);
                savedOffset = (byte)(pc & 255);
                pc = 0;
                savedCounter = loopCounter;
                pageBase = pageOffsets[scriptPage];
                break;

            case 21: // SCRIPT_RETURN
                scriptPage = (short)((byte)(savedPage + phase) & 255);
                pc = (short)(savedOffset & 255);
                loopCounter = savedCounter;
                pageBase = pageOffsets[scriptPage];
                break;

            case 11: // SCRIPT_LOOP_COUNT
                // With the counter at 0 the offset byte is skipped and execution falls through.
                // Otherwise the counter drops by one and control jumps like GOTO. A count of 3 set
                // before the loop body runs the body 4 times.
                if (loopCounter == 0) {
                    pc++;
                } else {
                    loopCounter--;
                    pc += bytecode[pageBase + pc];
                }
                break;

            case 9: // SCRIPT_SET_LOOP_COUNT
                loopCounter = bytecode[pageBase + pc++];
                break;

            case 10: // SCRIPT_SET_LOOP_COUNT_TO_RESULT
                // Keeps only the low 8 bits of result: a result of 300 gives a count of 44.
                loopCounter = (byte)(result & 255);
                break;

            case 22: // SCRIPT_END
                // Stops this call without moving pc back, so the next execute continues with the
                // byte after END.
                running = false;
                break;

            case 12: // SCRIPT_CLEAR_CONDITION
                // Bit 32 is the condition flag tested by the IF opcodes and set by the RANDOM,
                // IN-VIEW and CANSEE opcodes.
                sprite.flags &= ~32;
                break;

            case 13: // SCRIPT_SET_CONDITION_TRUE
                sprite.flags |= 32;
                break;

            case 14: // SCRIPT_IF_TRUE
                if ((sprite.flags & 32) != 0) {
                    pc--;
                    running = false;
                }
                break;

            case 15: // SCRIPT_IF_FALSE
                if ((sprite.flags & 32) == 0) {
                    pc--;
                    running = false;
                }
                break;

            case 16: // SCRIPT_IF_TRUE_GOTO
                // With the condition clear, the offset byte is skipped; with it set, control takes
                // a relative jump as in GOTO.
                if ((sprite.flags & 32) == 0) {
                    pc++;
                } else {
                    pc += bytecode[pageBase + pc];
                }
                break;

            case 17: // SCRIPT_IF_FALSE_GOTO
                if ((sprite.flags & 32) != 0) {
                    pc++;
                } else {
                    pc += bytecode[pageBase + pc];
                }
                break;

            case 23: // SCRIPT_SET_RESULT
                result = readShort();
                break;

            case 24: // SCRIPT_SET_RESULT_RANDOM
                // Java evaluates arguments left to right, so the first operand in the code becomes
                // the first argument.
                result = (short)(UiHelper.randomRange(readShort(), readShort()) & 0xffff);
                break;

            case 25: // SCRIPT_SET_COLLISION_STATE
                short minX = bytecode[pageBase + pc++];
                short minY = bytecode[pageBase + pc++];
                short maxX = bytecode[pageBase + pc++];
                short maxY = bytecode[pageBase + pc++];
                sprite.setBounds(minX, minY, maxX, maxY);
                // An all-zero box clears flag 4; any other box sets it.
                if (minX == 0 && minY == 0 && maxX == 0 && maxY == 0) {
                    sprite.flags &= ~4;
                } else {
                    sprite.flags |= 4;
                }
                break;

            case 26: // SCRIPT_RESET_BOUNDS
                sprite.resetBounds();
                sprite.flags |= 4;
                break;

            case 27: // SCRIPT_SET_FIXED_POS
                // Only the value 1 counts as true.
                sprite.screenFixed = bytecode[pageBase + pc++] == 1;
                break;

            case 28: { // SCRIPT_CHANGE_MAP
                byte map = bytecode[pageBase + pc++];
                byte area = bytecode[pageBase + pc++];
                byte tileX = bytecode[pageBase + pc++];
                byte tileY = bytecode[pageBase + pc++];
                byte dir = bytecode[pageBase + pc++];
                byte layer = bytecode[pageBase + pc++];
                System.out.println("change map");
                TileMapScene.changeMap(map, area, tileX, tileY, dir, layer, false, -1);
                break;
            }

            // Returns without storing the position, so scriptPos and scriptOffset keep the values
            // they had when this call began.
            case 29: // SCRIPT_UNLOAD
                sprite.flags |= 64;
                sprite.flags &= ~2;
                TileMapScene.releaseObject(sprite);
                return;

            case 30: // SCRIPT_RANDOM
                int prob = UiHelper.randomRange(0, 255);
                int threshold = bytecode[pageBase + pc++] & 255;
                if (prob <= threshold) {
                    sprite.flags |= 32;
                } else {
                    sprite.flags &= ~32;
                }
                break;

            case 32: // SCRIPT_TALKTOSPRITE
                sprite.onScriptEvent(bytecode[pageBase + pc++]);
                // The callback may deactivate this engine; returning at once keeps any position
                // that stop reset instead of overwriting it.
                if (!active)
                    return;
                break;

            case 33: { // SCRIPT_USESPRITE
                byte event = bytecode[pageBase + pc++];
                // Opcodes 33 to 36 read an event byte and then skip one to four further operand
                // bytes, so their operands are 2 to 5 bytes long.
                pc++;
                sprite.onScriptEvent(event);
                if (!active)
                    return;
                break;
            }

            case 34: { // SCRIPT_LOOKATSPRITE
                byte event = bytecode[pageBase + pc++];
                pc++;
                pc++;
                sprite.onScriptEvent(event);
                if (!active)
                    return;
                break;
            }

            case 35: { // SCRIPT_PICKUPSPRITE
                byte event = bytecode[pageBase + pc++];
                pc++;
                pc++;
                pc++;
                sprite.onScriptEvent(event);
                if (!active)
                    return;
                break;
            }

            case 36: { // SCRIPT_MISCSPRITE
                byte event = bytecode[pageBase + pc++];
                pc++;
                pc++;
                pc++;
                pc++;
                sprite.onScriptEvent(event);
                if (!active)
                    return;
                break;
            }

            case 52: { // SCRIPT_SETIMAGE
                // Skips four operand bytes without reading them.
                pc++;
                pc++;
                pc++;
                pc++;
                sprite.updateIdle();
                break;
            }

            case 59: // SCRIPT_SETZOFFSET
                sprite.screenOffsetY = bytecode[pageBase + pc++];
                System.out.println("setZoffset = " + sprite.screenOffsetY);
                break;

            case 37: // SCRIPT_SETCOLLISION
                sprite.flags &= ~512;
                break;

            case 38: // SCRIPT_SET_COMPASS_FRAME
                sprite.animSet = bytecode[pageBase + pc++];
                break;

            case 39: // SCRIPT_COMPASS_FRAME
                // Waits until bit 512 is set; SETCOLLISION clears that bit. IF_COMPASS_FRAME below
                // waits the opposite way.
                if ((sprite.flags & 512) == 0) {
                    running = false;
                    pc--;
                }
                break;

            case 40: // SCRIPT_IF_COMPASS_FRAME
                if ((sprite.flags & 512) != 0) {
                    running = false;
                    pc--;
                }
                break;

            case 41: // SCRIPT_WALK_TO_POINT
                // Converts tile coordinates to pixels and adds half a tile only when tiles are 16
                // or larger. With tileSize 16, tile 3 gives 56; with tileSize 8 it gives 24.
                // Clearing bit 256 and setting bit 128 lets IF_WALK_FINISHED wait until bit 256
                // comes back.
                sprite.targetX = bytecode[pageBase + pc++] * GameData.tileSize
                        + (GameData.tileSize < 16 ? 0 : GameData.halfTile);
                sprite.targetY = bytecode[pageBase + pc++] * GameData.tileSize
                        + (GameData.tileSize < 16 ? 0 : GameData.halfTile);
                sprite.flags &= ~256;
                sprite.flags |= 128;
                break;

            case 42: // SCRIPT_IF_WALK_FINISHED
                if ((sprite.flags & 256) == 0) {
                    running = false;
                    pc--;
                }
                break;

            case 43: // SCRIPT_SAVE_WALK_POINT
                sprite.saveTarget();
                break;

            case 44: // SCRIPT_LOAD_WALK_POINT
                sprite.restoreTarget();
                break;

            case 45: // SCRIPT_SET_FLAG
                sprite.flags |= readShort();
                break;

            case 46: // SCRIPT_CLEAR_FLAG
                sprite.flags &= ~readShort();
                break;

            case 47: // SCRIPT_GAME_SCENES_ACTIVE
                byte sceneType = bytecode[pageBase + pc++];
                boolean sceneActive = bytecode[pageBase + pc++] == 1;
                TileMapScene.startScene(sceneType, sceneActive);
                break;

            case 48: // SCRIPT_IF_SPRITE_NEAR_PLAYER
                // The test runs only while the scene is active and the key mask 1048576 is
                // pressed; otherwise the opcode waits. Boxes are the position plus the box
                // offsets. If the rows overlap, the horizontal gap is checked for facing 6 or 2;
                // if the columns overlap, the vertical gap is checked for facing 0 or 4. A gap of
                // 0 to 5 pixels counts as near: a sprite box ending at x 38 and a player box
                // starting at 40 gives d = 2.
                if (TileMapScene.isSceneActive() && GameBase.isPressed(1048576)) {
                    int pX = TileMapScene.player.posX + TileMapScene.player.boxLeft;
                    int pY = TileMapScene.player.posY + TileMapScene.player.boxTop;
                    int pW = TileMapScene.player.boxRight - TileMapScene.player.boxLeft;
                    int pH = TileMapScene.player.boxBottom - TileMapScene.player.boxTop;
                    int spX = sprite.posX + sprite.boxLeft;
                    int spY = sprite.posY + sprite.boxTop;
                    int spW = sprite.boxRight - sprite.boxLeft;
                    int spH = sprite.boxBottom - sprite.boxTop;
                    boolean near = false;
                    if (pY < spY + spH && spY < pY + pH) {
                        if (TileMapScene.player.getFacing() == 6) {
                            int d = pX - (spX + spW);
                            if (d >= 0 && d < 6)
                                near = true;
                        } else if (TileMapScene.player.getFacing() == 2) {
                            int d = spX - (pX + pW);
                            if (d >= 0 && d < 6)
                                near = true;
                        }
                    } else if (pX < spX + spW && spX < pX + pW) {
                        if (TileMapScene.player.getFacing() == 0) {
                            int d = pY - (spY + spH);
                            if (d >= 0 && d < 6)
                                near = true;
                        } else if (TileMapScene.player.getFacing() == 4) {
                            int d = spY - (pY + pH);
                            if (d >= 0 && d < 6)
                                near = true;
                        }
                    }
                    if (near) {
                        sprite.faceSprite(TileMapScene.player);
                        TileMapScene.player.standIdle();
                        // Leaves running true, so execution continues with the next opcode in the
                        // same call.
                        break;
                    }
                }
                running = false;
                pc--;
                break;

            case 53: // SCRIPT_ZORDER
                sprite.terrainLayer = bytecode[pageBase + pc++];
                break;

            case 54: // SCRIPT_IF_SPRITE_INVIEW_OF_PLAYER_ZONE
                if (sprite.isInViewOf(TileMapScene.player, Sprite.viewRange)) {
                    sprite.flags |= 32;
                } else {
                    sprite.flags &= ~32;
                }
                break;

            case 55: // SCRIPT_IF_SPRITE_CANSEE_PLAYER
                if (sprite.canSee(TileMapScene.player)) {
                    sprite.flags |= 32;
                } else {
                    sprite.flags &= ~32;
                }
                break;

            case 56: // SCRIPT_GO_IF_PLAYER_MOVES_AWAY
                sprite.flags |= 128;
                // Manhattan distance. Within two tiles (16 pixels at tileSize 8) the target is
                // left unchanged, but flag 128 is set in both cases.
                int xdif = Math.abs(TileMapScene.player.posX - sprite.posX);
                int ydif = Math.abs(TileMapScene.player.posY - sprite.posY);
                if (xdif + ydif < GameData.tileSize << 1) {
                    break;
                }
                sprite.targetX = TileMapScene.player.posX;
                sprite.targetY = TileMapScene.player.posY;
                break;

            case 58: // SCRIPT_EARTHQUAKE
                byte duration = bytecode[pageBase + pc++];
                TileMapScene.setShake(duration, true);
                break;

            case 57: // SCRIPT_IFQUAKE_COMPLETE
                // Waits until the shake counter reaches 0.
                if (TileMapScene.shakeTicks != 0) {
                    running = false;
                    pc--;
                }
                break;

            case 60: // SCRIPT_TERRAIN
                byte type = bytecode[pageBase + pc++];
                if (TileMapScene.isSceneActive()) {
                    // The first four active calls only count up behaviorDelay; from the fifth call
                    // on, updateBehavior runs each time. The counter is not reset here.
                    if (sprite.behaviorDelay > 3) {
                        sprite.updateBehavior(type);
                    } else {
                        sprite.behaviorDelay++;
                    }
                }
                running = false;
                // Backs up over the operand and the opcode, so this opcode runs again on every
                // later call and never passes control on.
                pc -= 2;
                break;

            case 50: { // SCRIPT_BLOCK_TILES
                int width;
                int height;
                // The box is converted to tiles by rounding the start down and the size up. With
                // tileSize 8, posX 20, boxLeft 0 and a width of 12: tileX = 2, 12 / 8 = 1 with
                // remainder 4, so width = 2.
                int tileX = (sprite.posX + sprite.boxLeft) / GameData.tileSize;
                int tileY = (sprite.posY + sprite.boxTop) / GameData.tileSize;
                width = (sprite.boxRight - sprite.boxLeft) / GameData.tileSize;
                height = (sprite.boxBottom - sprite.boxTop) / GameData.tileSize;
                int remX = (sprite.boxRight - sprite.boxLeft) % GameData.tileSize;
                int remY = (sprite.boxBottom - sprite.boxTop) % GameData.tileSize;
                if (remX != 0)
                    width++;
                if (remY != 0)
                    height++;
                // Writes 1 into each covered cell; UNBLOCK_TILES writes -1 over the same area.
                TileMapScene.fillCollision(sprite.terrainLayer, tileX, tileY, width, height, (byte)1);
                break;
            }

            case 51: { // SCRIPT_UNBLOCK_TILES
                int width;
                int height;
                int tileX = (sprite.posX + sprite.boxLeft) / GameData.tileSize;
                int tileY = (sprite.posY + sprite.boxTop) / GameData.tileSize;
                width = (sprite.boxRight - sprite.boxLeft) / GameData.tileSize;
                height = (sprite.boxBottom - sprite.boxTop) / GameData.tileSize;
                int remX = (sprite.boxRight - sprite.boxLeft) % GameData.tileSize;
                int remY = (sprite.boxBottom - sprite.boxTop) % GameData.tileSize;
                if (remX != 0)
                    width++;
                if (remY != 0)
                    height++;
                TileMapScene.fillCollision(sprite.terrainLayer, tileX, tileY, width, height, (byte)-1);
                break;
            }

            case 49: // SCRIPT_PLAYER_CONTINUE_MOVE
                System.out.println("SCRIPT_PLAYER_CONTINUE_MOVE");
                break;

            case 2: // SCRIPT_SHOW_ONETIME_ANIMATION
                sprite.animGroup = bytecode[pageBase + pc++] & 255;
                // 255 leaves the current anim unchanged.
                if (sprite.animGroup != 255) {
                    sprite.anim = TileMapScene.anims[sprite.animGroup];
                }
                break;

            case 61:
                // Skips its single operand byte.
                pc++;
                break;

            default:
                System.out.println("Script: it's all gone wrong! " + (bytecode[pageBase + pc]) + " " + opcode + " "
                        + pc + " " + (scriptPage - phase));
                // The engine stays on the unknown opcode, so every later call prints the message
                // again and makes no progress.
                pc--;
                running = false;
                break;
            }
        } while (running);

        // Stores the page relative to phase. Offsets above 127 are stored as negative bytes and
        // restored by the & 255 at the start of execute.
        scriptPos = (byte)(scriptPage - phase);
        scriptOffset = (byte)(pc & 255);
    }

    /**
     * Scratch storage shared by every readShort call.
     */
    private static short tmpHi, tmpLo;

    /**
     * Reads two bytes high first and combines them as unsigned: 0x01, 0x2C gives 300, and 0xFF,
     * 0xFF gives -1 once cast to short.
     */
    private static short readShort() {
        tmpHi = bytecode[pageBase + pc++];
        tmpLo = bytecode[pageBase + pc++];
        return (short)((tmpHi & 255) << 8 | tmpLo & 255);
    }

    /**
     * Resets the position only; phase, loopCounter and the saved return point keep their values.
     */
    public final void stop() {
        active = false;
        scriptPos = scriptOffset = 0;
    }
}
