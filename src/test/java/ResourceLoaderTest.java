/*
 * Checks ResourceLoader against the raw pack files. It joins res0, res1, ... into one stream and,
 * for each entry in the level-9 index, compares the loader's bytes with the slice the index points
 * at. A second test covers loose files, images and missing names.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ResourceLoader against the pack index level-9 and the packs res0, res1, ... (cut at chunkSize bytes). */
public class ResourceLoaderTest extends GameSession {

	/**
	 * Reads a whole classpath resource one byte at a time, or returns null when it is missing,
	 * which ends the pack loop.
	 */
	static byte[] bytes(String path) throws Exception {
		InputStream in = GameSession.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void everyEntryReadsWholeEvenAcrossPacks() throws Exception {
		mainMenu();
		ByteArrayOutputStream packs = new ByteArrayOutputStream();
		byte[] pack;
		for (int i = 0; (pack = bytes("/res" + i)) != null; i++) {
			packs.write(pack);
		}
		byte[] stream = packs.toByteArray();
		DataInputStream index = new DataInputStream(new java.io.ByteArrayInputStream(bytes("/level-9")));
		int chunk = index.readInt();
		int crossing = 0;
		for (int n = index.readInt(); n > 0; n--) {
			String name = index.readUTF();
			int size = index.readInt();
			// The start is pack number * chunk + offset, e.g. pack 2, chunk 1000, offset 40 gives
			// 2040.
			int start = index.readByte() * chunk + index.readInt();
			assertArrayEquals(name, Arrays.copyOfRange(stream, start, start + size), ResourceLoader.readEntry(name, true));
			// An entry crosses packs when its first and last bytes lie in different chunks, e.g.
			// start 990, size 20, chunk 1000 gives 0 and 1.
			crossing += start / chunk != (start + size - 1) / chunk ? 1 : 0;
		}
		assertTrue("some entry crosses packs", crossing > 0);
	}

	@Test
	public void plainFilesImagesAndMissingNames() throws Exception {
		mainMenu();
		// With false, readEntry reads a loose file, which must match the resource byte for byte.
		assertArrayEquals(bytes("/map19.map"), ResourceLoader.readEntry("map19.map", false));
		assertNull(ResourceLoader.readEntry("nothing.png", true));
		assertNull(ResourceLoader.readEntry("nothing.png", false));
		Image image = ResourceLoader.loadImage("topic_frame_2.png", true, 0, 0);
		assertEquals(8, image.getWidth());
		assertNull(ResourceLoader.loadImage("nothing.png", true, 0, 0));
	}
}
