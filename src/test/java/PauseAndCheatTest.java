/*
 * Runs three ordered tests in one session from the main menu. Showing another screen and coming
 * back sets the canvas's hidden flag and blacks out the screen until FIRE. Turning the screen to
 * portrait shows a notice and keys have no effect. The cheat code draws a marker at the top right
 * and lets 1 unlock every level. The flags are read through Emulator.field on Main.mc.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Interruptions (another screen, a portrait screen) and the cheat code, from the main menu, in order. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndCheatTest {
    static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.field(Main.mc, name)).booleanValue();
    }

    @Test
    public void a_anotherScreenPausesTheGameUntilFire() throws Exception {
        Emulator.toMainMenu(GameCanvas.class);
        assertEquals(3, GameCanvas.screenState);
        Display display = Display.getDisplay(Main.main);
        // A Form in place of the canvas acts as an interruption; returning to Main.mc leaves the
        // game paused.
        display.setCurrent(new Form("call"));
        Thread.sleep(300);
        display.setCurrent(Main.mc);
        Thread.sleep(300);
        assertTrue(flag("hidden"));
        // More than 60000 of the 76800 pixels are black: the paused screen is almost blank.
        assertTrue(Emulator.count(0x000000, 0, 0, 320, 240) > 60000);
        // OK leaves the game paused; only FIRE resumes it.
        Emulator.tap(-6);
        assertTrue(flag("hidden"));
        Emulator.tap(-5);
        assertFalse(flag("hidden"));
        assertEquals(0, Emulator.count(0x000000, 0, 0, 320, 240));
    }

    @Test
    public void b_aPortraitScreenShowsTheOrientationNoticeInsteadOfTheGame() throws Exception {
        Emulator.resize(240, 320);
        Thread.sleep(300);
        assertTrue(flag("portrait"));
        // Lines of text on black.
        int black = Emulator.count(0x000000, 0, 0, 240, 240);
        // Between 50000 and all but 500 of the 57600 pixels in the top 240x240 are black, so the
        // notice is text on black.
        assertTrue(black > 50000 && black < 240 * 240 - 500);
        Object menuIndex = Emulator.field(GameCanvas.class, "menuIndex");
        // DOWN must leave the main-menu cursor where it was while the notice shows.
        Emulator.tap(-2);
        assertEquals(menuIndex, Emulator.field(GameCanvas.class, "menuIndex"));
        // Turning back leaves the game paused until FIRE.
        Emulator.resize(320, 240);
        assertFalse(flag("portrait"));
        assertTrue(flag("hidden"));
        Emulator.tap(-5);
        assertFalse(flag("hidden"));
    }

    @Test
    public void c_theCheatCodeShowsItsMarkerAndOneUnlocksEveryLevel() throws Exception {
        // The 40x14 area at the top right has no white before the code is entered.
        assertEquals(0, Emulator.count(0xFFFFFF, 280, 0, 40, 14));
        Emulator.tap(49);
        Emulator.tap(55);
        Emulator.tap(42);
        Emulator.tap(42);
        assertTrue(Emulator.count(0xFFFFFF, 280, 0, 40, 14) > 0);
        // The code's own last '*' turns the marker from "cribber" to "GOD".
        assertFalse(GameCanvas.godModeOff);

        // Item 0 opens the level select. With only level 0 unlocked, DOWN stays on it; then 1
        // unlocks every level, and eleven DOWNs reach level 11.
        Emulator.openMenuItem(GameCanvas.class, 0);
        assertEquals(4, GameCanvas.screenState);
        Thread.sleep(1000);
        Emulator.tap(-2);
        assertEquals(0, GameCanvas.levelIndex);
        Emulator.tap(49);
        for (int i = 0; i < 11; i++) {
            Emulator.tap(-2);
        }
        assertEquals(11, GameCanvas.levelIndex);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
    }
}
