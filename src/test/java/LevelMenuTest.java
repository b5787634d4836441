/*
 * Plays level 0 in one game session with music off, through six ordered tests. They cover the
 * in-game menu's sound, help and continue items, restart, getting caught by the guard and
 * retrying, and BACK from the failed screen. They end with leaving for the main menu and exiting
 * the game. Each test starts where the last ended. pick steers by reading the live cursor, so the
 * item number, not a count of key taps, decides where it lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The in-game menu and losing a level, in order, in one run of the game (level 0, music off). */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMenuTest {
    /**
     * Reads GameScene's private menu cursor, the item FIRE would pick.
     */
    static int cursor() throws Exception {
        return ((Integer) Emulator.field(GameScene.class, "menuCursor")).intValue();
    }

    /** Opens the in-game menu with OK and picks the item with FIRE. */
    static void pick(int item) throws Exception {
        Emulator.tap(-6);
        LevelSteps.waitForScene(1);
        // Steps DOWN while the cursor is below the item and UP while above, one tap at a time.
        while (cursor() != item) {
            Emulator.tap(cursor() < item ? -2 : -1);
        }
        Emulator.tap(-5);
    }

    /** From the main menu (cursor on Play): the level select, then level 0. */
    static void playLevelZero() throws Exception {
        Emulator.tap(-5);
        // The wait lets the level select take keys; startLevel(0) then only needs OK.
        Thread.sleep(800);
        LevelSteps.startLevel(0);
    }

    @Test
    public void a_okOpensTheMenuWhoseItemsLeadToSoundAndHelpAndContinueResumes() throws Exception {
        Emulator.toMainMenu(GameCanvas.class);
        playLevelZero();
        // Item 2 is the sound screen (state 2): key -3 turns music on, -4 turns it off, and BACK
        // returns to the menu (state 1).
        pick(2);
        assertEquals(2, GameScene.state);
        assertFalse(GameCanvas.musicOn);
        Emulator.tap(-3);
        assertTrue(GameCanvas.musicOn);
        Emulator.tap(-4);
        assertFalse(GameCanvas.musicOn);
        Emulator.tap(-7);
        assertEquals(1, GameScene.state);
        // One DOWN from sound lands on item 3, help (state 3), which has at least one page.
        Emulator.tap(-2);
        Emulator.tap(-5);
        assertEquals(3, GameScene.state);
        assertTrue(GameCanvas.selectionList.pageCount >= 1);
        Emulator.tap(-7);
        assertEquals(1, GameScene.state);
        // Three UPs bring the cursor from 3 to 0, continue, which resumes play (state 0).
        Emulator.tap(-1);
        Emulator.tap(-1);
        Emulator.tap(-1);
        assertEquals(0, cursor());
        Emulator.tap(-5);
        LevelSteps.waitForScene(0);
        assertEquals(0, GameScene.state);
        // Reaching column 4 shows that play resumed and keys reach the player again.
        LevelSteps.walk(-4, 4);
        assertEquals(4, GameCanvas.player.tileX);
    }

    @Test
    public void b_restartAsksFirstThenReloadsTheLevel() throws Exception {
        // Restart (item 1) asks first (state 4). BACK cancels to the menu, FIRE asks again, and OK
        // reloads with the player back on column 3.
        pick(1);
        assertEquals(4, GameScene.state);
        Emulator.tap(-7);
        assertEquals(1, GameScene.state);
        Emulator.tap(-5);
        assertEquals(4, GameScene.state);
        Emulator.tap(-6);
        LevelSteps.waitForLevel();
        assertEquals(0, GameScene.state);
        assertEquals(3, GameCanvas.player.tileX);
    }

    @Test
    public void c_walkingIntoTheGuardsViewFailsTheLevelAndOkRetries() throws Exception {
        // (8,7) is beside the guard's view, (9,7) inside it.
        LevelSteps.walk(-2, 7);
        LevelSteps.walk(-4, 8);
        Thread.sleep(500);
        assertEquals(0, GameScene.state);
        // detectedNum is still 0 half a second after stopping beside the view.
        assertEquals(0, GameCanvas.detectedNum);
        LevelSteps.walk(-4, 9);
        // Inside the view the level fails (state 7) and the count becomes 1; OK reloads the level
        // with the player back on row 3.
        LevelSteps.waitForScene(7);
        assertEquals(7, GameScene.state);
        assertEquals(1, GameCanvas.detectedNum);
        Emulator.tap(-6);
        LevelSteps.waitForLevel();
        assertEquals(0, GameScene.state);
        assertEquals(3, GameCanvas.player.tileY);
    }

    @Test
    public void d_backAtTheFailedScreenGoesToTheLevelSelect() throws Exception {
        LevelSteps.walk(-2, 7);
        LevelSteps.walk(-4, 9);
        LevelSteps.waitForScene(7);
        // BACK at the failed screen leaves the level for the level select (phase 3, screen 4).
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.phase);
        assertEquals(4, GameCanvas.screenState);
    }

    @Test
    public void e_mainMenuAsksFirstThenLeavesTheLevel() throws Exception {
        // Test d left the game at the level select, so level 0 starts straight away; main menu
        // (item 4) asks first (state 5), and OK leaves.
        LevelSteps.startLevel(0);
        pick(4);
        assertEquals(5, GameScene.state);
        Emulator.tap(-6);
        assertEquals(3, GameCanvas.phase);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void f_exitAsksFirstThenClosesTheGame() throws Exception {
        // Waits for the main menu to take keys before FIRE opens the level select.
        Thread.sleep(1500);
        playLevelZero();
        // Exit (item 5) asks first (state 6); BACK cancels, then FIRE picks exit again.
        pick(5);
        assertEquals(6, GameScene.state);
        Emulator.tap(-7);
        assertEquals(1, GameScene.state);
        Emulator.tap(-5);
        // Only pressed: the game may be gone before a release could reach it.
        Emulator.press(-6);
        // Both the MIDlet and the canvas's exiting flag must show the game closed.
        assertTrue(Emulator.destroyed(Main.main));
        assertTrue(GameCanvas.exiting);
    }
}
