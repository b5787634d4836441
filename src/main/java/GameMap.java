/*
 * Holds one level's map, unit list and screen flow: the constructor reads per-type unit settings
 * from role.bin, loadTileset reads tile and decal metadata, loadMap builds the tile, decal,
 * blocking and sub-cell grids, and loadObjectFile creates the units. loadTileset has to run before
 * loadMap, because loadMap reads tileBlocks and tileRevealed and stamps decal footprints from the
 * sprite tables. Units live in the static objects array, which objectGrid indexes by tile, and
 * findPath, isBlocked and the draw methods all read it. Drawing goes through a wrapping off-screen
 * buffer, so centerView (which calls initBuffer) must run before renderScene. The menu, result and
 * credits screens run as a small state machine in which setState, handleInput and renderState
 * share static fields.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap {
    // per-type configuration read from role.bin
    public static String[] baseNames;
    /**
     * Indexed by unit type. readObjects builds "/res/" plus the dirNames entry plus ".dat" for the
     * animation data, and "/res/" plus the baseNames entry plus ".png" for the image.
     */
    public static String[] dirNames;
    /**
     * Each flag array is true where the matching byte in role.bin is zero. readObjects copies
     * liftFlags to solid, swimFlags to iced, loopFlags to interactive and climbFlags to
     * attackable.
     */
    private static boolean[] visibleFlags;
    private static boolean[] hiddenFlags;
    private static boolean[] liftFlags;
    private static boolean[] stopFlags;
    private static boolean[] swimFlags;
    private static boolean[] jumpFlags;
    private static boolean[] climbFlags;
    public static boolean[] loopFlags;
    private static boolean[] dropFlags;
    /**
     * Read as an unsigned byte per type, so the values run from 0 to 255.
     */
    private static short[] spriteIds;
    /**
     * Sized to the type count by the constructor. unloadAll drops the cache entries for
     * /res/0.png, /res/22.png and /res/27.png before it discards the array.
     */
    public Image[] sprites;
    /**
     * Owning canvas; handleInput and setState call it for loadGame, saveGame, unlockAchievement
     * and the rowUnlockText queue.
     */
    private GameCanvas game = null;
    // map data
    public int letterboxSize = 0;
    /**
     * Read as a byte from the map file. Note the axis order: the display grids are indexed [y][x],
     * but pathCost and pathNodes are indexed [x][y].
     */
    int mapWidth = 0;
    int mapHeight = 0;
    // pathCost[x][y]: total estimated cost for pathfinding
    private int[][] pathCost = null;
    // pathNodes[x][y][0] = parent x
    // pathNodes[x][y][1] = parent y
    // pathNodes[x][y][2] = cost from start
    // pathNodes[x][y][3] = estimated cost to goal
    // pathNodes[x][y][4] = step cost
    private byte[][][] pathNodes = null;
    // object index per tile
    byte[][] objectGrid = null;
    // terrain tile indexes
    byte[][] tileGrid = null;
    // decoration indexes
    private byte[][] overlayGrid = null;
    // [y][x], blocked locations
    boolean[][] blockGrid = null;
    // active game objects
    public static Unit[] objects = null;
    // camera focus position
    static int focusX;
    /**
     * The focus tile; centerView sets focusX and focusY only when follow is true, and otherwise
     * re-centres on the previous focus.
     */
    static int focusY;
    static boolean paused = false;
    static int speedLimit = 3;
    static int defaultWidth = 80;
    static int defaultHeight = 80;
    /**
     * Read from the tileset; toScreenX uses half of it per tile step, and initBuffer uses it to
     * size the buffer in whole tiles.
     */
    public int tileWidth = 0;
    /**
     * The tileset value is read, then loadTileset overwrites it with 16, so the file's value never
     * takes effect.
     */
    public int tileHeight = 0;
    /**
     * Together with tileSheetRows this gives the number of tile images, t0.png to
     * t(cols*rows-1).png, that loadTileset loads.
     */
    private int tileSheetCols = 0;
    private int tileSheetRows = 0;
    /**
     * Indexed by tileKinds values, not by raw tileGrid values.
     */
    private Image[] sceneTiles = null;
    /**
     * When false, drawTiles draws no tile images for any tile. Only unloadAll and the initializer
     * assign it, both to true.
     */
    private boolean useImages = true;
    // scene configuration data
    // tile type indexes
    private byte[] tileKinds = null;
    /**
     * The next four arrays are indexed by tileGrid value and decoded from one flag byte per tile
     * type in loadTileset.
     */
    private boolean[] tileBlocks = null;
    /**
     * 2 when the strong-damage bit is set, 1 when only the weak bit is set, 0 otherwise.
     */
    private byte[] tileDamage = null;
    /**
     * When 1, loadMap ORs bit value 4 into the tile's 4x4 sub-cells, unless a decal already
     * blocked the tile.
     */
    byte[] tileRevealed = null;
    byte[] tileLocked = null;
    /**
     * Decal metadata, indexed by overlayGrid value. The X and Y offsets move the footprint origin
     * used by stampBlock; the anchors are subtracted from the draw position in drawSprite.
     */
    private byte[] spriteOffsetX = null;
    private byte[] spriteOffsetY = null;
    private byte[] spriteAnchorX = null;
    /**
     * Stored as int because it is read as an unsigned byte, so it can reach 255.
     */
    private int[] spriteAnchorY = null;
    /**
     * Footprint mask per decal, spriteCellsW by spriteCellsH bytes; a 1 blocks the covered tile.
     */
    private byte[][] spriteMasks = null;
    private byte[] spriteCellsW = null;
    private byte[] spriteCellsH = null;
    /**
     * Extra Y offset that drawObject adds to a state-0 unit standing on a tile with this decal.
     */
    private byte[] spriteLift = null;
    /**
     * Only decals of type 1 are ever drawn, and only when their image loaded.
     */
    private byte[] spriteTypes = null;
    private Image[] spriteImages = null;
    // image cache keyed by resource path
    private static Image[] cachedImages = new Image[150];
    /**
     * Works together with cachedImages as a 150-slot cache, matched by exact resource path; a slot
     * with a key can still hold a null image if loading failed.
     */
    private static String[] cachedKeys = new String[150];
    /**
     * Created by initLevel. It is only touched while hasBoss is true, and unloadAll resets and
     * drops it.
     */
    public static Clock boss = null;
    public static int sleepMillis = 120;
    public static boolean specialMode = false;
    public static boolean hasBoss = false;
    /**
     * Per-frame flag that keeps boss.drawTimer from running twice in one renderScene call;
     * renderScene clears it at the end of each frame.
     */
    private static boolean overlayShown = false;
    /**
     * Four rows and four columns of sub-cells per tile, indexed [y*4 + row][x*4 + col]. Bit value
     * 1 marks a blocked tile and bit value 4 comes from tileRevealed; a negative mask in
     * setSubMask clears both.
     */
    public byte[][] subCellMask;
    /**
     * Opened by loadObjectFile from the object file name plus ".s", and left open while
     * readObjects builds the units; both streams are closed afterwards.
     */
    public static DataInputStream scriptIndexStream;
    private static DataInputStream scriptDataStream;
    private static PreferenceStore logger = null;
    // camera/scroll state
    static int offsetX = 0;
    /**
     * offsetX and offsetY shift every isometric position, in pixels. They are set by centerView
     * and read by drawTiles, drawOverlay, isOnScreen and drawObject.
     */
    static int offsetY = 0;
    /**
     * scrollX and scrollY shift where the wrapping buffer is split on screen. wrapScroll uses them
     * to place repainted strips, and renderScene uses them to place the four buffer copies.
     */
    static int scrollX = 0;
    static int scrollY = 0;
    /**
     * Each pending flag asks wrapScroll to repaint one tile-wide strip of the buffer; wrapScroll
     * clears the flag after painting.
     */
    static boolean wrapPendingX = false;
    static boolean wrapPendingY = false;
    static boolean wrapPendingEdgeX = false;
    static boolean wrapPendingEdgeY = false;
    /**
     * Created once, by the first initBuffer call, and kept across levels, because later calls only
     * reuse it.
     */
    private static Image mapBuffer = null;
    /**
     * viewCenterX and viewCenterY split the buffer into four quadrants, half the visible tiles
     * from its top-left corner.
     */
    static int viewCenterY = 0;
    static int viewCenterX = 0;
    private static Graphics bufferGraphics = null;
    /**
     * Visible tile count per axis, rounded up so a partial tile at the edge still gets a buffer
     * column or row.
     */
    private static int visibleCols;
    private static int visibleRows;
    static int lastX = 0;
    static int lastY = 0;
    /**
     * While false, the next renderScene repaints all four buffer quadrants before blitting;
     * centerView clears it.
     */
    public static boolean bufferReady = false;
    /**
     * Screen shake state: startShake sets the timer, and renderScene turns it into shakeOffset, a
     * vertical pixel shift applied to the map blits and units.
     */
    private static int shakeTimer = 0;
    private static int shakeOffset = 0;
    private static int shakeStep = 0;
    private static Image iceStateImage = null;
    private static Image fireStateImage = null;
    private static Image normalImage = null;
    private static Image changeArrowImage = null;
    public static Image menuButtonImage = null;
    private static Image arrowLightImage = null;
    /**
     * Height in pixels of the slide-up menu panel used by screen states 1 and 2.
     */
    private static int panelHeight = 136;
    static int barHeight = 62;
    public static Image tipsImage = null;
    private static Image cardImage = null;
    private static Image closeImage = null;
    /**
     * Counted down once per renderScene frame; the pair of close icons shows on odd values, so a
     * value of 6 gives three blinks.
     */
    public static int blinkTimer = 0;
    /**
     * Counts frames while the player's layer is above 0. The card icon flashes on even counts
     * below 10 and then stays visible.
     */
    private static int flashCounter = 0;
    // display/UI
    public static int screenState = 0;
    /**
     * Used only in screen state 7 in special mode. The first 131072 key press sets it and switches
     * the display to the score view, and the next confirm resolves the choice.
     */
    private static boolean waitingChoice = false;
    /**
     * The unlock text currently shown by state 12 and its slot in rowUnlockText; selectedIndex is
     * -1 once no text is left.
     */
    private static String selectedName = null;
    private static int selectedIndex = -1;
    /**
     * Vertical offset of the credits text in state 10. setState(10) sets its start value,
     * renderState lowers it by 1 per frame, and holding key 2 lowers it by 4 more.
     */
    private static int textScrollY = 0;
    private static int pageOffset = 0;
    private static int textX = 10;
    private static int textWidth = 280;
    private static int textHeight = 100;
    /**
     * Set above zero by the first confirm in state 10, so the fade starts only once; renderState
     * resets it when the fade completes.
     */
    private static int finishTimer = 0;
    private static Image finishedImage = null;
    /**
     * True while the menu button (state 0) or panel (state 1) is sliding away; when slideOffset
     * reaches 0, renderState flips to the other state.
     */
    private static boolean slidingIn = false;
    /**
     * Pixels still to slide. renderState halves the distance per frame, so a panel offset of 136
     * takes two frames: 68, then 0.
     */
    private static int slideOffset = 0;
    /**
     * Menu line animation between 0 and 24, in steps of 8 per frame.
     */
    private static int lineSlide = 0;
    /**
     * Highlighted entry in the six-item menu, kept between 0 and 5.
     */
    private static int menuIndex = 0;
    public static int buttonBottomPad = 0;
    public static long lastTime = 0L;
    /**
     * These counters feed the score in setState(9) and the rows drawn by renderState in state 9.
     */
    public static int stepCount = 0;
    public static int alarmCount = 0;
    public static boolean gameOver = false;
    public static int skillCount = 0;
    public static int killCount = 0;
    /**
     * Running score added to each time state 9 is entered, and cleared only by unloadAll.
     */
    private static int totalScore = 0;
    /**
     * Counts decals drawn by drawSprite; renderScene and drawOverlay reset it.
     */
    private int drawnCount;
    /**
     * Pixel padding subtracted or added when screen positions are computed in centerView,
     * renderScene, isOnScreen and drawObject.
     */
    int viewPadX = 16;
    int viewPadY = 16;
    /**
     * Despite the name, these hold the mapBuffer size, refreshed from the buffer in renderScene
     * and in the Y branches of wrapScroll.
     */
    static int mapPixelWidth = 0;
    static int mapPixelHeight = 0;
    /**
     * Start and goal of the current findPath call, stored as bytes like all pathfinding
     * coordinates.
     */
    private byte startX = 0;
    private byte startY = 0;
    private byte goalX = 0;
    private byte goalY = 0;
    private boolean noPath = false;
    private boolean searching = false;
    /**
     * Kept equal to the sizes of openList and closedList; the search loops iterate up to these
     * counts.
     */
    private int openCount = 0;
    private int closedCount = 0;
    /**
     * openList and closedList hold two-byte {x, y} arrays. Membership is checked by linear scan.
     */
    private Vector openList = new Vector();
    private Vector closedList = new Vector();
    /**
     * True when the goal tile itself is blocked; the search is then still allowed to step onto the
     * goal.
     */
    private boolean goalBlocked = false;
    /**
     * Draw list for renderScene. refreshVisibleObjects fills it, and renderScene replaces it with
     * an empty 100-slot array after drawing it.
     */
    public Unit[] visibleObjects = new Unit[30];

    /**
     * Resets the per-level counters, then reads role.bin. On a read error the trace is printed and
     * the arrays keep whatever records were read.
     */
    public GameMap(GameCanvas game) {
        this.game = game;
        try {
            lastTime = 0L;
            alarmCount = 0;
            skillCount = 0;
            killCount = 0;
            stepCount = 0;
            DataInputStream stream;
            // The layout is a short type count, then one record per type: an unsigned id byte, two
            // UTF strings for base and dir names, and nine flag bytes in the order visible, climb,
            // jump, swim, loop, hidden, lift, stop, drop.
            short count = (stream = new DataInputStream(this.getClass().getResourceAsStream("/res/role.bin"))).readShort();
            this.sprites = new Image[count];
            baseNames = new String[count];
            dirNames = new String[count];
            visibleFlags = new boolean[count];
            hiddenFlags = new boolean[count];
            liftFlags = new boolean[count];
            stopFlags = new boolean[count];
            swimFlags = new boolean[count];
            jumpFlags = new boolean[count];
            climbFlags = new boolean[count];
            loopFlags = new boolean[count];
            dropFlags = new boolean[count];
            spriteIds = new short[count];

            for (int i = 0; i < count; i++) {
                spriteIds[i] = (short) stream.readUnsignedByte();
                baseNames[i] = stream.readUTF();
                dirNames[i] = stream.readUTF();
                // A zero byte means true, so a record byte of 1 leaves its flag false.
                visibleFlags[i] = stream.readByte() == 0;
                climbFlags[i] = stream.readByte() == 0;
                jumpFlags[i] = stream.readByte() == 0;
                swimFlags[i] = stream.readByte() == 0;
                loopFlags[i] = stream.readByte() == 0;
                hiddenFlags[i] = stream.readByte() == 0;
                liftFlags[i] = stream.readByte() == 0;
                stopFlags[i] = stream.readByte() == 0;
                dropFlags[i] = stream.readByte() == 0;
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Requires objects and objectGrid to exist, so it must run after loadMap and loadObjectFile.
     * hasBoss is set just before the test, so the units are always created.
     */
    public final void initLevel() {
        hasBoss = true;
        boss = new Clock(this);
        if (hasBoss) {
            // Each slot of Clock.units gets a hidden state-100 unit whose index is the current
            // objects length, which makes addObject append it. Every such unit writes its index
            // into objectGrid[0][0], so the last one created owns that cell.
            for (int i = 0; i < Clock.units.length; i++) {
                Unit monster;
                (monster = new Unit(this, objects.length, 100)).setSprite(new SpriteAnimator("/res/bom.dat", GameMap.loadCachedImage("/res/bo.png"), "/res/bo.png"));
                monster.state = 100;
                monster.tileX = 0;
                monster.tileY = 0;
                monster.hide();
                this.objectGrid[monster.tileY][monster.tileX] = (byte) objects.length;
                addObject(monster);
                Clock.units[i] = monster;
            }
        }
    }

    /**
     * Clears every slot matching the name. It always returns null, so callers assign the result to
     * their own field and drop that reference as well.
     */
    public static Image removeCachedImage(String imageName) {
        for (int i = 0; i < cachedKeys.length; i++) {
            if (cachedKeys[i] != null && cachedKeys[i].equals(imageName)) {
                cachedImages[i] = null;
                cachedKeys[i] = null;
            }
        }

        return null;
    }

    /**
     * Scans slots in order and returns the first key match. At the first empty slot it claims the
     * slot and loads the image, so an entry stored past a slot freed by removeCachedImage is not
     * found and gets loaded again into the freed slot. Returns null when all 150 slots are taken
     * by other names.
     */
    public static Image loadCachedImage(String imageName) {
        try {
            for (int i = 0; i < cachedKeys.length; i++) {
                if (cachedKeys[i] != null && cachedKeys[i].equals(imageName)) {
                    return cachedImages[i];
                }

                if (cachedKeys[i] == null) {
                    // The key is stored before the load, so if the load throws, the slot keeps the
                    // name with a null image and later lookups return null without retrying.
                    cachedKeys[i] = imageName;
                    // A name ending in "png" is loaded with Image.createImage; any other name goes
                    // through PngImageLoader.
                    if (imageName.endsWith("png")) {
                        cachedImages[i] = Image.createImage(imageName);
                    } else {
                        cachedImages[i] = PngImageLoader.loadImage(imageName);
                    }

                    return cachedImages[i];
                }
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads one leading byte and ignores it, then width, height, height rows of width tile bytes,
     * an int decal count and three decal arrays. loadTileset must have run first. Errors are
     * printed and leave the grids partly built.
     */
    public final void loadMap(String name) {
        try {
            DataInputStream stream;
            (stream = new DataInputStream(this.getClass().getResourceAsStream(name))).readByte();
            this.mapWidth = stream.readByte();
            this.mapHeight = stream.readByte();
            // Pathfinding arrays are allocated [x][y], unlike the display grids below.
            this.pathCost = new int[this.mapWidth][this.mapHeight];
            this.pathNodes = new byte[this.mapWidth][this.mapHeight][5];
            this.objectGrid = new byte[this.mapHeight][this.mapWidth];
            this.tileGrid = new byte[this.mapHeight][this.mapWidth];

            for (int i = 0; i < this.mapHeight; i++) {
                this.tileGrid[i] = readBytes(stream, this.mapWidth);
            }

            this.overlayGrid = new byte[this.mapHeight][this.mapWidth];

            for (int i = 0; i < this.mapHeight; i++) {
                for (int j = 0; j < this.mapWidth; j++) {
                    // -128 is the empty marker for both grids. getObject turns it into null
                    // because it is outside the array range.
                    this.overlayGrid[i][j] = -128;
                    this.objectGrid[i][j] = -128;
                }
            }

            int decalCount = stream.readInt();
            this.blockGrid = new boolean[this.mapHeight][this.mapWidth];
            // Each tile becomes 4 by 4 sub-cells, so a 20-by-15 map gives an 60-by-80 mask (rows
            // by columns).
            this.subCellMask = new byte[this.mapHeight << 2][this.mapWidth << 2];
            if (decalCount > 0) {
                // decal types, x and y positions
                byte[] indices = readBytes(stream, decalCount);
                byte[] xs = readBytes(stream, decalCount);
                byte[] ys = readBytes(stream, decalCount);

                // The decal arrays are read as indices, then xs, then ys. Each decal stamps its
                // footprint into blockGrid before tile blocking is applied, so decal blocking
                // wins.
                for (int k = 0; k < decalCount; k++) {
                    this.overlayGrid[ys[k]][xs[k]] = indices[k];
                    this.stampBlock(xs[k], ys[k], indices[k]);
                }
            }

            for (int k = 0; k < this.mapHeight; k++) {
                for (int j = 0; j < this.mapWidth; j++) {
                    byte typeIndex = this.tileGrid[k][j];
                    // A tile value of -1 with no decal and no blocking yet becomes blocked. For
                    // example, a -1 tile at (3,2) with overlay -128 gets blockGrid[2][3] true.
                    if (typeIndex == -1 && !this.blockGrid[k][j] && this.overlayGrid[k][j] == -128) {
                        this.blockGrid[k][j] = true;
                    } else {
                        // A valid tile type takes its blocking from tileBlocks only where no decal
                        // already blocked it; out-of-range values other than -1 leave the cell as
                        // it is.
                        if (typeIndex >= 0 && typeIndex < this.tileBlocks.length) {
                            if (!this.blockGrid[k][j]) {
                                this.blockGrid[k][j] = this.tileBlocks[typeIndex];
                                if (this.tileRevealed[typeIndex] == 1) {
                                    this.setSubMask(k << 2, j << 2, 4);
                                }
                            }
                        }
                    }
                }
            }

            // Runs last so that every blocked tile, from decals or tile types, gets bit value 1 in
            // all 16 sub-cells.
            this.rebuildSubMask();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only ORs bit 1 in and never clears it, so a tile unblocked later keeps its sub-cell bits
     * until setSubMask is called with a negative mask.
     */
    private void rebuildSubMask() {
        int width = this.blockGrid[0].length;
        int height = this.blockGrid.length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (this.blockGrid[y][x]) {
                    // mark all 4x4 sub cells of a blocked tile
                    for (int cell = 0; cell < 16; cell++) {
                        this.subCellMask[(y << 2) + cell % 4][(x << 2) + cell / 4] |= 1;
                    }
                }
            }
        }
    }

    /**
     * row and col are sub-cell coordinates, normally tile coordinates times 4. A negative mask
     * zeroes all 16 cells; any other mask is ORed in. i % 4 picks the row offset and i / 4 the
     * column offset.
     */
    public final void setSubMask(int row, int col, int mask) {
        for (int i = 0; i < 16; i++) {
            if (mask < 0) {
                this.subCellMask[row + i % 4][col + i / 4] = 0;
            } else {
                this.subCellMask[row + i % 4][col + i / 4] |= mask;
            }
        }

    }

    /**
     * Writes the decal's footprint into blockGrid starting at the tile shifted by the decal
     * offsets. Rows go upward (spriteY decreases) while columns go right. A mask byte of 1 blocks
     * and any other value unblocks, so a footprint can also clear blocking. Cells outside the map
     * are skipped.
     */
    private void stampBlock(int tileX, int tileY, int tileIndex) {

        int spriteX = tileX + this.spriteOffsetX[tileIndex];
        int spriteY = tileY - this.spriteOffsetY[tileIndex];
        byte cellsWidth = this.spriteCellsW[tileIndex];
        byte cellsHeight = this.spriteCellsH[tileIndex];

        int maskX;
        // Example: a 2-by-2 footprint at tile (5,5) with zero offsets covers row 5 with mask bytes
        // 0 and 1 at x 5 and 6, then row 4 with bytes 2 and 3.
        for (int dy = 0; dy < cellsHeight; spriteY--) {
            maskX = spriteX;

            for (int dx = 0; dx < cellsWidth; ++dx) {
                if (maskX >= 0 && maskX < this.mapWidth && spriteY >= 0 && spriteY < this.mapHeight) {
                    this.blockGrid[spriteY][maskX] = this.spriteMasks[tileIndex][dy * cellsWidth + dx] == 1;
                }
                ++maskX;
            }

            ++dy;
        }

        // Runs after every stamp; because it only ORs, unblocked footprint cells keep any sub-cell
        // bits they already had.
        this.rebuildSubMask();
    }

    /**
     * Reads four header bytes (tile width, height, sheet columns, rows), loads the tile images,
     * then the tile-type tables and decal records. Everything after the header sets up the tables
     * that loadMap and the draw methods read. Errors are printed and leave the tables partly
     * filled.
     */
    public final void loadTileset(String name) {
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(name));
            this.tileWidth = stream.readByte();
            this.tileHeight = stream.readByte();
            this.tileSheetCols = stream.readByte();
            this.tileSheetRows = stream.readByte();
            if (this.useImages) {
                this.sceneTiles = new Image[this.tileSheetCols * this.tileSheetRows];

                // Image n is "/res/scene/t" plus n plus ".png", with n = row * tileSheetCols +
                // col, so a 3-by-2 sheet loads t0 to t5.
                for (int j = 0; j < this.tileSheetCols; ++j) {
                    for (int i = 0; i < this.tileSheetRows; ++i) {
                        this.sceneTiles[i * this.tileSheetCols + j] = loadCachedImage(new StringBuffer().append("/res/scene/t").append(i * this.tileSheetCols + j).append(".png").toString());
                    }
                }
            }

            this.tileHeight = 16;
            byte tileCount = stream.readByte();
            this.tileKinds = readBytes(stream, tileCount);
            // skipped block
            readBytes(stream, tileCount);
            this.tileBlocks = new boolean[tileCount];
            this.tileDamage = new byte[tileCount];
            this.tileRevealed = new byte[tileCount];
            this.tileLocked = new byte[tileCount];
            byte[] flags = readBytes(stream, tileCount);

            // Flag bits per tile type: bit 0 locked, bit 1 revealed, bits 2 and 3 ignored, bit 4
            // strong damage, bit 5 weak damage, bit 6 blocking. For example, 0x52 (bits 1, 4 and
            // 6) gives locked 0, revealed 1, damage 2 and blocking true.
            for (int i = 0; i < tileCount; ++i) {
                this.tileLocked[i] = (byte) (flags[i] & 1);
                flags[i] >>= 1;
                this.tileRevealed[i] = (byte) (flags[i] & 1);
                flags[i] >>= 1;
                flags[i] >>= 1;
                flags[i] >>= 1;
                byte strongDamage = (byte) (flags[i] & 1);
                flags[i] >>= 1;
                byte weakDamage = (byte) (flags[i] & 1);
                flags[i] >>= 1;
                this.tileBlocks[i] = (flags[i] & 1) == 1;
                if (strongDamage == 1) {
                    this.tileDamage[i] = 2;
                } else if (weakDamage == 1) {
                    this.tileDamage[i] = 1;
                }
            }

            byte spriteCount = stream.readByte();
            this.spriteOffsetX = new byte[spriteCount];
            this.spriteOffsetY = new byte[spriteCount];
            this.spriteAnchorX = new byte[spriteCount];
            this.spriteAnchorY = new int[spriteCount];
            this.spriteMasks = new byte[spriteCount][];
            this.spriteCellsW = new byte[spriteCount];
            this.spriteCellsH = new byte[spriteCount];
            this.spriteLift = new byte[spriteCount];
            this.spriteTypes = new byte[spriteCount];
            this.spriteImages = new Image[spriteCount];

            // Each decal record is a type byte, then offset X, offset Y, anchor X, unsigned anchor
            // Y, cells wide, cells high, lift, and the footprint mask. An error in one record is
            // printed and the loop moves to the next index.
            for (int i = 0; i < spriteCount; ++i) {
                this.spriteTypes[i] = stream.readByte();

                try {
                    this.spriteImages[i] = null;
                    // Images are loaded only for type-1 decals and not for indexes 2, 5, 8 or 10.
                    // Those indexes keep a null image, so drawSprite skips them, but their
                    // footprints still block.
                    if (this.spriteTypes[i] == 1 && i != 10 && i != 2 && i != 5 && i != 8) {
                        this.spriteImages[i] = loadCachedImage(new StringBuffer().append("/res/scene/b").append(i).append(".png").toString());
                    }

                    this.spriteOffsetX[i] = stream.readByte();
                    this.spriteOffsetY[i] = stream.readByte();
                    this.spriteAnchorX[i] = stream.readByte();
                    this.spriteAnchorY[i] = stream.readUnsignedByte();
                    this.spriteCellsW[i] = stream.readByte();
                    this.spriteCellsH[i] = stream.readByte();
                    this.spriteLift[i] = stream.readByte();
                    // The footprint mask has cellsW * cellsH bytes in row-major order, read by
                    // stampBlock as [dy * cellsW + dx].
                    this.spriteMasks[i] = new byte[this.spriteCellsW[i] * this.spriteCellsH[i]];
                    this.spriteMasks[i] = readBytes(stream, this.spriteMasks[i].length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the object file and its ".s" companion, reads one short from the companion, builds the
     * units from the main stream, then closes both. Errors are printed.
     */
    public final void loadObjectFile(String name) {

        try {
            scriptDataStream = new DataInputStream(this.getClass().getResourceAsStream(name));

            scriptIndexStream = new DataInputStream(this.getClass().getResourceAsStream(name + ".s"));


            scriptIndexStream.readShort();
            readObjects(scriptDataStream);
            scriptIndexStream.close();
            scriptDataStream.close();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

    }

    /**
     * The layout is a count byte, then type, column and row arrays, then one variable-length
     * record per unit read by the Unit methods. When objects already exists it is reused, so
     * entries past count keep the units already there.
     */
    private void readObjects(DataInputStream stream) {
        try {
            byte count = stream.readByte();
            if (objects == null) {
                objects = new Unit[count];
            }

            if (count > 0) {
                byte[] types = readBytes(stream, count);
                byte[] colsArr = readBytes(stream, count);
                byte[] rowsArr = readBytes(stream, count);

                // The loop index doubles as the unit's index, so addObject stores unit n at
                // objects[n] and replaces whatever was there.
                for (byte index = 0; index < count; index++) {
                    byte typeIndex = types[index];
                    String dirStr = new StringBuffer().append("/res/").append(dirNames[types[index]]).toString();
                    String baseStr = new StringBuffer().append("/res/").append(baseNames[types[index]]).toString();
                    Unit unit = new Unit(this, index, typeIndex);
                    unit.setSprite(new SpriteAnimator(new StringBuffer().append(dirStr).append(".dat").toString(), loadCachedImage(new StringBuffer().append(baseStr).append(".png").toString()), new StringBuffer().append(baseStr).append(".png").toString()));
                    unit.tileX = colsArr[index];
                    unit.tileY = rowsArr[index];
                    // Shifting by 2 scales tiles to 4 sub-units each, the same scale as
                    // subCellMask; tile (3,5) starts at (12,20).
                    unit.pixelX = unit.tileX << 2;
                    unit.pixelY = unit.tileY << 2;
                    unit.solid = liftFlags[typeIndex];
                    unit.iced = swimFlags[typeIndex];
                    unit.interactive = loopFlags[typeIndex];
                    unit.attackable = climbFlags[typeIndex];
                    unit.refreshPosition(true);
                    // These reads must stay in this order: the state byte, then applyCommand, then
                    // one byte skipped by Unit.skipByte, then readLevelData. Each call consumes
                    // its part of the record from the same stream.
                    unit.state = stream.readByte();
                    unit.applyCommand(stream);
                    Unit.skipByte(stream);
                    unit.readLevelData(stream);
                    addObject(unit);
                    // clipWidth and timer become the width and height of the clip box that
                    // drawObject uses for redrawing decals over the unit. States not listed keep
                    // the values the Unit already has.
                    switch (unit.state) {
                        case 0:
                            unit.clipWidth = 80;
                            unit.timer = 60;
                            break;
                        case 2:
                            unit.clipWidth = 60;
                            unit.timer = 60;
                            break;
                        case 3:
                            unit.clipWidth = 60;
                            unit.timer = 60;
                            break;
                        case 5:
                            unit.clipWidth = 10;
                            unit.timer = 15;
                            break;
                        case 6:
                            unit.clipWidth = 0;
                            unit.timer = 0;
                            break;
                        case 7:
                            unit.clipWidth = 0;
                            unit.timer = 0;
                            break;
                        case 8:
                            unit.clipWidth = 26;
                            unit.timer = 60;
                            break;
                        case 9:
                            unit.clipWidth = 40;
                            unit.timer = 53;
                            break;
                        case 10:
                            unit.clipWidth = 13;
                            unit.timer = 29;
                            break;
                        case 14:
                            unit.clipWidth = 0;
                            unit.timer = 0;
                            break;
                        case 16:
                            unit.clipWidth = 37;
                            unit.timer = 46;
                            break;
                        case 17:
                            unit.clipWidth = 34;
                            unit.timer = 40;
                            break;
                        case 18:
                            unit.clipWidth = 80;
                            unit.timer = 60;
                            break;
                        case 20:
                            unit.clipWidth = 18;
                            unit.timer = 35;
                            break;
                        case 21:
                            unit.clipWidth = 60;
                            unit.timer = 60;
                            break;
                        case 23:
                            unit.clipWidth = 25;
                            unit.timer = 50;
                            break;
                        case 24:
                            unit.clipWidth = 60;
                            unit.timer = 60;
                            break;
                        case 25:
                            unit.clipWidth = 32;
                            unit.timer = 38;
                            break;
                        case 26:
                            unit.clipWidth = 34;
                            unit.timer = 61;
                            break;
                        case 27:
                            unit.clipWidth = 28;
                            unit.timer = 30;
                            break;
                        case 28:
                            unit.clipWidth = 20;
                            unit.timer = 47;
                            break;
                        case 29:
                            unit.clipWidth = 60;
                            unit.timer = 60;
                            break;
                        case 31:
                            unit.clipWidth = 40;
                            unit.timer = 40;
                            break;
                        case 32:
                            unit.clipWidth = 16;
                            unit.timer = 40;
                            break;
                        case 33:
                            unit.clipWidth = 91;
                            unit.timer = 92;
                            break;
                        case 100:
                            unit.clipWidth = 60;
                            unit.timer = 80;
                            break;
                        default:
                            break;
                    }

                    // Appends "r" plus the index after each unit, leaving a trail of how far
                    // loading got.
                    GameCanvas.debugStage = new StringBuffer().append(GameCanvas.debugStage).append("r").append(index).toString();
                }
            }

            String errorText = GameCanvas.debugStage;
            // The trail is written to the "error" store under key "a" after the loop; a failure
            // while writing is printed and ends the method.
            logger = new PreferenceStore();

            try {
                logger.open("error");
                logger.put("a", errorText);
                logger.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Appends only when unitIndex equals the current length, growing the array by one. A smaller
     * code replaces the existing entry, and a larger one throws.
     */
    public static void addObject(Unit unit) {
        // When the index is below the length, no copy is made and the existing entry is replaced.
        // objects must already exist.
        if (unit.unitIndex == objects.length) {
            Unit[] previous = objects;
            objects = new Unit[objects.length + 1];
            System.arraycopy(previous, 0, objects, 0, previous.length);
        }

        objects[unit.unitIndex] = unit;
    }

    /**
     * Any out-of-range index, including the -128 empty marker from objectGrid, returns null.
     */
    public static Unit getObject(int index) {
        return index >= 0 && index < objects.length ? objects[index] : null;
    }

    /**
     * Takes x as column and y as row; coordinates off the map return null instead of throwing.
     */
    public final Unit getObjectAt(int x, int y) {
        return x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight ? getObject(this.objectGrid[y][x]) : null;
    }

    /**
     * Does nothing in screen state 10. Every other unit is updated first, or removed when dead,
     * then the player is updated and finally the boss when present. The player field must be set,
     * because it is updated without a null check.
     */
    public static void updateObjects() {
        if (screenState == 10) {
            return;
        }
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && GameCanvas.player != null && objects[i].unitIndex != GameCanvas.player.unitIndex) {
                    if (objects[i].dead) {
                        objects[i].remove();
                    } else {
                        objects[i].update();
                    }
                }
            }

            GameCanvas.player.update();
            if (hasBoss) {
                boss.update();
            }

        }
    }

    /**
     * Calls render on the controller of each unit whose committed flag is set; empty slots are
     * skipped.
     */
    public static void drawObjects(Graphics g) {
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] != null && objects[i].committed) {
                    objects[i].controller.render(g);
                }
            }

        }
    }

    /**
     * Isometric projection where x and y both move right by half a tile. With tileWidth 32, tile
     * (2,3) gives 2*16 + 3*16 = 80.
     */
    public final int toScreenX(int x, int y) {
        return x * (this.tileWidth / 2) + y * (this.tileWidth / 2);
    }

    /**
     * The mapWidth term keeps results non-negative for x up to mapWidth; y moves down and x moves
     * up, each by half a tile height. With tileHeight 16 and mapWidth 10, tile (2,3) gives 80 + 24
     * - 16 = 88.
     */
    public final int toScreenY(int x, int y) {
        return this.mapWidth * (this.tileHeight / 2) + y * (this.tileHeight / 2) - x * (this.tileHeight / 2);
    }

    /**
     * Clears all scroll and wrap state, marks the buffer for a full repaint, then sets the offsets
     * so the focus tile lands near the canvas centre. offsetX and offsetY are zeroed first, so the
     * subtractions act as plain assignments.
     */
    public final void centerView(int x, int y, boolean follow) {
        if (follow) {
            focusX = x;
            focusY = y;
        }

        offsetX = 0;
        offsetY = 0;
        scrollX = 0;
        scrollY = 0;
        wrapPendingX = false;
        wrapPendingY = false;
        wrapPendingEdgeX = false;
        wrapPendingEdgeY = false;
        bufferReady = false;
        viewCenterY = 0;
        viewCenterX = 0;
        bufferGraphics = null;
        visibleCols = 0;
        visibleRows = 0;
        lastX = 0;
        lastY = 0;
        this.initBuffer();
        // Example: canvas 360 by 640, pads 16, and the focus tile projecting to (80, 88) gives
        // offsetY = -(88 - 320 - 16) = 248 and offsetX = -(80 - 180 + 32) = 68.
        offsetY -= this.toScreenY(focusX, focusY) - (GameCanvas.canvasHeight >> 1) - this.viewPadY;
        offsetX -= this.toScreenX(focusX, focusY) - (GameCanvas.canvasWidth >> 1) + (this.viewPadX << 1);
        if (bufferGraphics != null) {
            // Clears a fixed 360-by-640 area of the buffer rather than its actual size.
            bufferGraphics.setColor(333080);
            bufferGraphics.fillRect(0, 0, 360, 640);
        }

    }

    /**
     * Example: a 360-pixel canvas and 32-pixel tiles gives 11 remainder 8, so 12 columns; 640 / 16
     * gives 40 rows. The buffer is 384 by 640 and the centre is (192, 320). Sizes are recomputed
     * on every call, but the buffer is created only once.
     */
    public final void initBuffer() {
        visibleCols = GameCanvas.canvasWidth / this.tileWidth + (GameCanvas.canvasWidth % this.tileWidth > 0 ? 1 : 0);
        visibleRows = GameCanvas.canvasHeight / this.tileHeight + (GameCanvas.canvasHeight % this.tileHeight > 0 ? 1 : 0);
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(visibleCols * this.tileWidth, visibleRows * this.tileHeight);
        }

        viewCenterX = (visibleCols >> 1) * this.tileWidth;
        viewCenterY = (visibleRows >> 1) * this.tileHeight;
        bufferGraphics = mapBuffer.getGraphics();
    }

    /**
     * The amplitude argument is not read; every shake starts at 4 frames, and renderScene derives
     * the offsets from the timer.
     */
    public static void startShake(int amplitude) {
        shakeTimer = 4;
    }

    /**
     * Loads the HUD and menu images through the shared cache; unloadAll removes the same paths.
     */
    public static void loadImages() {
        try {
            iceStateImage = loadCachedImage("/res/ice_state.png");
            fireStateImage = loadCachedImage("/res/fire_state.png");
            normalImage = loadCachedImage("/res/normal.png");
            cardImage = loadCachedImage("/res/card.png");
            closeImage = loadCachedImage("/res/x.png");
            tipsImage = loadCachedImage("/res/tips.png");
            changeArrowImage = loadCachedImage("/res/change_arrow.png");
            menuButtonImage = loadCachedImage("/res/menu_button.png");
            arrowLightImage = loadCachedImage("/res/arrow_light.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Switches screen state, clears the canvas text scroll, and sets up the entry values that
     * renderState and handleInput expect for the new state.
     */
    public final void setState(int state) {
        screenState = state;
        GameCanvas.textScroll = 0;
        switch (screenState) {
            // Entering state 0 hides the menu button by its visible height, and renderState then
            // slides it up into place. Animations resume.
            case 0:
                slidingIn = false;
                if (menuButtonImage == null) {
                    slideOffset = 0;
                } else {
                    slideOffset = menuButtonImage.getHeight() - buttonBottomPad;
                }

                SpriteAnimator.paused = false;
                return;
            case 1:
                slidingIn = false;
                // The panel starts a full panelHeight below its resting place and renderState
                // moves it up; animations pause while the menu is open.
                slideOffset = panelHeight;
                lineSlide = 24;
                SpriteAnimator.paused = true;
                return;
            case 4:
                GameCanvas.showMessage(GameCanvas.texts[9], 160, 170, GameCanvas.whiteFont, false);
                return;
            case 5:
                GameCanvas.showMessage(GameCanvas.texts[10], 180, 170, GameCanvas.whiteFont, false);
                return;
            case 6:
                GameCanvas.showMessage(GameCanvas.texts[11], 180, 170, GameCanvas.whiteFont, false);
                return;
            case 7:
                // Joins text 35 with the text picked through DataTables.textIds[36], hides the
                // boss timer and resets waitingChoice so the first key press decides the path.
                GameCanvas.showMessage(new StringBuffer().append(GameCanvas.texts[35]).append("\n").append(GameCanvas.texts[DataTables.textIds[36]]).toString(), 320, 170, GameCanvas.whiteFont, false);
                if (hasBoss) {
                    Clock.timerVisible = false;
                }

                waitingChoice = false;
                GameCanvas.triggerSound(GameCanvas.stateThree, 1);
                return;
            case 8:
                GameCanvas.showMessage(GameCanvas.texts[34], 180, 170, GameCanvas.whiteFont, false);
                GameCanvas.triggerSound(GameCanvas.stateTwo, 1);
                return;
            case 9:
                // Adds to the running total, which is cleared only by unloadAll. Each bonus is
                // clamped at 0. Example: stepCount 120, alarmCount 5, killCount 3, skillCount 12 gives 1000
                // + 380 + 150 + 30 + 180 = 1740.
                totalScore += 1000 + (500 - stepCount > 0 ? 500 - stepCount : 0) + (200 - alarmCount * 10 > 0 ? 200 - alarmCount * 10 : 0) + killCount * 10 + (300 - skillCount * 10 > 0 ? 300 - skillCount * 10 : 0);
                return;
            case 10:
                this.game.loadGame();
                finishedImage = loadCachedImage("/res/finished.png");
                // Uses the old textScrollY. From 0 with a 100-pixel finished image it gives 640 -
                // 0 - 100 - 4 = 536, so the credits start near the bottom and scroll up.
                textScrollY = 640 - textScrollY - finishedImage.getHeight() - 4;
                GameCanvas.triggerSound(GameCanvas.stateSix, -1);
                return;
            case 11:
                GameCanvas.startFade(false, 0);
                return;
            case 12:
                // -1 means no unlock text is pending; handleInput fills it from rowUnlockText
                // before entering state 12.
                selectedIndex = -1;
                break;
            default:
                break;
        }

    }

    /**
     * Draws up to three columns on one row: left at baseX with width 200, mid at baseX + 160,
     * right at baseX + 240. A null string skips its column.
     */
    public static void drawStats(Graphics g, int baseX, int baseY, int limitX, int limitY, String left, String mid, String right, SpriteFont font) {
        if (right != null) {
            font.drawBox(g, right, baseX + 320 - 80, baseY, 90, 30, 24);
        }

        if (mid != null) {
            font.drawBox(g, mid, baseX + 160, baseY, 90, 30, 24);
        }

        if (left != null) {
            font.drawBox(g, left, baseX, baseY, 200, 30, 20);
        }

    }

    /**
     * Reads key presses for the current screenState and moves between states. Key values are
     * passed to Input as they stand. Several branches also set GameCanvas.screenState and the
     * loading flags that drive the canvas's own flow.
     */
    public final void handleInput() {
        switch (screenState) {
            case 0:
                // Starts the menu button sliding away; renderState enters state 1 once the slide
                // is done.
                if (Input.isPressed(65536)) {
                    GameCanvas.stopSound();
                    slidingIn = true;
                    slideOffset = menuButtonImage.getHeight() - buttonBottomPad;
                    return;
                }
                break;
            case 1:
                // Pressing neither 65536 nor 262144 means the keys below handle closing or
                // navigation; pressing either confirms the highlighted entry.
                if (!Input.isPressed(65536) && !Input.isPressed(262144)) {
                    if (Input.isPressed(131072)) {
                        slidingIn = true;
                        // Closing the panel restores the sound cues that match the current level
                        // and boss before play resumes.
                        slideOffset = panelHeight;
                        menuIndex = 0;
                        if (GameCanvas.levelIndex == 11 || specialMode || GameCanvas.levelIndex == 2 || GameCanvas.levelIndex == 6 || GameCanvas.levelIndex == 10) {
                            GameCanvas.resumeSound();
                        }
                        if (hasBoss) {
                            GameCanvas.triggerSound(GameCanvas.stateFour, -1);
                        }
                        if (GameCanvas.levelIndex == 2) {
                            GameCanvas.triggerSound(GameCanvas.stateEight, -1);
                        }
                        if (GameCanvas.levelIndex == 6) {
                            GameCanvas.triggerSound(GameCanvas.stateNine, -1);
                        }
                        if (GameCanvas.levelIndex == 10) {
                            GameCanvas.triggerSound(GameCanvas.stateTen, -1);
                            return;
                        }
                        break;
                    }
                    if (Input.isPressed(2)) {
                        GameCanvas.scrollOffsetX = 0;
                        // Key 2 moves down and key 1 moves up; both stop at the six-entry range 0
                        // to 5 and reset the canvas horizontal scroll.
                        if (menuIndex < 5) {
                            ++menuIndex;
                            return;
                        }
                        break;
                    }
                    if (Input.isPressed(1)) {
                        GameCanvas.scrollOffsetX = 0;
                        if (menuIndex > 0) {
                            --menuIndex;
                        }
                    }
                    break;
                }
                // confirm the selected menu entry
                switch (menuIndex) {
                    // Entry 0 closes the menu like key 131072. Entries 1 to 5 open states 4, 2, 3
                    // (with the help text), 5 (after initMenu) and 6.
                    case 0:
                        slidingIn = true;
                        slideOffset = panelHeight;
                        if (GameCanvas.levelIndex == 11 || specialMode || GameCanvas.levelIndex == 2 || GameCanvas.levelIndex == 6 || GameCanvas.levelIndex == 10) {
                            GameCanvas.resumeSound();
                        }
                        if (hasBoss) {
                            GameCanvas.triggerSound(GameCanvas.stateFour, -1);
                        }
                        if (GameCanvas.levelIndex == 2) {
                            GameCanvas.triggerSound(GameCanvas.stateEight, -1);
                        }
                        if (GameCanvas.levelIndex == 6) {
                            GameCanvas.triggerSound(GameCanvas.stateNine, -1);
                        }
                        if (GameCanvas.levelIndex == 10) {
                            GameCanvas.triggerSound(GameCanvas.stateTen, -1);
                        }
                        break;
                    case 1:
                        this.setState(4);
                        break;
                    case 2:
                        this.setState(2);
                        break;
                    case 3:
                        this.setState(3);
                        GameCanvas.showMessage(new StringBuffer().append(GameCanvas.texts[30]).append("\n\n").append(GameCanvas.texts[31]).append("\n\n").append(GameCanvas.texts[32]).toString(), 340, 420, GameCanvas.smallFont, false);
                        break;
                    case 4:
                        this.setState(5);
                        GameCanvas.initMenu(true);
                        break;
                    case 5:
                        this.setState(6);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                if (Input.isPressed(131072)) {
                    // Set directly rather than through setState, so the panel's slide values are
                    // left as they are and it reappears without animating.
                    screenState = 1;
                } else if (Input.isPressed(4) && !GameCanvas.soundOn) {
                    GameCanvas.soundOn = true;
                    GameCanvas.triggerSound(GameCanvas.stateFive, 1);
                } else if (Input.isPressed(8) && GameCanvas.soundOn) {
                    GameCanvas.soundOn = false;
                    GameCanvas.soundPlayer.stop();
                }
                break;
            case 3:
                if (Input.isPressed(131072)) {
                    screenState = 1;
                } else if (Input.isPressed(2)) {
                    GameCanvas.dialogBox.scrollUp();
                } else if (Input.isPressed(1)) {
                    GameCanvas.dialogBox.scrollDown();
                }
                break;
            case 4:
                if (Input.isPressed(131072)) {
                    screenState = 1;
                    return;
                }

                if (!Input.isPressed(262144) && !Input.isPressed(65536)) {
                    return;
                }

                // Confirming restarts the level: the game is reloaded, the canvas goes to screen
                // 11 with loading starting at step 0, and the local state returns to 0.
                this.game.loadGame();
                this.startPhase(false);

                GameCanvas.screenState = 11;
                GameCanvas.loading = true;
                GameCanvas.loadStep = 0;

                menuIndex = 0;
                this.setState(0);
                break;
            case 5:
                if (Input.isPressed(131072)) {
                    screenState = 1;
                } else if (Input.isPressed(262144) || Input.isPressed(65536)) {
                    // Confirming reloads, enters phase setup with sound reset, and returns the
                    // canvas to screen 3.
                    this.game.loadGame();
                    this.startPhase(true);
                    GameCanvas.screenState = 3;
                    menuIndex = 0;
                    this.setState(0);
                }
                break;
            case 6:
                if (Input.isPressed(131072)) {
                    screenState = 1;
                } else if (Input.isPressed(262144) || Input.isPressed(65536)) {
                    GameCanvas.exitRequested = true;
                    return;
                }
                break;
            case 7:
                if (waitingChoice) {
                    // Key 512 also counts as confirm here. If achievement 12 unlocks, the first
                    // pending unlock text is shown in state 12; otherwise play returns to screen 3
                    // and special mode ends.
                    if (Input.isPressed(262144) || Input.isPressed(65536) || Input.isPressed(512)) {
                        if (this.game.unlockAchievement(12)) {
                            // Takes the first non-null entry and clears it. selectedIndex stays -1
                            // only when every entry is null.
                            for (int i = 0; i < this.game.rowUnlockText.length; ++i) {
                                if (this.game.rowUnlockText[i] != null) {
                                    selectedName = this.game.rowUnlockText[i];
                                    this.game.rowUnlockText[i] = null;
                                    selectedIndex = i;
                                    break;
                                }

                                selectedIndex = -1;
                            }
                            this.setState(12);
                        } else {
                            this.game.loadGame();
                            this.startPhase(true);
                            GameCanvas.screenState = 3;
                            menuIndex = 0;
                            this.setState(0);
                            specialMode = false;
                        }
                    }
                } else if (Input.isPressed(131072)) {
                    GameCanvas.playCue(GameCanvas.stateThree);
                    GameCanvas.clearSoundCue();
                    // In special mode the first press only switches to the score view; outside it,
                    // the player goes straight back to canvas screen 4.
                    if (specialMode) {
                        waitingChoice = true;
                    } else {
                        this.game.loadGame();
                        this.startPhase(true);
                        GameCanvas.screenState = 4;
                        this.setState(0);
                    }
                } else if (Input.isPressed(65536) || Input.isPressed(262144)) {
                    // Both branches restart through screen 11 and save the level table. In special
                    // mode the flag is set again after setState so the restart stays in special
                    // mode.
                    if (specialMode) {
                        this.startPhase(false);
                        GameCanvas.screenState = 11;
                        GameCanvas.loading = true;
                        GameCanvas.loadStep = 0;
                        GameCanvas.saveLevels(false);
                        this.setState(0);
                        specialMode = true;
                    } else {
                        this.startPhase(false);
                        GameCanvas.screenState = 11;
                        GameCanvas.loading = true;
                        GameCanvas.loadStep = 0;
                        GameCanvas.saveLevels(false);
                        this.setState(0);
                    }

                    GameCanvas.playCue(GameCanvas.stateThree);
                    GameCanvas.clearSoundCue();
                }
                break;
            case 8:
                if (Input.isPressed(262144) || Input.isPressed(65536)) {
                    GameCanvas.stopSound();
                    // Levels other than 2, 6 and 10 go to the score screen. On those three the
                    // next level is unlocked and loaded directly, with no score screen.
                    if (GameCanvas.levelIndex != 2 && GameCanvas.levelIndex != 6 && GameCanvas.levelIndex != 10) {
                        this.setState(9);
                    } else {
                        ++GameCanvas.levelIndex;
                        if (GameCanvas.levelIndex < GameCanvas.levelsUnlocked.length) {
                            GameCanvas.levelsUnlocked[GameCanvas.levelIndex]++;
                            GameCanvas.saveLevels(true);
                            this.startPhase(false);

                            GameCanvas.screenState = 11;
                            GameCanvas.loading = true;
                            GameCanvas.loadStep = 0;

                            this.setState(0);
                        }
                    }
                }
                break;
            case 9:
                if (Input.isPressed(65536) || Input.isPressed(262144)) {
                    // Saves the best score, then either shows unlock texts or advances. State 10
                    // (the credits) follows when the next index is past the level table. The game
                    // is saved in both cases.
                    GameCanvas.saveBest(totalScore);

                    if (this.game.unlockAchievement(GameCanvas.levelIndex)) {
                        for (int i = 0; i < this.game.rowUnlockText.length; ++i) {
                            if (this.game.rowUnlockText[i] != null) {
                                selectedName = this.game.rowUnlockText[i];
                                this.game.rowUnlockText[i] = null;
                                selectedIndex = i;
                                break;
                            }

                            selectedIndex = -1;
                        }
                        this.setState(12);
                    } else {
                        ++GameCanvas.levelIndex;
                        if (GameCanvas.levelIndex < GameCanvas.levelsUnlocked.length) {
                            GameCanvas.levelsUnlocked[GameCanvas.levelIndex]++;
                            GameCanvas.saveLevels(true);

                            this.startPhase(false);
                            GameCanvas.screenState = 11;
                            GameCanvas.loading = true;
                            GameCanvas.loadStep = 0;
                            this.setState(0);
                        } else {
                            this.setState(10);
                        }
                    }

                    this.game.saveGame();
                }

                // Key 131072 also saves the best score and unlocks the next level, but returns to
                // canvas screen 3 through initMenu instead of loading it.
                if (Input.isPressed(131072)) {
                    GameCanvas.saveBest(totalScore);
                    ++GameCanvas.levelIndex;
                    if (GameCanvas.levelIndex < GameCanvas.levelsUnlocked.length) {
                        GameCanvas.levelsUnlocked[GameCanvas.levelIndex]++;
                        GameCanvas.saveLevels(true);
                    }
                    GameCanvas.initMenu(true);
                    this.game.loadGame();
                    this.startPhase(true);
                    GameCanvas.screenState = 3;
                    menuIndex = 0;
                    this.setState(0);
                }
                break;
            case 10:
                // Adds 4 pixels per frame to the 1 pixel renderState already scrolls while key 2
                // is held.
                if (Input.isHeld(2)) {
                    textScrollY -= 4;
                }

                if ((Input.isPressed(65536) || Input.isPressed(262144)) && finishTimer == 0) {
                    GameCanvas.startFade(true, 0);
                    ++finishTimer;
                }
                break;
            case 12:
                if (Input.isPressed(65536) || Input.isPressed(262144)) {
                    // Each confirm shows the next pending unlock text. When none is left,
                    // selectedIndex becomes -1 with the last name still shown, and the following
                    // confirm moves on. For example, pending texts at slots 1 and 2 take two
                    // confirms to show, then a third to leave.
                    if (selectedIndex != -1) {
                        for (int i = 0; i < this.game.rowUnlockText.length; ++i) {
                            if (this.game.rowUnlockText[i] != null) {
                                selectedName = this.game.rowUnlockText[i];
                                this.game.rowUnlockText[i] = null;
                                selectedIndex = i;
                                return;
                            }

                            selectedIndex = -1;
                        }
                    } else {
                        ++GameCanvas.levelIndex;
                        if (GameCanvas.levelIndex < GameCanvas.levelsUnlocked.length) {
                            // Outside special mode the next level is unlocked, saved and loaded;
                            // in special mode the game is saved and play returns to canvas screen
                            // 3.
                            if (!specialMode) {
                                GameCanvas.levelsUnlocked[GameCanvas.levelIndex]++;
                                GameCanvas.saveLevels(true);

                                this.startPhase(false);
                                GameCanvas.screenState = 11;
                                GameCanvas.loading = true;
                                GameCanvas.loadStep = 0;
                                this.setState(0);
                            } else {
                                this.game.saveGame();
                                this.startPhase(true);
                                GameCanvas.screenState = 3;
                                menuIndex = 0;
                                this.setState(0);
                            }
                        } else {
                            this.setState(10);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the current screenState, and advances slide, scroll and fade animations as it draws,
     * so it also moves states forward: 0 and 1 swap when a slide ends, 10 goes to 11 and 11
     * returns to play.
     */
    public final void renderState(Graphics g, int baseX, int baseY) {
        switch (screenState) {
            case 0:
                // Nothing is drawn in state 0 while the canvas is loading.
                if (GameCanvas.loading) {
                    break;
                }

                // menu button
                int buttonY = 640 - (menuButtonImage.getHeight() - buttonBottomPad);
                // The step is (height - pad) >> 1 because the shift binds after the subtraction. A
                // 40-pixel button with pad 0 moves 20 then 0.
                if (slideOffset > 0) {
                    slideOffset -= menuButtonImage.getHeight() - buttonBottomPad >> 1;
                }

                if (slidingIn) {
                    // While sliding away, the y position grows from buttonY toward 640. At offset
                    // 0 the button is off-screen, and the state switches to 1.
                    g.drawImage(menuButtonImage, 0, buttonY + (menuButtonImage.getHeight() - buttonBottomPad) - slideOffset, 20);
                    g.drawImage(arrowLightImage, 7, buttonY + menuButtonImage.getHeight() - slideOffset + 7, 20);

                    if (slideOffset <= 0) {
                        this.setState(1);
                    }
                } else {
                    // Clamped so that an odd height, which leaves a negative remainder, cannot
                    // draw the button above its resting place.
                    if (slideOffset < 0) {
                        slideOffset = 0;
                    }

                    g.drawImage(menuButtonImage, 0, buttonY + slideOffset, 20);
                    g.drawImage(arrowLightImage, 7, buttonY + slideOffset - buttonBottomPad / 2 + 7, 20);
                }

                if (GameCanvas.player.layer > 0) {
                    // Shown on even frames for the first 10 frames of a positive layer, then
                    // steadily; it is hidden while soft keys are enabled.
                    if ((flashCounter < 10 && flashCounter % 2 == 0 || flashCounter >= 10) && !GameCanvas.softKeyEnabled) {
                        g.drawImage(cardImage, 356, 4, 24);
                    }

                    ++flashCounter;
                    return;
                }

                flashCounter = 0;
                return;
            case 1:
                if (slideOffset > 0) {
                    slideOffset -= panelHeight >> 1;
                }

                if (slidingIn) {
                    // Closing slides the panel down from 640 - panelHeight to 640; at offset 0 it
                    // is off-screen and state 0 brings the button back.
                    drawPanel(g, 0, 640 - panelHeight + panelHeight - slideOffset, 360, panelHeight);
                    if (slideOffset <= 0) {
                        this.setState(0);
                    }

                    if (lineSlide < 24) {
                        lineSlide += 8;
                    }

                    drawMenuItems(g, 640 - panelHeight + panelHeight - slideOffset, new String[]{GameCanvas.texts[23], GameCanvas.texts[24], GameCanvas.texts[16], GameCanvas.texts[20], GameCanvas.texts[25], GameCanvas.texts[22]});
                } else {
                    if (lineSlide > 0) {
                        lineSlide -= 8;
                    }

                    // Opening draws the panel at 640 - panelHeight + slideOffset, so with 136 it
                    // rises from 640 to 572 to 504.
                    drawPanel(g, 0, 640 - panelHeight + slideOffset, 360, panelHeight);
                    drawMenuItems(g, 640 - panelHeight + slideOffset, new String[]{GameCanvas.texts[23], GameCanvas.texts[24], GameCanvas.texts[16], GameCanvas.texts[20], GameCanvas.texts[25], GameCanvas.texts[22]});
                }

                GameCanvas.drawOverlay(g, lineSlide, true, true);
                return;
            case 2:
                int panelTop = panelHeight;
                drawPanel(g, 0, 640 - panelTop, 360, panelHeight);
                GameCanvas.whiteFont.drawString(g, GameCanvas.texts[7], 20, 640 - panelTop + 5, 20);
                if (GameCanvas.soundOn) {
                    // The active sound choice is drawn in redFont and the other in whiteFont.
                    GameCanvas.redFont.drawString(g, GameCanvas.texts[5], 150, 640 - (panelTop >> 1), 3);
                    GameCanvas.whiteFont.drawString(g, GameCanvas.texts[6], 210, 640 - (panelTop >> 1), 3);
                } else {
                    GameCanvas.whiteFont.drawString(g, GameCanvas.texts[5], 150, 640 - (panelTop >> 1), 3);
                    GameCanvas.redFont.drawString(g, GameCanvas.texts[6], 210, 640 - (panelTop >> 1), 3);
                }

                GameCanvas.drawOverlay(g, 0, false, true);
                break;
            case 3:
                GameCanvas.drawBackground(g);
                GameCanvas.whiteFont.drawString(g, GameCanvas.texts[20], 180, 140, 3);
                GameCanvas.drawOverlay(g, 0, false, true);
                GameCanvas.drawMessage(g, 10, 180, 20);
                // A previous-page arrow is drawn through DirectGraphics with manipulation 180 once
                // the dialog is past its first page; a next-page arrow is drawn while pages
                // remain.
                if (GameCanvas.dialogBox.index > 0) {
                    DirectUtils.getDirectGraphics(g).drawImage(GameCanvas.nextPageImage, 180, 157, 20, 180);
                }

                if (GameCanvas.dialogBox.index < GameCanvas.dialogBox.count - 1) {
                    g.drawImage(GameCanvas.nextPageImage, 180, 610, 3);
                    return;
                }
                break;
            case 4:
            case 5:
            case 6:
                GameCanvas.drawBackground(g);
                // The shift binds last, so the text is centred as (360 - textWidth) / 2.
                GameCanvas.dialogBox.drawText(g, 360 - GameCanvas.dialogBox.textWidth >> 1, 320, 3);
                g.setClip(0, 0, 360, 640);
                GameCanvas.drawOverlay(g, 0, true, true);
                return;
            case 7:
            case 8:
                // In special mode, after the first key press in state 7, this shows Clock.value as
                // the score instead of the dialog.
                if (specialMode && waitingChoice) {
                    resetClip(g);
                    GameCanvas.drawBackground(g);
                    GameCanvas.whiteFont.drawString(g, GameCanvas.texts[DataTables.textIds[60]], 180, 310, 3);
                    GameCanvas.smallFont.drawString(g, new StringBuffer().append("").append(Clock.value).toString(), 180, 330, 3);
                    resetClip(g);
                    GameCanvas.drawOverlay(g, 0, true, false);
                    return;
                }

                if (screenState == 7) {
                    GameCanvas.drawBackground(g);
                    GameCanvas.dialogBox.drawText(g, 360 - GameCanvas.dialogBox.textWidth >> 1, 320, 3);
                }

                if (screenState == 8) {
                    // The portrait at the left is /res/22.png when the player has a partner and
                    // /res/0.png otherwise.
                    if (GameCanvas.player.partner != null) {
                        g.drawImage(loadCachedImage("/res/22.png"), 0, 427, 36);
                    } else {
                        g.drawImage(loadCachedImage("/res/0.png"), 0, 427, 36);
                    }

                    drawPanel(g, 0, 427, 360, 213);
                    GameCanvas.dialogBox.drawText(g, 360 - GameCanvas.dialogBox.textWidth >> 1, 480, 3);
                }

                resetClip(g);
                GameCanvas.drawOverlay(g, 0, true, screenState == 7);
                return;
            case 9:
                GameCanvas.drawBackground(g);
                GameCanvas.whiteFont.drawString(g, GameCanvas.texts[17], 180, 150, 3);
                // These rows mirror the score sum in setState(9): a fixed 1000, then the step,
                // alarm, kill and skill bonuses, each clamped at 0.
                drawStats(g, 10, 170, 320, 30, GameCanvas.texts[DataTables.textIds[18]], null, "1000", GameCanvas.smallFont);
                drawStats(g, 10, 200, 320, 30, GameCanvas.texts[DataTables.textIds[19]], new StringBuffer().append("").append(stepCount).toString(), new StringBuffer().append("").append(500 - stepCount > 0 ? 500 - stepCount : 0).toString(), GameCanvas.smallFont);
                drawStats(g, 10, 230, 320, 30, GameCanvas.texts[DataTables.textIds[37]], new StringBuffer().append("").append(alarmCount).toString(), new StringBuffer().append("").append(200 - alarmCount * 10 > 0 ? 200 - alarmCount * 10 : 0).toString(), GameCanvas.smallFont);
                drawStats(g, 10, 260, 320, 30, GameCanvas.texts[DataTables.textIds[38]], new StringBuffer().append("").append(killCount).toString(), new StringBuffer().append("").append(killCount * 10).toString(), GameCanvas.smallFont);
                drawStats(g, 10, 290, 320, 30, GameCanvas.texts[DataTables.textIds[26]], new StringBuffer().append("").append(skillCount).toString(), new StringBuffer().append("").append(300 - skillCount * 10 > 0 ? 300 - skillCount * 10 : 0).toString(), GameCanvas.smallFont);
                GameCanvas.drawScrollingText(g, new StringBuffer().append(GameCanvas.texts[DataTables.textIds[65]]).append("     ").append(totalScore).toString(), GameCanvas.whiteFont, 10, 320, 10, 320, 340, 30, true);
                resetClip(g);
                GameCanvas.drawOverlay(g, 0, true, true);
                return;
            case 10:
                textWidth = 340;
                g.setColor(0);
                g.fillRect(0, 0, 360, 640);
                // The 14 characters starting at "VERSION:" in text 33 are replaced by "VERSION: "
                // followed by Main.about.
                String credits = new StringBuffer().append(GameCanvas.texts[33].substring(0, GameCanvas.texts[33].indexOf("VERSION:"))).append("VERSION: ").append(Main.about).append(GameCanvas.texts[33].substring(GameCanvas.texts[33].indexOf("VERSION:") + 14, GameCanvas.texts[33].length())).toString();
                g.setColor(0);
                g.fillRect(0, 34, 360, 640);
                textHeight = 590 + finishedImage.getHeight() + 4;
                g.drawImage(finishedImage, 180, 50, 17);
                GameCanvas.smallFont.setClip(textX, 50 + finishedImage.getHeight() + 4, textWidth, textHeight);
                GameCanvas.smallFont.drawBox(g, credits, textX, 50 + finishedImage.getHeight() + 4 + textScrollY, textWidth, 1000, 17);
                // The credits move up 1 pixel each frame; holding key 2 in handleInput adds 4
                // more.
                --textScrollY;
                GameCanvas.smallFont.setClip(0, 0, 360, 640);
                resetClip(g);
                GameCanvas.drawOverlay(g, 0, true, false);
                // Once a fade has started, finishing it moves to state 11 and clears finishTimer
                // so it can start again later.
                if (finishTimer > 0 && GameCanvas.drawFade(g, 0, 0, 360, 640)) {
                    this.setState(11);
                    finishTimer = 0;
                    return;
                }
                break;
            case 11:
                GameCanvas.showDpad = false;
                g.setColor(0);
                g.fillRect(0, 0, 360, 640);
                g.drawImage(GameCanvas.logoImage, 180, 320, 3);
                // When the logo fade ends, the game phase starts with sound, the canvas returns to
                // screen 3 and the d-pad is shown again.
                if (GameCanvas.drawFade(g, 0, 0, 360, 640)) {
                    this.startPhase(true);
                    GameCanvas.screenState = 3;
                    menuIndex = 0;
                    GameCanvas.menuDoneCount = 0;
                    this.setState(0);
                    GameCanvas.showDpad = true;
                    return;
                }
                break;
            case 12:
                resetClip(g);
                GameCanvas.drawBackground(g);
                GameCanvas.smallFont.drawString(g, GameCanvas.texts[DataTables.textIds[89]], 180, 160, 3);
                GameCanvas.smallFont.drawString(g, selectedName, 180, 170, 3);
                GameCanvas.smallFont.drawString(g, GameCanvas.texts[DataTables.textIds[90]], 180, 185, 3);
                GameCanvas.drawOverlay(g, 0, true, false);
                return;
            default:
                break;
        }

    }

    /**
     * Fills the panel and draws two outlines. The width is fixed at 355 inside and 357 outside,
     * and x is moved right by one pixel first.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        x++;
        resetClip(g);
        g.setColor(1056810);
        g.fillRect(x + 1, y + 1, 355, h - 2);
        g.setColor(7303023);
        g.drawRect(x + 1, y + 1, 355, h - 2);
        g.setColor(14408667);
        g.drawRect(x, y, 357, h);
    }

    /**
     * Lays entries 18 pixels apart, 4 pixels below startY. Each underline is the line image
     * mirrored through drawRegion transform 2, starting 10 pixels further left per row: -30, -40
     * and so on. The highlighted entry is drawn red and 2 pixels lower.
     */
    private static void drawMenuItems(Graphics g, int startY, String[] menuTexts) {
        startY += 4;

        for (int i = 0; i < menuTexts.length; i++) {
            g.drawRegion(GameCanvas.lineImage, 0, 0, GameCanvas.lineImage.getWidth(), GameCanvas.lineImage.getHeight(), 2, -30 - i * 10, startY + (i + 1) * 18 - 6, 20);
            if (menuIndex != i) {
                GameCanvas.whiteFont.drawString(g, menuTexts[i], 2, startY + i * 18, 20);
            } else {
                GameCanvas.redFont.drawString(g, menuTexts[i], 2, startY + i * 18 + 2, 20);
            }
        }

    }

    /**
     * Draws decal sprite index at (x, y) minus its anchor, clipped to (cx, cy, cw, ch). Only
     * type 1 sprites with an image are drawn.
     */
    private void drawSprite(Graphics g, int x, int y, int index, int cx, int cy, int cw, int ch) {
        if (this.spriteImages[index] == null) {
            return;
        }
        int imgW = this.spriteImages[index].getWidth();
        int imgH = this.spriteImages[index].getHeight();
        // The image's top-left sits at (x - anchorX, y - anchorY). The decal is drawn only if that
        // rectangle overlaps the clip box; otherwise the clip is left untouched.
        if (x - this.spriteAnchorX[index] <= cx + cw && x - this.spriteAnchorX[index] >= cx - imgW && y - this.spriteAnchorY[index] <= cy + ch && y - this.spriteAnchorY[index] >= cy - imgH) {
            g.setClip(cx, cy, cw, ch);
            if (index >= 0) {
                switch (this.spriteTypes[index]) {
                    case 1:
                        g.drawImage(this.spriteImages[index], x - this.spriteAnchorX[index], y - this.spriteAnchorY[index], 0);
                        // Counts only decals actually drawn; decal types other than 1 pass the
                        // bounds test but draw nothing.
                        ++this.drawnCount;
                        break;
                    default:
                        break;
                }
            }
            resetClip(g);
        }
    }

    // redraws the buffer strips uncovered by scrolling
    public final void wrapScroll() {
        // The buffer wraps around its centre point. Each pending flag repaints a one-tile strip as
        // two pieces, one on each side of viewCenter. dx and dy map buffer coordinates back to map
        // positions, using the same signs renderScene uses for its quadrants.
        int cx = 0;
        int cy = 0;
        int cw = 0;
        int ch = 0;
        int dx = 0;
        int dy = 0;
        // Repaints a one-tile-high row at viewCenterY across the full width: the right piece is
        // offset by viewCenterX - scrollX, and the left piece wraps by the right-hand width.
        if (wrapPendingX) {
            cx = viewCenterX;
            cy = viewCenterY;
            cw = mapPixelWidth - viewCenterX;
            ch = tileHeight;
            dx = viewCenterX - scrollX;
            dy = viewCenterY;
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);

            cx = 0;
            cy = viewCenterY;
            cw = viewCenterX;
            ch = tileHeight;
            dx = -(mapPixelWidth - viewCenterX + scrollX);
            dy = viewCenterY;
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);
            wrapPendingX = false;
        }

        // Repaints a one-tile-wide column at viewCenterX through the full height: the lower piece
        // is offset by viewCenterY - scrollY, and the upper piece wraps by the lower height.
        if (wrapPendingEdgeX) {
            cx = viewCenterX;
            cy = viewCenterY;
            cw = tileWidth;
            ch = mapPixelHeight - viewCenterY;
            dx = viewCenterX;
            dy = viewCenterY - scrollY;
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);

            cx = viewCenterX;
            cy = 0;
            cw = tileWidth;
            ch = viewCenterY;
            dx = viewCenterX;
            dy = -(mapPixelHeight - viewCenterY + scrollY);
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);
            wrapPendingEdgeX = false;
        }

        if (wrapPendingY) {
            // The Y branches refresh the buffer size first; the X branches use the values from the
            // last renderScene.
            mapPixelWidth = mapBuffer.getWidth();
            mapPixelHeight = mapBuffer.getHeight();

            cx = 0;
            // Repaints the row just above viewCenterY, both pieces shifted up by the wrapped
            // bottom height.
            cy = viewCenterY - tileHeight;
            cw = viewCenterX;
            ch = tileHeight;
            dx = -(mapPixelWidth - viewCenterX + scrollX);
            dy = -(mapPixelHeight - viewCenterY);
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);

            cx = viewCenterX;
            cy = viewCenterY - tileHeight;
            cw = mapPixelWidth - viewCenterX;
            ch = tileHeight;
            dx = viewCenterX - scrollX;
            dy = -(mapPixelHeight - viewCenterY);
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);
            wrapPendingY = false;
        }

        if (wrapPendingEdgeY) {
            mapPixelWidth = mapBuffer.getWidth();
            mapPixelHeight = mapBuffer.getHeight();

            // Repaints the column just left of viewCenterX, both pieces shifted left by the
            // wrapped right width.
            cx = viewCenterX - tileWidth;
            cy = 0;
            cw = tileWidth;
            ch = viewCenterY;
            dx = -(mapPixelWidth - viewCenterX);
            dy = -(mapPixelHeight - viewCenterY + scrollY);
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);

            cx = viewCenterX - tileWidth;
            cy = viewCenterY;
            cw = tileWidth;
            ch = mapPixelHeight - viewCenterY;
            dx = -(mapPixelWidth - viewCenterX);
            dy = viewCenterY - scrollY;
            drawTiles(bufferGraphics, cx, cy, cw, ch, dx, dy);
            drawOverlay(bufferGraphics, cx, cy, cw, ch, dx, dy);
            wrapPendingEdgeY = false;
        }
    }

    // draw floor tiles onto the buffer
    private void drawTiles(Graphics g, int cx, int cy, int cw, int ch, int dx, int dy) {
        // Clears the clip rectangle to the background colour first, so cells with no tile come out
        // as background.
        g.setColor(333080);
        g.fillRect(cx, cy, cw, ch);

        // walk the isometric grid column by column, starting from the right edge
        int curX = offsetX + this.toScreenX(this.mapWidth, 0) + dx;
        // The walk starts at the projection of (mapWidth, 0), so tile (x, y) is drawn at
        // toScreenX(x + 1, y) and toScreenY(x + 1, y), plus the offsets and dx, dy. Each column
        // steps left and down by half a tile, and each tile down the column steps right and down.
        int curY = offsetY + this.toScreenY(this.mapWidth, 0) + dy;
        int halfW = this.tileWidth >> 1;
        int halfH = this.tileHeight >> 1;
        byte tileIndex = 0;
        int drawX = curX;
        int drawY = curY;

        for (int x = this.mapWidth - 1; x > -1; --x) {
            drawX = curX;
            drawY = curY;

            for (int y = 0; y < this.mapHeight; ++y) {
                // Negative tile values, such as -1, are skipped. A tile is drawn only when its
                // tileWidth-by-tileHeight box touches the clip rectangle.
                if ((tileIndex = this.tileGrid[y][x]) >= 0
                        && drawX + this.tileWidth >= cx
                        && drawX <= cx + cw
                        && drawY <= cy + ch
                        && drawY + this.tileHeight >= cy) {

                    g.setClip(cx, cy, cw, ch);
                    if (tileIndex < this.tileKinds.length) {
                        byte tileType = this.tileKinds[tileIndex];
                        if (this.useImages) {
                            if (tileType < this.sceneTiles.length) {
                                // Anchor 20 is TOP|LEFT in MIDP Graphics, so the tile image's
                                // corner sits at the walk position.
                                g.drawImage(this.sceneTiles[tileType], drawX, drawY, 20);
                            }
                        } else {
                            g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
                            resetClip(g);
                        }
                    }
                }

                drawX += halfW;
                drawY += halfH;
            }

            curX -= halfW;
            curY += halfH;
        }
        resetClip(g);
    }

    /**
     * Takes tile x and y, in that order, and passes them to setSubMask as row then column; callers
     * pass sub-cell coordinates.
     */
    public final void setSubMaskSwapped(int x, int y, int mask) {
        this.setSubMask(y, x, mask);
    }

    public static void resetClip(Graphics g) {
        // Sets the clip 32 pixels wider and 16 pixels taller than the canvas, so drawing just past
        // the edge is not cut off.
        g.setClip(0, 0, GameCanvas.canvasWidth + 32, GameCanvas.canvasHeight + 16);
    }

    // straight path from (x, y) towards (targetX, targetY), first along x then along y
    public static Vector straightPath(int targetX, int targetY, int x, int y) {
        // Walks one tile at a time and finishes x before y. Both ends are included and blocking is
        // never checked. From (1,1) to target (3,2) it gives (1,1), (2,1), (3,1), (3,2).
        Vector path = new Vector();
        path.addElement(new byte[]{(byte) x, (byte) y});
        while (targetX != x || targetY != y) {
            if (targetX > x) {
                x++;
            } else if (targetX < x) {
                x--;
            } else if (targetY > y) {
                y++;
            } else if (targetY < y) {
                y--;
            }
            path.addElement(new byte[]{(byte) x, (byte) y});
        }
        return path;
    }

    // A* search on the tile grid; returns the steps from goal back towards start, or null
    public final Vector findPath(int fromX, int fromY, int toX, int toY) {
        // Coordinates and costs are stored as bytes, so map sizes are expected to stay within the
        // byte range. Start equal to goal returns null, as does a goal that cannot be reached.
        this.startX = (byte) fromX;
        this.startY = (byte) fromY;
        this.goalX = (byte) toX;
        this.goalY = (byte) toY;
        if (fromX == toX && fromY == toY) {
            return null;
        }
        this.noPath = false;
        this.searching = false;
        this.openCount = 0;
        this.closedCount = 0;
        this.openList.removeAllElements();
        this.closedList.removeAllElements();
        // Every node is reset so that no parent or cost survives from an earlier search.
        for (int x = 0; x < this.mapWidth; x++) {
            for (int y = 0; y < this.mapHeight; y++) {
                this.pathCost[x][y] = 0;
                for (int k = 0; k < 5; k++) {
                    this.pathNodes[x][y][k] = 0;
                }
            }
        }
        for (int y = 0; y < this.mapHeight; y++) {
            for (int x = 0; x < this.mapWidth; x++) {
                this.pathNodes[x][y][0] = (byte) x;
                this.pathNodes[x][y][1] = (byte) y;
                // The g value starts as the Manhattan distance from the start, h is the Manhattan
                // distance to the goal, and the step cost is 1 everywhere. pathCost holds g + h.
                this.pathNodes[x][y][2] = (byte) (Math.abs(y - this.startY) + Math.abs(x - this.startX));
                this.pathNodes[x][y][3] = (byte) (Math.abs(y - this.goalY) + Math.abs(x - this.goalX));
                this.pathNodes[x][y][4] = 1;
                this.pathCost[x][y] = this.pathNodes[x][y][2] + this.pathNodes[x][y][3];
            }
        }
        this.pathNodes[this.startX][this.startY][2] = 0;
        // The start is closed and its four open neighbours are opened with the start as parent.
        // Coordinates off the map count as blocked, because (byte)(0 - 1) is -1.
        this.addClosed(this.startX, this.startY);
        byte[] dirX = {1, -1, 0, 0};
        byte[] dirY = {0, 0, 1, -1};
        for (int d = 0; d < 4; d++) {
            if (!this.isBlocked((byte) (this.startX + dirX[d]), (byte) (this.startY + dirY[d]), true)) {
                this.addOpen((byte) (this.startX + dirX[d]), (byte) (this.startY + dirY[d]));
                this.setParent((byte) (this.startX + dirX[d]), (byte) (this.startY + dirY[d]), this.startX, this.startY);
                this.updateNodeCost((byte) (this.startX + dirX[d]), (byte) (this.startY + dirY[d]));
            }
        }
        this.goalBlocked = this.isBlocked(this.goalX, this.goalY, true);
        this.searching = true;
        search:
        while (this.searching) {
            if (this.openList.size() == 0) {
                this.searching = false;
                this.noPath = true;
                continue;
            }
            // pick the open node with the lowest total cost
            byte[] first = (byte[]) this.openList.elementAt(0);
            // Takes the first node with the lowest g + h; the comparison is strict, so ties go to
            // the node earlier in openList. Each pick is a linear scan.
            int bestCost = this.pathCost[first[0]][first[1]];
            int bestIndex = 0;
            for (int i = 0; i < this.openCount; i++) {
                byte[] node = (byte[]) this.openList.elementAt(i);
                if (bestCost > this.pathCost[node[0]][node[1]]) {
                    bestCost = this.pathCost[node[0]][node[1]];
                    bestIndex = i;
                }
            }
            byte[] current = (byte[]) this.openList.elementAt(bestIndex);
            byte curX = current[0];
            byte curY = current[1];
            this.addClosed(curX, curY);
            // A goal taken from the open list ends the search, even with no neighbour left to add.
            if (curX == this.goalX && curY == this.goalY) {
                this.searching = false;
                continue search;
            }
            // The current node is removed from openList only after it was added to closedList, so
            // both counts stay in step with their vectors.
            for (int i = 0; i < this.openCount; i++) {
                byte[] node = (byte[]) this.openList.elementAt(i);
                if (node[0] == curX && node[1] == curY) {
                    this.openList.removeElementAt(i);
                    this.openCount--;
                    break;
                }
            }
            byte[] stepX = {1, -1, 0, 0};
            byte[] stepY = {0, 0, 1, -1};
            for (int d = 0; d < 4; d++) {
                // A blocked neighbour is still taken when it is the goal and goalBlocked is set,
                // so paths can end on an occupied tile.
                if (!this.isBlocked((byte) (curX + stepX[d]), (byte) (curY + stepY[d]), true)
                        || this.goalBlocked && curX + stepX[d] == this.goalX && curY + stepY[d] == this.goalY) {
                    byte nextX = (byte) (curX + stepX[d]);
                    byte nextY = (byte) (curY + stepY[d]);
                    boolean closed = false;
                    for (int i = 0; i < this.closedCount; i++) {
                        byte[] node = (byte[]) this.closedList.elementAt(i);
                        if (node[0] == nextX && node[1] == nextY) {
                            closed = true;
                            break;
                        }
                    }
                    if (closed) {
                        continue;
                    }
                    boolean open = false;
                    for (int i = 0; i < this.openCount; i++) {
                        byte[] node = (byte[]) this.openList.elementAt(i);
                        if (node[0] == nextX && node[1] == nextY) {
                            open = true;
                            break;
                        }
                    }
                    if (open) {
                        // An already-open neighbour gets the current node as its new parent only
                        // when that makes its g strictly smaller.
                        if (this.pathNodes[curX + stepX[d]][curY + stepY[d]][2]
                                <= this.costFromStart(curX, curY) + this.pathNodes[curX + stepX[d]][curY + stepY[d]][4]) {
                            continue;
                        }
                        this.setParent(nextX, nextY, curX, curY);
                    } else {
                        this.addOpen(nextX, nextY);
                        this.setParent(nextX, nextY, curX, curY);
                        // The search ends as soon as the goal is first opened. A goal opened during
                        // seeding ends it when taken as current, above.
                        if (curX + stepX[d] == this.goalX && curY + stepY[d] == this.goalY) {
                            this.searching = false;
                            continue search;
                        }
                    }
                    // Recomputes g from the parent, refreshes h, and stores the new g + h in
                    // pathCost for the next pick.
                    this.updateNodeCost(nextX, nextY);
                }
            }
        }
        // Follows parents back from the goal and stops before the start, so the start is never in
        // the result. Example: start (0,0) and goal (2,0) on an open map give {(2,0), (1,0)}.
        Vector path = new Vector();
        if (!this.noPath) {
            path.addElement(new byte[]{this.goalX, this.goalY});
            byte px = this.pathNodes[this.goalX][this.goalY][0];
            byte py = this.pathNodes[this.goalX][this.goalY][1];
            do {
                if (px == this.startX && py == this.startY) {
                    return path;
                }
                byte[] step = new byte[2];
                step[0] = px;
                step[1] = py;
                if (!this.goalBlocked || px != this.goalX || py != this.goalY) {
                    path.addElement(step);
                }
                px = this.pathNodes[step[0]][step[1]][0];
                py = this.pathNodes[step[0]][step[1]][1];
            } while (px != this.startX || py != this.startY);
            return path;
        }
        return null;
    }

    /**
     * Records an {x, y} pair and keeps openCount in step; a tile already in the list is not
     * checked for.
     */
    private void addOpen(byte x, byte y) {
        byte[] node = {x, y};
        this.openList.addElement(node);
        this.openCount++;
    }

    private void addClosed(byte x, byte y) {
        byte[] node = {x, y};
        this.closedList.addElement(node);
        this.closedCount++;
    }

    private void setParent(byte x, byte y, byte parentX, byte parentY) {
        this.pathNodes[x][y][0] = parentX;
        this.pathNodes[x][y][1] = parentY;
    }

    /**
     * The parent's g plus this node's step cost; the sum is narrowed back to a byte.
     */
    private byte costFromStart(byte x, byte y) {
        return (byte) (this.pathNodes[this.pathNodes[x][y][0]][this.pathNodes[x][y][1]][2] + this.pathNodes[x][y][4]);
    }

    private void updateNodeCost(byte x, byte y) {
        this.pathNodes[x][y][2] = this.costFromStart(x, y);
        this.pathNodes[x][y][3] = (byte) (Math.abs(x - this.goalX) + Math.abs(y - this.goalY));
        this.pathCost[x][y] = this.pathNodes[x][y][2] + this.pathNodes[x][y][3];
    }

    /**
     * checkObjects is not read. Tiles off the map or flagged in blockGrid are blocked. A unit on
     * the tile blocks only if isSolid holds and its state is not 25.
     */
    private boolean isBlocked(int x, int y, boolean checkObjects) {
        if (y >= 0 && x >= 0 && y < this.mapHeight && x < this.mapWidth) {
            if (this.blockGrid[y][x]) {
                return true;
            }
            byte index;
            Unit object;
            if ((index = this.objectGrid[y][x]) != -128 && (object = getObject(index)) != null && object.state != 25) {
                return isSolid(object);
            }
            return false;
        }
        return true;
    }

    /**
     * Same rules as isBlocked with one change: a state-3 unit never blocks here, while a state-25
     * unit is judged by isSolid like any other.
     */
    public final boolean isBlockedAt(int x, int y, boolean checkObjects) {
        if (y >= 0 && x >= 0 && y < this.mapHeight && x < this.mapWidth) {
            if (this.blockGrid[y][x]) {
                return true;
            }
            byte index;
            Unit object;
            if ((index = this.objectGrid[y][x]) != -128 && (object = getObject(index)) != null) {
                if (object.state == 3) {
                    return false;
                }
                return isSolid(object);
            }
            return false;
        }
        return true;
    }

    /**
     * A unit blocks when its solid flag is set and its action is not 6; null never blocks.
     */
    private static boolean isSolid(Unit object) {
        if (object != null) {
            return object.action != 6 && object.solid;
        }
        return false;
    }

    /**
     * tileIndex must be a valid index into tileBlocks. Any unit on the tile is removed. Blocking
     * is then set from the tile type, and the sub-cells are either given bit 1 or wiped, which
     * also drops the revealed bit 4.
     */
    public final void setGroundTile(int tileX, int tileY, byte tileIndex) {
        this.tileGrid[tileY][tileX] = tileIndex;
        Unit object;
        if ((object = this.getObjectAt(tileX, tileY)) != null) {
            object.remove();
        }
        this.setBlocked(tileX, tileY, this.tileBlocks[tileIndex]);

        if (this.tileBlocks[tileIndex]) {
            this.setSubMask(tileY << 2, tileX << 2, 1);
        } else {
            this.setSubMask(tileY << 2, tileX << 2, -1);
        }
    }

    /**
     * -128 clears the decal, unblocks the tile and wipes its sub-cells. Any other value stamps the
     * footprint, which may block or unblock neighbouring tiles too.
     */
    public final void setOverlayTile(int tileX, int tileY, byte tileIndex) {
        this.overlayGrid[tileY][tileX] = tileIndex;
        if (tileIndex != -128) {
            this.stampBlock(tileX, tileY, tileIndex);
        } else {
            this.setBlocked(tileX, tileY, false);
            this.setSubMask(tileY << 2, tileX << 2, -1);
        }
    }

    private void setBlocked(int x, int y, boolean value) {
        this.blockGrid[y][x] = value;
    }

    /**
     * Reads exactly length bytes; a stream that ends first throws.
     */
    public static final byte[] readBytes(DataInputStream stream, int length) throws IOException {
        // Callers pass lengths read from the data files; a negative length makes the array
        // allocation fail before any read.
        byte[] bytes = new byte[length];
        stream.readFully(bytes, 0, length);
        return bytes;
    }

    /**
     * Draws one frame: the buffered map, units in depth order, the HUD and the letterbox bars.
     * Nothing is drawn in screen state 10. The player must be set, since the HUD code reads it
     * without a check.
     */
    public final void renderScene(Graphics g) {
        if (screenState == 10) {
            return;
        }
        this.drawnCount = 0;
        // The offset alternates sign while shrinking: timer 4, 3, 2, 1 gives +4, -3, +2, -1, then 0.
        if (shakeTimer > 0) {
            int amp = shakeTimer;
            if ((shakeTimer & 1) != 0) {
                amp = -amp;
            }
            shakeOffset = amp;
            --shakeTimer;
        } else {
            shakeOffset = 0;
        }
        g.setColor(333080);
        // Both dimensions of this fill use canvasWidth; the full-canvas fill a few lines below
        // uses the real height.
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasWidth);
        if (!bufferReady) {
            mapPixelWidth = mapBuffer.getWidth();
            mapPixelHeight = mapBuffer.getHeight();
            bufferGraphics.setColor(333080);
            bufferGraphics.fillRect(0, 0, mapPixelWidth, mapPixelHeight);
            // fill the four quadrants of the buffer around the view center
            int rightWidth = mapPixelWidth - viewCenterX;
            // On a full repaint, each quadrant is drawn with offsets that wrap it to the far side
            // of the centre. The top-left buffer quadrant shows the map part that sits right and
            // below it on screen.
            int bottomHeight = mapPixelHeight - viewCenterY;
            this.drawTiles(bufferGraphics, 0, 0, viewCenterX, viewCenterY, -rightWidth, -bottomHeight);
            this.drawOverlay(bufferGraphics, 0, 0, viewCenterX, viewCenterY, -rightWidth, -bottomHeight);
            this.drawTiles(bufferGraphics, 0, viewCenterY, viewCenterX, bottomHeight, -rightWidth, viewCenterY);
            this.drawOverlay(bufferGraphics, 0, viewCenterY, viewCenterX, bottomHeight, -rightWidth, viewCenterY);
            this.drawTiles(bufferGraphics, viewCenterX, 0, rightWidth, viewCenterY, viewCenterX, -bottomHeight);
            this.drawOverlay(bufferGraphics, viewCenterX, 0, rightWidth, viewCenterY, viewCenterX, -bottomHeight);
            this.drawTiles(bufferGraphics, viewCenterX, viewCenterY, rightWidth, bottomHeight, viewCenterX, viewCenterY);
            this.drawOverlay(bufferGraphics, viewCenterX, viewCenterY, rightWidth, bottomHeight, viewCenterX, viewCenterY);
            bufferReady = true;
        }
        g.setColor(333080);
        g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        mapPixelWidth = mapBuffer.getWidth();
        mapPixelHeight = mapBuffer.getHeight();
        // The buffer is blitted four times, and each clip shows one wrapped quadrant. The copies
        // are offset by scrollX and scrollY so the split follows the scroll without a full
        // repaint.
        int ux = -viewCenterX + scrollX - this.viewPadX;
        int uy = -viewCenterY + scrollY - this.viewPadY;
        g.setClip(0, shakeOffset, mapPixelWidth - viewCenterX + scrollX, mapPixelHeight - viewCenterY + scrollY);
        g.setColor(11184810);
        g.fillRect(0, shakeOffset, mapPixelWidth - viewCenterX + scrollX, mapPixelHeight - viewCenterY + scrollY);
        g.drawImage(mapBuffer, ux, uy + shakeOffset, 0);
        ux = mapPixelWidth - viewCenterX + scrollX - this.viewPadX;
        uy = -viewCenterY + scrollY - this.viewPadY;
        g.setClip(ux, shakeOffset, viewCenterX + scrollX + this.tileWidth, mapPixelHeight - viewCenterY + scrollY);
        g.setColor(16776960);
        g.fillRect(ux, shakeOffset, viewCenterX + scrollX, mapPixelHeight - viewCenterY + scrollY);
        g.drawImage(mapBuffer, ux, uy + shakeOffset, 0);
        ux = mapPixelWidth - viewCenterX + scrollX - this.viewPadX;
        uy = mapPixelHeight - viewCenterY + scrollY - this.viewPadY;
        g.setClip(ux, uy + shakeOffset, viewCenterX + scrollX + this.tileWidth, viewCenterY + scrollY);
        g.drawImage(mapBuffer, ux, uy + shakeOffset, 0);
        ux = -viewCenterX + scrollX - this.viewPadX;
        uy = mapPixelHeight - viewCenterY + scrollY - this.viewPadY;
        g.setClip(0, uy + shakeOffset, mapPixelWidth - viewCenterX + scrollX, viewCenterY + scrollY);
        g.drawImage(mapBuffer, ux, uy + shakeOffset, 0);

        // flat objects are drawn below everything else
        for (int i = 0; i < objects.length; ++i) {
            // Flat units are drawn first, under everything else: states 6 and 14, state 9 with
            // action 14, and state 3 when not walkable with delay -1. refreshVisibleObjects leaves
            // these same cases out.
            if (this.isOnScreen(objects[i]) && (objects[i].state == 6 || objects[i].state == 14 || objects[i].state == 9 && objects[i].action == 14 || objects[i].state == 3 && !objects[i].walkable && objects[i].delay == -1)) {
                this.drawObject(g, objects[i], 11, 1);
            }
        }
        if (hasBoss) {
            boss.sprite.draw(g, boss.baseX + boss.offsetX, boss.baseY + 4 + boss.offsetY);
        }

        for (int i = 0; i < this.visibleObjects.length; ++i) {
            if (this.visibleObjects[i] != null && GameCanvas.player != null) {
                if (this.visibleObjects[i] != null) {
                    // The boss timer is drawn at most once per frame, when the first unit lower
                    // than clockY + 200 is reached, so later units cover it. In phase 15 it is
                    // left for the HUD pass.
                    if (hasBoss && this.visibleObjects[i].offsetY + offsetY > boss.clockY + 200 && !overlayShown && boss.phase != 15) {
                        overlayShown = true;
                        boss.drawTimer(g);
                    }

                    // A state-0 unit on the player's tile is skipped while the player holds or
                    // acts with action 3 and is not escorted; the player is drawn after the loop
                    // instead.
                    if (GameCanvas.player != null && GameCanvas.player.tileX == this.visibleObjects[i].tileX && GameCanvas.player.tileY == this.visibleObjects[i].tileY
                            && (GameCanvas.player.holding || GameCanvas.player.action == 3) && !GameCanvas.player.escorted && this.visibleObjects[i].state == 0) {
                        continue;
                    }
                    this.drawObject(g, this.visibleObjects[i], 11, 1);
                }
                // Drawn entries are cleared. The whole array is replaced below, so
                // refreshVisibleObjects has to refill it before the next frame or no units appear.
                this.visibleObjects[i] = null;
            }
        }
        if ((GameCanvas.player.holding || GameCanvas.player.action == 3) && !GameCanvas.player.escorted) {
            this.drawObject(g, GameCanvas.player, 11, 1);
            // objects in front of the player are drawn again on top
            Unit near;
            // Units in states 29, 26, 2 or 16 on the tiles left of and below the player are drawn
            // again so they stay in front of the player.
            if ((near = this.getObjectAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY)) != null
                    && (near.state == 29 || near.state == 26 || near.state == 2 || near.state == 16)) {
                this.drawObject(g, near, 11, 1);
            }
            if ((near = this.getObjectAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY + 1)) != null
                    && (near.state == 29 || near.state == 26 || near.state == 2 || near.state == 16)) {
                this.drawObject(g, near, 11, 1);
            }
            if ((near = this.getObjectAt(GameCanvas.player.tileX - 1, GameCanvas.player.tileY + 2)) != null
                    && (near.state == 29 || near.state == 26 || near.state == 2 || near.state == 16)) {
                this.drawObject(g, near, 11, 1);
            }
            if ((GameCanvas.player.action == 3 || GameCanvas.player.holding) && (near = this.getObjectAt(GameCanvas.player.tileX, GameCanvas.player.tileY + 1)) != null
                    && (near.state == 29 || near.state == 26 || near.state == 2 || near.state == 16)) {
                this.drawObject(g, near, 11, 1);
            }
        }
        this.visibleObjects = new Unit[100];
        resetClip(g);
        if (!GameCanvas.player.hidden && GameCanvas.player.partner == null && !GameCanvas.softKeyEnabled && !specialMode && screenState != 8) {
            // Three mode icons are stacked diagonally at (5,5), (13,11) and (21,17); the mode sets
            // their order, and a mode outside 0 to 2 draws none.
            switch (GameCanvas.player.mode) {
                case 0:
                    g.drawImage(iceStateImage, 5, 5, 20);
                    g.drawImage(fireStateImage, 13, 11, 20);
                    g.drawImage(normalImage, 21, 17, 20);
                    break;
                case 1:
                    g.drawImage(iceStateImage, 5, 5, 20);
                    g.drawImage(normalImage, 13, 11, 20);
                    g.drawImage(fireStateImage, 21, 17, 20);
                    break;
                case 2:
                    g.drawImage(normalImage, 5, 5, 20);
                    g.drawImage(fireStateImage, 13, 11, 20);
                    g.drawImage(iceStateImage, 21, 17, 20);
                    break;
                default:
                    break;
            }

            g.drawImage(changeArrowImage, 5, iceStateImage.getHeight() + 5, 20);
            if (blinkTimer > 0) {
                --blinkTimer;
            }

            // The close icon is drawn plainly and again mirrored through drawRegion transform 2
            // beside it, on odd blinkTimer values only.
            if (blinkTimer % 2 != 0) {
                g.drawImage(closeImage, 10, 10, 20);
                g.drawRegion(closeImage, 0, 0, closeImage.getWidth(), closeImage.getHeight(), 2, 10 + closeImage.getWidth(), 10, 20);
            }
        }

        // The boss timer appears here when the unit loop did not draw it this frame, or when the
        // boss is in phase 15.
        if (hasBoss && (boss.phase == 15 || !overlayShown)) {
            boss.drawTimer(g);
        }
        if (hasBoss && !specialMode) {
            Clock.drawIcon(g);
            Clock.drawBar(g);
        }
        if (specialMode) {
            GameCanvas.redFont.drawString(g, new StringBuffer().append(GameCanvas.texts[DataTables.textIds[65]]).append(":").toString(), 300, 20, 24);
            GameCanvas.redFont.drawString(g, new StringBuffer().append("").append(Clock.value).toString(), 355, 20, 24);
        }
        int barSize = this.letterboxSize;
        // Black bars of letterboxSize pixels are drawn at the top and bottom of a fixed 360-by-640
        // screen, each edged by a grey line.
        if (barSize > 0) {
            int bottomY = 640 - barSize;
            g.setColor(0);
            g.fillRect(0, 0, 360, barSize);
            g.fillRect(0, bottomY, 360, barSize);
            g.setColor(6710886);
            g.drawLine(0, barSize, 360, barSize);
            g.drawLine(0, bottomY, 360, bottomY);
        }

        overlayShown = false;
    }

    /**
     * Builds the draw list for renderScene from on-screen units that are not flat and not state
     * 100, then appends every Clock unit when a boss is present. The work list holds at most 100
     * entries.
     */
    public final void refreshVisibleObjects(boolean sort) {
        this.visibleObjects = new Unit[100];
        int objectIndex = 0;
        if (objects != null) {
            for (int i = 0; i < objects.length; ++i) {
                if (objects[i] != null && this.isOnScreen(objects[i]) && objects[i].state != 6 && objects[i].state != 14 && (objects[i].state != 3 || objects[i].state == 3 && objects[i].delay != -1) && objects[i].state != 100 && (objects[i].state != 9 || objects[i].action != 14)) {
                    this.visibleObjects[objectIndex] = objects[i];
                    objectIndex++;
                }
            }

            if (hasBoss) {
                for (int i = 0; i < Clock.units.length; ++i) {
                    this.visibleObjects[objectIndex] = Clock.units[i];
                    objectIndex++;
                }
            }

            // Trimmed to the real count, so an empty screen gives a zero-length array.
            Unit[] trimmed = new Unit[objectIndex];

            for (int i = 0; i < trimmed.length; ++i) {
                trimmed[i] = this.visibleObjects[i];
            }

            this.visibleObjects = trimmed;

            if (sort) {
                // order by screen depth
                Unit[] sorted = this.visibleObjects;
                int length = sorted.length;
                Unit[] result = new Unit[length];

                // Each unit's slot is the number of units that come before it: those with a
                // smaller offsetY, or the same offsetY and a larger offsetX. For units at (0,10),
                // (5,20) and (3,20) the order is (0,10), (5,20), (3,20).
                for (int i = 0; i < length; ++i) {
                    int rank = 0;

                    for (int j = 0; j < length; ++j) {
                        if (i != j && (sorted[i].offsetY > sorted[j].offsetY || sorted[i].offsetY == sorted[j].offsetY && sorted[i].offsetX < sorted[j].offsetX)) {
                            ++rank;
                        }
                    }

                    // When two units share a slot, a unit whose state differs goes to the next or
                    // second-next free slot. A unit whose state matches the occupant is left out,
                    // and slots can stay null, which renderScene skips.
                    if (result[rank] == null) {
                        result[rank] = sorted[i];
                    } else if (result[rank].state != sorted[i].state) {
                        if (result[rank + 1] == null || result[rank + 1].state == sorted[i].state) {
                            result[rank + 1] = sorted[i];
                        } else {
                            result[rank + 2] = sorted[i];
                        }
                    }
                }

                this.visibleObjects = result;
            }
        }

    }

    /**
     * Uses a 40-by-60 box around the unit's screen point, 20 pixels left and 50 pixels up. The
     * unit counts as visible if that box overlaps a fixed 360-by-640 screen.
     */
    private boolean isOnScreen(Unit object) {
        if (object != null) {
            int screenX = object.offsetX + offsetX + this.viewPadX;
            int screenY = object.offsetY + offsetY - this.viewPadY;
            int left = screenX - 20;
            int top = screenY - 50;
            return left <= 360 && top <= 640 && left + 40 >= 0 && top + 60 >= 0;
        } else {
            return false;
        }
    }

    private void drawObject(Graphics g, Unit object, int marginX, int marginY) {
        // The 11 and 1 pixel shifts are fixed; the marginX and marginY arguments are not read.
        int sx = object.offsetX + offsetX + 11 + this.viewPadX;
        int sy = object.offsetY + offsetY + 1 - this.viewPadY;
        // The clip box is clipWidth by timer, centred on the unit and shifted 10 px up and left.
        int clipX = sx - object.clipWidth / 2 - 10;
        int clipY = sy - object.timer / 2 - 10;
        int clipW = object.clipWidth;
        int clipH = object.timer;
        // A state-8 unit is drawn only when its toggled flag is set; hidden units and units
        // without a sprite are skipped.
        if (object.sprite != null && !object.hidden && (object.state != 8 || object.state == 8 && object.toggled)) {
            byte overlayIndex = this.overlayGrid[object.tileY][object.tileX];
            byte lift;
            // Only a state-0 unit takes the lift of the decal on its tile, so it appears raised by
            // that many pixels.
            if (overlayIndex >= 0 && object.state == 0) {
                lift = this.spriteLift[overlayIndex];
            } else {
                lift = 0;
            }

            object.render(g, 0, sx - 10, sy + lift + shakeOffset);
            // After drawing, decals on tiles with y at or below and x at or left of the unit are
            // redrawn clipped to the unit's box, so they cover it. State-7 units get no redraw.
            if (object.state != 7) {
                // redraw decorations in front of the object
                resetClip(g);
                int rowX = offsetX + this.toScreenX(this.mapWidth, 0) - 16;
                int rowY = offsetY + this.toScreenY(this.mapWidth, 0) - 16;
                int tileHalfW = this.tileWidth / 2;
                int tileHalfH = this.tileHeight / 2;
                int drawX = rowX;
                int drawY = rowY;

                for (int x = this.mapWidth - 1; x > -1; --x) {
                    drawX = rowX;
                    drawY = rowY;

                    for (int y = 0; y < this.mapHeight; ++y) {
                        byte decal;
                        if ((decal = this.overlayGrid[y][x]) != -128 && y >= object.tileY && x <= object.tileX) {
                            this.drawSprite(g, drawX, drawY, decal, clipX, clipY, clipW, clipH);
                        }

                        drawX += tileHalfW;
                        drawY += tileHalfH;
                    }

                    rowX -= tileHalfW;
                    rowY += tileHalfH;
                }
            }
        }

        resetClip(g);
    }

    // draw decorations onto the buffer
    private void drawOverlay(Graphics g, int cx, int cy, int cw, int ch, int dx, int dy) {
        // Walks the grid the same way drawTiles does, but paints no background. Each decal goes
        // through drawSprite's bounds test and anchors, and only cells with a decal are visited.
        this.drawnCount = 0;
        resetClip(g);
        int curX = offsetX + this.toScreenX(this.mapWidth, 0) + dx;
        int curY = offsetY + this.toScreenY(this.mapWidth, 0) + dy;
        int halfW = this.tileWidth / 2;
        int halfH = this.tileHeight / 2;
        byte tileIndex = 0;
        int drawX = curX;
        int drawY = curY;

        for (int x = this.mapWidth - 1; x > -1; --x) {
            drawX = curX;
            drawY = curY;
            for (int y = 0; y < this.mapHeight; ++y) {
                if ((tileIndex = this.overlayGrid[y][x]) != -128) {
                    this.drawSprite(g, drawX, drawY, tileIndex, cx, cy, cw, ch);
                }

                drawX += halfW;
                drawY += halfH;
            }

            curX -= halfW;
            curY += halfH;
        }
    }

    /**
     * Drops the level's tables, grids, units and pathfinding arrays, resets the boss, screen and
     * score state, and removes the HUD and portrait images from the cache. The static mapBuffer is
     * kept, and stepCount is reset by the constructor rather than here.
     */
    public final void unloadAll() {
        baseNames = null;
        dirNames = null;
        visibleFlags = null;
        hiddenFlags = null;
        liftFlags = null;
        stopFlags = null;
        swimFlags = null;
        jumpFlags = null;
        climbFlags = null;
        loopFlags = null;
        dropFlags = null;
        spriteIds = null;
        this.pathCost = null;
        this.pathNodes = null;
        this.objectGrid = null;
        this.tileGrid = null;
        this.overlayGrid = null;
        this.blockGrid = null;
        objects = null;
        this.useImages = true;
        this.tileKinds = null;
        this.tileBlocks = null;
        this.tileDamage = null;
        this.tileRevealed = null;
        this.tileLocked = null;
        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
        this.spriteAnchorX = null;
        this.spriteAnchorY = null;
        this.spriteMasks = null;
        this.spriteCellsW = null;
        this.spriteCellsH = null;
        this.spriteLift = null;
        this.spriteTypes = null;
        this.spriteImages = null;
        hasBoss = false;
        overlayShown = false;
        if (boss != null) {
            // Clock.value is cleared only when a boss existed.
            Clock.value = 0;
            boss.reset();
        }

        boss = null;

        iceStateImage = removeCachedImage("/res/ice_state.png");
        fireStateImage = removeCachedImage("/res/fire_state.png");
        normalImage = removeCachedImage("/res/normal.png");
        changeArrowImage = removeCachedImage("/res/change_arrow.png");
        menuButtonImage = removeCachedImage("/res/menu_button.png");
        arrowLightImage = removeCachedImage("/res/arrow_light.png");
        tipsImage = removeCachedImage("/res/tips.png");
        cardImage = removeCachedImage("/res/card.png");
        closeImage = removeCachedImage("/res/x.png");
        screenState = 0;
        slidingIn = false;
        slideOffset = 0;
        lineSlide = 0;
        menuIndex = 0;
        buttonBottomPad = 0;
        lastTime = 0L;
        alarmCount = 0;
        gameOver = false;
        skillCount = 0;
        killCount = 0;
        totalScore = 0;
        SpriteAnimator.clearCache();
        if (sprites != null) {
            sprites[0] = removeCachedImage("/res/0.png");
            sprites[22] = removeCachedImage("/res/22.png");
            sprites[27] = removeCachedImage("/res/27.png");
        }
        this.sprites = null;
        this.openList = null;
        this.closedList = null;
        // Fresh empty lists are created so findPath can run without a new GameMap.
        this.openList = new Vector();
        this.closedList = new Vector();
        finishedImage = removeCachedImage("/res/finished.png");
        this.visibleObjects = null;
        // Reset to the same 30-slot size the field starts with.
        this.visibleObjects = new Unit[30];
    }

    /**
     * Sets canvas phase 3, and triggers sound 0 only when reset is true and sound is on.
     */
    private void startPhase(boolean reset) {
        GameCanvas.phase = 3;
        if (GameCanvas.soundOn && reset) {
            GameCanvas.triggerSound(0, -1);
        }

    }
}
