import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The record store "sw3": first run, a second start, and the menu screens that show or reset what it holds, in order. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedDataTest {
    static GameCanvas second;

    static String stored(String key) throws Exception {
        PreferenceStore store = new PreferenceStore();
        store.open("sw3");
        String value = PreferenceStore.get(key);
        store.close();
        return value;
    }

    @Test
    public void a_theFirstRunUnlocksOnlyLevel0AndASecondStartReadsTheStoreBack() throws Exception {
        byte[] firstRun = new byte[12];
        firstRun[0] = 1;
        assertArrayEquals(firstRun, GameCanvas.levelsUnlocked);
        PreferenceStore store = new PreferenceStore();
        store.open("sw3");
        assertArrayEquals(firstRun, store.getBytes("levelsInfo"));
        store.putBytes("levelsInfo", new byte[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        byte[] achievements = new byte[20];
        achievements[0] = 1;
        store.putBytes("Achievement", achievements);
        store.close();

        second = new GameCanvas();
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0}, GameCanvas.levelsUnlocked);
        assertArrayEquals(achievements, (byte[]) Emulator.field(second, "rowUnlocked"));
        Display.getDisplay(Main.main).setCurrent(second);
        new Thread(second).start();
        // Showing another screen hid the first canvas, and the paused state is shared: FIRE resumes.
        Thread.sleep(300);
        Emulator.tap(-5);
        Emulator.toMainMenu(GameCanvas.class);
        assertEquals(3, GameCanvas.screenState);
        assertFalse("BACK at the sound prompt leaves music off", GameCanvas.musicOn);
    }

    @Test
    public void b_achievementsShowTheStoredLockStateAndFireOpensARow() throws Exception {
        Emulator.openMenuItem(GameCanvas.class, 2);
        assertEquals(12, GameCanvas.screenState);
        // The gear of an unlocked row is drawn at x 240 in its 26-px row (the list starts at y 40).
        assertTrue(Emulator.count(0x909090, 240, 44, 24, 24) > 0);
        assertEquals(0, Emulator.count(0x909090, 240, 70, 24, 24));
        // The gear does not hide the row's points ("100", white, right-aligned at x 295).
        assertTrue(Emulator.count(0xFFFFFF, 260, 44, 40, 14) > 0);
        Emulator.tap(-2);
        assertEquals(1, ((Integer) Emulator.field(second, "cursorRow")).intValue());
        // The details view has a grey rule across y 120.
        Emulator.tap(-5);
        assertTrue(Emulator.count(0x666666, 20, 120, 280, 1) > 200);
        Emulator.tap(-7);
        assertEquals(0, Emulator.count(0x666666, 20, 120, 280, 1));
        assertEquals(12, GameCanvas.screenState);
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void c_scoresShowTheStoredBestInEitherLanguageAndPageByUpAndDown() throws Exception {
        // Level 0's best, saved while the text is Spanish, shows with the English text.
        Method loadText = GameCanvas.class.getDeclaredMethod("loadText", boolean.class);
        loadText.setAccessible(true);
        loadText.invoke(second, Boolean.FALSE);
        GameCanvas.saveLevelScore(250);
        loadText.invoke(second, Boolean.TRUE);
        Emulator.openMenuItem(GameCanvas.class, 3);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(250, ((int[]) Emulator.field(GameCanvas.class, "scores"))[0]);
        // 11 rows, 5 a page: pages 0 to 2.
        for (int i = 0; i < 3; i++) {
            Emulator.tap(-2);
        }
        assertEquals(2, ((Integer) Emulator.field(GameCanvas.class, "scrollPage")).intValue());
        Emulator.tap(-1);
        assertEquals(1, ((Integer) Emulator.field(GameCanvas.class, "scrollPage")).intValue());
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void d_optionsToggleTheSoundAndResetTheScoresOnlyOnASecondOk() throws Exception {
        Emulator.openMenuItem(GameCanvas.class, 4);
        assertEquals(7, GameCanvas.screenState);
        Emulator.tap(-5);
        assertTrue(GameCanvas.musicOn);
        assertEquals(0, GameCanvas.soundPlayer.trackIndex);
        // Off again: the English chosen at the start stays.
        Emulator.tap(-5);
        assertFalse(GameCanvas.musicOn);
        assertEquals("Play", GameCanvas.texts[15]);
        Emulator.tap(-2);
        Emulator.tap(-6);
        Emulator.tap(-7);
        assertEquals(7, GameCanvas.screenState);
        Emulator.tap(-6);
        assertEquals("250", stored("" + StringIds.scoreIds[0]));
        Emulator.tap(-6);
        assertEquals("0", stored("" + StringIds.scoreIds[0]));
        Emulator.tap(-7);
        assertEquals(3, GameCanvas.screenState);
    }
}
