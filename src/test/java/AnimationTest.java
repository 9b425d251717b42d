/*
 * Tests SpriteAnimation by writing a small .ani stream with DataOutputStream and loading it. A 2x1
 * red image is then put under the name the file refers to. Frame 0 is painted into a 20x2 image,
 * and row 0 is read back as a '#' and '.' string. The first test covers group selection and a
 * nested action under horizontal flip; the second loads a stream that yields one byte per bulk
 * read and compares the arrays with a whole-buffer load.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** SpriteAnimation: .ani files read whole from short reads, module groups and nested actions drawn where they belong. */
public class AnimationTest extends GameSession {

	static final int RED = 0xffff0000;

	/** An .ani of image "anim_test" (regions of 1 or 2 by 1 pixels), the frames' module entries, one action of frame 1. */
	static SpriteAnimation animation(int[][] frames, int[] groups) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		out.writeByte(0);
		out.writeUTF("anim_test");
		// Two regions follow, each x, y, w, h: 1 by 1 and 2 by 1 pixels.
		out.writeShort(2);
		for (int w = 1; w <= 2; w++) {
			out.writeShort(0);
			out.writeShort(0);
			out.writeShort(w);
			out.writeShort(1);
		}
		out.writeShort(frames.length);
		for (int[] modules : frames) {
			// Each module entry is 5 bytes, so the count is the byte length divided by 5.
			out.writeByte(modules.length / 5);
			out.writeByte(0);
			for (int b : modules) {
				out.writeByte(b);
			}
		}
		out.writeShort(1);
		out.write(new byte[] { 1, 1, 1, 0 });
		out.write(new byte[6]);
		out.writeByte(groups.length / 2);
		for (int i = 0; i < groups.length; i += 2) {
			out.writeByte(groups[i]);
		}
		for (int i = 0; i < frames.length; i++) {
			for (int j = 1; j < groups.length; j += 2) {
				// Group selections are written only for frame 0; later frames get 255.
				out.writeByte(i == 0 ? groups[j] : 255);
			}
		}
		SpriteAnimation anim = new SpriteAnimation();
		anim.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		anim.loadImages();
		// Set after loadImages, so the test image replaces whatever loading found under that name.
		SpriteAnimation.setImage("anim_test", Image.createRGBImage(new int[] { RED, RED }, 2, 1, true));
		return anim;
	}

	/** The red pixels of row 0 after painting frame 0 at (x, 0). */
	static String paint(SpriteAnimation anim, int x, boolean flipH) {
		Image image = Image.createImage(20, 2);
		anim.paintFrame(image.getGraphics(), 0, x, 0, flipH, false);
		int[] row = new int[20];
		image.getRGB(row, 0, 20, 0, 0, 20, 1);
		StringBuffer red = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			red.append(row[i] == RED ? '#' : '.');
		}
		return red.toString();
	}

	@Test
	public void moduleGroupsShowTheSelectedEntryAndNestedActionsFollowTheFlip() throws Exception {
		mainMenu();
		SpriteAnimation group = animation(new int[][] { { 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 4, 0, 0, 0, 0, 6, 0, 0 } },
				new int[] { 3, 1 });
		// The entries' third bytes put them at x 0, 2, 4 and 6; with entries 1 to 3 in one group,
		// only entries 0 and 1 show.
		assertEquals("entry 0, and of the group at entries 1..3 the first", "#.#.................", paint(group, 0, false));
		SpriteAnimation nested = animation(new int[][] { { 0x80, 0, 3, 0, 0 }, { 0, 1, 1, 0, 0 } }, new int[0]);
		assertEquals("action at +3, its 2-pixel module at +1", "....##..............", paint(nested, 0, false));
		// Flipped at 10, the action lands at 10 - 3 = 7, and the 2 px module's left edge at 7 - 1
		// - 2 = 4, so pixels 4 and 5 are red again.
		assertEquals("both mirrored about x=10", "....##..............", paint(nested, 10, true));
	}

	@Test
	public void aniFilesReadWholeFromShortReads() throws Exception {
		mainMenu();
		byte[] data = ResourceLoader.readEntry(GameData.animationFiles[0], GameData.packed);
		SpriteAnimation whole = new SpriteAnimation();
		whole.load(new DataInputStream(new ByteArrayInputStream(data)));
		SpriteAnimation trickled = new SpriteAnimation();
		trickled.load(new DataInputStream(new InputStream() {
			int pos = 0;

			public int read() {
				return pos < data.length ? data[pos++] & 255 : -1;
			}

			public int read(byte[] b, int off, int len) throws java.io.IOException {
				// InputStream's default bulk read loops over read(), and the cap makes each call
				// return one byte, so load must keep reading until it has a whole field.
				return super.read(b, off, Math.min(len, 1));
			}
		}));
		assertTrue(Arrays.equals(whole.frameBox, trickled.frameBox));
		assertTrue(Arrays.deepEquals(whole.m_actionData, trickled.m_actionData));
		assertTrue(Arrays.equals(whole.frameHeader, trickled.frameHeader));
	}
}
