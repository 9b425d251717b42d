/*
 * Provides the abstract canvas that a game subclass fills in. start() launches a thread whose run
 * loop calls update(), clears the per-tick key bits, repaints synchronously and then sleeps out
 * the rest of the frame. Key events arrive on the canvas thread and are turned into bit masks by
 * keyBit. They are merged into the static held, pressed and released fields under the class lock,
 * and the static queries read those fields during update. The constructor must run before start or
 * exitGame, because it sets the midlet and the current instance that they use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Framework canvas: game loop, key bits, drawing helpers, record store and exit.
 */
public abstract class GameBase extends Canvas implements Runnable {

	public static MIDlet midlet = null;
	/**
	 * The instance that exitGame shuts down; the most recently constructed canvas wins.
	 */
	private static GameBase current = null;
	/**
	 * Checked only at the top of each tick, so after exitGame clears it the current tick still
	 * finishes.
	 */
	private static boolean running = false;
	public static boolean inputLocked = false;
	public static int framesPerSecond = 12;
	/**
	 * With integer division, 12 fps gives 83 ms per tick; setFrameDelay keeps this in step with
	 * framesPerSecond.
	 */
	private static int frameDelay = 1000 / framesPerSecond;
	/**
	 * Incremented once per tick after update returns; the test helpers poll it to tell when a
	 * whole update has finished.
	 */
	public static int frameCounter = 0;
	/**
	 * Key bits: held while the key is down, pressed since the previous tick.
	 */
	private static int heldBits = 0;
	private static int pressedBits = 0;
	/**
	 * Holds releases deferred because the key was pressed and released within one tick, so that a
	 * quick tap is still seen as held by one update.
	 */
	private static int releasedBits = 0;
	/**
	 * Soft-key side: true puts the confirm soft key at left.
	 */
	public static boolean leftHanded = false;
	public static String playerName = "";
	/**
	 * Story counter, saved with the game.
	 */
	public static int progress = 0;
	public static int helpTopic = 0;
	public static int warpCount = 0;
	public static int gameMode = 0;
	public static byte[][] pageData = null;

	public GameBase(MIDlet owner) {
		midlet = owner;
		current = this;
	}

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void shutdown();

	public abstract void drawLoading(Graphics g);

	public abstract void setFadeTransition(boolean immediate);

	public abstract void beginLoading();

	public abstract void endLoading();

	public abstract boolean checkCondition(byte script);

	public abstract void drawPortrait(Graphics g, byte side, int y, byte speaker);

	public abstract void drawText(Graphics g, String text, int x, int y, int anchor);

	public abstract void drawNextArrow(Graphics g);

	public void drawFrame(Graphics g, int x, int y, int width, int height) {
		UiHelper.drawRoundedBox(g, x, y, width, height);
	}

	/**
	 * fps must be positive; a value of 0 throws ArithmeticException from the division.
	 */
	public static void setFrameDelay(int fps) {
		framesPerSecond = fps;
		frameDelay = 1000 / fps;
	}

	/**
	 * running is set before the thread starts, so the loop does not exit on its first check.
	 */
	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void run() {
		while (running) {
			long begin = System.currentTimeMillis();
			// An exception from update is printed and the loop goes on, so the key bits are still
			// cleared and the frame is still drawn.
			try {
				update();
			} catch (Exception e) {
				e.printStackTrace();
			}
			frameCounter++;
			synchronized (GameBase.class) {
				// For a tap of FIRE within one tick, keyPressed sets the bit in both held and
				// pressed, and keyReleased only records the release. This update saw the key as
				// held and pressed, and it is dropped from held here.
				heldBits &= ~releasedBits;
				releasedBits = 0;
				pressedBits = 0;
			}
			repaint();
			// serviceRepaints blocks until paint finishes, so render never overlaps the next
			// update.
			serviceRepaints();
			// If update and paint take 30 ms out of 83, the thread sleeps 53 ms; if they run over
			// budget, it sleeps 1 ms.
			long wait = frameDelay - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	protected final void paint(Graphics g) {
		g.setFont(UiHelper.defaultFont);
		render(g);
	}

	/**
	 * Digit keys are tested before game actions, so keys that also map to directions yield digit
	 * bits (16 << 0 to 16 << 9). Unmapped keys yield 0 and change nothing.
	 */
	private int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 16 << (keyCode - KEY_NUM0);
		}
		switch (keyCode) {
			case KEY_STAR:
				return 16384;
			case KEY_POUND:
				return 32768;
			case -6:
				return 65536;
			case -7:
				return 131072;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 1048576;
		}
		return 0;
	}

	protected final void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (GameBase.class) {
			heldBits |= bit;
			pressedBits |= bit;
			// A new press cancels any pending release, so press, release, press within one tick
			// leaves the key held.
			releasedBits &= ~bit;
		}
	}

	protected final void keyReleased(int keyCode) {
		int bit = keyBit(keyCode);
		synchronized (GameBase.class) {
			// A key pressed this tick is released only after the next update; otherwise it is
			// cleared at once.
			if ((pressedBits & bit) != 0) {
				releasedBits |= bit;
			} else {
				heldBits &= ~bit;
			}
		}
	}

	public static boolean isHeld(int mask) {
		return (heldBits & mask) != 0;
	}

	public static boolean isPressed(int mask) {
		return (pressedBits & mask) != 0;
	}

	public static boolean isConfirmPressed() {
		// leftHanded true makes -6 (bit 65536) confirm and -7 cancel; FIRE always confirms and
		// never cancels.
		return isPressed(1048576 | (leftHanded ? 65536 : 131072));
	}

	public static boolean isCancelPressed() {
		return isPressed(leftHanded ? 131072 : 65536);
	}

	public static boolean isAnyKeyPressed() {
		return pressedBits != 0;
	}

	public static synchronized void resetInputState() {
		heldBits = 0;
		pressedBits = 0;
		releasedBits = 0;
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y,
			int anchor) {
		g.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
	}

	/**
	 * Draws text in the current colour. With colorTags, "[C:RRGGBB]...[/C]" switches the colour; else the tags are
	 * only left out.
	 */
	public static void drawLabel(Graphics g, String text, int x, int y, int anchor, boolean colorTags) {
		int base = g.getColor();
		int width = 0;
		// Pass 0 only measures the text with tags left out; pass 1 draws left-anchored pieces from
		// the start it offsets. For example, a width of 40 with HCENTER at x = 64 starts drawing
		// at 44.
		for (int pass = 0; pass < 2; pass++) {
			int drawX = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				drawX -= width >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				drawX -= width;
			}
			int start = 0;
			// The loop runs to i == length so the last segment is flushed.
			for (int i = 0; i <= text.length(); i++) {
				// An open tag needs 10 characters: "[C:", six hex digits and one more character. A
				// shorter "[C:" at the end stays as text.
				boolean open = text.startsWith("[C:", i) && i + 10 <= text.length();
				boolean close = text.startsWith("[/C]", i);
				if (i < text.length() && !open && !close) {
					continue;
				}
				String part = text.substring(start, i);
				int partWidth = g.getFont().stringWidth(part);
				if (pass == 1) {
					// The vertical anchor bits are kept and LEFT is forced, since drawX already
					// holds the horizontal offset.
					g.drawString(part, drawX, y, (anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) | Graphics.LEFT);
					if (colorTags && open) {
						g.setColor(Integer.parseInt(text.substring(i + 3, i + 9), 16));
					} else if (colorTags && close) {
						g.setColor(base);
					}
				}
				drawX += partWidth;
				width += pass == 0 ? partWidth : 0;
				// Skips 10 characters for an open tag and 4 for a close tag; i is set one lower
				// because the loop adds 1.
				start = i + (open ? 10 : 4);
				i = start - 1;
			}
		}
		g.setColor(base);
	}

	public static byte getSubMapOverride(int mapId) {
		// Returns -1 for every map.
		return -1;
	}

	/**
	 * Keeps a single record: record 1 is overwritten if the store has one, otherwise it is added.
	 * Errors are printed, not thrown.
	 */
	public static void saveRecord(byte[] data, String store) {
		if (data == null) {
			return;
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static byte[] loadRecord(String store) {
		try {
			// The store is not created here, so a missing or empty store gives null.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void exitGame() {
		// Cleared first so the loop stops; any exception from shutdown is ignored so that
		// notifyDestroyed still runs.
		running = false;
		try {
			current.shutdown();
		} catch (Exception e) {
		}
		midlet.notifyDestroyed();
	}
}
