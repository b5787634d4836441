/*
 * Runs one isometric play scene: it reads role, tileset, map and level data from resources, keeps
 * blocking, fog and unit-index grids, finds grid paths, draws the map through a wrapping
 * off-screen buffer, and drives the in-level menus and result screens. loadTileset must run before
 * loadMap, whose blocking pass reads the tile and object tables, and loadLevel then fills the
 * static units array. centerOn or prepareBuffer must run before paint, and updateDrawList refills
 * drawList before each paint empties it. handleInput and render switch on the static state field
 * that setState updates. Most data is static and shared until reset clears it.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Role tables, the unit array, the image cache, the scroll and buffer fields and the menu state
 * are static, so they outlive an instance and are shared by all instances. reset releases most of
 * them between levels.
 */
public final class GameScene {

    // ── Constructor ───────────────────────────────────────────────────────────
    public GameScene(GameCanvas gameCanvas)
    {
        canvas = gameCanvas;
        // Zeroes the static loop, alarm, skill, kill and step counters, then reads /res/role.bin:
        // a short giving the number of role types, followed by one record per type. A read failure
        // is printed and swallowed, which leaves the tables filled only as far as the read got,
        // with later entries at their defaults.
        try {
            loopCount = 0L;
            alarmCount = 0;
            skillCount = 0;
            killCount = 0;
            stepCount = 0;

            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/res/role.bin"));
            // Read as a signed short, so a negative count makes the first allocation throw into
            // the catch below. roleImages is only sized here and gets no images in this
            // constructor.
            short typeCount = stream.readShort();
            roleImages = new Image[typeCount];
            roleImageNames = new String[typeCount];
            roleDataNames = new String[typeCount];
            roleWalkable = new boolean[typeCount];
            roleFlyable = new boolean[typeCount];
            roleSolid = new boolean[typeCount];
            roleBlocking = new boolean[typeCount];
            roleVisible = new boolean[typeCount];
            roleDestructible = new boolean[typeCount];
            roleFlip = new boolean[typeCount];
            roleHidden = new boolean[typeCount];
            roleLocked = new boolean[typeCount];
            roleKinds = new short[typeCount];

            // Each record holds an unsigned kind byte, the image and data base names as UTF
            // strings, and then nine one-byte flags. The flags are read as walkable, flip,
            // destructible, visible, hidden, flyable, solid, blocking and locked, which is not the
            // field order, so the file layout and these reads must change together.
            for (int typeIdx = 0; typeIdx < typeCount; typeIdx++) {
                roleKinds[typeIdx] = (short)stream.readUnsignedByte();
                roleImageNames[typeIdx] = stream.readUTF();
                roleDataNames[typeIdx] = stream.readUTF();
                // For all nine flags, a byte of 0 means true and any other value means false.
                roleWalkable[typeIdx] = stream.readByte() == 0;
                roleFlip[typeIdx] = stream.readByte() == 0;
                roleDestructible[typeIdx] = stream.readByte() == 0;
                roleVisible[typeIdx] = stream.readByte() == 0;
                roleHidden[typeIdx] = stream.readByte() == 0;
                roleFlyable[typeIdx] = stream.readByte() == 0;
                roleSolid[typeIdx] = stream.readByte() == 0;
                roleBlocking[typeIdx] = stream.readByte() == 0;
                roleLocked[typeIdx] = stream.readByte() == 0;
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public final void spawnBoss()
    {
        // Adds one shot unit per Clock.shots slot, all on tile (0,0). Each shot takes the
        // next free index, so addUnit grows units by one each time. units must already exist, so a
        // level must be loaded first. Kind 100 keeps these shots out of the unit pass in
        // updateDrawList.
        hasBoss = true;
        // hasBoss is set before the Clock is built. From then on, updateUnits, paint and
        // updateDrawList use boss and Clock.shots whenever hasBoss is true.
        boss = new Clock(this);

        if(hasBoss)
        {
            for ( int i = 0; i < Clock.shots.length; i++ )
            {
                Unit shot = new Unit(this, units.length, 100);
                // Each shot gets its own SpriteAnimator built from /res/bom.dat, but all of them
                // share the one cached /res/bo.png image.
                shot.setSprite(new SpriteAnimator("/res/bom.dat", loadCachedImage("/res/bo.png"), "/res/bo.png"));
                shot.state = 100;
                shot.tileX = 0;
                shot.tileY = 0;
                shot.hide();
                // Tile (0,0) ends up holding the last shot's index.
                unitIndexGrid[shot.tileY][shot.tileX] = (byte)units.length;
                addUnit(shot);
                Clock.shots[i] = shot;
            }
        }
    }
    // ── Image Cache ───────────────────────────────────────────────────────────
    public static Image clearCachedImage(String key)
    {
        // Clears every slot whose key equals the given one, so duplicates are cleared too, and
        // always returns null. reset assigns that result to each image field, dropping its
        // reference in the same statement. A cleared slot is free for the next loadCachedImage
        // call.
        for ( int i = 0; i < imageCacheKeys.length; i++ )
        {
            if(imageCacheKeys[i] != null && imageCacheKeys[i].equals(key))
            {
                imageCache[i] = null;
                imageCacheKeys[i] = null;
            }
        }
        return null;
    }
    public static Image loadCachedImage(String key)
    {
        try
        {
            // Scans the 150 slots in order and stops at the first slot that either holds the key,
            // whose image it returns, or is empty, which it then fills. Returns null when every
            // slot holds another key or when loading throws.
            for(int i = 0; i < imageCacheKeys.length; i++)
            {
                if(imageCacheKeys[i] != null && imageCacheKeys[i].equals(key))
                    return imageCache[i];

                if(imageCacheKeys[i] == null)
                {
                    // The key is stored before the load. If the load throws, the slot keeps the
                    // key with a null image, and later calls for that key return null without
                    // trying again.
                    imageCacheKeys[i] = key;
                    // Names ending in "png" go through Image.createImage; every other name goes
                    // through PngImageLoader.
                    if(key.endsWith("png"))
                        imageCache[i] = Image.createImage(key);
                    else
                        imageCache[i] = PngImageLoader.loadImage(key);
                    return imageCache[i];
                }
            }
            return null;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    public static void triggerShake(int amplitude)
    {
        // The shake always lasts four paint calls. paint turns the remaining count into an offset
        // of alternating sign: 4, -3, 2, -1, then 0.
        shakeTicks = 4;
    }
    public static void loadHudImages()
    {
        // Loads the nine HUD images through the shared cache, under the same keys that reset later
        // passes to clearCachedImage. render and paint call methods on several of these images
        // without a null check, so this must run before the scene is drawn.
        try
        {
            iceStateIcon = loadCachedImage("/res/ice_state.png");
            fireStateIcon = loadCachedImage("/res/fire_state.png");
            normalIcon = loadCachedImage("/res/normal.png");
            cardIcon = loadCachedImage("/res/card.png");
            closeIcon = loadCachedImage("/res/x.png");
            tipsImage = loadCachedImage("/res/tips.png");
            changeArrowIcon = loadCachedImage("/res/change_arrow.png");
            menuButtonImage = loadCachedImage("/res/menu_button.png");
            arrowLightIcon = loadCachedImage("/res/arrow_light.png");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    // ── Fields ────────────────────────────────────────────────────────────────
    private GameCanvas canvas = null;
    /**
     * Height in pixels of the black bars that paint draws across the top and bottom of the 320x240
     * screen; 0 draws none.
     */
    public int letterboxHeight = 0;
    /**
     * Sized to the role type count in the constructor. reset clears the cached images for roles 0,
     * 22 and 27 before dropping the array.
     */
    public Image[] roleImages;

    /**
     * Map size in cells, read as signed bytes by loadMap, so each is at most 127.
     */
    int mapWidth = 0;
    int mapHeight = 0;

    /**
     * Total path-search cost per cell, indexed [x][y], unlike the [row][col] grids below.
     */
    private int[][] tileCosts = null;
    /**
     * Per-cell search record, also indexed [x][y]: parent x, parent y, cost from the start,
     * estimate to the goal, and step cost. All five are bytes.
     */
    private byte[][][] pathNodes = null;

    /**
     * Index into units of the unit on each cell, or -128 for none; indexed [row][col].
     */
    byte[][] unitIndexGrid = null;
    /**
     * Tile id per cell, indexed [row][col]. -1 means no tile, which loadMap treats as blocked
     * unless an object sits on the cell.
     */
    byte[][] tileIdGrid = null;
    /**
     * Object index per cell, indexed [row][col], or -128 for none. It drives drawObjectLayer and
     * the redraw of scenery in front of units.
     */
    private byte[][] objectIndexGrid = null;
    /**
     * True where a cell cannot be entered. It is set from tile flags and object masks and read by
     * both blocking checks.
     */
    boolean[][] blockedGrid = null;

    /**
     * Per-role-type tables filled by the constructor and indexed by the type byte that the level
     * file stores for each unit.
     */
    public static String[] roleImageNames;
    public static String[] roleDataNames;
    private static boolean[] roleWalkable;
    private static boolean[] roleFlyable;
    private static boolean[] roleSolid;
    private static boolean[] roleBlocking;
    private static boolean[] roleVisible;
    private static boolean[] roleDestructible;
    private static boolean[] roleFlip;
    public static boolean[] roleHidden;
    private static boolean[] roleLocked;
    private static short[] roleKinds;

    /**
     * Shared unit table. A unit's unitIndex is its slot, and addUnit grows the array by one when a
     * unit takes the next index.
     */
    public static Unit[] units = null;

    /**
     * Tile last passed to centerOn with useFocus set. centerOn always centers on these values, not
     * on its own arguments.
     */
    static int focusX;
    static int focusY;
    static boolean stepClear = false;
    static int speedLevel = 3;
    static int defaultSpriteWidth = 80;
    static int defaultSpriteHeight = 80;

    /**
     * Tile size in pixels. loadTileset reads the width and forces the height to 16.
     */
    public int tileWidth = 0;
    public int tileHeight = 0;
    /**
     * Tile sheet grid read by loadTileset. The sheet has sheetCols * sheetRows images, named
     * t0.png upward.
     */
    private int sheetCols = 0;
    private int sheetRows = 0;

    private Image[] tileImages = null;
    /**
     * When false, loadTileset loads no tile images and drawTiles draws none.
     */
    private boolean useTileImages = true;
    /**
     * Maps a tile id to its index in tileImages.
     */
    private byte[] tileImageIndex = null;
    private boolean[] tileBlocks = null;
    /**
     * 0, 1 or 2 per tile id, taken from bits 5 and 4 of the tile flag byte.
     */
    private byte[] tileKinds = null;
    /**
     * Bit 1 of each tile's flag byte. A value of 1 makes loadMap OR 4 into that cell's fog block.
     */
    byte[] tileFlagsA = null;
    /**
     * Bit 0 of each tile's flag byte.
     */
    byte[] tileFlagsB = null;

    /**
     * Per-object tables from loadTileset, indexed by the object index stored in objectIndexGrid.
     * The offsets place the footprint and the anchors place the image. The spans and masks give
     * the blocking footprint, and the depth offset shifts units standing on the object.
     */
    private byte[] objectOffsetX = null;
    private byte[] objectOffsetY = null;
    private byte[] objectAnchorX = null;
    private int[] objectAnchorY = null;
    private byte[][] objectMasks = null;
    private byte[] objectSpanWidth = null;
    private byte[] objectSpanHeight = null;
    private byte[] objectDepthOffset = null;
    private byte[] objectSpriteKind = null;
    private Image[] objectImages = null;

    /**
     * Image cache held as two parallel arrays of 150 slots: the key (a resource name) and its
     * image. A null key marks a free slot.
     */
    private static Image[] imageCache = new Image[150];
    private static String[] imageCacheKeys = new String[150];

    /**
     * Set by spawnBoss. updateUnits and paint use it only while hasBoss is true.
     */
    public static Clock boss = null;
    public static int viewHeight = 120;

    public static boolean autoPlay  = false;
    public static boolean hasBoss = false;
    /**
     * Set during paint once a unit in the sorted list has triggered the boss drawing, and cleared
     * at the end of paint, so the boss is drawn at most once per frame.
     */
    private static boolean bossDrawn   = false;

    /**
     * Holds four fog cells per map cell along each axis, indexed [row*4 + i][col*4 + j]. loadMap
     * and markBlockedCells OR in 1 for blocked cells and 4 for tiles with tileFlagsA set.
     * setCellFlags with a negative value clears a block.
     */
    public byte[][] fogGrid;
    public static DataInputStream scriptStream;
    private static DataInputStream levelStream;
    private static PreferenceStore recordStore = null;

    /**
     * Pixel shift applied to the whole map when drawing. centerOn sets it so the focus tile lands
     * near the screen centre.
     */
    static int mapOffsetX = 0;
    static int mapOffsetY = 0;
    /**
     * Scroll position used when blitting the wrapping buffer and when repainting its strips.
     */
    static int scrollX = 0;
    static int scrollY = 0;

    /**
     * Each set flag asks drawWrapped to repaint one strip of mapBuffer, and drawWrapped clears the
     * flag after use.
     */
    static boolean wrapRight = false;
    static boolean wrapLeft = false;
    static boolean wrapBottom = false;
    static boolean wrapTop = false;

    /**
     * Created once by prepareBuffer and never resized, so its size comes from the tile size at the
     * first call.
     */
    private static Image mapBuffer = null;
    /**
     * Seam position inside mapBuffer in pixels: half the visible rows or columns, rounded down,
     * times the tile size. Every buffer update is split at these lines.
     */
    static int viewCenterY = 0;
    static int viewCenterX = 0;
    private static Graphics bufferGraphics = null;
    private static int visibleCols;
    private static int visibleRows;
    static int scrollStepX = 0;
    static int scrollStepY = 0;
    /**
     * False makes paint redraw the whole buffer before blitting; centerOn clears it.
     */
    public static boolean bufferReady = false;

    /**
     * Frames of shake left. paint turns this count into shakeOffset, a vertical shift for the map
     * and the units.
     */
    private static int shakeTicks = 0;
    private static int shakeOffset = 0;
    private static int shakeAmplitude = 0;

    // ── HUD image slots ───────────────────────────────────────────────────────
    private static Image iceStateIcon = null;
    private static Image fireStateIcon = null;
    private static Image normalIcon = null;
    private static Image changeArrowIcon = null;
    public static Image menuButtonImage = null;
    private static Image arrowLightIcon = null;

    /**
     * Height of the slide-up menu panel. render moves the panel in two steps of half this height.
     */
    private static int menuPanelHeight = 136;
    static int defaultPanelHeight = 62;
    public static Image tipsImage = null;
    private static Image cardIcon = null;
    private static Image closeIcon = null;

    /**
     * Counted down once per paint while the state icons are shown. The close icons are drawn on
     * odd values, so a positive count makes them blink.
     */
    public static int blinkTicks = 0;
    private static int blinkFrame = 0;

    /**
     * Current scene screen, read by handleInput, render, paint and updateUnits. 0 is play with the
     * menu button and 1 the menu panel. 2 is the music toggle and 3 paged help. 4 to 6 are
     * confirmation prompts. 7 and 8 are the popups that play trackLose and trackWin. 9 is the
     * score table, 10 the scrolling end text, 11 the logo fade and 12 the reward screen.
     */
    public static int state = 0;

    /**
     * Set when a back press in state 7 during auto play asks for confirmation. State 7 input and
     * render then switch to the confirmation view.
     */
    private static boolean confirmPending = false;
    /**
     * Reward text shown in state 12, and the rowAchieved slot it came from, or -1 when none is
     * left.
     */
    private static String achievementName = null;
    private static int achievementIndex = -1;
    /**
     * Vertical scroll of the end text in state 10. render lowers it by one each frame, and a held
     * key lowers it by four more.
     */
    private static int scrollOffsetY = 0;
    private static int panelOffset = 0;

    /**
     * Text box of the end text; render sets the width to 300 before drawing.
     */
    private static int textX = 10;
    private static int textWidth = 240;
    private static int textHeight = 100;
    /**
     * Counts confirm presses in state 10 so the fade starts only once. render sets it back to 0
     * when the fade ends.
     */
    private static int pressCount = 0;

    /**
     * Image shown above the end text, loaded on entering state 10.
     */
    private static Image finishedImage = null;

    /**
     * Menu slide state. slidingOut tells render that the button or panel is leaving. menuSlideY is
     * how far it still has to travel. panelSlideY is passed to drawNavButtons, and menuCursor
     * picks one of the six menu rows.
     */
    private static boolean slidingOut = false;
    private static int menuSlideY = 0;
    private static int panelSlideY = 0;
    private static int menuCursor = 0;
    /**
     * Pixels of the menu button image kept below the screen edge. It is subtracted from the image
     * height everywhere the button is placed.
     */
    public static int menuBottomGap = 0;

    // ── Stat fields ───────────────────────────────────────────────────────────
    public static long loopCount = 0L;
    /**
     * Level statistics that setState(9) scores and render shows in state 9. The constructor zeroes
     * all of them.
     */
    public static int stepCount = 0;
    public static int alarmCount = 0;
    public static boolean alarmRaised = false;
    public static int skillCount = 0;
    public static int killCount = 0;
    /**
     * Added to by setState(9), saved through canvas.saveLevelScore, and cleared only by reset.
     */
    private static int bonusScore = 0;

    /**
     * Counts object images drawn. It is reset to 0 at the start of paint and of each
     * drawObjectLayer call.
     */
    private int spriteDrawCount;
    /**
     * Pixel shifts applied to units and to the map. x is added and y subtracted in isOnScreen and
     * drawUnit, while the blits in paint subtract both.
     */
    int viewOffsetX = 16;
    int viewOffsetY = 16;
    /**
     * Size of mapBuffer, refreshed by paint and by the left and top branches of drawWrapped.
     */
    static int wrapWidth = 0;
    static int wrapHeight = 0;

    // ── Path search state ─────────────────────────────────────────────────────
    private byte startX = 0;
    /**
     * Start and goal of the last findPath call, stored as bytes.
     */
    private byte startY = 0;
    private byte goalX = 0;
    private byte goalY = 0;
    /**
     * pathFailed is set when the open list empties; searching keeps the main search loop running.
     */
    private boolean pathFailed = false;
    private boolean searching = false;
    /**
     * Mirror the sizes of openList and closedList, which hold two-byte {x, y} entries.
     */
    private int openCount = 0;
    private int closedCount = 0;
    private Vector openList = new Vector();
    private Vector closedList = new Vector();
    /**
     * True when the goal cell itself is blocked. Such a goal may still be entered as the last
     * step.
     */
    private boolean goalBlocked = false;
    /**
     * Units to draw this frame in back-to-front order. updateDrawList builds it and paint empties
     * it.
     */
    public Unit[] drawList = new Unit[30];

    // ── Loaders ───────────────────────────────────────────────────────────────
    public final void loadMap(String resPath)
    {
        // Reads one ignored byte, then the width and height as signed bytes, then one row of width
        // tile ids for each map row. After that come an int object count and the objects' index, x
        // and y as three byte blocks. All grids are rebuilt, so any earlier map is discarded.
        // loadTileset must already have run, because the pass below reads tileBlocks and
        // tileFlagsA and stampObject reads the object tables.
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resPath));
            stream.readByte();
            mapWidth = stream.readByte();
            mapHeight = stream.readByte();
            // The two search arrays are indexed [x][y]; the grids below are [row][col].
            tileCosts = new int[mapWidth][mapHeight];
            pathNodes = new byte[mapWidth][mapHeight][5];
            unitIndexGrid = new byte[mapHeight][mapWidth];
            tileIdGrid = new byte[mapHeight][mapWidth];

            for(int row = 0; row < mapHeight; row++)
                tileIdGrid[row] = readBytes(stream, mapWidth);

            objectIndexGrid = new byte[mapHeight][mapWidth];

            // Both grids start at -128, the "nothing here" marker that getUnit turns into null
            // through its range check.
            for(int r = 0; r < mapHeight; r++)
                for(int c = 0; c < mapWidth; c++)
                    objectIndexGrid[r][c] = unitIndexGrid[r][c] = -128;

            int objectCount = stream.readInt();
            blockedGrid = new boolean[mapHeight][mapWidth];
            // Four fog cells per map cell along each axis, so a 20x15 map gives an 80x60 fog grid.
            fogGrid = new byte[mapHeight << 2][mapWidth << 2];

            if(objectCount > 0)
            {
                byte[] indices = readBytes(stream, objectCount);
                byte[] xs = readBytes(stream, objectCount);
                byte[] ys = readBytes(stream, objectCount);

                for(int i = 0; i < objectCount; i++)
                {
                    // Each object is recorded at its origin cell, then its mask is stamped into
                    // blockedGrid. Objects later in the list overwrite cells stamped earlier.
                    objectIndexGrid[ys[i]][xs[i]] = indices[i];
                    stampObject(xs[i], ys[i], indices[i]);
                }
            }
            // Final blocking pass over the cells that no stamp blocked. An empty cell without an
            // object becomes blocked. A cell with a valid tile id takes that tile's blocking flag,
            // and tiles with tileFlagsA set OR 4 into their fog block. Cells with other negative
            // ids keep their stamped value.
            for(int row = 0; row < mapHeight; row++)
            {
                for(int col = 0; col < mapWidth; col++)
                {
                    byte tileVal;
                    if((tileVal = tileIdGrid[row][col]) == -1 && !blockedGrid[row][col] && objectIndexGrid[row][col] == -128)
                        blockedGrid[row][col] = true;
                    else if(tileVal >= 0 && tileVal < tileBlocks.length && !blockedGrid[row][col])
                    {
                        blockedGrid[row][col] = tileBlocks[tileVal];
                        if(tileFlagsA[tileVal] == 1)
                            setCellFlags(row << 2, col << 2, 4);
                    }
                }
            }
            // Marks the fog of every blocked cell, including cells blocked by stamps.
            markBlockedCells();
            stream.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    private void markBlockedCells()
    {
        // ORs 1 into all 16 fog cells of each blocked map cell and never clears bits. Unblocking a
        // cell therefore also needs its fog block cleared through setCellFlags with a negative
        // value. Reads row 0 for the width, so the grid needs at least one row.
        int width = blockedGrid[0].length;
        int height = blockedGrid.length;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
            {
                if(blockedGrid[row][col])
                    for(int idx = 0; idx < 16; idx++)
                        fogGrid[(row << 2) + idx % 4][(col << 2) + idx / 4] |= 1;
            }
        }
    }
    public final void setCellFlags(int fogRow, int fogCol, int flags)
    {
        // fogRow selects the first index of the fog grid and fogCol the second. Callers pass a map
        // row or column shifted left by 2. A negative flags value clears the whole 4x4 block to 0,
        // dropping every bit; any other value is ORed in.
        for(int i = 0; i < 16; i++)
        {
            if(flags < 0)
                fogGrid[fogRow + i % 4][fogCol + i / 4] = 0;
            else
                fogGrid[fogRow + i % 4][fogCol + i / 4] |= flags;
        }
    }
    private void stampObject(int x, int y, int objectIndex)
    {
        // The footprint is anchored at the origin cell shifted right by objectOffsetX and up by
        // objectOffsetY. It then fills spanW x spanH cells upwards from there, one mask byte per
        // cell in row-major order. A mask value of 1 blocks a cell; any other value unblocks it,
        // overwriting earlier stamps. Example: offsets (1,2) and span 2x3 at (5,10) cover columns
        // 6..7 and rows 8 down to 6.
        int col = x + objectOffsetX[objectIndex];
        int row = y - objectOffsetY[objectIndex];
        byte spanW = objectSpanWidth[objectIndex];
        byte spanH = objectSpanHeight[objectIndex];
        for(int dy = 0; dy < spanH; dy++)
        {
            int start = col;
            for(int dx = 0; dx < spanW; dx++)
            {
                if(start >= 0 && start < mapWidth && row >= 0 && row < mapHeight)
                    blockedGrid[row][start] = objectMasks[objectIndex][dy * spanW + dx] == 1;
                start++;
            }
            row--;
        }
        // Rescans the whole map after every stamp, so loading n objects costs n full passes.
        markBlockedCells();
    }
    public final void loadTileset(String resPath)
    {
        // Reads a header with tile width, tile height and sheet size as signed bytes, then loads
        // the tile images. Next come a tile count, per-tile image indices, an unused block, the
        // flag bytes and finally the object table. Each object record is read inside its own try,
        // so a failing record is printed and the loop goes on to the next index.
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resPath));
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            sheetCols = stream.readByte();
            sheetRows = stream.readByte();

            // Images are looked up by their row-major sheet index, t0.png to t(n-1).png, so the
            // loop order does not matter.
            if(useTileImages)
            {
                tileImages = new Image[sheetCols * sheetRows];
                for(int col = 0; col < sheetCols; col++)
                    for(int row = 0; row < sheetRows; row++)
                        tileImages[row * sheetCols + col] = loadCachedImage("/res/scene/t" + (row * sheetCols + col) + ".png");
            }
            // The height read from the header is replaced by 16 here, after the images are loaded.
            tileHeight = 16;
            // A signed byte, so tile counts over 127 turn negative and the allocation throws into
            // the outer catch.
            byte tileCount = stream.readByte();
            tileImageIndex = readBytes(stream, tileCount);
            // this block is read but not used
            readBytes(stream, tileCount);
            tileBlocks = new boolean[tileCount];
            tileKinds = new byte[tileCount];
            tileFlagsA = new byte[tileCount];
            tileFlagsB = new byte[tileCount];
            // Each flag byte is split bit by bit. Bit 0 goes to tileFlagsB and bit 1 to
            // tileFlagsA; bits 2 and 3 are dropped. Bit 4 gives kind 2, bit 5 gives kind 1 when
            // bit 4 is clear, and bit 6 makes the tile block. Example: 0x52 sets bits 6, 4 and 1,
            // giving tileFlagsA 1, tileFlagsB 0, kind 2 and blocking.
            byte[] flagData = readBytes(stream, tileCount);
            for(int i = 0; i < tileCount; i++)
            {
                tileFlagsB[i] = (byte)(flagData[i] & 1);
                flagData[i] = (byte)(flagData[i] >> 1);
                tileFlagsA[i] = (byte)(flagData[i] & 1);
                flagData[i] = (byte)(flagData[i] >> 1);
                flagData[i] = (byte)(flagData[i] >> 1);
                flagData[i] = (byte)(flagData[i] >> 1);
                byte bit4 = (byte)(flagData[i] & 1);
                flagData[i] = (byte)(flagData[i] >> 1);
                byte bit5 = (byte)(flagData[i] & 1);
                flagData[i] = (byte)(flagData[i] >> 1);
                tileBlocks[i] = (flagData[i] & 1) == 1;
                if(bit4 == 1)
                    tileKinds[i] = 2;
                else if(bit5 == 1)
                    tileKinds[i] = 1;
            }
            // One record per object: sprite kind, x and y offsets, x anchor, y anchor as an
            // unsigned byte (0..255), span width and height, depth offset, and then spanW*spanH
            // mask bytes.
            byte objCount = stream.readByte();
            objectOffsetX = new byte[objCount];
            objectOffsetY = new byte[objCount];
            objectAnchorX = new byte[objCount];
            objectAnchorY = new int[objCount];
            objectMasks = new byte[objCount][];
            objectSpanWidth = new byte[objCount];
            objectSpanHeight = new byte[objCount];
            objectDepthOffset = new byte[objCount];
            objectSpriteKind = new byte[objCount];
            objectImages = new Image[objCount];

            for(int i = 0; i < objCount; i++)
            {
                objectSpriteKind[i] = stream.readByte();
                try
                {
                    objectImages[i] = null;
                    // Only sprite kind 1 gets an image, and indices 2, 5, 8 and 10 get none even
                    // then. drawObject skips objects whose image is null, though their masks still
                    // block.
                    if(objectSpriteKind[i] == 1 && i != 10 && i != 2 && i != 5 && i != 8)
                        objectImages[i] = loadCachedImage("/res/scene/b" + i + ".png");

                    objectOffsetX[i] = stream.readByte();
                    objectOffsetY[i] = stream.readByte();
                    objectAnchorX[i] = stream.readByte();
                    objectAnchorY[i] = stream.readUnsignedByte();
                    objectSpanWidth[i] = stream.readByte();
                    objectSpanHeight[i] = stream.readByte();
                    objectDepthOffset[i] = stream.readByte();
                    // This allocation only supplies the length; readBytes returns a new array of
                    // that length.
                    objectMasks[i] = new byte[objectSpanWidth[i] * objectSpanHeight[i]];
                    objectMasks[i] = readBytes(stream, objectMasks[i].length);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            stream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public final void loadLevel(String resPath)
    {
        // Opens the level file and a second resource named with ".s" appended. Only a leading
        // short is read from the second one before both are closed; the units come from the level
        // file alone.
        try
        {
            levelStream = new DataInputStream(getClass().getResourceAsStream(resPath));
            scriptStream = new DataInputStream(getClass().getResourceAsStream(resPath + ".s"));
            scriptStream.readShort();
            loadUnits(levelStream);
            scriptStream.close();
            levelStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private void loadUnits(DataInputStream stream)
    {
        try
        {
            // Format: a unit count byte, then type, column and row as three byte blocks. After
            // that, per unit: its kind byte, then the records read by applyCommand, skipByte and
            // readLevelData, in that order.
            byte unitCount = stream.readByte();
            // Allocated only when no array exists, and reset sets units to null between levels. A
            // fresh array is sized to the unit count, while an existing one is kept and its slots
            // are overwritten.
            if(units == null)
                units = new Unit[unitCount];

            if(unitCount > 0)
            {
                byte[] types = readBytes(stream, unitCount);
                byte[] colsArr = readBytes(stream, unitCount);
                byte[] rowsArr = readBytes(stream, unitCount);

                // The loop index becomes the unit's unitIndex and its slot in units, so unit i of
                // the file is units[i].
                for(byte i = 0; i < unitCount; i++)
                {
                    byte typeIdx = types[i];
                    // The .dat file is named by roleDataNames and the image by roleImageNames, both
                    // under /res/.
                    String dataPath = "/res/" + roleDataNames[types[i]];
                    String imgPath = "/res/" + roleImageNames[types[i]];
                    Unit unit = new Unit(this, i, typeIdx);
                    unit.setSprite(new SpriteAnimator(dataPath + ".dat", loadCachedImage(imgPath + ".png"), imgPath + ".png"));
                    unit.tileX = colsArr[i];
                    unit.tileY = rowsArr[i];
                    // The tile position times four, the same scale as the fog grid.
                    unit.pixelX = unit.tileX << 2;
                    unit.pixelY = unit.tileY << 2;
                    // Role flags land in differently named unit fields: solid comes from
                    // roleSolid, iced from roleVisible, interactive from roleHidden and attackable
                    // from roleFlip. Keep this mapping when changing either side.
                    unit.solid = roleSolid[typeIdx];
                    unit.iced = roleVisible[typeIdx];
                    unit.interactive = roleHidden[typeIdx];
                    unit.attackable = roleFlip[typeIdx];
                    // Role flags are copied before refreshPosition(true); the kind is read from the
                    // stream only afterwards.
                    unit.refreshPosition(true);
                    unit.state = stream.readByte();
                    unit.applyCommand(stream);
                    Unit.skipByte(stream);
                    unit.readLevelData(stream);
                    addUnit(unit);
                    // The kind picks the clip box that drawUnit uses when redrawing scenery over
                    // the unit. Kinds not listed keep whatever size Unit gives them. Example: a
                    // kind 33 unit gets a 91 by 92 box, and kind 6 gets a zero box.
                    switch (unit.state)
                    {
                        case 0:
                            unit.clipWidth = 80;
                            unit.clipHeight = 60;
                            break;
                        case 2:
                            unit.clipWidth = 60;
                            unit.clipHeight = 60;
                            break;
                        case 3:
                            unit.clipWidth = 60;
                            unit.clipHeight = 60;
                            break;
                        case 5:
                            unit.clipWidth = 10;
                            unit.clipHeight = 15;
                            break;
                        case 6:
                            unit.clipWidth = 0;
                            unit.clipHeight = 0;
                            break;
                        case 7:
                            unit.clipWidth = 0;
                            unit.clipHeight = 0;
                            break;
                        case 8:
                            unit.clipWidth = 26;
                            unit.clipHeight = 60;
                            break;
                        case 9:
                            unit.clipWidth = 40;
                            unit.clipHeight = 53;
                            break;
                        case 10:
                            unit.clipWidth = 13;
                            unit.clipHeight = 29;
                            break;
                        case 14:
                            unit.clipWidth = 0;
                            unit.clipHeight = 0;
                            break;
                        case 16:
                            unit.clipWidth = 37;
                            unit.clipHeight = 46;
                            break;
                        case 17:
                            unit.clipWidth = 34;
                            unit.clipHeight = 40;
                            break;
                        case 18:
                            unit.clipWidth = 80;
                            unit.clipHeight = 60;
                            break;
                        case 20:
                            unit.clipWidth = 18;
                            unit.clipHeight = 35;
                            break;
                        case 21:
                            unit.clipWidth = 60;
                            unit.clipHeight = 60;
                            break;
                        case 23:
                            unit.clipWidth = 25;
                            unit.clipHeight = 50;
                            break;
                        case 24:
                            unit.clipWidth = 60;
                            unit.clipHeight = 60;
                            break;
                        case 25:
                            unit.clipWidth = 32;
                            unit.clipHeight = 38;
                            break;
                        case 26:
                            unit.clipWidth = 34;
                            unit.clipHeight = 61;
                            break;
                        case 27:
                            unit.clipWidth = 28;
                            unit.clipHeight = 30;
                            break;
                        case 28:
                            unit.clipWidth = 20;
                            unit.clipHeight = 47;
                            break;
                        case 29:
                            unit.clipWidth = 60;
                            unit.clipHeight = 60;
                            break;
                        case 31:
                            unit.clipWidth = 40;
                            unit.clipHeight = 40;
                            break;
                        case 32:
                            unit.clipWidth = 16;
                            unit.clipHeight = 40;
                            break;
                        case 33:
                            unit.clipWidth = 91;
                            unit.clipHeight = 92;
                            break;
                        case 100:
                            unit.clipWidth = 60;
                            unit.clipHeight = 80;
                            break;
                        default:
                            break;
                    }
                    // Appends "r" and the unit index after each unit, so three units add r0r1r2.
                    canvas.progressMark = canvas.progressMark + "r" + i;
                }
            }
            // The mark built up so far is written under key "a" of the "error" store, even when
            // the file had no units. A failure here is printed and ends the method.
            String errorText = canvas.progressMark;
            recordStore = new PreferenceStore();
            try
            {
                recordStore.open("error");
                recordStore.put("a", errorText);
                recordStore.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void addUnit(Unit unit)
    {
        // Grows units by one slot only when the unit takes the next index. A smaller index
        // replaces the unit already in that slot. units must not be null.
        if(unit.unitIndex == units.length)
        {
            Unit[] arr = new Unit[units.length + 1];
            System.arraycopy(units, 0, arr, 0, units.length);
            units = arr;
        }
        units[unit.unitIndex] = unit;
    }
    public static Unit getUnit(int index)
    {
        // The range check turns the -128 empty marker, and any other out-of-range index, into
        // null.
        if(index >= 0 && index < units.length)
            return units[index];
        return null;
    }
    public final Unit getUnitAt(int x, int y)
    {
        // Off-map coordinates give null, as do cells with no unit.
        boolean valid = x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
        if(!valid)
            return null;
        return getUnit(unitIndexGrid[y][x]);
    }
    public static void updateUnits()
    {
        // Nothing moves while state 10 is showing.
        if(state == 10)
            return;

        if(units != null)
        {
            // Every unit except the player is updated or, once dead, removed. The player follows
            // after the loop and the boss comes last. GameCanvas.player is dereferenced after the
            // loop without a check, so it must exist whenever units does.
            for(int i = 0; i < units.length; i++)
                if(units[i] != null && GameCanvas.player != null && units[i].unitIndex != GameCanvas.player.unitIndex)
                {
                    if(units[i].dead)
                        units[i].remove();
                    else
                        units[i].update();
                }
            GameCanvas.player.update();
            if(hasBoss)
                boss.update();
        }
    }
    public static void drawUnits(Graphics g)
    {
        // Only units marked committed are drawn, each through its controller.
        if(units != null)
            for(int i = 0; i < units.length; i++)
                if(units[i] != null && units[i].committed)
                    units[i].controller.render(g);
    }
    public final int tileToScreenX(int tx, int ty)
    {
        // Isometric x is (tx + ty) times half the tile width, rounded down. Example with 32-pixel
        // tiles: tile (2,3) gives 2*16 + 3*16 = 80.
        return tx * (tileWidth / 2) + ty * (tileWidth / 2);
    }
    public final int tileToScreenY(int tx, int ty)
    {
        // Isometric y is (mapWidth + ty - tx) times half the tile height. Example with 16-pixel
        // tiles on a 10-wide map: tile (2,3) gives (10 + 3 - 2) * 8 = 88. The mapWidth term keeps
        // y at 0 or above for tx up to mapWidth.
        return mapWidth * (tileHeight / 2) + ty * (tileHeight / 2) - tx * (tileHeight / 2);
    }
    public final void centerOn(int tx, int ty, boolean useFocus)
    {
        if(useFocus)
        {
            focusX = tx;
            focusY = ty;
        }
        // Every scroll, wrap and buffer field goes back to its start value and bufferReady is
        // cleared, so the next paint redraws the whole buffer.
        mapOffsetX = 0;
        mapOffsetY = 0;
        scrollX = 0;
        scrollY = 0;
        wrapRight = false;
        wrapLeft = false;
        wrapBottom = false;
        wrapTop = false;
        bufferReady = false;
        viewCenterY = 0;
        viewCenterX = 0;
        bufferGraphics = null;
        visibleCols = 0;
        visibleRows = 0;
        scrollStepX = 0;
        scrollStepY = 0;
        prepareBuffer();

        // mapOffsetY was just zeroed, so this sets it to minus (focus y - half the screen height -
        // viewOffsetY). Example: focus y 88, height 240 and viewOffsetY 16 give -(88 - 120 - 16) =
        // 48.
        mapOffsetY -= tileToScreenY(focusX, focusY) - (canvas.logicalHeight >> 1) - viewOffsetY;
        // The x offset works the same way, with twice viewOffsetX added: focus x 80, width 320 and
        // viewOffsetX 16 give -(80 - 160 + 32) = 48.
        mapOffsetX -= tileToScreenX(focusX, focusY) - (canvas.logicalWidth >> 1) + (viewOffsetX << 1);
        // Only a 320x240 area of the buffer is filled, whatever the buffer's size.
        if(bufferGraphics != null)
        {
            bufferGraphics.setColor(0x051518);
            bufferGraphics.fillRect(0, 0, 320, 240);
        }
    }
    public final void prepareBuffer()
    {
        // Counts the whole tiles needed to cover the screen, rounding up. Example: 320x240 with
        // 32x16 tiles needs 10 columns and 15 rows, giving a 320x240 buffer with its seam at (160,
        // 112). tileWidth and tileHeight must be nonzero, so loadTileset has to run first.
        visibleCols = canvas.logicalWidth / tileWidth + (canvas.logicalWidth % tileWidth > 0 ? 1 : 0);
        visibleRows = canvas.logicalHeight / tileHeight + (canvas.logicalHeight % tileHeight > 0 ? 1 : 0);
        // The buffer is made only once, and later calls reuse it even if the tile size has
        // changed. The seam and the graphics handle are recomputed on every call.
        if(mapBuffer == null)
            mapBuffer = Image.createImage(visibleCols * tileWidth, visibleRows * tileHeight);
        viewCenterX = (visibleCols >> 1) * tileWidth;
        viewCenterY = (visibleRows >> 1) * tileHeight;
        bufferGraphics = mapBuffer.getGraphics();
    }
    // ── State machine ─────────────────────────────────────────────────────────
    public final void setState(int newState)
    {
        // state is written before the setup below, so code called from the per-state branches
        // already sees the new value.
        state = newState;
        canvas.textScroll = 0;
        switch (state)
        {
            case 0:
                slidingOut = false;
                // The button starts its visible height below its resting place, and render slides
                // it up in two steps. The animations resume.
                if(menuButtonImage == null)
                    menuSlideY = 0;
                else
                    menuSlideY = menuButtonImage.getHeight() - menuBottomGap;
                SpriteAnimator.paused = false;
                return;

            case 1:
                slidingOut = false;
                // The panel starts its full height below the screen, and the animations are paused
                // while it is shown.
                menuSlideY = menuPanelHeight;
                panelSlideY = 24;
                SpriteAnimator.paused = true;
                return;

            case 4:
                canvas.showPopup(canvas.texts[9], 160, 170, canvas.whiteFont, false);
                return;

            case 5:
                canvas.showPopup(canvas.texts[10], 180, 170, canvas.whiteFont, false);
                return;

            case 6:
                canvas.showPopup(canvas.texts[11], 180, 170, canvas.whiteFont, false);
                return;

            case 7:
                canvas.showPopup(canvas.texts[35] + "\n" + canvas.texts[StringIds.textIds[36]], 280, 170, canvas.whiteFont, false);
                // Stops the boss clock and clears confirmPending, so the first back press in state
                // 7 starts from the plain popup.
                if(hasBoss)
                    Clock.active = false;
                confirmPending = false;
                canvas.playSound(canvas.trackLose, 1);
                return;

            case 8:
                canvas.showPopup(canvas.texts[34], 180, 170, canvas.whiteFont, false);
                canvas.playSound(canvas.trackWin, 1);
                return;

            case 9:
                // Each term is floored at 0. Example: 120 steps, 5 alarms, 3 kills and 12 skill uses
                // give 1000 + 380 + 150 + 30 + 180 = 1740. The total is added to bonusScore, which
                // only reset() clears, so entering state 9 twice counts it twice. The rows drawn
                // in render state 9 repeat these terms and must stay in step with them.
                bonusScore += 1000
                        + (500 - stepCount > 0 ? 500 - stepCount : 0)
                        + (200 - alarmCount * 10 > 0 ? 200 - alarmCount * 10 : 0)
                        + killCount * 10
                        + (300 - skillCount * 10 > 0 ? 300 - skillCount * 10 : 0);
                return;

            case 10:
                canvas.loadProgress();
                finishedImage = loadCachedImage("/res/finished.png");
                // scrollOffsetY keeps its last value and enters this formula. From 0 with a
                // 30-pixel image it becomes 206, which puts the text top at 10 + 30 + 4 + 206 =
                // 250, just below the screen, so the text scrolls up into view.
                scrollOffsetY = 240 - scrollOffsetY - finishedImage.getHeight() - 4;
                canvas.playSound(canvas.trackEnd, -1);
                return;

            case 11:
                canvas.startFade(false, 0);
                return;

            case 12:
                // Callers pick achievementIndex just before calling setState(12), and this line
                // sets it back to -1. State 12 input then reads that value.
                achievementIndex = -1;
                return;

            default:
                return;
        }
    }
    // ── drawStatRow: draws a 3-column row (left=label, mid=value, right=bonus) ──
    public static void drawStatRow(Graphics g, int x, int y, int w, int h,
            String left, String mid, String right, BitmapFont font)
    {
        // Draws the right text at x + 210 and the middle text at x + 140, both 80 wide, and the
        // left label at x, 175 wide. w is not read. Example: x 10 puts the columns at 10, 150 and
        // 220. Null strings are skipped.
        if(right != null)
            font.drawWrapped(g, right, x + 280 - 70, y, 80, h, 24);
        if(mid != null)
            font.drawWrapped(g, mid, x + 140, y, 80, h, 24);
        if(left != null)
            font.drawWrapped(g, left, x, y, 175, h, 20);
    }
    // ── handleInput ───────────────────────────────────────────────────────────
    public final void handleInput()
    {
        // Polls Input once per call for the current state. It either moves within the in-level
        // menus or leaves the level through the canvas fields screenState, loading and loadStep.
        // Several branches write state directly instead of calling setState, which skips the setup
        // setState would run.
        switch (state)
        {
            case 0:
                if(Input.wasHeld(65536))
                {
                    // Starts the button's slide-out; render switches to state 1 once the button is
                    // gone.
                    canvas.stopMusic();
                    slidingOut = true;
                    menuSlideY = menuButtonImage.getHeight() - menuBottomGap;
                }
                break;

            case 1:
                if(Input.wasHeld(65536) || Input.wasHeld(262144))
                {
                    // The cursor rows match the six labels that render draws. Row 0 resumes play,
                    // and rows 1 to 5 open states 4, 2, 3, 5 and 6.
                    switch (menuCursor)
                    {
                        case 0:
                            slidingOut = true;
                            menuSlideY = menuPanelHeight;
                            // Music on resume: these levels and auto play reset it, a boss level
                            // loops the boss track, and levels 2, 6 and 10 loop their own tracks.
                            // The same block follows the back key below, and the two must stay in
                            // step.
                            if(canvas.levelIndex == 11 || autoPlay || canvas.levelIndex == 2 || canvas.levelIndex == 6 || canvas.levelIndex == 10)
                                canvas.resetMusic();
                            if(hasBoss)
                                canvas.playSound(canvas.trackBoss, -1);
                            if(canvas.levelIndex == 2)
                                canvas.playSound(canvas.trackMovie1, -1);
                            if(canvas.levelIndex == 6)
                                canvas.playSound(canvas.trackMovie2, -1);
                            if(canvas.levelIndex == 10)
                                canvas.playSound(canvas.trackMovie3, -1);
                            break;
                        case 1:
                            setState(4);
                            break;
                        case 2:
                            setState(2);
                            break;
                        case 3:
                            setState(3);
                            canvas.showPopup(canvas.texts[30] + "\n\n" + canvas.texts[31] + "\n\n" + canvas.texts[32], 300, 110, canvas.activeFont, false);
                            break;
                        case 4:
                            setState(5);
                            canvas.initMenu(true);
                            break;
                        case 5:
                            setState(6);
                            break;
                    }
                }
                else if(Input.wasHeld(131072))
                {
                    // The back key also resumes play and puts the cursor back on the first row.
                    slidingOut = true;
                    menuSlideY = menuPanelHeight;
                    menuCursor = 0;
                    if(canvas.levelIndex == 11 || autoPlay || canvas.levelIndex == 2 || canvas.levelIndex == 6 || canvas.levelIndex == 10)
                        canvas.resetMusic();
                    if(hasBoss)
                        canvas.playSound(canvas.trackBoss, -1);
                    if(canvas.levelIndex == 2)
                        canvas.playSound(canvas.trackMovie1, -1);
                    if(canvas.levelIndex == 6)
                        canvas.playSound(canvas.trackMovie2, -1);
                    if(canvas.levelIndex == 10)
                        canvas.playSound(canvas.trackMovie3, -1);
                }
                else if(Input.wasHeld(2))
                {
                    // Moves the cursor within 0..5 and resets canvas.textScrollX.
                    canvas.textScrollX = 0;
                    if(menuCursor < 5)
                        menuCursor++;
                }
                else if(Input.wasHeld(1))
                {
                    canvas.textScrollX = 0;
                    if(menuCursor > 0)
                        menuCursor--;
                }
                break;

            case 2:
                // Writing state directly leaves menuSlideY at 0, so the panel reappears in place
                // without sliding in again.
                if(Input.wasHeld(131072))
                    state = 1;
                else if(Input.wasHeld(4) && !canvas.musicOn)
                {
                    // Turning music on plays trackTip; turning it off stops the sound player.
                    canvas.musicOn = true;
                    canvas.playSound(canvas.trackTip, 1);
                }
                else if(Input.wasHeld(8) && canvas.musicOn)
                {
                    canvas.musicOn = false;
                    canvas.soundPlayer.stop();
                }
                break;

            case 3:
                if(Input.wasHeld(131072))
                    state = 1;
                else if(Input.wasHeld(2))
                    canvas.selectionList.nextPage();
                else if(Input.wasHeld(1))
                    canvas.selectionList.prevPage();
                break;

            case 4:
                if(Input.wasHeld(131072))
                    state = 1;
                else if(Input.wasHeld(262144) || Input.wasHeld(65536))
                {
                    // Confirming reloads the current level: the canvas goes to screen 11 with
                    // loading restarted, and the scene returns to state 0.
                    canvas.loadProgress();
                    resumePhase(false);
                    canvas.screenState = 11;
                    canvas.loading = true;
                    canvas.loadStep = 0;
                    menuCursor = 0;
                    setState(0);
                }
                break;

            case 5:
                if(Input.wasHeld(131072))
                    state = 1;
                else if(Input.wasHeld(262144) || Input.wasHeld(65536))
                {
                    // Confirming leaves the level for canvas screen 3, with music allowed.
                    canvas.loadProgress();
                    resumePhase(true);
                    canvas.screenState = 3;
                    menuCursor = 0;
                    setState(0);
                }
                break;

            case 6:
                if(Input.wasHeld(131072))
                    state = 1;
                else if(Input.wasHeld(262144) || Input.wasHeld(65536))
                    canvas.exiting = true;
                break;

            case 7:
                // With a pending confirmation, a successful unlockAchievement(12) shows the rewards one
                // by one in state 12. Otherwise the game returns to the main screen and auto play
                // ends.
                if(confirmPending)
                {
                    if(Input.wasHeld(262144) || Input.wasHeld(65536) || Input.wasHeld(512))
                    {
                        if(canvas.unlockAchievement(12))
                        {
                            // Takes the first remaining reward text and clears it from the list.
                            // achievementIndex ends at -1 only when none remain.
                            for(int i = 0; i < canvas.rowAchieved.length; i++)
                            {
                                if(canvas.rowAchieved[i] != null)
                                {
                                    achievementName = canvas.rowAchieved[i];
                                    canvas.rowAchieved[i] = null;
                                    achievementIndex = i;
                                    break;
                                }
                                achievementIndex = -1;
                            }
                            setState(12);
                        }
                        else
                        {
                            canvas.loadProgress();
                            resumePhase(true);
                            canvas.screenState = 3;
                            menuCursor = 0;
                            setState(0);
                            autoPlay = false;
                        }
                    }
                }
                else if(Input.wasHeld(131072))
                {
                    // Back from the popup: with auto play on, it first asks for confirmation;
                    // otherwise it leaves for canvas screen 4.
                    canvas.playMusic(canvas.trackLose);
                    canvas.resumeMusic();
                    if(autoPlay)
                        confirmPending = true;
                    else
                    {
                        canvas.loadProgress();
                        resumePhase(true);
                        canvas.screenState = 4;
                        setState(0);
                    }
                }
                else if(Input.wasHeld(65536) || Input.wasHeld(262144))
                {
                    // Confirm retries the level through screen 11 after saving unlocked levels
                    // with false. Both branches do the same, except that the auto play branch sets
                    // autoPlay to true again after setState(0).
                    if(autoPlay)
                    {
                        resumePhase(false);
                        canvas.screenState = 11;
                        canvas.loading = true;
                        canvas.loadStep = 0;
                        canvas.saveUnlockedLevels(false);
                        setState(0);
                        autoPlay = true;
                    }
                    else
                    {
                        resumePhase(false);
                        canvas.screenState = 11;
                        canvas.loading = true;
                        canvas.loadStep = 0;
                        canvas.saveUnlockedLevels(false);
                        setState(0);
                    }
                    canvas.playMusic(canvas.trackLose);
                    canvas.resumeMusic();
                }
                break;

            case 8:
                if(Input.wasHeld(262144) || Input.wasHeld(65536))
                {
                    canvas.stopMusic();
                    // Levels 2, 6 and 10 skip the score table and go straight to the next level,
                    // raising its unlock count and saving it. Other levels show the score in state
                    // 9.
                    if(canvas.levelIndex == 2 || canvas.levelIndex == 6 || canvas.levelIndex == 10)
                    {
                        canvas.levelIndex++;
                        if(canvas.levelIndex < canvas.levelsUnlocked.length)
                        {
                            canvas.levelsUnlocked[canvas.levelIndex]++;
                            canvas.saveUnlockedLevels(true);
                            resumePhase(false);
                            canvas.screenState = 11;
                            canvas.loading = true;
                            canvas.loadStep = 0;
                            setState(0);
                        }
                    }
                    else
                        setState(9);
                }
                break;

            case 9:
                if(Input.wasHeld(65536) || Input.wasHeld(262144))
                {
                    // Saves bonusScore first. When unlockAchievement returns true, the first
                    // remaining rowAchieved text is shown in state 12. Otherwise the next level
                    // loads, or state 10 starts after the last level. Progress is saved in either
                    // case.
                    canvas.saveLevelScore(bonusScore);
                    if(canvas.unlockAchievement(canvas.levelIndex))
                    {
                        for(int i = 0; i < canvas.rowAchieved.length; i++)
                        {
                            if(canvas.rowAchieved[i] != null)
                            {
                                achievementName = canvas.rowAchieved[i];
                                canvas.rowAchieved[i] = null;
                                achievementIndex = i;
                                break;
                            }
                            achievementIndex = -1;
                        }
                        setState(12);
                    }
                    else
                    {
                        canvas.levelIndex++;
                        if(canvas.levelIndex < canvas.levelsUnlocked.length)
                        {
                            canvas.levelsUnlocked[canvas.levelIndex]++;
                            canvas.saveUnlockedLevels(true);
                            resumePhase(false);
                            canvas.screenState = 11;
                            canvas.loading = true;
                            canvas.loadStep = 0;
                            setState(0);
                        }
                        else
                            setState(10);
                    }
                    canvas.saveProgress();
                }
                // This is not an else of the confirm check. The back key also saves the score and
                // raises the next level's unlock count, then returns to canvas screen 3 without
                // the reward screen or a level load.
                if(Input.wasHeld(131072))
                {
                    canvas.saveLevelScore(bonusScore);
                    canvas.levelIndex++;
                    if(canvas.levelIndex < canvas.levelsUnlocked.length)
                    {
                        canvas.levelsUnlocked[canvas.levelIndex]++;
                        canvas.saveUnlockedLevels(true);
                    }
                    canvas.initMenu(true);
                    canvas.loadProgress();
                    resumePhase(true);
                    canvas.screenState = 3;
                    menuCursor = 0;
                    setState(0);
                }
                break;

            case 10:
                // Holding the key speeds the upward scroll by 4 pixels a frame, on top of the 1
                // pixel render already applies.
                if(Input.isHeld(2))
                    scrollOffsetY -= 4;
                // pressCount lets only the first confirm start the fade.
                if((Input.wasHeld(65536) || Input.wasHeld(262144)) && pressCount == 0)
                {
                    canvas.startFade(true, 0);
                    pressCount++;
                }
                break;

            case 12:
                if(Input.wasHeld(65536) || Input.wasHeld(262144))
                {
                    // While a reward index is set, each confirm shows the next remaining reward
                    // and stays in state 12. Once none remain, the index ends at -1 and the next
                    // confirm moves on.
                    if(achievementIndex != -1)
                    {
                        for(int i = 0; i < canvas.rowAchieved.length; i++)
                        {
                            if(canvas.rowAchieved[i] != null)
                            {
                                achievementName = canvas.rowAchieved[i];
                                canvas.rowAchieved[i] = null;
                                achievementIndex = i;
                                return;
                            }
                            achievementIndex = -1;
                        }
                    }
                    else
                    {
                        canvas.levelIndex++;
                        if(canvas.levelIndex < canvas.levelsUnlocked.length)
                        {
                            // In auto play the next level is not unlocked; progress is saved and
                            // the canvas returns to screen 3.
                            if(autoPlay)
                            {
                                canvas.saveProgress();
                                resumePhase(true);
                                canvas.screenState = 3;
                                menuCursor = 0;
                                setState(0);
                            }
                            else
                            {
                                canvas.levelsUnlocked[canvas.levelIndex]++;
                                canvas.saveUnlockedLevels(true);
                                resumePhase(false);
                                canvas.screenState = 11;
                                canvas.loading = true;
                                canvas.loadStep = 0;
                                setState(0);
                            }
                        }
                        else
                            setState(10);
                    }
                }
                break;
        }
    }
    // ── render ────────────────────────────────────────────────────────────────
    public final void render(Graphics g, int screenW, int screenH)
    {
        // Draws the overlay for the current state on a fixed 320x240 layout. States 0 and 1 also
        // drive the slide animations and switch state when a slide finishes.
        switch (state)
        {
            case 0:
                int baseY;
                // Nothing is drawn while the canvas is loading.
                if(!canvas.loading)
                {
                    baseY = 240 - (menuButtonImage.getHeight() - menuBottomGap);
                    // This computes (height - gap) >> 1, since shift binds after minus. A 32-pixel
                    // visible part slides 32, 16, 0. An odd part such as 33 goes 33, 17, 1, -15,
                    // and the clamp below resets that to 0 when sliding in.
                    if(menuSlideY > 0)
                        menuSlideY -= menuButtonImage.getHeight() - menuBottomGap >> 1;
                    // slidingOut marks the button as sliding out; once it is gone, the menu state
                    // takes over.
                    if(slidingOut)
                    {
                        // Sliding out, the button moves down as menuSlideY falls, and reaching 0
                        // opens the menu panel.
                        g.drawImage(menuButtonImage, 0, baseY + (menuButtonImage.getHeight() - menuBottomGap) - menuSlideY, 20);
                        g.drawImage(arrowLightIcon, 7, baseY + menuButtonImage.getHeight() - menuSlideY + 7, 20);
                        if(menuSlideY <= 0)
                            setState(1);
                    }
                    else
                    {
                        if(menuSlideY < 0)
                            menuSlideY = 0;
                        g.drawImage(menuButtonImage, 0, baseY + menuSlideY, 20);
                        g.drawImage(arrowLightIcon, 7, baseY + menuSlideY - menuBottomGap / 2 + 7, 20);
                    }
                    if(GameCanvas.player.carryValue > 0)
                    {
                        // While player.carryValue is positive, the card icon shows only on even
                        // frames for the first ten frames and then stays on. It is hidden while
                        // the canvas menu is open.
                        if(((blinkFrame < 10 && blinkFrame % 2 == 0) || blinkFrame >= 10) && !canvas.menuOpen)
                            g.drawImage(cardIcon, 316, 4, 24);
                        blinkFrame++;
                    }
                    else
                        blinkFrame = 0;
                }
                return;

            case 1:
                baseY = 240 - menuPanelHeight;
                // The panel slides 136, 68, 0 over two frames. With slidingOut set it slides out and
                // hands back to state 0; otherwise it slides into place.
                if(menuSlideY > 0)
                    menuSlideY -= menuPanelHeight >> 1;
                if(slidingOut)
                {
                    drawPanel(g, 0, baseY + menuPanelHeight - menuSlideY, 320, menuPanelHeight);
                    if(menuSlideY <= 0)
                        setState(0);
                    // panelSlideY rises to 24 on the way out and falls to 0 on the way in, in
                    // steps of 8. drawNavButtons receives it as its offset.
                    if(panelSlideY < 24)
                        panelSlideY += 8;
                    // The six labels are listed in menuCursor order, matching the cases in
                    // handleInput.
                    drawMenuItems(g, baseY + menuPanelHeight - menuSlideY,
                            new String[] {
                                canvas.texts[23],
                                canvas.texts[24],
                                canvas.texts[16],
                                canvas.texts[20],
                                canvas.texts[25],
                                canvas.texts[22]
                            });
                }
                else
                {
                    if(panelSlideY > 0)
                        panelSlideY -= 8;
                    drawPanel(g, 0, baseY + menuSlideY, 320, menuPanelHeight);
                    drawMenuItems(g, baseY + menuSlideY,
                            new String[] {
                                canvas.texts[23],
                                canvas.texts[24],
                                canvas.texts[16],
                                canvas.texts[20],
                                canvas.texts[25],
                                canvas.texts[22]
                            });
                }
                canvas.drawNavButtons(g, panelSlideY, true, true);
                return;

            case 2:
                drawPanel(g, 0, 240 - menuPanelHeight, 320, menuPanelHeight);
                canvas.whiteFont.drawString(g, canvas.texts[7], 20, 240 - menuPanelHeight + 5, 20);
                // The current music setting is shown in red: texts[5] when music is on, texts[6]
                // when it is off.
                if(canvas.musicOn)
                {
                    canvas.redFont.drawString(g, canvas.texts[5], 130, 240 - (menuPanelHeight >> 1), 3);
                    canvas.whiteFont.drawString(g, canvas.texts[6], 190, 240 - (menuPanelHeight >> 1), 3);
                }
                else
                {
                    canvas.whiteFont.drawString(g, canvas.texts[5], 130, 240 - (menuPanelHeight >> 1), 3);
                    canvas.redFont.drawString(g, canvas.texts[6], 190, 240 - (menuPanelHeight >> 1), 3);
                }
                canvas.drawNavButtons(g, 0, false, true);
                break;

            case 3:
                canvas.drawBackground(g);
                canvas.whiteFont.drawString(g, canvas.texts[20], 160, 70, 3);
                canvas.drawNavButtons(g, 0, false, true);
                canvas.drawPopup(g, 10, 100, 20);
                // Page arrows: the arrow image rotated 180 degrees through DirectUtils marks
                // earlier pages at the top, and the plain image marks later pages at the bottom.
                if(canvas.selectionList.pageIndex > 0)
                    DirectUtils.getDirectGraphics(g).drawImage(canvas.nextPageImage, 160, 87, 20, 180);
                if(canvas.selectionList.pageIndex < canvas.selectionList.pageCount - 1)
                    g.drawImage(canvas.nextPageImage, 160, 210, 3);
                break;

            case 4:
            case 5:
            case 6:
                canvas.drawBackground(g);
                // Shift binds more loosely than minus, so this is (320 - width) / 2: a
                // 200-wide list starts at x 60.
                canvas.selectionList.draw(g, 320 - canvas.selectionList.width >> 1, 120, 3);
                g.setClip(0, 0, 320, 240);
                canvas.drawNavButtons(g, 0, true, true);
                return;

            case 7:
            case 8:
                // In auto play with a pending confirmation, both popups give way to a screen
                // showing Clock.frameCount.
                if(autoPlay && confirmPending)
                {
                    clipToScreen(g);
                    canvas.drawBackground(g);
                    canvas.whiteFont.drawString(g, canvas.texts[StringIds.textIds[60]], 160, 110, 3);
                    canvas.activeFont.drawString(g, "" + Clock.frameCount, 160, 130, 3);
                    clipToScreen(g);
                    canvas.drawNavButtons(g, 0, true, false);
                    return;
                }
                if(state == 7)
                {
                    canvas.drawBackground(g);
                    canvas.selectionList.draw(g, 320 - canvas.selectionList.width >> 1, 120, 3);
                }
                if(state == 8)
                {
                    // The state 8 view draws /res/22.png when the player has a partner and
                    // /res/0.png otherwise. Anchor 36 is BOTTOM|LEFT, so the image sits on the
                    // panel's top edge at y 160.
                    if(GameCanvas.player.partner != null)
                        g.drawImage(loadCachedImage("/res/22.png"), 0, 160, 36);
                    else
                        g.drawImage(loadCachedImage("/res/0.png"), 0, 160, 36);
                    drawPanel(g, 0, 160, 320, 80);
                    canvas.selectionList.draw(g, 320 - canvas.selectionList.width >> 1, 180, 3);
                }
                clipToScreen(g);
                canvas.drawNavButtons(g, 0, true, state == 7);
                return;

            case 9:
                canvas.drawBackground(g);
                canvas.whiteFont.drawString(g, canvas.texts[17], 160, 80, 3);
                // These rows repeat the terms of setState(9). The bonus column is computed again
                // here, while bonusScore itself is only added to in setState.
                drawStatRow(g, 10, 90,  280, 20, canvas.texts[StringIds.textIds[18]], null,                                                                        "1000", canvas.activeFont);
                drawStatRow(g, 10, 110, 280, 20, canvas.texts[StringIds.textIds[19]], "" + stepCount,    "" + (500 - stepCount > 0 ? 500 - stepCount : 0), canvas.activeFont);
                drawStatRow(g, 10, 130, 280, 20, canvas.texts[StringIds.textIds[37]], "" + alarmCount,   "" + (200 - alarmCount * 10 > 0 ? 200 - alarmCount * 10 : 0), canvas.activeFont);
                drawStatRow(g, 10, 150, 280, 20, canvas.texts[StringIds.textIds[38]], "" + killCount, "" + (killCount * 10), canvas.activeFont);
                drawStatRow(g, 10, 170, 280, 20, canvas.texts[StringIds.textIds[26]], "" + skillCount,    "" + (300 - skillCount * 10 > 0 ? 300 - skillCount * 10 : 0), canvas.activeFont);
                canvas.drawScrollingText(g, canvas.texts[StringIds.textIds[65]] + "     " + bonusScore, canvas.whiteFont, 10, 190, 10, 190, 300, 20, true);
                clipToScreen(g);
                canvas.drawNavButtons(g, 0, true, true);
                return;

            case 10:
                textWidth = 300;
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                // Keeps the text before the "VERSION:" marker, inserts "VERSION: " and Main.about,
                // and drops the 14 characters starting at the marker. texts[33] must contain the
                // marker with at least 14 characters from it onward, or substring throws.
                String text = canvas.texts[33].substring(0, canvas.texts[33].indexOf("VERSION:")) + "VERSION: " + Main.about + canvas.texts[33].substring(canvas.texts[33].indexOf("VERSION:") + 14, canvas.texts[33].length());
                g.setColor(0);
                g.fillRect(0, 34, 320, 240);
                g.drawImage(finishedImage, 160, 10, 17);
                // The text is clipped to a box starting 4 pixels under the image and drawn
                // scrollOffsetY lower. That value shrinks by one each frame, so the text scrolls
                // up.
                canvas.activeFont.setClip(textX, 10 + finishedImage.getHeight() + 4, textWidth, textHeight);
                canvas.activeFont.drawWrapped(g, text, textX, 10 + finishedImage.getHeight() + 4 + scrollOffsetY, textWidth, 1000, 17);
                scrollOffsetY--;
                canvas.activeFont.setClip(0, 0, 320, 240);
                clipToScreen(g);
                canvas.drawNavButtons(g, 0, true, false);
                // After a confirm press the fade runs. When drawFade reports it finished, state 11
                // shows the logo and pressCount is cleared for the next visit.
                if(pressCount > 0 && canvas.drawFade(g, 0, 0, 320, 240))
                {
                    setState(11);
                    pressCount = 0;
                    return;
                }
                break;

            case 11:
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.drawImage(canvas.logoImage, 160, 120, 3);
                // When this fade reports done, the scene returns to canvas screen 3, with the menu
                // cursor and the canvas menu scroll reset.
                if(canvas.drawFade(g, 0, 0, 320, 240))
                {
                    resumePhase(true);
                    canvas.screenState = 3;
                    menuCursor = 0;
                    canvas.menuScrollIndex = 0;
                    setState(0);
                    return;
                }
                break;

            case 12:
                clipToScreen(g);
                canvas.drawBackground(g);
                // Draws the reward text between two fixed lines from the string table.
                canvas.activeFont.drawString(g, canvas.texts[StringIds.textIds[89]], 160, 120, 3);
                canvas.activeFont.drawString(g, achievementName, 160, 140, 3);
                canvas.activeFont.drawString(g, canvas.texts[StringIds.textIds[90]], 160, 170, 3);
                canvas.drawNavButtons(g, 0, true, false);
                return;

            default:
                break;
        }
    }
    // ── drawPanel ─────────────────────────────────────────────────────────────
    public static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        // The panel is shifted one pixel right and always fills 315 pixels inside a 317-pixel
        // border, whatever w is; h sets only the height. Example at x 0 and h 136: the fill covers
        // x 2..316 and the light outer frame spans x 1..318.
        x++;
        clipToScreen(g);
        g.setColor(0x10202A);
        g.fillRect(x + 1, y + 1, 315, h - 2);
        g.setColor(0x6F6F6F);
        g.drawRect(x + 1, y + 1, 315, h - 2);
        g.setColor(0xDBDBDB);
        g.drawRect(x, y, 317, h);
    }
    // ── drawMenuItems ─────────────────────────────────────────────────────────
    private static void drawMenuItems(Graphics g, int baseY, String[] labels)
    {
        // Rows are 18 pixels apart, starting 4 below baseY. Under each label, a mirrored copy of
        // the line image (transform 2 is Sprite.TRANS_MIRROR) starts 10 pixels further left per
        // row. Example: row 2 starts at x -50 and y baseY + 52.
        baseY += 4;
        for(int i = 0; i < labels.length; i++)
        {
            g.drawRegion(
                GameCanvas.lineImage,
                0, 0,
                GameCanvas.lineImage.getWidth(),
                GameCanvas.lineImage.getHeight(),
                2, -30 - i * 10, baseY + (i + 1) * 18 - 6, 20
            );
            // The selected row is drawn in red, 2 pixels lower than the others.
            if(menuCursor != i)
                GameCanvas.whiteFont.drawString(g, labels[i], 2, baseY + i * 18, 20);
            else
                GameCanvas.redFont.drawString(g, labels[i], 2, baseY + i * 18 + 2, 20);
        }
    }
    // ── drawObject ────────────────────────────────────────────────────────────
    private void drawObject(Graphics g, int x, int y, int objectIndex, int vx, int vy, int vw, int vh)
    {
        // Objects without an image draw nothing. The image's top-left is the cell position minus
        // the object's anchors. It is culled unless it overlaps the view rectangle; otherwise it
        // is drawn clipped to that rectangle, and the full-screen clip is restored afterwards.
        if(objectImages[objectIndex] == null)
            return;
        int imgW = objectImages[objectIndex].getWidth();
        int imgH = objectImages[objectIndex].getHeight();
        if(x - objectAnchorX[objectIndex] > vx + vw || x - objectAnchorX[objectIndex] < vx - imgW)
            return;
        if(y - objectAnchorY[objectIndex] > vy + vh || y - objectAnchorY[objectIndex] < vy - imgH)
            return;
        g.setClip(vx, vy, vw, vh);
        if(objectIndex >= 0)
        {
            switch (objectSpriteKind[objectIndex])
            {
                case 1: // image sprite
                    g.drawImage(objectImages[objectIndex], x - objectAnchorX[objectIndex], y - objectAnchorY[objectIndex], 0);
                    spriteDrawCount++;
                    break;
                default:
                    break;
            }
        }
        clipToScreen(g);
    }
    // ── drawWrapped ───────────────────────────────────────────────────────────
    public final void drawWrapped()
    {
        // Repaints the parts of mapBuffer that scrolling has exposed. wrapRight and wrapLeft
        // repaint a band one tile high across the buffer, at the seam row or the row above it.
        // wrapBottom and wrapTop repaint a band one tile wide down the buffer, at the seam column
        // or the one to its left. Each band is drawn in two pieces split at the seam, with the far
        // piece shifted by the buffer size so the content wraps. The right and bottom branches use
        // the wrapWidth and wrapHeight left by the last paint.
        int areaX = 0, areaY = 0, areaW = 0, areaH = 0;
        int shiftX = 0, shiftY = 0;

        if(wrapRight)
        {
            areaX = viewCenterX;
            areaY = viewCenterY;
            areaW = wrapWidth - viewCenterX;
            areaH = tileHeight;
            shiftX = viewCenterX - scrollX;
            shiftY = viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, shiftY);

            areaX = 0;
            areaY = viewCenterY;
            areaW = viewCenterX;
            areaH = tileHeight;
            shiftX = wrapWidth - viewCenterX + scrollX;
            shiftY = viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, shiftY);
            wrapRight = false;
        }
        if(wrapBottom)
        {
            areaX = viewCenterX;
            areaY = viewCenterY;
            areaW = tileWidth;
            areaH = wrapHeight - viewCenterY;
            shiftX = viewCenterX;
            shiftY = viewCenterY - scrollY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, shiftY);

            areaX = viewCenterX;
            areaY = 0;
            areaW = tileWidth;
            areaH = viewCenterY;
            shiftX = viewCenterX;
            shiftY = wrapHeight - viewCenterY + scrollY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, -shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, -shiftY);
            wrapBottom = false;
        }
        if(wrapLeft)
        {
            wrapWidth = mapBuffer.getWidth();
            wrapHeight = mapBuffer.getHeight();
            areaX = 0;
            areaY = viewCenterY - tileHeight;
            areaW = viewCenterX;
            areaH = tileHeight;
            shiftX = wrapWidth - viewCenterX + scrollX;
            shiftY = wrapHeight - viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, -shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, -shiftY);

            areaX = viewCenterX;
            areaY = viewCenterY - tileHeight;
            areaW = wrapWidth - viewCenterX;
            areaH = tileHeight;
            shiftX = viewCenterX - scrollX;
            shiftY = wrapHeight - viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, -shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, -shiftY);
            wrapLeft = false;
        }
        if(wrapTop)
        {
            wrapWidth = mapBuffer.getWidth();
            wrapHeight = mapBuffer.getHeight();
            areaX = viewCenterX - tileWidth;
            areaY = 0;
            areaW = tileWidth;
            areaH = viewCenterY;
            shiftX = wrapWidth - viewCenterX;
            shiftY = wrapHeight - viewCenterY + scrollY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, -shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, -shiftY);

            areaX = viewCenterX - tileWidth;
            areaY = viewCenterY;
            areaW = tileWidth;
            areaH = wrapHeight - viewCenterY;
            shiftX = wrapWidth - viewCenterX;
            shiftY = viewCenterY - scrollY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, shiftY);
            wrapTop = false;
        }
    }
    // ── drawTiles ─────────────────────────────────────────────────────────────
    private void drawTiles(Graphics g, int vx, int vy, int vw, int vh, int oxOffset, int oyOffset)
    {
        // Clears the area, then walks the map from the last column to the first and, within each
        // column, from row 0 downward. Cell (col, row) lands at mapOffset + tileToScreen(col + 1,
        // row) plus the shift. Example with 32x16 tiles, a 10-wide map and no offsets: col 9 row 0
        // lands at (160, 0), col 9 row 1 at (176, 8) and col 8 row 0 at (144, 8).
        g.setColor(0x051518);
        g.fillRect(vx, vy, vw, vh);
        int baseX = mapOffsetX + tileToScreenX(mapWidth, 0) + oxOffset;
        int baseY = mapOffsetY + tileToScreenY(mapWidth, 0) + oyOffset;
        int halfW = tileWidth >> 1;
        int halfH = tileHeight >> 1;
        int curX = baseX;
        int curY = baseY;
        for(int col = mapWidth - 1; col > -1; col--)
        {
            int drawX = curX;
            int drawY = curY;
            for(int row = 0; row < mapHeight; row++)
            {
                byte tileIdx;
                if((tileIdx = tileIdGrid[row][col]) >= 0)
                {
                    // Tiles outside the area are skipped, but the walk still advances to the next
                    // cell position.
                    if(drawX + tileWidth < vx || drawX > vx + vw
                            || drawY > vy + vh || drawY + tileHeight < vy)
                    {
                        drawX += halfW;
                        drawY += halfH;
                        continue;
                    }
                    g.setClip(vx, vy, vw, vh);
                    // Tile ids beyond tileImageIndex, and image indices beyond tileImages, draw
                    // nothing.
                    if(tileIdx < tileImageIndex.length)
                    {
                        byte imgIndex = tileImageIndex[tileIdx];
                        if(useTileImages)
                        {
                            if(imgIndex < tileImages.length)
                                g.drawImage(tileImages[imgIndex], drawX, drawY, 20);
                        }
                        else
                        {
                            g.setClip(drawX, drawY, tileWidth, tileHeight);
                            clipToScreen(g);
                        }
                    }
                }
                drawX += halfW;
                drawY += halfH;
            }
            curX -= halfW;
            curY += halfH;
        }
        clipToScreen(g);
    }
    // ── setCellTile ───────────────────────────────────────────────────────────
    public final void setCellTile(int x, int y, int flags)
    {
        // The arguments go to setCellFlags swapped and unshifted, so x is a fog column and y a fog
        // row, not map cells.
        setCellFlags(y, x, flags);
    }
    // ── clipToScreen ──────────────────────────────────────────────────────────
    public static void clipToScreen(Graphics g)
    {
        // The clip is 32 pixels wider and 16 pixels taller than the logical screen.
        g.setClip(0, 0, GameCanvas.logicalWidth + 32, GameCanvas.logicalHeight + 16);
    }
    // ── computeLine ───────────────────────────────────────────────────────────
    public static Vector computeLine(int x1, int y1, int x2, int y2)
    {
        // Walks from (x2, y2) to (x1, y1) one cell per step, moving x first and y only once x
        // matches. The list therefore runs from the second point to the first in an L shape and
        // holds both ends. Example from (0,0) to (2,1): (2,1), (1,1), (0,1), (0,0). Coordinates
        // are cast to bytes.
        Vector result = new Vector();
        result.addElement(new byte[] { (byte)x2, (byte)y2 });
        while(x1 != x2 || y1 != y2)
        {
            if(x1 > x2)
                x2++;
            else if(x1 < x2)
                x2--;
            else if(y1 > y2)
                y2++;
            else if(y1 < y2)
                y2--;
            result.addElement(new byte[] { (byte)x2, (byte)y2 });
        }
        return result;
    }
    // ── findPath ──────────────────────────────────────────────────────────────
    public final Vector findPath(int startX, int startY, int goalX, int goalY)
    {
        // A* over four-way moves with unit step cost and Manhattan estimates. Returns null when
        // start equals goal or when no path exists. Otherwise the list begins at the goal and
        // follows parents back, leaving out the start. Example on an open map from (0,0) to (2,0):
        // the search adds (2,0) while expanding (1,0) and returns [(2,0), (1,0)].
        this.startX = (byte)startX;
        this.startY = (byte)startY;
        this.goalX = (byte)goalX;
        this.goalY = (byte)goalY;
        if(startX == goalX && startY == goalY)
            return null;

        pathFailed = false;
        searching = false;
        openCount = 0;
        closedCount = 0;
        openList.removeAllElements();
        closedList.removeAllElements();

        for(int x = 0; x < mapWidth; x++)
            for(int y = 0; y < mapHeight; y++)
            {
                tileCosts[x][y] = 0;
                for(int i = 0; i < 5; i++)
                    pathNodes[x][y][i] = 0;
            }
        // Every cell starts as its own parent, with its Manhattan distances to start and goal and
        // a step cost of 1. These costs are bytes, so distances over 127 wrap.
        for(int y = 0; y < mapHeight; y++)
            for(int x = 0; x < mapWidth; x++)
            {
                pathNodes[x][y][0] = (byte)x;
                pathNodes[x][y][1] = (byte)y;
                pathNodes[x][y][2] = (byte)(Math.abs(y - this.startY) + Math.abs(x - this.startX));
                pathNodes[x][y][3] = (byte)(Math.abs(y - this.goalY) + Math.abs(x - this.goalX));
                pathNodes[x][y][4] = 1;
                tileCosts[x][y] = pathNodes[x][y][2] + pathNodes[x][y][3];
            }

        // The start is closed with cost 0, and each of its free neighbours is opened with the
        // start as parent.
        pathNodes[this.startX][this.startY][2] = 0;
        addClosed(this.startX, this.startY);
        byte[] dx = { 1, -1, 0, 0 };
        byte[] dy = { 0, 0, 1, -1 };

        for(int i = 0; i < 4; i++)
        {
            if(!isBlockedForPath((byte)(this.startX + dx[i]), (byte)(this.startY + dy[i]), true))
            {
                addOpen((byte)(this.startX + dx[i]), (byte)(this.startY + dy[i]));
                setParent((byte)(this.startX + dx[i]), (byte)(this.startY + dy[i]), this.startX, this.startY);
                updatePathCost((byte)(this.startX + dx[i]), (byte)(this.startY + dy[i]));
            }
        }

        // Checked after seeding, so a blocked goal next to the start is not among the first open
        // nodes.
        goalBlocked = isBlockedForPath(this.goalX, this.goalY, true);
        searching = true;

        search:
        while(searching)
        {
            if(openList.size() == 0)
            {
                searching = false;
                pathFailed = true;
                continue;
            }

            // Linear scan for the lowest total cost; on ties the earliest entry wins.
            int lowestIdx = 0;
            byte[] best = (byte[])openList.elementAt(0);
            int lowest = tileCosts[best[0]][best[1]];

            for(int i = 0; i < openCount; i++)
            {
                best = (byte[])openList.elementAt(i);
                if(lowest > tileCosts[best[0]][best[1]])
                {
                    lowest = tileCosts[best[0]][best[1]];
                    lowestIdx = i;
                }
            }

            byte[] currentNode = (byte[])openList.elementAt(lowestIdx);
            byte curX = currentNode[0];
            byte curY = currentNode[1];
            addClosed(curX, curY);
            // A goal taken from the open list ends the search, even with no neighbour left to add.
            if(curX == this.goalX && curY == this.goalY)
            {
                searching = false;
                continue search;
            }

            // Removes the current node from the open list now that it is closed.
            for(int i = 0; i < openCount; i++)
            {
                byte[] node = (byte[])openList.elementAt(i);
                if(node[0] == curX && node[1] == curY)
                {
                    openList.removeElementAt(i);
                    openCount--;
                    break;
                }
            }

            byte[] dxs = { 1, -1, 0, 0 };
            byte[] dys = { 0, 0, 1, -1 };

            for(int i = 0; i < 4; i++)
            {
                // a blocked goal cell is still accepted as the final step
                if(isBlockedForPath((byte)(curX + dxs[i]), (byte)(curY + dys[i]), true) && (!goalBlocked || curX + dxs[i] != this.goalX || curY + dys[i] != this.goalY))
                    continue;

                boolean inClosed = false;
                byte nx = (byte)(curX + dxs[i]);
                byte ny = (byte)(curY + dys[i]);
                byte[] node = null;

                // Closed cells are ignored.
                for(int j = 0; j < closedCount; j++)
                {
                    node = (byte[])closedList.elementAt(j);
                    if(node[0] != nx || node[1] != ny)
                        continue;
                    inClosed = true;
                    break;
                }

                if(!inClosed)
                {
                    boolean inOpen = false;

                    for(int j = 0; j < openCount; j++)
                    {
                        node = (byte[])openList.elementAt(j);
                        if(node[0] == nx && node[1] == ny)
                        {
                            inOpen = true;
                            break;
                        }
                    }

                    if(inOpen)
                    {
                        // An open neighbour is re-parented only when reaching it through the
                        // current cell costs less than the cost it already has.
                        if(pathNodes[curX + dxs[i]][curY + dys[i]][2] <= pathCost(curX, curY) + pathNodes[curX + dxs[i]][curY + dys[i]][4])
                            continue;
                        setParent((byte)(curX + dxs[i]), (byte)(curY + dys[i]), curX, curY);
                    }
                    else
                    {
                        addOpen((byte)(curX + dxs[i]), (byte)(curY + dys[i]));
                        setParent((byte)(curX + dxs[i]), (byte)(curY + dys[i]), curX, curY);

                        // The search stops as soon as the goal is first opened, without waiting
                        // for it to become the cheapest node.
                        if(curX + dxs[i] == this.goalX && curY + dys[i] == this.goalY)
                        {
                            searching = false;
                            continue search;
                        }
                    }
                    updatePathCost((byte)(curX + dxs[i]), (byte)(curY + dys[i]));
                }
            }
        }

        Vector path = new Vector();
        if(!pathFailed)
        {
            path.addElement(new byte[] { this.goalX, this.goalY });
            byte px = pathNodes[this.goalX][this.goalY][0];
            byte py = pathNodes[this.goalX][this.goalY][1];
            // If the goal's parent is the start, the loop breaks at once and the path holds the
            // goal alone.
            do
            {
                if(px == this.startX && py == this.startY)
                    break;
                byte[] step = new byte[2];
                step[0] = px;
                step[1] = py;
                if(!goalBlocked || px != this.goalX || py != this.goalY)
                    path.addElement(step);
                px = pathNodes[step[0]][step[1]][0];
                py = pathNodes[step[0]][step[1]][1];
            } while(px != this.startX || py != this.startY);
        }
        else
            return null;
        return path;
    }

    private void addOpen(byte x, byte y)
    {
        // openCount is kept equal to openList.size(), and the search loops use it as their bound.
        byte[] entry = new byte[] { x, y };
        openList.addElement(entry);
        openCount++;
    }

    private void addClosed(byte x, byte y)
    {
        byte[] entry = new byte[] { x, y };
        closedList.addElement(entry);
        closedCount++;
    }

    private void setParent(byte x, byte y, byte px, byte py)
    {
        pathNodes[x][y][0] = px;
        pathNodes[x][y][1] = py;
    }

    private byte pathCost(byte x, byte y)
    {
        // Cost of the cell through its current parent: the parent's start cost plus this cell's
        // step cost, which findPath sets to 1.
        return (byte)(pathNodes[pathNodes[x][y][0]][pathNodes[x][y][1]][2] + pathNodes[x][y][4]);
    }

    private void updatePathCost(byte x, byte y)
    {
        // Recomputes the start cost through the parent, the Manhattan distance to the goal, and
        // their sum, which is used for node selection.
        pathNodes[x][y][2] = pathCost(x, y);
        pathNodes[x][y][3] = (byte)(Math.abs(x - this.goalX) + Math.abs(y - this.goalY));
        tileCosts[x][y] = pathNodes[x][y][2] + pathNodes[x][y][3];
    }

    private boolean isBlockedForPath(int x, int y, boolean flag)
    {
        // Off-map and blocked cells block. A unit on the cell blocks when isSolid says so, except
        // a kind 25 unit, which the search walks through.
        if(y < 0 || x < 0 || y >= mapHeight || x >= mapWidth)
            return true;
        if(blockedGrid[y][x])
            return true;
        byte unitIdx;
        Unit unit;
        if((unitIdx = unitIndexGrid[y][x]) != -128 && (unit = getUnit(unitIdx)) != null && unit.state != 25)
            return isSolid(unit);
        return false;
    }

    public final boolean isBlockedAt(int x, int y, boolean flag)
    {
        // Unlike the path check, a kind 3 unit never blocks here, while a kind 25 unit is judged
        // by isSolid.
        if(y < 0 || x < 0 || y >= mapHeight || x >= mapWidth)
            return true;
        if(blockedGrid[y][x])
            return true;
        byte unitIdx;
        Unit unit;
        if((unitIdx = unitIndexGrid[y][x]) != -128 && (unit = getUnit(unitIdx)) != null)
        {
            if(unit.state == 3)
                return false;
            return isSolid(unit);
        }
        return false;
    }

    private static boolean isSolid(Unit unit)
    {
        if(unit != null)
        {
            // Units with action 6 never count as solid.
            if(unit.action != 6 && unit.solid)
                return true;
            return false;
        }
        return false;
    }

    public final void setTileId(int x, int y, byte tileId)
    {
        // tileId must index tileBlocks, so it cannot be negative. The unit standing on the cell
        // is notified. The fog block then gets value 1 when the tile blocks, or is cleared
        // entirely otherwise, which also removes any value 4 from tileFlagsA.
        tileIdGrid[y][x] = tileId;
        Unit unit;
        if((unit = getUnitAt(x, y)) != null)
            unit.remove();
        setBlocked(x, y, tileBlocks[tileId]);
        if(tileBlocks[tileId])
            setCellFlags(y << 2, x << 2, 1);
        else
            setCellFlags(y << 2, x << 2, -1);
    }

    public final void setObjectIndex(int x, int y, byte objectIndex)
    {
        objectIndexGrid[y][x] = objectIndex;
        // -128 removes the object marker, unblocks the cell and clears its fog block; any other
        // value stamps that object's footprint.
        if(objectIndex != -128)
            stampObject(x, y, objectIndex);
        else
        {
            setBlocked(x, y, false);
            setCellFlags(y << 2, x << 2, -1);
        }
    }

    private void setBlocked(int x, int y, boolean flag) { blockedGrid[y][x] = flag; }

    public static final byte[] readBytes(DataInputStream stream, int length) throws IOException
    {
        // readFully throws EOFException if the stream ends early, so a short file fails the whole
        // load. A negative length throws before anything is read.
        byte[] buffer = new byte[length];
        stream.readFully(buffer, 0, length);
        return buffer;
    }
    // ── paint ─────────────────────────────────────────────────────────────────
    public final void paint(Graphics g)
    {
        // Draws nothing in state 10, where render paints the whole screen.
        if(state == 10)
            return;

        spriteDrawCount = 0;
        // Turns the remaining shake count into this frame's vertical offset and counts it down.
        if(shakeTicks > 0)
        {
            int amp = shakeTicks;
            if((shakeTicks & 1) != 0)
                amp = -amp;
            shakeOffset = amp;
            shakeTicks--;
        }
        else
            shakeOffset = 0;

        g.setColor(0x051518);
        g.fillRect(0, 0, canvas.logicalWidth, canvas.logicalWidth);

        // A full redraw fills the buffer in four quadrants split at the seam. Left and top
        // quadrants are shifted back by the buffer size minus the seam, and right and bottom ones
        // forward by the seam. A map pixel at x is thus stored at (x + viewCenterX) modulo the
        // buffer width, and likewise for y. Example with width 320 and seam 160: map x 0 lands at
        // 160, and map x 200 at 40.
        if(!bufferReady)
        {
            wrapWidth = mapBuffer.getWidth();
            wrapHeight = mapBuffer.getHeight();
            bufferGraphics.setColor(0x051518);
            bufferGraphics.fillRect(0, 0, wrapWidth, wrapHeight);
            int areaX = 0;
            int areaY = 0;
            int areaW = viewCenterX;
            int areaH = viewCenterY;
            int shiftX = wrapWidth - viewCenterX;
            int shiftY = wrapHeight - viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, -shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, -shiftY);

            areaX = 0;
            areaY = viewCenterY;
            areaW = viewCenterX;
            areaH = wrapHeight - viewCenterY;
            shiftX = wrapWidth - viewCenterX;
            shiftY = viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, -shiftX, shiftY);

            areaX = viewCenterX;
            areaY = 0;
            areaW = wrapWidth - viewCenterX;
            areaH = viewCenterY;
            shiftX = viewCenterX;
            shiftY = wrapHeight - viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, -shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, -shiftY);

            areaX = viewCenterX;
            areaY = viewCenterY;
            areaW = wrapWidth - viewCenterX;
            areaH = wrapHeight - viewCenterY;
            shiftX = viewCenterX;
            shiftY = viewCenterY;
            drawTiles(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, shiftY);
            drawObjectLayer(bufferGraphics, areaX, areaY, areaW, areaH, shiftX, shiftY);
            bufferReady = true;
        }

        g.setColor(0x051518);
        g.fillRect(0, 0, canvas.logicalWidth, canvas.logicalHeight);
        wrapWidth = mapBuffer.getWidth();
        wrapHeight = mapBuffer.getHeight();

        // the wrapped map buffer is blitted in four pieces
        int viewX = -viewCenterX + scrollX - viewOffsetX;
        int viewY = -viewCenterY + scrollY - viewOffsetY;
        int vw = wrapWidth - viewCenterX + scrollX;
        int vh = wrapHeight - viewCenterY + scrollY;
        g.setClip(0, shakeOffset, vw, vh);
        g.setColor(0xAAAAAA);
        g.fillRect(0, shakeOffset, vw, vh);
        g.drawImage(mapBuffer, viewX, viewY + shakeOffset, 0);

        int dx = wrapWidth - viewCenterX + scrollX - viewOffsetX;
        int dy = -viewCenterY + scrollY - viewOffsetY;
        int clipW = viewCenterX + scrollX + tileWidth;
        vh = wrapHeight - viewCenterY + scrollY;
        g.setClip(dx, shakeOffset, clipW, vh);
        g.setColor(0xFFFF00);
        g.fillRect(dx, shakeOffset, viewCenterX + scrollX, vh);
        g.drawImage(mapBuffer, dx, dy + shakeOffset, 0);

        dx = wrapWidth - viewCenterX + scrollX - viewOffsetX;
        dy = wrapHeight - viewCenterY + scrollY - viewOffsetY;
        clipW = viewCenterX + scrollX + tileWidth;
        vh = viewCenterY + scrollY;
        g.setClip(dx, dy + shakeOffset, clipW, vh);
        g.drawImage(mapBuffer, dx, dy + shakeOffset, 0);

        dx = -viewCenterX + scrollX - viewOffsetX;
        dy = wrapHeight - viewCenterY + scrollY - viewOffsetY;
        clipW = wrapWidth - viewCenterX + scrollX;
        vh = viewCenterY + scrollY;
        g.setClip(0, dy + shakeOffset, clipW, vh);
        g.drawImage(mapBuffer, dx, dy + shakeOffset, 0);

        // ── draw items/tiles ──────────────────────────────────────────────────
        for(int i = 0; i < units.length; i++)
        {
            // Kinds 6 and 14, kind 9 with action 14, and kind 3 units that are active with
            // delay -1 are drawn first, under everything else. updateDrawList leaves out
            // exactly these units, so none is drawn twice.
            if(isOnScreen(units[i]) && (units[i].state == 6
                    || units[i].state == 14
                    || (units[i].state == 9 && units[i].action == 14)
                    || (units[i].state == 3 && !units[i].walkable && units[i].delay == -1)))
                drawUnit(g, units[i], 11, 1);
        }
        // The boss shadow goes under all units in the sorted list.
        if(hasBoss)
            boss.shadowSprite.drawFrame(g, boss.screenX + boss.offsetX, boss.screenY + 4 + boss.offsetY);
        // Each entry is cleared once handled, whether it was drawn or skipped.
        for(int i = 0; i < drawList.length; i++)
        {
            if(drawList[i] == null || GameCanvas.player == null)
                continue;
            if(drawList[i] != null)
            {
                // The overlay is drawn once per frame: either at the first listed unit below
                // pixelY + 40, or after the list. bossDrawn is cleared at the end of paint.
                if(hasBoss && drawList[i].offsetY + mapOffsetY > boss.pixelY + 40 && !bossDrawn && boss.state != 15)
                {
                    bossDrawn = true;
                    boss.render(g);
                }
                // A kind 0 unit on the player's tile is skipped while the player is holding or in
                // action 3 and not escorted. In that case the block after the loop draws the
                // player on top instead.
                if(GameCanvas.player != null
                        && GameCanvas.player.tileX == drawList[i].tileX
                        && GameCanvas.player.tileY == drawList[i].tileY
                        && (GameCanvas.player.holding || GameCanvas.player.action == 3)
                        && !GameCanvas.player.escorted && drawList[i].state == 0)
                    continue;
                drawUnit(g, drawList[i], 11, 1);
            }
            drawList[i] = null;
        }

        // In the same case, the player is drawn after all listed units. Then come neighbouring
        // units of kinds 29, 26, 2 and 16 in the column to the player's left (rows y to y + 2) and
        // in the cell below it, so those units overlap the player.
        if((GameCanvas.player.holding || GameCanvas.player.action == 3) && !GameCanvas.player.escorted)
        {
            drawUnit(g, GameCanvas.player, 11, 1);
            Unit neighbor;
            if((neighbor = getUnitAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY)) != null
                    && (neighbor.state == 29 || neighbor.state == 26 || neighbor.state == 2 || neighbor.state == 16))
                drawUnit(g, neighbor, 11, 1);
            if((neighbor = getUnitAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY + 1)) != null
                    && (neighbor.state == 29 || neighbor.state == 26 || neighbor.state == 2 || neighbor.state == 16))
                drawUnit(g, neighbor, 11, 1);
            if((neighbor = getUnitAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY + 2)) != null
                    && (neighbor.state == 29 || neighbor.state == 26 || neighbor.state == 2 || neighbor.state == 16))
                drawUnit(g, neighbor, 11, 1);
            if((GameCanvas.player.action == 3 || GameCanvas.player.holding)
                    && (neighbor = getUnitAt(GameCanvas.player.tileX, GameCanvas.player.tileY + 1)) != null
                    && (neighbor.state == 29 || neighbor.state == 26 || neighbor.state == 2 || neighbor.state == 16))
                drawUnit(g, neighbor, 11, 1);
        }

        // Left empty for the next frame. updateDrawList must refill it before the next paint, or
        // no listed units are drawn.
        drawList = new Unit[100];
        clipToScreen(g);

        // State icons, the change arrow and the blinking close icons appear only while the player
        // is visible and has no partner, no canvas menu is open, auto play is off and state 8 is
        // not showing.
        if(!GameCanvas.player.hidden && GameCanvas.player.partner == null
                && !canvas.menuOpen && !autoPlay && state != 8)
        {
            // mode 0 to 2 picks the order of the three state icons. Any other value draws none.
            switch (GameCanvas.player.mode)
            {
                case 0:
                    g.drawImage(iceStateIcon,    5,  5,  20);
                    g.drawImage(fireStateIcon,  13, 11,  20);
                    g.drawImage(normalIcon,      21, 17, 20);
                    break;
                case 1:
                    g.drawImage(iceStateIcon,    5,  5,  20);
                    g.drawImage(normalIcon,      13, 11, 20);
                    g.drawImage(fireStateIcon,  21, 17, 20);
                    break;
                case 2:
                    g.drawImage(normalIcon,      5,  5,  20);
                    g.drawImage(fireStateIcon,  13, 11,  20);
                    g.drawImage(iceStateIcon,    21, 17, 20);
                    break;
                default:
                    break;
            }
            g.drawImage(changeArrowIcon, 5, iceStateIcon.getHeight() + 5, 20);
            if(blinkTicks > 0)
                blinkTicks--;
            if(blinkTicks % 2 != 0)
            {
                g.drawImage(closeIcon, 10, 10, 20);
                // The second copy is mirrored (transform 2) and placed just right of the first.
                g.drawRegion(
                    closeIcon,
                    0, 0,
                    closeIcon.getWidth(), closeIcon.getHeight(),
                    2,
                    10 + closeIcon.getWidth(), 10, 20
                );
            }
        }
        // The boss is drawn on top here when it is in state 15 or when no listed unit triggered
        // it.
        if(hasBoss && (boss.state == 15 || !bossDrawn))
            boss.render(g);
        if(hasBoss && !autoPlay)
        {
            Clock.drawBossHealth(g);
            Clock.drawCannonPower(g);
        }
        // Auto play shows Clock.frameCount right-aligned at the top right; the boss bars are shown
        // only without auto play.
        if(autoPlay)
        {
            canvas.redFont.drawString(g, canvas.texts[StringIds.textIds[65]] + ":", 260, 20, 24);
            canvas.redFont.drawString(g, "" + Clock.frameCount, 315, 20, 24);
        }
        if(letterboxHeight > 0)
        {
            // Draws bars letterboxHeight high at the top and bottom, with a grey line on each inner
            // edge. A height of 30 covers 0..30 and 210..240.
            int bottomY = 240 - letterboxHeight;
            g.setColor(0);
            g.fillRect(0, 0, 320, letterboxHeight);
            g.fillRect(0, bottomY, 320, letterboxHeight);
            g.setColor(0x666666);
            g.drawLine(0, letterboxHeight, 320, letterboxHeight);
            g.drawLine(0, bottomY, 320, bottomY);
        }
        bossDrawn = false;
    }
    // ── updateDrawList ────────────────────────────────────────────────────────
    public final void updateDrawList(boolean sortNeeded)
    {
        // Picks on-screen units for the sorted pass, appends every boss shot, trims the list to
        // its count and, when asked, orders it back to front. The working array holds 100 entries,
        // which limits on-screen units plus shots per call.
        drawList = new Unit[100];
        int count = 0;
        if(units != null)
        {
            for(int i = 0; i < units.length; i++)
            {
                // Leaves out the units paint draws in its first pass. Kind 100 is also left out
                // here, because spawned units are appended from Clock.shots instead.
                if(units[i] != null && isOnScreen(units[i])
                        && units[i].state != 6
                        && units[i].state != 14
                        && (units[i].state != 3 || (units[i].state == 3 && units[i].delay != -1))
                        && units[i].state != 100
                        && (units[i].state != 9 || units[i].action != 14))
                {
                    drawList[count] = units[i];
                    count++;
                }
            }
            if(hasBoss)
                for(int i = 0; i < Clock.shots.length; i++)
                {
                    drawList[count] = Clock.shots[i];
                    count++;
                }
            Unit[] trimmed = new Unit[count];
            for(int i = 0; i < trimmed.length; i++)
                trimmed[i] = drawList[i];
            drawList = trimmed;
            if(sortNeeded)
            {
                Unit[] result = new Unit[drawList.length];
                for(int i = 0; i < drawList.length; i++)
                {
                    // rank counts the units drawn before this one: lower offsetY comes first, and
                    // at equal offsetY the larger offsetX comes first. Example with offsetY/offsetX of
                    // A 50/10, B 30/0 and C 50/20: the order is B, C, A.
                    int rank = 0;
                    for(int j = 0; j < drawList.length; j++)
                        if(i != j && (drawList[i].offsetY > drawList[j].offsetY
                                || (drawList[i].offsetY == drawList[j].offsetY
                                && drawList[i].offsetX < drawList[j].offsetX)))
                            rank++;
                    // Units with equal offsets share a rank. The later one moves to rank + 1, or
                    // to rank + 2 when rank + 1 already holds a unit of another kind. Slots no
                    // unit takes stay null, which paint skips.
                    if(result[rank] == null)
                        result[rank] = drawList[i];
                    else if(result[rank].state != drawList[i].state)
                    {
                        if(result[rank + 1] != null && result[rank + 1].state != drawList[i].state)
                            result[rank + 2] = drawList[i];
                        else
                            result[rank + 1] = drawList[i];
                    }
                }
                drawList = result;
            }
        }
    }
    // ── isOnScreen ────────────────────────────────────────────────────────────
    private boolean isOnScreen(Unit unit)
    {
        if(unit != null)
        {
            // Tests a 40x60 box, whose top-left is 20 pixels left of and 50 above the unit's
            // screen point, against the 320x240 screen. Example: a screen x of -30 gives a box
            // from -50 to -10, which is off screen.
            int x = unit.offsetX + mapOffsetX + viewOffsetX;
            int y = unit.offsetY + mapOffsetY - viewOffsetY;
            x -= 20;
            y -= 50;
            if(x <= 320 && y <= 240 && x + 40 >= 0 && y + 60 >= 0)
                return true;
            return false;
        }
        return false;
    }
    // ── drawUnit ──────────────────────────────────────────────────────────────
    private void drawUnit(Graphics g, Unit unit, int x, int y)
    {
        // Screen point of the unit, using the same view offsets as isOnScreen plus fixed nudges of
        // 11 and 1.
        int ux = unit.offsetX + mapOffsetX + 11 + viewOffsetX;
        int uy = unit.offsetY + mapOffsetY + 1 - viewOffsetY;
        // The clip box for redrawn scenery is centred on that point, moved 10 pixels up and left,
        // and sized by the clipWidth and clipHeight that loadUnits gave the unit.
        int clipX = ux - unit.clipWidth / 2 - 10;
        int clipY = uy - unit.clipHeight / 2 - 10;
        int clipW = unit.clipWidth;
        int clipH = unit.clipHeight;

        // Hidden units and units without a sprite are not drawn, and a kind 8 unit is drawn only
        // while toggled.
        if(unit.sprite != null && !unit.hidden
                && (unit.state != 8 || (unit.state == 8 && unit.toggled)))
        {
            byte tileObject = objectIndexGrid[unit.tileY][unit.tileX];
            byte offset = 0;
            // A kind 0 unit standing on an object cell is lowered by that object's depth offset.
            if(tileObject >= 0 && unit.state == 0)
                offset = objectDepthOffset[tileObject];

            unit.render(g, 0, ux - 10, uy + offset + shakeOffset);
            // Kind 7 units get no scenery redraw. For other kinds, objects on rows at or below the
            // unit's row and in columns at or left of its column are drawn again, clipped to the
            // unit's box, using the same walk as drawObjectLayer.
            if(unit.state != 7)
            {
                // redraw scene objects that lie in front of the unit
                clipToScreen(g);
                int tileHalfW = tileWidth / 2;
                int tileHalfH = tileHeight / 2;
                int drawX = mapOffsetX + tileToScreenX(mapWidth, 0) - 16;
                int drawY = mapOffsetY + tileToScreenY(mapWidth, 0) - 16;
                for(int col = mapWidth - 1; col > -1; col--)
                {
                    int rx = drawX;
                    int ry = drawY;
                    for(int row = 0; row < mapHeight; row++)
                    {
                        byte objVal;
                        if((objVal = objectIndexGrid[row][col]) != -128
                                && row >= unit.tileY && col <= unit.tileX)
                            drawObject(g, rx, ry, objVal, clipX, clipY, clipW, clipH);
                        rx += tileHalfW;
                        ry += tileHalfH;
                    }
                    drawX -= tileHalfW;
                    drawY += tileHalfH;
                }
            }
        }
        clipToScreen(g);
    }

    private void drawObjectLayer(Graphics g, int vx, int vy, int vw, int vh, int oxOffset, int oyOffset)
    {
        // Draws the scene objects in objectIndexGrid in the same column and row walk as drawTiles;
        // the fog grid is not read here.
        spriteDrawCount = 0;
        clipToScreen(g);
        int baseX = mapOffsetX + tileToScreenX(mapWidth, 0) + oxOffset;
        int baseY = mapOffsetY + tileToScreenY(mapWidth, 0) + oyOffset;
        int halfW = tileWidth / 2;
        int halfH = tileHeight / 2;
        int curX = baseX;
        int curY = baseY;
        for(int col = mapWidth - 1; col > -1; col--)
        {
            int drawX = curX;
            int drawY = curY;
            for(int row = 0; row < mapHeight; row++)
            {
                byte objVal;
                if((objVal = objectIndexGrid[row][col]) != -128)
                    drawObject(g, drawX, drawY, objVal, vx, vy, vw, vh);
                drawX += halfW;
                drawY += halfH;
            }
            curX -= halfW;
            curY += halfH;
        }
    }
    // ── reset ─────────────────────────────────────────────────────────────────
    public final void reset()
    {
        // Drops the role tables, map grids, tileset and object tables, the units and the boss.
        // Releases the HUD and end images from the cache and returns the menu state and most
        // counters to their start values. stepCount, scrollOffsetY and mapBuffer are not touched
        // here; the constructor zeroes stepCount.
        roleImageNames = null;
        roleDataNames = null;
        roleWalkable = null;
        roleFlyable = null;
        roleSolid = null;
        roleBlocking = null;
        roleVisible = null;
        roleDestructible = null;
        roleFlip = null;
        roleHidden = null;
        roleLocked = null;
        roleKinds = null;
        tileCosts = null;
        pathNodes = null;
        unitIndexGrid = null;
        tileIdGrid = null;
        objectIndexGrid = null;
        blockedGrid = null;
        units = null;
        useTileImages = true;
        tileImageIndex = null;
        tileBlocks = null;
        tileKinds = null;
        tileFlagsA = null;
        tileFlagsB = null;
        objectOffsetX = null;
        objectOffsetY = null;
        objectAnchorX = null;
        objectAnchorY = null;
        objectMasks = null;
        objectSpanWidth = null;
        objectSpanHeight = null;
        objectDepthOffset = null;
        objectSpriteKind = null;
        objectImages = null;
        hasBoss = false;
        bossDrawn = false;
        // The boss resets its own state, and Clock.frameCount is zeroed, only when a boss existed.
        if(boss != null)
        {
            Clock.frameCount = 0;
            boss.reset();
        }
        boss = null;
        // Release HUD image slots
        iceStateIcon = clearCachedImage("/res/ice_state.png");
        fireStateIcon = clearCachedImage("/res/fire_state.png");
        normalIcon = clearCachedImage("/res/normal.png");
        changeArrowIcon = clearCachedImage("/res/change_arrow.png");
        menuButtonImage = clearCachedImage("/res/menu_button.png");
        arrowLightIcon = clearCachedImage("/res/arrow_light.png");
        tipsImage = clearCachedImage("/res/tips.png");
        cardIcon = clearCachedImage("/res/card.png");
        closeIcon = clearCachedImage("/res/x.png");
        // Reset state variables
        state = 0;
        slidingOut = false;
        menuSlideY = 0;
        panelSlideY = 0;
        menuCursor = 0;
        menuBottomGap = 0;
        loopCount = 0L;
        alarmCount = 0;
        alarmRaised = false;
        skillCount = 0;
        killCount = 0;
        bonusScore = 0;
        SpriteAnimator.clearCache();

        // Releases the cached images of roles 0, 22 and 27, so the array needs at least 28 entries
        // here.
        if(roleImages != null)
        {
            roleImages[0] = clearCachedImage("/res/0.png");
            roleImages[22] = clearCachedImage("/res/22.png");
            roleImages[27] = clearCachedImage("/res/27.png");
        }
        roleImages = null;
        // Fresh search lists, since findPath only empties them.
        openList = null;
        closedList = null;
        openList = new Vector();
        closedList = new Vector();
        finishedImage = clearCachedImage("/res/finished.png");
        drawList = null;
        // Back to the initial 30-entry list.
        drawList = new Unit[30];
    }
    // ── resumePhase ───────────────────────────────────────────────────────────
    private void resumePhase(boolean useMusic)
    {
        // Puts the canvas in phase 3 and, when music is on and this call asks for it, loops track
        // 0.
        canvas.phase = 3;
        if(canvas.musicOn && useMusic)
            canvas.playSound(0, -1);
    }
}
