/*
 * Loads one tile map at a time and runs the scene on it. A map file supplies tilesets, layered
 * tile grids with bit-packed flag, attribute and collision data, and per-sub-map messages, scripts
 * and column-sorted object spawn lists. Each update advances the map-change fade, the dialog,
 * camera easing and shake, spawns table objects as they near the view, updates sprites, runs the
 * byte-coded scene script and rebuilds a priority-ordered draw queue, adding tiles that must cover
 * sprites. Paint draws the tiles directly or through a wrapping off-screen buffer, then the queue,
 * letterbox bars, fade, dialog and loading overlay. All state is static and shared: setCanvas and
 * init must run before changeMap, and update then paint are called once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ─── Tile Map Scene (tile based scene) ────────────────────────

public final class TileMapScene {

    /**
     * Host canvas used for fades, loading screens, repaints, frames, portraits and text. Every map
     * change and every dialog paint dereferences it, so setCanvas must come first.
     */
    private static GameBase canvas = null;
    public static int mapId = 0;
    public static int subMapId = 0;
    /**
     * Spawn tile for the player, read by setupPlayer after each load.
     */
    public static int spawnX = 0;
    public static int spawnY = 0;
    /**
     * Extra pixel offsets inside the spawn tile. Zero means the default placement, and setupPlayer
     * clears both after one use.
     */
    public static int pendingTileX = 0;
    public static int pendingTileY = 0;
    public static int spawnDir = 0;
    public static int spawnLayer = 0;
    /**
     * Scene script started once a map finishes loading; a negative value means none.
     */
    public static int eventId = -1;
    public static int sceneIndex = 0;
    public static Sprite player = null;
    /**
     * True from changeMap until the new map is in place. While it is set, paint adds the loading
     * overlay, and during the black phase it skips the tiles.
     */
    private static boolean transitioning = false;
    /** Frame counter of a staged map change: -1 when started, the map loads at 2 and the change finishes at 3 */
    private static int transitionStep = 0;
    /**
     * One byte per cell per layer in row-major order (index = y * mapCols + x); 255 marks an empty
     * cell.
     */
    private static byte[][] tileLayers;
    /**
     * One bit per cell, most significant bit first. A set bit adds 255 to the cell's tile byte,
     * which reaches tile ids above 254.
     */
    private static byte[][] flagLayers;
    /**
     * Two bits per cell, used as an index into GameData.tileTransforms when drawing.
     */
    private static byte[][] attrLayers;
    /**
     * Four bits per cell, with the even cell in the high nibble. There may be zero layers.
     */
    private static byte[][] collisionLayers;
    public static int mapCols = 0;
    public static int mapRows = 0;
    public static int pixelHeight = 0;
    public static int pixelWidth = 0;
    private static int layerCount = 0;
    /**
     * Lowest layer that markBlockedTiles checks for tiles drawn over sprites. Layer 0 is never
     * checked there.
     */
    private static int firstLayer = 1;
    private static int tilesetCount = 0;
    private static String[] tilesetNames;
    private static Image[] tilesetImages;
    /**
     * First global tile id of each tileset, so a tile id minus this value gives its place inside
     * that set.
     */
    private static int[] tileOffsets = null;
    /**
     * Tiles per row in each tileset image.
     */
    private static int[] tileCols = null;
    private static int totalTiles = 0;
    /**
     * Maps a global tile id to its tileset index; rebuilt whenever the tilesets reload.
     */
    private static byte[] tileToSet = null;
    /**
     * Current camera top-left in map pixels. targetX and targetY hold the clamped goal it eases
     * toward.
     */
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int targetX = 0;
    private static int targetY = 0;
    /**
     * Tile under the camera's top-left corner, set by drawTiles and read by drawTileGrid.
     */
    private static int cellX = 0;
    private static int cellY = 0;
    /**
     * Wrap offsets inside scrollBuffer: the pixel where the view's top-left tile currently sits.
     * They are kept in step with lastCellX and lastCellY.
     */
    private static int scrollOffY = 0;
    private static int scrollOffX = 0;
    private static int lastCellX = 0;
    private static int lastCellY = 0;
    /**
     * When true, the next clampCamera jumps straight to its target instead of easing and marks the
     * scroll buffer for a full redraw.
     */
    private static boolean cameraPending = false;
    /**
     * Sprite the camera follows each frame. When it is null, cameraFixedX and cameraFixedY give a
     * fixed point to center on instead.
     */
    private static Sprite cameraTarget = null;
    private static int cameraFixedX = 0;
    private static int cameraFixedY = 0;
    /**
     * Reset to the view anchor at the start of every update and then moved by shake or wander, so
     * the offset never accumulates across frames. getCameraX and getCameraY add it.
     */
    public static int shakeOffsetX = 0;
    public static int shakeOffsetY = 0;
    private static Image scrollBuffer = null;   // persistent off-screen tile buffer
    private static Graphics scrollGraphics = null;  // graphics context for scrollBuffer
    private static boolean scrollDirty = false;  // rebuild buffer on next update
    /**
     * Number of object columns read from the sub-map.
     */
    private static int objectCount = 0;
    /**
     * Two bytes per object column: its map column and how many spawn entries it has. Columns must
     * be in ascending order for the early exits in loadVisibleObjects.
     */
    private static byte[] objectData = null;
    /**
     * Per column, three bytes per spawn entry: tile row, object table index, and a state byte.
     * State 0 means ready to spawn, 1 spawned, above 1 a respawn countdown, and -1 gone for this
     * load. Entries must be in ascending row order.
     */
    private static byte[][] objectFlags;
    /**
     * Per collision layer, one byte per global tile id giving how many tiles tall that tile stands
     * when drawn over sprites. 0 means it is never drawn over them.
     */
    private static byte[][] blockLayers;
    public static boolean packedTilesets = false;
    public static boolean packedMaps = false;
    public static boolean usePngFormat = true;
    /**
     * When not null, tileset geometry comes from tileWidths and tileHeights instead of the image
     * size, and tile bytes are rewritten through this table after loading.
     */
    private static short[] tileRemap = null;
    private static int[] tileWidths = null;
    private static int[] tileHeights = null;
    /**
     * Filter handed to ResourceLoader.loadImage. loadedPaletteFilter remembers which filter the
     * current images used.
     */
    private static int paletteFilter = 0;
    private static int loadedPaletteFilter = 0;
    private static byte shakeDelta = 0;
    /**
     * Frames of shake left. While this is above zero, shake takes priority over wander.
     */
    public static byte shakeTicks = 0;
    private static boolean shakeVertical = false;
    private static boolean wanderEnabled = false;
    private static byte wanderDx = 0;
    private static byte wanderDy = 0;
    /**
     * While true, the tiles are painted over in black and no tiles are queued to cover sprites.
     */
    private static boolean frozen = false;
    /**
     * Capacity of the draw queue. The list links and counters are bytes, so this must stay at 127
     * or below.
     */
    public static int maxDrawItems = 64;
    /**
     * Draw queue stored as parallel arrays by insertion slot. drawNext links the slots into a list
     * starting at drawHead, in ascending drawPriority, which is the paint order.
     */
    private static short[] drawPriority;
    /**
     * Sprite slot for sprite entries, or map cell index for tile entries.
     */
    private static int[] drawObjIndex;
    private static byte[] drawLayer;
    /**
     * Bit 1 marks a sprite entry and bit 2 a tile drawn over sprites. Bit 16 stops a sprite from
     * pulling tiles over itself.
     */
    private static byte[] drawFlags;
    private static byte[] drawNext;
    private static byte drawCount = 0;
    private static byte drawHead = 0;
    /**
     * Number of object slots scanned; slot 0 is always the player.
     */
    public static int maxObjects = 64;
    public static Sprite[] objects;
    public static SpriteAnimation[] anims;
    /**
     * Optional byte pairs [from, to] that replace an animation group id on spawn; the first match
     * wins.
     */
    private static byte[] idMap = null;
    /**
     * 0 when no scene script runs, 1 for a script shown with letterbox bars, 2 for one without.
     */
    public static int sceneState = 0;
    /**
     * Letterbox height in steps from 0 to 5, moved by one on each paint.
     */
    private static byte letterboxStep = 0;
    private static byte[][] sceneScripts;
    private static boolean scriptRunning = false;
    private static int scriptId = -1;
    /**
     * Read offset inside the current script. Blocking ops leave it on their own opcode so they are
     * retried next frame.
     */
    private static int scriptPos = 0;
    private static int loopCounter = 0;
    /**
     * Sprite chosen by script op 10; the movement, action and facing ops apply to it.
     */
    private static Sprite scriptTarget = null;
    /**
     * False while a map change or a scene script runs.
     */
    private static boolean sceneActive = true;
    private static String[] messages;
    private static byte dialogSpeaker = 0;
    private static byte dialogPos = 0;
    private static String[] dialogLines;
    private static byte dialogLineIndex = 0;
    private static boolean dialogDone = false;
    /**
     * 0 hidden, 1 box opening, 2 text revealing, 3 waiting for confirm, 4 box closing.
     */
    private static byte dialogState = 0;
    private static int dialogTimer = 0;

    /**
     * Pixels of text revealed per frame while dialogState is 2.
     */
    private static short dialogScrollSpeed = (short)(UiHelper.charWidth + 2);
    /**
     * Eight bytes per object type: anchor marker, lock marker, animation group, action, facing,
     * flags, half-tile offsets and animation set. 255 in a marker or animation byte means none.
     */
    private static byte[] objectTable = new byte[0];
    /**
     * Same eight-byte layout as objectTable; script op 15 uses it to spawn helpers.
     */
    private static byte[] spawnTable = null;

    public static void setCanvas(GameBase gameBase) {
        canvas = gameBase;
    }

    /**
     * Prepares the shared object slots, the animations and the draw queue. When
     * GameData.useScrollBuffer is set, it also makes a buffer tilesAcross by tilesDown tiles in
     * size. setObjects must come first because the reset and the player reference need the array,
     * and animation images load only after every animation file is parsed.
     */
    public static void init(String[] names, Sprite[] sprites) {
        setObjects(sprites);
        ScriptEngine.reset();
        loadAnims(names);
        initAnims();
        initDrawQueue();
        if (GameData.useScrollBuffer) {
            scrollBuffer = Image.createImage(GameData.tilesAcross * GameData.tileSize, GameData.tilesDown * GameData.tileSize);
            scrollGraphics = scrollBuffer.getGraphics();
            lastCellX = -1;
            lastCellY = -1;
            scrollOffX = 0;
            scrollOffY = 0;
            scrollDirty = true;
        }
    }

    /**
     * Records the destination and starts a fade. The load then happens inside this call when
     * immediate is true, or later over several frames through updateTransition. The scene stays
     * inactive until loading ends.
     */
    public static void changeMap(int id, int subMap, int tileX, int tileY, int facing, int layer, boolean immediate, int sceneScript) {
        canvas.setFadeTransition(immediate);
        mapId = id;
        subMapId = subMap;
        spawnX = tileX;
        spawnY = tileY;
        spawnDir = facing;
        spawnLayer = layer;
        eventId = sceneScript;
        sceneIndex = GameBase.progress;
        System.out.println(new StringBuffer().append("change map m_nCurrentScene = ").append(sceneIndex).toString());
        byte mapped;
        // An override other than -1 replaces the requested sub-map.
        if ((mapped = GameBase.getSubMapOverride(mapId)) != -1) {
            subMapId = mapped;
        }
        // Starts at -1 so the first black frame counts to 0.
        transitionStep = -1;
        transitioning = true;
        UiHelper.setState(UiHelper.STATE_WIPE_IN);
        setSceneActiveFlag(false);
        if (immediate) {
            UiHelper.setState(UiHelper.STATE_BLACK);
            dialogDone = true;
            dialogState = 0;
            canvas.repaint();
            canvas.serviceRepaints();
            // beginLoading and endLoading bracket the load, as in the staged path.
            canvas.beginLoading();
            loadMap(mapId, subMapId);
            canvas.endLoading();
            UiHelper.setState(UiHelper.STATE_WIPE_OUT);
            transitioning = false;
            setSceneActiveFlag(true);
            // Started after loading so the script indexes the new map's scripts.
            if (eventId >= 0) {
                startScene(eventId, true);
            }
            // Runs one frame of object work at once, so spawned sprites are placed and the draw
            // queue is built before the new map's first paint.
            tickObjectTimers();
            clearDrawQueue();
            loadVisibleObjects(false);
            updateObjects();
            markAllBlockers();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Counts only frames spent in STATE_BLACK. The third black frame loads the map and the fourth
     * finishes the change, so loading and finishing never share a frame. The finishing steps
     * mirror the immediate path of changeMap.
     */
    private static void updateTransition() {
        if (UiHelper.getState() == UiHelper.STATE_BLACK) {
            transitionStep++;
            if (transitionStep == 2) {
                canvas.beginLoading();
                loadMap(mapId, subMapId);
            } else if (transitionStep == 3) {
                canvas.endLoading();
                UiHelper.setState(UiHelper.STATE_WIPE_OUT);
                transitioning = false;
                setSceneActiveFlag(true);
                if (eventId >= 0) {
                    startScene(eventId, true);
                }
                tickObjectTimers();
                clearDrawQueue();
                loadVisibleObjects(false);
                updateObjects();
                markAllBlockers();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }

    private static void paintOverlay(Graphics graphics) {
        canvas.drawLoading(graphics);
    }

    /**
     * Places the player on the spawn tile in fixed point with 8 fraction bits. With no pending
     * offset, the position is the tile's corner plus halfTile when tiles are 16 pixels or larger.
     * The shift applies to the whole sum, so spawn tile 3 with tileSize 16 gives (48 + halfTile)
     * << 8. A pending offset replaces the centering and is then cleared.
     */
    private static void setupPlayer() {
        player.setSpeed(0);
        player.setFacing((byte)spawnDir);
        if (pendingTileX == 0) {
            player.fixedPosX = spawnX * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile) << 8;
            // objects[0] is the player, so this reads back the value just set.
            player.posX = objects[0].fixedPosX >> 8;
        } else {
            player.posX = spawnX * GameData.tileSize + pendingTileX;
            player.fixedPosX = player.posX << 8;
        }
        if (pendingTileY == 0) {
            player.fixedPosY = spawnY * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile) << 8;
            player.posY = objects[0].fixedPosY >> 8;
        } else {
            player.posY = spawnY * GameData.tileSize + pendingTileY;
            player.fixedPosY = player.posY << 8;
        }
        pendingTileX = 0;
        pendingTileY = 0;
        player.terrainLayer = (byte)spawnLayer;
        player.screenFixed = true;
        // Clears bit 128, the same bit that script op 11 sets to start a walk.
        if ((player.flags & 128) != 0) {
            player.flags &= -129;
        }
        player.loadStats();
    }

    /**
     * Cancels freezing, wander and any script, then reads the map and rebuilds the player and
     * objects in a fixed order. Slots are reset before the player is placed, and the camera snaps
     * onto the player through cameraPending. The draw queue is then emptied, and every object gets
     * one activate-and-release pass before those in view are spawned.
     */
    private static void loadMap(int id, int subMap) {
        if (isFrozen()) {
            setFrozen(false);
        }
        setWander(false);
        mapId = id;
        subMapId = subMap;
        System.out.println(new StringBuffer().append("load map ").append(mapId).append(" ").append(subMapId).toString());
        ScriptEngine.allocateBuffers();
        scriptId = -1;
        scriptRunning = false;
        sceneState = 0;
        loadMapData(new StringBuffer().append("map").append(id).append(".map").toString(), subMap);
        resetObjects();
        setupPlayer();
        cameraPending = true;
        centerOn(objects[0]);
        drawCount = 0;
        drawHead = 0;
        initVisibleRows();
        loadVisibleObjects(true);
    }

    /**
     * Runs one frame of scene logic. The shake offset is reset to the view anchor before the
     * camera and wander steps, so each frame starts from the anchor. The draw queue is cleared and
     * refilled every frame, and markAllBlockers runs last because it only scans entries already
     * queued this frame.
     */
    public static void update() {
        if (UiHelper.getState() != UiHelper.STATE_NONE) {
            UiHelper.updateState();
        }
        if (transitioning) {
            updateTransition();
        }
        if (dialogState != 0) {
            updateDialog();
        }
        shakeOffsetX = GameData.viewAnchorX;
        shakeOffsetY = GameData.viewAnchorY;
        followCameraTarget();
        updateWander();
        tickObjectTimers();
        clearDrawQueue();
        loadVisibleObjects(false);
        updateObjects();
        markAllBlockers();
    }

    /**
     * Drops the map and tileset data and frees the non-player objects. tilesetImages must exist,
     * so a map must have loaded first. Zeroing tilesetCount makes the next loadMapData reload
     * every tileset.
     */
    public static void unloadMap() {
        tileLayers = null;
        attrLayers = null;
        flagLayers = null;
        collisionLayers = null;
        for (int index = 0; index < tilesetImages.length; index++) {
            tilesetImages[index] = null;
        }
        tilesetCount = 0;
        tilesetImages = null;
        tileCols = null;
        tileOffsets = null;
        tileToSet = null;
        objectData = null;
        objectFlags = null;
        blockLayers = null;
        scriptId = -1;
        scriptRunning = false;
        sceneState = 0;
        resetObjects();
        System.gc();
    }

    /**
     * Takes effect at the next load: a changed filter forces the tilesets to reload even when the
     * names match.
     */
    public static void setPaletteFilter(int filter) {
        paletteFilter = filter;
    }

    /**
     * Parses a map file in this order: tileset names, tile layers, optional flag layers, attribute
     * layers, collision layers, block heights, then the object sub-map chosen by subIndex. Tileset
     * images are kept when the count, every name and the palette filter match the last load. Any
     * exception is printed and swallowed, leaving whatever had been read so far.
     */
    private static void loadMapData(String fileName, int subIndex) {
        try {
            // Old arrays are released before reading so the collector can reclaim them first.
            tileLayers = null;
            attrLayers = null;
            flagLayers = null;
            collisionLayers = null;
            blockLayers = null;
            messages = null;
            sceneScripts = null;
            System.gc();
            // In a packed build the packedMaps flag picks the source; otherwise false is passed.
            byte[] data = ResourceLoader.readEntry(fileName, GameData.packed ? packedMaps : GameData.packed);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            boolean sameAsOld = true;
            byte readByte = stream.readByte();
            // Reuse needs a nonzero current count equal to the new one. Every name is still read
            // and stored, and the byte after each name is skipped.
            if (tilesetCount != 0 && tilesetCount == readByte) {
                tilesetCount = readByte;
                for (int index = 0; index < tilesetCount; index++) {
                    String name = stream.readUTF();
                    if (!tilesetNames[index].equals(name) && sameAsOld) {
                        sameAsOld = false;
                    }
                    tilesetNames[index] = name;
                    stream.readByte();
                }
                if (loadedPaletteFilter != paletteFilter) {
                    loadedPaletteFilter = paletteFilter;
                    sameAsOld = false;
                }
            } else {
                sameAsOld = false;
                tilesetCount = readByte;
                tilesetNames = new String[tilesetCount];
                for (int index = 0; index < tilesetCount; index++) {
                    tilesetNames[index] = stream.readUTF();
                    stream.readByte();
                }
            }
            System.out.println(new StringBuffer().append("sameAsOldMap = ").append(sameAsOld).toString());
            // Each set's tile ids follow on from the previous set's. With tileSize 16, images of
            // 128x64 and 64x32 give 8 by 4 tiles (32 tiles from id 0), then 4 by 2 tiles (8 tiles
            // from id 32), so totalTiles is 40.
            if (!sameAsOld) {
                tilesetImages = new Image[tilesetCount];
                tileCols = new int[tilesetCount];
                tileOffsets = new int[tilesetCount];
                totalTiles = 0;
                for (int index = 0; index < tilesetCount; index++) {
                    String ext = usePngFormat ? ".png" : ".pnp";
                    String path = new StringBuffer().append(tilesetNames[index]).append(ext).toString();
                    tilesetImages[index] = ResourceLoader.loadImage(path, GameData.packed ? packedTilesets : GameData.packed, 0, paletteFilter);
                    tileCols[index] = tilesetImages[index].getWidth() / GameData.tileSize;
                    tileOffsets[index] = totalTiles;
                    int span;
                    if (tileRemap != null) {
                        tileCols[index] = tileWidths[index];
                        tileOffsets[index] = totalTiles;
                        span = tileHeights[index];
                    } else {
                        span = tilesetImages[index].getHeight() / GameData.tileSize * tileCols[index];
                    }
                    totalTiles += span;
                }
                tileToSet = new byte[totalTiles];
                int set = 0;
                // Walks the ids in order and moves to the next set when an id reaches that set's
                // offset. In the example, ids 0 to 31 map to set 0 and ids 32 to 39 to set 1.
                for (int tile = 0; tile < totalTiles; tile++) {
                    if (set < tilesetCount - 1 && tile == tileOffsets[set + 1]) {
                        set++;
                    }
                    tileToSet[tile] = (byte)set;
                }
            }
            System.out.println("read map data");
            // The dimensions are signed bytes, so a map is at most 127 cells each way.
            mapCols = stream.readByte();
            mapRows = stream.readByte();
            pixelWidth = mapCols * GameData.tileSize;
            pixelHeight = mapRows * GameData.tileSize;
            layerCount = stream.readByte();
            tileLayers = new byte[layerCount][];
            for (int layer = 0; layer < tileLayers.length; layer++) {
                tileLayers[layer] = new byte[mapCols * mapRows];
                for (int cell = 0; cell < tileLayers[layer].length; cell++) {
                    tileLayers[layer][cell] = stream.readByte();
                }
            }
            // A byte of 1 means flag layers follow. Otherwise all-zero flags are made so
            // getFlagBit still works.
            if (stream.readByte() == 1) {
                flagLayers = new byte[layerCount][];
                for (int layer = 0; layer < flagLayers.length; layer++) {
                    // One bit per cell, plus one spare byte for the rounding.
                    flagLayers[layer] = new byte[mapCols * mapRows / 8 + 1];
                    for (int cell = 0; cell < flagLayers[layer].length; cell++) {
                        flagLayers[layer][cell] = stream.readByte();
                    }
                }
            } else {
                flagLayers = new byte[layerCount][];
                for (int layer = 0; layer < flagLayers.length; layer++) {
                    flagLayers[layer] = new byte[mapCols * mapRows / 8 + 1];
                    for (int cell = 0; cell < flagLayers[layer].length; cell++) {
                        flagLayers[layer][cell] = 0;
                    }
                }
            }
            // Attribute layers are always present, at two bits per cell.
            attrLayers = new byte[layerCount][mapCols * mapRows / 4 + 1];
            for (int layer = 0; layer < attrLayers.length; layer++) {
                for (int cell = 0; cell < attrLayers[layer].length; cell++) {
                    attrLayers[layer][cell] = stream.readByte();
                }
            }
            System.out.println("read c");
            byte collisionCount;
            if ((collisionCount = stream.readByte()) == 0) {
                System.out.println("no Collision Layer");
            }
            // A count of 0 leaves both the collision and the block arrays empty, and
            // getCollisionValue and markBlockedTiles test for that.
            collisionLayers = new byte[collisionCount][mapCols * mapRows / 2 + 1];
            for (int layer = 0; layer < collisionLayers.length; layer++) {
                for (int cell = 0; cell < collisionLayers[layer].length; cell++) {
                    collisionLayers[layer][cell] = stream.readByte();
                }
            }
            // Sized by totalTiles, so the file's block table must match the tileset counts just
            // computed.
            blockLayers = new byte[collisionCount][totalTiles];
            for (int layer = 0; layer < blockLayers.length; layer++) {
                for (int cell = 0; cell < blockLayers[layer].length; cell++) {
                    blockLayers[layer][cell] = stream.readByte();
                }
            }
            System.out.println("read o");
            byte objectLayerCount;
            if ((objectLayerCount = stream.readByte()) != 0) {
                // A sub-map index past the last one makes the method return here. That skips the
                // object data, the scroll-buffer reset and the tile remap.
                if (subIndex >= objectLayerCount) {
                    return;
                }
                // Each sub-map block is preceded by its byte length as a short. For subIndex 2,
                // the loop skips blocks 0 and 1 and stops after reading block 2's length.
                short skip = stream.readShort();
                for (int index = 0; subIndex > index; index++) {
                    stream.skipBytes(skip);
                    skip = stream.readShort();
                }
                messages = null;
                byte messageCount;
                messages = new String[messageCount = stream.readByte()];
                for (int index = 0; index < messageCount; index++) {
                    messages[index] = stream.readUTF();
                }
                sceneScripts = null;
                byte scriptCount;
                sceneScripts = new byte[scriptCount = stream.readByte()][];
                for (int index = 0; index < scriptCount; index++) {
                    // Script lengths are unsigned bytes, so each script holds at most 255 bytes.
                    int length = stream.readByte() & 255;
                    sceneScripts[index] = new byte[length];
                    stream.read(sceneScripts[index]);
                }
                // Script pages are repacked into one array: a count byte, then a length byte and
                // the data for each page. Pages of 3 and 5 bytes give 1 + 4 + 6 = 11 bytes.
                byte blockCount = stream.readByte();
                int total = 1;
                byte[][] blocks = new byte[blockCount][];
                for (int index = 0; index < blockCount; index++) {
                    int length = stream.readByte() & 255;
                    total++;
                    total += length;
                    blocks[index] = new byte[length];
                    stream.read(blocks[index]);
                }
                byte[] packed = new byte[total];
                int pos = 0;
                packed[0] = blockCount;
                pos++;
                for (int index = 0; index < blockCount; index++) {
                    packed[pos] = (byte)blocks[index].length;
                    pos++;
                    System.arraycopy(blocks[index], 0, packed, pos, blocks[index].length);
                    pos += blocks[index].length;
                }
                ScriptEngine.loadPages(packed);
                // Object type count times eight bytes, matching objectTable's layout.
                objectTable = new byte[stream.readByte() * 8];
                stream.read(objectTable);
                objectCount = stream.readByte();
                objectData = new byte[objectCount << 1];
                objectFlags = new byte[objectCount][];
                int read = 0;
                // Two bytes per column: the column, then its entry count.
                while (read < objectCount << 1) {
                    objectData[read++] = stream.readByte();
                    objectData[read++] = stream.readByte();
                }
                // The file gives the row and type of each entry. The third byte starts at 0, so
                // every entry is ready to spawn.
                for (int obj = 0; obj < objectCount; obj++) {
                    objectFlags[obj] = new byte[objectData[(obj << 1) + 1] * 3];
                    int flag = 0;
                    while (flag < objectData[(obj << 1) + 1] * 3) {
                        objectFlags[obj][flag++] = stream.readByte();
                        objectFlags[obj][flag++] = stream.readByte();
                        objectFlags[obj][flag++] = 0;
                    }
                }
            } else {
                System.out.println("no object layer");
                objectData = new byte[0];
                objectFlags = new byte[0][];
            }
            // The map changed, so the next paint redraws the whole buffer.
            if (GameData.useScrollBuffer) {
                lastCellX = -1;
                lastCellY = -1;
                scrollOffX = 0;
                scrollOffY = 0;
                scrollDirty = true;
            }
            // Rewrites each non-empty cell's full tile id through tileRemap. Results of 255 or
            // more are stored less 255 so they fit in the byte; for example, 300 is stored as 45.
            // Lookups add 255 back only where the cell's flag bit is set.
            if (tileRemap != null) {
                System.out.println("init S40 data");
                for (int layer = 0; layer < tileLayers.length; layer++) {
                    for (int cell = 0; cell < tileLayers[layer].length; cell++) {
                        int raw;
                        if ((raw = tileLayers[layer][cell] & 255) != 255) {
                            int remapIndex = raw + getFlagBit(layer, cell);
                            short mapped;
                            int value;
                            if ((mapped = tileRemap[remapIndex]) < 255) {
                                value = mapped;
                            } else {
                                value = mapped - 255;
                            }
                            tileLayers[layer][cell] = (byte)value;
                        }
                    }
                }
            }
            System.out.println("bgCreate finish");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void followCameraTarget() {
        if (cameraTarget != null) {
            centerOn(cameraTarget);
        } else {
            clampCamera(cameraFixedX, cameraFixedY);
        }
    }

    /**
     * A null target switches to the fixed point; a non-null target leaves the old fixed point kept
     * for later. pending makes the next frame jump instead of ease.
     */
    public static void setCameraTarget(Sprite target, int fixedX, int fixedY, boolean pending) {
        if (target != null) {
            cameraTarget = target;
        } else {
            cameraTarget = null;
            cameraFixedX = fixedX;
            cameraFixedY = fixedY;
        }
        cameraPending = pending;
    }

    /**
     * Aims 16 pixels above the sprite's position.
     */
    private static void centerOn(Sprite target) {
        clampCamera(target.posX, target.posY - 16);
    }

    /**
     * Turns a point into a camera goal centered on it, clamps it to the map, then moves the camera
     * toward it. When the map is smaller than the view, the upper limit goes negative and is
     * halved, which centers the map. For example, pixelWidth 160 and viewWidth 240 give -81,
     * halved to -40; that upper clamp runs after the clamp to 0, so targetX ends at -40.
     */
    private static void clampCamera(int x, int y) {
        targetX = x - (GameData.viewWidth >> 1);
        targetY = y - (GameData.viewHeight >> 1);
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        int maxX;
        if ((maxX = pixelWidth - GameData.viewWidth - 1) < 0) {
            maxX /= 2;
        }
        if (targetX > maxX) {
            targetX = maxX;
        }
        int maxY;
        if ((maxY = pixelHeight - GameData.viewHeight - 1) < 0) {
            maxY /= 2;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }
        if (cameraPending) {
            cameraX = targetX;
            cameraY = targetY;
            cameraPending = false;
            scrollDirty = true;
        } else {
            // Eases by half the remaining distance, capped at tileInset per frame, and snaps once
            // the half rounds to zero. The arithmetic shift rounds down, so a gap of +1 snaps
            // while a gap of -1 still steps by -1. With tileInset 8, moving from 0 toward 100 goes
            // 8 per frame until the gap is small.
            int stepX;
            if ((stepX = targetX - cameraX >> 1) > GameData.tileInset) {
                stepX = GameData.tileInset;
            } else if (stepX < -GameData.tileInset) {
                stepX = -GameData.tileInset;
            }
            cameraX += stepX;
            if (stepX == 0) {
                cameraX = targetX;
            }
            int stepY;
            if ((stepY = targetY - cameraY >> 1) > GameData.tileInset) {
                stepY = GameData.tileInset;
            } else if (stepY < -GameData.tileInset) {
                stepY = -GameData.tileInset;
            }
            cameraY += stepY;
            if (stepY == 0) {
                cameraY = targetY;
            }
        }
    }

    /**
     * Camera position used when drawing sprites and queued tiles; it includes shake and wander.
     */
    public static int getCameraX() {
        return cameraX + shakeOffsetX;
    }

    public static int getCameraY() {
        return cameraY + shakeOffsetY;
    }

    /**
     * Used by script op 4 to wait for easing to finish.
     */
    private static boolean isCameraMoving() {
        return cameraX != targetX || cameraY != targetY;
    }

    /**
     * Script op 7 calls this with 10 ticks, vertical.
     */
    public static void setShake(int ticks, boolean vertical) {
        shakeTicks = (byte)ticks;
        shakeVertical = vertical;
    }

    public static void setWander(boolean enabled) {
        wanderEnabled = enabled;
    }

    public static void setFrozen(boolean value) {
        frozen = value;
    }

    public static boolean isFrozen() {
        return frozen;
    }

    /**
     * Moves the shake offsets once per update. Shake takes a shrinking, alternating step: ticks 9,
     * 8, 7 and 6 give deltas 4, -4, 3 and -3, subtracted from the offset just reset to the anchor.
     * Wander instead picks +3 or -3 per axis at random and flips the vertical step when both match
     * last frame's, so two frames in a row never repeat.
     */
    private static void updateWander() {
        int newY;
        if (shakeTicks > 0) {
            shakeTicks--;
            shakeDelta = (byte)(((shakeTicks & 1) == 1 ? shakeTicks - 1 : -(shakeTicks - 1)) >> 1);
            // Horizontal shake leaves the vertical offset alone.
            if (!shakeVertical) {
                shakeOffsetX -= shakeDelta;
                return;
            }
            newY = shakeOffsetY - shakeDelta;
        } else if (wanderEnabled) {
            int stepX = (UiHelper.randomRange(0, 100) & 1) == 0 ? 3 : -3;
            int stepY = (UiHelper.randomRange(0, 100) & 1) == 0 ? 3 : -3;
            if (wanderDx == stepX && wanderDy == stepY) {
                stepY = -stepY;
            }
            wanderDx = (byte)stepX;
            wanderDy = (byte)stepY;
            shakeOffsetX += stepX;
            newY = shakeOffsetY + stepY;
        } else {
            return;
        }
        shakeOffsetY = newY;
    }

    /**
     * Draws the tiles (skipped while the map change sits in black), then the letterbox bars, fade,
     * dialog and loading overlay, in that order. The bars grow one step per paint while sceneState
     * is 1 and shrink otherwise. Each step is viewHeight / 40 pixels, so a 320-pixel view gets 8
     * pixels per step and 40 at full height.
     */
    public static void paint(Graphics graphics) {
        if (!transitioning || UiHelper.getState() != UiHelper.STATE_BLACK) {
            drawTiles(graphics, cameraX, cameraY);
        }
        fade: {
            if (sceneState == 1) {
                letterboxStep++;
                if (letterboxStep > 5) {
                    letterboxStep = 5;
                }
            } else {
                if (letterboxStep == 0) {
                    break fade;
                }
                letterboxStep--;
                if (letterboxStep < 0) {
                    letterboxStep = 0;
                }
            }
            // -16777216 is 0xFF000000; setColor uses only the low 24 bits, so this is black.
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(-16777216);
            int bar = GameData.viewHeight / 40 * letterboxStep;
            graphics.fillRect(GameData.viewAnchorX, GameData.viewAnchorY, GameData.viewWidth, bar);
            graphics.fillRect(GameData.viewAnchorX, GameData.viewHeight - bar, GameData.viewWidth, bar);
        }
        if (UiHelper.getState() != UiHelper.STATE_NONE) {
            UiHelper.drawTransition(graphics);
        }
        if (dialogState != 0) {
            drawDialog(graphics);
        }
        if (transitioning) {
            paintOverlay(graphics);
        }
    }

    /**
     * Converts the camera point into a starting tile and a pixel offset, draws the tiles, then the
     * draw queue and each active object's overlay. Java division truncates toward zero, so a
     * camera at -40 with tileSize 16 gives cell -2 and offset +8, which puts map column 0 at x 40
     * before the shake offset is subtracted.
     */
    private static void drawTiles(Graphics graphics, int px, int py) {
        // The screen is cleared only when neither shake nor wander is running.
        if (shakeTicks <= 0 && !wanderEnabled) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
        int newColEdge = -1;
        int newRowEdge = -1;
        cellX = px / GameData.tileSize;
        cellY = py / GameData.tileSize;
        int offX = -(px % GameData.tileSize);
        int offY = -(py % GameData.tileSize);
        int dstX = offX - shakeOffsetX;
        int dstY = offY - shakeOffsetY;
        if (GameData.useScrollBuffer) {
            // A full redraw fills the buffer from the current cell with zero wrap. Anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            if (scrollDirty) {
                scrollDirty = false;
                lastCellX = cellX;
                lastCellY = cellY;
                scrollOffY = 0;
                scrollOffX = 0;
                scrollGraphics.setClip(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                scrollGraphics.setColor(0);
                scrollGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                drawTileGrid(scrollGraphics, 0, 0);
                graphics.drawImage(scrollBuffer, dstX, dstY, 20);
            } else if (cellX != lastCellX || cellY != lastCellY) {
                if (lastCellX < cellX) {
                    scrollOffX += GameData.tileSize;
                    if (scrollOffX >= GameData.pixelWidth) {
                        scrollOffX -= GameData.pixelWidth;
                    }
                    newColEdge = 1;
                } else if (lastCellX > cellX) {
                    scrollOffX -= GameData.tileSize;
                    if (scrollOffX < 0) {
                        scrollOffX += GameData.pixelWidth;
                    }
                    newColEdge = 0;
                }
                if (lastCellY < cellY) {
                    scrollOffY += GameData.tileSize;
                    if (scrollOffY >= GameData.pixelHeight) {
                        scrollOffY -= GameData.pixelHeight;
                    }
                    newRowEdge = 1;
                } else if (lastCellY > cellY) {
                    scrollOffY -= GameData.tileSize;
                    if (scrollOffY < 0) {
                        scrollOffY += GameData.pixelHeight;
                    }
                    newRowEdge = 0;
                }
                lastCellX = cellX;
                lastCellY = cellY;
                if (newRowEdge > -1) {
                    drawRow(cellX, cellY + (GameData.tilesDown - 1) * newRowEdge, scrollOffX, scrollOffY + (GameData.pixelHeight - GameData.tileSize) * newRowEdge);
                }
                if (newColEdge > -1) {
                    drawColumn(cellX + (GameData.tilesAcross - 1) * newColEdge, cellY, scrollOffX + (GameData.pixelWidth - GameData.tileSize) * newColEdge, scrollOffY);
                }
            }
            // The buffer wraps both ways, so it is drawn as four clipped pieces. With
            // GameData.pixelWidth 240 and scrollOffX 32, buffer columns 32 to 239 appear at dstX
            // and columns 0 to 31 follow at dstX + 208; rows split the same way.
            int rightW = GameData.pixelWidth - scrollOffX;
            int bottomH = GameData.pixelHeight - scrollOffY;
            graphics.setClip(dstX, dstY, rightW, bottomH);
            graphics.drawImage(scrollBuffer, dstX - scrollOffX, dstY - scrollOffY, 20);
            graphics.setClip(rightW + dstX, dstY, scrollOffX, bottomH);
            graphics.drawImage(scrollBuffer, rightW + dstX, dstY - scrollOffY, 20);
            graphics.setClip(dstX, bottomH + dstY, rightW, scrollOffY);
            graphics.drawImage(scrollBuffer, dstX - scrollOffX, bottomH + dstY, 20);
            graphics.setClip(rightW + dstX, bottomH + dstY, scrollOffX, scrollOffY);
            graphics.drawImage(scrollBuffer, rightW + dstX, bottomH + dstY, 20);
        } else {
            drawTileGrid(graphics, dstX, dstY);
        }
        // Freezing blacks out the tiles but still draws the sprites and overlays.
        if (frozen) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
        drawQueue(graphics);
        for (int obj = 0; obj < maxObjects; obj++) {
            if (objects[obj].active) {
                objects[obj].paintOverlay(graphics);
            }
        }
    }

    /**
     * Draws every layer of one map cell into the scroll buffer at a buffer position, for
     * incremental row and column updates. Only the total cell count is checked, so indexes outside
     * that range are skipped. A tile id is split into set, row and column: id 37 in the earlier
     * example falls in set 1 at place 5, which with 4 columns is row 1, column 1.
     */
    private static void drawTileCell(int tileIndex, int x, int y) {
        if (tileIndex >= 0 && tileIndex < tileLayers[0].length) {
            scrollGraphics.setClip(x, y, GameData.tileSize, GameData.tileSize);
            for (int layer = 0; layer < tileLayers.length; layer++) {
                int raw;
                if ((raw = tileLayers[layer][tileIndex] & 255) != 255) {
                    int tileId = raw + getFlagBit(layer, tileIndex);
                    byte set = tileToSet[tileId];
                    int rel;
                    int rowOff = (rel = tileId - tileOffsets[set]) / tileCols[set] * GameData.tileSize;
                    int colOff = rel % tileCols[set] * GameData.tileSize;
                    int rot = getAttrBits(layer, tileIndex);
                    GameBase.drawRegion(scrollGraphics, tilesetImages[set], colOff, rowOff, GameData.tileSize, GameData.tileSize, GameData.tileTransforms[rot], x, y, 20);
                } else if (layer == 0) {
                    scrollGraphics.fillRect(x, y, GameData.tileSize, GameData.tileSize);
                }
            }
        }
    }

    /**
     * Draws tilesDown cells down one map column, wrapping the buffer y at each step; x is wrapped
     * once at the start.
     */
    private static void drawColumn(int column, int topRow, int px, int py) {
        if (px >= GameData.pixelWidth) {
            px -= GameData.pixelWidth;
        }
        int tile = column + topRow * mapCols;
        for (int row = 0; row < GameData.tilesDown; row++) {
            drawTileCell(tile, px, py);
            if ((py += GameData.tileSize) >= GameData.pixelHeight) {
                py -= GameData.pixelHeight;
            }
            tile += mapCols;
        }
    }

    /**
     * Draws tilesAcross cells along one map row, wrapping the buffer x at each step.
     */
    private static void drawRow(int leftColumn, int row, int px, int py) {
        if (py >= GameData.pixelHeight) {
            py -= GameData.pixelHeight;
        }
        int tile = leftColumn + row * mapCols;
        for (int col = 0; col < GameData.tilesAcross; col++) {
            drawTileCell(tile, px, py);
            if ((px += GameData.tileSize) >= GameData.pixelWidth) {
                px -= GameData.pixelWidth;
            }
            tile++;
        }
    }

    /**
     * Draws the visible tile window onto graphics one cell at a time, each with its own clip. Into
     * the scroll buffer it covers one extra column and row and clips to the buffer; onto the
     * screen it covers tilesAcross by tilesDown and clips to the view. Negative rows and columns,
     * which occur when the map is smaller than the view, are stepped over, and drawing stops at
     * the first row past the map's end.
     */
    private static void drawTileGrid(Graphics graphics, int startX, int startY) {
        int originX = startX;
        graphics.setColor(-16777216);
        int tileIndex = cellX + cellY * mapCols;
        int endCol;
        int endRow;
        int clipW;
        int clipH;
        if (graphics == scrollGraphics) {
            endCol = GameData.tilesAcross + 1 + cellX;
            endRow = GameData.tilesDown + 1 + cellY;
            clipW = scrollBuffer.getWidth();
            clipH = scrollBuffer.getHeight();
        } else {
            endCol = GameData.tilesAcross + cellX;
            endRow = GameData.tilesDown + cellY;
            clipW = GameData.viewWidth;
            clipH = GameData.viewHeight;
        }
        int row = cellY;
        while (row < endRow) {
            // tileIndex is restored after each row so the column walk does not add to the row
            // stride.
            int rowStart = tileIndex;
            if (row >= 0) {
                if (tileIndex >= tileLayers[0].length) {
                    return;
                }
                int col = cellX;
                while (col < endCol) {
                    cell: {
                        if (col >= 0) {
                            // A plain break leaves the column loop and ends this row; break cell
                            // skips only this cell.
                            if (col >= mapCols || tileIndex >= tileLayers[0].length) {
                                break;
                            }
                            int clipY;
                            int clipWidth;
                            int clipHeight;
                            // Map row 0 clips from the top of the target down to the tile's bottom
                            // edge. The last two rows clip to whatever remains of the target
                            // height.
                            if (row == 0) {
                                clipY = 0;
                                clipWidth = GameData.tileSize;
                                clipHeight = startY + GameData.tileSize;
                            } else if (row >= endRow - 2) {
                                if (startY >= clipH) {
                                    break;
                                }
                                clipY = startY;
                                clipWidth = GameData.tileSize;
                                clipHeight = clipH - startY;
                            } else {
                                clipY = startY;
                                clipWidth = GameData.tileSize;
                                clipHeight = GameData.tileSize;
                            }
                            graphics.setClip(startX, clipY, clipWidth, clipHeight);
                            // A cell straddling the right edge is clipped to the remaining width;
                            // a cell wholly past it is skipped.
                            if (startX > clipW - GameData.tileSize) {
                                if (startX >= clipW) {
                                    break cell;
                                }
                                graphics.clipRect(startX, startY, clipW - startX, GameData.tileSize);
                            }
                            for (int layer = 0; layer < tileLayers.length; layer++) {
                                int raw;
                                if ((raw = tileLayers[layer][tileIndex] & 255) != 255) {
                                    int tileId = raw + getFlagBit(layer, tileIndex);
                                    byte set = tileToSet[tileId];
                                    int rel;
                                    int rowOff = (rel = tileId - tileOffsets[set]) / tileCols[set] * GameData.tileSize;
                                    int colOff = rel % tileCols[set] * GameData.tileSize;
                                    int rot = getAttrBits(layer, tileIndex);
                                    GameBase.drawRegion(graphics, tilesetImages[set], colOff, rowOff, GameData.tileSize, GameData.tileSize, GameData.tileTransforms[rot], startX, startY, 20);
                                } else if (layer == 0) {
                                    graphics.fillRect(startX, startY, GameData.tileSize, GameData.tileSize);
                                }
                            }
                        }
                    }
                    col++;
                    tileIndex++;
                    startX += GameData.tileSize;
                }
                startX = originX;
                tileIndex = rowStart;
            }
            row++;
            tileIndex += mapCols;
            startY += GameData.tileSize;
        }
    }

    /**
     * Returns 0 or 255 for a cell's flag bit, reading bits most significant first: cell 10 is in
     * byte 1 at shift 5.
     */
    private static int getFlagBit(int layer, int index) {
        return (flagLayers[layer][index >> 3] >> 7 - (index & 7) & 1) * 255;
    }

    /**
     * Reads a cell's two attribute bits, first pair highest: cell 5 is in byte 1 at shift 4.
     */
    private static int getAttrBits(int layer, int index) {
        return attrLayers[layer][index >> 2] >> 6 - ((index & 3) << 1) & 3;
    }

    /**
     * Cells outside the map report 1. Cells inside return the layer's nibble, or -1 when the map
     * has no collision layers.
     */
    public static int getCollision(int layer, int x, int y) {
        if (x >= 0 && x < mapCols) {
            if (y >= 0 && y < mapRows) {
                return getCollisionValue(layer, y * mapCols + x);
            }
            return 1;
        }
        return 1;
    }

    private static int getCollisionValue(int layer, int index) {
        if (collisionLayers.length == 0) {
            return -1;
        }
        // Even cells use the high nibble and odd cells the low one: cell 3 is in byte 1 at shift
        // 0.
        return collisionLayers[layer][index >> 1] >> 4 - ((index & 1) << 2) & 15;
    }

    /**
     * Writes value into every cell of a w by h rectangle starting at x, y. There are no bounds
     * checks, so the rectangle must lie inside the map and the layer must exist.
     */
    public static void fillCollision(int layer, int x, int y, int w, int h, byte value) {
        int startX = x;
        int row = 0;
        while (row < h) {
            int col = 0;
            while (col < w) {
                setCollisionCell(layer, x, y, value);
                col++;
                x++;
            }
            x = startX;
            row++;
            y++;
        }
    }

    private static void setCollisionCell(int layer, int x, int y, byte value) {
        setCollisionNibble(layer, y * mapCols + x, value);
    }

    /**
     * Replaces one nibble and keeps the other, using value's low four bits. An existing byte 0x3A
     * with an even index and value 5 becomes 0x5A.
     */
    private static void setCollisionNibble(int layer, int index, byte value) {
        byte existing = collisionLayers[layer][index >> 1];
        int bits;
        byte nibble;
        if ((index & 1) == 1) {
            bits = existing & 240;
            nibble = value;
        } else {
            bits = value << 4 & 240;
            nibble = existing;
        }
        collisionLayers[layer][index >> 1] = (byte)(bits | nibble & 15);
    }

    /**
     * Allocates maxDrawItems entries; this must run before the first enqueueDraw.
     */
    private static void initDrawQueue() {
        drawCount = 0;
        drawHead = 0;
        drawPriority = new short[maxDrawItems];
        drawFlags = new byte[maxDrawItems];
        drawNext = new byte[maxDrawItems];
        drawObjIndex = new int[maxDrawItems];
        drawLayer = new byte[maxDrawItems];
    }

    /**
     * Only the counters reset; slot contents are overwritten as new entries are added.
     */
    private static void clearDrawQueue() {
        drawCount = 0;
        drawHead = 0;
    }

    /**
     * Adds an entry, links it into the priority list and returns its list position. It returns -1
     * when the queue is full, a sprite is wholly off-view, or the same tile and layer is already
     * queued. With insertAfter -1, the entry goes after every entry of equal or lower priority, so
     * adding 20 to 10, 20, 20, 30 places it at position 3. Otherwise it goes at position
     * insertAfter, which must not exceed drawCount.
     */
    public static int enqueueDraw(int objIndex, byte layer, short priority, int insertAfter, byte flags) {
        if (drawCount >= maxDrawItems) {
            System.out.println(new StringBuffer().append("m_nDrawQueueLength == MAX_DRAW_QUEUE_ITEMS = ").append(drawCount).toString());
            return -1;
        }
        if ((flags & 1) != 0) {
            Sprite sprite;
            short[] box;
            int left = (box = (sprite = objects[objIndex]).getBounds())[0];
            short top = box[1];
            int right = box[2];
            short bottom = box[3];
            if (sprite.flipped) {
                left = -box[2];
                right = -box[0];
            }
            int sx = sprite.posX - getCameraX();
            int sy = sprite.posY - getCameraY();
            // A sprite's bounds are mirrored when it is flipped. It is culled when its box lies
            // fully left of shakeOffsetX, right of viewWidth, above shakeOffsetY or below
            // viewHeight, measured in camera space.
            if (sx + right < shakeOffsetX || sx + left > GameData.viewWidth || sy + bottom < shakeOffsetY || sy + top > GameData.viewHeight) {
                return -1;
            }
        } else if ((flags & 2) != 0) {
            byte node = drawHead;
            for (int index = 0; index < drawCount; index++) {
                if ((drawFlags[node] & 2) != 0) {
                    int otherObj = drawObjIndex[node];
                    byte otherLayer = drawLayer[node];
                    if (otherObj == objIndex && otherLayer == layer) {
                        return -1;
                    }
                }
                node = drawNext[node];
            }
        }
        drawObjIndex[drawCount] = objIndex;
        drawLayer[drawCount] = layer;
        drawPriority[drawCount] = priority;
        drawFlags[drawCount] = flags;
        byte node = drawHead;
        byte prev = -1;
        int index = 0;
        if (insertAfter == -1) {
            for (; index < drawCount && priority >= drawPriority[node]; node = drawNext[node], index++) {
                prev = node;
            }
            drawNext[drawCount] = node;
            if (prev != -1) {
                drawNext[prev] = drawCount;
            } else {
                drawHead = drawCount;
            }
            drawCount++;
            return index;
        }
        for (; index < insertAfter; index++) {
            prev = node;
            node = drawNext[node];
        }
        if (prev == -1) {
            drawNext[drawCount] = drawHead;
            drawHead = drawCount;
        } else {
            drawNext[drawCount] = node;
            drawNext[prev] = drawCount;
        }
        drawCount++;
        return index;
    }

    /**
     * Walks the list from drawHead in priority order. Sprite entries paint themselves. Tile
     * entries recompute the cell's screen position from its index and the camera, then draw the
     * tile again over whatever came before it.
     */
    private static void drawQueue(Graphics graphics) {
        byte node = drawHead;
        for (int index = 0; index < drawCount; index++) {
            if ((drawFlags[node] & 1) != 0) {
                int objIndex = drawObjIndex[node];
                objects[objIndex].paint(graphics);
            } else if ((drawFlags[node] & 2) != 0) {
                int cell = drawObjIndex[node];
                byte layer = drawLayer[node];
                int raw = tileLayers[layer][cell] & 255;
                int drawX = cell % mapCols * GameData.tileSize - getCameraX();
                int drawY = cell / mapCols * GameData.tileSize - getCameraY();
                if (raw != 255) {
                    int tileId = raw + getFlagBit(layer, cell);
                    byte set = tileToSet[tileId];
                    int rel;
                    int rowOff = (rel = tileId - tileOffsets[set]) / tileCols[set] * GameData.tileSize;
                    int colOff = rel % tileCols[set] * GameData.tileSize;
                    int rot = getAttrBits(layer, cell);
                    GameBase.drawRegion(graphics, tilesetImages[set], colOff, rowOff, GameData.tileSize, GameData.tileSize, GameData.tileTransforms[rot], drawX, drawY, 20);
                }
            }
            node = drawNext[node];
        }
    }

    /**
     * Scans the storage slots, not list order, for sprite entries without bit 16. Tiles queued
     * during the scan raise drawCount, but they carry only flag 2, so the loop passes over them.
     */
    private static void markAllBlockers() {
        if (isFrozen()) {
            return;
        }
        for (int index = 0; index < drawCount; index++) {
            if ((drawFlags[index] & 1) != 0 && (drawFlags[index] & 16) == 0) {
                markBlockedTiles(index);
            }
        }
    }

    /**
     * Finds the map cells under a sprite's bounds and queues any tile on layer firstLayer or above
     * whose block height, looked up by the sprite's terrain layer, reaches below the sprite's
     * priority. With tileSize 16, camera y 0 and sprite priority 100, a tile in row 5 with height
     * 2 reaches (5 + 2) * 16 = 112, which is greater than 100. It is therefore queued at 112 and
     * drawn after the sprite. Within one cell, each qualifying layer is queued at the greatest
     * height seen so far.
     */
    private static void markBlockedTiles(int drawIndex) {
        if (blockLayers.length == 0) {
            return;
        }
        int objIndex = drawObjIndex[drawIndex];
        Sprite sprite;
        short[] box;
        int left = (box = (sprite = objects[objIndex]).getBounds())[0];
        short top = box[1];
        int right = box[2];
        short bottom = box[3];
        if (sprite.flipped) {
            left = -box[2];
            right = -box[0];
        }
        // The top-left is clamped at 0 and the spans are counted from that clamped start. Cells
        // past the right or bottom edge are skipped, but the index still advances.
        int tileLeft = (sprite.posX + left) / GameData.tileSize;
        int tileTop = (sprite.posY + top) / GameData.tileSize;
        if (tileLeft < 0) {
            tileLeft = 0;
        }
        if (tileTop < 0) {
            tileTop = 0;
        }
        int spanX = (sprite.posX + right) / GameData.tileSize - tileLeft + 1;
        int spanY = (sprite.posY + bottom) / GameData.tileSize - tileTop + 1;
        int cell = tileLeft + tileTop * mapCols;
        int rowIndex = 0;
        while (rowIndex < spanY) {
            int colIndex = 0;
            while (colIndex < spanX) {
                if (tileLeft < mapCols && tileTop < mapRows) {
                    byte maxHeight = 0;
                    for (int layer = firstLayer; layer < tileLayers.length; layer++) {
                        int raw;
                        if ((raw = tileLayers[layer][cell] & 255) != 255) {
                            int blockId = raw + getFlagBit(layer, cell);
                            if (blockLayers[sprite.terrainLayer][blockId] != 0) {
                                byte height = blockLayers[sprite.terrainLayer][blockId];
                                if ((tileTop + height) * GameData.tileSize - getCameraY() > drawPriority[drawIndex]) {
                                    if (height <= maxHeight) {
                                        height = maxHeight;
                                    } else {
                                        maxHeight = height;
                                    }
                                    markTileBlock(cell, layer, tileTop, height);
                                }
                            }
                        }
                    }
                }
                colIndex++;
                cell++;
                tileLeft++;
            }
            rowIndex++;
            // Moves the index to the first column of the next row.
            cell += mapCols - spanX;
            tileLeft -= spanX;
            tileTop++;
        }
    }

    /**
     * The priority is the screen y of the tile's row top plus its height in pixels.
     */
    private static void markTileBlock(int cell, int layer, int row, int height) {
        enqueueDraw(cell, (byte)layer, (short)(row * GameData.tileSize - getCameraY() + height * GameData.tileSize), -1, (byte)2);
    }

    /**
     * Slot 0, the player, is kept.
     */
    private static void resetObjects() {
        for (int index = 1; index < maxObjects; index++) {
            objects[index].reset();
        }
    }

    private static void setObjects(Sprite[] sprites) {
        objects = sprites;
        player = objects[0];
        resetObjects();
    }

    /**
     * Updates the player, then the other slots, then runs the scene script while sceneState is 1
     * or 2, and finally gives every active sprite a visibility pass. The script therefore sees
     * this frame's positions.
     */
    private static void updateObjects() {
        if (objects[0].active) {
            objects[0].update();
        }
        for (int index = 1; index < maxObjects; index++) {
            if (objects[index].active) {
                objects[index].update();
            }
        }
        if (sceneState == 2 || sceneState == 1) {
            runSceneScript();
        }
        for (int index = 0; index < maxObjects; index++) {
            if (objects[index].active) {
                objects[index].updateVisibility();
            }
        }
    }

    /**
     * Called separately from update; advances the frames of active sprites that have an animation.
     */
    public static void runAnimations() {
        for (int index = 0; index < maxObjects; index++) {
            if (objects[index].active && objects[index].anim != null) {
                objects[index].advanceFrame();
            }
        }
    }

    /**
     * Spawns a column's ready entries whose row falls in [minY, maxY) and marks each spawned one
     * with 1. Because entries are in ascending row order, the first loop skips those above the
     * window and the second stops at maxY. A spawn that finds no free slot leaves the entry ready
     * for a later scan.
     */
    private static void loadObjectRow(int row, int minY, int maxY, int x) {
        int i;
        for (i = 0; i < objectFlags[row].length && objectFlags[row][i] < minY; i += 3) {
        }
        for (; i < objectFlags[row].length && objectFlags[row][i] < maxY; i += 3) {
            if (objectFlags[row][i + 2] == 0 && activateObject(objectFlags[row][i + 1], x, objectFlags[row][i], row, i, true) != null) {
                objectFlags[row][i + 2] = 1;
            }
        }
    }

    /**
     * For columns already inside the window, spawns only entries at exactly topY or bottomY, the
     * rows that enter view during vertical scrolling.
     */
    private static void loadObjectRowExact(int row, int topY, int bottomY, int x) {
        for (int i = 0; i < objectFlags[row].length && objectFlags[row][i] <= bottomY; i += 3) {
            if ((objectFlags[row][i] == topY || objectFlags[row][i] == bottomY) && objectFlags[row][i + 2] == 0 && activateObject(objectFlags[row][i + 1], x, objectFlags[row][i], row, i, true) != null) {
                objectFlags[row][i + 2] = 1;
            }
        }
    }

    /**
     * The spawn window starts one tile beyond the camera on the left and top, and reaches
     * tilesAcross + 1 and tilesDown + 2 tiles from it on the right and bottom, clamped to mapRows.
     * With tileX 5 and tilesAcross 15, the columns run from 4 to 21. Incremental scans load the
     * two edge columns in full and the inner columns only on the top and bottom rows; fromStart
     * loads every column in the window. A column past the right edge ends the scan.
     */
    private static void loadVisibleObjects(boolean fromStart) {
        int tileX = getCameraX() / GameData.tileSize;
        int tileY = getCameraY() / GameData.tileSize;
        int endX = tileX + GameData.tilesAcross + 1;
        int endY = tileY + (GameData.tilesDown + 2);
        if (tileX != 0) {
            tileX--;
        }
        if (tileY != 0) {
            tileY--;
        }
        if (endY > mapRows) {
            endY = mapRows;
        }
        if (!fromStart) {
            for (int i = 0; i < objectData.length; i += 2) {
                int row = i >> 1;
                if (objectData[i] == tileX || objectData[i] == endX) {
                    loadObjectRow(row, tileY, endY, objectData[i]);
                }
                if (objectData[i] > tileX && objectData[i] < endX) {
                    loadObjectRowExact(row, tileY, endY, objectData[i]);
                }
                if (objectData[i] > endX) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < objectData.length; i += 2) {
                int row = i >> 1;
                if (objectData[i] >= tileX && objectData[i] <= endX) {
                    loadObjectRow(row, tileY, endY, objectData[i]);
                } else if (objectData[i] > endX) {
                    break;
                }
            }
        }
    }

    /**
     * Spawns every ready entry on the whole map, then releases each active non-player sprite.
     * releaseObject leaves sprites with flag bit 2 in place and writes every other one's state
     * back into its entry, so only sprites held by bit 2 stay active after this pass. Entries
     * beyond the free slots stay ready.
     */
    private static void initVisibleRows() {
        int lastCol = mapCols;
        int maxRow;
        if ((maxRow = mapRows) > mapRows) {
            maxRow = mapRows;
        }
        for (int i = 0; i < objectData.length; i += 2) {
            int row = i >> 1;
            if (objectData[i] >= 0 && objectData[i] <= lastCol) {
                loadObjectRow(row, 0, maxRow, objectData[i]);
            } else if (objectData[i] > lastCol) {
                break;
            }
        }
        for (int i = 1; i < maxObjects; i++) {
            if (objects[i].active) {
                releaseObject(objects[i]);
            }
        }
    }

    /**
     * Fills the first free slot from 1 with object type idx from objectTable and returns it, or
     * returns null when every slot is busy. The animation group goes through idMap, and the action
     * index is tripled when the sprite has an animation. When fromFile is set, x and y are tiles
     * plus half-tile steps from the two nibbles of byte 6, and the spawn entry is recorded for
     * releaseObject. Otherwise x and y are pixels and the sprite is not linked to any entry.
     */
    private static Sprite activateObject(int idx, int x, int y, int row, int entry, boolean fromFile) {
        System.out.println(new StringBuffer().append("Activate idx:").append(idx).toString());
        int uid = idx & 255;
        for (int slot = 1; slot < maxObjects; slot++) {
            if (!objects[slot].active) {
                System.out.println(new StringBuffer().append("m_objectRooms=").append(slot).toString());
                int base = uid * 8;
                objects[slot].objectIndex = (short)slot;
                objects[slot].active = true;
                int animId = objectTable[base + 2] & 255;
                if (idMap != null && animId != 255) {
                    for (int pair = 0; pair < idMap.length; pair += 2) {
                        if (idMap[pair] == animId) {
                            animId = idMap[pair + 1];
                            break;
                        }
                    }
                }
                objects[slot].animGroup = animId;
                if (objects[slot].animGroup != 255) {
                    if (objects[slot].animGroup >= anims.length) {
                        System.out.println(new StringBuffer().append("Error:this MAP have not this animFile m_animID = ").append(animId).toString());
                    }
                    objects[slot].anim = anims[objects[slot].animGroup];
                    objects[slot].screenFixed = true;
                } else if (objects[slot].animGroup < -1) {
                    objects[slot].screenFixed = true;
                }
                objects[slot].actionId = objectTable[base + 3] & 255;
                objects[slot].setAction(objects[slot].actionId * (objects[slot].hasAnimation() ? 3 : 1), true);
                objects[slot].flags = objectTable[base + 5];
                objects[slot].setFacing(objectTable[base + 4]);
                objects[slot].mode = 0;
                objects[slot].animSet = objectTable[base + 7];
                if (fromFile) {
                    // The shift covers the whole sum: tile (4, 2), tileSize 16 and a byte 6 of
                    // 0x21 give x = (64 + 2 * halfTile) << 8 and y = (32 + halfTile) << 8.
                    objects[slot].fixedPosX = x * GameData.tileSize + (objectTable[base + 6] >> 4) * GameData.halfTile << 8;
                    objects[slot].fixedPosY = y * GameData.tileSize + (objectTable[base + 6] & 15) * GameData.halfTile << 8;
                    objects[slot].spawnRow = (byte)row;
                    objects[slot].spawnEntry = (byte)entry;
                    objects[slot].tag = (byte)uid;
                } else {
                    objects[slot].fixedPosX = x << 8;
                    objects[slot].fixedPosY = y << 8;
                    objects[slot].spawnRow = -1;
                    objects[slot].spawnEntry = -1;
                    objects[slot].tag = -1;
                }
                objects[slot].posX = objects[slot].fixedPosX >> 8;
                objects[slot].posY = objects[slot].fixedPosY >> 8;
                int anchorId;
                if ((anchorId = objectTable[base + 0] & 255) != 255) {
                    objects[slot].anchorMarker.start((byte)anchorId);
                }
                int lockId;
                if ((lockId = objectTable[base + 1] & 255) != 255) {
                    objects[slot].lockMarker.start((byte)lockId);
                }
                objects[slot].loadStats();
                return objects[slot];
            }
        }
        System.out.println(new StringBuffer().append("can't insert a object into the list:").append(uid).toString());
        return null;
    }

    /**
     * Fills the first free slot from explicit values and places it at pixel x, y, not linked to
     * any spawn list. -1 means no animation, anchor or lock. Bytes from spawnTable arrive
     * sign-extended, so a stored 255 reaches here as -1.
     */
    public static Sprite spawnObjectDirect(int anchorId, int lockId, int animId, int actionId, int facing, int flags, int animSet, int x, int y) {
        for (int slot = 1; slot < maxObjects; slot++) {
            if (!objects[slot].active) {
                objects[slot].objectIndex = (short)slot;
                objects[slot].active = true;
                int anim = animId;
                if (idMap != null && anim != -1) {
                    for (int pair = 0; pair < idMap.length; pair += 2) {
                        if (idMap[pair] == anim) {
                            anim = idMap[pair + 1];
                            break;
                        }
                    }
                }
                objects[slot].animGroup = anim;
                if (objects[slot].animGroup >= 0) {
                    objects[slot].anim = anims[objects[slot].animGroup];
                    objects[slot].screenFixed = true;
                } else if (objects[slot].animGroup < -1) {
                    objects[slot].screenFixed = true;
                }
                objects[slot].actionId = actionId;
                objects[slot].setAction(objects[slot].actionId * (objects[slot].hasAnimation() ? 3 : 1), true);
                objects[slot].flags = (short)flags;
                objects[slot].setFacing((byte)facing);
                objects[slot].mode = 0;
                objects[slot].animSet = (byte)animSet;
                objects[slot].fixedPosX = x << 8;
                objects[slot].fixedPosY = y << 8;
                objects[slot].spawnRow = -1;
                objects[slot].spawnEntry = -1;
                objects[slot].tag = -1;
                objects[slot].posX = objects[slot].fixedPosX >> 8;
                objects[slot].posY = objects[slot].fixedPosY >> 8;
                if (anchorId != -1) {
                    objects[slot].anchorMarker.start((byte)anchorId);
                }
                if (lockId != -1) {
                    objects[slot].lockMarker.start((byte)lockId);
                }
                objects[slot].loadStats();
                return objects[slot];
            }
        }
        return null;
    }

    /**
     * Frees a sprite unless its flag bit 2 is set. For a sprite from a spawn list, the entry's
     * state becomes -1 when bit 64 is set and bit 1 is clear, 60 (a respawn countdown) when both
     * are set, and 0 otherwise. In the last two cases the sprite's tag is also written back as the
     * entry's type.
     */
    public static void releaseObject(Sprite sprite) {
        if ((sprite.flags & 2) == 0) {
            if (sprite.spawnRow != -1) {
                if ((sprite.flags & 64) != 0 && (sprite.flags & 1) == 0) {
                    objectFlags[sprite.spawnRow & 255][(sprite.spawnEntry & 255) + 2] = -1;
                    sprite.reset();
                    return;
                } else {
                    byte value;
                    if ((sprite.flags & 64) != 0) {
                        value = 60;
                    } else {
                        value = 0;
                    }
                    objectFlags[sprite.spawnRow & 255][(sprite.spawnEntry & 255) + 2] = value;
                    objectFlags[sprite.spawnRow & 255][(sprite.spawnEntry & 255) + 1] = sprite.tag;
                }
            }
            sprite.reset();
        }
    }

    /**
     * Counts respawn timers down, in game mode 1 only. States above 1 drop by one per call and
     * jump from 1 straight to 0, so 60 becomes ready after 59 calls and never rests at 1, which
     * means spawned. -1 is left alone.
     */
    private static void tickObjectTimers() {
        if (GameBase.gameMode != 1) {
            return;
        }
        for (int row = 0; row < objectFlags.length; row++) {
            for (int i = 0; i < objectFlags[row].length; i += 3) {
                if (objectFlags[row][i + 2] > 1) {
                    objectFlags[row][i + 2]--;
                    if (objectFlags[row][i + 2] == 1) {
                        objectFlags[row][i + 2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Parses one animation per name. An entry that cannot be read is logged and left null, and an
     * exception stops parsing and leaves the rest null.
     */
    private static void loadAnims(String[] names) {
        try {
            anims = new SpriteAnimation[names.length];
            for (int index = 0; index < names.length; index++) {
                byte[] data;
                if ((data = ResourceLoader.readEntry(names[index], GameData.packed)) != null) {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    SpriteAnimation animation;
                    (animation = new SpriteAnimation()).load(stream);
                    anims[index] = animation;
                } else {
                    System.out.println(new StringBuffer().append("miss ani file ").append(names[index]).toString());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the images only after every file has been parsed.
     */
    private static void initAnims() {
        for (int index = 0; index < anims.length; index++) {
            if (anims[index] != null) {
                anims[index].loadImages();
            }
        }
    }

    public static void setIdMap(byte[] map) {
        idMap = map;
    }

    /**
     * Resets the script cursor and selects a letterbox scene when fromStart is true. It also stops
     * the player, closes any dialog, clears bit 128 on active enemies and stops them, and marks
     * the scene inactive until script op 20.
     */
    public static void startScene(int sceneId, boolean fromStart) {
        scriptId = sceneId;
        scriptRunning = true;
        scriptPos = 0;
        loopCounter = 0;
        scriptTarget = null;
        sceneState = fromStart ? 1 : 2;
        letterboxStep = 0;
        player.setSpeed(0);
        setSceneActiveFlag(false);
        dialogDone = true;
        dialogState = 0;
        for (int index = 1; index < maxObjects; index++) {
            if (objects[index].active && objects[index].isEnemy()) {
                objects[index].flags &= -129;
                objects[index].setSpeed(0);
            }
        }
        System.out.println(new StringBuffer().append("start S ").append(sceneId).toString());
    }

    /**
     * Interprets the current script from scriptPos until an op yields. In a do-while, continue
     * jumps to the loop test, so ops that continue keep running while scriptRunning stays true.
     * Ops that break copy keepRunning, which is false, into scriptRunning and end this frame's
     * run. Blocking ops step scriptPos back onto themselves so the next frame retries them. Ops 20
     * and 26 clear scriptRunning before continuing, which stops the loop; op 22 sets it again with
     * another script.
     */
    private static void runSceneScript() {
        // When the script id has no script, the scene ends at once and becomes active again.
        if (sceneScripts == null || sceneScripts.length <= scriptId) {
            System.out.println("error : have not this SceneScript");
            sceneState = 0;
            setSceneActiveFlag(true);
            return;
        }
        scriptRunning = true;
        do {
            if (scriptPos > sceneScripts[scriptId].length) {
                System.out.println(new StringBuffer().append("runSceneScript m_nCurrentScriptOffset is bigger than support ArrayIndexOutOfBoundsException").append(sceneScripts[scriptId].length).toString());
                return;
            }
            boolean keepRunning;
            switch (sceneScripts[scriptId][scriptPos++]) {
                // Op 0 opens a dialog with a speaker, a message index and a box side.
                case 0:
                    startDialog(sceneScripts[scriptId][scriptPos++], sceneScripts[scriptId][scriptPos++], sceneScripts[scriptId][scriptPos++]);
                    continue;
                // Op 1 waits for the dialog to close.
                case 1:
                    if (!dialogDone) {
                        scriptPos--;
                        keepRunning = false;
                    } else {
                        continue;
                    }
                    break;
                // Op 2 eases the camera toward a tile's center and yields. Op 3 follows the first
                // sprite with the given animation group.
                case 2:
                    setCameraTarget(null, sceneScripts[scriptId][scriptPos++] * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile), sceneScripts[scriptId][scriptPos++] * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile), false);
                    keepRunning = false;
                    break;
                case 3:
                    {
                        Sprite found;
                        if ((found = findObjectByAnim(sceneScripts[scriptId][scriptPos++])) != null) {
                            setCameraTarget(found, 0, 0, false);
                        }
                        keepRunning = false;
                        break;
                    }
                // Op 4 waits until the camera reaches its goal.
                case 4:
                    if (isCameraMoving()) {
                        scriptPos--;
                        keepRunning = false;
                    } else {
                        continue;
                    }
                    break;
                // Ops 5 and 6 move the camera at once instead of easing.
                case 5:
                    {
                        int fixedX = sceneScripts[scriptId][scriptPos++] * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile);
                        int fixedY = sceneScripts[scriptId][scriptPos++] * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile);
                        cameraPending = true;
                        setCameraTarget(null, fixedX, fixedY, true);
                        continue;
                    }
                case 6:
                    {
                        Sprite found;
                        if ((found = findObjectByAnim(sceneScripts[scriptId][scriptPos++])) != null) {
                            cameraPending = true;
                            setCameraTarget(found, 0, 0, true);
                        }
                        continue;
                    }
                // Op 7 shakes vertically for 10 ticks.
                case 7:
                    setShake(10, true);
                    continue;
                case 8:
                    loopCounter = sceneScripts[scriptId][scriptPos++];
                    continue;
                // Op 9 jumps by the signed offset byte, measured from that byte, while the
                // decremented counter stays above 0. After op 8 sets the counter to 3, the loop
                // body runs three times.
                case 9:
                    {
                        loopCounter--;
                        byte offset = sceneScripts[scriptId][scriptPos];
                        if (loopCounter > 0) {
                            scriptPos += offset;
                        } else {
                            scriptPos++;
                        }
                        continue;
                    }
                // Op 10 selects the sprite later ops act on; when none matches, the previous
                // target stays.
                case 10:
                    {
                        Sprite found;
                        if ((found = findObjectByAnim(sceneScripts[scriptId][scriptPos++])) != null) {
                            scriptTarget = found;
                        }
                        continue;
                    }
                // Op 11 sends the target walking to a tile's center by clearing bit 256 and
                // setting bit 128.
                case 11:
                    {
                        byte px = sceneScripts[scriptId][scriptPos++];
                        byte py = sceneScripts[scriptId][scriptPos++];
                        if (scriptTarget != null) {
                            scriptTarget.targetX = px * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile);
                            scriptTarget.targetY = py * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile);
                            scriptTarget.flags &= -257;
                            scriptTarget.flags |= 128;
                        }
                        continue;
                    }
                // Op 12 waits until bit 256 is set on the target, then clears bit 128; with no
                // target it passes straight through.
                case 12:
                    if (scriptTarget != null) {
                        if ((scriptTarget.flags & 256) == 0) {
                            scriptPos--;
                            keepRunning = false;
                        } else {
                            scriptTarget.flags &= -129;
                            continue;
                        }
                    } else {
                        continue;
                    }
                    break;
                // Op 13 sets the target's action, reading the operand unsigned.
                case 13:
                    {
                        byte speed = sceneScripts[scriptId][scriptPos++];
                        if (scriptTarget != null) {
                            scriptTarget.setAction((speed & 255) * (scriptTarget.hasAnimation() ? 3 : 1), true);
                        }
                        continue;
                    }
                // Op 14 waits for the target's action to finish.
                case 14:
                    if (scriptTarget != null && !scriptTarget.actionDone) {
                        scriptPos--;
                        keepRunning = false;
                    } else {
                        continue;
                    }
                    break;
                // Op 15 spawns a spawnTable entry at the target's position and makes it the
                // target's leader.
                case 15:
                    {
                        int offset = sceneScripts[scriptId][scriptPos++] * 8;
                        byte anchorId = spawnTable[offset + 0];
                        byte lockId = spawnTable[offset + 1];
                        byte animId = spawnTable[offset + 2];
                        byte actionId = spawnTable[offset + 3];
                        byte facing = spawnTable[offset + 4];
                        byte flags = spawnTable[offset + 5];
                        byte animSet = spawnTable[offset + 7];
                        Sprite spawned;
                        if (scriptTarget != null && (spawned = spawnObjectDirect(anchorId, lockId, animId, actionId, facing, flags, animSet, scriptTarget.posX, scriptTarget.posY)) != null) {
                            spawned.flags |= 0xffff8010;
                            scriptTarget.leader = spawned;
                        }
                        continue;
                    }
                // Op 16 waits for the leader's action to finish, then frees the leader. It yields
                // at least once whenever a target exists.
                case 16:
                    if (scriptTarget != null) {
                        if (scriptTarget.leader != null) {
                            if (scriptTarget.leader.active) {
                                if (!scriptTarget.leader.actionDone) {
                                    scriptPos--;
                                    keepRunning = false;
                                } else {
                                    releaseObject(scriptTarget.leader);
                                    scriptTarget.leader = null;
                                    keepRunning = false;
                                }
                            } else {
                                scriptTarget.leader = null;
                                keepRunning = false;
                            }
                        } else {
                            keepRunning = false;
                        }
                    } else {
                        continue;
                    }
                    break;
                // Ops 17, 18 and 23 set the target's facing, its screen-fixed flag and its terrain
                // layer.
                case 17:
                    {
                        byte value = sceneScripts[scriptId][scriptPos++];
                        if (scriptTarget != null) {
                            scriptTarget.setFacing(value);
                        }
                        continue;
                    }
                case 18:
                    {
                        byte value = sceneScripts[scriptId][scriptPos++];
                        if (scriptTarget != null) {
                            scriptTarget.screenFixed = value == 1;
                        }
                        continue;
                    }
                // Op 19 yields for one frame.
                case 19:
                    keepRunning = false;
                    break;
                // Op 20 ends the scene.
                case 20:
                    scriptId = -1;
                    scriptRunning = false;
                    sceneState = 0;
                    setSceneActiveFlag(true);
                    continue;
                // Op 21 sets UiHelper's state.
                case 21:
                    {
                        UiHelper.setState(sceneScripts[scriptId][scriptPos++]);
                        continue;
                    }
                // Op 22 starts another scene; a letterbox scene jumps straight to full bars.
                case 22:
                    startScene(sceneScripts[scriptId][scriptPos++], sceneScripts[scriptId][scriptPos++] == 1);
                    if (sceneState == 1) {
                        letterboxStep = 5;
                    }
                    continue;
                case 23:
                    {
                        byte value = sceneScripts[scriptId][scriptPos++];
                        if (scriptTarget != null) {
                            scriptTarget.terrainLayer = value;
                        }
                        continue;
                    }
                // Op 24 advances GameBase.progress.
                case 24:
                    GameBase.progress++;
                    continue;
                // Op 25 activates an object type at a tile's center, not linked to any spawn list.
                case 25:
                    {
                        byte index = sceneScripts[scriptId][scriptPos++];
                        byte cx = sceneScripts[scriptId][scriptPos++];
                        byte cy = sceneScripts[scriptId][scriptPos++];
                        int px = cx * GameData.tileSize;
                        int py = cy * GameData.tileSize;
                        activateObject(index, px + (GameData.tileSize < 16 ? 0 : GameData.halfTile), py + (GameData.tileSize < 16 ? 0 : GameData.halfTile), -1, -1, false);
                        continue;
                    }
                // Op 26 cancels the script and changes map at once. Its fifth and sixth operands
                // go to changeMap's facing and layer parameters.
                case 26:
                    {
                        byte targetMap = sceneScripts[scriptId][scriptPos++];
                        byte targetSubMap = sceneScripts[scriptId][scriptPos++];
                        byte targetTileX = sceneScripts[scriptId][scriptPos++];
                        byte targetTileY = sceneScripts[scriptId][scriptPos++];
                        byte targetState = sceneScripts[scriptId][scriptPos++];
                        byte targetDirection = sceneScripts[scriptId][scriptPos++];
                        byte targetScript = sceneScripts[scriptId][scriptPos++];
                        scriptId = -1;
                        scriptRunning = false;
                        sceneState = 0;
                        changeMap(targetMap, targetSubMap, targetTileX, targetTileY, targetState, targetDirection, true, targetScript);
                        continue;
                    }
                // Op 27 waits on canvas.checkCondition, stepping back two bytes so the operand is
                // read again on the retry.
                case 27:
                    {
                        if (!canvas.checkCondition(sceneScripts[scriptId][scriptPos++])) {
                            scriptPos -= 2;
                            keepRunning = false;
                        } else {
                            continue;
                        }
                        break;
                    }
                // Op 28 removes the target unless it is the player. Setting bit 64 and clearing
                // bit 2 make releaseObject free the sprite and mark its entry.
                case 28:
                    if (scriptTarget != null && scriptTarget != player) {
                        scriptTarget.flags |= 64;
                        scriptTarget.flags &= -3;
                        releaseObject(scriptTarget);
                    }
                    continue;
                // Op 29 moves the target to a tile's center.
                case 29:
                    {
                        byte x = sceneScripts[scriptId][scriptPos++];
                        byte y = sceneScripts[scriptId][scriptPos++];
                        if (scriptTarget != null) {
                            scriptTarget.setPosX(x * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile));
                            scriptTarget.setPosY(y * GameData.tileSize + (GameData.tileSize < 16 ? 0 : GameData.halfTile));
                        }
                        continue;
                    }
                // Op 30 turns freezing on or off.
                case 30:
                    {
                        if (sceneScripts[scriptId][scriptPos++] == 0) {
                            setFrozen(false);
                        } else {
                            setFrozen(true);
                        }
                        continue;
                    }
                // An unknown opcode stays under scriptPos, so the script stalls on it every frame.
                default:
                    System.out.println("Scene Script: it's gone wrong! ");
                    scriptPos--;
                    keepRunning = false;
                    break;
            }
            scriptRunning = keepRunning;
        } while (scriptRunning);
        return;
    }

    public static boolean isInScript() {
        if (sceneState != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first active slot, player included, whose animation group equals the id. The
     * byte is signed, so groups above 127 cannot match.
     */
    private static Sprite findObjectByAnim(byte animId) {
        for (int index = 0; index < maxObjects; index++) {
            if (objects[index].active && objects[index].animGroup == animId) {
                return objects[index];
            }
        }
        return null;
    }

    public static boolean isSceneActive() {
        return sceneActive;
    }

    private static void setSceneActiveFlag(boolean active) {
        sceneActive = active;
    }

    /**
     * Wraps the message to the screen width less two character widths and starts opening the box.
     */
    private static void startDialog(byte speaker, byte msgIndex, byte pos) {
        dialogSpeaker = speaker;
        dialogPos = pos;
        dialogLines = UiHelper.wrapText(messages[msgIndex], null, GameData.screenWidth - (UiHelper.charWidth << 1));
        dialogLineIndex = 0;
        dialogTimer = 0;
        dialogState = 1;
        dialogDone = false;
    }

    /**
     * Advances the dialog once per update. The box opens over three frames, then text is revealed
     * at dialogScrollSpeed pixels a frame across one screen width per line, two lines at a time;
     * confirm skips to the end. With screenWidth 240, speed 8 and two lines, revealing takes 480 /
     * 8 = 60 frames. Confirm in state 3 moves on two lines or starts closing.
     */
    private static void updateDialog() {
        dialogTimer++;
        if (dialogState == 1) {
            if (dialogTimer > 3) {
                dialogState = 2;
                dialogTimer = 0;
            }
        } else if (dialogState == 2) {
            int lineWidth = GameData.screenWidth;
            if (dialogLineIndex + 1 < dialogLines.length) {
                lineWidth *= 2;
            }
            if (GameBase.isConfirmPressed()) {
                dialogTimer = lineWidth;
            }
            if (dialogTimer * dialogScrollSpeed >= lineWidth) {
                dialogState = 3;
                dialogTimer = 0;
            }
        } else if (dialogState == 3) {
            if (GameBase.isConfirmPressed()) {
                dialogLineIndex += 2;
                dialogState = dialogLineIndex < dialogLines.length ? (byte)2 : (byte)4;
                dialogTimer = 0;
            }
        } else if (dialogState == 4 && dialogTimer > 3) {
            dialogDone = true;
            dialogState = 0;
        }
    }

    /**
     * Draws the box at the bottom of the screen, two text lines high plus 10. While opening,
     * update has left the timer at 1, 2 or 3, so the frame grows in thirds; while closing it
     * shrinks the same way. dialogPos 0 anchors the box left, otherwise right. While revealing,
     * the clip width uncovers the text, and the second line starts once the reveal has passed a
     * full screen width.
     */
    private static void drawDialog(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        int boxHeight = (UiHelper.spacing + UiHelper.fontHeight) * 2 + 10;
        int boxY = GameData.screenHeight - boxHeight;
        int textX = UiHelper.charWidth;
        int textY = GameData.screenHeight - boxHeight + 7;
        if (dialogState == 1) {
            int sliceW = GameData.screenWidth / 3 * dialogTimer;
            int sliceH = boxHeight / 3 * dialogTimer;
            int ox;
            if (dialogPos == 0) {
                ox = 0;
            } else {
                ox = GameData.screenWidth - sliceW;
            }
            canvas.drawFrame(graphics, ox, boxY, sliceW, sliceH);
        } else if (dialogState == 4) {
            int sliceW = GameData.screenWidth / 3 * (3 - dialogTimer);
            int sliceH = boxHeight / 3 * (3 - dialogTimer);
            int ox;
            if (dialogPos == 0) {
                ox = 0;
            } else {
                ox = GameData.screenWidth - sliceW;
            }
            canvas.drawFrame(graphics, ox, boxY, sliceW, sliceH);
        } else if (dialogState == 2 || dialogState == 3) {
            canvas.drawFrame(graphics, 0, boxY, GameData.screenWidth, boxHeight);
            if (dialogSpeaker != -1) {
                canvas.drawPortrait(graphics, dialogPos, boxY, dialogSpeaker);
            }
            graphics.setColor(0);
            if (dialogState == 2) {
                graphics.setClip(0, textY, dialogTimer * dialogScrollSpeed, UiHelper.spacing + UiHelper.fontHeight);
                canvas.drawText(graphics, dialogLines[dialogLineIndex], textX, textY, 20);
                if (dialogTimer * dialogScrollSpeed > GameData.screenWidth && dialogLineIndex + 1 < dialogLines.length) {
                    graphics.setClip(0, textY + (UiHelper.spacing + UiHelper.fontHeight), dialogTimer * dialogScrollSpeed - GameData.screenWidth, UiHelper.spacing + UiHelper.fontHeight);
                    canvas.drawText(graphics, dialogLines[dialogLineIndex + 1], textX, textY + (UiHelper.spacing + UiHelper.fontHeight), 20);
                }
            } else {
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                canvas.drawText(graphics, dialogLines[dialogLineIndex], textX, textY, 20);
                if (dialogLineIndex + 1 < dialogLines.length) {
                    canvas.drawText(graphics, dialogLines[dialogLineIndex + 1], textX, textY + (UiHelper.spacing + UiHelper.fontHeight), 20);
                }
                canvas.drawNextArrow(graphics);
            }
        }
    }

    /**
     * Eight bytes per entry, in the same layout as objectTable.
     */
    public static void setSpawnTable(byte[] table) {
        spawnTable = table;
    }
}
