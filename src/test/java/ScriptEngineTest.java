import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** ScriptEngine pages (the scripts of map objects) run on a unit of their own, with the game loop paused. */
public class ScriptEngineTest extends GameSession {

	/** Loads pages after the map's own, as TileMapScene does, and returns the number of the first. */
	static int load(byte[]... pages) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(pages.length);
		for (byte[] page : pages) {
			out.write(page.length);
			out.write(page, 0, page.length);
		}
		// The first page number comes back as a byte; the mask keeps pages above 127 positive.
		return ScriptEngine.loadPages(out.toByteArray()) & 255;
	}

	static void run(BattleUnit unit, int page) {
		ScriptEngine engine = new ScriptEngine(0);
		engine.start((byte) page);
		engine.execute(unit);
	}

	@Test
	public void pagesJumpCallAndReturnAboveByte127() throws Exception {
		newGame();
		paused(() -> {
			int first = load();
			// Filler pages push numbering so that called is at least 128: with first at 100, 28
			// fillers make it 128.
			byte[][] fillers = new byte[Math.max(0, 128 - first)][];
			java.util.Arrays.fill(fillers, new byte[] { 22 });
			int called = load(fillers) + fillers.length;
			byte[] caller = new byte[135];
			java.util.Arrays.fill(caller, (byte) 12);
			System.arraycopy(new byte[] { 20, (byte) called, 3, 8, 22 }, 0, caller, 130, 5);
			// Pages load in order: called, then the caller at called + 1, and the rest up to
			// called + 4.
			assertEquals(called, load(new byte[] { 3, 7, 21 }, caller,
					new byte[] { 19, (byte) (called + 3), 3 }, new byte[] { 3, 1, 22, 3, 2, 22 },
					new byte[] { 2, (byte) 255, 5, 22 }));
			BattleUnit unit = new BattleUnit();
			run(unit, called + 1);
			assertEquals("called page 128+ from offset 130, then back after the call", 8, unit.mode);
			run(unit, called + 2);
			assertEquals("jumped to line 3 of the page", 2, unit.mode);
			unit.setFacing(4);
			run(unit, called + 4);
			assertNull("255: no one-time animation", unit.anim);
			assertEquals("a quarter turn from down faces left", 6, unit.getFacing());
		});
	}
}
