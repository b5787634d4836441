import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 11 through the cheat and level select: the boss's rules as Clock runs them (it follows the
 * player's row, jumps, fires its missile at the player's cell and marks the cells around it, is
 * opened by the cannon's shot along its row and loses health when the player walks into it while
 * it is open), its HUD on the 320x240 screen, and the level won.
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
        assertTrue("level 11 playing with the boss", !GameScene.autoPlay && GameScene.hasBoss && Clock.active);
        Clock boss = GameScene.boss;
        Unit player = GameCanvas.player;
        // The cannon (unit 3, kind 26) at (14,3); two steps right put the player beside it at
        // (13,3), the one cell near the boss that its landing marks leave out.
        Unit cannon = GameScene.units[3];
        assertEquals(26, cannon.state);
        assertEquals(14 * 100 + 3, cannon.tileX * 100 + cannon.tileY);
        walk(player, -4, 13, 3);
        int px = player.tileX;
        int py = player.tileY;
        // A blocked (50) tile under the player: its cell still takes a mark.
        GameCanvas.stage.tileIdGrid[py][px] = 50;

        // Follows the player's row one row per move (state 2 up), then jumps (8, 1, 5, 7, 0) and
        // fires (14, then 4 or 6, which with one-frame art end within the frame that launches).
        StringBuffer states = new StringBuffer();
        StringBuffer rows = new StringBuffer();
        int last = -1;
        int lastRow = 10;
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
        GameCanvas.stage.tileIdGrid[py][px] = 0;
        // The mark on the player's cell hits it on its frame 1 (command 9); the cheat's GOD mode
        // (its last '*') refuses the fatal action, so the player stays.
        boolean hit = false;
        for (int i = 0; i < 100 && !hit; i++) {
            hit = player.queueTop >= 0;
            Thread.sleep(5);
        }
        assertTrue("the mark hit the player", hit);
        assertTrue(!player.hidden && GameScene.state == 0);

        // HUD inside 320x240: a full gauge shows its seven segments bottom-up inside the
        // cannonpower image, and the health bar is 100 px wide under the centred frame.
        Clock.charge = 6 * Clock.chargeStep;
        Thread.sleep(300);
        int[] colours = {5434025, 5433959, 7793234, 10480210, 13036114, 15394386, 15384658};
        for (int i = 0; i < colours.length; i++) {
            assertEquals("segment " + i, 40, Emulator.count(colours[i], 4, 184 - 5 * i, 10, 4));
        }
        assertEquals(200, Emulator.count(15073297, 110, 11, 100, 2));

        // FIRE at the cannon with a full gauge: its shot, seven frames on, opens the boss on the
        // cannon's row if the boss is then in state 0, 8 or 14: 9, 10, then 11.
        for (int i = 0; i < 400 && !(boss.state == 0 && ((Integer) Emulator.field(Clock.class, "timer")).intValue() >= 15); i++) {
            Thread.sleep(5);
        }
        Emulator.tap(-5);
        assertTrue("the gauge is spent", Clock.charge < Clock.chargeStep);
        StringBuffer opened = new StringBuffer();
        last = -1;
        for (int i = 0; i < 600 && boss.state != 11; i++) {
            if (boss.state != last) {
                last = boss.state;
                opened.append(' ').append(last);
            }
            Thread.sleep(5);
        }
        assertTrue(opened.toString(), opened.toString().endsWith(" 9 10") && boss.state == 11);
        // Around the cannon to the boss's left on its row, then FIRE takes power from health.
        walk(player, -1, 13, 2);
        walk(player, -4, 15, 2);
        walk(player, -2, 15, 3);
        assertEquals(boss.cellX - 1, player.tileX);
        assertEquals(boss.cellY, player.tileY);
        int health = Clock.health;
        Emulator.tap(-5);
        assertEquals(health - Clock.power, Clock.health);
        assertEquals("the player's delay mirrors the boss's health", Clock.health, player.delay);
        Thread.sleep(200);
        assertEquals("health bar", 2 * Clock.health, Emulator.count(15073297, 110, 11, 100, 2));

        // The goal at (16,1) wins the level.
        walk(player, -1, 15, 1);
        Emulator.press(-4);
        for (int i = 0; i < 200 && GameScene.state != 8; i++) {
            Thread.sleep(10);
        }
        Emulator.release(-4);
        assertEquals("level won", 8, GameScene.state);
    }

    /** Holds the arrow until the player stands whole on the tile (four sub-cells a tile), then lets go. */
    private static void walk(Unit player, int key, int x, int y) throws Exception {
        Emulator.press(key);
        for (int i = 0; i < 400 && !(player.pixelX == x << 2 && player.pixelY == y << 2); i++) {
            Thread.sleep(5);
        }
        Emulator.release(key);
        Thread.sleep(200);
        assertEquals(x * 100 + y, player.tileX * 100 + player.tileY);
    }
}
