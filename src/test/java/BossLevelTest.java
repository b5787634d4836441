import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 11 through the cheat and level select: the boss's rules as Clock runs them (it follows the
 * player's row, jumps, fires its missile at the player's cell and marks the cells around it, and
 * loses health when the player walks into it while it is open), its HUD on the 320x240 screen, and
 * the level won.
 */
@RunWith(InEmulator.class)
public class BossLevelTest {
    @Test
    public void level11BossFollowsJumpsFiresAtThePlayersCellIsHurtWhenOpenAndTheLevelIsWon() throws Exception {
        Emulator.toMainMenu(GameCanvas.class);
        Emulator.tap(-5);
        Thread.sleep(1000);
        // Cheat 1 7 * * then '1' unlocks every level; DOWN to the last one.
        int[] keys = {49, 55, 42, 42, 49};
        for (int i = 0; i < keys.length; i++) {
            Emulator.tap(keys[i]);
        }
        for (int i = 0; i < 11; i++) {
            Emulator.tap(-2);
        }
        assertEquals(11, GameCanvas.levelIndex);
        Emulator.tap(-5);
        for (int i = 0; i < 150 && !(GameCanvas.screenState == 13 && Clock.active); i++) {
            Thread.sleep(100);
        }
        assertTrue("level 11 playing with the boss", !GameScene.autoPlay && GameScene.hudEnabled && Clock.active);
        Clock boss = GameScene.hud;
        Unit player = GameCanvas.player;
        int px = player.tileX;
        int py = player.tileY;

        // Follows the player's row one row per move (state 2 up), then jumps (8, 1, 5, 7, 0) and
        // fires (14, then 4 or 6, which with one-frame art end within the frame that launches).
        StringBuffer states = new StringBuffer();
        StringBuffer rows = new StringBuffer();
        int last = -1;
        int lastRow = boss.cellY;
        Missile missile = (Missile) Emulator.field(boss, "missile");
        int first = Integer.MIN_VALUE;
        int prev = 0;
        int aimX = 0;
        for (int i = 0; i < 4000 && !(missile.stepsLeft == -1 && first != Integer.MIN_VALUE); i++) {
            if (boss.state != last) {
                last = boss.state;
                states.append(' ').append(last);
            }
            if (boss.cellY != lastRow) {
                lastRow = boss.cellY;
                rows.append(' ').append(lastRow);
            }
            if (missile.stepsLeft > 0) {
                // Missile in flight: each step brings it closer to the player's pixel.
                aimX = player.offsetX + GameScene.mapOffsetX;
                if (first == Integer.MIN_VALUE) {
                    first = missile.posX;
                    prev = first;
                    assertEquals("aimed at the player's cell", px, missile.targetX);
                    assertEquals(py, missile.targetY);
                }
                assertTrue("closing in", Math.abs(aimX - missile.posX) <= Math.abs(aimX - prev));
                prev = missile.posX;
            }
            Thread.sleep(5);
        }
        assertEquals(" 9 8 7 6 5 4 3", rows.toString());
        String seen = states.toString();
        assertTrue(seen, seen.indexOf(" 2 8 1 5 7 0 14") >= 0);
        assertTrue("the missile flew", Math.abs(aimX - prev) < Math.abs(aimX - first)
                && Math.abs(aimX - prev) <= Math.abs(missile.stepX >> 10) + 2);
        // Impact: parked off screen, and the marks cover columns x+2..x-1 of rows y-1..y.
        assertEquals(-1000, missile.posX);
        int slot = 0;
        for (int x = px + 2; x > px - 2; x--) {
            for (int y = py - 1; y < py + 1; y++) {
                assertEquals("mark " + slot, x * 100 + y, Clock.shots[slot].tileX * 100 + Clock.shots[slot].tileY);
                slot++;
            }
        }

        // HUD inside 320x240: a full gauge shows its seven segments bottom-up inside the
        // cannonpower image, and the health bar is 100 px wide under the centred frame.
        Clock.charge = 6 * Clock.chargeStep;
        Thread.sleep(300);
        int[] colours = {5434025, 5433959, 7793234, 10480210, 13036114, 15394386, 15384658};
        for (int i = 0; i < colours.length; i++) {
            assertEquals("segment " + i, 40, Emulator.count(colours[i], 4, 184 - 5 * i, 10, 4));
        }
        assertEquals(200, Emulator.count(15073297, 110, 11, 100, 2));

        // A cannon hit (Unit: setState(9) on the boss's row) opens the boss: 9, 10, then 11.
        for (int i = 0; i < 200 && boss.state != 0 && boss.state != 8 && boss.state != 14; i++) {
            Thread.sleep(5);
        }
        boss.setState(9);
        for (int i = 0; i < 50 && boss.state != 11; i++) {
            Thread.sleep(50);
        }
        assertEquals(11, boss.state);
        // Walking up to it from the left on its row and pressing FIRE takes power from health.
        Emulator.press(-4);
        for (int i = 0; i < 200 && player.tileX < boss.cellX - 1; i++) {
            Thread.sleep(10);
        }
        Emulator.release(-4);
        Thread.sleep(300);
        assertEquals(boss.cellX - 1, player.tileX);
        assertEquals(boss.cellY, player.tileY);
        int health = Clock.health;
        Emulator.tap(-5);
        assertEquals(health - Clock.power, Clock.health);
        assertEquals("the player's delay mirrors the boss's health", Clock.health, player.delay);
        Thread.sleep(200);
        assertEquals("health bar", 2 * Clock.health, Emulator.count(15073297, 110, 11, 100, 2));

        // The goal at (16,1) wins the level.
        Emulator.press(-1);
        for (int i = 0; i < 200 && player.tileY > 1; i++) {
            Thread.sleep(10);
        }
        Emulator.release(-1);
        Emulator.press(-4);
        for (int i = 0; i < 200 && GameScene.state != 8; i++) {
            Thread.sleep(10);
        }
        Emulator.release(-4);
        assertEquals("level won", 8, GameScene.state);
    }
}
