/*
 * Runs a Nokia MIDP game on one Canvas. The run() loop requests a repaint about every 80 ms, and
 * paint() both reads input and draws, switching on phase (logo, menus, play) and, in the menus, on
 * screenState. Menu frames go through a key switch that may change screenState, then a draw switch
 * for whatever state is now current. advanceLoad builds a level over many frames, stores the new
 * GameScene in the static stage and sets phase 1, after which paint hands play to that scene.
 * Counters, achievement flags, unlocked levels and best scores live in the "sw3" record store,
 * reached through one shared PreferenceStore that is opened and closed around each access.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main MIDlet canvas – owns the active {@link GameScene}, manages game states,
 * menus, scrollable text, sound, and the in-game option menu. Runs its own
 * game loop in {@link #run()}.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** Whether the screen size has been checked. */
    private boolean sizeKnown = false;

    // --- Portrait orientation warning --------------------------------------

    /** Whether the device is currently in portrait orientation (game unsupported). */
    private boolean portrait = false;
    /**
     * advanceLoad sets this to "0" through "10" as it passes each loading stage; paint only tests
     * it for null at its very end.
     */
    public static String progressMark = "111";

    // --- Cheat key sequence --------------------------------------------------

    /** Key codes '1', '7', '*', '*': toggles cheat mode. */
    private static int[] cheatCode = {KEY_NUM1, KEY_NUM7, KEY_STAR, KEY_STAR};
    /** Cheat-code tracking flags. */
    private static boolean cheatActive = false;
    /**
     * Position in cheatCode of the next expected key. keyPressed advances it on a match, sets it
     * back to 0 on any other non-zero key, and flips cheatActive once it reaches 4.
     */
    private static int cheatIndex = 0;

    /** Active level scene instance. */
    static GameScene stage;

    // --- Game-wide flags ----------------------------------------------------

    /** Whether the in-game pause menu is open. */
    public static boolean menuOpen = false;
    /**
     * Set in the play path when Input.wasHeld(131072) fires while menuOpen is set and
     * GameScene.state is 0. While it is set, the play path only draws units, and run() yields
     * instead of sleeping.
     */
    public static boolean paused = false;
    public static int selectedIndex = -1;
    /**
     * Setting this ends the run() loop, which then calls Main.main.destroyApp. The exit screen
     * (state 10) sets it, and it also stops paint from showing the hidden-state message.
     */
    public static boolean exiting = false;

    /** I/O handler for the persistent record store. */
    private static PreferenceStore saveStore = null;

    /** Whether the MIDlet is currently hidden (e.g. incoming call). */
    private static boolean hidden = false;

    /** Loaded text strings for the current language. */
    public static String[] texts = null;
    /** Bitmap font used for the red / highlighted label and the white body text. */
    public static BitmapFont redFont = null;
    public static BitmapFont whiteFont = null;
    /** Small bitmap font used for body text and values. */
    public static BitmapFont activeFont = null;
    /** Current menu screen state. */
    public static int screenState = 0;

    // Options and achievement screen cursor state.
    private int optionCursor = 0;
    /**
     * True while the options screen waits for a score reset to be confirmed. It freezes the
     * cursor; a second confirm zeroes the stored scores, while back only clears the flag.
     */
    private boolean resetConfirm = false;
    /**
     * Index of the last achievement row whose unscrolled top lies above y 138, recomputed on every
     * paintAchievements call. With 26-px rows this is row 3, and the list key logic uses half of
     * it (1) as its scroll margin. It reads 0 until the list has been painted once.
     */
    private int visibleRows = 0;
    /**
     * Selected achievement row, 0 to rowCount - 1. It picks the highlighted row, the text of the
     * detail view and the position of the scroll bar thumb.
     */
    private int cursorRow = 0;

    /** Background color used to fade-highlight the active achievement row. */
    private int highlightColor = 9535405;
    /** Whether the highlight fade is heading toward the background color (true) or back to lavender (false). */
    private boolean colorFading = false;
    /** Number of achievement rows (one per entry from textIds[99..118]). */
    private int rowCount = 20;
    /** Vertical pixel scroll offset for the achievement list. */
    private int scrollOffset = 0;
    /** Height of one row in the achievement list. */
    private int rowHeight = 26;
    /** Whether the user has drilled into the detail view of an achievement. */
    private boolean showDetails = false;
    /** Per-row (title, detail) text pairs. Index 0 = title, 1 = detail body. */
    private String[][] rowTexts = new String[rowCount][2];
    /** Per-row point value used to accumulate "TOTAL POINTS" stat. */
    private byte[] rowCosts = new byte[rowCount];
    /** Per-row unlocked state — 0 / 1. Drives the gear icon rendering. */
    private byte[] rowUnlocked = new byte[rowCount];
    /** Per-row "achieved" detail text shown when the row is unlocked. */
    public String[] rowAchieved = new String[rowCount];

    // --- Cumulative game statistics that drive achievement unlocks. ---------

    public static int gearNum = 0;
    /**
     * This counter and the others in this group are saved under keys named like the fields.
     * unlockAchievement compares them to fixed thresholds to unlock rows 9 to 19.
     */
    public static int stepNum = 0;
    public static int killedNum = 0;
    public static int detectedNum = 0;
    public static int completeMode = 0;
    public static int character = 0;
    public static int usePc = 0;
    public static int burn = 0;
    public static int freeze = 0;
    public static int cannonUse = 0;

    /** Animation frame counter for the gear icon in achievement list. */
    private int animFrame = 0;

    /**
     * Index of the last score row that fits in menuHeight, set by drawScoreList. Both the page
     * arrows and the down key in state 6 use lastVisibleIndex + 1 as the page size.
     */
    private static int lastVisibleIndex = 0;
    /**
     * Current page of the score list; drawScoreList shifts the rows up by scrollPage * menuHeight
     * pixels.
     */
    private static int scrollPage = 0;
    private static int menuTop = 70;
    /**
     * With rows 20 px apart, a height of 99 px fits rows 0 to 4 (4 * 20 = 80 < 99), so one page
     * holds five scores.
     */
    private static int menuHeight = 99;
    /**
     * Best score for each entry of StringIds.scoreIds, filled by loadScores; keys missing from the
     * store stay 0.
     */
    private static int[] scores = null;
    /**
     * slideSpeed grows by 4 on every state-3 frame and is added to slideX, so the hand image
     * speeds up as it slides in.
     */
    private static int slideSpeed = 0;
    private static int slideX = 0;
    /**
     * Highlighted main-menu entry, 0 to menuLabels.length - 1. It picks the action taken on
     * confirm in state 3 and the label drawn in redFont.
     */
    private static int menuIndex = 0;

    /** Whether music is audible. */
    public static boolean musicOn = false;

    /** Blink counter for the splash screen prompt. */
    private static int frameCounter = 0;

    /**
     * The constructor loads these and the images below, except spareImage, through
     * GameScene.loadCachedImage. drawBackground fetches bgImage again on every call.
     */
    private static Image splashImage = null;
    private static Image bgImage = null;
    private static Image buttonImage = null;
    private static Image okImage = null;
    private static Image backImage = null;

    public static Image spareImage = null;
    private static Image handImage = null;
    private static Image slashImage = null;
    private static Image slash2Image = null;
    /**
     * Three gear frames of equal width side by side; drawGearIcon clips to one third of the width
     * so a single frame shows.
     */
    private static Image gearImage = null;

    public static Image lineImage = null;
    private static Image steelLineImage = null;
    private static Image loadingImage = null;
    /**
     * Drawn as-is for "more below" and through drawRegion with transform 3 (Sprite.TRANS_ROT180)
     * for "more above".
     */
    public static Image nextPageImage = null;
    private static Image lockImage = null;
    public static Image logoImage = null;

    /**
     * Language picked on the first screen: true loads /res/Text.lang, false /res/Text_es.lang. The
     * options screen reloads the text with this same choice.
     */
    private boolean englishSelected = true;
    /**
     * Primary popup, built by showTip from the tip text and drawn inside the tip frame while
     * hintText is set.
     */
    public static OptionList popup = null;
    /**
     * Secondary popup used by the help, about and exit screens (states 8, 9 and 10); showPopup
     * with primary false replaces it.
     */
    public static OptionList selectionList = null;
    /**
     * Main-menu labels built by initMenu. menuIndex values 0 to 7 match the cases of the confirm
     * switch in state 3.
     */
    private static String[] menuLabels = null;
    /**
     * Interleaved pairs for each label: entry 2i is the x that drawMenuScroll slides, and entry 2i
     * + 1 is the y offset i * menuSpacing below menuY.
     */
    private static int[] menuPositions = null;
    /**
     * Label that is sliding now; drawMenuScroll moves to the next label as each one arrives and
     * reports finished once it has passed the last.
     */
    public static int menuScrollIndex = 0;
    private static int menuY = 70;
    /**
     * Last label whose y offset fits within the list height. The up and down keys compare
     * menuIndex with it to decide when to shift menuScroll by one spacing.
     */
    private static int lastVisibleItem = 0;
    private static int menuSpacing = 22;
    /**
     * Vertical shift applied to every label; it changes only in steps of menuSpacing (22).
     */
    private static int menuScroll = 0;
    private static int scrollPad = 0;

    /**
     * Level list geometry: rows are 20 px apart starting at levelStart and are drawn only between
     * levelTop and levelTop + levelHeight. State 3 sets these to 70, 100 and 70 before level
     * select opens.
     */
    private static int levelTop = 0;
    private static int levelHeight = 0;
    private static int levelStart = 0;
    /**
     * Selected level, 0 to 11. advanceLoad loads /res/<levelIndex>.bin and /res/<levelIndex>.r,
     * and saveLevelScore keys the score by scoreIds[levelIndex].
     */
    public static int levelIndex = 0;
    /**
     * One byte per level, non-zero when the level can be chosen. A first run creates it with only
     * level 0 set and stores it under levelsInfo.
     */
    public static byte[] levelsUnlocked = null;
    private static int levelCount = 12;

    /**
     * Pixel offset shared by every drawScrollingText caller. setScreenState resets it to 0, and
     * menu moves set it to -80.
     */
    public static int textScroll = 0;
    /**
     * Separate scroll offset for achievement titles in drawRowEntry; it advances 1 px per frame,
     * and cursor moves reset it.
     */
    public static int textScrollX = 0;

    // --- Level loading ------------------------------------------------------

    /** Whether the level loading overlay is currently shown. */
    public static boolean loading = false;
    /** Loading step counter – incremented each frame during the level load flow. */
    public static int loadStep = 0;
    /**
     * Pixels of bar travel per loadStep in 10-bit fixed point (times 1024), set by advanceLoad and
     * read by drawLoadingBar.
     */
    private static int loadBarScale = 0;

    public static int logicalWidth = 352;
    public static int logicalHeight = 272;

    /**
     * The player instance – created when the player enters the world.
     */
    public static Unit player = null;

    /**
     * The phase the game is in:
     * - 0: Initializing;
     * - 1: Playing;
     * - 3: Menus;
     * - 4: Logo screen
     */
    public static int phase = 0;

    /**
     * Frames left on the logo screen. The constructor sets 30, and phase 4 counts down and
     * switches to phase 3 once the value drops below 0, so the logo stays 31 frames.
     */
    private static int splashTimer = 0;
    /**
     * Text of the tip drawn over the world; while it is non-null, directional keys do not move the
     * avatar.
     */
    public static String hintText = null;
    /**
     * Countdown for persistent tips, set to 10 by showTip and decremented in the tip pane of
     * paint.
     */
    private static int hintTimer = 0;
    /**
     * Cleared by key 16384 while cheatActive is set; the top-right marker then reads GOD instead
     * of cribber.
     */
    public static boolean godModeOff = true;
    private static boolean unusedFlag = false;
    /**
     * Parallel arrays: tuningValues[i] goes with tuningLabels[i].
     */
    private String[] tuningLabels = {"Move speed", "Attack time", "Sit time", "HP", "Role attack", "Ready fire", "Cannon time"};
    private int[] tuningValues = {0, 100, 60, 100, 10, 20, 200};
    private static int unusedCounter = 0;
    /**
     * When true, the tip clears itself once hintTimer runs out and no page arrow is drawn. When
     * false, the tip stays until hintText is set to null.
     */
    private static boolean hintPersistent = false;
    /**
     * Fade direction and whether a fade is running; fadeAlpha is the ARGB colour of the black
     * overlay, and its top byte holds the alpha.
     */
    private static boolean fadeOut, fadeActive;
    private static int fadeAlpha;
    /**
     * Nokia DirectGraphics wrapper, created from the Graphics passed to the first paint or
     * drawFade call and reused after that.
     */
    private static DirectGraphics directGraphics;
    /**
     * Timestamp (ms) when the current frame started – used by run() to compute how
     * long we must sleep to maintain the target frame rate.
     */
    private long lastFrameTime = 0;

    /**
     * Target frame period in ms (≈12 fps). The game loop sleeps so each frame
     * takes this long.
     */
    private long frameDelay = 80;

    /**
     * Incremented once per run() loop pass; animTick % 3 bobs the page arrows by 0 to 2 px.
     */
    private static int animTick = 0;
    /**
     * When false, moveAvatar shifts only the first axis of each move; advanceLoad sets it back to
     * true when a level is reloaded.
     */
    static boolean lateralMoveEnabled = true;
    /**
     * Map shift per moveAvatar call on the two axes. A tile is crossed only when scrollX reaches
     * exactly ±16 or scrollY exactly ±8, so fastStep must divide 16 and slowStep must divide 8.
     */
    public static int fastStep = 4;
    public static int slowStep = 2;
    /**
     * Follows the last key event: false after a press, true after a release.
     */
    static boolean noKeyHeld = true;
    public static int idleCounter = 0;
    /**
     * Sound ids that index soundPaths, soundSettings and soundLoops. Id 0 is splash.mid, which the
     * music toggles play.
     */
    private static int trackSplash2 = 1;
    public static int trackWin = 2;
    public static int trackLose = 3;
    public static int trackBoss = 4;
    public static int trackTip = 5;
    public static int trackEnd = 6;
    public static int trackOpen = 7;
    public static int trackMovie1 = 8;
    public static int trackMovie2 = 9;
    public static int trackMovie3 = 10;

    /** MIDI track paths indexed by song / sound id. */
    private static String[] soundPaths = {
            "/res/sound/splash.mid", "/res/sound/splash2.mid", "/res/sound/win.mid",
            "/res/sound/lose.mid", "/res/sound/boss.mid", "/res/sound/tip.mid",
            "/res/sound/end.mid", "/res/sound/open.mid", "/res/sound/movie1.MID",
            "/res/sound/movie2.MID", "/res/sound/movie3.MID"
    };
    /**
     * One row per sound id, passed to SoundPlayer together with soundPaths and soundLoops; the
     * first value of each row equals the row's id.
     */
    private static int[][] soundSettings = {{0, 0, 0}, {trackSplash2, 0, 0}, {trackWin, 0, 0}, {trackLose, 0, 0}, {trackBoss, 0, 0}, {trackTip, 0, 0}, {trackEnd, 0, 0}, {trackOpen, 0, 0}, {trackMovie1, 0, 0}, {trackMovie2, 0, 0}, {trackMovie3, 0, 0}};
    /**
     * Loop flag per sound id; when play returns from the hidden state, the current track is
     * restarted only if its flag is true.
     */
    private static boolean[] soundLoops = {true, true, false, false, true, false, true, false, true, true, true};

    /**
     * Created by ensureSoundPlayer on the first playSound or playMusic call made while musicOn is
     * set; the other sound methods check it for null.
     */
    public static SoundPlayer soundPlayer = null;

    /**
     * Records that the size is known and detects portrait orientation.
     */
    protected final void sizeChanged(int width, int height) {
        // With the size marked known, paint skips its own first-frame orientation probe.
        this.sizeKnown = true;

        if (getHeight() < getWidth()) {
            this.portrait = false;
        } else {
            // Going through hideNotify stops the sound and sets hidden, so after turning the
            // device back the player sees the paused message and must confirm to resume.
            this.hideNotify();
            this.portrait = true;
        }
    }

    /**
     * Loads the text strings for the given language.
     *
     * @param useEnglish true for English, false for Spanish
     */
    private void loadText(boolean useEnglish) {
        // A resource that fails to open throws before texts is replaced; read errors inside
        // readLine are caught there, so the loop goes on filling entries.
        try {
            String path;
            if (useEnglish)
                path = "/res/Text.lang";
            else
                path = "/res/Text_es.lang";
            // Both language files must hold one entry per line in the same id order, because the
            // rest of the code indexes texts by the same ids for either language.
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
            // Sized from the last value in StringIds.textIds plus one, so every id up to that
            // value indexes an entry; line n of the file becomes texts[n].
            texts = new String[StringIds.textIds[StringIds.textIds.length - 1] + 1];
            for (int i = 0; i < texts.length; i++)
                texts[i] = readLine(stream).trim();
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads single bytes and casts each to char, so no multi-byte decoding happens. A backslash
     * followed by n becomes a real newline, a backslash before any other character is kept along
     * with that character, and carriage returns are dropped. Example: the bytes A, backslash, n, B
     * and a line feed give "A", a newline, then "B".
     */
    private static String readLine(DataInputStream stream) {
        StringBuffer buffer = new StringBuffer("");

        try {
            char c;
            // Stops at the first line feed byte, which is not stored.
            while ((c = (char) stream.read()) != '\n') {
                char next;
                if (c == '\\') {
                    // One more byte is read to decide whether the backslash starts the newline
                    // escape.
                    if ((next = (char) stream.read()) == 'n')
                        buffer.append('\n');
                    else {
                        buffer.append('\\');
                        buffer.append(next);
                    }
                } else if (c != '\n' && c != '\r') {
                    buffer.append(c);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return buffer.toString();
    }

    /**
     * Switches to a new screen state and resets the scroll offset.
     */
    private static void setScreenState(int state) {
        screenState = state;
        // Resetting textScroll makes the first scrolling label on the new screen start at its
        // normal position instead of mid-scroll.
        textScroll = 0;
    }

    /**
     * Flushes the current player statistics (gear, steps, kill count, ...) to RMS
     * under the "sw3" record store.
     */
    public final void saveProgress() {
        // Each counter is written as a decimal string; loadProgress parses the strings back and
        // uses 0 for a missing key.
        try {
            saveStore.open("sw3");
            saveStore.put("gearNum", "" + gearNum);
            saveStore.put("stepNum", "" + stepNum);
            saveStore.put("killedNum", "" + killedNum);
            saveStore.put("detectedNum", "" + detectedNum);
            saveStore.put("completeMode", "" + completeMode);
            saveStore.put("character", "" + character);
            saveStore.put("usePc", "" + usePc);
            saveStore.put("burn", "" + burn);
            saveStore.put("freeze", "" + freeze);
            saveStore.put("cannonUse", "" + cannonUse);
            // The achievement flags go in as raw bytes, one per row, in rowUnlocked order.
            saveStore.putBytes("Achievement", rowUnlocked);
            saveStore.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the cumulative player statistics and achievement flags from RMS.
     */
    public final void loadProgress() {
        // The store is opened on the shared instance, but the values are read through the static
        // PreferenceStore.get. A key that has never been saved reads as "0".
        try {
            saveStore.open("sw3");
            // Example: a stored "12" sets gearNum to 12. A non-numeric value throws, and the catch
            // then skips every later field, including the achievement flags.
            gearNum = Integer.parseInt(PreferenceStore.get("gearNum") == null ? "0" : PreferenceStore.get("gearNum").toString());
            stepNum = Integer.parseInt(PreferenceStore.get("stepNum") == null ? "0" : PreferenceStore.get("stepNum").toString());
            detectedNum = Integer.parseInt(PreferenceStore.get("detectedNum") == null ? "0" : PreferenceStore.get("detectedNum").toString());
            completeMode = Integer.parseInt(PreferenceStore.get("completeMode") == null ? "0" : PreferenceStore.get("completeMode").toString());
            character = Integer.parseInt(PreferenceStore.get("character") == null ? "0" : PreferenceStore.get("character").toString());
            usePc = Integer.parseInt(PreferenceStore.get("usePc") == null ? "0" : PreferenceStore.get("usePc").toString());
            burn = Integer.parseInt(PreferenceStore.get("burn") == null ? "0" : PreferenceStore.get("burn").toString());
            freeze = Integer.parseInt(PreferenceStore.get("freeze") == null ? "0" : PreferenceStore.get("freeze").toString());
            cannonUse = Integer.parseInt(PreferenceStore.get("cannonUse") == null ? "0" : PreferenceStore.get("cannonUse").toString());
            killedNum = Integer.parseInt(PreferenceStore.get("killedNum") == null ? "0" : PreferenceStore.get("killedNum").toString());
            // The whole rowUnlocked array is replaced only when bytes were saved, so a first run
            // keeps the 20 zeros from the field initializer.
            if (saveStore.getBytes("Achievement") != null) {
                rowUnlocked = saveStore.getBytes("Achievement");
            }
            saveStore.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the per-row title and detail texts from textIds[99..118] and
     * textIds[119..138], and sets each row's point value.
     */
    private void initRowTexts() {
        for (int i = 0; i < rowTexts.length; ++i) {
            rowTexts[i][0] = texts[StringIds.textIds[i + 99]];
            rowTexts[i][1] = texts[StringIds.textIds[i + 99 + 20]];
        }

        // Points per row, shown multiplied by 10. They add up to 500, so a full set shows 5000,
        // the same figure as the "/5000" total in paintAchievements. The array is rebuilt on every
        // call, including after the language switch.
        this.rowCosts = new byte[]{10, 10, 10, 10, 10, 10, 10, 30, 30, 10, 20, 50, 40, 30, 40, 40, 40, 30, 30, 40};
    }

    /**
     * Paints the achievement screen – either the scrollable list of badges or
     * the detail view of one selected achievement.
     */
    private void paintAchievements(Graphics graphics) {
        // All menu drawing uses fixed 320 x 240 coordinates; this fill matches the colour
        // highlightColor fades down to.
        graphics.setColor(2433832);
        graphics.fillRect(0, 0, 320, 240);
        if (!showDetails) {
            whiteFont.drawString(graphics, texts[13], 160, 20, 17);
            // Each frame moves highlightColor one fixed step toward a bound and reverses direction
            // at that bound. Example: starting at 2433832, four steps reach 9532332 and the fifth
            // clamps at 9535405, so each half of the pulse takes 5 frames. The step is added to
            // the packed RGB int, so carries move between colour channels.
            if (this.colorFading) {
                this.highlightColor -= 1774625;
                if (this.highlightColor <= 2433832) {
                    this.highlightColor = 2433832;
                    this.colorFading = !this.colorFading;
                }
            } else {
                this.highlightColor += 1774625;
                if (this.highlightColor >= 9535405) {
                    this.highlightColor = 9535405;
                    this.colorFading = !this.colorFading;
                }
            }
            graphics.setClip(0, 0, 320, 240);
            // The font clip limits titles to the 98-px list window at y 40; the graphics clip is
            // set again after each row.
            activeFont.setClip(10, 40, 290, 98);
            for (int row = 0; row < this.rowCount; ++row) {
                // The highlight bar is drawn before the row text so the text stays on top, and it
                // is 4 px shorter than a row so the dotted separator still shows.
                if (this.cursorRow == row) {
                    graphics.setColor(this.highlightColor);
                    graphics.fillRect(10, 40 + row * this.rowHeight + this.scrollOffset, 290, this.rowHeight - 4);
                }
                // Finds the last row whose unscrolled top is above y 138 (40 + 98): row 3, because
                // 40 + 3 * 26 = 118 and 40 + 4 * 26 = 144.
                if (40 + row * this.rowHeight < 138) {
                    this.visibleRows = row;
                }
                // Only rows that overlap the window are drawn. Example: with scrollOffset -52, row
                // 1 spans -26 to 0 and is skipped, while row 2 spans 0 to 26 and is drawn.
                if (row * this.rowHeight + this.scrollOffset < 98 && (row + 1) * this.rowHeight + this.scrollOffset > 0) {
                    // Points are shown as rowCosts * 10, and the gear icon appears only for
                    // unlocked rows whose top lies inside the window.
                    this.drawRowEntry(graphics, this.rowTexts[row][0], "" + this.rowCosts[row] * 10, 10, 40 + row * this.rowHeight + this.scrollOffset, 290, this.rowHeight, this.rowUnlocked[row] > 0, 40, 98, this.cursorRow == row);
                }
                graphics.setColor(16777215);
                graphics.setClip(10, 40, 290, 98);
                // 53 dashes, 6 px apart and 3 px long, make the dotted line under each row; the
                // clip hides the dashes of rows that have scrolled out.
                for (int dot = 0; dot < 53; ++dot) {
                    graphics.drawLine(10 + dot * 6, 40 + (row + 1) * this.rowHeight - 3 + this.scrollOffset, 10 + dot * 6 - 3, 40 + (row + 1) * this.rowHeight - 3 + this.scrollOffset);
                }
            }
            activeFont.setClip(0, 0, 320, 240);
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(11297560);
            // Integer division makes the track a multiple of rowCount: 88 / 20 = 4, times 20 gives
            // 80 px, centred in the 98-px window with its frame at 40 + 9 - 1 = 48.
            int scrollBarSize = 88 / this.rowCount * this.rowCount;
            graphics.drawRect(304, 40 + (98 - scrollBarSize >> 1) - 1, 5, scrollBarSize + 1);
            // The thumb is visibleRows cells of 4 px each and starts cursorRow cells down, capped
            // at rowCount - visibleRows so it stays in the track. Example: cursorRow 18 with
            // visibleRows 3 caps at 17, putting the thumb at 49 + 68 = 117.
            graphics.fillRect(305, 40 + (98 - scrollBarSize >> 1) + (this.cursorRow < this.rowCount - this.visibleRows ? this.cursorRow : this.rowCount - this.visibleRows) * (88 / this.rowCount), 4, 88 / this.rowCount * this.visibleRows);
        } else {
            // Detail view: a header, dotted rules around the wrapped detail text, the gear
            // (animated when unlocked), the points line and a status string chosen by the unlocked
            // flag.
            whiteFont.drawString(graphics, texts[StringIds.textIds[83]], 160, 20, 17);
            whiteFont.drawString(graphics, texts[13], 160, 36, 17);
            graphics.setColor(16777215);
            graphics.setClip(15, 0, 290, 240);
            for (int dot = 0; dot < 53; ++dot) {
                graphics.drawLine(10 + dot * 6, 50, 10 + dot * 6 - 3, 50);
            }
            activeFont.drawWrapped(graphics, rowTexts[cursorRow][1], 15, 58, 290, 50, 17);
            graphics.setColor(16777215);
            graphics.setClip(15, 0, 290, 240);
            for (int dot = 0; dot < 53; ++dot) {
                graphics.drawLine(10 + dot * 6, 86, 10 + dot * 6 - 3, 86);
            }
            // Centres one gear frame, which is a third of the image width.
            drawGearIcon(graphics, 320 - gearImage.getWidth() / 3 >> 1, 104, rowUnlocked[cursorRow] > 0);
            whiteFont.drawString(graphics, (rowCosts[cursorRow] * 10) + " " + texts[StringIds.textIds[85]], 160, 124, 17);
            whiteFont.drawString(graphics, texts[StringIds.textIds[rowUnlocked[cursorRow] > 0 ? 87 : 86]], 160, 140, 17);
            graphics.setColor(6710886);
            graphics.setClip(15, 0, 290, 240);
            graphics.drawLine(0, 120, 320, 120);
        }
        graphics.setColor(16777215);
        graphics.drawLine(15, 221, 290, 221);
        // Totals are recomputed every frame from rowUnlocked. Raw costs are summed, and the total
        // is shown multiplied by 10.
        int total = 0;
        int unlockedCount = 0;
        for (int idx = 0; idx < rowUnlocked.length; ++idx) {
            if (rowUnlocked[idx] > 0) {
                total += rowCosts[idx];
                ++unlockedCount;
            }
        }
        drawRowEntry(graphics, texts[StringIds.textIds[81]], unlockedCount + "/20", 10, 182, 290, 30, false, 0, 0, true);
        drawRowEntry(graphics, texts[StringIds.textIds[82]], (total * 10) + "/5000", 10, 195, 290, 30, false, 0, 0, true);
        // The OK button shows only in the list view, where confirm opens the detail view; the back
        // button is always drawn.
        drawNavButtons(graphics, 0, !showDetails, true);
    }

    /**
     * Unlocks the statistics-based achievements that have been reached, then the
     * achievement tied to the given event code.
     *
     * @return true if any achievement was newly unlocked
     */
    public final boolean unlockAchievement(int achievement) {
        // The statistics checks run on every call, whatever the event code, so even an event code
        // tied to no row unlocks any counter achievement whose threshold has been reached. Each
        // row is set at most once, guarded by its zero flag, and rowAchieved receives the row's
        // detail text.
        boolean changed = false;
        // Row 9 needs 10 to 19 gears. Example: if the first call sees gearNum 25, it unlocks row
        // 10 and leaves row 9 locked.
        if (gearNum >= 10 && gearNum < 20 && this.rowUnlocked[9] == 0) {
            this.rowAchieved[9] = this.rowTexts[9][1];
            this.rowUnlocked[9] = 1;
            changed = true;
        }

        if (gearNum >= 20 && this.rowUnlocked[10] == 0) {
            this.rowAchieved[10] = this.rowTexts[10][1];
            this.rowUnlocked[10] = 1;
            changed = true;
        }

        if (stepNum >= 2000 && this.rowUnlocked[11] == 0) {
            this.rowAchieved[11] = this.rowTexts[11][1];
            this.rowUnlocked[11] = 1;
            changed = true;
        }

        if (killedNum >= 20 && this.rowUnlocked[12] == 0) {
            this.rowAchieved[12] = this.rowTexts[12][1];
            this.rowUnlocked[12] = 1;
            changed = true;
        }

        if (detectedNum >= 50 && this.rowUnlocked[13] == 0) {
            this.rowAchieved[13] = this.rowTexts[13][1];
            this.rowUnlocked[13] = 1;
            changed = true;
        }

        // completeMode only needs to be non-zero; the other counters use >= thresholds.
        if (completeMode > 0 && this.rowUnlocked[14] == 0) {
            this.rowAchieved[14] = this.rowTexts[14][1];
            this.rowUnlocked[14] = 1;
            changed = true;
        }

        if (character >= 10 && this.rowUnlocked[15] == 0) {
            this.rowAchieved[15] = this.rowTexts[15][1];
            this.rowUnlocked[15] = 1;
            changed = true;
        }

        if (usePc >= 20 && this.rowUnlocked[16] == 0) {
            this.rowAchieved[16] = this.rowTexts[16][1];
            this.rowUnlocked[16] = 1;
            changed = true;
        }

        if (burn >= 10 && this.rowUnlocked[17] == 0) {
            this.rowAchieved[17] = this.rowTexts[17][1];
            this.rowUnlocked[17] = 1;
            changed = true;
        }

        if (freeze >= 10 && this.rowUnlocked[18] == 0) {
            this.rowAchieved[18] = this.rowTexts[18][1];
            this.rowUnlocked[18] = 1;
            changed = true;
        }

        if (cannonUse >= 20 && this.rowUnlocked[19] == 0) {
            this.rowAchieved[19] = this.rowTexts[19][1];
            this.rowUnlocked[19] = 1;
            changed = true;
        }

        // Event codes map to rows with gaps: 0 and 1 to rows 0 and 1; 3, 4 and 5 to rows 2 to 4;
        // 7, 8 and 9 to rows 5 to 7; 11 to row 8. Codes 2, 6, 10 and any other value unlock
        // nothing here.
        switch (achievement) {
            case 0:
                if (this.rowUnlocked[0] == 0) {
                    this.rowUnlocked[0] = 1;
                    this.rowAchieved[0] = this.rowTexts[0][1];
                    changed = true;
                }
                break;
            case 1:
                if (this.rowUnlocked[1] == 0) {
                    this.rowUnlocked[1] = 1;
                    this.rowAchieved[1] = this.rowTexts[1][1];
                    changed = true;
                }
                break;
            case 2:
            default:
                break;
            case 3:
                if (this.rowUnlocked[2] == 0) {
                    this.rowUnlocked[2] = 1;
                    this.rowAchieved[2] = this.rowTexts[2][1];
                    changed = true;
                }
                break;
            case 4:
                if (this.rowUnlocked[3] == 0) {
                    this.rowUnlocked[3] = 1;
                    this.rowAchieved[3] = this.rowTexts[3][1];
                    changed = true;
                }
                break;
            case 5:
                if (this.rowUnlocked[4] == 0) {
                    this.rowUnlocked[4] = 1;
                    this.rowAchieved[4] = this.rowTexts[4][1];
                    changed = true;
                }
                break;
            case 6:
                break;
            case 7:
                if (this.rowUnlocked[5] == 0) {
                    this.rowUnlocked[5] = 1;
                    this.rowAchieved[5] = this.rowTexts[5][1];
                    changed = true;
                }
                break;
            case 8:
                if (this.rowUnlocked[6] == 0) {
                    this.rowUnlocked[6] = 1;
                    this.rowAchieved[6] = this.rowTexts[6][1];
                    changed = true;
                }
                break;
            case 9:
                if (this.rowUnlocked[7] == 0) {
                    this.rowUnlocked[7] = 1;
                    this.rowAchieved[7] = this.rowTexts[7][1];
                    changed = true;
                }
                break;
            case 10:
                break;
            case 11:
                if (this.rowUnlocked[8] == 0) {
                    this.rowUnlocked[8] = 1;
                    this.rowAchieved[8] = this.rowTexts[8][1];
                    changed = true;
                }
        }
        // The result only reports a change; the flags reach the store when saveProgress writes
        // rowUnlocked.
        return changed;
    }

    /**
     * Draws the small gear icon used in achievement rows. When {@code animate}
     * is true, frames are swapped to create a slight vibration.
     */
    private void drawGearIcon(Graphics graphics, int x, int y, boolean animate) {
        // The graphics clip stays set to the icon rectangle after this method returns.
        graphics.setClip(x, y, gearImage.getWidth() / 3, gearImage.getHeight());
        if (!animate) {
            graphics.drawImage(gearImage, x, y, 20);
            return;
        }

        // animFrame cycles 0, 1, 2 and advances once per animated draw; shifting the image left by
        // animFrame thirds brings that frame under the clip.
        if (this.animFrame < 2) {
            ++this.animFrame;
        } else {
            this.animFrame = 0;
        }

        graphics.drawImage(gearImage, x - this.animFrame * (gearImage.getWidth() / 3), y, 20);
    }

    /**
     * Draws an achievement row (icon + clipped title + value). When {@code selected},
     * a title that is too wide scrolls horizontally.
     */
    private void drawRowEntry(Graphics graphics, String name, String value, int x, int y, int width, int height, boolean unlocked, int top, int visibleHeight, boolean selected) {
        // The icon is drawn only when y lies in [top, top + visibleHeight).
        if (unlocked && y >= top && y < top + visibleHeight) {
            drawGearIcon(graphics, x + width - 60, y + 4, false);
        }

        // The title gets width - 60 px, leaving room for the gear and the right-aligned value. A
        // wider title scrolls 1 px per frame when selected; when not selected it is cut to its
        // first four characters plus "...".
        BitmapFont font = activeFont;
        int nameWidth = width - 60;
        int nameY = y + 6;

        int lineHeight = font.getLineHeight();
        if (font.measure(name.toCharArray()) > nameWidth) {
            if (selected) {
                font.setClip(x, nameY - 4, nameWidth, lineHeight + 4);
                font.drawString(graphics, name, x - textScrollX, nameY, 20);
                // Example: a 300-px title scrolls until textScrollX reaches 300, then restarts at
                // -300, which draws it 300 px right of x so it slides back in.
                if (++textScrollX >= font.measure(name.toCharArray())) {
                    textScrollX = -font.measure(name.toCharArray());
                }
            } else {
                font.drawString(graphics, name.substring(0, 4) + "...", x, nameY, 20);
            }
        } else {
            font.drawString(graphics, name, x, nameY, 20);
        }
        // Restoring the font clip to the full screen keeps later drawString calls from being cut
        // to this row.
        font.setClip(0, 0, 320, 240);
        // Anchor 24 is TOP | RIGHT, so the value ends 5 px inside the row's right edge.
        activeFont.drawString(graphics, value, x + width - 5, y + 5, 24);
    }

    /**
     * Creates a popup from the given text.
     *
     * @param text    popup content
     * @param width   popup width parameter passed to the popup
     * @param height  popup height parameter passed to the popup
     * @param font    font to render the popup with
     * @param primary true to create {@link #popup}, false to create {@link #selectionList}
     */
    public static void showPopup(String text, int width, int height, BitmapFont font, boolean primary) {
        // Each call builds a new OptionList and drops the one held in that slot.
        if (primary)
            popup = new OptionList(text, width, height, font);
        else
            selectionList = new OptionList(text, width, height, font);
    }

    /**
     * Draws the active selection popup.
     */
    public static void drawPopup(Graphics graphics, int x, int y, int anchor) {
        // Only the anchor argument shapes the result: the popup is placed at the given x but at a
        // fixed y of 100. The full-screen clip is restored afterwards.
        selectionList.draw(graphics, x, 100, anchor);
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Reads texts, so loadText must have run. With resetPositions, every label is parked at x 320,
     * just past the right edge, for drawMenuScroll to slide in. Without it, only menuScrollIndex
     * restarts, so the labels slide out from where they stand.
     */
    public static void initMenu(boolean resetPositions) {
        menuScrollIndex = 0;
        menuLabels = new String[]{
                texts[15],
                texts[StringIds.textIds[48]],
                texts[13],
                texts[17],
                texts[16],
                texts[20],
                texts[21],
                texts[22]};
        if (resetPositions) {
            menuPositions = new int[menuLabels.length << 1];
            for (int i = 0; i < menuLabels.length; ++i) {
                menuPositions[i << 1] = 320;
                // Labels sit menuSpacing (22) px apart; label 3, for example, sits 66 px below
                // menuY.
                menuPositions[(i << 1) + 1] = i * menuSpacing;
            }
        }
    }

    /**
     * Draws the scrolling main-menu list. When {@code slideIn} is true, items
     * scroll in from the right; otherwise they slide back out to the right.
     */
    private static boolean drawMenuScroll(Graphics graphics, int x, int y, boolean slideIn, int width, int height) {
        // Animates one label at a time. The label at menuScrollIndex moves by its own text width
        // each frame until it passes targetX, then snaps to its resting x, and the next label
        // starts. Example sliding in a 100-px label: targetX is 320 - 100 + 25 = 245. The first
        // frame moves it from 320 to 220, which is no longer past 245, so the next frame snaps it
        // to 214 and moves on.
        whiteFont.setClip(0, y, 320, height);
        redFont.setClip(0, y, 320, height);
        boolean finished = false;
        int targetX = 0;
        // When sliding out, targetX is 320. Labels resting left of it fail the > test at once and
        // snap to 320, one label per frame.
        if (menuScrollIndex < menuLabels.length)
            targetX = slideIn ? 320 - whiteFont.measure(menuLabels[menuScrollIndex].toCharArray()) + (whiteFont.measure(menuLabels[menuScrollIndex].toCharArray()) >> 2) : 320;
        if (menuScrollIndex < menuLabels.length) {
            if (menuPositions[menuScrollIndex << 1] > targetX) {
                if (slideIn)
                    menuPositions[menuScrollIndex << 1] -= whiteFont.measure(menuLabels[menuScrollIndex].toCharArray());
                else {
                    menuPositions[menuScrollIndex << 1] += whiteFont.measure(menuLabels[menuScrollIndex].toCharArray());
                }

            } else {
                if (slideIn)
                    menuPositions[menuScrollIndex << 1] = 320 - whiteFont.measure(menuLabels[menuScrollIndex].toCharArray()) - 6;
                else {
                    menuPositions[menuScrollIndex << 1] = 320;
                }
                ++menuScrollIndex;
            }
        } else {
            finished = true;
        }
        // Every label is redrawn each frame at its current x; the one at menuIndex uses redFont.
        for (int i = 0; i < menuLabels.length; i++) {
            if (menuLabels[menuIndex] != null) {
                if (i == menuIndex) {
                    redFont.drawString(graphics, menuLabels[i], menuPositions[i << 1], menuPositions[1 + (i << 1)] + y + menuScroll, 20);
                } else {
                    whiteFont.drawString(graphics, menuLabels[i], menuPositions[i << 1], menuPositions[1 + (i << 1)] + y + menuScroll, 20);
                }
                // Records the last label whose y offset fits the list height, for the up and down
                // logic in state 3.
                if (menuPositions[1 + (i << 1)] <= height) {
                    lastVisibleItem = i;
                }
                // The line under a label appears only after that label has finished sliding in; i
                // << 3 staggers the lines by 8 px per row.
                if (menuScrollIndex > i && slideIn) {
                    graphics.setClip(0, y, 320, height);
                    graphics.drawImage(lineImage, 320 - lineImage.getWidth() + 60 + (i << 3), menuPositions[1 + (i << 1)] + y + 16, 20);
                }
            }
        }

        whiteFont.setClip(0, 0, 320, 240);
        redFont.setClip(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
        // Page arrows appear only once every label has arrived: down while labels lie past the
        // last visible one, and up (rotated 180°) when the selection is below it.
        if (slideIn && finished) {
            if (menuIndex < menuLabels.length - 1 && lastVisibleItem < menuLabels.length - 1) {
                graphics.drawImage(nextPageImage, 240, y + height + 10 + (animTick) % 3, 3);
            }
            if (menuIndex > lastVisibleItem) {
                graphics.drawRegion(nextPageImage, 0, 0, nextPageImage.getWidth(), nextPageImage.getHeight(), 3, 240, y - 10 - (animTick) % 3, 3);
            }
        }
        return finished;
    }

    /**
     * Scrolls long text horizontally inside the given clip area.
     */
    public static void drawScrollingText(Graphics graphics, String text, BitmapFont font, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, boolean last) {
        // Text narrower than clipWidth is drawn as-is. Wider text scrolls 2 px per frame using the
        // shared textScroll, and once the offset reaches the text width it jumps to minus the
        // width, so the text re-enters from the right. Example: a 400-px text starting at 0
        // scrolls for 200 frames, then jumps to -400.
        int lineHeight = font.getLineHeight();
        if (font.measure(text.toCharArray()) > clipWidth) {
            // The font clip starts 4 px above y and is one line plus 4 px tall, so only this line
            // shows while it scrolls.
            font.setClip(clipX, clipY - 4, clipWidth, lineHeight + 4);
            font.drawString(graphics, text, x - textScroll, y, 20);
            if ((textScroll += 2) >= font.measure(text.toCharArray())) {
                textScroll = -font.measure(text.toCharArray());
            }
        } else {
            font.drawString(graphics, text, x, y, 20);
        }
        font.setClip(0, 0, 320, 240);
    }

    /**
     * Persists the unlocked-levels table to the record store. The argument is not used.
     */
    public static void saveUnlockedLevels(boolean flag) {
        // Writes the whole levelsUnlocked table, including any change made by the cheat that sets
        // every entry.
        try {
            saveStore.open("sw3");
            saveStore.putBytes("levelsInfo", levelsUnlocked);
            saveStore.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Persists the best score of the current level.
     */
    public static void saveLevelScore(int score) {
        try {
            saveStore.open("sw3");
            // The record key is the level name's text id, scoreIds[levelIndex], the same in every
            // language.
            String stored = PreferenceStore.get("" + StringIds.scoreIds[levelIndex]);
            // Keeps the highest score: a score is written when none is stored or when it beats the
            // stored one. Example: with 300 stored, 250 leaves 300 and 320 replaces it.
            if (stored != null) {
                if (Integer.parseInt(stored) < score) {
                    saveStore.put("" + StringIds.scoreIds[levelIndex], "" + score);
                }
            } else {
                saveStore.put("" + StringIds.scoreIds[levelIndex], "" + score);
            }
            saveStore.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads all per-level scores from RMS into the scores[] table and resets
     * the score list to its first page.
     */
    private static void loadScores() {
        // Back to the first page; scores is rebuilt from scratch, so keys absent from the store
        // read as 0.
        scrollPage = 0;
        try {
            saveStore.open("sw3");
            scores = new int[StringIds.scoreIds.length];
            for (int i = 0; i < scores.length; ++i) {
                if (PreferenceStore.get("" + StringIds.scoreIds[i]) != null)
                    scores[i] = Integer.parseInt(PreferenceStore.get("" + StringIds.scoreIds[i]));
            }
            saveStore.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the per-level score list and the total.
     */
    private void drawScoreList(Graphics graphics, int x, int y, int width, int height) {
        // The list starts 30 px below y, with row i at y + 20i shifted up by scrollPage *
        // menuHeight. Only the first scoreIds.length - 1 entries are listed and added to the
        // total.
        y += 30;
        drawBackground(graphics);
        activeFont.setClip(10, y, 320, height);
        int total = 0;
        for (int i = 0; i < StringIds.scoreIds.length - 1; ++i) {
            // With height 99, rows 0 to 4 pass i * 20 < 99, so lastVisibleIndex ends at 4 and a
            // page holds five rows.
            if (i * 20 < height) {
                lastVisibleIndex = i;
            }
            total += scores[i];
            GameScene.drawStatRow(graphics, 10, y - scrollPage * menuHeight + i * 20, 280, 30, texts[StringIds.scoreIds[i]], null, "" + scores[i], activeFont);
            activeFont.setClip(10, y + 1, 320, height);
        }
        activeFont.setClip(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
        // The down arrow shows while a later page exists. For N listed scores and page size P, the
        // last page is N / P, or N / P - 1 when P divides N. Example: 12 scores give pages 0 to 2,
        // and 10 scores give pages 0 and 1.
        if (scrollPage + ((StringIds.scoreIds.length - 1) % (lastVisibleIndex + 1) == 0 ? 1 : 0) < (StringIds.scoreIds.length - 1) / (lastVisibleIndex + 1)) {
            graphics.drawImage(nextPageImage, 160, y + height + 10 + (animTick) % 3, 3);
        }
        if (scrollPage > 0) {
            graphics.drawRegion(nextPageImage, 0, 0, nextPageImage.getWidth(), nextPageImage.getHeight(), 3, 160, y - 5 - (animTick) % 3, 3);
        }
        // The total line scrolls when it is wider than 300 px.
        GameCanvas.drawScrollingText(graphics, texts[StringIds.textIds[60]] + " : " + total, whiteFont, 10, y + height + 23, 10, y + height + 23, 300, height, true);
        // The screen title is drawn 30 px above the shifted y, which puts it back at the y that
        // was passed in.
        whiteFont.drawString(graphics, texts[17], 160, y - 30, 3);
        activeFont.setClip(0, 0, 320, 240);
    }

    /**
     * Steps the level-load state machine by one frame. Animates the loading bar,
     * performs the level / map / tileset / player initialization across
     * several frames, and finally switches {@link #screenState} to 13 to start playing.
     */
    private void advanceLoad() {
        // Called once per frame while loading. Real work happens only when loadStep is 0, 30, 60
        // and 90, and loadStep is incremented on every call, so a load takes about 90 frames,
        // roughly 7 s at 80 ms per frame. Each work step first sets loadStep one past its trigger
        // so it cannot run twice. Only states 4 and 11 run the steps; in any other state the call
        // just sets loading and the bar scale.
        resetMusic();
        loading = true;
        // Operator precedence makes this ((320 + w) << 10) / 100, so the bar image travels 320 + w
        // px over 100 steps. Example: an 80-px image gives 409600 / 100 = 4096, which is 4 px per
        // step.
        loadBarScale = (320 + loadingImage.getWidth() << 10) / 100;
        switch (screenState) {
            case 4:
            case 11:
                if (loadStep == 0) {
                    loadStep = 1;
                    // The previous level is torn down: the scene is reset, the tip is cleared and
                    // lateral moves are turned back on, so none of that state carries into the
                    // next level.
                    if (stage != null) {
                        progressMark = "0";
                        stage.reset();
                        hintText = null;
                        hintPersistent = false;
                        hintTimer = 0;
                        lateralMoveEnabled = true;
                        if (soundPlayer != null)
                            soundPlayer.stop();
                    }
                }
                if (loadStep == 30) {
                    loadStep = 31;
                    // A new GameScene replaces the old one. Tileset and map (map 12 in autoPlay)
                    // load on this frame, and the level file on a later one, so each frame does
                    // one part.
                    GameCanvas.stage = new GameScene(this);
                    progressMark = "1";
                    stage.loadTileset("/res/1.mpd");
                    progressMark = "2";
                    GameCanvas.stage.loadMap("/res/" + (GameScene.autoPlay ? (12) : levelIndex) + ".bin");
                    progressMark = "3";
                }
                if (loadStep == 60) {
                    loadStep = 61;
                    stage.loadLevel("/res/" + (GameScene.autoPlay ? (12) : levelIndex) + ".r");
                    progressMark = "5";
                }
                if (loadStep == 90) {
                    loadStep = 91;
                    GameScene.loadHudImages();
                    progressMark = "6";
                    stage.prepareBuffer();
                    // player must be non-null here, because centerOn reads player.tileX without a
                    // check.
                    GameCanvas.stage.centerOn(player.tileX, player.tileY, true);
                    // Switching to phase 1 and state 13 hands paint over to the play path from the
                    // next frame.
                    GameCanvas.phase = 1;
                    progressMark = "7";
                    GameScene.loopCount = 0L;
                    loadStep = 100;
                    loading = false;
                    setScreenState(13);
                    menuOpen = false;
                    progressMark = "8";
                    GameScene.hasBoss = false;
                    if (player != null) {
                        player.moveDir = -1;
                    }
                    // Level 11 and autoPlay runs spawn a boss and play the boss track; levels 2, 6
                    // and 10 get their own tracks; other levels start without music.
                    if (levelIndex != 11 && !GameScene.autoPlay) {
                        if (levelIndex == 2) {
                            playSound(trackMovie1, -1);
                        } else if (levelIndex == 6) {
                            playSound(trackMovie2, -1);
                        } else if (levelIndex == 10) {
                            playSound(trackMovie3, -1);
                        }
                    } else {
                        GameCanvas.stage.spawnBoss();
                        GameCanvas.playSound(trackBoss, -1);
                        progressMark = "9";
                    }
                    // Clearing Input drops key state left over from the menus before play starts.
                    Input.reset();
                    if (player != null) {
                        player.tryAssign(player, Unit.ROLE_NONE);
                        progressMark = "10";
                    }
                }
                // Runs on every call in states 4 and 11, including calls that did work.
                loadStep++;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the level-loading overlay: a steel strip with a progress image moving
     * along the bottom, plus a centered status message.
     */
    private static void drawLoadingBar(Graphics graphics, boolean animate) {
        // Tiles the steel strip 20 times across the bottom, 6 px above the screen edge.
        for (int i = 0; i < 20; i++)
            graphics.drawImage(steelLineImage, i * steelLineImage.getWidth(), 240 - steelLineImage.getHeight() - 6, 20);
        whiteFont.drawString(graphics, texts[1] + " ...", 160, 120, 3);
        // The image's x grows with loadStep. With the 4096 scale above, step 50 gives 200 px minus
        // the strip width, and the image is drawn 120 px left of that.
        int barX = (loadBarScale * loadStep >> 10) - steelLineImage.getWidth();
        if (loadingImage != null) {
            graphics.setColor(0x000000);
            // A 7-px black band is refilled under the moving image each frame, so only its current
            // position shows.
            graphics.fillRect(0, 240 - steelLineImage.getHeight() - 4, 320, 7);
            graphics.drawImage(loadingImage, barX - 120, 240 - steelLineImage.getHeight() - 4, 20);
        }

    }

    /**
     * Draws the OK / BACK navigation buttons in the bottom corners.
     *
     * @param y     extra vertical offset for buttons
     * @param left  whether to draw the OK button (left side)
     * @param right whether to draw the BACK button (right side)
     */
    public static void drawNavButtons(Graphics graphics, int y, boolean left, boolean right) {
        // Back sits bottom-right (anchor 40 = BOTTOM | RIGHT). OK uses the same button image
        // mirrored (transform 2, Sprite.TRANS_MIRROR) at the bottom-left, with its label at a
        // fixed y + 219.
        if (left || right) {
            if (right) {
                graphics.drawImage(buttonImage, 320, y + 240, 40);
                graphics.drawImage(backImage, 310, y + 235, 40);

            }
            if (left) {
                graphics.drawRegion(buttonImage, 0, 0, buttonImage.getWidth(), buttonImage.getHeight(), 2, 0, 240 - buttonImage.getHeight() + y, 20);
                graphics.drawImage(okImage, 10, y + 219, 20);
            }
        }
    }

    /**
     * No-arg constructor creates the canvas, loads resources, and applies
     * full-screen mode.
     */
    public GameCanvas() {
        try {
            GameCanvas.phase = 4;
            GameCanvas.splashTimer = 30;
            // One PreferenceStore helper is shared by all instances.
            if (saveStore == null) {
                saveStore = new PreferenceStore();
            }
            try {
                // On a first run, with no sw3 store yet, the store is created holding only
                // levelsInfo with level 0 unlocked; later runs read levelsInfo back.
                if (!saveStore.openExisting("sw3")) {
                    saveStore.open("sw3");
                    levelsUnlocked = new byte[levelCount];
                    levelsUnlocked[0] = 1;
                    saveStore.putBytes("levelsInfo", levelsUnlocked);
                    saveStore.close();
                } else {
                    saveStore.open("sw3");
                    levelsUnlocked = saveStore.getBytes("levelsInfo");
                    saveStore.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                GameCanvas.nextPageImage = GameScene.loadCachedImage("/res/next_page.png");
                GameCanvas.splashImage = GameScene.loadCachedImage("/res/splash.png");
                GameCanvas.bgImage = GameScene.loadCachedImage("/res/bg.png");
                GameCanvas.buttonImage = GameScene.loadCachedImage("/res/button.png");
                GameCanvas.handImage = GameScene.loadCachedImage("/res/hand.png");
                GameCanvas.lineImage = GameScene.loadCachedImage("/res/line.png");
                GameCanvas.steelLineImage = GameScene.loadCachedImage("/res/steel_line.png");
                GameCanvas.lockImage = GameScene.loadCachedImage("/res/lock.png");
                GameCanvas.slashImage = GameScene.loadCachedImage("/res/slash.png");
                GameCanvas.slash2Image = GameScene.loadCachedImage("/res/slash2.png");
                GameCanvas.loadingImage = GameScene.loadCachedImage("/res/loading.png");
                GameCanvas.gearImage = GameScene.loadCachedImage("/res/gear.png");
                GameCanvas.okImage = GameScene.loadCachedImage("/res/ok.png");
                GameCanvas.backImage = GameScene.loadCachedImage("/res/back.png");
                GameCanvas.logoImage = GameScene.loadCachedImage("/res/logo.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                DataInputStream stream = null;
                stream = new DataInputStream("".getClass().getResourceAsStream("/res/white.ssf"));
                whiteFont = new BitmapFont(stream);
                whiteFont.setClip(0, 0, 320, 240);
                stream.close();
                stream = new DataInputStream("".getClass().getResourceAsStream("/res/red.ssf"));
                redFont = new BitmapFont(stream);
                GameCanvas.redFont.setClip(0, 0, 320, 240);
                stream.close();
                // activeFont briefly points at whiteFont and is then replaced by the small font;
                // if loading small.ssf throws before that assignment, activeFont stays whiteFont.
                activeFont = whiteFont;
                stream = new DataInputStream("".getClass().getResourceAsStream("/res/small.ssf"));
                activeFont = new BitmapFont(stream);
                activeFont.setClip(0, 0, 320, 240);
                stream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Texts load in Spanish first; the language screen reloads them in the chosen language
            // and rebuilds the row texts. initRowTexts reads texts, so it must come after
            // loadText.
            this.loadText(false);
            this.initRowTexts();
            this.loadProgress();
            setFullScreenMode(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Main render dispatcher. Handles start-up language selection, splash, the
     * main menu, achievement list, options, score list, loading screen, world
     * rendering, and HUD overlays depending on {@link #phase} and {@link #screenState}.
     */
    protected final void paint(Graphics graphics) {
        // DirectGraphics is taken once from the first Graphics and reused by drawFade.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }

        // On the first paint, detect the orientation from the screen size.
        if (!this.sizeKnown) {
            // In portrait on the first frames, paint returns before drawing anything and leaves
            // sizeKnown false, so the check repeats until the canvas is wider than tall.
            if (this.getHeight() > this.getWidth()) {
                this.portrait = true;
                return;
            } else {
                this.portrait = false;
                this.sizeKnown = true;
            }
        }

        // The game cannot be played in portrait orientation: show a notice instead.
        if (this.portrait) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xFFFFFF);
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            int lineHeight = font.getHeight();
            int x = this.getWidth() >> 1;
            // The six lines span from three line heights above the centre to two below it.
            int y = (this.getHeight() >> 1) - lineHeight * 3;
            graphics.drawString("THE GAME CAN NOT BE PLAYED", x, y + 0, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("IN THIS ORIENTATION, PLEASE", x, y + lineHeight, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("SWITCH THE ORIENTATION.", x, y + lineHeight * 2, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("EL JUEGO NO SOPORTA ESTA", x, y + lineHeight * 3, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("ORIENTACION, CAMBIA DE", x, y + lineHeight * 4, Graphics.HCENTER | Graphics.BASELINE);
            graphics.drawString("ORIENTACION PARA PODER JUGAR.", x, y + lineHeight * 5, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        // Clear the screen.
        graphics.setColor(333080);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // Advance the input edge detector exactly once per frame.
        Input.update();

        // Cheat: unlock all levels.
        if (Input.wasHeld(32) && cheatActive) {
            // A fresh all-ones table replaces the one in memory only; saveUnlockedLevels is what writes
            // levelsInfo back to the store.
            levelsUnlocked = new byte[levelCount];
            for (int i = 0; i < levelsUnlocked.length; ++i)
                levelsUnlocked[i] = 1;

        }

        // Cheat: switch the cheat marker from "cribber" to "GOD".
        if (Input.wasHeld(16384) && cheatActive) {
            godModeOff = false;
        }

        // Hidden state (incoming call): display the paused message until the confirm key is pressed.
        if (GameCanvas.hidden && !GameCanvas.exiting) {
            // The confirm press only clears hidden: the message is still drawn on this frame, and
            // play resumes on the next.
            if (Input.wasHeld(262144)) {
                GameCanvas.hidden = false;
                // A track is restarted only if music is on, no load is running, resetMusic has not
                // cleared the track slot, and the track is marked to loop.
                if (soundPlayer != null && GameCanvas.musicOn && !GameCanvas.loading && soundPlayer.trackIndex >= 0) {
                    if (soundLoops[soundPlayer.trackIndex]) {
                        soundPlayer.restart();
                    }
                }
            }
            graphics.setColor(0x0000);
            graphics.fillRect(0, 0, 320, 240);
            whiteFont.drawWrapped(graphics, texts[StringIds.textIds[16]], 5, 5, 310, 230, 3);
        } else {
            // Phase 0 moves straight to phase 1 without drawing.
            switch (GameCanvas.phase) {
                case 0:
                    GameCanvas.phase = 1;
                    break;
                case 1:
                    // Play frame: scene input, then either the paused branch, or draw list update,
                    // unit logic, avatar movement from held keys, a second draw list update and
                    // the world paint, followed by the tip overlay, units and HUD.
                    stage.handleInput();
                    if (!loading) {
                        if (paused) {
                            // While paused, only units are drawn over the cleared screen, and
                            // paused clears itself once the menu closes.
                            if (GameScene.state == 0) {
                                GameScene.drawUnits(graphics);
                            }
                            if (!menuOpen) {
                                paused = false;
                            }
                            break;
                        }

                        // ---- Normal play path: world + input + logic + draw -----
                        if (GameCanvas.phase == 1) {
                            // The draw list is refreshed with false before units and the avatar
                            // move, and with true after.
                            stage.updateDrawList(false);
                        }

                        // player.partner is read without a null check, so player must be set
                        // whenever units is non-null in state 0.
                        if (GameScene.state == 0 && GameScene.units != null) {
                            // Movement follows the partner's facing when the player has one.
                            Unit playerRef = player;
                            if (player.partner != null) {
                                playerRef = player.partner;
                            }

                            // Cheat: center the camera on the player.
                            if (Input.wasHeld(32) && cheatActive) {
                                // Centring converts tile coordinates by speedLevel + 1 and
                                // subtracts half the default sprite size.
                                GameScene.scrollStepX = player.tileX * (GameScene.speedLevel + 1) - (GameScene.defaultSpriteWidth >> 1);
                                GameScene.scrollStepY = player.tileY * (GameScene.speedLevel + 1) - (GameScene.defaultSpriteHeight >> 1);
                            }

                            // Unit logic runs only once the scene buffer is ready.
                            if (stage != null && GameScene.bufferReady) {
                                GameScene.updateUnits();
                            }
                            // Directional keys move the avatar depending on its facing.
                            if (!menuOpen && hintText == null) {
                                // The held key and the facing pick the move code. Key 1 gives 5
                                // for facing 0 and 2 for facing 1; key 2 gives 5 for facing 2 and
                                // 2 for facing 3; key 4 gives 6 for facing 0 and 1 for facing 2;
                                // key 8 gives 6 for facing 1 and 1 for facing 3. Only the first
                                // held key in that order counts, and other pairs do nothing.
                                if (Input.isHeld(1)) {
                                    switch (playerRef.moveDir) {
                                        case 0:
                                            this.moveAvatar(5);
                                            break;
                                        case 1:
                                            this.moveAvatar(2);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (Input.isHeld(2)) {
                                    switch (playerRef.moveDir) {
                                        case 2:
                                            this.moveAvatar(5);
                                            break;
                                        case 3:
                                            this.moveAvatar(2);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (Input.isHeld(4)) {
                                    switch (playerRef.moveDir) {
                                        case 0:
                                            this.moveAvatar(6);
                                            break;
                                        case 2:
                                            this.moveAvatar(1);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (Input.isHeld(8)) {
                                    switch (playerRef.moveDir) {
                                        case 1:
                                            this.moveAvatar(6);
                                            break;
                                        case 3:
                                            this.moveAvatar(1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        if (GameCanvas.phase == 1) {
                            stage.updateDrawList(true);
                        }

                        // Key 8192 with cheat mode on sets the scene state to 8.
                        if (Input.wasHeld(8192) && cheatActive) {
                            stage.setState(8);
                        }
                        // In states 3 and 11 the rest of the play case, including the tip pane,
                        // units and HUD, is skipped on this frame.
                        if (screenState == 3 || screenState == 11) {
                            break;
                        }
                        if (phase == 1 && GameScene.units != null) {
                            stage.paint(graphics);
                        }
                    }

                    // Tip/hint sub-pane drawn last so it overlays the world.
                    if (ScriptRunner.pendingMessage != null) {
                        // Persistent tip: hintTimer counts from 10 down to -1 and the tip clears
                        // on the following frame, so it shows for 11 frames, under a second at 80
                        // ms.
                        if (hintPersistent) {
                            if (hintTimer < 0) {
                                hintText = null;
                            } else {
                                hintTimer--;
                            }
                        }
                        if (hintText != null) {
                            int hintX = 0;
                            int hintY = 0;
                            if (GameScene.tipsImage != null) {
                                // Centres the tip image; precedence makes this (320 - width) >> 1.
                                hintX = 320 - GameScene.tipsImage.getWidth() >> 1;
                                hintY = 240 - GameScene.tipsImage.getHeight() >> 1;
                            }
                            graphics.drawImage(GameScene.tipsImage, hintX, hintY, 20);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawRect(hintX - 1, hintY - 1, GameScene.tipsImage.getWidth() + 1, GameScene.tipsImage.getHeight() + 1);
                            // The popup text starts 10 px in from the left and 5 px down inside
                            // the tip frame.
                            popup.draw(graphics, hintX + 10, hintY + 5, 20);
                            graphics.setClip(0, 0, 320, 240);
                            if (!hintPersistent) {
                                // loopCount & 3 bobs the arrow through four positions.
                                graphics.drawImage(nextPageImage, hintX + (GameScene.tipsImage.getWidth() >> 1), hintY + GameScene.tipsImage.getHeight() - 10 + ((int) (GameScene.loopCount) & 3), 3);
                            }
                        }
                    }
                    // This key with the menu open sets paused; the paused branch takes over from
                    // the next frame.
                    if (menuOpen && Input.wasHeld(131072) && GameScene.state == 0) {
                        paused = true;
                    }
                    if (!paused && GameScene.state == 0) {
                        GameScene.drawUnits(graphics);
                    }
                    // With the menu open, texts[14] is drawn bottom-right; otherwise the scene's
                    // menuBottomGap is zeroed.
                    if (menuOpen) {
                        activeFont.drawString(graphics, texts[14], 316, 238, 40);
                    } else
                        GameScene.menuBottomGap = 0;
                    if (GameScene.units != null)
                        stage.render(graphics, 0, 240);
                    break;
                case 3: {
                    // Menus run in two passes: this switch handles keys and may change
                    // screenState, then the second switch draws whichever state is now current, so
                    // a transition is drawn on the same frame.
                    switch (GameCanvas.screenState) {
                        case 0:
                            // Confirm loads texts in the chosen language and rebuilds the row
                            // texts before leaving, since every later screen reads texts.
                            if (Input.wasHeld(65536) || Input.wasHeld(262144)) {
                                this.loadText(this.englishSelected);
                                this.initRowTexts();
                                GameCanvas.setScreenState(1);
                                break;
                            }
                            if (Input.wasHeld(3)) {
                                this.englishSelected = !this.englishSelected;
                            }
                            break;
                        case 1:
                            // Confirm turns music on and starts sound 0, while key 131072 leaves
                            // it off; both go on to the splash screen.
                            if (Input.wasHeld(65536) || Input.wasHeld(262144)) {
                                GameCanvas.musicOn = true;
                                GameCanvas.setScreenState(2);
                                GameCanvas.playSound(0, -1);
                                break;
                            }
                            if (Input.wasHeld(131072)) {
                                GameCanvas.musicOn = false;
                                GameCanvas.setScreenState(2);
                            }
                            break;
                        case 2:
                            // The main menu starts with its labels parked off-screen and the hand
                            // image one width to the left, ready to slide in.
                            if (Input.wasHeld(262144) || Input.wasHeld(512)) {
                                GameCanvas.setScreenState(3);
                                GameCanvas.initMenu(true);
                                GameCanvas.slideX = -handImage.getWidth();
                                break;
                            }
                            break;
                        case 3:
                            if (Input.wasHeld(1)) {
                                if (GameCanvas.menuIndex > 0) {
                                    --GameCanvas.menuIndex;
                                    GameCanvas.textScroll = -80;
                                    // menuScroll shifts by 22 px when the selection passes
                                    // lastVisibleItem, keeping the selection on screen.
                                    if (GameCanvas.menuIndex >= GameCanvas.lastVisibleItem)
                                        GameCanvas.menuScroll += GameCanvas.menuSpacing;
                                }
                                break;
                            }
                            if (Input.wasHeld(2)) {
                                if (GameCanvas.menuIndex < GameCanvas.menuLabels.length - 1) {
                                    ++GameCanvas.menuIndex;
                                    GameCanvas.textScroll = -80;
                                    if (GameCanvas.menuIndex > GameCanvas.lastVisibleItem)
                                        GameCanvas.menuScroll -= GameCanvas.menuSpacing;
                                }
                                break;
                            }
                            if (Input.wasHeld(65536) || Input.wasHeld(262144)) {
                                switch (GameCanvas.menuIndex) {
                                    case 0:
                                        // initMenu(false) restarts menuScrollIndex so
                                        // drawMenuScroll slides the labels out before the level
                                        // list appears; the list starts at level 0.
                                        GameCanvas.setScreenState(4);
                                        GameCanvas.initMenu(false);
                                        GameCanvas.levelTop = 70;
                                        GameCanvas.levelHeight = 100;
                                        GameCanvas.levelStart = 70;
                                        GameCanvas.levelIndex = 0;
                                        break;
                                    case 1:
                                        // advanceLoad here, with the state still 3, only sets
                                        // loading. State 11 then makes the draw pass call
                                        // advanceLoad every frame with autoPlay set, which loads
                                        // map 12.
                                        this.advanceLoad();
                                        GameCanvas.loadStep = 0;
                                        GameCanvas.playMusic(0);
                                        GameScene.autoPlay = true;
                                        GameCanvas.screenState = 11;
                                        break;
                                    case 2:
                                        GameCanvas.setScreenState(12);
                                        // Cursor, scroll and visibleRows are reset; visibleRows is
                                        // recomputed on the first paint of the list.
                                        this.visibleRows = 0;
                                        this.cursorRow = 0;
                                        this.scrollOffset = 0;
                                        this.showDetails = false;
                                        break;
                                    case 3:
                                        GameCanvas.loadScores();
                                        GameCanvas.setScreenState(6);
                                        break;
                                    case 4:
                                        GameCanvas.setScreenState(7);
                                        break;
                                    case 5:
                                        GameCanvas.showPopup((texts[30] + "\n\n") + texts[31] + "\n\n" + texts[32], 280, 110, activeFont, false);
                                        GameCanvas.setScreenState(8);
                                        break;
                                    case 6:
                                        // Builds the about text by splicing into texts[33]: the
                                        // 8-character "VERSION:" marker and the 6 characters after
                                        // it are dropped, and the MIDlet-Version property goes in
                                        // their place. texts[33] must contain the marker, or
                                        // substring throws.
                                        GameCanvas.showPopup(texts[33].substring(0, texts[33].indexOf("VERSION:")) + "VERSION: " + Main.main.getAppProperty("MIDlet-Version") + texts[33].substring(texts[33].indexOf("VERSION:") + 14, texts[33].length()), 280, 110, activeFont, false);
                                        GameCanvas.setScreenState(9);
                                        break;
                                    case 7:
                                        GameCanvas.setScreenState(10);
                                        GameCanvas.showPopup(texts[11], 180, 170, whiteFont, false);
                                        break;
                                    case 8:
                                        GameCanvas.setScreenState(13);
                                        break;
                                }
                            }
                            break;
                        case 4:
                            // While loading, this pass drives advanceLoad once per frame and the
                            // draw pass shows the bar.
                            if (loading) {
                                this.advanceLoad();
                                break;
                            } else if (Input.wasHeld(2)) {
                                // The cursor moves only onto an unlocked neighbouring level.
                                if (levelIndex < 11 && levelsUnlocked[levelIndex + 1] > 0) {
                                    ++levelIndex;
                                    textScroll = 0;
                                }
                                break;
                            } else if (Input.wasHeld(1)) {
                                if (levelIndex > 0 && levelsUnlocked[levelIndex - 1] > 0) {
                                    --levelIndex;
                                    textScroll = 0;
                                }
                                break;
                            } else if (Input.wasHeld(65536) || Input.wasHeld(262144)) {
                                // advanceLoad turns loading on, and loadStep is then reset to 0 so
                                // the next frame starts the load at its first step.
                                this.advanceLoad();
                                loadStep = 0;
                                resetMusic();
                                playMusic(0);
                                break;
                            } else if (Input.wasHeld(131072)) {
                                GameCanvas.setScreenState(3);
                                GameCanvas.initMenu(true);
                                break;
                            } else {
                                break;
                            }
                        case 6:
                            if (Input.wasHeld(131072)) {
                                GameCanvas.setScreenState(3);
                            } else if (Input.wasHeld(2)) {
                                // Same last-page test as the down arrow in drawScoreList.
                                if (GameCanvas.scrollPage + ((StringIds.scoreIds.length - 1) % (GameCanvas.lastVisibleIndex + 1) == 0 ? 1 : 0) < (StringIds.scoreIds.length - 1) / (GameCanvas.lastVisibleIndex + 1)) {
                                    GameCanvas.scrollPage++;
                                }
                            } else if (Input.wasHeld(1)) {
                                if (GameCanvas.scrollPage > 0) {
                                    GameCanvas.scrollPage--;
                                }
                            }
                            break;

                        case 7:
                            // Either direction key flips the cursor between music (0) and score
                            // reset (1); the cursor is frozen while a reset waits for
                            // confirmation.
                            if ((Input.wasHeld(2) || Input.wasHeld(1)) && !this.resetConfirm) {
                                this.optionCursor++;
                                if (this.optionCursor > 1) {
                                    this.optionCursor = 0;
                                }
                            }
                            if (Input.wasHeld(65536) || Input.wasHeld(262144)) {
                                if (!this.resetConfirm) {
                                    if (this.optionCursor == 0) {
                                        // The assignment inside the condition toggles music, and
                                        // the new value decides whether sound 0 starts or playback
                                        // stops.
                                        if (GameCanvas.musicOn = !GameCanvas.musicOn) {
                                            GameCanvas.playSound(0, -1);
                                        } else {
                                            GameCanvas.stopMusic();
                                        }
                                        this.loadText(this.englishSelected);
                                    } else {
                                        this.resetConfirm = true;
                                    }
                                } else {
                                    this.resetConfirm = false;
                                    // Reset every stored level score to zero.
                                    try {
                                        saveStore.open("sw3");
                                        scores = new int[StringIds.scoreIds.length];
                                        for (int i = 0; i < scores.length; ++i) {
                                            // Only keys that already exist are overwritten with
                                            // "0"; the in-memory scores array is recreated as
                                            // zeros.
                                            if (PreferenceStore.get("" + StringIds.scoreIds[i]) != null) {
                                                saveStore.put("" + StringIds.scoreIds[i], "0");
                                            }
                                        }
                                        saveStore.close();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            // Back first cancels a pending reset; a second back returns to the
                            // main menu.
                            if (Input.wasHeld(131072)) {
                                if (!this.resetConfirm) {
                                    GameCanvas.setScreenState(3);
                                    break;
                                }
                                this.resetConfirm = false;
                            }
                            break;
                        case 8:
                            if (Input.wasHeld(2)) {
                                // The help and about screens page through selectionList with the
                                // direction keys.
                                GameCanvas.selectionList.nextPage();
                            } else if (Input.wasHeld(1)) {
                                GameCanvas.selectionList.prevPage();
                            } else if (Input.wasHeld(131072)) {
                                GameCanvas.setScreenState(3);
                            }
                            break;
                        case 9:
                            if (Input.wasHeld(2)) {
                                GameCanvas.selectionList.nextPage();
                            } else if (Input.wasHeld(1)) {
                                GameCanvas.selectionList.prevPage();
                            } else if (Input.wasHeld(131072)) {
                                GameCanvas.setScreenState(3);
                            }
                            break;
                        case 10:
                            if (Input.wasHeld(65536) || Input.wasHeld(262144)) {
                                // Confirm sets exiting, which ends the run() loop after the
                                // current pass.
                                GameCanvas.exiting = true;
                            } else if (Input.wasHeld(131072)) {
                                GameCanvas.setScreenState(3);
                                GameCanvas.initMenu(true);
                            }
                            break;
                        case 12:
                            if (!this.showDetails) {
                                if (Input.wasHeld(2) && this.cursorRow < this.rowCount - 1) {
                                    this.cursorRow++;
                                    GameCanvas.textScrollX = 0;
                                    // The list scrolls only while the cursor lies past the
                                    // half-window margin and before the last one. With visibleRows
                                    // 3 the margin is 1: down moves that land on rows 2 to 18
                                    // shift scrollOffset by -26, and up moves that leave rows 2 to
                                    // 18 shift it back by +26, so the offset returns to 0 at the
                                    // top.
                                    if (this.cursorRow > this.visibleRows >> 1 && this.cursorRow < this.rowCount - (this.visibleRows >> 1)) {
                                        this.scrollOffset -= this.rowHeight;
                                    }
                                }
                                if (Input.wasHeld(1) && this.cursorRow > 0) {
                                    if (this.cursorRow > this.visibleRows >> 1 && this.cursorRow < this.rowCount - (this.visibleRows >> 1)) {
                                        this.scrollOffset += this.rowHeight;
                                    }
                                    this.cursorRow--;
                                    GameCanvas.textScrollX = 0;
                                }
                                if (Input.wasHeld(262144) || Input.wasHeld(65536)) {
                                    this.showDetails = true;
                                    GameCanvas.textScrollX = 0;
                                }
                                if (Input.wasHeld(131072)) {
                                    GameCanvas.setScreenState(3);
                                    GameCanvas.initMenu(true);
                                    GameCanvas.textScroll = 0;
                                }
                            } else if (Input.wasHeld(131072)) {
                                this.showDetails = false;
                            }
                            break;
                        default:
                            break;
                    }
                    switch (GameCanvas.screenState) {
                        case 0: {
                            GameCanvas.drawBackground(graphics);
                            GameCanvas.drawNavButtons(graphics, 0, true, false);
                            whiteFont.drawWrapped(graphics, "Select Language:\nSelecciona Idioma:", 5, 100, 310, 60, 3);
                            BitmapFont firstFont;
                            BitmapFont secondFont;
                            if (this.englishSelected) {
                                firstFont = redFont;
                                secondFont = whiteFont;
                            } else {
                                firstFont = whiteFont;
                                secondFont = redFont;
                            }
                            // The chosen language is drawn in redFont and the other in whiteFont.
                            firstFont.drawString(graphics, "English", 160, 160, 3);
                            secondFont.drawString(graphics, "Espa\u00f1ol", 160, 190, 3);
                            graphics.setClip(0, 0, 320, 240);
                            break;
                        }
                        case 1:
                            GameCanvas.drawBackground(graphics);
                            GameCanvas.drawNavButtons(graphics, 0, true, true);
                            whiteFont.drawWrapped(graphics, texts[2], 5, 5, 310, 230, 3);
                            break;
                        case 2:
                            graphics.drawImage(splashImage, 0, 0, 20);
                            // The prompt is skipped on every sixth frame, so it blinks.
                            if (++frameCounter % 6 != 0) {
                                graphics.setColor(0);
                                whiteFont.measure(texts[StringIds.textIds[16]].toCharArray());
                                whiteFont.drawWrapped(graphics, texts[StringIds.textIds[16]], 10, 158, 300, 112, 3);
                            }
                            activeFont.drawString(graphics, "(c)2011 Sample Games", 160, 240, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        case 3:
                            GameCanvas.drawBackground(graphics);
                            // The hand slides in from the left, its speed growing by 4 px each
                            // frame, and stops at x 0.
                            if (GameCanvas.slideX + slideSpeed < 0) {
                                GameCanvas.slideX += GameCanvas.slideSpeed;
                            } else GameCanvas.slideX = 0;
                            GameCanvas.slideSpeed += 4;
                            graphics.drawImage(GameCanvas.handImage, GameCanvas.slideX, 0, 20);
                            GameCanvas.drawMenuScroll(graphics, 0, GameCanvas.menuY, true, 320, 240 - (GameCanvas.menuY >> 1));
                            GameCanvas.drawNavButtons(graphics, 0, true, false);
                            break;
                        case 4:
                            if (loading) {
                                GameCanvas.drawBackground(graphics);
                                GameCanvas.drawLoadingBar(graphics, true);
                                break;
                            } else {
                                GameScene.autoPlay = false;
                                GameCanvas.drawBackground(graphics);
                                // The hand is moved to minus its width while drawMenuScroll slides
                                // the labels out; the level list is drawn only once that call
                                // returns true.
                                if (GameCanvas.slideX + GameCanvas.slideSpeed < -GameCanvas.handImage.getWidth()) {
                                    GameCanvas.slideX -= GameCanvas.slideSpeed;
                                } else {
                                    GameCanvas.slideX = -GameCanvas.handImage.getWidth();
                                }
                                graphics.drawImage(GameCanvas.handImage, GameCanvas.slideX, 0, 20);
                                if (GameCanvas.drawMenuScroll(graphics, 0, GameCanvas.menuY, false, 320, 240 - (GameCanvas.menuY << 1))) {
                                    int levelY = GameCanvas.levelStart;

                                    // Two fixed pages of six rows, 20 px apart, visible from y 70
                                    // to 170. For levelIndex 5, 70 + 100 = 170 is not past 170, so
                                    // rows 0 to 5 show. For levelIndex 6, 190 > 170 moves the list
                                    // up 120 px, putting row 6 at 70 and rows 6 to 11 in view.
                                    if (levelY + GameCanvas.levelIndex * 20 > GameCanvas.levelTop + GameCanvas.levelHeight) {
                                        levelY -= GameCanvas.levelHeight + 20;
                                    }

                                    for (int row = 0; row < GameCanvas.levelCount; ++row) {
                                        int rowY;

                                        if ((rowY = levelY + row * 20) <= GameCanvas.levelTop + GameCanvas.levelHeight && rowY >= GameCanvas.levelTop) {

                                            // A locked level gets a dark box behind its name,
                                            // slash images trailing to the right and, when loaded,
                                            // the lock icon left of the name.
                                            if (GameCanvas.levelsUnlocked[row] == 0) {
                                                graphics.setColor(0x404040);
                                                graphics.fillRect(25, rowY - 2, whiteFont.measure(GameCanvas.texts[StringIds.scoreIds[row]].toCharArray()) + 10, 16);
                                                graphics.drawImage(GameCanvas.slash2Image, 30 + whiteFont.measure(GameCanvas.texts[StringIds.scoreIds[row]].toCharArray()) + 5, rowY - 2, 20);

                                                for (int k = 1; k < 20; ++k) {
                                                    graphics.drawImage(GameCanvas.slashImage, 30 + whiteFont.measure(GameCanvas.texts[StringIds.scoreIds[row]].toCharArray()) + 5 + (k << 3), rowY - 2, 20);
                                                }

                                                if (GameCanvas.lockImage != null) {
                                                    graphics.drawImage(GameCanvas.lockImage, 30 - GameCanvas.lockImage.getWidth() - 10, rowY, 20);
                                                }
                                            } else {
                                                // An unlocked level gets the mirrored line image
                                                // under its name.
                                                graphics.drawRegion(GameCanvas.lineImage, 0, 0, GameCanvas.lineImage.getWidth(), GameCanvas.lineImage.getHeight(), 2, -30, rowY + 14, 20);
                                            }

                                            if (GameCanvas.levelIndex == row) {
                                                // Only the selected name scrolls when wider than 310
                                                // px; other long names are cut to three characters
                                                // plus "...".
                                                if (whiteFont.measure(GameCanvas.texts[StringIds.scoreIds[row]].toCharArray()) > 310) {
                                                    GameCanvas.drawScrollingText(graphics, GameCanvas.texts[StringIds.scoreIds[row]], redFont, 30, rowY + 2, 30, rowY + 2, 260, 20, true);
                                                } else {
                                                    redFont.drawString(graphics, GameCanvas.texts[StringIds.scoreIds[row]], 30, rowY + 2, 20);
                                                }
                                            } else if (whiteFont.measure(GameCanvas.texts[StringIds.scoreIds[row]].toCharArray()) > 310) {
                                                whiteFont.drawString(graphics, GameCanvas.texts[StringIds.scoreIds[row]].substring(0, 3) + "...", 30, rowY + 2, 20);
                                            } else {
                                                whiteFont.drawString(graphics, GameCanvas.texts[StringIds.scoreIds[row]], 30, rowY + 2, 20);
                                            }
                                        }
                                    }

                                    // The up arrow shows while levelIndex is 6 or more, that is,
                                    // on the second page.
                                    if (GameCanvas.levelIndex >= GameCanvas.levelHeight / 20 + 1) {
                                        graphics.drawRegion(GameCanvas.nextPageImage, 0, 0, GameCanvas.nextPageImage.getWidth(), GameCanvas.nextPageImage.getHeight(), 3, 160, GameCanvas.levelTop - 7, 3);
                                    }

                                    // With 12 levels this test reduces to levelIndex < 6, so the
                                    // down arrow shows on the first page.
                                    if (GameCanvas.levelCount > GameCanvas.levelHeight / 20 + 1 && (GameCanvas.levelCount - GameCanvas.levelIndex > GameCanvas.levelHeight / 20 + 1 || GameCanvas.levelIndex < GameCanvas.levelHeight / 20 + 1)) {
                                        graphics.drawImage(GameCanvas.nextPageImage, 160, GameCanvas.levelTop + GameCanvas.levelHeight + 22, 3);
                                    }
                                }
                                GameCanvas.drawNavButtons(graphics, 0, true, true);
                                break;
                            }
                        case 6:
                            // Score rows start 30 px below menuTop inside a 99-px window.
                            this.drawScoreList(graphics, 10, GameCanvas.menuTop, 320, GameCanvas.menuHeight);
                            GameCanvas.drawNavButtons(graphics, 0, false, true);
                            break;
                        case 7: {
                            GameCanvas.drawBackground(graphics);
                            whiteFont.drawString(graphics, GameCanvas.texts[16], 160, 70, 3);
                            if (this.resetConfirm) {
                                redFont.drawWrapped(graphics, GameCanvas.texts[StringIds.textIds[33]], 10, 0, 300, 240, 3);
                            } else if (this.optionCursor == 0) {
                                // The music line and the reset line swap fonts with optionCursor,
                                // and the selected one is red; both centre the reset text using
                                // whiteFont's width.
                                GameCanvas.drawScrollingText(graphics, GameCanvas.texts[StringIds.textIds[20]], GameCanvas.whiteFont, 320 - GameCanvas.whiteFont.measure(GameCanvas.texts[StringIds.textIds[20]].toCharArray()) >> 1, 125, 10, 125, 300, 60, true);
                                redFont.drawString(graphics, GameCanvas.texts[7] + ": " + (GameCanvas.musicOn ? GameCanvas.texts[5] : GameCanvas.texts[6]), 160, 115, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                GameCanvas.whiteFont.drawString(graphics, GameCanvas.texts[7] + ": " + (GameCanvas.musicOn ? GameCanvas.texts[5] : GameCanvas.texts[6]), 160, 115, Graphics.HCENTER | Graphics.BOTTOM);
                                GameCanvas.drawScrollingText(graphics, GameCanvas.texts[StringIds.textIds[20]], GameCanvas.redFont, 320 - GameCanvas.whiteFont.measure(GameCanvas.texts[StringIds.textIds[20]].toCharArray()) >> 1, 125, 10, 125, 300, 60, true);
                            }

                            graphics.setClip(0, 0, 320, 240);
                            GameCanvas.drawNavButtons(graphics, 0, true, true);
                            break;
                        }
                        case 8:
                        case 9:
                            GameCanvas.drawBackground(graphics);
                            if (GameCanvas.screenState == 9) {
                                whiteFont.drawString(graphics, GameCanvas.texts[21], 160, 70, 3);
                            } else {
                                whiteFont.drawString(graphics, GameCanvas.texts[20], 160, 70, 3);
                            }
                            GameCanvas.drawNavButtons(graphics, 0, false, true);
                            // Anchor 17 (TOP | HCENTER) centres the about text, and the help text
                            // uses 20 (TOP | LEFT).
                            GameCanvas.drawPopup(graphics, 20, 100, GameCanvas.screenState != 9 ? 20 : 17);
                            // Page arrows follow the popup: up when it is past its first page,
                            // down when a later page exists.
                            if (selectionList.pageIndex > 0) {
                                graphics.drawRegion(GameCanvas.nextPageImage, 0, 0, GameCanvas.nextPageImage.getWidth(), nextPageImage.getHeight(), 3, 160, 87, 3);
                            }
                            if (GameCanvas.selectionList.pageIndex < GameCanvas.selectionList.pageCount - 1) {
                                graphics.drawImage(nextPageImage, 160, 210, 3);
                            }
                            break;
                        case 10:
                            GameCanvas.drawBackground(graphics);
                            GameCanvas.drawNavButtons(graphics, 0, true, true);
                            // The exit dialog is centred horizontally on its own width; anchor 3
                            // is HCENTER | VCENTER.
                            GameCanvas.selectionList.draw(graphics, 320 - selectionList.width >> 1, 120, 3);
                            break;
                        case 11:
                            graphics.setClip(0, 0, 320, 240);
                            GameCanvas.drawBackground(graphics);
                            // State 11 advances the load from the draw pass, because the key pass
                            // has no case for it.
                            if (GameCanvas.loading) {
                                this.advanceLoad();
                                GameCanvas.drawLoadingBar(graphics, true);
                            }
                            break;
                        case 12:
                            this.paintAchievements(graphics);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 4:
                    // The timer counts 30 down to -1, so the logo shows for 31 frames, about 2.5 s
                    // at 80 ms.
                    GameCanvas.splashTimer--;
                    if (GameCanvas.splashTimer < 0) {
                        GameCanvas.phase = 3;
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    graphics.drawImage(GameCanvas.logoImage, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                default:
                    break;
            }
            // The marker is drawn after every screen, so it stays on top.
            if (cheatActive) {
                if (!GameCanvas.godModeOff) {
                    whiteFont.drawString(graphics, "GOD", 320, 0, 24);
                } else {
                    whiteFont.drawString(graphics, "cribber", 320, 0, 24);
                }
            }
        }
        graphics.setColor(0xFFFFFF);

        if (progressMark == null) {
            return;
        }
    }

    /**
     * Pops up a tip/hint message.
     *
     * @param text       index (as a string) into textIds for the hint text
     * @param persistent whether the hint is cleared automatically after a short countdown
     */
    public static void showTip(String text, boolean persistent) {
        // The argument is a number in string form that indexes StringIds.textIds, not the message
        // itself; a non-number throws NumberFormatException. Example: showTip("5", true) shows
        // texts[StringIds.textIds[5]] and clears it after 11 frames.
        text = texts[StringIds.textIds[Integer.parseInt(text)]];
        // paint draws the tip pane only while pendingMessage is non-null.
        ScriptRunner.pendingMessage = text;
        // Needs GameScene.tipsImage to be loaded. The popup is sized 24 px narrower and 10 px
        // shorter than that image.
        GameCanvas.showPopup(text, GameScene.tipsImage.getWidth() - 24, GameScene.tipsImage.getHeight() - 10, activeFont, true);
        hintText = text;
        // 10 gives a persistent tip 11 visible frames through the countdown in paint.
        hintTimer = 10;
        hintPersistent = persistent;
    }

    /**
     * Role ids are 1-based: roleId 1 loads /res/0.png, and 0 or below also maps to index 0. The
     * image is loaded on first use, kept in stage.roleImages and drawn at x 0 anchored at y with
     * 36 (BOTTOM | LEFT).
     */
    public final void drawPortrait(Graphics graphics, int x, int y, int roleId, boolean selected) {
        int index = --roleId < 0 ? 0 : roleId;
        // The null check that follows skips drawing when the slot is still empty after the load.
        if (stage.roleImages[index] == null) {
            stage.roleImages[index] = GameScene.loadCachedImage("/res/" + index + ".png");
        }
        if (stage.roleImages[index] != null) {
            graphics.drawImage(stage.roleImages[index], 0, y, 36);
        }
    }

    /**
     * Kicks off a fade-in or fade-out transition.
     *
     * @param fadeOut true to fade out to black, false to fade in
     * @param frames  not used
     */
    public static void startFade(boolean fadeOut, int frames) {
        // A fade-out starts at alpha 0, fully clear. A fade-in starts at 0xEE000000, alpha 0xEE
        // and near opaque. drawFade paints with this ARGB value.
        GameCanvas.fadeOut = fadeOut;
        fadeAlpha = fadeOut ? 0 : -301989888;
        fadeActive = true;
    }

    /**
     * Renders a single fade step – paints a black polygon over the screen
     * with a gradually changing alpha. The position and size parameters are ignored.
     *
     * @return true once the fade has fully completed
     */
    public static final boolean drawFade(Graphics graphics, int x, int y, int width, int height) {
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(graphics);
        }
        // One step is 0x11000000, which changes the alpha byte by 17.
        int fadeStep = 285212672;
        if (fadeActive) {
            if (GameCanvas.fadeOut) {
                // A fade-out adds one step per call and draws alpha 0x00, 0x11 up to 0xDD over 14
                // frames. Once alpha reaches 0xEE, each call fills solid black and returns true.
                if ((fadeAlpha & 0xFF000000) == -301989888) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    return true;
                }
                directGraphics.fillPolygon(new int[]{0, 320, 320, 0}, 0, new int[]{0, 0, 240, 240}, 0, 4, fadeAlpha);
                fadeAlpha += fadeStep;
            } else {
                // A fade-in subtracts one step per call and draws alpha 0xEE down to 0x22 over 13
                // frames. It returns true, without drawing, once alpha reaches 0x11.
                if ((fadeAlpha & 0xFF000000) == fadeStep) {
                    return true;
                }
                directGraphics.fillPolygon(new int[]{0, 320, 320, 0}, 0, new int[]{0, 0, 240, 240}, 0, 4, fadeAlpha);
                fadeAlpha -= fadeStep;
            }
        }
        // Also returns false when no fade has been started.
        return false;
    }

    /**
     * Game loop. Repaints, advances the animation counters, and sleeps the
     * remainder of each frame window to maintain the target frame rate.
     */
    public final void run() {
        // Each pass stamps the time, advances loopCount, requests a repaint, advances animTick,
        // then waits out the rest of the 80 ms frame.
        while (!exiting) {
            this.lastFrameTime = System.currentTimeMillis();
            // loopCount is advanced once per loop pass, so it counts frames rather than
            // milliseconds. It stands still while GameScene.state is 9.
            if (GameScene.state != 9) {
                ++GameScene.loopCount;
            }
            repaint();
            animTick++;
            try {
                if (!paused) {
                    // Example: if 30 ms have passed since the stamp, it sleeps 50 ms; if 90 ms
                    // have passed, the remainder is negative and it sleeps the full 80 ms.
                    Thread.sleep(this.frameDelay - (System.currentTimeMillis() - this.lastFrameTime) > 0L ? this.frameDelay - (System.currentTimeMillis() - this.lastFrameTime) : this.frameDelay);
                } else {
                    // While paused it only yields, so passes are not paced to 80 ms.
                    Thread.yield();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached once exiting is set; destroyApp(true) shuts the MIDlet down.
        Main.main.destroyApp(true);
    }

    /**
     * Applies a directional move: shifts the camera and map offsets and redraws
     * wrapped map edges when a tile boundary is crossed.
     *
     * @param direction movement code (1, 2, 5 or 6)
     */
    public final void moveAvatar(int direction) {
        // Player actions 48 and 28 block movement; this early return leaves stepClear untouched.
        if (player != null && (player.action == 48 || player.action == 28)) {
            return;
        }
        // stepClear is set here and cleared at the end, so the checks inside every case always
        // pass within this call.
        GameScene.stepClear = true;

        // Each code shifts the map by fastStep on one axis and, if lateralMoveEnabled, by slowStep
        // on the other. Codes 1 and 2 raise mapOffsetX and 5 and 6 lower it; codes 1 and 5 raise
        // mapOffsetY and 2 and 6 lower it. Codes 1 and 6 shift Y first, 2 and 5 shift X first.
        // When scrollX or scrollY reaches ±16 or ±8 a tile edge has been crossed: the view centre
        // steps, wrapping around, and drawWrapped redraws that edge.
        switch (direction) {
            case 1:
                if (GameScene.stepClear) {
                    // Integer division: speedLevel 0 to 2 gives 0, so scrollStepX stays put, and 3
                    // to 6 gives 1.
                    GameScene.scrollStepX -= (GameScene.speedLevel + 1) / 4;
                    GameScene.mapOffsetY += slowStep;
                    // Example with slowStep 2: scrollY goes 2, 4, 6, 8 over four calls. At 8,
                    // viewCenterY drops by 8 (first wrapping from 0 to wrapHeight) and scrollY
                    // restarts at 0.
                    if ((GameScene.scrollY += slowStep) == 8) {
                        if (GameScene.viewCenterY == 0) {
                            GameScene.viewCenterY = GameScene.wrapHeight;
                        }
                        GameScene.viewCenterY -= 8;
                        GameScene.wrapRight = true;
                        stage.drawWrapped();
                        GameScene.scrollY = 0;
                    }
                    if (lateralMoveEnabled) {
                        GameScene.mapOffsetX += fastStep;
                        // Same pattern on X: four calls of 4 px reach 16, viewCenterX drops by 16
                        // (first wrapping from 0 to wrapWidth), and wrapLeft tells drawWrapped
                        // which edge to redraw.
                        if ((GameScene.scrollX += fastStep) == 16) {
                            if (GameScene.viewCenterX == 0) {
                                GameScene.viewCenterX = GameScene.wrapWidth;
                            }
                            GameScene.viewCenterX -= 16;
                            GameScene.wrapLeft = true;
                            stage.drawWrapped();
                            GameScene.scrollX = 0;
                        }
                    }
                }
                break;
            case 2:
                if (GameScene.stepClear) {
                    GameScene.scrollStepY -= (GameScene.speedLevel + 1) / 4;
                    GameScene.mapOffsetX += fastStep;
                    if ((GameScene.scrollX += fastStep) == 16) {
                        if (GameScene.viewCenterX == 0) {
                            GameScene.viewCenterX = GameScene.wrapWidth;
                        }
                        GameScene.viewCenterX -= 16;
                        GameScene.wrapLeft = true;
                        stage.drawWrapped();
                        GameScene.scrollX = 0;
                    }
                    if (lateralMoveEnabled) {
                        GameScene.mapOffsetY -= slowStep;
                        if ((GameScene.scrollY -= slowStep) == -8) {
                            // In the opposite direction the wrap happens at the other end: a
                            // viewCenterY equal to wrapHeight becomes 0 before 8 is added, so the
                            // value stays between 0 and wrapHeight.
                            if (GameScene.viewCenterY == GameScene.wrapHeight) {
                                GameScene.viewCenterY = 0;
                            }
                            GameScene.viewCenterY += 8;
                            GameScene.wrapBottom = true;
                            stage.drawWrapped();
                            GameScene.scrollY = 0;
                        }
                    }
                }
                break;
            case 5:
                if (GameScene.stepClear) {
                    GameScene.scrollStepY += (GameScene.speedLevel + 1) / 4;
                    GameScene.mapOffsetX -= fastStep;
                    if ((GameScene.scrollX -= fastStep) == -16) {
                        if (GameScene.viewCenterX == GameScene.wrapWidth) {
                            GameScene.viewCenterX = 0;
                        }
                        GameScene.viewCenterX += 16;
                        GameScene.wrapTop = true;
                        stage.drawWrapped();
                        GameScene.scrollX = 0;
                    }
                    if (lateralMoveEnabled) {
                        GameScene.mapOffsetY += slowStep;
                        if ((GameScene.scrollY += slowStep) == 8) {
                            if (GameScene.viewCenterY == 0) {
                                GameScene.viewCenterY = GameScene.wrapHeight;
                            }
                            GameScene.viewCenterY -= 8;
                            GameScene.wrapRight = true;
                            stage.drawWrapped();
                            GameScene.scrollY = 0;
                        }
                    }
                }
                break;
            case 6:
                if (GameScene.stepClear) {
                    GameScene.scrollStepX += (GameScene.speedLevel + 1) / 4;
                    GameScene.mapOffsetY -= slowStep;
                    if ((GameScene.scrollY -= slowStep) == -8) {
                        if (GameScene.viewCenterY == GameScene.wrapHeight) {
                            GameScene.viewCenterY = 0;
                        }
                        GameScene.viewCenterY += 8;
                        GameScene.wrapBottom = true;
                        stage.drawWrapped();
                        GameScene.scrollY = 0;
                    }
                    if (lateralMoveEnabled) {
                        GameScene.mapOffsetX -= fastStep;
                        if ((GameScene.scrollX -= fastStep) == -16) {
                            if (GameScene.viewCenterX == GameScene.wrapWidth) {
                                GameScene.viewCenterX = 0;
                            }
                            GameScene.viewCenterX += 16;
                            GameScene.wrapTop = true;
                            stage.drawWrapped();
                            GameScene.scrollX = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
        GameScene.stepClear = false;
    }

    /**
     * Repeats a directional move (1, 2, 5 or 6) while a move is in progress.
     */
    public final void handleAction(int action) {
        // Each case moves only when GameScene.stepClear is already set. moveAvatar clears the
        // flag on return, so at most one repeat follows each time it is set.
        switch (action) {
            case 1:
                if (GameScene.stepClear) {
                    moveAvatar(1);
                    return;
                }
                break;
            case 2:
                if (GameScene.stepClear) {
                    moveAvatar(2);
                    return;
                }
                break;
            // This case has no return, but nothing follows the switch, so the result matches the
            // other cases.
            case 5:
                if (GameScene.stepClear) {
                    moveAvatar(5);
                }
                break;
            case 6:
                if (GameScene.stepClear) {
                    moveAvatar(6);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes a key press to the Input edge detector and tracks the cheat-code sequence.
     */
    public final void keyPressed(int keyCode) {
        // Matching keys advance cheatIndex. Any other non-zero key resets it to 0 without being
        // checked again as a first key. Example: 1, 7, *, * toggles cheatActive, but 1, 1, 7, *, *
        // does not, because the second 1 resets the index and 7 then fails to match 1.
        if (keyCode == cheatCode[cheatIndex]) {
            ++cheatIndex;
            if (cheatIndex == cheatCode.length) {
                // Entering the sequence again turns cheat mode back off.
                cheatActive = !cheatActive;
                cheatIndex = 0;
            }
        } else if (keyCode != 0) {
            cheatIndex = 0;
        }
        // Every key reaches Input, whether or not it matched the sequence.
        Input.press(keyCode);
        GameCanvas.noKeyHeld = false;
    }

    /**
     * Releases a key in the Input edge detector.
     */
    public final void keyReleased(int keyCode) {
        Input.release(keyCode);
        GameCanvas.noKeyHeld = true;
    }

    /**
     * Lazily creates the {@link #soundPlayer} (if needed) and enables it.
     */
    private static void ensureSoundPlayer() {
        // The player is built once with all three sound tables and is re-enabled on every call.
        if (soundPlayer == null)
            soundPlayer = new SoundPlayer(soundPaths, soundSettings, soundLoops, true);
        soundPlayer.setEnabled(true);
    }

    /**
     * Plays a sound through the sound player.
     * No-op when {@link #musicOn} is false.
     */
    public static void playSound(int effect, int volume) {
        // volume is passed through unchanged; the calls in this class pass -1.
        if (musicOn) {
            ensureSoundPlayer();
            if (soundPlayer != null) {
                soundPlayer.playEffect(effect, volume);
            }
        }
    }

    /**
     * Resumes the current track.
     * No-op when {@link #musicOn} is false.
     */
    public static void resumeMusic() {
        // Unlike the resume in paint after the hidden state, this restarts without checking
        // whether the track loops or whether the track slot is set.
        if (musicOn && soundPlayer != null) {
            soundPlayer.restart();
        }
    }

    /**
     * Stops the music player.
     */
    public static void stopMusic() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Starts a specific music track.
     *
     * No-op when {@link #musicOn} is false.
     *
     * @param track index into {@link #soundPaths}
     */
    public static void playMusic(int track) {
        // Unlike playSound, this starts a track by its index in soundPaths through startTrack.
        if (musicOn) {
            ensureSoundPlayer();
            soundPlayer.startTrack(track);
        }
    }

    /**
     * Clears the music player's current track slot.
     */
    public static void resetMusic() {
        // With no current track, the resume in paint after the hidden state restarts nothing,
        // because it requires trackIndex >= 0.
        if (soundPlayer != null)
            soundPlayer.trackIndex = -1;
    }

    /**
     * Called by the MIDP framework when the canvas is hidden: sets {@link #hidden}
     * so paint() shows the paused message until the player presses the confirm key.
     */
    public final void hideNotify() {
        // sizeChanged also calls this when the canvas turns portrait. Clearing Input drops keys
        // held at the moment of hiding, and the sound stops.
        hidden = true;
        Input.reset();
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Called when the canvas becomes visible again; nothing to do.
     */
    public final void showNotify() {
    }

    /**
     * Reloads and draws the menu background image.
     */
    public static void drawBackground(Graphics graphics) {
        // The image reference is fetched again through GameScene.loadCachedImage on each call,
        // then drawn from the top-left corner.
        GameCanvas.bgImage = GameScene.loadCachedImage("/res/bg.png");

        graphics.drawImage(GameCanvas.bgImage, 0, 0, 20);
    }

}
