import org.microemu.app.Headless;

/**
 * Runs the real MIDlet once in a headless MicroEmulator (system class loader, so the tests see the game's
 * statics) and presses keys through the canvas. Every helper waits on the game loop, which ticks 12 times a second.
 */
public abstract class GameSession {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int STAR = 42, POUND = 35;
	private static boolean started = false;
	/** When a tick was last seen to end. */
	private static long tickEnd = 0;

	static synchronized void startGame() throws Exception {
		if (!started) {
			started = true;
			// Runs once per JVM. The system class loader lets every test class share the game's
			// statics, so helpers reset what they depend on.
			Headless.main(new String[] { "--usesystemclassloader", "Main" });
			waitFor("splash", () -> GameScreen.state == 0);
		}
	}

	/** Starts the MIDlet again, as the phone would for a new run (the statics stay). */
	static void relaunch() throws Exception {
		// Back to the splash before the new instance starts.
		GameScreen.state = -1;
		GameScreen.nextState = 0;
		Headless.main(new String[] { "--usesystemclassloader", "Main" });
		waitFor("splash", () -> GameScreen.state == 0);
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Waits for a check that holds after a whole update (checked right after each tick, never mid-update). */
	static void waitFor(String what, Check check) throws Exception {
		// Always waits at least one tick, even when the check already holds, and gives up after 15
		// s.
		long end = System.currentTimeMillis() + 15000;
		do {
			int frame = GameBase.frameCounter;
			while (GameBase.frameCounter == frame) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(2);
			}
			tickEnd = System.currentTimeMillis();
		} while (!check.ok());
	}

	static void ticks(int n) throws Exception {
		// Counted from now, so n whole ticks end before it returns.
		int end = GameBase.frameCounter + n;
		waitFor(n + " ticks", () -> GameBase.frameCounter >= end);
	}

	/** Returns just after a tick ended, so that a key given now is seen whole by the next update. */
	private static void tickStart() throws Exception {
		// Within 25 ms of a tick end there is still time before the next update, about 83 ms
		// apart. The 3 ms pause lets run() clear its key bits, which it does after raising
		// frameCounter; a key given sooner would be wiped.
		if (System.currentTimeMillis() - tickEnd > 25) {
			ticks(1);
		}
		Thread.sleep(3);
	}

	/** A short press: the key is held for exactly one update. */
	static void tap(int keyCode) throws Exception {
		tickStart();
		// Released at once: keyReleased holds the release back while the key is pressed. The next
		// update sees the key held and pressed, and after that it is gone.
		GameScreen.instance.keyPressed(keyCode);
		GameScreen.instance.keyReleased(keyCode);
		ticks(1);
	}

	static void tap(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			tap(keyCode);
		}
	}

	static void tapUntil(int keyCode, String what, Check check) throws Exception {
		for (int i = 0; !check.ok(); i++) {
			// Gives up after 30 taps.
			if (i == 30) {
				throw new AssertionError("no " + what);
			}
			tap(keyCode);
		}
	}

	static void hold(int keyCode, int n) throws Exception {
		tickStart();
		GameScreen.instance.keyPressed(keyCode);
		ticks(n);
		// The key was not pressed since the last tick, so the release clears it at once; two ticks
		// let the game see it up.
		GameScreen.instance.keyReleased(keyCode);
		ticks(2);
	}

	/** Waits for a MenuScreen dialog to take keys, moves its cursor down, confirms, and waits until it closed (or the next opened). */
	static void choose(int option) throws Exception {
		waitFor("dialog", () -> MenuScreen.dialogPhase == 2);
		tap(DOWN, option);
		tap(FIRE);
		waitFor("dialog closed", () -> MenuScreen.dialogPhase <= 1);
	}

	/** Brings the game to its main menu, from the splash or from any scene. */
	static void mainMenu() throws Exception {
		startGame();
		// The purchase screen would take the keys, so it is closed first.
		SmsPurchase.state = -1;
		if (GameScreen.state == 0 || GameScreen.nextState == 0) {
			waitFor("sound prompt", () -> GameScreen.state == 0 && GameScreen.splashPhase == 1);
			tap(FIRE);
		} else {
			GameScreen.setNextState((byte) 2);
		}
		waitFor("main menu", () -> GameScreen.state == 2 && !GameScreen.loading);
		ticks(2);
		// Menu statics survive earlier tests, so they start from the top.
		GameScreen.subState = 0;
		GameScreen.menuIndex = 0;
		GameScreen.dialogScroll = 0;
	}

	/** Starts a new game as the story's end does, and closes the opening dialog on map 19. */
	static void newGame() throws Exception {
		mainMenu();
		GameScreen.resumeSaved = false;
		GameScreen.setNextState((byte) 7);
		inMap();
		tapUntil(FIRE, "end of the opening scene", () -> !TileMapScene.isInScript());
	}

	/** Waits for the map scene to be up and playable. */
	static void inMap() throws Exception {
		waitFor("map", () -> GameScreen.state == 8 && !GameScreen.loading);
		waitFor("scene", () -> TileMapScene.isInScript() || TileMapScene.isSceneActive());
		ticks(2);
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs game code on the test thread while the game loop's updates wait (rendering goes on). */
	static void paused(Action action) throws Exception {
		GameBase.inputLocked = true;
		try {
			// One tick, so an update already running ends before the action runs.
			ticks(1);
			action.run();
		} finally {
			GameBase.inputLocked = false;
		}
	}

	static Sprite player() {
		return TileMapScene.player;
	}

	/** Puts the player at a pixel position, facing dir, and lets the camera and objects follow. */
	static void placePlayer(int x, int y, int dir) throws Exception {
		Sprite p = player();
		p.setSpeed(0);
		p.posX = x;
		p.posY = y;
		// Fixed point with 8 fraction bits: x 100 is 25600.
		p.fixedPosX = x << 8;
		p.fixedPosY = y << 8;
		p.setFacing(dir);
		int camera;
		do {
			// The camera is packed as x * 4096 + y; the loop ends once a tick leaves it unmoved.
			camera = TileMapScene.getCameraX() * 4096 + TileMapScene.getCameraY();
			ticks(1);
		} while (camera != TileMapScene.getCameraX() * 4096 + TileMapScene.getCameraY());
		ticks(1);
	}

	/** The active object drawn with an animation (GameData.animationFiles index) nearest to a pixel position. */
	static BattleUnit object(int anim, int x, int y) {
		BattleUnit best = null;
		for (int i = 1; i < TileMapScene.maxObjects; i++) {
			Sprite s = TileMapScene.objects[i];
			if (s.active && s.animGroup == anim && (best == null
					|| Math.abs(s.posX - x) + Math.abs(s.posY - y) < Math.abs(best.posX - x) + Math.abs(best.posY - y))) {
				best = (BattleUnit) s;
			}
		}
		return best;
	}

	/** Stands just below the NPC on tile (tx,ty) (within the 6 px ScriptEngine op 48 asks), facing it, and presses fire. */
	static void talkTo(int tx, int ty) throws Exception {
		// Tile centre plus 9 px down: talkTo(16, 9) stands at (264, 161).
		placePlayer(tx * 16 + 8, ty * 16 + 8 + 9, 0);
		tap(FIRE);
	}
}
