/*
 * Tests the front end end to end on the running game. The main-menu cursor wraps, and from index 0
 * the entries are new game, continue (one step right), sound (two right), help (three left), about
 * (two left) and exit (one left). Statics persist across tests in the single emulator, so tests
 * set what they check first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1-6: the splash and main menu, new game, continue, sound, help and about, exit. */
public class MainMenuTest extends GameSession {

	@Test
	public void startShowsSplashSoundPromptLoadingThenMainMenu() throws Exception {
		startGame();
		// Forces the splash again even if an earlier test has already passed it.
		GameScreen.setNextState((byte) 0);
		waitFor("splash", () -> GameScreen.state == 0 && !GameScreen.loading);
		assertEquals("splash picture first", 0, GameScreen.splashPhase);
		assertNotNull(GameScreen.images[0]);
		waitFor("sound prompt", () -> GameScreen.splashPhase == 1);
		// Set to 0 so that the yes answer is seen raising it to 50.
		GameScreen.volume = 0;
		tap(FIRE);
		waitFor("loading", () -> GameScreen.state == 1);
		waitFor("main menu", () -> GameScreen.state == 2 && !GameScreen.loading);
		assertEquals("yes turns the sound on", 50, GameScreen.volume);
		assertEquals(0, GameScreen.menuIndex);
		assertNotNull("loading read the game data", GameData.itemData);
		assertNotNull(TileMapScene.player.anim);
	}

	@Test
	public void newGameKeepsTheNameTellsTheStoryAndOpensMap19() throws Exception {
		mainMenu();
		// Set so that the new game is seen resetting level and gold.
		GameScreen.level = 5;
		GameScreen.gold = 999;
		tap(FIRE);
		assertEquals(4, GameScreen.subState);
		assertEquals("Sofia", MenuScreen.dialogLines[0]);
		choose(0);
		assertEquals("story", 6, GameScreen.subState);
		assertTrue(UiHelper.lastLines[0].startsWith("M\u1ed9t th\u1eddi gian"));
		// Three right soft-key taps leave the story pages.
		tap(SOFT_RIGHT, 3);
		inMap();
		assertEquals(19, TileMapScene.mapId);
		assertEquals(1, TileMapScene.subMapId);
		// The start tile's centre: 16 * 16 + 8 = 264.
		assertEquals(16 * 16 + 8, player().posX);
		assertEquals(12 * 16 + 8, player().posY);
		assertEquals(2, player().getFacing());
		assertTrue("opening scene", TileMapScene.isInScript());
		assertTrue(UiHelper.lastLines[0].startsWith("L\u00e0ng th\u1eed nghi\u1ec7m"));
		assertEquals("Sofia", GameBase.playerName);
		assertEquals(1, GameScreen.level);
		assertEquals(0, GameScreen.gold);
		assertEquals(player().maxHp, player().hp);
		assertEquals("weapon worn", 0, GameScreen.equipped[0][0]);
		assertEquals(3, GameScreen.bag.getCount(GameScreen.bag.findItem(0)));
	}

	@Test
	public void newGameTakesATypedName() throws Exception {
		mainMenu();
		tap(FIRE);
		choose(1);
		Display display = Display.getDisplay(GameBase.midlet);
		try {
			waitFor("the name box", () -> display.getCurrent() instanceof TextBox);
			GameScreen.instance.textBox.setString("Ann");
			// Simulates the OK command of the name box.
			GameScreen.instance.commandAction(new Command(GameData.confirmMenuItems[0], Command.OK, 1), display.getCurrent());
			waitFor("the name prompt again", () -> MenuScreen.dialogPhase == 2);
			assertEquals("Ann", MenuScreen.dialogLines[0]);
			choose(0);
			assertEquals(6, GameScreen.subState);
			assertEquals("Ann", GameBase.playerName);
		} finally {
			// Restores the canvas even on failure, so later taps reach the game.
			display.setCurrent(GameScreen.instance);
		}
	}

	@Test
	public void continueBringsBackTheGameSavedAtTheInn() throws Exception {
		mainMenu();
		try {
			// With no save store, continue shows confirmPrompts[1] instead.
			RecordStore.deleteRecordStore("zensave");
		} catch (Exception e) {
		}
		tap(RIGHT);
		tap(FIRE);
		assertEquals(5, GameScreen.subState);
		assertEquals(GameData.confirmPrompts[1], String.join("", MenuScreen.dialogLines));
		choose(0);
		assertEquals(0, GameScreen.subState);

		newGame();
		GameScreen.level = 4;
		GameScreen.gold = 1234;
		GameScreen.bag.add(4);
		GameScreen.addItem(24);
		talkTo(16, 9);
		choose(1);
		waitFor("saved", () -> MenuScreen.subState == 4 && MenuScreen.dialogPhase == 2);
		tap(FIRE);
		waitFor("inn menu again", () -> MenuScreen.subState == 1 && MenuScreen.dialogPhase == 2);
		tap(SOFT_RIGHT);
		// Moves to another map and changes the statics, so only a load from the save can restore
		// them.
		paused(() -> TileMapScene.changeMap(7, 2, 16, 12, 2, 0, true, -1));
		GameScreen.level = 1;
		GameScreen.gold = 0;
		GameScreen.bag.clear();
		GameScreen.items[0][0] = -1;

		mainMenu();
		tap(RIGHT);
		tap(FIRE);
		inMap();
		assertEquals(19, TileMapScene.mapId);
		assertEquals(1, TileMapScene.subMapId);
		assertEquals(4, GameScreen.level);
		assertEquals(1234, GameScreen.gold);
		assertEquals(3, GameScreen.bag.getCount(GameScreen.bag.findItem(4)));
		assertEquals(24, GameScreen.items[0][0]);
	}

	@Test
	public void soundSettingIsKeptForTheNextRun() throws Exception {
		mainMenu();
		GameScreen.volume = 50;
		tap(RIGHT, 2);
		tap(FIRE);
		assertEquals(2, GameScreen.subState);
		// Each step left lowers the volume by 10, from 50 to 30.
		tap(LEFT, 2);
		assertEquals(30, GameScreen.volume);
		tap(SOFT_RIGHT);
		assertEquals(0, GameScreen.subState);

		GameScreen.volume = 50;
		GameScreen.setNextState((byte) 0);
		waitFor("sound prompt", () -> GameScreen.state == 0 && GameScreen.splashPhase == 1);
		// The new splash reads 30 back from the stored options; answering no then sets the volume
		// to 0.
		assertEquals("volume read back from the options", 30, GameScreen.volume);
		tap(SOFT_RIGHT);
		waitFor("main menu", () -> GameScreen.state == 2);
		assertEquals("no turns the sound off", 0, GameScreen.volume);
	}

	@Test
	public void helpAndAboutShowTheirTexts() throws Exception {
		mainMenu();
		tap(LEFT, 3);
		tap(FIRE);
		assertEquals("help", 1, GameScreen.subState);
		assertTrue("help has text", String.join("", GameScreen.textLines).trim().length() > 0);
		tap(SOFT_RIGHT);
		tap(RIGHT);
		tap(FIRE);
		assertEquals("about", 3, GameScreen.subState);
		assertTrue(String.join("", GameScreen.textLines).contains("http://portal.example/wap"));
		tap(SOFT_RIGHT);
		assertEquals(0, GameScreen.subState);
	}

	@Test
	public void exitStopsTheGameAndDestroysTheMidlet() throws Exception {
		mainMenu();
		tap(LEFT);
		assertEquals(5, GameScreen.menuIndex);
		// The key is sent directly, because tap waits for a tick that never comes once the loop
		// stops.
		GameScreen.instance.keyPressed(FIRE);
		GameScreen.instance.keyReleased(FIRE);
		Thread.sleep(400);
		int frame = GameBase.frameCounter;
		// At 12 ticks a second, the counter would rise by about 3 in 300 ms if the loop were still
		// running.
		Thread.sleep(300);
		boolean stopped = frame == GameBase.frameCounter;
		boolean destroyed = GameBase.midlet != org.microemu.MIDletBridge.getCurrentMIDlet();
		boolean released = true;
		for (Object player : GameScreen.players) {
			released &= player == null;
		}
		if (stopped) {
			// Relaunches before asserting, so later tests get a running game whatever the result.
			relaunch();
		}
		assertTrue("loop stopped", stopped);
		assertTrue("MIDlet destroyed", destroyed);
		assertTrue("sounds released", released);
	}
}
