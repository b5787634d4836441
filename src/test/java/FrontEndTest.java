import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The way from the start to the main menu and the menu's help, about and exit screens, in order, in one run of the game. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    static final int RED = 0xFF3030;

    static int menuIndex() throws Exception {
        return ((Integer) Emulator.field(GameCanvas.class, "menuIndex")).intValue();
    }

    @Test
    public void a_theLogoLeadsToTheLanguageChoiceAndOkLoadsTheChosenText() throws Exception {
        assertEquals(320, Main.mc.getWidth());
        assertEquals(240, Main.mc.getHeight());
        assertEquals(4, GameCanvas.phase);
        Emulator.waitFor(GameCanvas.class, "phase", Integer.valueOf(3));
        assertEquals(0, GameCanvas.screenState);
        // The chosen language is drawn red: "English" at y 160, "Espanol" at y 190.
        Emulator.tap(-2);
        assertTrue(Emulator.count(RED, 0, 182, 320, 16) > 0 && Emulator.count(RED, 0, 152, 320, 16) == 0);
        Emulator.tap(-1);
        assertTrue(Emulator.count(RED, 0, 152, 320, 16) > 0 && Emulator.count(RED, 0, 182, 320, 16) == 0);
        // The canvas starts with the Spanish text; English must be loaded by the choice.
        Emulator.tap(-6);
        assertEquals(1, GameCanvas.screenState);
        assertEquals("Play", GameCanvas.texts[15]);
        assertEquals("First Steps", ((String[][]) Emulator.field(Main.mc, "rowTexts"))[0][0]);
    }

    @Test
    public void b_okAtTheSoundPromptTurnsMusicOnWithTheSplashTrack() throws Exception {
        Emulator.tap(-6);
        assertEquals(2, GameCanvas.screenState);
        assertTrue(GameCanvas.musicOn);
        assertEquals(0, GameCanvas.soundPlayer.trackIndex);
    }

    @Test
    public void c_fireLeavesTheSplashForTheMenuWhereEachPressMovesOneItem() throws Exception {
        Emulator.tap(-5);
        assertEquals(3, GameCanvas.screenState);
        Thread.sleep(1500);
        assertEquals(0, menuIndex());
        Emulator.tap(-2);
        Emulator.tap(-2);
        assertEquals(2, menuIndex());
        // Item 2's label (rows 22 px apart from y 70) is the red one.
        assertTrue(Emulator.count(RED, 160, 114, 160, 16) > 0 && Emulator.count(RED, 160, 70, 160, 40) == 0);
        Emulator.tap(-1);
        assertEquals(1, menuIndex());
    }

    @Test
    public void d_helpPagesItsTextAndBackReturns() throws Exception {
        Emulator.openMenuItem(GameCanvas.class, 5);
        assertEquals(8, GameCanvas.screenState);
        assertTrue(GameCanvas.selectionList.pageCount > 1);
        Emulator.tap(-2);
        assertEquals(1, GameCanvas.selectionList.pageIndex);
        Emulator.tap(-1);
        assertEquals(0, GameCanvas.selectionList.pageIndex);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void e_aboutShowsTheVersionFromTheJad() throws Exception {
        Emulator.openMenuItem(GameCanvas.class, 6);
        assertEquals(9, GameCanvas.screenState);
        assertEquals("1.0.0", Main.main.getAppProperty("MIDlet-Version"));
        assertTrue(((String) Emulator.field(GameCanvas.selectionList, "text")).indexOf("VERSION: 1.0.0") >= 0);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void f_exitAsksFirstAndOkClosesTheGame() throws Exception {
        Emulator.openMenuItem(GameCanvas.class, 7);
        assertEquals(10, GameCanvas.screenState);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
        Emulator.openMenuItem(GameCanvas.class, 7);
        // Only pressed: the game may be gone before a release could reach it.
        Emulator.press(-6);
        assertTrue(Emulator.destroyed(Main.main));
        assertTrue(GameCanvas.exiting);
    }
}
