/*
 * Loads game resources through an index and pack files and turns image bytes into lcdui Images.
 * loadIndex reads each entry's name, size, pack number and offset into parallel static arrays.
 * readEntry either reads a named file directly or uses seekEntry to find the entry inside a /res
 * pack, continuing into later packs. loadImage passes PNG bytes through, optionally re-coloring
 * their palette, and sends other data to decodeImage, which unpacks a bit-packed header, palettes
 * and pixel data and rebuilds a PNG byte array with CRCs. All state is static and shared, so
 * loadIndex must run before any chunked read and only one read or decode may run at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

// 资源加载器：
// 1. 加载资源索引
// 2. 根据文件名读取资源内容
// 3. 把专有的一些图片格式解析成 Image
public final class ResourceLoader {
	/**
	 * Size in bytes of each /res pack; a chunked entry continues into the next pack after this
	 * many bytes.
	 */
	private static int chunkSize;
	private static int entryCount;
	
	/**
	 * Parallel arrays indexed by entry number, filled by loadIndex in the record order name, size,
	 * pack, offset.
	 */
	private static int[] entrySizes;
	private static byte[] entryPacks;
	private static int[] entryOffsets;
	private static String[] entryNames;
	
	/**
	 * The open pack stream and the offset inside the current pack where reading started; readEntry
	 * resets the offset to 0 when it moves to the next pack.
	 */
	private static InputStream dataStream;
	private static int streamSkip;
	private static int currentEntry;
	private static int resourcePart;
	
	//位读取相关静态变量
	private static byte[] bitSource;
	/**
	 * Cursor into bitSource, counted in bits.
	 */
	private static int bitPos;
	
	//CRC32校验表：长度为256的表
	private static long[] crcTable;
	
	// 类加载时就初始化一次 CRC 表
	static{
		buildCrcTable();
	}
	
	// 加载资源索引表
	public static void loadIndex(){
		try {
			// Any exception is only printed, so later lookups see whatever was read before the
			// failure.
			DataInputStream stream = new DataInputStream(GameBase.midlet.getClass().getResourceAsStream("level-9"));
			chunkSize = stream.readInt();
			entryCount = stream.readInt();
			
			entryNames = new String[entryCount];
			entrySizes = new int[entryCount];
			entryPacks = new byte[entryCount];
			entryOffsets = new int[entryCount];
			
			for(int i = 0; i < entryCount; ++i){
				entryNames[i] = stream.readUTF();
				entrySizes[i] = stream.readInt();
				entryPacks[i] = stream.readByte();
				entryOffsets[i] = stream.readInt();
			}
			
			stream.close();
			System.gc();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// 根据文件名找到资源
	private static int findEntry(String name){
		// Returns the first match, so a duplicated name always resolves to its earlier entry, and
		// -1 when the name is absent.
		for(int i = 0; i < entryCount; ++i){
			if(entryNames[i] != null && name.equals(entryNames[i])){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns null on any failure, including an unknown name in chunked mode, because the -1 index
	 * makes seekEntry throw inside the try.
	 */
	public static byte[] readEntry(String name, boolean chunked){
		byte[] data = null;
		if(chunked){
			try {
				data = new byte[seekEntry(name)];
				int length = data.length;
				// The first read is capped at what is left in the current pack. Example: chunkSize
				// 1000 and an entry of 250 bytes at offset 900 reads 100 bytes here, then opens
				// the next pack and reads the other 150 bytes from its start.
				int remaining = length > chunkSize - streamSkip ? chunkSize - streamSkip : length;
				int offset = 0;
				
				while(true){
					int read = dataStream.read(data, offset, remaining);
					if(read < 0){
						throw new EOFException();
					}
					offset += read;
					remaining -= read;
					length -= read;
					// read may return fewer bytes than asked, so the loop repeats until this
					// pack's share is done before switching packs.
					if(remaining <= 0){
						closeStream();
						if(length > 0){
							resourcePart++;
							dataStream = GameBase.midlet.getClass().getResourceAsStream(new StringBuffer().append("/res").append(resourcePart).toString());
							streamSkip = 0;
							remaining = length < chunkSize ? length : chunkSize;
						} else {
							return data;
						}
					}
				}
			} catch(Exception ex) {
				data = null;
			}
		} else {
			try {
				InputStream inputStream = GameBase.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
				int available = inputStream.available();
				// available() can report 0 when the length is unknown, so the bytes are then
				// copied one at a time until end of stream.
				if(available <= 0){
					ByteArrayOutputStream output = new ByteArrayOutputStream();
					
					int value;
					while((value = inputStream.read()) != -1){
						output.write(value);
					}
					
					data = output.toByteArray();
					output.close();
				} else {
					data = new byte[available];
					new DataInputStream(inputStream).readFully(data);
				}
				inputStream.close();
			} catch(Exception ex) {
				data = null;
			}
		}
		
		return data;
	}
	
	private static int seekEntry(String name) throws Exception{
		currentEntry = findEntry(name);
		// If the pack is missing, the stream stays null and nothing is skipped; the first read in
		// readEntry then fails and it returns null.
		dataStream = GameBase.midlet.getClass().getResourceAsStream(new StringBuffer().append("/res").append(entryPacks[currentEntry]).toString());
		resourcePart = entryPacks[currentEntry];
		if(dataStream != null){
			int left = entryOffsets[currentEntry];
			// skip may move fewer bytes than asked, or none; in that case one byte is read to make
			// progress, and end of stream there throws EOFException.
			while(left > 0){
				long skipped = dataStream.skip(left);
				if(skipped <= 0 && dataStream.read() < 0){
					throw new EOFException();
				}
				left -= skipped > 0 ? skipped : 1;
			}
			streamSkip = entryOffsets[currentEntry];
		}
		
		return entrySizes[currentEntry];
	}
	
	private static void closeStream() throws Exception{
		if(dataStream != null){
			dataStream.close();
			dataStream = null;
		}
		System.gc();
	}
	
	/*
	 * 加载图片，返回 Image 对象
	 */
	public static Image loadImage(String name, boolean chunked, int paletteIndex, int filterMode){
		Image image = null;
		// The extension is everything after the first dot, so "a.b.png" gives "b.png" and goes to
		// decodeImage.
		int dotIndex = name.indexOf(".");
		String ext = name.substring(dotIndex + 1).toLowerCase();
		
		// 如果不是标准格式就传给 decodeImage() 函数来解析
		if(ext.equals("png")){
			// PNG 图片
			byte[] data;
			if((data = readEntry(name, chunked)) != null){
				// A nonzero filterMode re-colors the palette chunk in place; paletteIndex is
				// ignored for PNG files.
				if(filterMode != 0){
					applyPngPalette(data, filterMode);
				}
				
				image = Image.createImage(data, 0, data.length);
			} else {
				System.out.println(new StringBuffer().append("worning: file ").append(name).append(" is null").toString());
			}
		} else {
			// 非 PNG 图片
			byte[] data;
			if((data = readEntry(name, chunked)) != null){
				image = decodeImage(data, paletteIndex, filterMode);
			} else {
				System.out.println(new StringBuffer().append("worning: file ").append(name).append(" is null").toString());
			}
		}
		
		return image;
	}
	
	/*
	 * 1. 先把原始字节数组进行解析
	 * 2. 然后根据解析的数据重新构建一个 PNG 格式的字节数组
	 * 3. 最后调用 Image.createImage() 创建图片
	 * 
	 * paletteIndex: 表示要读取第几个 palette
	 * filterMode: 表示颜色过滤类型（0原色, 1黑白, 2猩红, 3全白）
	 */
	private static Image decodeImage(byte[] input, int paletteIndex, int filterMode){
		if(input == null){// 空处理
			return null;
		}
		
		if(input.length == 1){// 只有一个 1 字节的数据
			return null;
		}
		
		bitPos = 0;
		bitSource = input;
		// The 72-bit header stores its counts and sizes minus one, so a stored width of 0 means 1
		// pixel.
		int bitDepth = readBitField(8) + 1;// 读8个比特
		int paletteCount = readBitField(8) + 1;// 读8个比特
		int width = readBitField(16) + 1;// 读16个比特
		int height = readBitField(16) + 1;// 读16个比特
		int paletteSize = readBitField(8) + 1;// 读8个比特
		int colorType = readBitField(4);// 读4个比特
		int hasTransparency = readBitField(4);// 读4个比特
		int transparentIndex = readBitField(8);// 读8个比特
		
		int[] palette = new int[paletteSize];
		// colorType 0 stores 16-bit 565 colors, 1 stores 8-bit 332 colors, and any other value
		// stores 24-bit RGB used as is.
		int bitsPerColor = 24;
		
		if(colorType == 0){
			bitsPerColor = 16;//565
		} else {
			if(colorType == 1){
				bitsPerColor = 8;//332
			}
		}
		
		// paletteCount 为调色板的个数
		for(int row = 0; row < paletteCount; ++row){
			// Palettes are stored back to back, and each one except the selected one is skipped by
			// bit count. An out-of-range paletteIndex reads none, leaving every color 0.
			if(paletteIndex != row){
				skipBits(paletteSize * bitsPerColor);
			} else {// 如果正好是 paletteIndex 这一 palette
				for(int color = 0; color < paletteSize; ++color){
					palette[color] = expandColor(readBitField(bitsPerColor), colorType);
				}
			}
		}
		
		filterPalette(palette, filterMode);// 对按照paletteIndex选择的调色板进行过滤
		
		int dataLength;
		byte[] imageData = readAlignedBytes(dataLength = readBitField(16));
		// The 45 fixed bytes cover the signature, the 25-byte header chunk and the palette chunk's
		// length, type and CRC. Each further chunk adds 12 bytes, and the transparency chunk also
		// adds transparentIndex+1 alpha bytes.
		byte[] output = new byte[45 + 3 * paletteSize + (hasTransparency == 1 ? 12 + (transparentIndex + 1) : 0) + 12 + dataLength + 12];
		int index = 0;

		writeBits(output, index * 8, 32, -1991225785);
		index += 4;
		writeBits(output, index * 8, 32, 218765834);
		index += 4;
		writeBits(output, index * 8, 32, 13);
		index += 4;
		writeBits(output, index * 8, 32, 1229472850);
		index += 4;
		
		// 写图片的 4 个属性
		writeBits(output, index * 8, 32, width);// 帧宽
		index += 4;
		writeBits(output, index * 8, 32, height);// 帧高
		index += 4;
		writeBits(output, index * 8, 8, bitDepth);// 位深
		++index;
		// The remaining four header bytes are written as one int, then a CRC over bytes 12 to 28:
		// the chunk type and its 13 data bytes.
		writeBits(output, index * 8, 32, 50331648);
		index += 4;

		// 写 CRC 校验，校验头信息部分
		writeBits(output, index * 8, 32, computeCrc(output, 12, 29));
		index += 4;
		writeBits(output, index * 8, 32, 3 * paletteSize);// 长度
		index += 4;
		writeBits(output, index * 8, 32, 1347179589);// PLTE
		index += 4;

		for(int color = 0; color < paletteSize; ++color){
			writeBits(output, index * 8, 24, palette[color]);
			index += 3;
		}

		// The CRC runs from the palette chunk type at byte 37 through its 3*paletteSize color
		// bytes.
		writeBits(output, index * 8, 32, computeCrc(output, 37, 41 + 3 * paletteSize));
		index += 4;
		
		// Entries before transparentIndex get alpha 255 and the one at transparentIndex gets 0;
		// later entries have no alpha byte. Example: transparentIndex 2 writes 255, 255, 0.
		if(hasTransparency == 1){
			writeBits(output, index * 8, 32, transparentIndex + 1);
			index += 4;
			writeBits(output, index * 8, 32, 1951551059);
			index += 4;
			
			for(int i = 0; i < transparentIndex; ++i){
				writeBits(output, index * 8, 8, 255);
				++index;
			}
			
			writeBits(output, index * 8, 8, 0);
			++index;
			// The range starts back at the chunk type: 4 type bytes plus transparentIndex+1 alpha
			// bytes.
			writeBits(output, index * 8, 32, computeCrc(output, (index - (transparentIndex + 5)), index));
			index += 4;
		}

		writeBits(output, index * 8, 32, dataLength);
		index += 4;
		writeBits(output, index * 8, 32, 1229209940);// IDAT
		index += 4;
		
		for(int i = 0; i < dataLength; ++i){
			writeBits(output, index * 8, 8, imageData[i]);
			++index;
		}
		
		// 算CRC
		writeBits(output, index * 8, 32, computeCrc(output, ((index - dataLength) - 4), index));
		// The closing chunk has zero length, so its CRC covers only its 4 type bytes.
		index += 4;
		// 连续写了 3 个 32 进去
		writeBits(output, index * 8, 32, 0);
		index += 4;
		writeBits(output, index * 8, 32, 1229278788);// IEND
		index += 4;
		
		writeBits(output, index * 8, 32, computeCrc(output, (index - 4), index));// 算CRC
		index += 4;
		
		// Drops the input reference so the buffer can be collected.
		bitSource = null;
		return Image.createImage(output, 0, output.length);
	}
	
	/*
	 * 颜色过滤：
	 * 1. 黑白
	 * 2. 猩红
	 * 3. 全白
	 */
	private static void filterPalette(int[] colors, int mode) {
		// Every mode leaves entry 0 unchanged and re-colors only entries from 1 upward.
		int len = colors.length;
		
		switch(mode){
			// 黑白
			case 1:
				for(int i = 1; i < len; ++i){
					int val = colors[i];
					int g = (val & 65280) >> 8;
					// Gray is (blue + 6*green + 3*red) / 16, written to all three channels. White
					// gives 2550/16 = 159, so no output is brighter than 159.
					val = (val & 255) + g * 6 + ((val & 16711680) >> 16) * 3;
					val /= 16;
					colors[i] = (val << 16 | (val << 8) | val);
				}
				break;
				
			// 猩红
			case 2: 
				for(int i = 1; i < len; ++i){
					int val = colors[i];
					int g = (val & 65280) >> 8;
					val = (val & 255) + g * 6 + ((val & 16711680) >> 16) * 3;
					// The same weighted sum divided by 10 goes into red only, so white becomes red
					// 255 and black stays black.
					val /= 10;
					colors[i] = val << 16;
				}
				break;
				
			// 全过滤
			case 3:
				for(int i = 1; i < len; ++i){
					colors[i] = 16777215;
				}
				break;
				
			case 0:
			default:
				break;
		}
	}
	
	//PLTE为png格式解调用到的调色板
	private static void applyPngPalette(byte[] data, int selector) {
		boolean hasPlte = false;
		// Only the first occurrence of the ASCII bytes P, L, T, E is handled, because of the
		// break. The four bytes before it are read as the big-endian chunk length.
		for(int i = 0; i + 3 < data.length; ++i){
			if(data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69){
				hasPlte = true;
				int chunkLength = (data[i-4] & 255) << 24 | (data[i-3] & 255) << 16 | (data[i-2] & 255) << 8 | (data[i-1] & 255);
				int colorCount = chunkLength / 3;
				try {
					int[] colors = new int[colorCount];
					for(int j = 0; j < colorCount; j++){
						colors[j] =((data[i+4+j*3] &255)<<16)|
								((data[i+5+j*3] &255)<<8)|
								(data[i+6+j*3] &255);
					}
					filterPalette(colors, selector);	
					// The chunk is rewritten at the same place and size, so only its colors and
					// CRC change; pos counts bits.
					int pos = 8 * (i - 4);
					writeBits(data, pos, 32, colorCount * 3);
					pos += 32;
					writeBits(data, pos, 32, 1347179589);
					pos += 32;
					for(int j = 0; j < colorCount; j++){
						writeBits(data, pos + j * 24, 24, colors[j]);
					}
					pos += 8 * colorCount * 3;
					writeBits(data, pos, 32, computeCrc(data, (pos / 8 - colorCount * 3 - 4), pos / 8));
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				break;
			}
			
		}

		if(!hasPlte) {
			System.out.println("image data Color wrong");
		}
	}
	
	/**
	 * Reads bits most-significant first. Aligned whole bytes take the fast path; otherwise bits
	 * are taken one at a time. Example: bits 4 to 11 of bytes 0xAB 0xCD give 0xBC.
	 */
	private static int readBits(byte[] data, int bitIndex, int bitCount) {
		int value = 0;
		
		int byteIndex = bitIndex >> 3;
		int byteOffset = bitIndex & 7;
		
		if((byteOffset == 0) && (bitCount & 7) == 0){
			int byteCount = bitCount >> 3;
			
			for(int i = 0; i < byteCount; ++i){
				value = (value << 8) + (data[bitIndex >> 3] & 255);
				bitIndex += 8;
			}
		} else {
			for(int i = 1; i <= bitCount; ++i){
				byteIndex = bitIndex >> 3;
				value += (data[byteIndex] >> (7 - (bitIndex - (byteIndex << 3))) & 1) << (bitCount - i);
				++bitIndex;
			}
		}
		
		return value;
	}
	
	/**
	 * Writes the low bitCount bits of value, most-significant first, and ignores its higher bits.
	 * Each target bit is set or cleared, so earlier contents don't matter.
	 */
	private static void writeBits(byte[] data, int bitIndex, int bitCount, int value) {
		int i;
		int j;
		
		int c;
		for(i = 0, j = bitIndex, c = 1 << (bitCount - 1); i < bitCount; ++i){
			int l = j >> 3;
			byte b = (byte)(1 << (7 - (j - (l << 3))));
			if((value & c) == c){
				data[l] |= b;
			} else {
				data[l] &= (b ^ 255);
			}
			
			value <<= 1;
			++j;
		}
	}
	
	//读一个数据块，并指针后移
	private static int readBitField(int bitCount){
		// Advances the shared cursor, which decodeImage relies on for sequential reads.
		int bits = readBits(bitSource, bitPos, bitCount);
		skipBits(bitCount);
		return bits;
	}
	
	private static void skipBits(int bitCount){
		bitPos += bitCount;
	}
	
	private static void skipBytes(int byteCount){
		bitPos += byteCount << 3;
	}
	
	private static byte readByte(){
		return (byte)readBitField(8);
	}
	
	private static byte[] readAlignedBytes(int byteCount){
		byte[] bytes = new byte[byteCount];
		// When the cursor is on a byte boundary, the bytes are copied directly; otherwise each
		// byte is built from bits.
		if((bitPos & 7) == 0){
			System.arraycopy(bitSource, bitPos >> 3, bytes, 0, byteCount);
			skipBytes(byteCount);
		} else {
			for(int i = 0; i < byteCount; ++i){
				bytes[i] = readByte();
			}
		}
		
		return bytes;
	}
	
	private static int expandColor(int value, int mode){
		int r;
		int g;
		int b;
		
		switch(mode){
			case 0:
				r = value >> 11;
				g = value >> 5 & 63;
				b = value & 31;
				// Integer scaling maps each channel to 0..255; a 5-bit 31 gives 255 and 16 gives
				// 131.
				r = r * 255 / 31;
				g = g * 255 / 63;
				b = b * 255 / 31;
				break;
				
			case 1:
				r = value >> 5;
				g = value >> 2 & 7;
				b = value & 3;
				r = r * 255 / 7;
				g = g * 255 / 7;
				b = b * 255 / 3;
				break;
				
			default:
				return value;
		}
		
		return r << 16 | (g << 8) | b;
	}
	
	// 构建 CRC 校验表
	private static void buildCrcTable(){
		// This is the standard reflected CRC-32 table used by PNG, held in longs so the values
		// stay non-negative.
		crcTable = new long[256];
		for(int i = 0; i < 256; ++i){
			long entry = i;
			for(int j = 0; j < 8; j++){
				if((entry & 1) == 1){
					entry = 0xedb88320L ^ (entry >> 1);
				} else {
					entry >>= 1;
				}
			}
			
			crcTable[i] = entry;
		}
	}
	
	private static int computeCrc(byte[] data, int start, int end) {
		// The CRC starts from all ones, covers start to end (end exclusive), and is inverted at
		// the end. A negative byte is sign-extended in the XOR, but only its low 8 bits pick the
		// table entry.
		long crc = 4294967295L;
		
		for(int i = start; i < end; ++i) {
			crc = crcTable[(int)((crc ^ data[i]) & 255)] ^ (crc >> 8);
		}
		
		return (int)(crc ^ 4294967295L);
	}
}
