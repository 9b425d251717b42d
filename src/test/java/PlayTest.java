/*
 * Drives the running game on map 19 and checks walking and its blocking, hits and a level-up,
 * skill MP costs and cooldowns, quick-item potions, NPC dialog, chests and their drops, the exit
 * that waits for the enemies, the key-item script event, and the death and revive sequence. Each
 * test starts from newGame and reads its results from GameScreen, TileMapScene and the player's
 * unit. Positions are written as tile * 16 + 8, the centre of a 16-pixel tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 7-12, 16 and 18: walking, fighting, skills, quick items, talking, drops and chests, the exit, death. */
public class PlayTest extends GameSession {

	@Test
	public void walkingStopsAtWallsAndObjects() throws Exception {
		newGame();
		int x = player().posX;
		hold(RIGHT, 4);
		// Holding right for four ticks must carry the player at least one tile (16 px).
		assertTrue("walked right", player().posX >= x + 16);
		assertEquals("stands again once released", 0, player().actionId);

		// Tile centre (24, 5) is x 392, y 88, facing 2, two tiles left of the fence column.
		placePlayer(24 * 16 + 8, 5 * 16 + 8, 2);
		hold(RIGHT, 8);
		// The fence tile 26 begins at x 416, so the player's right edge (posX + boxRight) must
		// stop at 415.
		assertEquals("the fence at x=26 stops it", 26 * 16 - 1 - player().boxRight, player().posX);

		BattleUnit inn = object(24, 16 * 16 + 8, 9 * 16 + 8);
		placePlayer(16 * 16 + 8, 12 * 16 + 8, 0);
		hold(UP, 8);
		// The expected y puts the player's top box edge exactly on the NPC's bottom box edge.
		assertEquals("the NPC stops it", inn.posY + inn.boxBottom - player().boxTop, player().posY);
	}

	@Test
	public void hitsCostHpAndAKillGivesExpMoneyAndLevels() throws Exception {
		// The volume is set before the game starts, so the later loopMusic check is made with
		// sound on.
		GameScreen.volume = 50;
		newGame();
		placePlayer(29 * 16 + 8, 8 * 16 + 8, 2);
		BattleUnit enemy = object(18, 31 * 16 + 8, 8 * 16 + 8);
		int hp = enemy.hp;
		assertEquals(60, hp);
		tapUntil(FIRE, "hit", () -> enemy.hp != hp);
		assertTrue("a hit costs HP", enemy.hp < hp && enemy.hp > 0);
		assertTrue("the hit sound leaves the music looping", GameScreen.loopMusic);

		// Exp is set 30 short of nextExp, so a kill giving 30 exp lands exactly on the level-up,
		// and the exp is then 0.
		GameScreen.exp = GameScreen.nextExp - 30;
		int money = GameScreen.gold;
		// Strength 200 with recalcStats makes the fire taps finish the enemy quickly.
		GameScreen.baseStr = 200;
		GameScreen.recalcStats();
		tapUntil(FIRE, "kill", () -> GameScreen.level > 1);
		assertEquals("30 exp level it up", 2, GameScreen.level);
		assertEquals(0, GameScreen.exp);
		assertEquals(200, GameScreen.nextExp);
		assertEquals(3, GameScreen.attributePoints);
		assertEquals(1, GameScreen.skillPoints);
		// The expected value is 300 + 30 + 8 * 20 = 490.
		assertEquals("300 + 30 a level + 20 a defence point", 300 + 30 + 8 * 20, player().maxHp);
		assertEquals(player().maxHp, player().hp);
		assertEquals(220, GameScreen.maxMp);
		assertEquals(GameScreen.maxMp, GameScreen.mp);
		int gain = GameScreen.gold - money;
		// A gain of 0 is allowed because the kill may drop no money.
		assertTrue("money from row 0 is 15..30", gain == 0 || gain >= 15 && gain <= 30);
	}

	@Test
	public void skillKeysSpendMpAndWaitForTheirCooldown() throws Exception {
		newGame();
		GameScreen.mp = 20;
		tap('3');
		assertEquals("skill 13 needs 40 MP", 6, GameScreen.popupType);
		assertEquals(-1, GameScreen.skillTimers[1]);
		assertEquals(0, player().actionId);

		GameScreen.mp = GameScreen.maxMp;
		// The keys and costs are parallel arrays, and key i is expected to start the timer in
		// skillTimers[i].
		int[] keys = { '1', '3', '7', '9' };
		int[] cost = { 10, 40, 30, 50 };
		for (int i = 0; i < 4; i++) {
			int mp = GameScreen.mp;
			tap(keys[i]);
			// The delta of 1 leaves room for a regeneration tick during the tap.
			assertEquals("key " + (char) keys[i], mp - cost[i], GameScreen.mp, 1);
			assertTrue(GameScreen.skillTimers[i] >= 0);
			assertNotEquals(0, player().actionId);
			// Waiting for actionId 0 keeps the next key from landing while the player is still
			// acting.
			waitFor("skill done", () -> player().actionId == 0);
		}
		int mp = GameScreen.mp;
		// Key 1 is tapped again at once, while its timer still runs, so no MP may be spent.
		tap('1');
		assertEquals("cooling down", 5, GameScreen.popupType);
		assertEquals(mp, GameScreen.mp, 1);
	}

	@Test
	public void quickItemKeysDrinkPotions() throws Exception {
		newGame();
		player().hp = 100;
		tap(STAR);
		assertEquals(200, player().hp, 1);
		assertEquals(2, GameScreen.quickItems[0][1]);
		GameScreen.mp = 10;
		tap(POUND);
		assertEquals(60, GameScreen.mp, 1);
		// The slot that holds item 4 must be left with one potion.
		assertEquals(1, GameScreen.bag.getCount(GameScreen.bag.findItem(4)));
	}

	@Test
	public void fireBesideAnNpcOpensItsDialog() throws Exception {
		newGame();
		talkTo(12, 9);
		assertTrue(TileMapScene.isInScript());
		assertTrue(UiHelper.lastLines[0].startsWith("M\u1eb9: Con c\u1ea9n th\u1eadn"));
		tapUntil(FIRE, "end of the dialog", () -> !TileMapScene.isInScript());
		assertTrue(TileMapScene.isSceneActive());
	}

	@Test
	public void chestsOpenAndTheirDropIsPickedUp() throws Exception {
		newGame();
		BattleUnit chest = object(8, 12 * 16 + 8, 15 * 16 + 8);
		talkTo(12, 15);
		waitFor("chest open", () -> chest.actionId == 1);
		// Two ticks give any drop time to appear at the chest's position.
		ticks(2);
		assertNull("map 19's chest holds nothing", object(-7, chest.posX, chest.posY));

		paused(() -> TileMapScene.changeMap(11, 0, 15, 3, 2, 0, true, -1));
		inMap();
		assertEquals(-1, GameScreen.items[0][0]);
		talkTo(17, 3);
		waitFor("equipment 28 picked up", () -> GameScreen.items[0][0] == 28);
		assertEquals(2, GameScreen.popupType);
		assertTrue(GameData.chestOpened[2]);
	}

	@Test
	public void theExitSignOpensOnceTheEnemiesAreDead() throws Exception {
		newGame();
		placePlayer(38 * 16 + 8, 12 * 16 + 8, 2);
		assertNotNull("enemies are about", object(18, 0, 0));
		hold(RIGHT, 6);
		assertEquals(19, TileMapScene.mapId);
		paused(() -> {
			// The loop starts at slot 1 and damages only active units that report isEnemy, 100 at
			// a time.
			for (int i = 1; i < TileMapScene.maxObjects; i++) {
				BattleUnit unit = (BattleUnit) TileMapScene.objects[i];
				if (unit.active && unit.isEnemy()) {
					GameScreen.damageEnemy(unit, 100);
				}
			}
		});
		placePlayer(38 * 16 + 8, 12 * 16 + 8, 2);
		hold(RIGHT, 6);
		// With the enemies dead, the same walk reaches map 7, sub-map 2, at x 264.
		waitFor("map 7", () -> TileMapScene.mapId == 7);
		inMap();
		assertEquals(2, TileMapScene.subMapId);
		assertEquals(16 * 16 + 8, player().posX);
	}

	@Test
	public void mode12UsesUpTheKeyItemElseStartsScene0() throws Exception {
		newGame();
		BattleUnit npc = object(24, 16 * 16 + 8, 9 * 16 + 8);
		GameScreen.bag.clear();
		paused(() -> npc.onScriptEvent((byte) 12));
		assertTrue("no key: scene 0 all the same", TileMapScene.isInScript());
		tapUntil(FIRE, "end of scene 0", () -> !TileMapScene.isInScript());
		GameScreen.bag.add(0);
		GameScreen.bag.add(53);
		paused(() -> npc.onScriptEvent((byte) 12));
		assertTrue("the key: scene 1", TileMapScene.isInScript());
		assertEquals("the key is used up", -1, GameScreen.bag.findItem(53));
		assertEquals(0, GameScreen.bag.getItemId(0));
	}

	@Test
	public void deathOffersTheReviveThenGameOverThenMainMenu() throws Exception {
		newGame();
		placePlayer(29 * 16 + 8, 8 * 16 + 8, 2);
		// Regeneration adds 1 HP every 50 ticks; at frameCounter % 50 == 1 the next one is 49
		// ticks away, so HP 1 can fall to 0 first.
		waitFor("the 50-tick regeneration (+1 HP) just done", () -> GameBase.frameCounter % 50 == 1);
		player().hp = 1;
		waitFor("revive offer", () -> SmsPurchase.state == 0);
		// purchaseId is private, so it is read through reflection.
		java.lang.reflect.Field id = SmsPurchase.class.getDeclaredField("purchaseId");
		id.setAccessible(true);
		assertEquals(6, id.get(null));
		tap(FIRE);
		// BillingService answers unpaid by default, so the revive is refused and HP stays 0.
		assertEquals("unpaid", 1, SmsPurchase.state);
		assertEquals(0, player().hp);
		tap(FIRE);
		assertEquals(-1, SmsPurchase.state);
		waitFor("game over", () -> GameScreen.state == 9);
		// Two ticks pass before the tap so the game-over screen is showing when FIRE arrives.
		ticks(2);
		tap(FIRE);
		waitFor("main menu", () -> GameScreen.state == 2);
	}
}
