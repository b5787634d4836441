/*
 * Models one actor on the level grid and drives it every frame. readLevelData and readTable load
 * its role scripts, and applyCommand reads the setup bytes for its state. update works through its
 * command stack and, for the player, key input; render draws it and moves it on when an animation
 * ends. Position is kept in sub-cells, four per tile, in pixelX and pixelY, and tileX and tileY
 * follow from them. Movement writes occupancy bits into scene.fogGrid and unit indexes into
 * scene.unitIndexGrid. Units, scripts and timers steer a unit by pushing [command, count] pairs
 * onto commandQueue, a stack whose top runs first. Shared state lives in GameScene, GameCanvas and
 * Clock statics and in the static stride, which refreshPosition must set before any sub-cell loop
 * does work.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Level-map actor unit (player, enemy, NPC, scene object).
 */
public final class Unit {
    public int clipWidth = 0;
    public int clipHeight = 0;
    /**
     * Counter whose meaning depends on state. It holds the cycle count for state 8, frames of the
     * cannon shot for state 26, the countdown from speed * 3 for state 27 and the value a state-5
     * unit hands over. For state 6 it counts occupancy, for states 17, 18, 22, 33 and 34 it is the
     * animation index, and for action 5 it counts cycles left. While GameScene.hasBoss it mirrors
     * Clock.health on the player.
     */
    public int delay = 0;
    /**
     * Read from the level for states 8 and 27, where it sets the length of the on and off phases
     * in update and render. State 27 stores a level value of -1 as 10000.
     */
    private int speed = 0;
    /**
     * Frames a state-8 unit stays on under GameScene.autoPlay. A state-100 unit on its tile sets
     * it to GameScene.viewHeight, and update counts it down.
     */
    private int tickLeft = 0;
    /**
     * On/off flag whose meaning depends on state. applyCommand loads it as true when the stored
     * byte is 0, and toggle() flips it.
     */
    boolean toggled = false;
    /**
     * For state 2 it is set by the first failed findPath, after which subStates 1 and 7 idle
     * instead of planning again. For state 8 it is set while a frozen unit stands on the tile,
     * which stops the animation cycle in render.
     */
    private boolean blocked = false;
    /**
     * Kind code that the update and render switches branch on. State 0 is the player, since
     * applyCommand makes that unit GameCanvas.player.
     */
    public int state = 0;
    //动画精灵,用于播放动画
    public SpriteAnimator sprite = null;
    //火焰图标动画精灵
    private SpriteAnimator fireSprite = null;
    /**
     * Freeze animations for states 2 and 3. An enemy draws it offset by (+2, +4).
     */
    private SpriteAnimator iceSprite = null;
    /**
     * Marker drawn over states 0 and 23 while tipMark is positive.
     */
    private SpriteAnimator tipSprite = null;
    //场景对象
    private GameScene scene = null;
    /**
     * Indexes GameScene.units and is stored as a byte in unitIndexGrid, where -128 marks an empty
     * tile.
     */
    public int unitIndex = -128;
    /**
     * Type passed to the constructor. It indexes GameScene.roleHidden for state-3 relays, and for
     * state 34 it gives the delay initialType - 33.
     */
    private int initialType = -128;
    /**
     * Current action code. Most writes go through setAction, which refuses some changes, and
     * render picks animations from it, often (action << 2) + facing.
     */
    public int action = 1;
    /**
     * Enemy (state 2) phase: 1 paths to targetX/targetY, 6 looks around, 7 plans the way back, 28
     * is the alert phase.
     */
    public int subState = 0;
    /**
     * Counter for enemy subStates 6 and 28. The look-around loop takes it from 6 down to -1, and
     * while the player stays in view it keeps falling once per call with an empty stack.
     */
    private int queuedSteps = 0;
    /**
     * Set true by tryStep for units that skip collision checks. A facing command copies it into
     * GameScene.stepClear.
     */
    private boolean arrived = false;
    /**
     * Position in sub-cells, four per tile, so tileX is (pixelX + moveBonus) / 4 and tileY is
     * pixelY / 4. The unit covers the 4x4 sub-cells starting here.
     */
    int pixelX = 0;
    int pixelY = 0;
    /**
     * Set by hide and cleared by moveTo. Hidden units are not drawn, do not stop steps in
     * checkTarget and are ignored by the tip scan.
     */
    boolean hidden = false;
    /**
     * Tile an enemy walks to in subStates 1 and 7. Reaching it clears the stack and idles the
     * unit.
     */
    int targetX = -1;
    int targetY = -1;
    //脚本控制器
    ScriptRunner controller = null;
    /**
     * Set when tryAssign starts a script. While it is true, entering a tile runs no role-0 scripts
     * and update skips role-1 scripts. remove also keeps such a unit hidden and dead instead of
     * freeing its slot.
     */
    boolean committed = false;
    /**
     * Counts frames of an enemy's action 21. Past 4, with the player riding a state-23 partner,
     * the scene switches to state 7 and the count restarts.
     */
    private int animCounter = 0;
    /**
     * Static, so it affects every unit. It is set when the player fires a cannon and cleared by
     * the cannon's render once its delay passes 5. Movement input is ignored while it is set.
     */
    private static boolean lockedTurn = false;
    /**
     * Tile position, recomputed from the sub-cell position in update whenever that crosses a tile
     * edge.
     */
    int tileX = 0;
    int tileY = 0;
    /**
     * Screen offset set by refreshPosition. Each sub-cell step nudges it by GameCanvas.fastStep
     * and slowStep, so drawing follows movement without recomputing from the tile.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * 3 during sideways steps of state-3 or state-26 units or of units in action 11, else 0. It is
     * added to pixelX before dividing by 4, which shifts the moment tileX changes (see update).
     */
    private int moveBonus = 0;
    /**
     * Set by hold-move command 2 and by attaching to a state-14 unit, cleared by command 3. It
     * changes how markCell, checkTarget and chooseMoveDir treat the grid and how the player is
     * drawn.
     */
    boolean holding = false;
    /**
     * Set while the player is attached to a state-14 unit as its partner. Escorted units skip
     * tryStep's checks.
     */
    boolean escorted = false;
    /**
     * GameScene.focusX/focusY follow a focused unit's tile, and only focused units report steps to
     * Main.mc.
     */
    boolean focused = false;
    /**
     * While set, update takes no input for this unit. Action 5 clears it in render once its delay
     * runs out.
     */
    boolean cutscene = false;
    /**
     * Cleared by checkCell when a state-3 unit enters a tile whose tileFlagsB entry is 1.
     * findNeighbor and checkTarget ignore non-walkable units, and render plays animation 2 and
     * then moves them to action 50 or 51.
     */
    boolean walkable = true;
    /**
     * Player skill mode 0, 1 or 2, cycled by input bit 16. performSkill maps it to actions 28, 20
     * and 52, and the press with bit 262144 branches on it.
     */
    public int mode = 0;
    /**
     * Counts down while the player keeps moving into a pushable unit. The push starts once it is
     * below 0, and any frame without direction input resets it to 3.
     */
    private int remaining = 3;
    /**
     * Set when a mode-1 press or a state-8 unit acts on this unit. After that tryAssign runs
     * nothing unless the unit is in state 3, and the same effects are not applied twice.
     */
    private boolean engaged = false;
    /**
     * Set by a mode-2 press. tryAssign runs nothing for a locked unit, and enemy AI in update
     * stops for it.
     */
    private boolean locked = false;
    /**
     * 1 while scanAround found, around this unit's tile, a unit with role-0 scripts left, else -1.
     * render draws tipSprite while it is positive.
     */
    private int tipMark = -1;
    private int scriptsLeft = 0;
    /**
     * Copy of a state-5 unit's delay, taken when the player picks that unit up.
     */
    int carryValue = 0;
    /**
     * These three flags drop modes 1, 2 and 0 from the mode cycle; see the input-bit-16 branch of
     * update.
     */
    boolean fireLocked = false;
    boolean iceLocked = false;
    boolean normalLocked = false;
    /**
     * Tile a state-9 unit controls. applyCommand and toggle write 1 or -1 there through
     * scene.setCellTile, passing sub-cell coordinates (targetCol << 2, targetRow << 2).
     */
    private int targetCol = 0;
    private int targetRow = 0;
    boolean solid = false;
    /**
     * Set when a state-3 unit plays action 10. applyCommand starts such a unit in action 11.
     */
    boolean iced = false;
    /**
     * Either this or attackable makes alertNearby act on a unit. An interactive unit also takes
     * command 9 from a mode-1 press.
     */
    boolean interactive = false;
    boolean attackable = false;
    /**
     * Set by remove when a role-2 script committed the unit, which then stays in place. tryAssign
     * runs nothing for it afterwards.
     */
    boolean dead = false;
    /**
     * 0 up, 1 down, 2 left, 3 right in sub-cell terms (pixelY-- for 0, pixelX++ for 3). It is
     * added into most animation indexes.
     */
    private int facing = 0;
    /**
     * Slide direction chosen by chooseMoveDir after a refused step, or -1 when there is none.
     * moveInDirection reads it to step sideways.
     */
    int moveDir = 0;
    /**
     * Facing an enemy had when it saw the player. The alert phase restores it on every tick.
     */
    private int savedFacing = 0;
    private boolean canSlide = true;
    /**
     * Unit met ahead. findNeighbor, checkTarget and state-8 units set it, and pushing and tile
     * hand-over read it. tryStep clears it unless stuckCount reached 3.
     */
    private Unit target = null;
    /**
     * Link between the player and a unit it rides or is attached to. While it is set, movement
     * input drives the partner instead of the player.
     */
    Unit partner = null;
    /**
     * State-14 unit the player attached to. Its partner link is cleared on release.
     */
    private Unit savedTarget = null;
    /**
     * Units with active set take input and skip the per-state behaviours in update that inactive
     * units run. applyCommand sets it for the player.
     */
    boolean active = false;
    /**
     * Static and 0 until refreshPosition sets it to 2. Sub-cell loops run stride << 1 = 4 or
     * stride << 3 = 16 times, so before that first call they visit nothing.
     */
    private static int stride = 0;
    /**
     * With lastTargetId, counts how many leading-cell checks in a row found the same unit; see
     * tryStep.
     */
    private int stuckCount = 0;
    private int lastTargetId = -1;
    /**
     * Set by findNeighbor. It is false when the nearest sub-cell ahead is off the map or holds a
     * non-negative value other than 0 or 4. The player releases a held unit only while it is true.
     */
    private boolean pathClear = false;
    /**
     * Swaps facings 0 with 1 and 2 with 3 when the player's animation is chosen.
     */
    boolean mirrored = false;
    /**
     * Role indexes into roleScripts and roleConditions. Role 0 runs on tile entry, on presses and
     * from triggers, role 1 from update, and role 2 on removal.
     */
    public static byte ROLE_NONE = 0;
    public static byte ROLE_ACTIVE = 1;
    private static byte ROLE_PASSIVE = 2;
    /**
     * Only its length is used, as the number of roles readLevelData reads.
     */
    private static byte[] roleTable = {ROLE_NONE, ROLE_ACTIVE, ROLE_PASSIVE};
    /**
     * Role and row of the last script tryAssign started, kept for clearSlot; -1 when there is
     * none.
     */
    private int lastRole = -1;
    private int lastRow = -1;
    /**
     * roleScripts[role][row] holds a script and roleConditions[role][row] the conditions that
     * select it, both as built by readTable.
     */
    private Object[][][] roleScripts = new Object[3][][];
    /**
     * Parallel to roleScripts: row j here selects row j there.
     */
    private Object[][] roleConditions = new Object[3][][];
    /**
     * Stack of [command, count] pairs with its top at queueTop. update runs the top entry, lowers
     * its count once per tick and pops it at 0. Pushes beyond 50 entries are dropped.
     */
    private byte[][] commandQueue = new byte[50][2];
    /**
     * -1 when empty. Other units test it to see whether this unit is idle.
     */
    public byte queueTop = -1;
    /**
     * Groups of scanCells indexes that seesPlayer walks in order. A blocked index zeroes itself
     * and every later index of its group.
     */
    private static byte[][] pathGroups = {{0, 3, 4, 8}, {0, 4, 9}, {1, 5, 10}, {2, 6, 11}, {2, 6, 7, 12}};
    /**
     * Keeps the last cone built by seesPlayer, with stopped and hidden cells set to (0,0).
     */
    public byte[][] scanCells = null;

    /**
     * 读取游戏数据
     */
    private static Object[] readTable(DataInputStream dataIn) throws IOException {
        byte dataCount;
        // Each entry takes two slots: its id as a decimal string at 2i and its data at 2i+1. For
        // example, a count of 3 gives six slots, with the third entry's id at 4 and its data at 5.
        Object[] dataTable = new Object[(dataCount = dataIn.readByte()) << 1];
        for (int i = 0; i < dataCount; i++) {
            byte id = dataIn.readByte();
            dataTable[i << 1] = "" + id;
            byte dataType;
            // Data types: 0 bytes, 1 strings, 2 ints, 3 shorts, each stored as rows arrays of cols
            // items. An unknown type still consumes its two size bytes but stores nothing. rows and
            // cols are signed bytes, so each must stay within 0..127.
            if ((dataType = dataIn.readByte()) != 4) {
                // Type 4 skips this block and reads no size bytes, so its data slot stays null.
                byte rows = dataIn.readByte();
                byte cols = dataIn.readByte();
                switch (dataType) {
                    case 1: {
                        String[][] strArr = new String[rows][];
                        for (int k = 0; k < rows; k++) {
                            String[] values = new String[cols];
                            for (int col = 0; col < cols; col++) {
                                // String cells are read from GameScene.scriptStream rather than
                                // dataIn, so both streams must stay in step. After trimming, one
                                // trailing '=' is dropped.
                                String s = GameScene.scriptStream.readUTF().trim();
                                if (s.endsWith("=")) {
                                    s = s.substring(0, s.length() - 1);
                                }
                                values[col] = s;
                            }
                            strArr[k] = values;
                        }
                        dataTable[(i << 1) + 1] = strArr;
                        break;
                    }
                    case 2: {
                        int[][] data = new int[rows][];
                        for (int l = 0; l < rows; l++) {
                            int[] values = new int[cols];
                            for (int col = 0; col < cols; col++) {
                                values[col] = dataIn.readInt();
                            }
                            data[l] = values;
                        }
                        dataTable[(i << 1) + 1] = data;
                        break;
                    }
                    case 3: {
                        short[][] data = new short[rows][];
                        for (int l = 0; l < rows; l++) {
                            short[] values = new short[cols];
                            for (int col = 0; col < cols; col++) {
                                values[col] = dataIn.readShort();
                            }
                            data[l] = values;
                        }
                        dataTable[(i << 1) + 1] = data;
                        break;
                    }
                    case 0: {
                        byte[][] data = new byte[rows][];
                        for (int l = 0; l < rows; l++) {
                            // Byte rows are read through GameScene.readBytes, with cols as the
                            // length.
                            data[l] = GameScene.readBytes(dataIn, cols);
                        }
                        dataTable[(i << 1) + 1] = data;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // readLevelData reads these tables in pairs, a script followed by its conditions.
        return dataTable;
    }

    /**
     * Also puts mask value 4 back over the tile's 4x4 sub-cells when the tile's tileFlagsA entry
     * is 1. tileIdGrid values outside tileFlagsA are skipped.
     */
    public final void hide() {
        // Render skips hidden units, and the tip scan in scanAround ignores them.
        this.hidden = true;
        this.markScene(-1);
        // The sub-cell of a tile's top-left corner is (tile << 2). Tile (3,5), for example, gives
        // the arguments 20 and 12 here.
        if (this.scene.tileIdGrid[this.tileY][this.tileX] > -1 && this.scene.tileIdGrid[this.tileY][this.tileX] < this.scene.tileFlagsA.length && this.scene.tileFlagsA[this.scene.tileIdGrid[this.tileY][this.tileX]] == 1) {
            this.scene.setCellFlags(this.tileY << 2, this.tileX << 2, 4);
        }
    }

    /**
     * Runs, on self (which need not be this), the first script of the role whose conditions pass,
     * checked in file order. Nothing runs while self is dead, locked, or engaged outside state 3.
     * Always returns false. The chosen role and row are kept in lastRole and lastRow so that
     * clearSlot can drop that entry. matched is a byte, so entries at index 128 or above never
     * run.
     */
    public final boolean tryAssign(Unit self, byte roleType) {
        // The guard reads self's flags, while the tip reset below acts on this unit.
        if (self != null && !self.dead && !self.locked && (!self.engaged || self.state == 3)) {
            byte matched = -1;
            Object[] entry;
            if ((entry = self.roleConditions[roleType]) != null && entry.length > 0) {
                for (int j = 0; j < entry.length; j++) {
                    Object[] conditions = (Object[]) entry[j];
                    // Conditions are checked by self's controller, so a null controller matches no
                    // row.
                    if (self.controller != null && self.controller.checkConditions(conditions)) {
                        matched = (byte) j;
                        break;
                    }
                }
            }

            if (matched > -1) {
                // A role-0 match resets the tip marker on this unit and its partner, not on
                // self.
                if (roleType == ROLE_NONE) {
                    this.tipMark = -1;
                    if (this.partner != null) {
                        this.partner.tipMark = -1;
                    }
                }
                Object[][] acts;
                Object[] script;
                // A row emptied by clearSlot has a null script and is skipped here.
                if ((acts = self.roleScripts[roleType]) != null && acts.length > 0 && (script = acts[matched]) != null && script.length > 0) {
                    if (roleType == ROLE_NONE) {
                        // Only role 0 lowers scriptsLeft, so once a unit's role-0 scripts are used
                        // up the tip marker no longer shows for it.
                        self.scriptsLeft--;
                    }
                    // Only a state-0 unit drops its pending commands before the script starts.
                    if (self.state == 0) {
                        self.clearQueue();
                    }
                    self.lastRole = roleType;
                    self.lastRow = matched;
                    self.setAction(0);
                    self.controller.start(script);
                    // committed keeps update from starting further scripts on tile entry or for
                    // role 1.
                    self.committed = true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the last script run one-shot by nulling both its script and its conditions.
     * roleConditions for that role must be non-null whenever roleScripts is. The slot is then
     * forgotten, so a second call does nothing.
     */
    public final void clearSlot() {
        if (this.lastRole != -1 && this.lastRow != -1) {
            Object[][] acts = null;
            if ((acts = this.roleScripts[this.lastRole]) != null && acts.length > 0) {
                acts[this.lastRow] = null;
                this.roleConditions[this.lastRole][this.lastRow] = null;
            }

            this.lastRole = -1;
            this.lastRow = -1;
        }
    }

    public final void setSprite(SpriteAnimator sprite) {
        this.sprite = sprite;
    }

    /**
     * Unit的构造函数
     * @param mapScene 关卡地图
     */
    public Unit(GameScene mapScene, int index, int type) {
        this.scene = mapScene;
        this.unitIndex = index;
        this.initialType = type;
        this.arrived = false;
        // Each unit owns a ScriptRunner bound to itself, which tryAssign starts and other code
        // runs with runAll.
        this.controller = new ScriptRunner(Main.mc, this);
    }

    /**
     * Writes this unit's code into unitIndexGrid at its tile and recomputes the screen offsets from
     * the tile alone; pixelX and pixelY are left as they are.
     */
    public final void refreshPosition(boolean refresh) {
        // Sets the static stride for every unit. Sub-cell loops elsewhere use stride << 1 = 4
        // cells per tile edge.
        stride = 2;
        this.scene.unitIndexGrid[this.tileY][this.tileX] = (byte) this.unitIndex;
        this.offsetX = this.scene.tileToScreenX(this.tileX, this.tileY);
        this.offsetY = (this.scene.tileToScreenY(this.tileX, this.tileY) + (this.scene.tileHeight >> 1)) - (this.scene.tileHeight >> 1);
    }

    /**
     * 根据当前状态读取并应用初始化命令。
     * @param infile 包含命令数据的输入流。
     */
    public final void applyCommand(DataInputStream infile) {
        try {
            // Each state reads its own trailing bytes from the level stream. A case must read
            // exactly what is stored for that state, or every later read from the same stream is
            // shifted.
            switch (this.state) {
                case 0:
                    infile.readUTF();
                    // The state-0 unit becomes GameCanvas.player, which much of update and render
                    // reads.
                    GameCanvas.player = this;
                    this.active = true;
                    this.interactive = true;
                    this.delay = 1;
                    this.focused = true;
                    // Sprites get their images through GameScene.loadCachedImage, which takes the
                    // image path.
                    this.fireSprite = new SpriteAnimator("/res/fire2.dat", GameScene.loadCachedImage("/res/sceneElements.png"), "/res/sceneElements.png");
                    this.tipSprite = new SpriteAnimator("/res/tip.dat", GameScene.loadCachedImage("/res/tip.png"), "/res/tip.png");
                    break;
                case 2:
                    // Enemies start idle, mark their sub-cell with 2 and load fire, tip and ice
                    // sprites.
                    this.setAction(0);
                    this.markScene(2);
                    this.fireSprite = new SpriteAnimator("/res/fire2.dat", GameScene.loadCachedImage("/res/sceneElements.png"), "/res/sceneElements.png");
                    this.tipSprite = new SpriteAnimator("/res/tip.dat", GameScene.loadCachedImage("/res/tip.png"), "/res/tip.png");
                    this.iceSprite = new SpriteAnimator("/res/ice.dat", GameScene.loadCachedImage("/res/ice.png"), "/res/tip.png");
                    break;
                case 3:
                    this.iceSprite = new SpriteAnimator("/res/ice.dat", GameScene.loadCachedImage("/res/ice.png"), "/res/ice.png");
                    this.markScene(2);
                    this.sprite.setAnimation(0);
                    this.fireSprite = new SpriteAnimator("/res/bom.dat", GameScene.loadCachedImage("/res/bo.png"), "/res/bo.png");
                    this.setAction(0);
                    // A state-3 unit already iced starts in the frozen action 11.
                    if (this.iced) {
                        this.setAction(11);
                    }
                    break;
                case 5:
                    this.delay = infile.readByte();
                    this.markScene(4);
                    break;
                case 6:
                    this.delay = infile.readByte();
                    infile.readByte();
                    infile.readByte();
                    // A state-6 unit removes itself from unitIndexGrid, so that cell shows only
                    // what else stands on the tile. Update's state-6 branch compares it with -128.
                    this.scene.unitIndexGrid[this.tileY][this.tileX] = -128;
                    break;
                case 7:
                    // A stored 0 starts the unit toggled in action 14 with animation 2; any other
                    // value gives action 15 and animation 0.
                    this.toggled = infile.readByte() == 0;
                    this.setAction(15);
                    this.sprite.setAnimation(0);
                    if (this.toggled) {
                        this.setAction(14);
                        this.sprite.setAnimation(2);
                    }
                    this.markScene(2);
                    break;
                case 8:
                    this.toggled = infile.readByte() == 0;
                    this.speed = infile.readByte();
                    if (!this.toggled) {
                        this.delay = 0;
                    } else {
                        // A state-8 unit loaded as on starts with speed / 10 active cycles, e.g.
                        // speed 50 gives 5. Speed 0 always gives 1, and GameScene.autoPlay forces
                        // the unit off at load.
                        this.delay = this.speed / 10;
                    }

                    if (this.speed == 0) {
                        this.delay = 1;
                    }

                    if (GameScene.autoPlay) {
                        this.toggled = false;
                    }
                    break;
                case 9:
                    // Reads the controlled tile. The unit starts on (action 14, animation 2); when
                    // loaded off, it writes 1 into the controlled tile and into its own sub-cell.
                    this.toggled = infile.readByte() == 0;
                    this.targetCol = infile.readByte();
                    this.targetRow = infile.readByte();
                    this.sprite.setAnimation(2);
                    this.setAction(14);
                    if (!this.toggled) {
                        this.markScene(1);
                        this.scene.setCellTile(this.targetCol << 2, this.targetRow << 2, 1);
                        this.sprite.setAnimation(0);
                        this.setAction(15);
                    }
                    break;
                // States with no case here, such as 1, 4 and 10, read nothing in this switch.
                default:
                    break;
                case 14:
                    this.markScene(2);
                    infile.readByte();
                    break;
                case 16:
                    this.markScene(1);
                    // A stored 0 starts the unit off with animation 0; anything else starts it on
                    // with animation 1.
                    if (infile.readByte() == 0) {
                        this.toggled = false;
                        this.sprite.setAnimation(0);
                    } else {
                        this.toggled = true;
                        this.sprite.setAnimation(1);
                    }
                    break;
                case 17:
                case 22:
                    this.delay = infile.readByte();
                    this.markScene(2);
                    break;
                case 18:
                    this.delay = infile.readByte();
                    this.markScene(2);
                    break;
                case 20:
                    break;
                case 21:
                    this.markScene(1);
                    break;
                case 23:
                    this.tipSprite = new SpriteAnimator("/res/tip.dat", GameScene.loadCachedImage("/res/tip.png"), "/res/tip.png");
                    // moveDir -1 means no slide is pending. Case 23 then runs into case 28's
                    // break.
                    this.moveDir = -1;
                case 28:
                    break;
                case 24:
                    this.delay = infile.readByte();
                    this.fireSprite = new SpriteAnimator("/res/bom.dat", GameScene.loadCachedImage("/res/bo.png"), "/res/bo.png");
                    this.setAction(0);
                    break;
                case 25:
                    this.markScene(8);
                    break;
                case 26:
                    this.facing = infile.readByte();
                    this.setAction(0);
                    this.fireSprite = new SpriteAnimator("/res/bom.dat", GameScene.loadCachedImage("/res/bo.png"), "/res/bo.png");
                    this.markScene(2);
                    break;
                case 27:
                    this.speed = infile.readByte();
                    // Worked: a stored 5 gives speed 5 and delay 15; a stored -1 gives speed 10000
                    // and delay 30000.
                    this.speed = this.speed == -1 ? 10000 : this.speed;
                    this.delay = this.speed * 3;
                    this.markScene(2);
                    break;
                case 29:
                    this.markScene(1);
                    this.fireSprite = new SpriteAnimator("/res/bom.dat", GameScene.loadCachedImage("/res/bo.png"), "/res/bo.png");
                    this.sprite.setAnimation(0);
                    break;
                case 31:
                    this.markScene(4);
                    break;
                case 32:
                    this.markScene(4);
                    break;
                case 33:
                case 34:
                    this.delay = infile.readByte();
                    // State 34 replaces the byte just read with initialType - 33; type 36, for
                    // example, gives 3. The byte is still read, so the stream stays in step.
                    if (this.state == 34) {
                        this.delay = this.initialType - 33;
                    }
                    break;
            }

            // states 23 and 28 carry a trailing text entry
            switch (this.state) {
                case 23:
                case 28:
                    infile.readUTF();
                    this.setAction(0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A failed read is printed and swallowed, leaving the unit with whatever the cases
            // above set before the failure.
            e.printStackTrace();
        }

    }

    public static void skipByte(DataInputStream infile) throws IOException {
        infile.readByte();
    }

    /**
     * 读取关卡数据并填充相关的数据结构。
     */
    public final void readLevelData(DataInputStream dataIn) throws IOException {
        // Reads one short count per role (0, ROLE_ACTIVE, ROLE_PASSIVE), then that many pairs of
        // tables: the script first, then the conditions that select it. Both arrays of a role get
        // the same length, which tryAssign relies on when it uses a row found in roleConditions to
        // index roleScripts.
        for (int i = 0; i < roleTable.length; i++) {
            short actCount;
            // scriptsLeft mirrors the role-0 script total for units that are not hidden. tryAssign
            // decrements it, and scanAround shows the tip marker only while it is above zero.
            if ((actCount = dataIn.readShort()) > 0 && i == 0 && !this.hidden) {
                this.scriptsLeft = actCount;
            }

            // A role with count 0 gets empty arrays, which tryAssign treats as nothing to run.
            Object[][] scripts = new Object[actCount][];
            Object[][] conditions = new Object[actCount][];
            for (int j = 0; j < actCount; j++) {
                scripts[j] = readTable(dataIn);
                conditions[j] = readTable(dataIn);
            }

            this.roleScripts[i] = scripts;
            this.roleConditions[i] = conditions;
        }

    }

    /**
     * Passes sub-cell coordinates to scene.setCellTile. Callers use 2 for most states at load and
     * on moveTo, -1 when the unit leaves or hides, and 1, 4 or 8 for some states.
     */
    public final void markScene(int value) {
        scene.setCellTile(this.pixelX, this.pixelY, value);
    }

    /**
     * For states 0 and 23, actions 6, 32 and 56 are refused unless GameCanvas.godModeOff is set.
     * A state-0 unit already in action 6 or 56, or hidden, keeps its action; from 32 it can move
     * only to 56. A state-2 unit in action 32 or 6, and a state-24 unit in action 6, keep theirs.
     * Every other request is taken.
     */
    public final void setAction(int action) {
        // Example: with godModeOff false, a player request for action 6 fails this first test,
        // while the same request from an enemy passes it.
        if (GameCanvas.godModeOff || (this.state != 0 && this.state != 23) || action != 6 && action != 56 && (action != 32 || action == 56)) {
            if (this.state != 0 || this.action != 6 && this.action != 56 && !this.hidden && (this.action != 32 || action == 56)) {
                if (this.state != 2 || this.action != 32 && this.action != 6) {
                    if (this.state != 24 || this.action != 6) {
                        this.action = action;
                    }
                }
            }
        }
    }

    public final void update() {
        // busy ends 0 when the stack was empty on entry or a non-facing command emptied it this
        // tick, and 1 otherwise. The input handling below needs it at 0.
        int busy;
        if (this.queueTop >= 0) {
            // A negative count is popped without running. queueCommand narrows counts to bytes, so
            // a count of 200 arrives as -56 and ends up here.
            if (this.commandQueue[this.queueTop][1] >= 0) {
                GameScene.stepClear = false;
                // A facing command takes effect at once and lets the next entry run in the same
                // tick. Its count is the new facing, not a number of ticks.
                if (this.commandQueue[this.queueTop][0] == 0) {
                    GameScene.stepClear = this.arrived;
                    this.facing = this.commandQueue[this.queueTop][1];
                    this.queueTop--;
                }

                if (this.queueTop >= 0) {
                    // The chain below covers commands without movement. Each sets an action for as
                    // many ticks as its count; (12, 11), for example, holds action 32 for 11
                    // ticks. Only the first matching entry runs per tick.
                    if (this.commandQueue[this.queueTop][0] == 6) {
                        this.setAction(14);
                        this.queueTop--;
                    } else if (this.commandQueue[this.queueTop][0] == 7) {
                        this.setAction(15);
                        this.queueTop--;
                    } else if (this.commandQueue[this.queueTop][0] == 16) {
                        this.setAction(0);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 8) {
                        this.setAction(16);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 9) {
                        this.setAction(6);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            // When command 9 runs out, the unit alerts its 3x3 neighbours through
                            // scanAround, which pushes command 9 onto them in turn, so the effect
                            // spreads tile by tile. State-3 units pass it on only when
                            // GameScene.roleHidden[initialType] is set.
                            if (this.state != 3 || GameScene.roleHidden[this.initialType]) {
                                this.scanAround(0, this.tileX, this.tileY);
                            }

                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 10) {
                        this.setAction(7);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 13) {
                        this.setAction(10);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 14) {
                        this.setAction(48);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 11) {
                        this.setAction(36);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 12) {
                        // A player already in action 56 keeps it; any other unit switches to
                        // action 32.
                        if (this.state != 0 || this.action != 56) {
                            this.setAction(32);
                        }

                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    } else if (this.commandQueue[this.queueTop][0] == 15) {
                        this.setAction(21);
                        this.commandQueue[this.queueTop][1]--;
                        if (this.commandQueue[this.queueTop][1] == 0) {
                            this.queueTop--;
                        }
                    }

                    if (this.queueTop == -1) {
                        busy = 0;
                    } else {
                        // Movement commands follow facing. Command 1 walks one sub-cell per tick,
                        // 2 walks while holding, 3 walks after releasing, 4 runs the mode skill
                        // and 5 sets action 16. A count of 4 therefore covers one tile.
                        switch (this.facing) {
                            case 0:
                                switch (this.commandQueue[this.queueTop][0]) {
                                    case 1: {
                                        boolean moved = this.moveInDirection(0);
                                        // A linked partner repeats each step, so the pair moves
                                        // together.
                                        if (this.partner != null) {
                                            this.partner.moveInDirection(0);
                                        }

                                        // The focused unit reports a clear step with a code for
                                        // each facing: 1, 6, 2 and 5 for facings 0 to 3, the same
                                        // codes moveInDirection gives to moveAvatar.
                                        if (GameScene.stepClear && this.focused) {
                                            Main.mc.handleAction(1);
                                        }

                                        // Blocked steps still use up the count for states 0, 2, 3,
                                        // 24 and 26. Other units keep retrying until a step gets
                                        // through.
                                        if (moved || this.state == 0 || this.state == 3 || this.state == 26 || this.state == 2 || this.state == 24) {
                                            this.commandQueue[this.queueTop][1]--;
                                        }

                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    }
                                    case 2:
                                        this.setAction(3);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = true;
                                        this.moveInDirection(0);
                                        break;
                                    case 3:
                                        this.setAction(4);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = false;
                                        this.moveInDirection(0);
                                        break;
                                    case 4:
                                        this.performSkill();
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    case 5:
                                        this.setAction(16);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 1:
                                switch (this.commandQueue[this.queueTop][0]) {
                                    case 1: {
                                        boolean moved = this.moveInDirection(1);
                                        if (this.partner != null) {
                                            this.partner.moveInDirection(1);
                                        }

                                        if (GameScene.stepClear && this.focused) {
                                            Main.mc.handleAction(6);
                                        }

                                        if (moved || this.state == 0 || this.state == 3 || this.state == 26 || this.state == 2 || this.state == 24) {
                                            this.commandQueue[this.queueTop][1]--;
                                        }

                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    }
                                    case 2:
                                        this.setAction(3);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = true;
                                        this.moveInDirection(1);
                                        break;
                                    case 3:
                                        this.setAction(4);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = false;
                                        this.moveInDirection(1);
                                        break;
                                    case 4:
                                        this.performSkill();
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    case 5:
                                        this.setAction(16);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                switch (this.commandQueue[this.queueTop][0]) {
                                    case 1: {
                                        boolean moved = this.moveInDirection(2);
                                        if (this.partner != null) {
                                            this.partner.moveInDirection(2);
                                        }

                                        if (GameScene.stepClear && this.focused) {
                                            Main.mc.handleAction(2);
                                        }

                                        if (moved || this.state == 0 || this.state == 3 || this.state == 26 || this.state == 2 || this.state == 24) {
                                            this.commandQueue[this.queueTop][1]--;
                                        }

                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    }
                                    case 2:
                                        this.setAction(3);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = true;
                                        this.moveInDirection(2);
                                        break;
                                    case 3:
                                        this.setAction(4);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = false;
                                        this.moveInDirection(2);
                                        break;
                                    case 4:
                                        this.performSkill();
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    case 5:
                                        this.setAction(16);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                switch (this.commandQueue[this.queueTop][0]) {
                                    case 1: {
                                        boolean moved = this.moveInDirection(3);
                                        if (this.partner != null) {
                                            this.partner.moveInDirection(3);
                                        }

                                        if (GameScene.stepClear && this.focused) {
                                            Main.mc.handleAction(5);
                                        }

                                        if (moved || this.state == 0 || this.state == 3 || this.state == 26 || this.state == 2 || this.state == 24) {
                                            this.commandQueue[this.queueTop][1]--;
                                        }

                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    }
                                    case 2:
                                        this.setAction(3);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = true;
                                        this.moveInDirection(3);
                                        break;
                                    case 3:
                                        this.setAction(4);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }

                                        this.holding = false;
                                        this.moveInDirection(3);
                                        break;
                                    case 4:
                                        this.performSkill();
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    case 5:
                                        this.setAction(16);
                                        this.commandQueue[this.queueTop][1]--;
                                        if (this.commandQueue[this.queueTop][1] == 0) {
                                            this.queueTop--;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        busy = 1;
                    }
                } else {
                    // A facing command that empties the stack still leaves busy at 1, so input
                    // waits a tick.
                    busy = 1;
                }
            } else {
                if (this.queueTop > -1) {
                    this.queueTop--;
                }

                busy = 1;
            }
        } else {
            busy = 0;
        }

        // player input and idle handling, only when no queued command is pending
        if (busy == 0 && this.active && this.queueTop == -1 && !this.cutscene && (!GameCanvas.menuOpen || this.state != 0)) {
            if (this.queueTop == -1) {
                // While the player rides a state-24 unit, that unit attacks adjacent targets and
                // the player takes no input this tick.
                if (this.state == 0 && this.partner != null && this.partner.state == 24) {
                    this.partner.tryAttackNearby(2, true);
                    return;
                }
                // With no key held, the ridden partner goes idle. Without a partner, the player
                // goes idle unless it is in action 56, 32 or 6.
                if (this.state == 0 && !Input.anyHeld() && (!Input.wasAnyHeld() || GameCanvas.noKeyHeld)) {
                    if (this.partner != null) {
                        if (this.partner.queueTop == -1) {
                            this.partner.setAction(0);
                        }
                    } else if (this.action != 56 && this.action != 32 && this.action != 6 && (!Input.wasAnyHeld() || GameCanvas.noKeyHeld)) {
                        this.setAction(0);
                    }
                } else if (this.state == 0 && Input.wasHeld(262144)) {
                    if (this.partner == null) {
                        Unit neighbor;
                        // A state-26 unit in front is fired when its stack is empty. With
                        // GameScene.hasBoss it fires only when Clock.charge / Clock.chargeStep is
                        // 6, for example charge 60 with chargeStep 10.
                        if ((neighbor = this.findNeighbor(0)) != null && neighbor.state == 26) {
                            //发射大炮
                            if (neighbor.queueTop == -1 && (!GameScene.hasBoss || Clock.charge / Clock.chargeStep == 6)) {
                                this.toggled = false;
                                neighbor.facing = this.facing;
                                // The cannon takes the player's facing and holds action 21 for 6
                                // ticks. lockedTurn blocks movement input until the cannon's
                                // render clears it.
                                neighbor.queueCommand(15, 6);
                                this.setAction(0);
                                ++GameCanvas.cannonUse;
                                lockedTurn = true;
                                Clock.charge = 0;
                            }
                        } else {
                            // Each mode pairs the player's skill (4, 4) with an effect on the unit
                            // found. Modes 1 and 2 look two sub-cells further out than mode 0.
                            switch (this.mode) {
                                case 0: {
                                    if ((neighbor = this.findNeighbor(0)) != null) {
                                        // An enemy in front that is not frozen goes into action 32
                                        // for 11 ticks while the player plays its skill.
                                        if (neighbor.state == 2 && neighbor.action != 11) {
                                            neighbor.clearQueue();
                                            this.queueCommand(4, 4);
                                            neighbor.queueCommand(12, 11);
                                        }

                                        // An idle or frozen state-3 unit starts a hold-move. A
                                        // frozen one does so only when the player is tile-aligned:
                                        // pixelX 12 and pixelY 8 pass, pixelX 13 does not.
                                        if (neighbor.state == 3 && (neighbor.action == 0 || neighbor.action == 11) && !this.holding
                                                && (neighbor.action != 11 || neighbor.action == 11 && this.pixelX % 4 == 0 && this.pixelY % 4 == 0)) {
                                            this.queueCommand(2, 4);
                                        }

                                        if (!this.escorted && neighbor.state != 7) {
                                            this.queueCommand(4, 4);
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    if (!this.holding && (neighbor = this.findNeighbor(2)) != null) {
                                        // Mode 1 on an interactive unit gives it command 9 for one
                                        // tick, after which it alerts its 3x3 block.
                                        if (neighbor.interactive && neighbor.state != 29 && !neighbor.iced) {
                                            this.queueCommand(4, 4);
                                            neighbor.queueCommand(9, 1);
                                            GameScene.triggerShake(4);
                                            break;
                                        }

                                        // An unengaged enemy walks 12 sub-cells (three tiles)
                                        // along its facing and then runs command 9, because (1,
                                        // 12) is pushed last and so runs first. GameCanvas.burn
                                        // counts these hits.
                                        if (neighbor.state == 2 && neighbor.action != 11 && !neighbor.engaged) {
                                            this.queueCommand(4, 4);
                                            neighbor.engaged = true;
                                            neighbor.committed = false;
                                            neighbor.clearQueue();
                                            neighbor.queueCommand(9, 1);
                                            neighbor.queueCommand(1, 12);
                                            neighbor.setAction(1);
                                            ++GameCanvas.burn;
                                        } else if ((neighbor.state == 3 || neighbor.state == 21) && neighbor.walkable && !neighbor.engaged && neighbor.action != 11) {
                                            if (!neighbor.interactive) {
                                                ++GameScene.skillCount;
                                                this.queueCommand(4, 4);
                                                neighbor.engaged = true;
                                                neighbor.queueCommand(10, 1);
                                            }
                                        } else if (neighbor.state == 27) {
                                            // A state-27 unit with speed 0 is given 100, so its
                                            // countdown restarts at speed * 3 = 300, and its
                                            // role-0 scripts run.
                                            this.queueCommand(4, 4);
                                            if (neighbor.speed == 0) {
                                                neighbor.speed = 100;
                                            }

                                            neighbor.delay = neighbor.speed * 3;
                                            this.tryAssign(neighbor, ROLE_NONE);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    if ((neighbor = this.findNeighbor(2)) != null) {
                                        // Mode 2 locks a suitable enemy or state-3 unit, snaps it
                                        // to its own tile with moveTo and gives it action 10 for 7
                                        // ticks. Enemies count toward GameCanvas.freeze.
                                        if ((neighbor.state == 2 || neighbor.state == 3) && neighbor.action != 11
                                                && neighbor.walkable && neighbor.action != 10) {
                                            neighbor.committed = false;
                                            neighbor.locked = true;
                                            neighbor.clearQueue();
                                            neighbor.moveTo((byte) neighbor.tileX, (byte) neighbor.tileY);
                                            this.queueCommand(4, 4);
                                            neighbor.queueCommand(13, 7);
                                            if (neighbor.state == 2) {
                                                ++GameCanvas.freeze;
                                            }
                                        }

                                        // A state-27 unit's countdown is set to -speed, which
                                        // render treats as finished, so the unit switches off.
                                        if (neighbor.state == 27) {
                                            neighbor.delay = -neighbor.speed;
                                            this.queueCommand(4, 4);
                                        }
                                    }

                                    this.findNeighbor(0);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        Unit front;
                        // A state-7 unit in front makes the player play action 36, runs that
                        // unit's role-0 scripts and plays a sound.
                        if ((front = this.findNeighbor(0)) != null && front.state == 7) {
                            this.setAction(36);
                            this.tryAssign(front, ROLE_NONE);
                            GameCanvas.playSound(GameCanvas.trackOpen, 1);
                        }

                        // Attaching to a state-14 unit: findNeighbor(0) above left it in target.
                        // The player is flagged holding and escorted, walks one tile forward and
                        // becomes that unit's partner.
                        if (!this.holding && this.target != null && this.target.state == 14 && front != null && front.queueTop == -1) {
                            this.holding = true;
                            this.escorted = true;
                            this.setAction(1);
                            this.clearQueue();
                            this.queueCommand(1, 4);
                            this.target.partner = this;
                            this.savedTarget = this.target;
                        }

                        Unit ahead;
                        // Release: with nothing in front and the cell ahead clear, a holding
                        // player walks one tile with command 3, which clears holding, and any
                        // escort link is broken.
                        if ((ahead = this.findNeighbor(0)) == null && this.holding && this.pathClear) {
                            this.queueCommand(3, 4);
                            if (this.escorted) {
                                this.escorted = false;
                                if (this.savedTarget != null) {
                                    this.savedTarget.partner = null;
                                }
                            }
                        } else if (ahead == null && !this.escorted) {
                            this.queueCommand(4, 4);
                            // Walking into GameScene.boss from its left, on its row, while it is
                            // in state 11 sets it to 13 and takes Clock.power from Clock.health,
                            // with a floor of zero.
                            if (this.state == 0 && GameScene.hasBoss && GameScene.boss.state == 11 && GameScene.boss.cellY == this.tileY
                                    && GameScene.boss.cellX - this.tileX == 1) {
                                GameScene.boss.setState(13);
                                if ((Clock.health -= Clock.power) < 0) {
                                    Clock.health = 0;
                                }
                            }
                        }
                    } else {
                        Unit ridden;
                        // While riding, the press acts on what is in front of the partner, not of
                        // the player.
                        if ((ridden = this.partner.findNeighbor(0)) != null) {
                            if (ridden.state == 17) {
                                ++GameCanvas.usePc;
                            }
                            this.tryAssign(ridden, ROLE_NONE);
                        }
                    }
                } else if (this.state == 0 && Input.wasHeld(16)) {
                    // Modes cycle 0, 1, 2, skipping mode 0 with normalLocked, mode 1 with fireLocked
                    // and mode 2 with iceLocked; each skip sets GameScene.blinkTicks to 6.
                    this.mode = (this.mode + 1) % 3;
                    if (this.normalLocked && this.mode == 0) {
                        this.mode = (this.mode + 1) % 3;
                        GameScene.blinkTicks = 6;
                    }

                    if (this.fireLocked && this.mode == 1) {
                        this.mode = (this.mode + 1) % 3;
                        GameScene.blinkTicks = 6;
                    }

                    if (this.iceLocked && this.mode == 2) {
                        this.mode = (this.mode + 1) % 3;
                        GameScene.blinkTicks = 6;
                    }

                    // The normalLocked test repeats because skipping mode 2 wraps to 0. Example: from
                    // mode 1 with iceLocked and normalLocked set, 2 is skipped to 0 and 0 is skipped
                    // to 1.
                    if (this.normalLocked && this.mode == 0) {
                        this.mode = (this.mode + 1) % 3;
                        GameScene.blinkTicks = 6;
                    }
                }
            }

            // Movement input needs no escort, no cannon lock, no ridden state-32 or state-5
            // partner, no hint text, no engaged flag, and an action other than 28 or 6.
            if (!this.escorted && !lockedTurn && (this.partner == null || this.partner != null && this.partner.state != 32 && this.partner.state != 5) && this.action != 28 && GameCanvas.hintText == null && !this.engaged && this.action != 6) {
                // Level index 2 takes no movement input; there a player in action 28 returns to
                // idle instead.
                if (GameCanvas.levelIndex != 2) {
                    // while riding, the partner is the one that moves
                    Unit mover;
                    if (this.partner != null) {
                        mover = this.partner;
                    } else {
                        mover = this;
                    }

                    // Input bits 1, 2, 4 and 8 give facings 0, 1, 2 and 3. Each branch runs only
                    // while the mover's stack is empty.
                    if (Input.isHeld(1) && this.state != 23 && mover.queueTop == -1) {
                        mover.setAction(1);
                        if (mover.queueTop == -1) {
                            mover.facing = 0;
                        }

                        // findNeighbor leaves the same unit in this.target. Pushable targets are
                        // state 3, frozen enemies and cannons (state 26), and only while idle or
                        // frozen.
                        this.target = this.findNeighbor(0);
                        if ((mover.targetType() == 3 || mover.targetType() == 2 && mover.target != null && mover.target.action == 11 || mover.targetType() == 26)
                                && this.partner == null && this.target != null && (this.target.action == 0 || this.target.action == 11)) {
                            // Example: remaining falls 3, 2, 1, 0, -1 over four held frames, and
                            // only at -1 does the push below start.
                            --this.remaining;
                            mover.setAction(2);
                        }

                        // A holding player does not step into a cannon or a frozen enemy.
                        // stepCount and stepNum count attempted steps, not successful ones.
                        if ((!this.holding || this.target == null || this.target.state == 3 || this.remaining >= 0) && (this.target == null || !GameCanvas.player.holding || this.target != null && GameCanvas.player.holding && this.target.state != 26 && (this.target.state != 2 || this.target.action != 11))) {
                            mover.moveInDirection(0);
                            ++GameScene.stepCount;
                            ++GameCanvas.stepNum;
                        }

                        // Action 2 means a push was attempted. If the target is idle, remaining is
                        // below 0 and nothing is held, both units get a one-tile move behind a
                        // facing command; otherwise the mover goes back to walking (action 1).
                        if (mover.action == 2) {
                            if (mover.target != null && mover.target.queueTop == -1 && !this.holding && this.remaining < 0) {
                                mover.queueCommand(1, 4);
                                mover.queueCommand(0, 0);
                                mover.target.queueCommand(1, 4);
                                mover.target.queueCommand(0, 0);
                                mover.target = null;
                            } else {
                                mover.setAction(1);
                            }
                        }
                    } else if (Input.isHeld(2) && this.state != 23 && mover.queueTop == -1) {
                        mover.setAction(1);
                        if (mover.queueTop == -1) {
                            mover.facing = 1;
                        }

                        this.target = this.findNeighbor(0);
                        if ((mover.targetType() == 3 || mover.targetType() == 2 && mover.target != null && mover.target.action == 11 || mover.targetType() == 26)
                                && this.partner == null && this.target != null && (this.target.action == 0 || this.target.action == 11)) {
                            --this.remaining;
                            mover.setAction(2);
                        }

                        if ((!this.holding || this.target == null || this.target.state == 3 || this.remaining >= 0) && (this.target == null || !GameCanvas.player.holding || this.target != null && GameCanvas.player.holding && this.target.state != 26 && (this.target.state != 2 || this.target.action != 11))) {
                            mover.moveInDirection(1);
                            ++GameScene.stepCount;
                            ++GameCanvas.stepNum;
                        }

                        if (mover.action == 2) {
                            if (mover.target != null && mover.target.queueTop == -1 && !this.holding && this.remaining < 0) {
                                mover.queueCommand(1, 4);
                                mover.queueCommand(0, 1);
                                mover.target.queueCommand(1, 4);
                                mover.target.queueCommand(0, 1);
                                mover.target = null;
                            } else {
                                mover.setAction(1);
                            }
                        }
                    } else if (Input.isHeld(4) && this.state != 23 && mover.queueTop == -1) {
                        mover.setAction(1);
                        if (mover.queueTop == -1) {
                            mover.facing = 2;
                        }

                        this.target = this.findNeighbor(0);
                        if ((mover.targetType() == 3 || mover.targetType() == 2 && mover.target != null && mover.target.action == 11 || mover.targetType() == 26)
                                && this.partner == null && this.target != null && (this.target.action == 0 || this.target.action == 11)) {
                            --this.remaining;
                            mover.setAction(2);
                        }

                        if ((!this.holding || this.target == null || this.target.state == 3 || this.remaining >= 0) && (this.target == null || !GameCanvas.player.holding || this.target != null && GameCanvas.player.holding && this.target.state != 26 && (this.target.state != 2 || this.target.action != 11))) {
                            mover.moveInDirection(2);
                            ++GameScene.stepCount;
                            ++GameCanvas.stepNum;
                        }

                        if (mover.action == 2) {
                            if (mover.target != null && mover.target.queueTop == -1 && !this.holding && this.remaining < 0) {
                                mover.queueCommand(1, 4);
                                mover.queueCommand(0, 2);
                                mover.target.queueCommand(1, 4);
                                mover.target.queueCommand(0, 2);
                                mover.target = null;
                            } else {
                                mover.setAction(1);
                            }
                        }
                    } else if (Input.isHeld(8) && this.state != 23 && mover.queueTop == -1) {
                        mover.setAction(1);
                        if (mover.queueTop == -1) {
                            mover.facing = 3;
                        }

                        this.target = this.findNeighbor(0);
                        if ((mover.targetType() == 3 || mover.targetType() == 2 && mover.target != null && mover.target.action == 11 || mover.targetType() == 26)
                                && this.partner == null && this.target != null && (this.target.action == 0 || this.target.action == 11)) {
                            mover.setAction(2);
                            --this.remaining;
                        }

                        if ((!this.holding || this.target == null || this.target.state == 3 || this.remaining >= 0) && (this.target == null || !GameCanvas.player.holding || this.target != null && GameCanvas.player.holding && this.target.state != 26 && (this.target.state != 2 || this.target.action != 11))) {
                            mover.moveInDirection(3);
                            ++GameScene.stepCount;
                            ++GameCanvas.stepNum;
                        }

                        if (mover.action == 2) {
                            if (mover.target != null && mover.target.queueTop == -1 && !this.holding && this.remaining < 0) {
                                mover.queueCommand(1, 4);
                                mover.queueCommand(0, 3);
                                mover.target.queueCommand(1, 4);
                                mover.target.queueCommand(0, 3);
                                mover.target = null;
                            } else {
                                mover.setAction(1);
                            }
                        }
                    } else {
                        // With no direction held, the push counter starts over.
                        this.remaining = 3;
                    }
                } else if (this.state == 0 && this.action == 28) {
                    this.setAction(0);
                }
            }
        }

        // The sub-cell position has moved into another tile; state 100 never changes tile here.
        // Example with moveBonus 3 moving left from pixelX 8: tileX stays 2 until pixelX reaches
        // 4, since (4 + 3) / 4 = 1. Without the bonus it would change at 7.
        if ((this.tileX != (this.pixelX + this.moveBonus) / 4 || this.tileY != this.pixelY / 4) && this.state != 100) {
            // The old cell goes to the unit met ahead, if any, or is emptied, but only while it
            // still names this unit.
            if (this.scene.unitIndexGrid[this.tileY][this.tileX] == this.unitIndex) {
                if (this.target != null) {
                    this.scene.unitIndexGrid[this.tileY][this.tileX] = (byte) this.target.unitIndex;
                } else {
                    this.scene.unitIndexGrid[this.tileY][this.tileX] = -128;
                }
            }

            this.tileX = (this.pixelX + this.moveBonus) / 4;
            this.tileY = this.pixelY / 4;
            if (this.focused) {
                GameScene.focusX = this.tileX;
                GameScene.focusY = this.tileY;
            }

            // Entering a tile runs role-0 scripts and refreshes the tip marker from the 3x3
            // block, unless the unit is already committed to a script.
            if (!this.committed) {
                this.tryAssign(this, ROLE_NONE);
                this.scanAround(1, this.tileX, this.tileY);
            }

            // A non-walkable unit writes -1 at its new tile's sub-cell and shows animation 1.
            if (!this.walkable) {
                this.sprite.setAnimation(1);
                this.scene.setCellTile(this.tileX << 2, this.tileY << 2, -1);
            }

            // The player never writes itself into unitIndexGrid here; every other unit claims its new
            // tile.
            if (this.state != 0) {
                this.scene.unitIndexGrid[this.tileY][this.tileX] = (byte) this.unitIndex;
            }
        }

        // An enemy that sees the player while idle or only turning drops its commands and stores
        // its facing for the alert phase.
        if (this.state == 2 && !GameCanvas.menuOpen && this.seesPlayer() && this.action != 11 && (this.queueTop == -1 || this.commandQueue[this.queueTop][0] == 0)) {
            this.clearQueue();
            this.savedFacing = this.facing;
        }

        // Inactive non-player units run their per-state behaviour. Active enemies instead look for
        // another enemy in their facing box.
        if (!this.active && this.state != 0) {
            if (!this.hidden && (!GameCanvas.menuOpen || this.state != 0)) {
                switch (this.state) {
                    case 2:
                        // Enemy AI runs only while the stack is empty, the enemy is neither
                        // engaged nor locked, and it is not frozen.
                        if (this.queueTop == -1 && !GameCanvas.menuOpen && !this.engaged && !this.locked && this.action != 11) {
                            boolean spotted;
                            // GameScene.alarmRaised guards the counters, so alarmCount and
                            // detectedNum rise once per alert until subState 28 clears the flag.
                            if (spotted = this.seesPlayer()) {
                                this.clearQueue();
                                this.subState = 28;
                                if (!GameScene.alarmRaised) {
                                    GameScene.alarmRaised = true;
                                    ++GameScene.alarmCount;
                                    ++GameCanvas.detectedNum;
                                }

                                this.savedFacing = this.facing;
                            }

                            // subState 1 plans a new path each time the stack empties, until the
                            // unit stands on targetX/targetY.
                            if (this.queueTop == -1 && this.subState == 1) {
                                if (this.tileX == this.targetX && this.tileY == this.targetY) {
                                    this.clearQueue();
                                    this.setAction(0);
                                } else {
                                    this.clearQueue();
                                    if (!this.blocked) {
                                        this.findPath(this.targetX, this.targetY);
                                        this.subState = 1;
                                    } else {
                                        this.setAction(0);
                                    }
                                }
                            }

                            switch (this.subState) {
                                case 6:
                                    // look around, then chase the player
                                    while (this.queuedSteps >= 0) {
                                        // The loop finishes in one call. queuedSteps 6, 5 and 4
                                        // each push a facing of (facing + queuedSteps) % 4 and a
                                        // 20-tick idle; facing 1, for example, gives 3, 2 and 1.
                                        // Values 3 to 1 push nothing, and 0 starts the chase, or
                                        // subState 7 if the player rides. Path commands land on
                                        // top, so they run before the idles.
                                        if (this.queuedSteps > 3) {
                                            this.setAction(0);
                                            this.queueCommand(0, (this.facing + this.queuedSteps) % 4);
                                            this.queueCommand(16, 20);
                                        } else if (this.queuedSteps == 0) {
                                            if (GameCanvas.player.partner != null) {
                                                this.subState = 7;
                                                this.setAction(0);
                                                this.clearQueue();
                                            } else if (this.action != 6) {
                                                this.findPath(GameCanvas.player.tileX, GameCanvas.player.tileY);
                                            }

                                            this.setAction(1);
                                        }

                                        --this.queuedSteps;
                                    }

                                    // Once everything queued has run, the enemy plans its way back
                                    // through subState 7.
                                    if (this.queueTop == -1 && this.queuedSteps < 0) {
                                        this.subState = 7;
                                        this.setAction(0);
                                        this.clearQueue();
                                    }
                                    break;
                                case 7:
                                    // The path back is planned only while no earlier findPath
                                    // failure has set blocked.
                                    this.clearQueue();
                                    if (!this.blocked) {
                                        this.findPath(this.targetX, this.targetY);
                                        this.subState = 1;
                                    } else {
                                        this.setAction(0);
                                    }
                                    break;
                                // While the player stays in view, queuedSteps drops by one per
                                // call with an empty stack. At exactly -8 the player gets command
                                // 12 for 11 ticks; so does a ridden partner that is not in state
                                // 24 or 32, in the player's place. Example: starting from -1 after
                                // a look-around this takes 7 calls, and starting from 0 it takes
                                // 8. Losing sight starts the look-around with queuedSteps 6 and
                                // clears GameScene.alarmRaised.
                                case 28:
                                    if (this.queueTop == -1) {
                                        this.controller.runAll();
                                        this.clearQueue();
                                        this.facing = this.savedFacing;
                                        this.setAction(21);
                                        if (spotted) {
                                            --this.queuedSteps;
                                            if (this.queuedSteps == -8) {
                                                if (GameCanvas.player.partner == null || GameCanvas.player.partner.state == 24 || GameCanvas.player.partner.state == 32) {
                                                    GameCanvas.player.queueCommand(12, 11);
                                                } else {
                                                    GameCanvas.player.partner.queueCommand(12, 11);
                                                }
                                            }
                                        } else {
                                            this.subState = 6;
                                            GameScene.alarmRaised = false;
                                            this.clearQueue();
                                            this.queuedSteps = 6;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:
                        // The player picks a state-5 unit up by standing on its tile while not
                        // riding. Command 14 plays action 48 for 7 ticks, and render removes this
                        // unit when that animation ends.
                        if (GameCanvas.player.tileX == this.tileX && GameCanvas.player.tileY == this.tileY && GameCanvas.player.partner == null) {
                            GameCanvas.player.queueCommand(14, 7);
                            GameCanvas.player.carryValue = this.delay;
                            GameCanvas.player.partner = this;
                        }
                        break;
                    case 6:
                        // State 6 reacts to occupancy only while delay is below 2. Example: delay
                        // 0 becomes 1 when something arrives and returns to 0 when the tile
                        // empties, and each change runs role-0 scripts.
                        if (this.delay < 2) {
                            if (!this.toggled && this.scene.unitIndexGrid[this.tileY][this.tileX] != -128 || this.tileX == GameCanvas.player.tileX && this.tileY == GameCanvas.player.tileY) {
                                if (!this.toggled) {
                                    this.tryAssign(this, ROLE_NONE);
                                    ++this.delay;
                                }
                                this.toggled = true;
                            }
                            if (this.toggled && this.scene.unitIndexGrid[this.tileY][this.tileX] == -128 && (this.tileX != GameCanvas.player.tileX || this.tileY != GameCanvas.player.tileY)) {
                                if (this.toggled) {
                                    this.tryAssign(this, ROLE_NONE);
                                    --this.delay;
                                }
                                this.toggled = false;
                            }
                        }
                        break;
                    case 8:
                        // In GameScene.autoPlay a state-8 unit is on only while tickLeft, set by
                        // a state-100 unit, counts down.
                        if (GameScene.autoPlay) {
                            if (this.tickLeft > 0) {
                                this.toggled = true;
                                --this.tickLeft;
                            } else {
                                this.toggled = false;
                            }
                        }

                        if (this.toggled) {
                            if (this.speed == 0) {
                                this.delay = 1;
                            }

                            // Units on this tile are tested in drawList order. A frozen one sets
                            // blocked and ends the scan. Any other, except states 8 and 26, clears
                            // blocked and either speeds up the off countdown while delay is
                            // negative or, if free, gets action 32 for 5 ticks (action 7 for state
                            // 3) and is engaged.
                            for (int d = 0; d < this.scene.drawList.length; ++d) {
                                if (this.scene.drawList[d] != null && this.scene.drawList[d].state != 8 && this.scene.drawList[d].action == 11 && this.scene.drawList[d].tileX == this.tileX && this.scene.drawList[d].tileY == this.tileY) {
                                    this.blocked = true;
                                    break;
                                }

                                if (this.scene.drawList[d] != null && this.scene.drawList[d].state != 8 && this.scene.drawList[d].action != 11 && this.scene.drawList[d].state != 26 && this.scene.drawList[d].tileX == this.tileX && this.scene.drawList[d].tileY == this.tileY) {
                                    this.blocked = false;
                                    if (this.delay < 0) {
                                        --this.delay;
                                        // Example with speed 50: delay runs from -1 to -50, then
                                        // restarts at 5. render counts this same value down as
                                        // well.
                                        if (this.delay == -this.speed) {
                                            this.delay = this.speed / 10;
                                        }
                                    } else if (!this.scene.drawList[d].engaged && !this.scene.drawList[d].holding && this.scene.drawList[d].action != 4) {
                                        if (this.scene.drawList[d].state != 3) {
                                            this.scene.drawList[d].queueCommand(12, 5);
                                        } else {
                                            this.scene.drawList[d].queueCommand(10, 1);
                                        }

                                        this.scene.drawList[d].engaged = true;
                                        this.scene.drawList[d].target = this;
                                    }
                                }
                            }
                        }
                        break;
                    case 16:
                        // State 16 acts on the player in its column 1 to 5 tiles further down
                        // while toggled. delay rises once per call, and when it reaches the
                        // distance the player steps one sub-cell further down and delay resets. At
                        // distance 3, for example, that happens every third call.
                        if (GameCanvas.player.tileX == this.tileX && GameCanvas.player.tileY - this.tileY < 6 && GameCanvas.player.tileY - this.tileY > 0 && this.toggled) {
                            ++this.delay;
                            if (GameCanvas.player.tileY - this.tileY <= this.delay) {
                                this.delay = 0;
                                GameCanvas.player.moveInDirection(1);
                            }
                        }

                        // The same rule applies to state-3 units without a partner, sharing the
                        // same delay counter.
                        for (int i = 0; i < GameScene.units.length; ++i) {
                            if (GameScene.units[i] != null && GameScene.units[i].state == 3 && GameScene.units[i].tileX == this.tileX && GameScene.units[i].tileY - this.tileY < 6
                                    && GameScene.units[i].tileY - this.tileY > 0 && this.toggled) {
                                ++this.delay;
                                if (GameScene.units[i].tileY - this.tileY <= this.delay && GameScene.units[i].partner == null) {
                                    this.delay = 0;
                                    GameScene.units[i].moveInDirection(1);
                                }
                            }
                        }
                        break;
                    case 24:
                        // Once set, action 6 is kept; otherwise a unit that found nothing to
                        // attack or approach goes idle.
                        if (this.queueTop == -1 && !this.tryAttackNearby(2, false) && this.action != 6) {
                            this.setAction(0);
                        }
                        break;
                    case 26:
                        // The cannon's delay counts render frames of the shot. On the frame it
                        // equals 8, the 3x3 block four tiles ahead along its facing is alerted.
                        if (this.delay == 8) {
                            switch (this.facing) {
                                case 0:
                                    this.scanAround(0, this.tileX, this.tileY - 4);
                                    break;
                                case 1:
                                    this.scanAround(0, this.tileX, this.tileY + 4);
                                    break;
                                case 2:
                                    this.scanAround(0, this.tileX - 4, this.tileY);
                                    break;
                                case 3:
                                    this.scanAround(0, this.tileX + 4, this.tileY);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 31:
                        // State 31 is used up when the player or the ridden partner stands on it:
                        // role-0 scripts run, then it hides.
                        if (this.tileX == GameCanvas.player.tileX && this.tileY == GameCanvas.player.tileY && !this.committed) {
                            this.tryAssign(this, ROLE_NONE);
                            this.hide();
                        }

                        if (GameCanvas.player.partner != null && GameCanvas.player.partner.tileX == this.tileX && GameCanvas.player.partner.tileY == this.tileY && !this.committed) {
                            this.tryAssign(this, ROLE_NONE);
                            this.hide();
                        }
                        break;
                    case 32:
                        // State 32 is picked up like state 5 but hands over no value.
                        if (GameCanvas.player.tileX == this.tileX && GameCanvas.player.tileY == this.tileY && GameCanvas.player.partner == null) {
                            GameCanvas.player.queueCommand(14, 7);
                            GameCanvas.player.partner = this;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (this.state == 2) {
            // An active enemy that finds another enemy in its facing box puts that enemy into
            // action 32 and itself into action 21, each for 11 ticks.
            Unit facingUnit = this.findInFacing(this, 2, 3);
            if (this.queueTop == -1 && facingUnit != null && facingUnit.state == 2 && facingUnit.action != 32) {
                facingUnit.queueCommand(12, 11);
                this.queueCommand(15, 11);
            }
        }

        // While GameScene.hasBoss, the player's delay mirrors Clock.health.
        if (GameScene.hasBoss && this.state == 0) {
            this.delay = Clock.health;
        }

        // Role-1 scripts are tried on every update, except while committed or while an alerted
        // enemy still sees the player.
        if (!this.committed && (this.state != 2 || this.subState != 28 || !this.seesPlayer())) {
            this.tryAssign(this, ROLE_ACTIVE);
        }
    }

    /**
     * 在当前朝向上查找附近的单位（纵向 3 格、横向 2 格以内）。
     *
     * @param origin 起点单位。
     * @return 找到的最后一个符合条件的单位；否则返回null。
     */
    private Unit findInFacing(Unit origin, int distance, int direction) {
        // Tests this.facing, not origin.facing. The box spans up to 3 tiles in y and 2 in x
        // whatever the facing, strictly on the facing side of origin. When several units match,
        // the last one in drawList wins.
        Unit found = null;
        for (int u = 0; u < this.scene.drawList.length; ++u) {
            if (this.scene.drawList[u] != null) {
                if (this.facing == 0) {
                    if (this.scene.drawList[u].tileY < origin.tileY && Math.abs(this.scene.drawList[u].tileY - origin.tileY) <= 3 && Math.abs(this.scene.drawList[u].tileX - origin.tileX) <= 2) {
                        found = this.scene.drawList[u];
                    }
                } else if (this.facing == 1) {
                    if (this.scene.drawList[u].tileY > origin.tileY && Math.abs(this.scene.drawList[u].tileY - origin.tileY) <= 3 && Math.abs(this.scene.drawList[u].tileX - origin.tileX) <= 2) {
                        found = this.scene.drawList[u];
                    }
                } else if (this.facing == 2) {
                    if (this.scene.drawList[u].tileX < origin.tileX && Math.abs(this.scene.drawList[u].tileY - origin.tileY) <= 3 && Math.abs(this.scene.drawList[u].tileX - origin.tileX) <= 2) {
                        found = this.scene.drawList[u];
                    }
                } else if (this.facing == 3 && this.scene.drawList[u].tileX > origin.tileX && Math.abs(this.scene.drawList[u].tileY - origin.tileY) <= 3 && Math.abs(this.scene.drawList[u].tileX - origin.tileX) <= 2) {
                    found = this.scene.drawList[u];
                }
            }
        }

        return found;
    }

    /**
     * 寻找从当前位置到指定目标位置的路径。
     * 如果成功找到路径，则跟随该路径移动；
     * 如果无法找到路径，则首次触发主动脚本并标记为被阻挡。
     *
     * @param targetX 目标位置的X坐标
     * @param targetY 目标位置的Y坐标
     * @return 返回是否成功找到了路径
     */
    private boolean findPath(int targetX, int targetY) {
        // scene.findPath yields a Vector of byte[2] tile points, or null when there is no path;
        // followPath explains the order.
        Vector path = this.scene.findPath(this.tileX, this.tileY, targetX, targetY);
        // The unit switches to walking even when no path is found.
        this.setAction(1);
        if (path != null) {
            this.followPath(path);
            return true;
        }

        // Only the first failure runs role-1 scripts; blocked then stays set.
        if (!this.blocked) {
            this.tryAssign(this, ROLE_ACTIVE);
            this.blocked = true;
        }

        return false;
    }

    /**
     * GameScene.stepClear doubles as the result of this step. It is set true here, and checkTarget and
     * checkCell clear it when a leading-edge cell blocks. The caller has already shifted pixelX or
     * pixelY by one and undoes the shift on false. Up and left test the row or column at pixelY or
     * pixelX, down and right the one at +3. Units in state 14, or escorted units, skip every check
     * and always pass.
     */
    private boolean tryStep() {
        GameScene.stepClear = true;
        if (this.state != 14 && !this.escorted) {
            // target, stuckCount and moveDir start fresh for each step, and checkTarget and
            // chooseMoveDir fill them in.
            this.target = null;
            this.stuckCount = 0;
            this.moveDir = -1;
            switch (this.facing) {
                case 0:
                    // The caller has already shifted, so stepping up from row 0 gives pixelY -1
                    // and is refused.
                    if (this.pixelY < 0) {
                        GameScene.stepClear = false;
                        return false;
                    }

                    // Up checks the four sub-cells of the new top row, pixelX to pixelX + 3.
                    for (int u = 0; u < (stride << 1); ++u) {
                        this.checkTarget(this.pixelX + u, this.pixelY);
                        this.checkCell(this.pixelX + u, this.pixelY);
                    }

                    this.chooseMoveDir(this.pixelX, this.pixelY, 0);
                    break;
                case 1:
                    // Down is refused from pixelY = mapHeight << 2; a map 10 tiles high makes 40
                    // the first refused value.
                    if (this.pixelY >= this.scene.mapHeight << 2) {
                        GameScene.stepClear = false;
                        return false;
                    }

                    for (int u = 0; u < (stride << 1); ++u) {
                        // Down checks the new bottom row, pixelY + 3.
                        this.checkTarget(this.pixelX + u, this.pixelY + (stride << 1) - 1);
                        this.checkCell(this.pixelX + u, this.pixelY + (stride << 1) - 1);
                    }

                    this.chooseMoveDir(this.pixelX, this.pixelY + (stride << 1) - 1, 1);
                    break;
                case 2:
                    if (this.pixelX < 0) {
                        GameScene.stepClear = false;
                        return false;
                    }

                    for (int u = 0; u < (stride << 1); ++u) {
                        this.checkTarget(this.pixelX, this.pixelY + u);
                        this.checkCell(this.pixelX, this.pixelY + u);
                    }

                    this.chooseMoveDir(this.pixelX, this.pixelY, 2);
                    break;
                case 3:
                    if (this.pixelX >= this.scene.mapWidth << 2) {
                        GameScene.stepClear = false;
                        return false;
                    }

                    for (int u = 0; u < (stride << 1); ++u) {
                        this.checkTarget(this.pixelX + (stride << 1) - 1, this.pixelY + u);
                        this.checkCell(this.pixelX + (stride << 1) - 1, this.pixelY + u);
                    }

                    this.chooseMoveDir(this.pixelX + (stride << 1) - 1, this.pixelY, 3);
                    break;
                default:
                    break;
            }

            // target survives only when stuckCount reached 3. A unit new to lastTargetId counts 0,
            // 1, 2, 3 over four cells and stays, but over three cells reaches only 2 and is
            // dropped. A unit matching lastTargetId reaches 3 within three cells.
            if (this.stuckCount < 3) {
                this.target = null;
            }

            return GameScene.stepClear;
        } else {
            // State-14 and escorted units move without checks and record arrived.
            this.arrived = true;
            return this.arrived;
        }
    }

    public final void setDirection(int direction) {
        this.facing = direction;
    }

    private boolean moveInDirection(int direction) {
        boolean result = true;
        // Facing changes only when the stack is empty; queued moves keep the facing their command
        // set.
        if (this.queueTop == -1) {
            this.facing = direction;
        }

        switch (direction) {
            case 0:
                this.moveBonus = 0;
                // Only actions 0 to 4 and 11 move. In any other action nothing happens and the
                // call returns true.
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                        // Shift first, let tryStep test the new position, and undo the shift if it
                        // refuses.
                        --this.pixelY;
                        if (!(result = this.tryStep())) {
                            ++this.pixelY;
                            // slide sideways around a blocking corner
                            if (this.canSlide) {
                                // moveDir comes from chooseMoveDir. For up, 0 slides right and
                                // 1 slides left. For down, 2 slides right and 3 left. For left, 0
                                // slides down and 2 up. For right, 1 slides down and 3 up.
                                if (this.moveDir == 0) {
                                    ++this.pixelX;
                                    this.offsetY -= GameCanvas.slowStep;
                                    this.offsetX += GameCanvas.fastStep;
                                    this.markEdge(3);
                                }

                                if (this.moveDir == 1) {
                                    --this.pixelX;
                                    this.offsetY += GameCanvas.slowStep;
                                    this.offsetX -= GameCanvas.fastStep;
                                    this.markEdge(2);
                                }
                            }
                        } else {
                            // A successful step moves the screen offset by one sub-cell's worth on
                            // both axes and marks the new leading edge.
                            if (this.active && this.focused) {
                                Main.mc.moveAvatar(1);
                            }

                            this.offsetY -= GameCanvas.slowStep;
                            this.offsetX -= GameCanvas.fastStep;
                            this.markEdge(0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                this.moveBonus = 0;
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                        ++this.pixelY;
                        if (!(result = this.tryStep())) {
                            --this.pixelY;
                            if (this.canSlide) {
                                if (this.moveDir == 2) {
                                    ++this.pixelX;
                                    this.offsetY -= GameCanvas.slowStep;
                                    this.offsetX += GameCanvas.fastStep;
                                    this.markEdge(3);
                                }

                                if (this.moveDir == 3) {
                                    --this.pixelX;
                                    this.offsetY += GameCanvas.slowStep;
                                    this.offsetX -= GameCanvas.fastStep;
                                    this.markEdge(2);
                                }
                            }
                        } else {
                            if (this.active && this.focused) {
                                Main.mc.moveAvatar(6);
                            }

                            this.offsetY += GameCanvas.slowStep;
                            this.offsetX += GameCanvas.fastStep;
                            this.markEdge(1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                this.moveBonus = 0;
                // Sideways steps of state-3 or state-26 units, or of units in action 11, set
                // moveBonus to 3. Moving left, tileX then changes later; moving right it changes
                // on the first step, since (9 + 3) / 4 = 3 from pixelX 8.
                if (this.state == 3 || this.state == 26 || this.action == 11) {
                    this.moveBonus = 3;
                }
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                        --this.pixelX;
                        if (!(result = this.tryStep())) {
                            ++this.pixelX;
                            if (this.canSlide) {
                                if (this.moveDir == 0) {
                                    ++this.pixelY;
                                    this.offsetY += GameCanvas.slowStep;
                                    this.offsetX += GameCanvas.fastStep;
                                    this.markEdge(1);
                                }

                                if (this.moveDir == 2) {
                                    --this.pixelY;
                                    this.offsetY -= GameCanvas.slowStep;
                                    this.offsetX -= GameCanvas.fastStep;
                                    this.markEdge(0);
                                }
                            }
                        } else {
                            if (this.active && this.focused) {
                                Main.mc.moveAvatar(2);
                            }

                            this.offsetY += GameCanvas.slowStep;
                            this.offsetX -= GameCanvas.fastStep;
                            this.markEdge(2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                this.moveBonus = 0;
                if (this.state == 3 || this.state == 26 || this.action == 11) {
                    this.moveBonus = 3;
                }
                switch (this.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 11:
                        ++this.pixelX;
                        if (!(result = this.tryStep())) {
                            --this.pixelX;
                            if (this.canSlide) {
                                if (this.moveDir == 1) {
                                    ++this.pixelY;
                                    this.offsetY += GameCanvas.slowStep;
                                    this.offsetX += GameCanvas.fastStep;
                                    this.markEdge(1);
                                }

                                if (this.moveDir == 3) {
                                    --this.pixelY;
                                    this.offsetY -= GameCanvas.slowStep;
                                    this.offsetX -= GameCanvas.fastStep;
                                    this.markEdge(0);
                                }
                            }
                        } else {
                            if (this.active && this.focused) {
                                Main.mc.moveAvatar(5);
                            }

                            this.offsetY -= GameCanvas.slowStep;
                            this.offsetX += GameCanvas.fastStep;
                            this.markEdge(3);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        return result;
    }

    private void markCell(int x, int y, int value) {
        // Bounds come from fogGrid itself, so sub-cells off the grid are ignored.
        if (x >= 0 && x < this.scene.fogGrid[0].length && y >= 0 && y < this.scene.fogGrid.length) {
            // A positive value is ORed in unless holding. Zero clears value 2, except while
            // walking (action 1) held and unescorted, in action 4 when not holding, or in action 2
            // while holding.
            if (value > 0) {
                if (!this.holding) {
                    this.scene.fogGrid[y][x] |= value;
                }
            } else {
                if (this.action == 1 && this.holding && !this.escorted) {
                    return;
                }

                if (this.action == 4 && !this.holding) {
                    return;
                }

                if (this.action == 2 && this.holding) {
                    return;
                }

                this.scene.fogGrid[y][x] &= ~2;
            }

        }
    }

    private void markEdge(int direction) {
        // Only walkable units mark. Each step sets value 2 on the four new leading sub-cells and
        // clears it on the four left behind; moving up from pixelY 9 to 8, for example, sets row 8
        // and clears row 12.
        if (this.walkable) {
            switch (direction) {
                case 0: {
                    int x = this.pixelX;
                    int y = this.pixelY;
                    for (int i = 0; i < (stride << 1); ++i) {
                        this.markCell(x + i, y, 2);
                        this.markCell(x + i, this.pixelY + (stride << 1), 0);
                    }
                    return;
                }
                case 1: {
                    int x = this.pixelX;
                    int y = this.pixelY + (stride << 1) - 1;
                    for (int i = 0; i < (stride << 1); ++i) {
                        this.markCell(x + i, y, 2);
                        this.markCell(x + i, this.pixelY - 1, 0);
                    }
                    return;
                }
                case 2: {
                    int x = this.pixelX;
                    int y = this.pixelY;
                    for (int i = 0; i < (stride << 1); ++i) {
                        this.markCell(x, y + i, 2);
                        this.markCell(this.pixelX + (stride << 1), y + i, 0);
                    }
                    break;
                }
                case 3: {
                    int x = this.pixelX + (stride << 1) - 1;
                    int y = this.pixelY;
                    for (int index = 0; index < (stride << 1); ++index) {
                        this.markCell(x, y + index, 2);
                        this.markCell(this.pixelX - 1, y + index, 0);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }

    private int targetType() {
        // -128 stands for no target and matches no state test.
        return this.target != null ? this.target.state : -128;
    }

    /**
     * A state-0 unit only resets its action. Any other unit runs its role-2 scripts first. If that
     * commits it to a script, it stays in GameScene.units, hidden and flagged dead. Otherwise its
     * slot is cleared and the tile's masks are restored.
     */
    public final void remove() {
        // The player is never removed here; it only returns to idle.
        if (this.state == 0) {
            this.setAction(0);
            return;
        }

        // Role-2 scripts get a chance to commit the unit before it is freed.
        this.tryAssign(this, ROLE_PASSIVE);
        if (this.committed) {
            // A committed unit gives up its tile to the unit ahead, or leaves it empty, and then
            // hides.
            if (this.scene.unitIndexGrid[this.tileY][this.tileX] == this.unitIndex) {
                this.scene.unitIndexGrid[this.tileY][this.tileX] = -128;
            }

            if (this.target != null) {
                this.scene.unitIndexGrid[this.tileY][this.tileX] = (byte) this.target.unitIndex;
            }

            this.hide();
            this.dead = true;
            return;
        }

        // unitIndex is both the index in GameScene.units and the byte stored in unitIndexGrid.
        // Clearing the slot before the loop below keeps that loop from finding this unit.
        GameScene.units[this.unitIndex] = null;
        this.markScene(-1);
        if (this.scene.tileIdGrid[this.tileY][this.tileX] > -1) {
            if (this.scene.tileIdGrid[this.tileY][this.tileX] < this.scene.tileFlagsA.length && this.scene.tileFlagsA[this.scene.tileIdGrid[this.tileY][this.tileX]] == 1) {
                this.scene.setCellFlags(this.tileY << 2, this.tileX << 2, 4);
            }

            // blockedGrid tiles also get setCellFlags with 1.
            if (this.scene.blockedGrid[this.tileY][this.tileX]) {
                this.scene.setCellFlags(this.tileY << 2, this.tileX << 2, 1);
            }
        }

        if (this.state == 2) {
            ++GameScene.killCount;
            ++GameCanvas.killedNum;
        }

        if (this.state == 5) {
            GameCanvas.showTip("0", true);
        }

        if (this.state == 32) {
            ++GameCanvas.gearNum;
            GameCanvas.showTip("3", true);
        }

        // Any toggled state-6 unit on this tile runs its role-0 scripts, loses one from delay and
        // has the tile emptied. Every state-6 unit found here ends untoggled.
        for (int u = 0; u < GameScene.units.length; ++u) {
            if (GameScene.units[u] != null && GameScene.units[u].state == 6 && GameScene.units[u].tileX == this.tileX && GameScene.units[u].tileY == this.tileY) {
                if (GameScene.units[u].toggled) {
                    GameScene.units[u].tryAssign(GameScene.units[u], ROLE_NONE);
                    --GameScene.units[u].delay;
                    this.scene.unitIndexGrid[this.tileY][this.tileX] = -128;
                }

                GameScene.units[u].toggled = false;
            }

            // A state-3 unit sharing the tile runs all its scripts and is removed too. When this
            // unit is an enemy, only this unit's own mark is cleared again instead.
            if (GameScene.units[u] != null && GameScene.units[u].tileX == this.tileX && GameScene.units[u].tileY == this.tileY && GameScene.units[u].state == 3) {
                if (this.state == 2) {
                    this.markScene(-1);
                } else {
                    GameScene.units[u].controller.runAll();
                    GameScene.units[u].remove();
                }
            }
        }
    }

    /**
     * The Vector runs from the goal back to the start, and the unit's own tile is added as a final
     * point. Each segment, from curPt toward (prevX, prevY), is pushed as a move and then a facing, so the
     * stack runs the segment next to the unit first and the goal segment last. When x and y both
     * change, only x is followed. The Vector must hold at least one point.
     */
    public final void followPath(Vector pathPoints) {
        if (pathPoints != null) {
            byte[] curPt = null;
            byte prevX = ((byte[]) pathPoints.elementAt(0))[0];
            byte prevY = ((byte[]) pathPoints.elementAt(0))[1];

            // Trace: path [(5,2),(4,2)] with the unit on (3,2). Pass 0 compares (5,2) with itself
            // and pushes nothing. Pass 1 sees x 4 < 5 and pushes a move with facing 3. The last
            // pass writes (3,2) into the (4,2) array and pushes the same pair again, so the top
            // pair walks (3,2) to (4,2) first.
            for (int j = 0; j < pathPoints.size() + 1; ++j) {
                if (j == pathPoints.size()) {
                    curPt[0] = (byte) this.tileX;
                    curPt[1] = (byte) this.tileY;
                } else {
                    curPt = (byte[]) pathPoints.elementAt(j);
                }

                // Facing 2 steps left and facing 1 steps down (see moveInDirection). A curPt right
                // of prevX therefore faces left, and one above it faces down.
                if (curPt[0] > prevX) {
                    this.queueCommand(1, 4);
                    this.queueCommand(0, 2);
                } else if (curPt[0] < prevX) {
                    this.queueCommand(1, 4);
                    this.queueCommand(0, 3);
                } else if (curPt[1] < prevY) {
                    this.queueCommand(1, 4);
                    this.queueCommand(0, 1);
                } else if (curPt[1] > prevY) {
                    this.queueCommand(1, 4);
                    this.queueCommand(0, 0);
                }

                prevX = curPt[0];
                prevY = curPt[1];
            }

        }
    }

    /**
     * Because the top runs first, callers push the last step first: (1, 4) then (0, 2) turns left
     * and then walks one tile.
     */
    public final void queueCommand(int actType, int actParam) {
        // The player's skill counts in GameScene.skillCount when it is queued in mode 1 or 2.
        if (actType == 4 && this.state == 0 && this.mode > 0) {
            ++GameScene.skillCount;
        }

        // Once the stack holds 50 entries, the newest pushes are the ones lost.
        if (this.queueTop < this.commandQueue.length - 1) {
            ++this.queueTop;
            this.commandQueue[this.queueTop][0] = (byte) actType;
            this.commandQueue[this.queueTop][1] = (byte) actParam;
        }

    }

    public final void clearQueue() {
        this.queueTop = -1;
        this.commandQueue = new byte[50][2];
    }

    /**
     * 检查玩家是否处于本单位前方的视野扇区内。
     */
    private boolean seesPlayer() {
        if (this.state != 2) {
            return false;
        }

        // A riding player is looked for on the partner's tile.
        Unit player = GameCanvas.player;
        if (GameCanvas.player.partner != null) {
            player = GameCanvas.player.partner;
        }

        // Cone cells are stored in order: three cells one tile ahead (indexes 0 to 2, the two
        // outer positions skipped), five cells two tiles ahead (3 to 7) and five cells three tiles
        // ahead (8 to 12). A blocked cell is stored as (0,0).
        this.scanCells = new byte[13][2];
        int u = 0;
        switch (this.facing) {
            case 0: {
                byte scanY = (byte) this.tileY;
                for (int d = 0; d < 3; ++d) {
                    scanY--;
                    byte scanX = (byte) (this.tileX - 2);
                    for (int k = 0; k < 5; ++k) {
                        if (d == 0 && k == 0) {
                            ++scanX;
                        } else if (d == 0 && k == 4) {
                            ++scanX;
                        } else if (this.scene.isBlockedAt(scanX, scanY, true)) {
                            this.scanCells[u][0] = 0;
                            this.scanCells[u][1] = 0;
                            ++u;
                            ++scanX;
                        } else {
                            this.scanCells[u][0] = scanX;
                            this.scanCells[u][1] = scanY;
                            ++u;
                            ++scanX;
                        }
                    }
                }

                // Each group is walked in order. From the first (0,0) entry on, that entry and
                // every later one of the group are zeroed, so the player counts only at an index
                // reached before any blocked one. A fogGrid value of 8 to 15 at the player's first
                // sub-cell hides the player, since v >> 3 is then exactly 1.
                for (int d = 0; d < pathGroups.length; ++d) {
                    boolean occluded = false;
                    for (int k = 0; k < pathGroups[d].length; ++k) {
                        if (this.scanCells[pathGroups[d][k]][0] == 0 && this.scanCells[pathGroups[d][k]][1] == 0) {
                            occluded = true;
                        }

                        if (occluded) {
                            this.scanCells[pathGroups[d][k]][0] = 0;
                            this.scanCells[pathGroups[d][k]][1] = 0;
                        } else if (this.scanCells[pathGroups[d][k]][0] == player.tileX && this.scanCells[pathGroups[d][k]][1] == player.tileY && this.scene.fogGrid[player.tileY << 2][player.tileX << 2] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            case 1: {
                byte scanY = (byte) this.tileY;
                for (int d = 0; d < 3; ++d) {
                    scanY++;
                    byte scanX = (byte) (this.tileX - 2);
                    for (int k = 0; k < 5; ++k) {
                        if (d == 0 && k == 0) {
                            ++scanX;
                        } else if (d == 0 && k == 4) {
                            ++scanX;
                        } else if (this.scene.isBlockedAt(scanX, scanY, true)) {
                            this.scanCells[u][0] = 0;
                            this.scanCells[u][1] = 0;
                            ++u;
                            ++scanX;
                        } else {
                            this.scanCells[u][0] = scanX;
                            this.scanCells[u][1] = scanY;
                            ++u;
                            ++scanX;
                        }
                    }
                }

                for (int d = 0; d < pathGroups.length; ++d) {
                    boolean occluded = false;
                    for (int k = 0; k < pathGroups[d].length; ++k) {
                        if (this.scanCells[pathGroups[d][k]][0] == 0 && this.scanCells[pathGroups[d][k]][1] == 0) {
                            occluded = true;
                        }

                        if (occluded) {
                            this.scanCells[pathGroups[d][k]][0] = 0;
                            this.scanCells[pathGroups[d][k]][1] = 0;
                        } else if (this.scanCells[pathGroups[d][k]][0] == player.tileX && this.scanCells[pathGroups[d][k]][1] == player.tileY && this.scene.fogGrid[player.tileY << 2][player.tileX << 2] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            case 2: {
                // Sideways facings walk each column from tileY + 2 down to tileY - 2, so index
                // order runs from larger to smaller y.
                byte scanX = (byte) this.tileX;
                for (int d = 0; d < 3; ++d) {
                    scanX--;
                    byte scanY = (byte) (this.tileY + 2);
                    for (int k = 0; k < 5; ++k) {
                        if (d == 0 && k == 0) {
                            --scanY;
                        } else if (d == 0 && k == 4) {
                            --scanY;
                        } else if (this.scene.isBlockedAt(scanX, scanY, true)) {
                            this.scanCells[u][0] = 0;
                            this.scanCells[u][1] = 0;
                            ++u;
                            --scanY;
                        } else {
                            this.scanCells[u][0] = scanX;
                            this.scanCells[u][1] = scanY;
                            ++u;
                            --scanY;
                        }
                    }
                }

                for (int d = 0; d < pathGroups.length; ++d) {
                    boolean occluded = false;
                    for (int k = 0; k < pathGroups[d].length; ++k) {
                        if (this.scanCells[pathGroups[d][k]][0] == 0 && this.scanCells[pathGroups[d][k]][1] == 0) {
                            occluded = true;
                        }

                        if (occluded) {
                            this.scanCells[pathGroups[d][k]][0] = 0;
                            this.scanCells[pathGroups[d][k]][1] = 0;
                        } else if (this.scanCells[pathGroups[d][k]][0] == player.tileX && this.scanCells[pathGroups[d][k]][1] == player.tileY && this.scene.fogGrid[player.tileY << 2][player.tileX << 2] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            case 3: {
                byte scanX = (byte) this.tileX;
                for (int d = 0; d < 3; ++d) {
                    scanX++;
                    byte scanY = (byte) (this.tileY + 2);
                    for (int k = 0; k < 5; ++k) {
                        if (d == 0 && k == 0) {
                            --scanY;
                        } else if (d == 0 && k == 4) {
                            --scanY;
                        } else if (this.scene.isBlockedAt(scanX, scanY, true)) {
                            this.scanCells[u][0] = 0;
                            this.scanCells[u][1] = 0;
                            ++u;
                            --scanY;
                        } else {
                            this.scanCells[u][0] = scanX;
                            this.scanCells[u][1] = scanY;
                            ++u;
                            --scanY;
                        }
                    }
                }

                for (int d = 0; d < pathGroups.length; ++d) {
                    boolean occluded = false;
                    for (int k = 0; k < pathGroups[d].length; ++k) {
                        if (this.scanCells[pathGroups[d][k]][0] == 0 && this.scanCells[pathGroups[d][k]][1] == 0) {
                            occluded = true;
                        }

                        if (occluded) {
                            this.scanCells[pathGroups[d][k]][0] = 0;
                            this.scanCells[pathGroups[d][k]][1] = 0;
                        } else if (this.scanCells[pathGroups[d][k]][0] == player.tileX && this.scanCells[pathGroups[d][k]][1] == player.tileY && this.scene.fogGrid[player.tileY << 2][player.tileX << 2] >> 3 != 1) {
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }

        return false;
    }

    private void performSkill() {
        // Mode 0, 1 and 2 give actions 28, 20 and 52, and render adds the facing to choose the
        // animation.
        if (this.mode == 0) {
            this.setAction(28);
        } else if (this.mode == 1) {
            this.setAction(20);
        } else if (this.mode == 2) {
            this.setAction(52);
        }

    }

    public final void moveTo(byte newX, byte newY) {
        // Clears value 2 from the 16 sub-cells of the old 4x4 block; i / 4 gives the column offset
        // and i % 4 the row.
        for (int i = 0; i < (stride << 3); ++i) {
            this.markCell(this.pixelX + i / (stride << 1), this.pixelY + i % (stride << 1), 0);
        }

        // The old tile is emptied before refreshPosition claims the new one. refreshPosition also
        // sets stride, which the marking loop below needs.
        this.scene.unitIndexGrid[this.tileY][this.tileX] = -128;
        this.hidden = false;
        this.tileX = newX;
        this.tileY = newY;
        this.refreshPosition(true);
        this.pixelX = newX << 2;
        this.pixelY = newY << 2;
        // The player marks its 16 sub-cells with value 2 directly; other units, except states 5
        // and 31, go through markScene(2).
        if (this.state == 0) {
            for (int i = 0; i < (stride << 3); ++i) {
                this.markCell(this.pixelX + i / (stride << 1), this.pixelY + i % (stride << 1), 2);
            }
        } else if (this.state != 5 && this.state != 31) {
            this.markScene(2);
        }

    }

    private Unit findNeighbor(int index) {
        // target and pathClear are reset and then set from the sub-cell row or column index + 1
        // beyond the unit's edge, and callers read target afterwards.
        this.pathClear = true;
        this.target = null;
        int x = this.pixelX / 4;
        int y = this.pixelY / 4;
        int x2 = 0;
        int y2 = 0;
        switch (this.facing) {
            case 0:
                // For facing 0, (x, y) is the sub-cell above the left end of the top edge and (x2,
                // y2) the one above the right end. pixelX 8, pixelY 12 and index 0 give (8, 11)
                // and (11, 11).
                x = this.pixelX;
                y = this.pixelY - 1 - index;
                x2 = this.pixelX + 4 - 1;
                y2 = y;
                break;
            case 1:
                x = this.pixelX;
                y = this.pixelY + 4 + index;
                x2 = this.pixelX + 4 - 1;
                y2 = y;
                break;
            case 2:
                x = this.pixelX - 1 - index;
                y = this.pixelY;
                x2 = x;
                y2 = this.pixelY + 4 - 1;
                break;
            case 3:
                x = this.pixelX + 4 + index;
                y = this.pixelY;
                x2 = x;
                y2 = this.pixelY + 4 - 1;
                break;
            default:
                break;
        }

        if (x >= 0 && y >= 0 && y < this.scene.fogGrid.length && x < this.scene.fogGrid[0].length) {
            if (this.scene.fogGrid[y][x] != 0 && (this.scene.fogGrid[y][x] > 0 && this.scene.fogGrid[y][x] != 4 || (this.scene.fogGrid[y][x] >> 2 & 1) != 1)) {
                this.pathClear = false;
            }

            this.target = GameScene.getUnit(this.scene.unitIndexGrid[y / 4][x / 4]);
            // With index above 0, the unit at the first end is returned as it is, walkable or not.
            if (index > 0) {
                return this.target;
            }
            // With index 0, both ends must lie on unit tiles, and the first-end unit must be
            // walkable and not in state 31. Otherwise the result is null, while target still holds
            // the first-end unit.
            if (this.target != null && GameScene.getUnit(this.scene.unitIndexGrid[y2 / 4][x2 / 4]) != null) {
                if (this.target.walkable && this.target.state != 31) {
                    return this.target;
                }
                return null;
            }
            return null;
        }

        this.pathClear = false;
        return null;
    }

    /**
     * Mask value 1 blocks. A state-3 unit on a tile whose tileFlagsB entry is 1 is let through
     * instead, becomes non-walkable and goes idle. Mask value 4 blocks only states 3 and 26 and
     * frozen enemies. Cells off the map, and any exception, block.
     */
    private void checkCell(int x, int y) {
        // Check if the x and y coordinates are within the bounds of the map
        if (x >= 0 && x < this.scene.mapWidth << 2 && y >= 0 && y < this.scene.mapHeight << 2) {
            try {
                if ((this.scene.fogGrid[y][x] & 1) == 1) {
                    GameScene.stepClear = false;
                    // A negative tile id makes the lookup throw, and the catch leaves the step
                    // blocked.
                    if (this.state == 3 && this.scene.tileIdGrid[y / 4][x / 4] < this.scene.tileFlagsB.length && this.scene.tileFlagsB[this.scene.tileIdGrid[y / 4][x / 4]] == 1) {
                        GameScene.stepClear = true;
                        this.walkable = false;
                        this.setAction(0);
                    }
                }

                if ((this.scene.fogGrid[y][x] >> 2 & 1) == 1 && (this.state == 3 || this.state == 26 || this.state == 2 && this.action == 11)) {
                    GameScene.stepClear = false;
                }
            } catch (Exception e) {
                GameScene.stepClear = false;
            }

        } else {
            GameScene.stepClear = false;
        }
    }

    private void checkTarget(int x, int y) {
        if (x >= 0 && y >= 0 && x < this.scene.mapWidth << 2 && y < this.scene.mapHeight << 2) {
            // Without holding, a cell with value 2 set blocks when it maps to a visible, walkable
            // unit. For non-player units the player's tile counts as well.
            if (!this.holding) {
                if ((this.scene.fogGrid[y][x] >> 1 & 1) == 1) {
                    if (this.target == null) {
                        this.target = GameScene.getUnit(this.scene.unitIndexGrid[y / 4][x / 4]);
                    }

                    if (this.state != 0 && this.target == null && GameCanvas.player.tileX == x / 4 && GameCanvas.player.tileY == y / 4) {
                        this.target = GameCanvas.player;
                    }

                    if (this.target != null && !this.target.walkable) {
                        this.target = null;
                    }

                    if (this.target != null && !this.target.hidden) {
                        // stuckCount grows while checks keep finding the unit already in
                        // lastTargetId; a different unit restarts it at 0.
                        if (this.target.unitIndex == this.lastTargetId) {
                            ++this.stuckCount;
                        } else {
                            this.stuckCount = 0;
                            this.lastTargetId = this.target.unitIndex;
                        }

                        GameScene.stepClear = false;
                    }
                }
            } else if (this.scene.fogGrid[y][x] >> 1 != 1) {
                GameScene.stepClear = false;
            }
        }

    }

    /**
     * Runs only for states 0 and 23 when not holding, and only after the step was refused
     * (GameScene.stepClear false). It compares the two ends of the leading edge to pick moveDir.
     * Example moving up against a wall: the left end has value 1 and the right end does not, so
     * moveDir 0 slides right; if the left end is open, moveDir 1 slides left. A blocking unit,
     * other than an enemy that is not frozen, is tested the same way on value 2 with the choices
     * swapped.
     */
    private void chooseMoveDir(int x, int y, int direction) {
        if (!this.holding && (this.state == 0 || this.state == 23)) {
            if (x >= 0 && x < this.scene.mapWidth << 2 && y >= 0 && y < this.scene.mapHeight << 2) {
                if (!GameScene.stepClear) {
                    switch (direction) {
                        case 0:
                            if (this.target == null) {
                                if ((this.scene.fogGrid[y][x] & 1) == 1) {
                                    if ((this.scene.fogGrid[y][x + (stride << 1) - 1] & 1) != 1) {
                                        this.moveDir = 0;
                                    }
                                } else {
                                    this.moveDir = 1;
                                }
                            } else if (this.target.state != 2 || this.target.action == 11) {
                                if ((this.scene.fogGrid[y][x] >> 1 & 1) == 1) {
                                    if ((this.scene.fogGrid[y][x + (stride << 1) - 1] >> 1 & 1) != 1) {
                                        this.moveDir = 1;
                                    }
                                } else {
                                    this.moveDir = 0;
                                }
                            }
                            break;
                        case 1:
                            if (this.target == null) {
                                if ((this.scene.fogGrid[y][x] & 1) == 1) {
                                    if ((this.scene.fogGrid[y][x + (stride << 1) - 1] & 1) != 1) {
                                        this.moveDir = 2;
                                    }
                                } else {
                                    this.moveDir = 3;
                                }
                            } else if (this.target.state != 2 || this.target.action == 11) {
                                if ((this.scene.fogGrid[y][x] >> 1 & 1) == 1) {
                                    if ((this.scene.fogGrid[y][x + (stride << 1) - 1] >> 1 & 1) != 1) {
                                        this.moveDir = 3;
                                    }
                                } else {
                                    this.moveDir = 2;
                                }
                            }
                            break;
                        case 2:
                            if (this.target == null) {
                                if ((this.scene.fogGrid[y][x] & 1) == 1) {
                                    if ((this.scene.fogGrid[y + (stride << 1) - 1][x] & 1) != 1) {
                                        this.moveDir = 0;
                                    }
                                } else {
                                    this.moveDir = 2;
                                }
                            } else if (this.target.state != 2 || this.target.action == 11) {
                                if ((this.scene.fogGrid[y][x] >> 1 & 1) == 1) {
                                    if ((this.scene.fogGrid[y + (stride << 1) - 1][x] >> 1 & 1) != 1) {
                                        this.moveDir = 2;
                                    }
                                } else {
                                    this.moveDir = 0;
                                }
                            }
                            break;
                        case 3:
                            if (this.target == null) {
                                if ((this.scene.fogGrid[y][x] & 1) == 1) {
                                    if ((this.scene.fogGrid[y + (stride << 1) - 1][x] & 1) != 1) {
                                        this.moveDir = 1;
                                    }
                                } else {
                                    this.moveDir = 3;
                                }
                            } else if (this.target.state != 2 || this.target.action == 11) {
                                if ((this.scene.fogGrid[y][x] >> 1 & 1) == 1) {
                                    if ((this.scene.fogGrid[y + (stride << 1) - 1][x] >> 1 & 1) != 1) {
                                        this.moveDir = 3;
                                    }
                                } else {
                                    this.moveDir = 1;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // A pending command cancels the slide.
                if (this.queueTop != -1) {
                    this.moveDir = -1;
                }
            }

        }
    }

    /**
     * With move, the new action applies at once: 14 when switched on, 15 when off. Without it,
     * command 8 plays action 16 for a tick, and render's state-9 branch settles on 14 or 15 when
     * that animation ends.
     */
    public final void toggle(boolean move) {
        this.toggled = !this.toggled;
        if (this.toggled) {
            if (move) {
                this.setAction(14);
            } else {
                this.queueCommand(8, 1);
                this.setAction(16);
                this.sprite.setAnimation(3);
            }

            // A state-9 unit switched on writes -1 into its controlled tile and its own sub-cell.
            // Switched off, both get 1, and units on either tile receive command 9.
            if (this.state == 9) {
                this.scene.setCellTile(this.targetCol << 2, this.targetRow << 2, -1);
                this.markScene(-1);
            }
        } else {
            if (move) {
                this.setAction(15);
            } else {
                this.queueCommand(8, 1);
                this.setAction(16);
                this.sprite.setAnimation(1);
            }

            if (this.state == 9) {
                this.scene.setCellTile(this.targetCol << 2, this.targetRow << 2, 1);
                this.notifyNeighbors(this.targetCol, this.targetRow);
                this.notifyNeighbors(this.tileX, this.tileY);
                this.markScene(1);
            }
        }

    }

    private void notifyNeighbors(int nx, int ny) {
        // Every unit on the tile except state-9 units gets action 6 for one tick and alerts its
        // own 3x3 block when that ends.
        for (int u = 0; u < GameScene.units.length; ++u) {
            if (GameScene.units[u] != null && GameScene.units[u].tileX == nx && GameScene.units[u].tileY == ny && GameScene.units[u].state != 9) {
                GameScene.units[u].queueCommand(9, 1);
            }
        }

    }

    /**
     * Visits the 3x3 block around the origin. Coordinates are cast to byte, so both map axes must
     * stay below 128 tiles. The player replaces whatever grid object shares its tile. Mode 0
     * alerts each cell. Mode 1 sets tipMark to 1 on the first unit found, other than the player,
     * that is not hidden and has role-0 scripts left; otherwise tipMark ends at -1.
     */
    private void scanAround(int mode, int originX, int originY) {
        // The nine offsets run row by row from the top-left, so index 4 is the origin.
        byte[] checkX = new byte[]{-1, 0, 1, -1, 0, 1, -1, 0, 1};
        byte[] checkY = new byte[]{-1, -1, -1, 0, 0, 0, 1, 1, 1};
        int cellCount = checkX.length;

        for (int u = 0; u < cellCount; ++u) {
            byte x = (byte) (originX + checkX[u]);
            byte y = (byte) (originY + checkY[u]);
            Unit found = this.scene.getUnitAt(x, y);
            if (GameCanvas.player.tileX == x && GameCanvas.player.tileY == y) {
                found = GameCanvas.player;
            }

            if (mode == 0) {
                // Mode 0 passes each cell's unit, the origin's included, to alertNearby.
                this.alertNearby(found);
            } else if (mode == 1) {
                this.tipMark = -1;
                if (found != null && found.state != 0 && found.scriptsLeft > 0 && !found.hidden) {
                    this.tipMark = 1;
                    return;
                }
            }
        }

    }

    private void alertNearby(Unit target) {
        // Units already in action 6 are skipped, so the spreading alert does not hit a unit again
        // while its command 9 is still running.
        if (target != null && (target.attackable || target.interactive) && target.action != 6 && target.state != 16) {
            int targetX = target.tileX;
            int targetY = target.tileY;
            Unit frozen = null;
            // Looks for the first non-walkable unit on the same tile in units order; if that unit
            // is in state 3 it is alerted as well.
            for (int u = 0; u < GameScene.units.length; ++u) {
                if (GameScene.units[u] != null && GameScene.units[u].tileX == targetX && GameScene.units[u].tileY == targetY && !GameScene.units[u].walkable) {
                    frozen = GameScene.units[u];
                    break;
                }
            }

            if (frozen != null && !frozen.walkable && frozen.state == 3) {
                frozen.queueCommand(9, 2);
            }
            // A count of 2 holds action 6 for two ticks before the alert spreads further.
            target.queueCommand(9, 2);
            GameScene.triggerShake(4);
        }

    }

    public final void render(Graphics g, int layer, int x, int y) {
        if (this.sprite == null) {
            return;
        }
        if (this.hidden) {
            return;
        }

        // Every sprite draws one pixel left of and one pixel below the given point.
        x--;
        y++;
        renderState:
        switch (this.state) {
            case 0: {
                // Player anchor: shifted 4 left when not holding; holding but not escorted raises
                // it 16 pixels.
                if (!this.holding) {
                    x -= 4;
                } else if (!this.escorted) {
                    y -= 16;
                }

                // Actions 0 and 1 also draw the tip marker. These and actions 2, 3, 4, 6 and 16 go
                // on to the facing-based animation below; the rest choose their own and either
                // return or jump to the final draw.
                switch (this.action) {
                    case 0:
                    case 1:
                        if (this.tipMark > 0) {
                            this.tipSprite.setAnimation(0);
                            this.tipSprite.drawFrame(g, x, y);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 16:
                        break;
                    case 5:
                        // Render treats a true result from drawFrame as the end of an animation
                        // cycle. Each cycle of action 5 uses up one delay, and at 0 the cutscene
                        // ends.
                        if (this.sprite.drawFrame(g, x, y)) {
                            --this.delay;
                            if (this.delay == 0) {
                                this.cutscene = false;
                                this.setAction(0);
                            }
                        }
                        return;
                    case 20:
                    case 28:
                    case 36:
                    case 52:
                        this.sprite.setAnimation(this.action + this.facing);
                        break renderState;
                    case 32:
                        this.sprite.setAnimation(this.action + this.facing);
                        if (this.engaged) {
                            this.fireSprite.setAnimation(0);
                            this.fireSprite.drawFrame(g, x, y);
                        }

                        if (this.sprite.drawFrame(g, x, y)) {
                            // When action 32 finishes, the player moves to 56, which switches the
                            // scene to state 7 unless it is already in 7 or 12 or GameCanvas.phase
                            // is 3.
                            this.setAction(56);
                        }
                        return;
                    case 44:
                        this.sprite.setAnimation(this.action + this.facing);
                        if (this.sprite.drawFrame(g, x, y)) {
                            System.out.println("SURRENDER END");
                        }
                        return;
                    case 48:
                        this.sprite.setAnimation(this.action + this.facing);
                        if (this.sprite.drawFrame(g, x, y)) {
                            if (this.partner != null) {
                                // Action 48 ends by running all of the partner's scripts and
                                // removing it; this is how state-5 and state-32 units are
                                // collected.
                                this.partner.controller.runAll();
                                this.partner.remove();
                                this.partner = null;
                                this.setAction(0);
                            }
                            System.out.println("SQUAT END");
                        }
                        return;
                    case 56:
                        this.sprite.setAnimation(this.action + this.facing);
                        if (GameScene.state != 7 && GameCanvas.phase != 3 && GameScene.state != 12) {
                            this.scene.setState(7);
                        }
                        break renderState;
                    default:
                        break renderState;
                }

                // mirrored swaps up with down and left with right before the animation index is
                // built.
                int mir = this.facing;
                if (this.mirrored) {
                    switch (this.facing) {
                        case 0:
                            mir = 1;
                            break;
                        case 1:
                            mir = 0;
                            break;
                        case 2:
                            mir = 3;
                            break;
                        case 3:
                            mir = 2;
                            break;
                        default:
                            break;
                    }
                }

                // The animation index is action * 4 + facing, so walking (1) to the left (2) uses
                // 6.
                this.sprite.setAnimation((this.action << 2) + mir);
                if (this.action == 6) {
                    if (this.sprite.drawFrame(g, x, y)) {
                        // When the action-6 animation ends, the player hides and the scene goes to
                        // state 7.
                        this.hide();
                        if (GameScene.state != 7) {
                            this.scene.setState(7);
                        }
                    }
                    return;
                }
                break;
            }
            case 2: {
                // Enemy actions 6, 16 and 32 are final: when their animation ends, the enemy runs
                // all its scripts and is removed.
                if (this.action == 6) {
                    this.sprite.setAnimation(8);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    return;
                }

                if (this.action == 16) {
                    this.sprite.setAnimation(8 + this.facing);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    return;
                }

                if (this.action == 32) {
                    this.sprite.setAnimation(12 + this.facing);
                    if (this.engaged) {
                        this.fireSprite.setAnimation(0);
                        this.fireSprite.drawFrame(g, x, y);
                    }

                    if (this.sprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    return;
                }

                // Action 10 plays ice animation 1 once and then holds action 11 with animation 2.
                if (this.action == 10) {
                    this.iceSprite.setAnimation(1);
                    if (this.iceSprite.drawFrame(g, x + 2, y + 4)) {
                        this.setAction(11);
                    }
                    return;
                }

                if (this.action == 11) {
                    this.iceSprite.setAnimation(2);
                    this.iceSprite.drawFrame(g, x + 2, y + 4);
                    return;
                }

                if (this.action == 17) {
                    this.sprite.setAnimation(16 + this.facing);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.setAction(21);
                    }
                    return;
                }

                if (this.action == 21) {
                    this.sprite.setAnimation(20 + this.facing);
                    ++this.animCounter;
                    if (this.animCounter > 4 && GameCanvas.player != null && GameCanvas.player.partner != null && GameCanvas.player.partner.state == 23 && GameScene.state != 7) {
                        this.scene.setState(7);
                        if (GameCanvas.player.partner != null) {
                            GameCanvas.player.partner.setAction(0);
                        }

                        this.animCounter = 0;
                    }

                    this.sprite.drawFrame(g, x, y);
                    return;
                }

                if (this.action == 5) {
                    if (this.sprite.drawFrame(g, x, y)) {
                        --this.delay;
                        if (this.delay == 0) {
                            this.cutscene = false;
                            this.setAction(0);
                        }
                    }
                    return;
                }

                // Other enemy actions use action * 4 + facing, with the fire overlay drawn on top
                // while engaged.
                this.sprite.setAnimation((this.action << 2) + this.facing);
                this.sprite.drawFrame(g, x, y);
                if (this.engaged) {
                    this.fireSprite.setAnimation(0);
                    this.fireSprite.drawFrame(g, x, y);
                }
                return;
            }
            case 3:
                // iced is set when action 10 plays. From then on a state-3 unit uses iceSprite
                // animations shifted by (+1, +4).
                if (this.action == 6) {
                    // An iced state-3 unit plays ice animation 4 in place of the fire overlay
                    // before it is removed.
                    if (this.iced) {
                        y += 4;
                        ++x;
                        this.iceSprite.setAnimation(4);
                        if (this.iceSprite.drawFrame(g, x, y)) {
                            this.controller.runAll();
                            this.remove();
                        }
                        break;
                    }

                    this.sprite.setAnimation(0);
                    this.fireSprite.setAnimation(0);
                    this.sprite.drawFrame(g, x, y);
                    if (this.fireSprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    break;
                }

                // Actions 7 and 32 play animation 3. Action 8 then plays animation 4 and removes
                // the unit.
                if (this.action == 7) {
                    this.sprite.setAnimation(3);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.setAction(8);
                    }
                    return;
                }

                if (this.action == 8) {
                    this.sprite.setAnimation(4);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    return;
                }

                if (this.action == 32) {
                    this.sprite.setAnimation(3);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.setAction(8);
                    }
                    return;
                }

                if (this.action == 10) {
                    y += 4;
                    ++x;
                    this.iced = true;
                    this.iceSprite.setAnimation(0);
                    if (this.iceSprite.drawFrame(g, x, y)) {
                        this.setAction(11);
                    }
                    return;
                }

                if (this.action == 11) {
                    y += 4;
                    ++x;
                    this.iceSprite.setAnimation(3);
                    this.iceSprite.drawFrame(g, x, y);
                    return;
                }

                if (this.action == 50) {
                    this.sprite.setAnimation(1);
                    this.sprite.drawFrame(g, x, y);
                    return;
                }

                if (this.action == 51) {
                    this.iceSprite.setAnimation(6);
                    this.iceSprite.drawFrame(g, x, y);
                    return;
                }

                if (this.iced) {
                    y += 4;
                    ++x;
                    this.iceSprite.setAnimation(5);
                    if (this.iceSprite.drawFrame(g, x, y) && !this.walkable) {
                        this.setAction(51);
                        this.markScene(-1);
                        this.delay = -1;
                    }
                    break;
                }

                // A non-walkable state-3 unit (see checkCell) moves to action 50 after one cycle,
                // or to 51 once iced is set. It also clears its scene marks and sets delay to
                // -1.
                if (this.walkable) {
                    this.sprite.setAnimation(0);
                } else {
                    this.sprite.setAnimation(2);
                }

                if (this.sprite.drawFrame(g, x, y) && !this.walkable) {
                    this.setAction(50);
                    this.markScene(-1);
                    this.delay = -1;
                }
                return;
            case 25:
                // State 25 runs into the shared animation-0 case after its (+4, +4) shift.
                x += 4;
                y += 4;
            case 5:
            case 20:
            case 31:
                this.sprite.setAnimation(0);
                break;
            case 6:
                // State 6 draws 5 pixels lower. Untoggled, it draws animation 0 and returns;
                // toggled, it leaves animation 1 to the final draw.
                y += 5;
                if (this.toggled) {
                    this.sprite.setAnimation(1);
                    break;
                }
                this.sprite.setAnimation(0);
                this.sprite.drawFrame(g, x, y);
                return;
            case 7:
                if (this.action == 14) {
                    this.sprite.setAnimation(0);
                    break;
                }
                if (this.action == 15) {
                    this.sprite.setAnimation(1);
                }
                break;
            case 8:
                // State 8 draws only while on and not blocked. With delay above 0 it plays
                // animation 0 and uses one delay per cycle. At 0 or below it counts down one per
                // frame to -speed and restarts at speed / 10, so speed 50 plays 5 cycles and then
                // 50 empty frames. With speed 0 the cycles use nothing, so delay stays at 1.
                if (this.toggled && !this.blocked) {
                    if (this.delay > 0) {
                        this.sprite.setAnimation(0);
                        if (this.sprite.drawFrame(g, x, y) && this.speed != 0) {
                            --this.delay;
                            return;
                        }
                    } else {
                        if (this.speed == 0) {
                            this.delay = 2;
                        }

                        --this.delay;
                        if (this.delay == -this.speed) {
                            this.delay = this.speed / 10;
                        }
                    }
                }
                return;
            case 9:
                // State 9 draws inside its own switch, so the final draw skips it.
                switch (this.action) {
                    case 14:
                        this.sprite.setAnimation(2);
                        this.sprite.drawFrame(g, x, y);
                        break;
                    case 15:
                        this.sprite.setAnimation(0);
                        this.sprite.drawFrame(g, x, y);
                        break;
                    case 16:
                        if (this.sprite.drawFrame(g, x, y)) {
                            if (!this.toggled) {
                                this.setAction(15);
                            } else {
                                this.setAction(14);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                // State 10 plays animation 0 for action 7, then animation 1 for action 8 before
                // removal; in other actions it draws nothing.
                if (this.action == 7) {
                    this.sprite.setAnimation(0);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.setAction(8);
                        return;
                    }
                } else if (this.action == 8) {
                    this.sprite.setAnimation(1);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                }
                return;
            case 14:
                y += 6;
                break;
            case 17:
            case 18:
            case 22:
            case 33:
            case 34:
                // For these states delay is the animation index.
                this.sprite.setAnimation(this.delay);
                break;
            case 21:
                if (this.action == 7) {
                    this.sprite.setAnimation(1);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.setAction(8);
                    }
                    return;
                }
                if (this.action == 8) {
                    this.sprite.setAnimation(2);
                    if (this.sprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    return;
                }

                this.sprite.setAnimation(0);
                break;
            case 23:
                // State 23 draws the tip marker and runs into state 28's facing-based animations,
                // drawn 2 pixels further left.
                if (this.tipMark > 0) {
                    this.tipSprite.setAnimation(0);
                    this.tipSprite.drawFrame(g, x, y);
                }
            case 28:
                switch (this.action) {
                    case 0:
                        this.sprite.setAnimation(this.facing);
                        break;
                    case 1:
                        this.sprite.setAnimation(4 + this.facing);
                        break;
                    case 36:
                        this.sprite.setAnimation(20 + this.facing);
                        break;
                    case 48:
                        this.sprite.setAnimation(12 + this.facing);
                        break;
                    case 49:
                        this.sprite.setAnimation(8 + this.facing);
                        break;
                    default:
                        break;
                }

                if (this.state == 23) {
                    this.sprite.drawFrame(g, x - 2, y);
                    return;
                }
                break;
            case 24:
                // State 24: while toggled it plays animation 1 once through renderSprite. Action 6
                // plays the fire sprite and then removes the unit. Walking uses animation 3 for
                // vertical facings and 2 otherwise.
                if (this.action == 0) {
                    if (this.toggled) {
                        this.renderSprite(g, x, y);
                        return;
                    }
                    this.sprite.setAnimation(0);
                    break;
                }

                if (this.action == 6) {
                    this.fireSprite.setAnimation(0);
                    if (this.fireSprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                    return;
                }

                if (this.action == 1) {
                    if (this.toggled) {
                        this.renderSprite(g, x, y);
                        return;
                    }

                    if (this.facing != 0 && this.facing != 1) {
                        this.sprite.setAnimation(2);
                        break;
                    }
                    this.sprite.setAnimation(3);
                }
                break;
            // After the firing animation, the cannon shows frame 0 while delay counts frames, and
            // past 5 lockedTurn is released. With GameScene.hasBoss the shot ends at once. At
            // delay 6 it puts GameScene.boss into state 9 if that unit is on this row in state 0,
            // 8 or 14. Otherwise fireSprite is drawn two tiles out, diagonally per facing, until
            // its animation ends.
            case 26:
                y += 4;
                ++x;
                if (this.action == 21) {
                    if (GameScene.hasBoss) {
                        this.sprite.setAnimation(5);
                    } else {
                        this.sprite.setAnimation(1 + this.facing);
                    }

                    if (!this.toggled && this.sprite.drawFrame(g, x, y)) {
                        this.toggled = true;
                        this.fireSprite.setAnimation(0);
                    }

                    if (this.toggled) {
                        this.sprite.setAnimation(0);
                        this.sprite.drawFrame(g, x, y);
                        if (this.delay > 5) {
                            lockedTurn = false;
                            if (GameScene.hasBoss && GameScene.boss != null && (GameScene.boss.state == 0 || GameScene.boss.state == 8 || GameScene.boss.state == 14) && GameScene.boss.cellY == this.tileY && this.delay == 6) {
                                this.toggled = false;
                                this.setAction(0);
                                if (GameScene.boss != null) {
                                    GameScene.boss.setState(9);
                                    Clock.charge = 0;
                                }
                            } else if (GameScene.hasBoss) {
                                this.toggled = false;
                                this.setAction(0);
                                Clock.charge = 0;
                            } else if (!GameScene.hasBoss) {
                                switch (this.facing) {
                                    case 0:
                                        if (this.fireSprite.drawFrame(g, x - (this.scene.tileWidth << 1), y - (this.scene.tileHeight << 1))) {
                                            this.toggled = false;
                                            this.setAction(0);
                                        }
                                        break;
                                    case 1:
                                        if (this.fireSprite.drawFrame(g, x + (this.scene.tileWidth << 1), y + (this.scene.tileHeight << 1))) {
                                            this.toggled = false;
                                            this.setAction(0);
                                        }
                                        break;
                                    case 2:
                                        if (this.fireSprite.drawFrame(g, x - (this.scene.tileWidth << 1), y + (this.scene.tileHeight << 1))) {
                                            this.toggled = false;
                                            this.setAction(0);
                                        }
                                        break;
                                    case 3:
                                        if (this.fireSprite.drawFrame(g, x + (this.scene.tileWidth << 1), y - (this.scene.tileHeight << 1))) {
                                            this.toggled = false;
                                            this.setAction(0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        ++this.delay;
                    }
                    return;
                }

                this.delay = 0;
                this.sprite.setAnimation(0);
                break;
            case 27:
                // State 27 counts delay down from speed * 3 to -speed and stays toggled on the
                // way; the animation is 1 + delay / speed. With speed 10, delay 30 shows 4, 5
                // shows 1 and -5 still shows 1 (division rounds toward zero). At -10 it rests on
                // 0.
                if (this.delay > -this.speed) {
                    --this.delay;
                    this.toggled = true;
                } else {
                    this.toggled = false;
                }

                if (this.speed != 0) {
                    this.sprite.setAnimation(1 + this.delay / this.speed);
                    break;
                }
                this.sprite.setAnimation(this.speed);
                break;
            case 29:
                y += 4;
                ++x;
                // State 29 idles on animation 0. In action 6 it shows animation 1, plays the fire
                // sprite and is removed when that ends.
                if (this.action == 0) {
                    this.sprite.setAnimation(0);
                    break;
                }
                if (this.action == 6) {
                    this.sprite.setAnimation(1);
                    if (this.fireSprite.drawFrame(g, x, y)) {
                        this.controller.runAll();
                        this.remove();
                    }
                }
                break;
            // A one-shot effect, hidden after one cycle. While on frame 1 it pushes command 9 onto
            // the player if the player is on its tile, and alerts the unit on its tile. In
            // GameScene.autoPlay a state-8 unit there is switched on for GameScene.viewHeight ticks
            // instead.
            case 100:
                this.sprite.setAnimation(0);
                if (this.sprite.drawFrame(g, x, y)) {
                    this.hide();
                }

                if (this.sprite.frameIndex == 1) {
                    if (this.tileX == GameCanvas.player.tileX && this.tileY == GameCanvas.player.tileY) {
                        GameCanvas.player.queueCommand(9, 1);
                    }

                    if (GameScene.autoPlay) {
                        boolean handled;
                        Unit below;
                        if ((below = this.scene.getUnitAt(this.tileX, this.tileY)) != null && below.state == 8) {
                            below.tickLeft = GameScene.viewHeight;
                            handled = true;
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            return;
                        }
                    }

                    this.alertNearby(this.scene.getUnitAt(this.tileX, this.tileY));
                }
                return;
            default:
                break;
        }

        // The shared final draw skips action 5 and states 3 and 9, which draw in their own
        // branches.
        if (this.action != 5 && this.state != 3 && this.state != 9) {
            this.sprite.drawFrame(g, x, y);
            if (this.state == 0) {
                // After the player is drawn, the clip is reset to the screen and a drawing color
                // is set.
                GameScene.clipToScreen(g);
                g.setColor(16711680);
            }
        }
    }

    private void renderSprite(Graphics g, int x, int y) {
        // Plays animation 1 and clears toggled when its cycle ends.
        this.sprite.setAnimation(1);
        if (this.sprite.drawFrame(g, x, y)) {
            this.toggled = false;
        }

    }

    private boolean tryAttackNearby(int state, boolean move) {
        boolean success = false;
        if (this.action != 6) {
            // Scans rows tileY - 2 to tileY + 1 and, in each row, columns tileX + 2 down to tileX
            // - 1. The player replaces whatever shares its tile.
            int top = this.tileY - 2;
            int right = this.tileX + 2;
            for (int row = top; row < this.tileY + 2 && !success; row++) {
                for (int col = right; col > this.tileX - 2; col--) {
                    Unit nearby = this.scene.getUnitAt(col, row);
                    if (col == GameCanvas.player.tileX && row == GameCanvas.player.tileY) {
                        nearby = GameCanvas.player;
                    }

                    if (nearby != null && (nearby.state == 2 || nearby.state == 0 || nearby.state == 3)) {
                        // An enemy, player or state-3 unit on this tile or orthogonally next to it
                        // (Manhattan distance below 2) puts this unit into action 6 and alerts its
                        // 3x3 block. If the player's ridden state-24 partner stands on this tile,
                        // that partner is unlinked and deactivated instead.
                        if (Math.abs(nearby.tileX - this.tileX) + Math.abs(nearby.tileY - this.tileY) < 2) {
                            if (GameCanvas.player.partner != null && GameCanvas.player.partner.state == 24 && GameCanvas.player.partner.tileX == this.tileX && GameCanvas.player.partner.tileY == this.tileY) {
                                GameCanvas.player.partner.active = false;
                                GameCanvas.player.partner.focused = false;
                                GameCanvas.player.partner = null;
                            } else {
                                this.setAction(6);
                                this.scanAround(0, this.tileX, this.tileY);
                            }
                        } else if (!move) {
                            // Otherwise, without move, the unit queues one tile toward the farther
                            // target, trying x before y; a target to its left, for example, gives
                            // facing 2. Every such match sets success, which ends the scan.
                            if (nearby.tileX < this.tileX) {
                                this.queueCommand(1, 4);
                                this.queueCommand(0, 2);
                                this.setAction(1);
                                success = true;
                                break;
                            }

                            if (nearby.tileX > this.tileX) {
                                this.queueCommand(1, 4);
                                this.queueCommand(0, 3);
                                this.setAction(1);
                                success = true;
                                break;
                            }

                            if (nearby.tileY > this.tileY) {
                                this.queueCommand(1, 4);
                                this.queueCommand(0, 1);
                                this.setAction(1);
                                success = true;
                                break;
                            }

                            if (nearby.tileY < this.tileY) {
                                this.queueCommand(1, 4);
                                this.queueCommand(0, 0);
                                this.setAction(1);
                                success = true;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return success;
    }
}
