/*
 * Drives one game session through four ordered tests, each starting where the previous one left
 * the game. The cheat unlocks every level and level 2 plays itself to the goal. Level 3 is won and
 * left for the main menu, and level 11 is won through its tally, achievements and credits. Last,
 * the score screen and saveLevelScore are checked. Because the method names fix the run order,
 * none of these tests can run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The cheat, level 2 that plays itself, the last level with the ending, and the scores, in order,
 * in one run of the game.
 */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    /**
     * Reads the private main-menu cursor through Emulator.field and unboxes it.
     */
    static int menuIndex() throws Exception {
        return ((Integer) Emulator.field(GameCanvas.class, "menuIndex")).intValue();
    }

    @Test
    public void a_theCheatUnlocksAllLevelsAndLevelTwoWalksItselfToTheGoal() throws Exception {
        Emulator.toMainMenu(GameCanvas.class);
        Emulator.tap(-5);
        // Lets the level select settle before the cheat keys, the same 800 ms wait that follows
        // each entry to it.
        Thread.sleep(800);
        Emulator.tap(49);
        Emulator.tap(55);
        Emulator.tap(42);
        Emulator.tap(42);
        // Keys 1, 7, *, * enter the cheat, and a further 1 then unlocks every level, including
        // index 11.
        assertTrue(((Boolean) Emulator.field(GameCanvas.class, "cheatActive")).booleanValue());
        Emulator.tap(49);
        assertEquals(1, GameCanvas.levelsUnlocked[11]);
        LevelSteps.startLevel(2);
        assertEquals(2, GameCanvas.levelIndex);
        // No key is pressed: the player's own script takes it to the goal.
        for (int i = 0; i < 150 && GameScene.state != 8; i++) {
            Thread.sleep(100);
        }
        assertEquals(8, GameScene.state);
        assertEquals(16, GameCanvas.player.tileX);
        // Level 2 has no score tally: OK loads level 3 at once.
        Emulator.tap(-6);
        LevelSteps.waitForLevel();
        assertEquals(3, GameCanvas.levelIndex);
        assertEquals(0, GameScene.state);
    }

    @Test
    public void b_nineWinsTheLevelAndBackAtTheTallyGoesToTheMainMenu() throws Exception {
        // 9 wins the level at once (state 8). OK goes to the tally (9), and BACK from there goes
        // to the main menu, leaving 2 stored for level 3.
        Emulator.tap(57);
        assertEquals(8, GameScene.state);
        Emulator.tap(-6);
        assertEquals(9, GameScene.state);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.phase);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(2, GameCanvas.levelsUnlocked[4]);
    }

    @Test
    public void c_afterTheLastLevelTheCreditsScrollThenTheLogoLeadsToTheMainMenu() throws Exception {
        // Waits for the main menu to take keys again before FIRE opens the level select.
        Thread.sleep(1500);
        Emulator.tap(-5);
        Thread.sleep(800);
        LevelSteps.startLevel(11);
        assertEquals(11, GameCanvas.levelIndex);
        // On this boss level, OK after the win goes from the tally (9) to the achievements (12),
        // then to the credits (10), not to a next level.
        assertTrue(GameScene.hasBoss);
        Emulator.tap(57);
        Emulator.tap(-6);
        assertEquals(9, GameScene.state);
        Emulator.tap(-6);
        assertEquals(12, GameScene.state);
        Emulator.tap(-6);
        assertEquals(10, GameScene.state);
        // Held DOWN scrolls the credits faster into the band below the picture.
        assertEquals(0, Emulator.count(0xFFFFFF, 0, 70, 320, 90));
        Emulator.press(-2);
        Thread.sleep(3500);
        Emulator.release(-2);
        // The band covers rows 70 to 159, so more than 50 white pixels there show credit text
        // arrived within the 3.5 s hold.
        assertTrue(Emulator.count(0xFFFFFF, 0, 70, 320, 90) > 50);
        Emulator.tap(-6);
        // OK ends the credits and the logo (state 11) shows; it reaches the main menu by itself,
        // polled for up to ten seconds.
        LevelSteps.waitForScene(11);
        assertEquals(11, GameScene.state);
        for (int i = 0; i < 100 && GameCanvas.phase != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, GameCanvas.phase);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void d_scoresShowTheBestScoreOfEachLevelAndOnlyAHigherOneReplacesIt() throws Exception {
        Thread.sleep(1500);
        // Steps DOWN until the cursor is on item 3, the scores, wherever it started.
        while (menuIndex() != 3) {
            Emulator.tap(-2);
        }
        Emulator.tap(-5);
        assertEquals(6, GameCanvas.screenState);
        int[] scores = (int[]) Emulator.field(GameCanvas.class, "scores");
        // Levels 3 and 11 hold the 2000 from the wins above; level 2, finished with no tally,
        // shows 0.
        assertEquals(2000, scores[3]);
        assertEquals(2000, scores[11]);
        assertEquals(0, scores[2]);
        GameCanvas.levelIndex = 3;
        // saveLevelScore stores for the current levelIndex, so that is set first. Of 1500, 2500
        // and 2400, only 2500 beats the stored 2000, and it then holds against 2400.
        GameCanvas.saveLevelScore(1500);
        GameCanvas.saveLevelScore(2500);
        GameCanvas.saveLevelScore(2400);
        // Leaving and reopening the scores makes the screen fetch the array afresh.
        Emulator.tap(-7);
        Thread.sleep(1500);
        Emulator.tap(-5);
        scores = (int[]) Emulator.field(GameCanvas.class, "scores");
        assertEquals(2500, scores[3]);
    }
}
