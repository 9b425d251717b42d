/*
 * Drives the in-game menu with real key taps. Each test starts a new game, opens the menu with the
 * left soft key and moves along the tab bar to one tab. It works that tab's screens through
 * GameSession.choose dialogs and then checks the game's statics. Tabs 0 to 6 are used as status,
 * items, equipment, skills, map, quests and system.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the in-game menu (left soft key), one test per tab. */
public class GameMenuTest extends GameSession {

	/** Opens the in-game menu, steps the tab bar right to a tab (left for System) and enters it. */
	static void openTab(int tab) throws Exception {
		tap(SOFT_LEFT);
		assertEquals(1, GameScreen.subScreen);
		assertEquals(0, MenuScreen.state);
		if (tab == 6) {
			// One step left from tab 0 lands on tab 6, the system tab.
			tap(LEFT);
		} else {
			tap(RIGHT, tab);
		}
		assertEquals(tab, MenuScreen.state);
		tap(FIRE);
		assertFalse(MenuScreen.onTabBar);
	}

	@Test
	public void statusSpendsFreePoints() throws Exception {
		newGame();
		GameScreen.attributePoints = 3;
		int maxHp = player().maxHp;
		openTab(0);
		// Two points go on the first stat and one on the second, so the last RIGHT finds none
		// left.
		tap(RIGHT, 2);
		tap(DOWN);
		tap(RIGHT, 2);
		assertEquals("no points left for a fourth", 0, GameScreen.attributePoints);
		tap(FIRE);
		choose(0);
		assertEquals(12, GameScreen.baseStr);
		assertEquals(9, GameScreen.baseDef);
		assertEquals(12 + 6, GameScreen.totalAttack);
		assertEquals(maxHp + 20, player().maxHp);
	}

	@Test
	public void itemsAreUsedHotkeyedAndDiscarded() throws Exception {
		newGame();
		player().hp = 100;
		openTab(1);
		tap(FIRE);
		choose(0);
		choose(0);
		// A potion on 100 hp gives 200 within 1, using one of the three potions a new game gives.
		assertEquals("potion drunk", 200, player().hp, 1);
		assertEquals(2, GameScreen.bag.getCount(0));
		tap(FIRE);
		choose(1);
		choose(1);
		// Option 1 then slot 1 binds item 0 to the # key and leaves slot 0 empty.
		assertEquals("on #", 0, GameScreen.quickItems[1][0]);
		assertEquals(-1, GameScreen.quickItems[0][0]);
		tap(FIRE);
		choose(2);
		choose(0);
		assertEquals(1, GameScreen.bag.getCount(0));
	}

	@Test
	public void equipmentIsWornTakenOffSortedAndDiscarded() throws Exception {
		newGame();
		GameScreen.addItem(24);
		GameScreen.addItem(3);
		openTab(2);
		// Moves the cursor to the boots; wearing them moves id 24 out of item slot 0 into
		// equipped[1].
		tap(DOWN, 3);
		tap(FIRE);
		choose(0);
		assertEquals("boots worn", 24, GameScreen.equipped[1][0]);
		assertEquals(-1, GameScreen.items[0][0]);
		assertEquals(1, MenuScreen.cursorX);
		tap(FIRE);
		choose(1);
		assertEquals("taken off", -1, GameScreen.equipped[1][0]);
		assertEquals(24, GameScreen.items[0][0]);
		tap(DOWN, 3);
		tap(FIRE);
		choose(2);
		// Sorting puts id 3 before 24.
		assertEquals("sorted", 3, GameScreen.items[0][0]);
		assertEquals(24, GameScreen.items[1][0]);
		tap(FIRE);
		choose(3);
		choose(0);
		assertEquals("discarded", -1, GameScreen.items[0][0]);
		assertEquals(24, GameScreen.items[1][0]);
	}

	@Test
	public void skillsAreUpgradedAndBoundToAKey() throws Exception {
		newGame();
		GameScreen.skillPoints = 1;
		int maxHp = player().maxHp;
		openTab(3);
		tap(FIRE);
		choose(0);
		choose(0);
		assertEquals(1, GameData.skillLevels[0]);
		assertEquals(0, GameScreen.skillPoints);
		// The first upgrade of skill 0 adds 100 to max hp.
		assertEquals(maxHp + 100, player().maxHp);
		tap(RIGHT, 5);
		tap(FIRE);
		choose(2);
		choose(3);
		// Five steps right reach skill 12, which option 2, then 3, binds to the fourth key slot.
		assertEquals("skill 12 on key 9", 12, GameScreen.skillIds[3]);
		assertEquals(-1, GameScreen.skillIds[0]);
	}

	@Test
	public void questsShowTheCurrentStage() throws Exception {
		newGame();
		openTab(5);
		assertEquals(GameData.questTexts[1], String.join("", GameScreen.textLines));
	}

	@Test
	public void mapShowsTheMiniMapOfTheMapEntered() throws Exception {
		newGame();
		openTab(4);
		// The minimap has one pixel per tile, so pixel (0, 0), a blocked tile, should differ from
		// the player's tile.
		assertEquals(TileMapScene.mapCols, GameScreen.miniMap.getWidth());
		assertEquals(TileMapScene.mapRows, GameScreen.miniMap.getHeight());
		int[] wall = new int[1], free = new int[1];
		GameScreen.miniMap.getRGB(wall, 0, 1, 0, 0, 1, 1);
		GameScreen.miniMap.getRGB(free, 0, 1, player().posX / GameData.tileSize, player().posY / GameData.tileSize, 1, 1);
		assertNotEquals("a blocked tile against the player's", wall[0], free[0]);
	}

	@Test
	public void systemGoesBackToTheMainMenu() throws Exception {
		newGame();
		openTab(6);
		tap(DOWN, 4);
		tap(FIRE);
		choose(0);
		waitFor("main menu", () -> GameScreen.state == 2);
	}
}
