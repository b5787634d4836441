/*
 * Holds one missile flight. Clock's render calls launch with pixel start and aim points. The
 * boss's update then moves posX and posY by the fixed-point steps and marks cells when stepsLeft
 * reaches 0. draw only paints the frame at the current position.
 */
import javax.microedition.lcdui.Graphics;

public final class Missile
{
    private SpriteAnimator sprite = null;
    
    public int posX = -1000;
    public int posY = -1000;
    public int stepX = 0x10;
    public int stepY = 0x10;
    public int targetX = 0;
    public int targetY = 0;
    /**
     * -1 means no flight, which is the condition render checks before launching.
     */
    public int stepsLeft = -1;
    public Clock boss = null;
    
    public Missile(final GameScene level, final Clock boss)
    {
        this.sprite = new SpriteAnimator("/res/missile.dat", GameScene.loadCachedImage("/res/finalBoss.png"), "/res/finalBoss.png");
        this.boss = boss;
    }
    
    /**
     * The step aims at targetX/targetY in pixels; the fields keep cellX/cellY, the impact cell.
     */
    public final void launch(int startX, int startY, int targetX, int targetY, int cellX, int cellY)
    {
        final int fractionBits = 10;
        final int steps = 6;
        this.stepsLeft = steps;
        this.posX = startX;
        this.posY = startY;
        this.targetX = cellX;
        this.targetY = cellY;
        // Steps are 10-bit fixed point over 6 ticks: from x 100 to 160, (60 << 10) / 6 = 10240,
        // which is 10 px per tick.
        this.stepX = ((targetX - startX << fractionBits) / steps);
        this.stepY = ((targetY - startY << fractionBits) / steps);
    }
    
    public final void draw(Graphics g)
    {
        this.sprite.drawFrame(g, this.posX, this.posY);
    }
}
