import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Level 0 played through as a new user would, in one run of the game: the level select, moving,
 * freezing and pushing the guard, the tip at the goal, the win with its tally, achievements and
 * saved progress, then level 1's dialogue. The level's own rules (path search, file readers) are
 * checked on the loaded level.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {
    static final int TILE_DARK = 0x2C4A3A;

    static int cameraX() {
        return GameScene.mapOffsetX + 4 * (GameCanvas.player.pixelX + GameCanvas.player.pixelY);
    }

    static int cameraY() {
        return GameScene.mapOffsetY + 2 * (GameCanvas.player.pixelY - GameCanvas.player.pixelX);
    }

    @Test
    public void a_levelSelectOffersOnlyUnlockedLevelsAndOkLoadsTheLevelOnScreen() throws Exception {
        Emulator.toMainMenu(GameCanvas.class);
        Emulator.tap(-5);
        assertEquals(4, GameCanvas.screenState);
        // A first run has only level 0 unlocked: DOWN stays on it, BACK returns to the menu.
        Emulator.tap(-2);
        assertEquals(0, GameCanvas.levelIndex);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
        Thread.sleep(1000);
        Emulator.tap(-5);
        Thread.sleep(800);
        Emulator.tap(-6);
        assertTrue(GameCanvas.loading);
        LevelSteps.waitForLevel();
        assertEquals(0, GameScene.state);
        assertEquals(3, GameCanvas.player.tileX);
        assertEquals(3, GameCanvas.player.tileY);
        // BACK at the sound prompt left music off: starting the level started no track, so no
        // sound player was made.
        assertNull(GameCanvas.soundPlayer);
        // The map fills much of the screen and the menu button is drawn bottom left.
        assertTrue(Emulator.count(TILE_DARK, 0, 0, 320, 240) > 10000);
        assertTrue(Emulator.count(0x051518, 0, 216, 40, 24) < 200);
    }

    @Test
    public void b_arrowsMoveThePlayerTileByTileWithTheCameraAndTheGuardBlocks() throws Exception {
        int camX = cameraX();
        int camY = cameraY();
        LevelSteps.walk(-2, 9);
        LevelSteps.walk(-4, 10);
        assertEquals(10, GameCanvas.player.tileX);
        assertEquals(9, GameCanvas.player.tileY);
        // The map moved with every sub-step, so the player stays at the same place on screen.
        assertEquals(camX, cameraX());
        assertEquals(camY, cameraY());
        assertTrue(GameCanvas.stepNum > 0);
        // The guard stands at (10,8): walking up into it does not move the player.
        Emulator.tap(-1);
        Emulator.tap(-1);
        assertEquals(9, GameCanvas.player.tileY);
    }

    @Test
    public void c_zeroSwitchesTheModeFireFreezesTheGuardAndHoldingUpPushesIt() throws Exception {
        Unit guard = GameScene.units[1];
        Emulator.tap(48);
        assertEquals(1, GameCanvas.player.mode);
        Emulator.tap(48);
        assertEquals(2, GameCanvas.player.mode);
        // Nine freezes from earlier play: this one is the tenth, which earns the freeze achievement.
        GameCanvas.freeze = 9;
        Emulator.tap(-5);
        Thread.sleep(500);
        assertEquals(11, guard.action);
        assertEquals(10, GameCanvas.freeze);
        Emulator.press(-1);
        for (int i = 0; i < 100 && guard.tileY != 7; i++) {
            Thread.sleep(20);
        }
        Emulator.release(-1);
        Thread.sleep(800);
        assertEquals(7, guard.tileY);
        assertEquals(8, GameCanvas.player.tileY);
    }

    @Test
    public void d_theGoalShowsTheTipInsideTheScreenAndFireWins() throws Exception {
        LevelSteps.walk(-4, 13);
        LevelSteps.walk(-1, 3);
        LevelSteps.walk(-4, 16);
        Thread.sleep(300);
        assertNotNull(GameCanvas.hintText);
        // The tip box is centred with a white frame, all of it inside 320x240.
        int w = GameScene.tipsImage.getWidth();
        int h = GameScene.tipsImage.getHeight();
        int x = (320 - w >> 1) - 1;
        int y = (240 - h >> 1) - 1;
        assertTrue(x >= 0 && y >= 0 && x + w + 1 < 320 && y + h + 1 < 240);
        assertEquals(w, Emulator.count(0xFFFFFF, x, y, w, 1));
        Emulator.tap(-5);
        LevelSteps.waitForScene(8);
        assertEquals(8, GameScene.state);
        assertNull(GameCanvas.hintText);
    }

    @Test
    public void e_winningTalliesTheScoreShowsTheAchievementsSavesAndLoadsTheNextLevel() throws Exception {
        Emulator.tap(-6);
        assertEquals(9, GameScene.state);
        int score = ((Integer) Emulator.field(GameScene.class, "bonusScore")).intValue();
        assertTrue(score > 1000);
        Emulator.tap(-6);
        // Two achievements: level 0 cleared and ten freezes.
        assertEquals(12, GameScene.state);
        assertNotNull(Emulator.field(GameScene.class, "achievementName"));
        Emulator.tap(-6);
        Emulator.tap(-6);
        LevelSteps.waitForLevel();
        assertEquals(1, GameCanvas.levelIndex);
        assertEquals(1, GameCanvas.levelsUnlocked[1]);
        PreferenceStore store = new PreferenceStore();
        store.open("sw3");
        assertEquals("" + score, PreferenceStore.get("" + StringIds.scoreIds[0]));
        assertEquals(1, store.getBytes("levelsInfo")[1]);
        assertEquals(0, store.getBytes("levelsInfo")[2]);
        assertEquals("10", PreferenceStore.get("freeze"));
        assertEquals("" + GameCanvas.stepNum, PreferenceStore.get("stepNum"));
        store.close();
        // What a restart of the game reads back: the statistics and the earned rows.
        byte[] rows = (byte[]) Emulator.field(Main.mc, "rowUnlocked");
        java.util.Arrays.fill(rows, (byte) 0);
        GameCanvas.freeze = 0;
        Main.mc.loadProgress();
        rows = (byte[]) Emulator.field(Main.mc, "rowUnlocked");
        assertEquals(1, rows[0]);
        assertEquals(1, rows[18]);
        assertEquals(0, rows[1]);
        assertEquals(10, GameCanvas.freeze);
    }

    @Test
    public void f_theLevelFilesAreReadAsWritten() throws Exception {
        GameScene scene = GameCanvas.stage;
        // role.bin: 28 roles, role 1 (the guard) solid and attackable.
        assertEquals(28, GameScene.roleImageNames.length);
        assertEquals("p", GameScene.roleImageNames[0]);
        assertEquals("e", GameScene.roleDataNames[1]);
        assertTrue(GameScene.units[1].solid);
        // 1.mpd: 32x16 tiles; 1.bin: 20x12, all tile 0.
        assertEquals(32, scene.tileWidth);
        assertEquals(16, scene.tileHeight);
        assertEquals(20, scene.mapWidth);
        assertEquals(12, scene.mapHeight);
        assertEquals(0, scene.tileIdGrid[11][19]);
        // 1.r: player, guard and goal at their tiles, with their kinds.
        assertEquals(3, GameScene.units.length);
        assertEquals(0, GameScene.units[0].state);
        assertEquals(2, GameScene.units[1].state);
        assertEquals(10, GameScene.units[1].tileX);
        assertEquals(8, GameScene.units[1].tileY);
        assertEquals(31, GameScene.units[2].state);
        assertEquals(16, GameScene.units[2].tileX);
        // The goal's role-0 script: command 0 with a string table from 1.r.s, then command 23.
        Object[][][] scripts = (Object[][][]) Emulator.field(GameScene.units[2], "roleScripts");
        Object[] script = scripts[0][0];
        assertEquals(4, script.length);
        assertEquals("0", script[0]);
        String[][] lines = (String[][]) script[1];
        assertEquals("1", lines[0][0]);
        assertEquals("5", lines[0][1]);
        assertEquals("23", script[2]);
        assertNull(script[3]);
        Object[][] conditions = (Object[][]) Emulator.field(GameScene.units[2], "roleConditions");
        assertEquals(0, ((Object[]) ((Object[]) conditions[0])[0]).length);
        // A map with no objects still takes its tiles' flags: with tile 0 blocking and flagged,
        // every cell is blocked and its fog block gets 1 and 4.
        GameScene other = new GameScene(Main.mc);
        other.loadTileset("/res/1.mpd");
        ((boolean[]) Emulator.field(other, "tileBlocks"))[0] = true;
        other.tileFlagsA[0] = 1;
        other.loadMap("/res/0.bin");
        assertTrue(other.blockedGrid[11][19]);
        assertEquals(5, other.fogGrid[47][79]);
    }

    @Test
    public void g_pathSearchGoesAroundTheGuardAndFindsNoWayIntoAWalledCell() throws Exception {
        GameScene scene = GameCanvas.stage;
        // Straight down column 10 the guard at (10,8) is in the way: the path steps around it.
        Vector path = scene.findPath(10, 6, 10, 10);
        assertNotNull(path);
        assertEquals(6, path.size());
        for (int i = 0; i < path.size(); i++) {
            byte[] cell = (byte[]) path.elementAt(i);
            assertTrue(cell[0] != 10 || cell[1] != 8);
        }
        byte[] last = (byte[]) path.elementAt(0);
        assertEquals(10, last[0]);
        assertEquals(10, last[1]);
        // (1,1) walled in on its four sides: no path.
        boolean[][] blocked = scene.blockedGrid;
        blocked[0][1] = true;
        blocked[2][1] = true;
        blocked[1][0] = true;
        blocked[1][2] = true;
        try {
            assertNull(scene.findPath(5, 5, 1, 1));
        } finally {
            blocked[0][1] = false;
            blocked[2][1] = false;
            blocked[1][0] = false;
            blocked[1][2] = false;
        }
        // Removing an object (-128) unblocks its cell and clears that cell's fog block, nothing else.
        scene.fogGrid[8][20] = 1;
        scene.setObjectIndex(5, 2, (byte) -128);
        assertEquals(0, scene.fogGrid[8][20]);
        assertEquals(0, scene.fogGrid[5][2]);
    }

    @Test
    public void h_aMoveCommandSkipsAMissingObjectAndASkipPlacesTheOthersThenTheGuardIsRemoved() throws Exception {
        Unit guard = GameScene.units[1];
        Unit goal = GameScene.units[2];
        // Object 9 does not exist; the guard (object 2) still sets off three tiles down.
        ScriptRunner runner = new ScriptRunner(Main.mc, goal);
        runner.start(new Object[] {"1", new byte[][] {{9, 1, 1, 1}, {2, 10, 11, 1}}, null});
        assertTrue(guard.queueTop > -1);
        // The menu's skip of the goal's script puts the guard at once where it was going.
        int selected = GameCanvas.selectedIndex;
        GameCanvas.selectedIndex = goal.unitIndex;
        GameCanvas.paused = true;
        try {
            runner.render(javax.microedition.lcdui.Image.createImage(320, 240).getGraphics());
        } finally {
            GameCanvas.paused = false;
            GameCanvas.selectedIndex = selected;
        }
        assertEquals(10 * 100 + 11, guard.tileX * 100 + guard.tileY);
        assertEquals(-1, guard.queueTop);
        // Removed from a tile whose id the tile flags do not list, the guard leaves its slot.
        GameCanvas.stage.tileIdGrid[11][10] = 1;
        try {
            guard.remove();
        } finally {
            GameCanvas.stage.tileIdGrid[11][10] = 0;
        }
        assertNull(GameScene.units[1]);
    }

    @Test
    public void i_levelOnesDialogueShowsInTheMessageBoxAndFirePagesOn() throws Exception {
        LevelSteps.walk(-4, 16);
        Thread.sleep(500);
        assertEquals(0, GameScene.state);
        // The panel spans the bottom 62 rows; "Hello!" is drawn white at (100,184), right of the portrait.
        assertTrue(Emulator.count(0xFFFFFF, 100, 180, 220, 20) > 10);
        assertEquals(0, Emulator.count(TILE_DARK, 60, 182, 258, 56));
        Emulator.tap(-5);
        LevelSteps.waitForScene(8);
        assertEquals(8, GameScene.state);
    }
}
