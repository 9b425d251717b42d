/*
 * Checks UiHelper.wrapText against widths taken from the game's default font: '|' breaks, width
 * breaks, colour tags reopened on each wrapped line, and [N/] replaced by the player's name.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** UiHelper.wrapText: line breaks at '|' and at the width, colour tags and the player's name. */
public class WrapTextTest extends GameSession {

	/**
	 * Starts the game so the default font exists before its width is read.
	 */
	static int width(char c) throws Exception {
		startGame();
		return UiHelper.defaultFont.charWidth(c);
	}

	@Test
	public void breaksAtBarsAndAtTheWidth() throws Exception {
		int w = width('a');
		// Two bars in a row give an empty middle line.
		assertArrayEquals(new String[] { "ab", "", "cd" }, UiHelper.wrapText("ab||cd", null, 100 * w));
		// Five 'a's at a width of two give lines of 2, 2 and 1.
		assertArrayEquals(new String[] { "aa", "aa", "a" }, UiHelper.wrapText("aaaaa", null, 2 * w));
	}

	@Test
	public void colourTagsGoOnOverBrokenLines() throws Exception {
		int w = width('a');
		assertArrayEquals(new String[] { "[C:FF0000]aa[/C]", "[C:FF0000]aa[/C]", "bb" },
				UiHelper.wrapText("[C:FF0000]aaaa[/C]bb", null, 2 * w));
	}

	@Test
	public void nameTagBecomesThePlayersName() throws Exception {
		width('a');
		String name = GameBase.playerName;
		GameBase.playerName = "Ann";
		try {
			// A width of 1000 keeps the whole greeting on one line.
			assertArrayEquals(new String[] { "Hi Ann!" }, UiHelper.wrapText("Hi [N/]!", null, 1000));
		} finally {
			GameBase.playerName = name;
		}
	}
}
