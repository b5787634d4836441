import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font read from a /res/*.ssf file (white.ssf, red.ssf, small.ssf). The colour is baked
 * into the glyph image.
 *
 * File layout (big-endian, as read by the constructor):
 * <pre>
 * u8  firstChar, u8 lastChar          characters covered (32..255: Latin-1)
 * u8  cellW, u8 cellH                 glyph cell in the image; cellH is the line height
 * u8  columns                         glyph cells per image row
 * u8  lineGap                         extra pixels between lines
 * u8  charGap                         extra pixels after each glyph
 * u8  advance[lastChar-firstChar+1]   width of each glyph; 0 = no glyph
 * int pngLength, byte png[pngLength]  the glyph grid, transparent background
 * </pre>
 * Glyph i = c - firstChar sits at ((i % columns) * cellW, (i / columns) * cellH). A character
 * outside the range or with no glyph draws nothing and advances like a space.
 *
 * The font keeps its own clip (setClip), which replaces the Graphics clip while drawing (the
 * Graphics clip is put back after). It stays until it is set again; the callers set it back to
 * the full screen.
 */
public class BitmapFont {
    private int firstChar;
    private int lastChar;
    private int cellW;
    private int cellH;
    private int columns;
    private int lineGap;
    private int charGap;
    private byte[] advances;
    private Image glyphs;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    public BitmapFont(DataInputStream in) throws IOException {
        firstChar = in.readUnsignedByte();
        lastChar = in.readUnsignedByte();
        cellW = in.readUnsignedByte();
        cellH = in.readUnsignedByte();
        columns = in.readUnsignedByte();
        lineGap = in.readUnsignedByte();
        charGap = in.readUnsignedByte();
        advances = new byte[lastChar - firstChar + 1];
        in.readFully(advances);
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        glyphs = Image.createImage(png, 0, png.length);
        clipWidth = 320;
        clipHeight = 240;
    }

    public int getLineHeight() {
        return cellH;
    }

    public int getLineGap() {
        return lineGap;
    }

    /** Sets the font's clip rectangle. */
    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    private int advance(char c) {
        int w = 0;
        if (c >= firstChar && c <= lastChar) {
            w = advances[c - firstChar] & 0xFF;
        }
        if (w == 0) {
            w = advances[' ' - firstChar] & 0xFF;
        }
        return w + charGap;
    }

    /** Width in pixels of the characters, drawn on one line. */
    public int measure(char[] chars) {
        return measure(new String(chars), 0, chars.length);
    }

    private int measure(String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += advance(s.charAt(i));
        }
        return width;
    }

    /**
     * Splits the text into lines no wider than width: at '\n', else at the last space that fits,
     * else inside a word. Each entry is {start, end} of one line in s (end exclusive).
     */
    public short[][] wrapText(String s, int width) {
        Vector lines = new Vector();
        int n = s.length();
        int lineStart = 0;
        int lastSpace = -1;
        int lineWidth = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            int w = advance(c);
            boolean full = lineWidth + w > width && i > lineStart;
            // A newline, or a space that would overflow, ends the line and is dropped.
            if (c == '\n' || full && c == ' ') {
                lines.addElement(new short[]{(short) lineStart, (short) i});
                lineStart = i + 1;
                lastSpace = -1;
                lineWidth = 0;
                continue;
            }
            if (full) {
                if (lastSpace > lineStart) {
                    lines.addElement(new short[]{(short) lineStart, (short) lastSpace});
                    lineStart = lastSpace + 1;
                } else {
                    lines.addElement(new short[]{(short) lineStart, (short) i});
                    lineStart = i;
                }
                lastSpace = -1;
                lineWidth = measure(s, lineStart, i);
            }
            if (c == ' ') {
                lastSpace = i;
            }
            lineWidth += w;
        }
        lines.addElement(new short[]{(short) lineStart, (short) n});
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws lines first .. first+count-1. Horizontally each line is placed in the box x .. x+width
     * (LEFT, HCENTER, RIGHT); vertically the block is placed in y .. y+height (TOP, VCENTER,
     * BOTTOM). A width or height of 0 makes that side anchor on the point, as in Graphics.
     */
    private void drawLines(Graphics g, String s, short[][] lines, int first, int count, int x, int y, int width, int height, int anchor) {
        int end = Math.min(first + count, lines.length);
        if (first >= end) {
            return;
        }
        int pitch = cellH + lineGap;
        int blockHeight = (end - first) * pitch - lineGap;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (height - blockHeight) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y + height - blockHeight;
        }
        int gx = g.getClipX();
        int gy = g.getClipY();
        int gw = g.getClipWidth();
        int gh = g.getClipHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int line = first; line < end; line++) {
            int start = lines[line][0];
            int stop = lines[line][1];
            int lineWidth = measure(s, start, stop);
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX = x + (width - lineWidth) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX = x + width - lineWidth;
            }
            int penY = top + (line - first) * pitch;
            for (int i = start; i < stop; i++) {
                char c = s.charAt(i);
                if (c >= firstChar && c <= lastChar) {
                    int index = c - firstChar;
                    int w = advances[index] & 0xFF;
                    if (w > 0) {
                        g.drawRegion(glyphs, (index % columns) * cellW, (index / columns) * cellH, w, cellH, 0, penX, penY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                penX += advance(c);
            }
        }
        g.setClip(gx, gy, gw, gh);
    }

    /** Draws s anchored at the point (x, y); '\n' starts a new line. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        short[][] lines = wrapText(s, Integer.MAX_VALUE / 2);
        drawLines(g, s, lines, 0, lines.length, x, y, 0, 0, anchor);
    }

    /** Draws s wrapped at width, anchored in the box (x, y, width, height). */
    public void drawWrapped(Graphics g, String s, int x, int y, int width, int height, int anchor) {
        short[][] lines = wrapText(s, width);
        drawLines(g, s, lines, 0, lines.length, x, y, width, height, anchor);
    }

    /**
     * One page of a popup (OptionList): lines first .. first+count-1 of wrapText(s, width). The
     * lines are placed across the box x .. x+width, and the page is anchored vertically on y
     * (height only sets the page size in OptionList).
     */
    public void drawText(Graphics g, String s, int x, int y, int width, int height, int anchor, int first, int count) {
        drawLines(g, s, wrapText(s, width), first, count, x, y, width, 0, anchor);
    }
}
