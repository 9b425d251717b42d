import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class GameData {
    public static boolean verbose = false;

    public static int offsetMinX = -6, offsetMinY = -7;

    public static int scrollX = 0, scrollY = 0;

    public static int tileSize = 8;

    public static int tileSizeScaled = tileSize << 8;

    public static int halfTile = tileSize >> 1;

    public static String imageExtension = ".png";

    public static boolean compressed = false;

    public static int tileInset = tileSize - 2;

    public static int viewX = 0, viewY = 0;

    public static int viewAnchorX = 0, viewAnchorY = 0;

    public static int padX = 0, padY = 0;

    public static boolean dirty = false;

    public static int tilesAcross = (viewX + padX) / tileSize + 1, tilesDown = (viewY + padY) / tileSize + 1;
    public static int pixelWidth = tilesAcross * tileSize, pixelHeight = tilesDown * tileSize;

    public static void setTileSize(int i) {
        tileSize = i;
        tileSizeScaled = tileSize << 8;
        halfTile = tileSize >> 1;
        tileInset = tileSize - 2;
    }

    public static void setViewport(int i, int j) {
        viewX = i;
        viewY = j;
        padX = viewX % tileSize != 0 ? tileSize - viewX % tileSize : 0;
        padY = viewY % tileSize != 0 ? tileSize - viewY % tileSize : 0;
        tilesAcross = (viewX + padX) / tileSize + 1;
        tilesDown = (viewY + padY) / tileSize + 1;
        pixelWidth = tilesAcross * tileSize;
        pixelHeight = tilesDown * tileSize;
    }

    static {
        int[] dirX = new int[]{
                0, 0x2000, 0x4000, 180
        };
    }

    public static final int[] subTileOrder = new int[]{
            0, 2, 1, 3
    };

    public static short[] monsterData = null;
    public static String[] spriteNames = null;
    public static String[] stringTable = null;

    public static short[] itemData = null;

    public static String[] equipNames = null;
    public static short[] equipData = null;
    public static int[] offsets = null;

    public static int getEntryAttr(int i) {
        return itemData[i * 3 + 0];
    }

    public static int getEquipSlot(int i) {
        return equipData[i * 9 + 0];
    }

    public static void loadData(String name) {
        byte[] rawBytes = ResourceLoader.readEntry(name, compressed);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawBytes));
            int count = in.readShort();
            stringTable = new String[count << 1];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = in.readUTF();
            }
            itemData = new short[count * 3];
            for (int i = 0; i < itemData.length; i++) {
                itemData[i] = in.readShort();
            }
            count = in.readShort();
            equipNames = new String[count];
            for (int i = 0; i < equipNames.length; i++) {
                equipNames[i] = in.readUTF();
            }
            equipData = new short[count * 9];
            for (int i = 0; i < equipData.length; i++) {
                equipData[i] = in.readShort();
            }
            offsets = new int[count];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            count = in.readShort();
            spriteNames = new String[count];
            for (int i = 0; i < spriteNames.length; i++) {
                spriteNames[i] = in.readUTF();
            }
            monsterData = new short[count * 10];
            for (int i = 0; i < monsterData.length; i++) {
                monsterData[i] = in.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
