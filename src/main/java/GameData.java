/*
 * Holds global settings for a tile grid and viewport, the sizes derived from them, tables read
 * from a packed binary entry, and fixed tables of display text and indexes. The derived tile
 * fields are computed once at class load from the start values (tile size 8, viewport 0). After
 * that, only setTileSize and setViewport refresh them, so setTileSize must run before setViewport,
 * whose padding depends on the tile size. loadData reads one entry through ResourceLoader and
 * replaces the item, equipment and monster arrays in a fixed order. getItemType and getEquipSlot
 * index those arrays, so they need a successful loadData first.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class GameData {
    public static boolean hasNokiaUi = false;

    public static int offsetMinX = -6, offsetMinY = -7;

    public static int screenWidth = 0, screenHeight = 0;

    /**
     * Start tile edge in pixels. The three fields below are computed from this value at class load
     * and change again only through setTileSize.
     */
    public static int tileSize = 8;

    /**
     * Tile size times 256; with the start value 8 this is 2048.
     */
    public static int tileSizeScaled = tileSize << 8;

    /**
     * Integer half of the tile size, rounded down: 8 gives 4 and an odd size such as 9 also gives
     * 4.
     */
    public static int halfTile = tileSize >> 1;

    public static String imageExtension = ".png";

    /**
     * Passed as the second argument to ResourceLoader.readEntry by loadData.
     */
    public static boolean packed = false;

    /**
     * Two pixels less than the tile size: 8 gives 6.
     */
    public static int tileInset = tileSize - 2;

    public static int viewWidth = 0, viewHeight = 0;

    public static int viewAnchorX = 0, viewAnchorY = 0;

    /**
     * Pixels added to the view size to reach the next multiple of tileSize; 0 when the size
     * already divides evenly.
     */
    public static int padX = 0, padY = 0;

    public static boolean useScrollBuffer = false;

    /**
     * At class load the view and padding are 0, so each count is 0 / 8 + 1 = 1 and each pixel size
     * is 8. These values only describe a real view after setViewport.
     */
    public static int tilesAcross = (viewWidth + padX) / tileSize + 1, tilesDown = (viewHeight + padY) / tileSize + 1;
    public static int pixelWidth = tilesAcross * tileSize, pixelHeight = tilesDown * tileSize;

    /**
     * Updates the tile size and its three derived fields, but leaves padX, tilesAcross and the
     * pixel sizes untouched. Call setViewport again after a size change. A size of 0 makes
     * setViewport divide by zero.
     */
    public static void setTileSize(int size) {
        tileSize = size;
        tileSizeScaled = tileSize << 8;
        halfTile = tileSize >> 1;
        tileInset = tileSize - 2;
    }

    /**
     * Stores the view size, then derives padding, the tile count and the pixel size for each axis.
     * With tileSize 8 and width 100: 100 % 8 = 4, so padX = 4, tilesAcross = 104 / 8 + 1 = 14 and
     * pixelWidth = 112. Width 96 divides evenly, so padX = 0, tilesAcross = 13 and pixelWidth =
     * 104. The count is always one tile more than the padded view needs.
     */
    public static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        padX = viewWidth % tileSize != 0 ? tileSize - viewWidth % tileSize : 0;
        padY = viewHeight % tileSize != 0 ? tileSize - viewHeight % tileSize : 0;
        tilesAcross = (viewWidth + padX) / tileSize + 1;
        tilesDown = (viewHeight + padY) / tileSize + 1;
        pixelWidth = tilesAcross * tileSize;
        pixelHeight = tilesDown * tileSize;
    }

    static {
        int[] dirX = new int[]{
                0, 0x2000, 0x4000, 180
        };
    }

    /**
     * Four fixed entries that keep 0 and 3 in place and exchange 1 and 2.
     */
    public static final int[] tileTransforms = new int[]{
            0, 2, 1, 3
    };

    /**
     * Each of these stays null until loadData fills it. monsterData holds ten shorts per monster
     * name.
     */
    public static short[] monsterData = null;
    public static String[] monsterNames = null;
    /**
     * Holds two strings per item record, which is why loadData sizes it as count << 1.
     */
    public static String[] stringTable = null;

    /**
     * Three shorts per item record, filled by loadData.
     */
    public static short[] itemData = null;

    /**
     * Equipment is stored in three parallel arrays: one name, nine shorts in equipData and one int
     * price per entry.
     */
    public static String[] equipNames = null;
    public static short[] equipData = null;
    public static int[] equipPrices = null;

    /**
     * Reads the first of the three shorts in item record i. For example, i = 2 reads itemData[6].
     * It throws NullPointerException before loadData has filled the array, and
     * ArrayIndexOutOfBoundsException for an i at or past the loaded count.
     */
    public static int getItemType(int i) {
        return itemData[i * 3 + 0];
    }

    /**
     * Reads the first of the nine shorts in equipment record i. For example, i = 2 reads
     * equipData[18]. It has the same null and range failures as getItemType.
     */
    public static int getEquipSlot(int i) {
        return equipData[i * 9 + 0];
    }

    /**
     * Expects three sections in big-endian DataInputStream form. Each section starts with a signed
     * short count n. The items section then has 2n readUTF strings and 3n shorts. The equipment
     * section has n strings, 9n shorts and n ints. The monster section has n strings and 10n
     * shorts. Each string is a two-byte length followed by modified UTF-8.
     */
    public static void loadData(String name) {
        // A null result reaches the ByteArrayInputStream constructor inside the try, so the
        // NullPointerException it raises is caught below like any other failure.
        byte[] rawBytes = ResourceLoader.readEntry(name, packed);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawBytes));
            // readShort is signed, so a stored count above 32767 comes back negative. Creating the
            // array then throws NegativeArraySizeException, which the catch handles.
            int count = in.readShort();
            // Each new array replaces the static field before it is filled. A failure partway
            // leaves the earlier tables replaced or partly read, and the later ones still holding
            // their previous contents or null.
            stringTable = new String[count << 1];
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = in.readUTF();
            }
            itemData = new short[count * 3];
            for (int i = 0; i < itemData.length; i++) {
                itemData[i] = in.readShort();
            }
            // The same variable is reused for the equipment count; the items section no longer
            // needs its count.
            count = in.readShort();
            equipNames = new String[count];
            for (int i = 0; i < equipNames.length; i++) {
                equipNames[i] = in.readUTF();
            }
            equipData = new short[count * 9];
            for (int i = 0; i < equipData.length; i++) {
                equipData[i] = in.readShort();
            }
            equipPrices = new int[count];
            for (int i = 0; i < equipPrices.length; i++) {
                equipPrices[i] = in.readInt();
            }
            // Third count: the number of monster records.
            count = in.readShort();
            monsterNames = new String[count];
            for (int i = 0; i < monsterNames.length; i++) {
                monsterNames[i] = in.readUTF();
            }
            monsterData = new short[count * 10];
            for (int i = 0; i < monsterData.length; i++) {
                monsterData[i] = in.readShort();
            }
        } catch (Exception e) {
            // Any exception, including EOFException from a truncated entry, is only printed. The
            // caller gets no signal that the tables are incomplete.
            e.printStackTrace();
            return;
        }
    }

    public static byte itemCapacity = 2;
    public static byte equipCapacity     = 4;

    /**
     * The final String arrays from here on are fixed text; each entry is reached by position, so
     * inserting or reordering entries changes what every later index returns. Final on an array
     * fixes only the reference, not its elements.
     */
    public static final String[] mainMenuItems = {
        "Mới bắt đầu", "Để tiếp tục trò chơi", "Ca\u0300i đă\u0323t Game ",
        "Game giúp", "Thông tin về các trò chơi", "Thoa\u0301t Game",
        "Thú vị hơn" };
    public static final String[] confirmPrompts = {
        "Bâ\u0323t âm thanh?", "Không có lưu trữ các trò chơi",
        "Sử dụng tên này để bắt đầu trò chơi không?",
        "Xin vui lòng nhập một tên" };

    static {
        // Tab labels, built here but never stored
        String[] menuTabs = { "Tình trạng", "Props", "Thiết bị", "Kỹ năng",
            "Bản đồ", "Nhiệm vụ", "Hệ thống" };
    }

    public static final String[] combatLabels = {
        "Tấn công", "Anti-", "Tránh", "Bạo lực",
        "Thơ\u0300i gian", "Force", "Hiến pháp", "Agile",
        "Kỹ năng", "Thặng dư" };
    public static final String[] systemMenu = {
        "Game cheats", "Ca\u0300i đă\u0323t lưu trữ",
        "Cài đặt âm thanh", "Game giúp",
        "Quay lại menu chính" };
    public static final String[] mapDialogMessages = {
        "Trở lại menu chính?",
        "Xác định sự phân bố của các điểm bạn?",
        "Lưu trữ, xin vui lòng chờ",
        "Store hoàn thành",
        "Bản đồ này không thể được lưu trữ" };
    public static final String[] useMenuItems = {
        "Sử dụng", "Các phím tắt", "Huỷ" };
    public static final String[] summaryMenuItems = {
        "Tổng hợp", "Huỷ" };
    public static final String[] keyHints = {
        "Phi\u0301m *", "Phi\u0301m #" };
    public static final String[] synthesisLabels = {
        "Hiện tại", "Máu", "Trơ\u0309 la\u0323i",
        "Năng lượng phe\u0301p thuâ\u0323t", "Nó?",
        "Cần phải chi tiêu 1.000 vàng | OK tổng hợp nó?" };
    public static final String[] synthesisMessages = {
        "Hãy lựa chọn thiết bị tổng hợp", "Hiệu suất:",
        "Thiết bị không có khe hở có thể được nhúng trong thẻ",
        "Tổng hợp thành công", "Tiền không đủ" };
    public static final String[] equipBagMenu = {
        "Thiết bị", "Chi tiết",
        "Phân loại", "Huỷ" };
    public static final String[] emptyBagMenu = { "Phân loại" };
    public static final String[] weaponSlotMenu    = { "Chi tiết" };
    public static final String[] gearSlotMenu = {
        "Chi tiết", "Tha\u0309 bom" };
    public static final String[] packageMessages = {
        "Toàn các thiết bị gói",
        "Xa\u0301c đi\u0323nh vứt bỏ?" };
    public static final String[] skillMenu = {
        "Nâng cấp", "Chi tiết",
        "Các phím tắt" };
    public static final String[] skillKeyMenu = {
        "Phím 1", "Phím 3", "Phi\u0301m 7", "Phi\u0301m 9" };
    /**
     * The '|' characters inside these strings are ordinary characters; nothing in this class
     * splits on them.
     */
    public static final String[] skillMessages = {
        "Xin vui lòng để nâng cấp các cây kỹ năng, kỹ năng cho các nền đỏ mà cũng không thể nâng cấp và sử dụng, cần phải nâng cấp kỹ năng của mình trên sàn",
        "Không đủ điểm kỹ năng có thể được chỉ định",
        "Các kỹ năng cấp đầy",
        "Xác định việc nâng cấp?",
        "Ít nhất một bộ phím tắt và kỹ năng để sử dụng, xin vui lòng nâng cấp ky\u0303 năng" };
    public static final String[] popupTexts = {
        "Nhận", "Vàng", "Toàn props", "Toàn trang thiết bị",
        "Kỹ năng phục hồi", "Năng lươ\u0323ng phe\u0301p thuâ\u0323t không đu\u0309" };
    public static final String[] townMenu = {
        "Mua Props", "Bán props",
        "Bán các thiết bị", "Điểm phiếu giảm giá chuyển đổi",
        "Thiết bị giả mạo" };
    public static final String[] equipShopMenu = {
        "Mua Props", "Bán các thiết bị" };
    public static final String[] shopMessages = {
        "Tiền không đủ", "Toàn props", "Tiền:", "Tổng giá:",
        "Giá bán:", "| OK để bán nó?",
        "Điểm phiếu giảm giá là không đủ", "Sử dụng",
        "Điểm phiếu giảm giá trao đổi cho nó?",
        "Props trọn gói" };
    public static final String[] marketMenu = { "Bán", "Chi tiết" };
    public static final String[] optionMenu = {
        "Chăm sóc y tế", "Lưu trữ tiến độ" };
    public static final String[] warpMenu = {
        "Battlefield vũ trụ", "Rhone trung tâm thành phố",
        "Diện tích thành phố Rhone Lost City" };
    public static final String[] teleportMenu = {
        "Battlefield vũ trụ",
        "Rhone trung tâm thành phố" };
    public static final String[] lotteryMessages = {
        "Trò chơi này là tổng cộng 108 loại thiết bị, tất cả các thiết bị, hạn chế mức độ không có, một người cũng có thể được trang bị vũ khí mạnh nhất| Giả mạo. Chi phí 30.000 vàng, được rèn một thiết bị tím.| Bạn có muốn mất một cơ hội?",
        "Giả mạo ...",
        "Giả mạo hoàn toàn truy cập |",
        "Giả mạo Giới thiệu hệ thống",
        "Tiền không đủ",
        "Như gói đầy, các thiết bị trên mặt đất, giữ sau khi thu hồi từ Save tiến độ oh" };
    public static boolean   drawSoftKeyText   = false;
    public static final String[] confirmMenuItems = {
        "Xác định", "Quay trở lại", "Menu",
        "Đen thị trường", "Co\u0301", "Không" };
    public static final String[] areaNames = {
        "Tinh thần chiến đấu Village", "Battlefield kênh",
        "Battlefield", "Tinh thần chiến đấu Plain 2",
        "Tinh thần chiến đấu bên ngoài vùng ngoại ô",
        "Star Luo Lin Taisen", "Star Taisen Luo Lin II",
        "Three Star Luo Lin Taisen", "Four Star Luo Lin Taisen",
        "Five Star Luo Lin Taisen", "Six Star Luo Lin Taisen",
        "Đường hang đô\u0323ng 1", "Đường hang động 2",
        "Đươ\u0300ng hang đô\u0323ng 3", "Chúa Thánh Thần bên ngoài vùng ngoại ô",
        "Chúa Thánh Thần 2 Plain", "Chúa Thánh Thần Plain 1",
        "Chúa Thánh Thần Village", "Ba Chúa Thánh Thần Plain",
        "Con dấu lô\u0301i va\u0300o hang đô\u0323ng",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp đầu tiên của con dấu hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Lớp thứ hai con dấu các hang động",
        "Con dấu cuối hang động", "Tháp Bạch tuộc",
        "Tháp Bạch tuộc", "Bạch tuộc của Tata đầu trang",
        "Con dấu Forest 1", "Seal rừng 2", "Seal rừng 3",
        "Bạch tuộc Tower abyss", "Bạch tuộc Tower abyss",
        "Bạch tuộc tháp đỉnh tháp vào abyss các" };
    /**
     * Twelve fixed shorts. chestOpened below is not allocated here, so nothing in this class ties
     * its length to this table.
     */
    public static final short[] chestDrops = {
        37, 33, 38, 12, 11, 28, 21, 19, 29, 34, 43, 16 };
    public static boolean[] chestOpened = null;
    /**
     * Entries alternate a short heading at an even index with a longer text at the following odd
     * index. Several pairs repeat an earlier pair word for word.
     */
    public static final String[] questTexts = {
        "Aragon của số phận",
        "Trong làng nói rằng Aragon trong hang động bên trong hang động để tìm anh ta!",
        "Aragon của số phận",
        "Trong làng nói rằng Aragon trong hang động bên trong hang động để tìm anh ta!",
        "Du kích thi",
        "Chì người chấp nhận khánh thành nhà lãnh đạo du kích của thử nghiệm, lại phân rồng trắng. ",
        "Du kích thi",
        "Chì người chấp nhận khánh thành nhà lãnh đạo du kích của thử nghiệm, lại phân rồng trắng. ",
        "Huidouhuncun",
        "Nhận phân rồng trắng, bây giờ có thể là một chuyến đi dài trở lại phong trào làng của các binh sĩ quyền",
        "Tower Rescue bạch tuộc",
        "Chỉ cần hoàn thành bài kiểm tra khai mạc của ông, có xảy ra. ",
        "Tower Rescue bạch tuộc",
        "Chỉ cần hoàn thành bài kiểm tra khai mạc của ông, có xảy ra. ",
        "Ngươ\u0300i da đen ki\u0300 bi\u0301",
        "Có vẻ như tháp là thủ phạm của những người da đen! ",
        "Road Wars",
        "Bạch tuộc trong việc giải quyết các tháp của cuộc khủng hoảng, nhân vật chính đã chấp nhận nhiệm vụ của nhà lãnh đạo du kích tàn tật, để truy cập mỗi Monster cấp được xóa sổ nó!",
        "Road Wars",
        "Long cho biết các binh sĩ phải được để tiêu diệt kẻ thù ở mọi cấp độ, và tiếp tục cuộc phiêu lưu hang động ở trong đó!",
        "Road Wars",
        "Chỉ có những lớp cuối cùng, và mức độ cuối cùng của Monster là bị xóa sổ nó!",
        "Tiê\u0301n lên!Chúa Thánh Thần Village",
        "Để biết số dân của đối phương 'Imperial thanh kiếm khác để con dấu bí mật \", nhân vật chính đã quyết định để lại cho linh hồn của làng để tìm Aragon St ",
        "Tiê\u0301n lên!Chúa Thánh Thần Village",
        "Để biết số dân của đối phương 'Imperial thanh kiếm khác để con dấu bí mật \", nhân vật chính đã quyết định để lại cho linh hồn của làng để tìm Aragon St ",
        "Tìm Aragon",
        "Bên ngoài ngôi làng đầu cho rằng, Aragon để loại bỏ Monster đi, mất kiên nhẫn lúc các nhân vật chính của khóa học, đã bay ra để tìm anh ta. ",
        "Con dấu hang động",
        "Con dấu lỗ trước khi chipping đi với ah thực sự khác nhau, trong hang kín có thể gặp nguy hiểm không? ",
        "Aragon của số phận",
        "Một lần nữa gặp nhỏ BOSS người huyền thoại đen, mà Aragon từ miệng kín hang động trên tầng hai! ",
        "Được kiểm soát Aragon",
        "Cuối cùng con dấu các hang động ở tầng hai để tìm Aragon, mà còn trong một giọng nói khủng khiếp xuất hiện, Tây Ban Nha kiểm soát tấn công các nhân vật chính, không có lựa chọn, nhưng để giữ bàn tay của thanh gươm hai đầu! ",
        "Được kiểm soát Aragon",
        "Cuối cùng con dấu các hang động ở tầng hai để tìm Aragon, mà còn trong một giọng nói khủng khiếp xuất hiện, Tây Ban Nha kiểm soát tấn công các nhân vật chính, không có lựa chọn, nhưng để giữ bàn tay của thanh gươm hai đầu! ",
        "Ky\u0300 bi\u0301",
        "Aragon dân số con dấu của bộ sưu tập thanh kiếm Imperial nghĩa là gì? " };
    /**
     * Parallel to characterIndexes, with 19 entries in each.
     */
    public static final String[] characterNames = {
        "Thu\u0309 quân", "Doanh nhân", "Trả lời", "Nana",
        "Làng đầu", "Katz", "Remy", "Nicole",
        "Locke", "Mẹ", "Ga", "Soldier chiều dài",
        "Davis", "Rô\u0300ng tră\u0301ng", "Prompt", "Soldier",
        "Men in Black", "Aragon", "???" };
    /**
     * Holds -1 for most positions. Each non-negative entry equals its own position: 0 at 0, 9 at
     * 9, 11 at 11, 16 at 16 and 17 at 17.
     */
    public static final int[] characterIndexes = {
        0, -1, -1, -1, -1, -1, -1, -1, -1, 9, -1, 11,
        -1, -1, -1, -1, 16, 17, -1 };
    /**
     * Not final, unlike the tables around it, so its contents and the reference itself can be
     * replaced at run time.
     */
    public static byte[] persistentActors = { 0, 15, 16, 17 };
    public static final String[] animationFiles = {
        "hero.ani", "lubiao.ani", "exp.ani", "npc_wuqishang.ani",
        "hp_mp_huifu.ani", "dieboom.ani", "putongjizhong.ani",
        "levelup.ani", "baoxiang.ani", "box.ani", "addhp.ani",
        "baoji.ani", "skill_zhaohuan.ani", "skill_xuanzhuan.ani",
        "skill_lianwu.ani", "skill_fen1.ani", "skill_fen2.ani",
        "skill_fen3.ani", "enemy_0.ani", "enemy_1.ani",
        "enemy_2.ani", "enemy_3.ani", "enemy_4.ani",
        "enemy_5.ani", "npc_nana.ani", "npc_cunzhang.ani",
        "npc_kazi.ani", "npc_leimi.ani", "npc_luren.ani",
        "npc_luoke.ani", "npc_mama.ani", "npc_qiangni.ani",
        "npc_shibingzhang.ani", "npc_weisi.ani", "boss_bailong.ani",
        "npc_xiaobing.ani", "chimney.ani", "splash3.ani",
        "boss_heiyiren.ani", "grass.ani", "boss_hero.ani",
        "effect_0.ani", "skill_jingzhi.ani", "box2.ani",
        "enemy_arrow.ani", "kulou.ani", "windmill.ani" };
    // Sound file names
    public static final String[] soundFiles = { "0.mid", "1.wav", "bg0.mid" };
    /**
     * Six fixed byte values.
     */
    public static final byte[] shopItems = { 0, 1, 2, 4, 5, 6 };
    /**
     * Steps by 4 from 11 up to 51, eleven values in all.
     */
    public static final byte[] skillShopItems = { 11, 15, 19, 23, 27, 31, 35, 39, 43, 47, 51 };
    /**
     * Shares no value with skillShopItems; every entry lies between 8 and 50.
     */
    public static final byte[] ticketItems = { 8, 9, 10, 12, 13, 14, 16, 17, 18, 20, 21, 22, 24, 25, 26, 29, 30, 32, 33, 34, 36, 37, 38, 40, 41, 42, 44, 45, 46, 48, 49, 50 };
    /**
     * Five fixed shorts.
     */
    public static final short[] equipList = { 26, 47, 71, 89, 107 };
    /**
     * Twenty values in pairs that each differ by 3: 8 and 11, 17 and 20, and so on up to 101 and
     * 104.
     */
    public static final short[] lotteryPrizes = { 8, 11, 17, 20, 32, 35, 41, 44, 53, 56, 62, 65, 74, 77, 83, 86, 92, 95, 101, 104 };
    /**
     * Entries alternate a short name and a longer description.
     */
    public static final String[] skillTexts = {
        "Cải thiện máu", "Kỹ năng thụ động, tăng thường trú tại khối lượng máu. | 1 级 100 | 2 级 200 | 3 级 300 điểm | 4 级 400 điểm | 5 级 500 điểm | 6 级 600 điểm | 7 级 700 điểm | 8 级 800 điểm | 9 级 1000",
        "Tăng cường số lượng ma thuật", "Kỹ năng thụ động, số tiền kỳ diệu của cải tiến thường xuyên.| Cải thiện số lượng kỳ diệu của: | 1 级 60 điểm | 2 级 120 điểm | 3 级 180 điểm | 4 级 240 điểm | 5 级 300 điểm | 6 级 380 điểm | 7 级 460 điểm | 8 级 540 điểm | 9 级 700 điểm",
        "Khôi phục lại khối lượng máu", "Kỹ năng thụ động, cải thiện tỷ lệ khối lượng máu của họ phục hồi, càng nhanh càng cao mức độ phục hồi, một lần mỗi 5 giây để khôi phục lại dòng chảy máu.| Máu phục hồi mỗi 10 giây: | 1 级 4 điểm | 2 级 08:00 | 3 级 12:00 | 4 级 16:00 | 5 级 20:00 | 6 级 25 điểm | 7 级 30 điểm | 8 级 35 điểm | 9 ",
        "Năng lượng phe\u0301p thuâ\u0323t phục hồi", "Passive kỹ năng, nâng cao năng lực của họ để khôi phục lại tốc độ thần kỳ, càng nhanh càng cao mức độ phục hồi, mỗi 5 giây để khôi phục lại một số lượng ma thuật.| năng lươ\u0323ng thu hồi mỗi 10 giây: | 1 级 2 điểm | 2 级 04:00 | 3 级 6 | 4 级 08:00 | 5 级 10 | 6 级 13:00 | 7 级 16:00 | 8 级 19:00 | 9 ",
        "Đôi trái tim công thức. Chân Ngôn", "kỹ năng hoạt động, được thiết lập bằng tay bằng cách sử dụng các phím tắt sau đây để khôi phục lại một số tiền nhất định của máu, cao hơn mức độ phản ứng của số tiền cố định thêm kỳ diệu của tiêu thụ của 100 điểm| Trả lời. Máu: | 1 级 25 điểm | 2 级 50 điểm | 3 级 75 điểm | 4 级 100 | 5 级 125 điểm | 6 级 150 điểm | 7 级 175 điểm | 8 级 200 | 9 级 225 ",
        "Thành thạo vũ khí", "Passive kỹ năng để tăng cường việc sử dụng súng thành thạo. | 1 级 10 | 2 级 15:00 | 3 级 20:00 | 4 级 25 điểm | 5 级 30 điểm | 6 级 35 điểm | 7 级 40 điểm | 8 级 45 | 9 级 50 điểm",
        "Sức mạnh Cell", "Passive kỹ năng để tăng cường sức mạnh của các tế bào cơ thể.| Thường trực tăng sức mạnh quốc phòng:| 1 级 2 điểm | 2 级 04:00 | 3 级 6 | 4 级 08:00 | 5 级 10 | 6 级 14 điểm | 7 级 18:00 | 8 级 22:00 | 9 级 30 điểm",
        "Cell tính khả thi", "Passive kỹ năng để tăng cường sức sống của các tế bào cơ thể.| Thường trực tăng tránh: | 1 级 3 điểm | 2 级 6 | 3 级 09:00 | 4 级 12:00 | 5 级 15 điểm | 6 级 18:00 | 7 级 21:00 | 8 级 24 điểm | 9 级 27 điểm",
        "Đôi cảm thấy trái tim. Force", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau 60 giây để nâng cấp sức mạnh tấn công. | 30 điểm của tiêu thụ năng lượng, đồng thời tăng sức mạnh nổi bật: | 1 级 3% | 2 级 6% | 3 级 9% | 4 级 12% | 5 级 15% | 6 级 20% | 7 级 25% | 8 级 30 ",
        "Đôi cảm thấy trái tim. Care", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau 60 giây để nâng cấp phòng thủ.| 30 điểm của tiêu thụ năng lượng, và tăng cường lực lượng quốc phòng: | 1 级 3% | 2 级 6% | 3 级 9% | 4 级 12% | 5 级 15% | 6 级 20% | 7 级 25% | 8 级 30 ",
        "Double tinh thần ý thức. Dịch bệnh", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau 60 giây để tăng cường tránh. 。|消耗能量40点，同时提升回避：|1tăng5%|2tăng10%|3tăng15%|4tăng20%|5tăng25%|6tăng30%|7tăng35%|8tăng40%|9tăng45%", "Đôi cảm thấy trái tim. Tu", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau 60 giây để tăng cường cơ hội | 50 điểm của tiêu thụ năng lượng, và tăng cơ hội tấn công quan trọng: | 1 级 2% | 2 级 4% | 3 级 6% | 4 级 8% | 5 级 10% | 6 级 12% | 7 级 14% | 8 级tấn công quan trọng. ", "Song kiếm thuật. Răng bất ngờ", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau khi, Xu Li Meng đã đi trước sau khi tấn công, kết quả là một đòn chí tử| Tiêu thụ năng lượng 10 tấn. Quyền: | 1 级 của cuộc tấn công điện 100% | 2 级 của cuộc tấn công điện 140% | 3 级 của cuộc tấn công điện 160% | 4 级 của cuộc tấn công điện 180% | 5 级", "Song kiếm thuật. Ngay cả", "kỹ năng hoạt động cần thiết sau khi thiết lập phím tắt được sử dụng trên cơ thể trước khi một cuộc tấn công, đánh trúng nhiều lần sau khi sự hình thành của một cuộc tấn công liên tục, kẻ thù tấn công trong một phạm vi nhất định| 30 điểm của tiêu thụ năng lượng, sức mạnh để tấn công:. | 1 级 sức mạnh tấn công của họ là 20% | 2 级 sức mạnh tấn công của họ là 60% | 3 级 của cuộc tấn công điện 100% | 4 级 của cuộc tấn công điện 140% | 5 级", "Song kiếm thuật. Chỉ", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau khi, Xu Li, sau khi phải đối mặt với chop ra khỏi mặt đất ở phía trước của một cuộc tấn công năng lượng thổi, lắc mặt đất để stun đối phương có hiệu lực| 50 điểm của tiêu thụ năng lượng,. Thiệt hại tăng lên: | 1 级 1 giây stun 50% | 2 级 100% Vertigo 1 giây | 3 级 1 giây stun 150% | 4 级 200% stun cho 2 giây | stun 5 级 250% cho 2 giây ", "Song kiếm thuật. Rotary", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau khi một cơ quan tập trung của vindictiveness và vũ khí gươm hai đầu cuộn liên tục đằng sau cuộc tấn công| 50 điểm của tiêu thụ năng lượng,. Hiệu ứng: | 1 级 sức mạnh tấn công của họ là 20% | 2 级 sức mạnh tấn công của họ là 40% | 3 级 sức mạnh tấn công của họ là 60% | 4 级 sức mạnh tấn công của họ là 80% | 5 级 tấn công của họ ", "Song Trụ kiếm thuật thay đổi. Ngay cả dance", "kỹ năng hoạt động cần thiết sau khi thiết lập phím tắt để sử dụng, tiêu thụ một lượng lớn các cuộc tấn công vật lý liên tục xung quanh kẻ thù, gây ra sóng của cơn lốc thanh kiếm liên tục. Cần phải giữ phím tắt để phát hành bền vững| Tiêu thụ năng lượng mỗi giây, 50 điểm, sức mạnh tấn công tới: | 1 级 sức mạnh tấn công của họ là 10%. | 2 级 sức mạnh tấn công của họ là 20% | 3 级 sức mạnh tấn công của họ là 30% | 4 级 sức mạnh tấn công của họ | 40% ", "Ice kháng chiến", "Kỹ năng thụ động, tăng cường khả năng phục hồi của cuộc tấn công thuộc tính băng, | để giảm thiệt hại tài sản của băng:| 1 级 5% | 2 级 10% | 3 级 15% | 4 级 20% | 5 级 25% | 6 级 30% | 7 级 35% | 8 级 40% | 9 级 50%", "Chống cháy", "Kỹ năng thụ động, tăng cường khả năng phục hồi của cuộc tấn công tài sản cháy, | để giảm thiệt hại tài sản cháy:| 1 级 5% | 2 级 10% | 3 级 15% | 4 级 20% | 5 级 25% | 6 级 30% | 7 级 35% | 8 级 40% | 9 级 50%", "Mine kháng", "Kỹ năng thụ động, tăng cường khả năng phục hồi các cuộc tấn công dựa, | để giảm thiệt hại tài sản của tôi:| 1 级 5% | 2 级 10% | 3 级 15% | 4 级 20% | 5 级 25% | 6 级 30% | 7 级 35% | 8 级 40% | 9 级 50%", "True kiếm thuật hai đầu. Tianba thần xắt nhỏ", "kỹ năng hoạt động, cần phải thiết lập các phím tắt vào sử dụng sau khi sử dụng tất cả quyền lực cắt ra khoảng cách bạn có thể mở rip năng lượng, toàn màn hình đa giai đoạn tấn công, sức mạnh tấn công tuyệt vời| 200 điểm của tiêu thụ năng lượng, tấn công quyền:. | 1 级 sức mạnh tấn công của họ là 10% | 2 级 sức mạnh tấn công của họ là 30% | 3 级 sức mạnh tấn công của họ là 50% | 4 级 sức mạnh tấn công của họ là 70% | 5 级", "Đôi công thức rất tim. Chúa Thánh Thần cuộc gọi", "Kỹ năng thụ động, hai đầu lớn nhất kiếm thuật chuyên sâu, gọi năng lượng của sự sống trên Trái Đất, gọi Chúa Thánh Thần để giúp cuộc tấn công hạng cao hơn. Để tấn công thường xuyên hơn| Attack. Lực lượng của: | 1 级 quyền lực tấn công của họ là 10% | 2 级 sức mạnh tấn công của họ là 30% | 3 级 sức mạnh tấn công của họ là 50% | 4 级 sức mạnh tấn công của họ là 70% | 5 级 sức mạnh tấn công của họ của 90 " };
    /**
     * Laid out as 22 runs of nine values, matching the length of skillLevels. The run for position
     * s starts at s * 9; for example, index 9 begins the second run with 50, and the last run
     * counts down from 25 to 1.
     */
    public static final short[] skillValues = { 100, 200, 300, 400, 500, 600, 700, 800, 1000, 50, 100, 150, 200, 250, 300, 350, 400, 450, 5, 10, 15, 20, 25, 30, 35, 40, 45, 2, 4, 6, 8, 10, 13, 16, 19, 25, 25, 50, 75, 100, 125, 150, 175, 200, 225, 10, 15, 20, 25, 30, 35, 40, 45, 50, 2, 4, 6, 8, 10, 14, 18, 22, 30, 3, 6, 9, 12, 15, 20, 25, 30, 35, 3, 6, 9, 12, 15, 20, 25, 30, 35, 3, 6, 9, 12, 15, 18, 21, 24, 27, 5, 10, 15, 20, 25, 30, 35, 40, 45, 2, 4, 6, 8, 10, 12, 14, 16, 18, 100, 140, 160, 180, 200, 220, 240, 260, 280, 20, 60, 100, 140, 180, 220, 260, 300, 340, 1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 40, 60, 80, 100, 120, 140, 160, 200, 10, 20, 30, 40, 50, 60, 70, 80, 100, 5, 10, 15, 20, 25, 30, 35, 40, 50, 5, 10, 15, 20, 25, 30, 35, 40, 50, 5, 10, 15, 20, 25, 30, 35, 40, 50, 10, 30, 50, 70, 90, 110, 130, 150, 180, 25, 22, 19, 16, 13, 10, 7, 4, 1 };
    /**
     * Four bytes per group, 88 bytes in all, giving 22 groups to match skillLevels. The first byte
     * of every group is 0 or 1, and the last is always 1. The trailing comma is legal in a Java
     * array initialiser.
     */
    public static final byte[] skillFlags = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 10, 50, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 80, 30, 1, 1, 80, 30, 1, 1, 80, 40, 1, 1, 80, 50, 1, 1, 20, 10, 1, 1, 30, 40, 1, 1, 20, 30, 1, 1, 30, 50, 1, 1, 70, 20, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 120, 100, 1, 0, 10, 10, 1, };
    /**
     * One byte per skill, 22 in all, starting at zero. Unlike the tables around it, this array is
     * not final.
     */
    public static byte[] skillLevels = new byte[22];
    /**
     * 36 cells holding each value from 0 to 21 exactly once, with -1 in the rest.
     */
    public static final byte[] skillGrid = {
        0, 1, 5, 6, 7, 12, 13, 14, 15, 2, 3, 8, 9,
        10, 16, 17, 18, 19, -1, 4, -1, 11, -1, -1,
        20, -1, -1, -1, -1, -1, 21, -1, -1, -1, -1,
        -1 };

    /**
     * Also 36 entries, so position p here pairs with position p of skillGrid. Every non-empty list
     * at position p contains p - 9: entry 19 lists 9 and 10, entry 30 lists 19, 21 and 24. Every
     * position listed, like the position that lists it, holds a value of 0 or more in skillGrid.
     */
    public static final byte[][] skillPrereqs = {
        {}, {}, {}, {}, {}, {}, {}, {}, {},
        {0}, {1}, {2}, {3}, {4}, {5}, {6}, {7},
        {8}, {}, {9, 10}, {}, {11, 12, 13}, {},
        {}, {14, 15, 16, 17}, {}, {}, {}, {},
        {}, {19, 21, 24}, {}, {}, {}, {},
        {} };

    public static final String[] titleMenu = {
        "Cần thiết bị cửa hàng", "Cần cửa hàng pha lê",
        "Tăng điểm kỹ năng", "Mở rộng bộ",
        "Dummy gói để mở rộng", "Nhận tiền",
        "Đặt lại thuộc tính điểm",
        "3 lần so với kinh nghiệm" };

}
