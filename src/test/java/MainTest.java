import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MainTest {
    @Test
    public void mainStartsAndTheCanvasPaintsFramesPastTheLogo() throws Exception {
        assertEquals(320, Main.mc.getWidth());
        assertEquals(240, Main.mc.getHeight());
        for (int i = 0; i < 100 && GameCanvas.phase != 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, GameCanvas.phase);
        assertEquals(0, GameCanvas.screenState);
    }
}
