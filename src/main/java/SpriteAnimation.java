/*
 * Reads a binary sprite description: image names, source regions per image, frames built from
 * 5-byte module entries, and actions built from frame/delay pairs. It then draws frames with
 * optional horizontal and vertical mirroring. Images are shared by every instance through a static
 * name-to-image cache filled by findImage, and loadImages or ensureImages must run before
 * paintFrame, which reads m_ImageID. A module entry whose first byte is negative embeds an action;
 * paintFrame draws it through paintAction, using this object's action, frame and delay state and
 * advancing it one tick per paint. An optional module table groups consecutive entries so that
 * setModuleStatus shows one entry per group by setting or clearing a hide bit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    private  byte m_nImageCount = 0;
    /**
     * Index of each of this sprite's images in the static cache, set by loadImages or
     * ensureImages.
     */
    private short[] m_ImageID = null;      //imagecount
    private String[] m_PNGFileName = null;
    /**
     * Four values per region, in the order x, y, width, height of the source rectangle, as
     * paintFrame reads them.
     */
    private short[][] m_ImageXY;//[nImageCount][regionCount*4]

    /**
     * Filled in two optional 4-byte halves per frame; a half absent from the file stays zero.
     */
    public byte[] frameBox;  //8 bytes per frame

    //module data
    private byte[][] m_aryModuleBaseInfo;//[nBaseFrameCount*5]
    /**
     * Bit 6 of an entry's first byte hides the module; bit 7, the sign, marks a nested action, and
     * the low six bits give the image index.
     */
    private byte moduleMask = 0x40;                // 64

    //action data
    public byte[] m_actionFrameCount;    //count
    /**
     * Per action, one byte pair per frame: a frame index, read as unsigned, and a delay counted in
     * paints.
     */
    public byte[][] m_actionData;            //count*(2*FrameCount)
    public byte[] m_actionInfo;          //count   bit0..bit3 -- which of the four action offsets are present
    public short[] m_actionOffset;          //count*4
    /**
     * Starts at zero for every frame, so the bounds always include the origin. Example: one module
     * at (-5, 2) sized 10x4 gives [-5, 0, 5, 6].
     */
    private short[][] m_BasicFrameInfo;    //basic Frame(Action) Bounds [nCount][left top right bottom]

    public byte[] frameHeader;
    /**
     * Subtracted from every module's draw position in paintFrame.
     */
    private byte[] m_AnimeOffset;

    //action value
    private int m_nState = 0;   //setAction does nothing while this is -1
    /**
     * Set to -1 until the first setAction, so any action index from 0 up counts as a change.
     */
    private int m_nAction;
    private int m_nFrame;
    private int m_nRemainder;
    
    //module value
    private byte[] moduletable;         //[moduletablesize]
    /**
     * For each frame and group, the index of the entry where that group starts.
     */
    private byte[][] modulestatus;      //[framecount][moduletablesize]
    /**
     * Per group, the position of the shown module within the group; 0xff hides the whole group.
     */
    private byte[] moduleValueNow;      //[moduletablesize]
    
    /**
     * Static cache shared by every instance; the name at an index owns the image at the same
     * index.
     */
    private static String[] g_MapImageName = null;
	private static Image[] g_MapImage = null;

    public SpriteAnimation() {
        m_nAction =  -1;
        m_nFrame = m_nRemainder = 0;
    }

    /**
     * Reads the sections in a fixed order, and a failure before the header section is thrown to
     * the caller. The header, anchor offset and module table are read inside a try, so if the
     * stream ends early the exception is printed and whatever was not read stays zero or null.
     */
    public final void load(DataInputStream in) throws Exception {
        int i, j, k;
        byte flag;

        //load image count
        m_nImageCount = (byte) in.readUnsignedByte();
        m_PNGFileName = new String[m_nImageCount];
        for (i = 0; i < m_nImageCount; i++) {
            //skip one byte, then the image name
            in.readByte();
            m_PNGFileName[i] = in.readUTF();
            System.out.println(m_PNGFileName[i]);
        }
        //load png regions
        m_ImageXY = new short[m_nImageCount][];
        for (i = 0; i < m_nImageCount; i++) {
            k = in.readUnsignedShort();
            m_ImageXY[i] = new short[k * 4];
            for (j = 0; j < m_ImageXY[i].length; j++) {
                m_ImageXY[i][j] = (short) in.readUnsignedShort();
            }
        }
        //load frame information (module information)
        k = in.readUnsignedShort();
        frameBox = new byte[k * 8];
        m_aryModuleBaseInfo = new byte[k][];
        for (i = 0; i < k; i++) {
            // Entry count for this frame; each entry is 5 bytes: image byte, region index, x, y,
            // transform.
            j = in.readUnsignedByte();
            flag = (byte) in.readUnsignedByte();

            m_aryModuleBaseInfo[i] = new byte[j * 5];

            //base information
            in.readFully(m_aryModuleBaseInfo[i], 0, j * 5);

            //bit0 -- first 4 bytes of the frame data, bit1 -- last 4 bytes
            if ((flag & 1) != 0) {
                in.readFully(frameBox, i * 8, 4);
            }
            if ((flag & 2) != 0) {
                in.readFully(frameBox, i * 8 + 4, 4);
            }
        }

        //compute action frame's bounds
        m_BasicFrameInfo = new short[k][4];
        // Must follow the region section, since the bounds use region widths and heights.
        computeFrameBounds();


        //load action information
        k = in.readUnsignedShort();
        m_actionFrameCount = new byte[k];
        m_actionData = new byte[k][];
        m_actionInfo = new byte[k];
        m_actionOffset = new short[4 * k];
        for (i = 0; i < k; i++) {
            j = in.readUnsignedByte();
            m_actionFrameCount[i] = (byte) j;
            m_actionData[i] = new byte[j * 2];

            in.readFully(m_actionData[i], 0, j * 2);

            // Bits 0..3 select which of this action's four offsets follow; absent offsets stay 0.
            m_actionInfo[i] = (byte)in.readUnsignedByte();
            if ((m_actionInfo[i] & 1) != 0) {
                m_actionOffset[i * 4] = (short) in.readUnsignedShort();
            }
            if ((m_actionInfo[i] & 2) != 0) {
                m_actionOffset[i * 4 + 1] = (short) in.readUnsignedShort();
            }
            if ((m_actionInfo[i] & 4) != 0) {
                m_actionOffset[i * 4 + 2] = (short) in.readUnsignedShort();
            }
            if ((m_actionInfo[i] & 8) != 0) {
                m_actionOffset[i * 4 + 3] = (short) in.readUnsignedShort();
            }
        }
        frameHeader = new byte[4];
        m_AnimeOffset = new byte[2];
        try {
            //load header
            frameHeader[0] = in.readByte();
            frameHeader[1] = in.readByte();
            frameHeader[2] = in.readByte();
            frameHeader[3] = in.readByte();
            
            m_AnimeOffset[0] = in.readByte();
            m_AnimeOffset[1] = in.readByte();

            // The module table exists only when its size byte is non-zero; 0 leaves module groups
            // off.
            if ((k = (in.readByte() & 0xff)) > 0) {
                moduletable = new byte[k];
                for (i = 0; i < k; i++) {
                    moduletable[i] = in.readByte();
                }

                // One row per frame and one column per group.
                modulestatus = new byte[m_aryModuleBaseInfo.length][k];
                for (i = 0; i < modulestatus.length; i++) {
                    for (j = 0; j < modulestatus[i].length; j++) {
                        modulestatus[i][j] = in.readByte();
                    }
                }
                moduleValueNow = new byte[k];
                // moduleValueNow is all zero here, so each group starts with its first entry shown
                // and the rest hidden.
                setModuleStatus(moduleValueNow, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //compute action frame bounds
    private void computeFrameBounds() {

        int i, j, m, n, x, y;
        byte[] aryOneFrame;

        // Nested actions are skipped; hidden entries still widen the bounds, because only the low
        // six bits are read.
        for (i = 0; i < m_aryModuleBaseInfo.length; i++) {
            aryOneFrame = m_aryModuleBaseInfo[i];

            for (j = 0; j < aryOneFrame.length; j += 5) {
                if (aryOneFrame[j] < 0) // <0 Action
                {
                    continue;
                }

                //image index, region index, position
                m = aryOneFrame[j] & 0x3f;
                // Offset of the region's four values in m_ImageXY.
                n = (aryOneFrame[j + 1] & 0xff) * 4;
                x = aryOneFrame[j + 2];
                y = aryOneFrame[j + 3];

                //region's size of module
                int modulewidth = m_ImageXY[m][n + 2] & 0xffff;
                int moduleheight = m_ImageXY[m][n + 3] & 0xffff;

                //check for action Bounds
                m_BasicFrameInfo[i][0] = (short) Math.min(m_BasicFrameInfo[i][0], x);
                m_BasicFrameInfo[i][1] = (short) Math.min(m_BasicFrameInfo[i][1], y);
                m_BasicFrameInfo[i][2] = (short) Math.max(m_BasicFrameInfo[i][2], x + modulewidth);
                m_BasicFrameInfo[i][3] = (short) Math.max(m_BasicFrameInfo[i][3], y + moduleheight);
            }
        }
    }

    /**
     * Returns the stored array itself, so a caller that writes to it changes the bounds.
     */
    public final short[] getFrameBounds(int n) {
        return m_BasicFrameInfo[n];
    }

    //n -- frame index, x,y -- position
    public final void paintFrame(Graphics g, int n, int x, int y, boolean flipH, boolean flipV) {
        byte transform = 0;
        int m, region, srcX, width, height;
        int dx, dy;

        // Entries are drawn in stored order, so later entries land on top.
        byte[] aryOneFrame = m_aryModuleBaseInfo[n];

        for (int i = 0; i < aryOneFrame.length; i += 5) {
            //object in hide request
            if ((aryOneFrame[i] & moduleMask) != 0) {
                continue;
            }

            // A nested action is drawn at the entry's offset, and the offset is negated on each
            // mirrored axis.
            if (aryOneFrame[i] < 0) // <0 Action
            {
                paintAction(g, aryOneFrame[i + 1], flipH ? x - aryOneFrame[i + 2] : x + aryOneFrame[i + 2], flipV ? y - aryOneFrame[i + 3] : y + aryOneFrame[i + 3], flipH, flipV);
                continue;
            }

            //image index, region index, transform
            m = aryOneFrame[i] & 0x3f;
            region = (aryOneFrame[i + 1] & 0xff) * 4;
            // As the mirroring below treats them, bit 1 flips along x, bit 2 flips along y, and
            // bit 4 swaps the region's axes.
            transform = aryOneFrame[i + 4];

            //region's information of module
            srcX = m_ImageXY[m][region] & 0xffff;
            width = m_ImageXY[m][region + 2] & 0xffff;
            height = m_ImageXY[m][region + 3] & 0xffff;

            //mirror horizontally
            if (flipH) {
                // With bit 4 set the drawn width is the region height, so the mirror uses height
                // and toggles bit 2. Example: x=100, entry x=3, width 10 without bit 4 gives
                // dx=87, covering 87..97, the mirror of 103..113.
                if ((transform & 4) != 0) {
                    dx = x - (aryOneFrame[i + 2] + height);
                    transform ^= 2;
                } else {
                    dx = x - (aryOneFrame[i + 2] + width);
                    transform ^= 1;
                }
            } else {
                dx = x + aryOneFrame[i + 2];
            }

            //mirror vertically
            if (flipV) {
                // Same rule for y: a swapped region's drawn height is its width, and bit 1 is
                // toggled.
                if ((transform & 4) != 0) {
                    dy = y - (aryOneFrame[i + 3] + width);
                    transform ^= 1;
                } else {
                    dy = y - (aryOneFrame[i + 3] + height);
                    transform ^= 2;
                }
            } else {
                dy = y + aryOneFrame[i + 3];
            }

            //map the transform bits to a drawRegion transform
            int trans = 0;

            // Turns the three bits into the transform code passed to GameBase.drawRegion; for
            // example 1 becomes 2, 3 stays 3 and 4 becomes 5.
            switch (transform) {
                case 1:
                    trans=2;
                    break;
                case 2:
                    trans=1;
                    break;
                case 3:
                    trans=3;
                    break;
                case 4:
                    trans=5;
                    break;
                case 5:
                    trans=7;
                    break;
                case 6:
                    trans=4;
                    break;
                case 7:
                    trans=6;
                    break;
                default:
                	trans=0;
                    break;
            }
            // Shifts by the sprite-wide offset read after the header.
            dx -= m_AnimeOffset[0];
            dy -= m_AnimeOffset[1];
            
            // Resets the clip to the full screen before each module.
            g.setClip( 0,0, GameData.screenWidth, GameData.screenHeight);
            // Only the image slot is checked, so m_ImageID must already be set.
            if(g_MapImage[m_ImageID[m]] == null) {
            	ensureImages();
            }
            // 0x14 is the value of Graphics.TOP | Graphics.LEFT.
            GameBase.drawRegion(g, g_MapImage[ m_ImageID[m] ],
                    srcX, m_ImageXY[m][region + 1] & 0xffff, width, height,
                    trans,
                    dx, dy, 0x14);
        }
    }
	
	
	/**
	 * Returns the cache index for fileName. A new name gets a new slot with a null image, created
	 * by copying both arrays into ones a slot longer; the first call creates one-slot arrays.
	 */
	private static int findImage(String fileName) {
		int img = -1;
		if( g_MapImageName == null ) {
			g_MapImageName = new String[ 1 ];
			g_MapImageName[ 0 ] = fileName;
			g_MapImage = new Image[ g_MapImageName.length ];
			return 0;
		}
		boolean hasImage = false;
		int cnt = g_MapImageName.length;
		for( int i = 0; i < cnt; i++ ) {
			if( g_MapImageName[i] == null )
				continue;
			if( g_MapImageName[i].equals( fileName ) ) {
				System.out.println( "anim find same img: "+ fileName );
				hasImage = true;
				img = i;
				break;
			}
		}
		if( !hasImage ) {
			String[] names = new String[cnt + 1];
			Image[] images = new Image[cnt + 1];
			System.arraycopy( g_MapImageName, 0, names, 0, cnt );
			System.arraycopy( g_MapImage, 0, images, 0, cnt );
			names[cnt] = fileName;
			g_MapImageName = names;
			g_MapImage = images;
			img = cnt;
		}
		return img;
	}
	
	 //init ImageID from g_MapImageName
    public final void loadImages() {
        if (m_PNGFileName == null) {
            return;
        }
        // Only maps names to cache slots; ensureImages is what loads the images.
        m_ImageID = new short[m_nImageCount];
        for (int i = 0; i < m_nImageCount; i++)
        {
            m_ImageID[i] = (short)findImage( m_PNGFileName[i] );
        }
    }
    
	/**
	 * Rebuilds the slot indices and loads any image whose slot is empty, with no palette.
	 */
	public final void ensureImages() {
		loadImagesWithPalette( 0, 0 );
    }

	/**
	 * A palette index or filter mode above zero tries the ".pnp" file first and falls back to the
	 * GameData.imageExtension file without palette. Loaded images go into the shared cache, so
	 * sprites naming the same file use them too.
	 */
	private void loadImagesWithPalette( int paletteIndex, int filterMode ) {
		if( m_PNGFileName == null )	return;
		m_ImageID = new short[ m_nImageCount ];
        for( int i = 0; i < m_nImageCount; i++ ) {
            m_ImageID[ i ] = (short)findImage( m_PNGFileName[ i ] );
			if( m_ImageID[i] >= 0 && g_MapImage[ m_ImageID[i] ] == null )
            {
                if (paletteIndex>0||filterMode>0) {
                    g_MapImage[ m_ImageID[ i ] ] = ResourceLoader.loadImage( m_PNGFileName[ i ] + ".pnp", GameData.packed , paletteIndex, filterMode);
                    if (g_MapImage[ m_ImageID[ i ] ]==null) {
                        g_MapImage[ m_ImageID[ i ] ] = ResourceLoader.loadImage( m_PNGFileName[ i ] + GameData.imageExtension, GameData.packed, 0, 0 );
                    }
                }
                else{
                    g_MapImage[ m_ImageID[ i ] ] = ResourceLoader.loadImage( m_PNGFileName[ i ] + GameData.imageExtension, GameData.packed , 0, 0);
                }
            }
        }
	}
	
    /**
     * Empties the shared slots for this sprite's images, so any sprite using the same file loads
     * it again on its next paint through ensureImages.
     */
    public final void release() {
        if (g_MapImage == null) {
            return;
        }
        	if( m_PNGFileName == null ) {
            	return;
        	}
            for( int i = 0; i < m_nImageCount; i++ )
            {
				g_MapImage[ m_ImageID[ i ] ] = null;
            }
    }
    
    /**
     * Puts a caller-supplied image in the cache under name, creating the slot if needed;
     * ensureImages then skips loading that file.
     */
    public static void setImage( String name, Image img )
    {
        int idx = findImage( name );
        if( idx >= 0 )
        {
            g_MapImage[ idx ] = img;
        }
    }
    
    /**
     * values holds one entry per group. When reload is true, a group whose value changes has the
     * image of its starting entry in each frame dropped from the cache, so that image loads again.
     * The second pass rewrites the hide bit of every grouped entry from moduleValueNow.
     */
    private void setModuleStatus(byte[] values, boolean reload) {
        if (moduletable == null) {
            return;
        }
        if (moduleValueNow == null) {
            moduleValueNow = new byte[moduletable.length];
        }

        for (int i = 0; i < moduletable.length; i++) {
            //image need re-load
            if (reload) {
                for (int j = 0; j < m_aryModuleBaseInfo.length; j++) {
                    byte[] aryOneFrame = m_aryModuleBaseInfo[j];
                    for (int k = 0; k < aryOneFrame.length; k += 5) {
                        int entry = k / 5;
                        if ((modulestatus[j][i] & 0xff) != entry) {
                            continue;
                        }
                        // The old value is compared before moduleValueNow[i] is updated below, so
                        // only changed groups drop images.
                        if (moduleValueNow[i] == values[i]) {
                            continue;
                        }
                        if (aryOneFrame[k] < 0) // <0 Action
                        {
                            continue;
                        }
                        int m = aryOneFrame[k] & 0x3f;
                        g_MapImage[m_ImageID[m]] = null;
                    }
                }
            }
            //set now Value
            moduleValueNow[i] = values[i];
        }

        // j walks the bytes of frame i, and k is the entry index.
        for (int i = 0; i < m_aryModuleBaseInfo.length; i++) {
            byte[] aryOneFrame = m_aryModuleBaseInfo[i];
            for (int j = 0; j < aryOneFrame.length; j += 5) {
                int k = j / 5;
                for (int moduleindex = 0; moduleindex < modulestatus[i].length; moduleindex++) {
                    //only the module group that starts at this entry
                    if ((modulestatus[i][moduleindex] & 0xff) != k) {
                        continue;
                    }

                    int statusvalue = moduleValueNow[moduleindex] & 0xff;
                    // Each group covers moduletable[moduleindex] consecutive entries from its
                    // start. j moves through them and then steps back one entry, so the outer
                    // loop's j += 5 lands just past the group.
                    if (statusvalue == 0xff) {
                        //0xff -- hide the whole group
                        for (int n = 0; n < moduletable[moduleindex]; n++) {
                            m_aryModuleBaseInfo[i][j] |= moduleMask;
                            j += 5;
                        }
                        j -= 5;
                        continue;
                    }

                    //hide the others, show one
                    for (int n = 0; n < statusvalue; n++) {
                        m_aryModuleBaseInfo[i][j] |= moduleMask;
                        j += 5;
                    }
                    // Example: a group of size 3 starting at entry 2 with value 1 hides entry 2,
                    // shows entry 3 and hides entry 4.
                    m_aryModuleBaseInfo[i][j] &= (~moduleMask);
                    j += 5;

                    for (int n = 0; n < moduletable[moduleindex] - 1 - moduleValueNow[moduleindex]; n++) {
                        m_aryModuleBaseInfo[i][j] |= moduleMask;
                        j += 5;
                    }
                    j -= 5;
                }
            }
        }
    }

    //**************************************************
    //*Animation Object
    //**************************************************
    private int frameID;
    /**
     * Number of paints the current frame stays, taken from the action data.
     */
    private int delay;

    /**
     * Restarts the frame and tick counter only when the action changes, so a call on every paint
     * does not reset a running animation.
     */
    private void setAction(int value) {

        if (m_nState == -1) {
            return;
        }
        if (m_nAction == value) {
            return;
        }

        m_nAction = value;
        m_nFrame = 0;
        m_nRemainder = 0;

        updateFrame();
    }

    /**
     * Draws the action's current frame, then advances it one tick.
     */
    private void paintAction(Graphics g, int actiontype, int dx, int dy, boolean flipH, boolean flipV) {
        setAction(actiontype);

        paintFrame(g, frameID, dx, dy, flipH, flipV);

        advanceFrame();
    }

    /**
     * Example with delay 3: the remainder goes 1, 2, then 3 on the third call, which moves to the
     * next frame. A delay of 0 or less moves on every call, and frames wrap to 0 after the
     * action's frame count.
     */
    private int advanceFrame() {
        if (m_nRemainder >= 0) {
            m_nRemainder++;
        }
        if (m_nRemainder < delay) {
            return frameID;
        }

        m_nFrame++;
        if (m_nFrame >= m_actionFrameCount[m_nAction]) {
            m_nFrame = 0;
        }
        m_nRemainder = 0;
        updateFrame();
        return frameID;
    }

    /**
     * The frame index is stored as unsigned and the delay as signed. An action with no frames
     * prints a message and keeps the previous frameID and delay.
     */
    private void updateFrame() {
        byte[] frames = m_actionData[m_nAction];
        if (frames.length == 0) {
            System.out.println("m_actionData[m_actionIDNow + getAnimDirectionAdjust(m_nDirection)] is 0 ,check the Animation File,one Action is null");
            return;
        }
        frameID = frames[(m_nFrame << 1) ];
        if (frameID < 0) {
            frameID += 256;
        }

        delay = frames[(m_nFrame << 1) + 1];
    }
}
