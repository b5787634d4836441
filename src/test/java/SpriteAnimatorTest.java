/*
 * Drives one SpriteAnimator through a two-frame animation in the emulator runner and checks after
 * each drawFrame call which frame is current. It also checks that true comes back only on the call
 * that wraps to frame 0, and that the static paused flag, shared by every animator, stops this.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SpriteAnimatorTest {
    public static final String MIDLET = "BlankMidlet";

    @Test
    public void framesAdvanceByTheirTickCountsAndTheEndIsReported() {
        // two-frames.dat: one animation, frame 0 for 2 ticks, then frame 1 for 1 tick.
        Image image = Image.createImage(8, 4);
        Graphics g = Image.createImage(16, 16).getGraphics();
        SpriteAnimator animator = new SpriteAnimator("/two-frames.dat", image, "test");
        assertEquals(false, animator.drawFrame(g, 0, 0));
        assertEquals(0, animator.frameIndex);
        // Frame 0's second tick is used up here, so the index moves to 1.
        assertEquals(false, animator.drawFrame(g, 0, 0));
        assertEquals(1, animator.frameIndex);
        // Frame 1 lasts one tick, so this call wraps to frame 0 and reports the end.
        assertEquals(true, animator.drawFrame(g, 0, 0));
        assertEquals(0, animator.frameIndex);
        SpriteAnimator.paused = true;
        assertEquals(false, animator.drawFrame(g, 0, 0));
        // This is cleared before the next assert, so a failure there cannot leave the shared flag
        // set.
        SpriteAnimator.paused = false;
        assertEquals(0, animator.frameIndex);
    }
}
