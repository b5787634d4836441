import javax.microedition.lcdui.Graphics;

public final class OptionList
{
    private BitmapFont source;
    private short[][] tiles;
    public int layer;
    private int scale = 1;
    private boolean dirty = false;
    public int pageCount;
    public int pageIndex;
    private int pageSize;
    private int viewWidth;
    private String path;

    public OptionList(String path, int layer, int viewWidth, BitmapFont source)
    {
        this.source = source;
        this.path = path;
        this.layer = layer;
        this.viewWidth = viewWidth;
        this.tiles = this.source.wrapText(this.path, this.layer);
        // viewWidth must be at least lineHeight + lineGap, or pageSize is 0 and this divides by
        // zero.
        this.pageSize = this.viewWidth / (this.source.getLineHeight() + this.source.getLineGap());
        // Rounds up: 10 lines at 4 per page give 3 pages.
        this.pageCount = this.tiles.length / this.pageSize;
        if (this.tiles.length % this.pageSize != 0)
        {
            this.pageCount++;
        }
    }

    public final void draw(Graphics g, int x, int y, int anchor)
    {
        this.source.drawText(g, this.path, x, y, this.layer, this.viewWidth, anchor, this.pageIndex * this.pageSize, this.pageSize);
    }

    /**
     * True means no move: already on the last page, or there are no lines at all.
     */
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
