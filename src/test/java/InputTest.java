/*
 * Checks the static key state: a press shows as newly held on the next update and as held until
 * released, a press and release within one frame still register once, and reset drops pending
 * keys.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InputTest {
    @Before
    public void clear() {
        // Input's state is static, so each test starts from a reset.
        Input.reset();
    }

    @Test
    public void aPressActsOnceButStaysHeldUntilReleased() {
        Input.press(-1);
        Input.update();
        assertTrue(Input.wasHeld(1));
        assertTrue(Input.isHeld(1));
        assertFalse(Input.isHeld(2));
        Input.update();
        assertFalse(Input.wasHeld(1));
        assertTrue(Input.isHeld(1));
        Input.release(-1);
        Input.update();
        assertFalse(Input.isHeld(1));
    }

    @Test
    public void aTapShorterThanAFrameStillCounts() {
        // Neither key had an update between its press and release, yet the next update still
        // reports it.
        Input.press(53);
        Input.release(53);
        Input.update();
        assertTrue(Input.wasHeld(262144));
        assertFalse(Input.anyHeld());
        Input.press(52);
        assertTrue(Input.anyHeld());
        Input.reset();
        Input.update();
        assertFalse(Input.isHeld(4) || Input.wasAnyHeld());
    }
}
