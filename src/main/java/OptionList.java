/*
 * Splits a text into pages for a bitmap font. The constructor wraps the text once to count lines,
 * and draw asks the font to draw pageSize lines starting at pageIndex * pageSize. nextPage and
 * prevPage move one page and return true only when already at the last or first page.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionList
{
    private BitmapFont font;
    private short[][] lines;
    public int width;
    private int scale = 1;
    private boolean dirty = false;
    public int pageCount;
    public int pageIndex;
    private int pageSize;
    private int height;
    private String text;

    public OptionList(String text, int width, int height, BitmapFont font)
    {
        this.font = font;
        this.text = text;
        this.width = width;
        this.height = height;
        this.lines = this.font.wrapText(this.text, this.width);
        // height must be at least lineHeight + lineGap, or pageSize is 0 and this divides by
        // zero.
        this.pageSize = this.height / (this.font.getLineHeight() + this.font.getLineGap());
        // pageCount rounds up: 23 lines at 5 per page give 4 full pages plus 1.
        this.pageCount = this.lines.length / this.pageSize;
        if (this.lines.length % this.pageSize != 0)
        {
            this.pageCount++;
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        this.font.drawText(g, this.text, x, y, this.width, this.height, anchor, this.pageIndex * this.pageSize, this.pageSize);
    }

    public final boolean nextPage()
    {
        if (this.pageIndex < this.pageCount - 1)
        {
            this.pageIndex++;
            return false;
        }
        return true;
    }

    public final boolean prevPage()
    {
        if (this.pageIndex > 0)
        {
            this.pageIndex--;
            return false;
        }
        return true;
    }
}
