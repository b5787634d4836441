import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The demo (main-menu item 1, level file 12): the boss fight as a user meets it, and its end. */
@RunWith(InEmulator.class)
public class BossDemoTest {
    @Test
    public void demoFightsTheBossWithTheLevelKeysAndItsEndShowsTheScoreTheAchievementAndSavesTheStatistics() throws Exception {
        // Language OK, sound prompt OK (music on), splash, then Demo.
        Emulator.waitFor(GameCanvas.class, "phase", Integer.valueOf(3));
        Emulator.tap(-6);
        Emulator.tap(-6);
        Emulator.tap(-5);
        Thread.sleep(1500);
        Emulator.tap(-2);
        Emulator.tap(-5);
        for (int i = 0; i < 150 && !(GameCanvas.screenState == 13 && Clock.active); i++) {
            Thread.sleep(100);
        }
        assertTrue("demo level playing", GameScene.autoPlay && GameCanvas.screenState == 13 && GameScene.state == 0);
        // Job 1: the boss, its 15 filled slots, boss.mid and the score top right.
        assertNotNull(GameScene.boss);
        assertTrue("the player's script started the boss", Clock.active);
        for (int i = 0; i < Clock.shots.length; i++) {
            assertEquals("slot " + i, 100, Clock.shots[i].state);
        }
        assertEquals("boss.mid", 4, GameCanvas.soundPlayer.trackIndex);
        int score = Clock.frameCount;
        Thread.sleep(500);
        assertTrue("the score counts frames", Clock.frameCount > score);
        assertTrue("red score top right", red(200, 5, 120, 25) > 20);
        // Clock's rule: past 2000 demo frames completeMode is set.
        Clock.frameCount = 1990;
        for (int i = 0; i < 30 && GameCanvas.completeMode == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, GameCanvas.completeMode);
        // Keys as in a level: DOWN walks the player (from row 3) into the guard's view.
        int row = GameCanvas.player.tileY;
        Emulator.press(-2);
        for (int i = 0; i < 60 && GameCanvas.player.tileY < row + 2; i++) {
            Thread.sleep(20);
        }
        Emulator.release(-2);
        assertEquals(row + 2, GameCanvas.player.tileY);
        for (int i = 0; i < 150 && GameScene.state != 7; i++) {
            Thread.sleep(100);
        }
        assertEquals("level failed", 7, GameScene.state);
        // Job 3: BACK shows the demo score, OK the achievement it earned, then the main menu.
        Emulator.tap(-7);
        assertEquals(Boolean.TRUE, Emulator.field(GameScene.class, "confirmPending"));
        assertTrue("score shown", Emulator.count(0xFFFFFF, 100, 100, 120, 40) > 20);
        Emulator.tap(-6);
        assertEquals("achievement notice", 12, GameScene.state);
        String[][] rows = (String[][]) Emulator.field(Main.mc, "rowTexts");
        assertEquals("row 14: completeMode", rows[14][1], Emulator.field(GameScene.class, "achievementName"));
        for (int i = 0; i < 4 && GameCanvas.screenState != 3; i++) {
            Emulator.tap(-6);
        }
        assertEquals("main menu", 3, GameCanvas.screenState);
        // The statistics were written to the store.
        GameCanvas.completeMode = 0;
        Main.mc.loadProgress();
        assertEquals(1, GameCanvas.completeMode);
    }

    private static int red(int x, int y, int width, int height) {
        BufferedImage image = Emulator.screen();
        int n = 0;
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                int rgb = image.getRGB(i, j);
                if ((rgb >> 16 & 0xFF) > 180 && (rgb >> 8 & 0xFF) < 110 && (rgb & 0xFF) < 110) {
                    n++;
                }
            }
        }
        return n;
    }
}
