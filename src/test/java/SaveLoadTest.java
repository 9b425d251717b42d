/*
 * Writes the save and options records, reloads them through GameScreen's private loaders, and
 * checks the values and a byte-for-byte re-save. The save test also feeds a truncated record to
 * the loader. The options test ends by saving default values again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The save ("zensave") and options ("zenoption") records: what is written reads back the same. */
public class SaveLoadTest extends GameSession {

	/**
	 * Calls a private static no-argument method through reflection; any result but Boolean.FALSE
	 * counts as success, so void methods give true.
	 */
	static boolean load(String method) throws Exception {
		Method m = GameScreen.class.getDeclaredMethod(method);
		m.setAccessible(true);
		return !Boolean.FALSE.equals(m.invoke(null));
	}

	@Test
	public void aSavedGameLoadsBackWhole() throws Exception {
		newGame();
		paused(() -> {
			TileMapScene.changeMap(7, 2, 16, 12, 2, 0, true, -1);
			GameScreen.level = 7;
			GameScreen.exp = 55;
			GameScreen.gold = 123456;
			GameScreen.baseStr = 21;
			GameScreen.baseDef = 22;
			GameScreen.baseAgi = 23;
			GameScreen.baseLuck = 24;
			GameScreen.skillPoints = 2;
			GameScreen.attributePoints = 6;
			GameScreen.recalcStats();
			player().hp = 77;
			GameScreen.mp = 88;
			GameData.skillLevels[5] = 4;
			GameData.chestOpened[3] = true;
			GameBase.progress = 3;
			GameBase.playerName = "Ann";
			GameScreen.bag.add(52);
			GameScreen.items[2] = new int[] { 24, 8, -1, -1 };
			GameScreen.equipped[4] = new int[] { 100, 12, 13, -1 };
			GameScreen.setSkill(2, 16);
			GameScreen.setQuickItem(0, 4);
			GameScreen.saveGame();
			// The saved bytes are kept for the later byte-for-byte comparison.
			byte[] saved = GameBase.loadRecord("zensave");

			// newGame resets the state, and the name and chest flag are then changed, so only
			// loadGame can bring back the saved values.
			load("newGame");
			GameBase.playerName = "Sofia";
			GameData.chestOpened[3] = false;
			assertTrue(load("loadGame"));
			assertEquals(7, GameScreen.level);
			assertEquals(123456, GameScreen.gold);
			assertEquals(7, TileMapScene.mapId);
			assertEquals("Ann", GameBase.playerName);
			assertEquals(8, GameScreen.items[2][1]);
			assertEquals(16, GameScreen.skillIds[2]);
			// Saving again after the load must give identical bytes, which shows every written
			// field reads back unchanged.
			GameScreen.saveGame();
			assertArrayEquals("the same record again", saved, GameBase.loadRecord("zensave"));

			// A record cut to its first 20 bytes must make loadGame report failure.
			GameBase.saveRecord(Arrays.copyOf(saved, 20), "zensave");
			assertFalse("a cut record is no save", load("loadGame"));
		});
	}

	@Test
	public void optionsLoadBackWhole() throws Exception {
		mainMenu();
		paused(() -> {
			GameScreen.volume = 70;
			GameScreen.expMultiplier = 3;
			GameScreen.fastText = true;
			GameData.equipCapacity = 30;
			GameScreen.saveOptions();
			byte[] saved = GameBase.loadRecord("zenoption");
			GameScreen.volume = 50;
			GameScreen.expMultiplier = 1;
			GameScreen.fastText = false;
			GameData.equipCapacity = 4;
			load("loadOptions");
			assertEquals(70, GameScreen.volume);
			assertEquals(30, GameData.equipCapacity);
			GameScreen.saveOptions();
			assertArrayEquals(saved, GameBase.loadRecord("zenoption"));
			// Defaults are restored and saved, so later tests do not start with the changed
			// options.
			GameScreen.expMultiplier = 1;
			GameScreen.fastText = false;
			GameData.equipCapacity = 4;
			GameScreen.saveOptions();
		});
	}
}
