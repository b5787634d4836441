import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the menu texts rest on: the bitmap font measures and wraps text, and a popup pages its lines. */
@RunWith(InEmulator.class)
public class TextBoxTest {
    public static final String MIDLET = "BlankMidlet";

    static BitmapFont font() throws Exception {
        return new BitmapFont(new DataInputStream("".getClass().getResourceAsStream("/res/small.ssf")));
    }

    @Test
    public void theFontMeasuresGlyphByGlyphAndWrapsAtSpacesNewlinesOrInsideAWord() throws Exception {
        BitmapFont font = font();
        int a = font.measure("a".toCharArray());
        int space = font.measure(" ".toCharArray());
        assertTrue(a > 0);
        assertEquals(2 * a + space, font.measure("a a".toCharArray()));
        // A character the font lacks advances like a space.
        assertEquals(space, font.measure("\u0001".toCharArray()));

        int width = font.measure("one two".toCharArray());
        short[][] lines = font.wrapText("one two three\nfour", width);
        assertArrayEquals(new short[][] {{0, 7}, {8, 13}, {14, 18}}, lines);
        // A word wider than the box is cut where it stops fitting.
        lines = font.wrapText("aaaa", 2 * a);
        assertArrayEquals(new short[][] {{0, 2}, {2, 4}}, lines);
    }

    @Test
    public void aPopupPagesItsLinesByTheBoxHeight() throws Exception {
        BitmapFont font = font();
        int line = font.getLineHeight() + font.getLineGap();
        // Ten lines, four to a page: pages of 4, 4 and 2.
        OptionList popup = new OptionList("1\n2\n3\n4\n5\n6\n7\n8\n9\n10", 280, 4 * line, font);
        assertEquals(3, popup.pageCount);
        // true: no move.
        assertTrue(popup.prevPage());
        assertEquals(0, popup.pageIndex);
        assertFalse(popup.nextPage());
        assertFalse(popup.nextPage());
        assertTrue(popup.nextPage());
        assertEquals(2, popup.pageIndex);
        assertFalse(popup.prevPage());
        assertEquals(1, popup.pageIndex);
    }
}
