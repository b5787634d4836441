/*
 * Runs the final boss on the tile map. Each tick, update advances a numbered state machine. render
 * draws the sprite for the current state and starts missiles. setState loads most states' timers
 * and holds attacks back while actionCooldown is positive. The boss follows the player's row one
 * cell at a time, then alternates a jump slam and a ranged missile. The landing, the missile
 * impact and the state-15 sweep each mark cells by filling the shared static shots array from
 * index 0. Tuning values, health and charge are static, so every instance shares them until reset
 * restores them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Clock
{
    private GameScene level = null;
    private SpriteAnimator bossSprite = null;
    private Missile missile = null;
    public SpriteAnimator shadowSprite = null;
    /**
     * Shared marker slots, filled from index 0 by each marking pass. The landing fills at most 14,
     * the sweep at most 14 and a missile impact at most 8, so 15 slots are enough. setState(15)
     * hides them all.
     */
    public static Unit[] shots = new Unit[15];
    /**
     * update does nothing until this is true, and reset clears it.
     */
    public static boolean active = false;
    private int pixelX = 0;
    public int pixelY = 0;
    /**
     * Written by render each frame as the position plus map offset and view offset; -1 until the
     * first render.
     */
    public int screenX = -1;
    public int screenY = -1;
    public int cellX = 0;
    public int cellY = 0;
    /**
     * Pixel displacement added to the drawn position during the jump (states 1 and 7), states 9 to
     * 12 and the state-15 drift; cellX and cellY are not changed by it.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    int state = 0;
    /**
     * Extra vertical draw offset built up by the jump in state 1 and wound back in state 7.
     */
    private static int jumpOffset = 0;
    /**
     * Tick countdown for the current state; update makes a new chase or attack decision whenever
     * it is at or below zero.
     */
    private static int timer = 0;
    /**
     * Alternates the ranged attack between states 4 and 6.
     */
    private static boolean phaseFlip = false;
    /**
     * Chooses the next attack when the boss is level with the player: 0 jumps, 1 aims a missile, 2
     * is cleared back to 0.
     */
    private static int attackCount = 0;
    private static int moveSpeedX = 2;
    private static int moveSpeedY = 1;
    private static int cooldown = 90;
    private static int reloadTime = 50;
    /**
     * Counts down once per update and once per setState call. While it is positive, requests for
     * states 8 and 14 become idle state 0. Starting an attack reloads it from reloadTime.
     */
    private static int actionCooldown = 50;
    public static int health = 100;
    public static int power = 5;
    private static int moveDx = 10;
    private static int moveDy = 5;
    private static int phaseDelay = 10;
    private static int delayTimer = 10;
    /**
     * Grows by one per update up to 6 * chargeStep; drawCannonPower shows charge / chargeStep + 1
     * segments.
     */
    public static int charge = 0;
    public static int chargeStep = 40;
    private static Image fireImage = null;
    private static Image powerImage = null;
    private static Image hpImage = null;
    /**
     * Counts auto-play ticks and drives the difficulty steps in update.
     */
    public static int frameCount = 0;
    private int targetX = 0;
    private int targetY = 0;
    private int shotX = 0;
    private int shotY = 0;
    private int shotOffsetX = 0;
    private int shotOffsetY = 0;
    /**
     * How many columns left of cellX the state-15 sweep has reached; cleared when the sweep ends.
     */
    private int sweepIndex = 0;


    /**
     * Must run while bossSprite and shadowSprite are still set, because it releases their images
     * before nulling them. It restores the static tuning to the values written here, and cooldown,
     * power, phaseDelay and delayTimer differ from the field initialisers. It leaves shots as a
     * new array of null slots, which need Unit objects before any marking pass dereferences them.
     */
    public final void reset()
    {
        this.pixelX = 0;
        this.pixelY = 0;
        this.screenX = -1;
        this.screenY = -1;
        this.cellX = 0;
        this.cellY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.targetX = 0;
        this.targetY = 0;
        this.shotX = 0;
        this.shotY = 0;
        this.level = null;
        this.bossSprite.releaseImage();
        GameScene.clearCachedImage(this.bossSprite.name);
        this.bossSprite = null;
        this.missile = null;
        this.shadowSprite.releaseImage();
        GameScene.clearCachedImage(this.shadowSprite.name);
        this.shadowSprite = null;
        shots = new Unit[15];
        this.state = 0;
        jumpOffset = 0;
        timer = 0;
        phaseFlip = false;
        attackCount = 0;
        moveSpeedX = 2;
        moveSpeedY = 1;
        cooldown = 60;
        reloadTime = 50;
        actionCooldown = 50;
        health = 100;
        power = 10;
        moveDx = 10;
        moveDy = 5;
        phaseDelay = 20;
        delayTimer = 20;
        charge = 0;
        chargeStep = 40;
        fireImage = null;
        powerImage = null;
        hpImage = null;
        active = false;
        fireImage = GameScene.clearCachedImage("/res/fire_state.png");
        powerImage = GameScene.clearCachedImage("/res/cannonpower.png");
        hpImage = GameScene.clearCachedImage("/res/bosshp.png");
    }
    
    /**
     * Places the boss at cell (16, 10) and converts that cell to the pixel position that movement
     * then shifts by whole speeds. The missile gets this boss so that its impact marking can reach
     * isWalkable and the level.
     */
    public Clock(final GameScene level)
    {
        this.level = level;
        this.bossSprite = new SpriteAnimator("/res/finalBoss.dat", GameScene.loadCachedImage("/res/finalBoss.png"), "/res/finalBoss.png");
        this.shadowSprite = new SpriteAnimator("/res/bossShadow.dat", GameScene.loadCachedImage("/res/bossShadow.png"), "/res/bossShadow.png");
        this.missile = new Missile(this.level, this);
        this.cellX = 16;
        this.cellY = 10;
        if(GameScene.autoPlay)
        {
            this.cellX = 16;
            this.cellY = 10;
        }
        this.pixelX = this.level.tileToScreenX(this.cellX, this.cellY);
        this.pixelY = this.level.tileToScreenY(this.cellX, this.cellY);
        fireImage = GameScene.loadCachedImage("/res/fire_state.png");
        powerImage = GameScene.loadCachedImage("/res/cannonpower.png");
        hpImage = GameScene.loadCachedImage("/res/bosshp.png");
    }
    
    /**
     * Draws four bars of width health, each starting lower and all ending at row 17, over one
     * another, so the lower rows show the later colours. At health 100 the bars are 100 px wide.
     */
    public static void drawBossHealth(final Graphics graphics)
    {
        // Anchor 17 is HCENTER | TOP, so the image starts at (320 - width) / 2; the bars start 11
        // px inside it.
        graphics.drawImage(hpImage, 160, 5, 17);
        graphics.setColor(15073297);
        graphics.fillRect(0 + (320 - hpImage.getWidth() >> 1) + 11, 11, health, 7);
        graphics.setColor(15885965);
        graphics.fillRect(0 + (320 - hpImage.getWidth() >> 1) + 11, 13, health, 5);
        graphics.setColor(15963824);
        graphics.fillRect(0 + (320 - hpImage.getWidth() >> 1) + 11, 14, health, 4);
        graphics.setColor(9175114);
        graphics.fillRect(0 + (320 - hpImage.getWidth() >> 1) + 11, 15, health, 3);
    }
    
    /**
     * Anchor 36 is BOTTOM | LEFT, so the frame image sits above y 213 and the first segment is at
     * 213 - 29 = 184. With chargeStep 40 and charge 100, 100 / 40 = 2 selects case 4. That case
     * falls through to case 6 and draws three segments at y 184, 179 and 174. A quotient outside 0
     * to 6 reaches default and draws none.
     */
    public static void drawCannonPower(final Graphics graphics)
    {
        int barY = 213;
        graphics.drawImage(powerImage, 1, 213, 36);
        barY -= 29;
        // each case falls through so the gauge fills from the bottom up
        switch (6 - charge / chargeStep)
        {
            case 0:
            {
                graphics.setColor(5434025);
                graphics.fillRect(4, 184, 10, 4);
                barY -= 5;
            }
            case 1:
            {
                graphics.setColor(5433959);
                graphics.fillRect(4, barY, 10, 4);
                barY -= 5;
            }
            case 2:
            {
                graphics.setColor(7793234);
                graphics.fillRect(4, barY, 10, 4);
                barY -= 5;
            }
            case 3:
            {
                graphics.setColor(10480210);
                graphics.fillRect(4, barY, 10, 4);
                barY -= 5;
            }
            case 4:
            {
                graphics.setColor(13036114);
                graphics.fillRect(4, barY, 10, 4);
                barY -= 5;
            }
            case 5:
            {
                graphics.setColor(15394386);
                graphics.fillRect(4, barY, 10, 4);
                barY -= 5;
            }
            case 6:
            {
                graphics.setColor(15384658);
                graphics.fillRect(4, barY, 10, 4);
                break;
            }
            default:
            {
                break;
            }
        }
    }
    
    public final void render(final Graphics graphics)
    {
        // The origin is the tile's screen point moved half a tile left and three tiles up; every
        // draw below adds its own fixed offsets to it.
        final int originX = this.pixelX + GameScene.mapOffsetX - (this.level.tileWidth >> 1);
        final int originY = this.pixelY + GameScene.mapOffsetY - this.level.tileHeight * 3;
        // screenX and screenY include the view offsets, which the sprite drawing here does not
        // use.
        this.screenX = this.pixelX + GameScene.mapOffsetX + this.level.viewOffsetX;
        this.screenY = this.pixelY + GameScene.mapOffsetY - this.level.viewOffsetY;
        // State 15 is left out here because its case below sets animation 1 instead.
        if (this.state != 15)
        {
            this.bossSprite.setAnimation(this.state);
        }
        switch (this.state)
        {
            case 4:
            case 6:
            {
                this.bossSprite.updateFrameRect();
                // A missile is launched only while the current frame has a non-empty rectangle and
                // no missile is in flight (stepsLeft below zero). The aim point was stored
                // together with the map offset at aiming time. Adding the current offset minus
                // that stored offset follows any scrolling since then: aimed at shotX 200 with
                // offset 40 and now at offset 30, the target becomes 190.
                if (this.bossSprite.frameWidth != 0 && this.bossSprite.frameHeight != 0 && this.missile.stepsLeft < 0)
                {
                    this.missile.launch(originX + this.bossSprite.frameX, originY + this.bossSprite.frameY, this.shotX + (GameScene.mapOffsetX - this.shotOffsetX), this.shotY + (GameScene.mapOffsetY - this.shotOffsetY), this.targetX, this.targetY);
                }
                // States 4 and 6 end here, when drawFrame returns true, and not through their
                // timer; the return skips the shared draw at the end.
                if (this.bossSprite.drawFrame(graphics, originX + 0x20 + this.offsetX, originY - 8 + this.offsetY))
                {
                    this.setState(0);
                }
                this.missile.draw(graphics);
                return;
            }
            case 5:
            {
                if (this.bossSprite.drawFrame(graphics, originX + 0x20 + this.offsetX, originY - 8 + this.offsetY + jumpOffset))
                {
                    // The landing marks cells around a centre three columns left of the boss. The
                    // 14 offset pairs never include (0, 0), so the centre cell itself stays
                    // unmarked.
                    final int centerX = this.cellX - 3;
                    final int centerY = this.cellY;
                    int markX = 0;
                    int markY = 0;
                    int shotIndex = 0;
                    for (int i = 0; i < neighborOffsets.length >> 1; ++i)
                    {
                        markX = centerX + neighborOffsets[i << 1];
                        markY = centerY + neighborOffsets[(i << 1) + 1];
                        if (this.isWalkable(markX, markY))
                        {
                            shots[shotIndex].hidden = false;
                            shots[shotIndex].tileX = markX;
                            shots[shotIndex].tileY = markY;
                            shots[shotIndex].offsetX = this.level.tileToScreenX(shots[shotIndex].tileX, shots[shotIndex].tileY);
                            // The added and subtracted half tiles cancel, so offsetY equals the
                            // tile's screen Y.
                            shots[shotIndex].offsetY = this.level.tileToScreenY(shots[shotIndex].tileX, shots[shotIndex].tileY) + (this.level.tileHeight >> 1) - (this.level.tileHeight >> 1);
                            ++shotIndex;
                        }
                    }
                    // The player is sent command 9 only when it is right of the centre column and
                    // fewer than 3 rows from it.
                    if (GameCanvas.player.tileX > centerX && Math.abs(GameCanvas.player.tileY - centerY) < 3)
                    {
                        GameCanvas.player.queueCommand(9, 1);
                    }
                }
                return;
            }
            case 11:
            {
                // The fire image is drawn only on even timer values, so it flickers every other
                // tick while health remains; the break leads on to the shared draw.
                if (timer % 2 == 0 && health > 0)
                {
                    graphics.drawImage(fireImage, originX + 0x20 + this.offsetX - 15, originY - 16 + this.offsetY + jumpOffset - 55, 20);
                }
                break;
            }
            case 13:
            {
                // In state 13, a true result from drawFrame moves on to state 11 only while the
                // boss still has health.
                if (this.bossSprite.drawFrame(graphics, originX + 0x20 + this.offsetX, originY - 8 + this.offsetY + jumpOffset) && health > 0)
                {
                    this.setState(11);
                }
                if (timer % 2 == 0 && health > 0)
                {
                    graphics.drawImage(fireImage, originX + 0x20 + this.offsetX - 15, originY - 16 + this.offsetY + jumpOffset - 55, 20);
                }
                return;
            }
            case 15:
            {
                this.bossSprite.setAnimation(1);
                break;
            }
        }
        // States without an early return are drawn 16 px up, against 8 px in the attack states
        // above.
        this.bossSprite.drawFrame(graphics, originX + 0x20 + this.offsetX, originY - 16 + this.offsetY + jumpOffset);
        this.missile.draw(graphics);
    }
    
    /**
     * Each tick runs auto-play escalation, charge, cooldown, a chase or attack decision once timer
     * has run out, the step for the current state, and then the missile. It returns early while
     * inactive or after health reaches zero, which also freezes the missile.
     */
    public final void update()
    {
        if (!active)
        {
            return;
        }
        if(health <= 0)
            return;
        // In auto-play, speeds double at ticks 200 and 600 (2,1 to 4,2 to 8,4) and reloadTime
        // halves at 400, 800 and 1000 (50 to 25, 12 and 6). Past tick 2000 the game is marked
        // complete.
        if(GameScene.autoPlay)
        {
            if(++frameCount > 2000)
            {
                GameCanvas.completeMode = 1;
            }
            switch (frameCount)
            {
                default:
                    break;
                case 200:
                    moveSpeedX <<= 1;
                    moveSpeedY <<= 1;
                    break;
                case 400:
                    reloadTime >>= 1;
                    break;
                case 600:
                    moveSpeedX <<= 1;
                    moveSpeedY <<= 1;
                    break;
                case 800:
                    reloadTime >>= 1;
                    break;
                case 1000:
                    reloadTime >>= 1;
                    break;

            }
        }

        // Stops at 6 * chargeStep, where the gauge shows all seven segments.
        if(charge / chargeStep < 6)
        {
            charge++;
        }

        actionCooldown--;

        if (timer <= 0)
        {
            // The boss only changes rows. A step lasts 8 / moveSpeedY or 16 / moveSpeedX ticks, so
            // it covers 16 px across and 8 px vertically at any speed: 8 ticks at speeds 2,1 and 2
            // ticks at 8,4. The timer is assigned after setState because setState leaves it alone
            // for states 2 and 3.
            if (this.cellY > GameCanvas.player.tileY)
            {
                this.setState(2);
                timer = 8 / moveSpeedY;
            }
            else if (this.cellY < GameCanvas.player.tileY)
            {
                this.setState(3);
                timer = 16 / moveSpeedX;
            }
            else
            {
                // Level with the player's row: the column is set back to 16 and an attack is
                // chosen.
                this.cellX = 16;
                if(GameScene.autoPlay)
                    this.cellX = 16;
                if(GameScene.autoPlay)
                {
                    this.setState(14);
                    this.targetX = GameCanvas.player.tileX;
                    this.targetY = GameCanvas.player.tileY;
                    this.shotX = GameCanvas.player.offsetX + GameScene.mapOffsetX;
                    this.shotY = GameCanvas.player.offsetY + GameScene.mapOffsetY - 16;
                    this.shotOffsetX = GameScene.mapOffsetX;
                    this.shotOffsetY = GameScene.mapOffsetY;
                    // After 1000 auto-play ticks, each level-row decision also raises
                    // GameScene.viewHeight by 10.
                    if(frameCount > 1000)
                        GameScene.viewHeight += 10;
                }
                else
                switch (attackCount)
                {
                    case 0:
                        this.setState(8);
                        break;
                    case 1:
                        this.setState(14);
                        this.targetX = GameCanvas.player.tileX;
                        this.targetY = GameCanvas.player.tileY;
                        this.shotX = GameCanvas.player.offsetX + GameScene.mapOffsetX;
                        this.shotY = GameCanvas.player.offsetY + GameScene.mapOffsetY - 16;
                        this.shotOffsetX = GameScene.mapOffsetX;
                        this.shotOffsetY = GameScene.mapOffsetY;
                        break;
                }
                // At count 2 the switch picks nothing, so the count clears. The current state
                // keeps counting timer below zero, so the next tick restarts the cycle with the
                // jump.
                if(attackCount == 2)
                    attackCount =0;
            }
        }
        
switch (this.state)
{
default: {
    break;
            }
            // Each tick shifts the drawing 8 px left and 4 px down. Whenever all markers are
            // hidden, the next column to the left is marked over rows cellY - 7 to cellY + 6, at
            // most 14 cells. Over the 48-tick timer the drift totals 384 px left and 192 px down
            // before the offsets are cleared.
            case 15: {
                this.shadowSprite.setAnimation(1);
                timer--;
                offsetX -= 8;
                offsetY += 4;
                boolean allHidden = true;
                for(int i = 0; i < shots.length; i++)
                {
                    if(!shots[i].hidden)
                    {
                        allHidden = false;
                        break;
                        
                    }
                    
                 }
                if(allHidden)
                {
                    sweepIndex++;
                    int column = this.cellX - sweepIndex;
                    int shotIndex = 0;
                    for (int row = this.cellY - 7; row < this.cellY + 7; row++)
                    {
                        if(isWalkable(column, row))
                        {
                            shots[shotIndex].hidden = false;
                            shots[shotIndex].tileX = column;
                            shots[shotIndex].tileY = row;
                            shots[shotIndex].offsetX = this.level.tileToScreenX(shots[shotIndex].tileX, shots[shotIndex].tileY);
                            shots[shotIndex].offsetY = this.level.tileToScreenY(shots[shotIndex].tileX, shots[shotIndex].tileY) + (this.level.tileHeight >> 1) - (this.level.tileHeight >> 1);
                            ++shotIndex;
                        }

                    }
                }
                if(timer == 0)
                {
                                        offsetX = 0;
                                        offsetY = 0;
                    setState(0);
                    sweepIndex = 0;
                }
                break;
                
            }
            case 0:
            {
                this.shadowSprite.setAnimation(0);
                --timer;
                break;
            }
            // The jump lasts setState's 5 ticks. With moveDx 10 and moveDy 5 it moves 50 px left
            // and 25 px down and builds jumpOffset to 45; state 7 undoes the same amounts over its
            // own 5 ticks.
            case 1:
            {
                this.shadowSprite.setAnimation(0);
                --timer;
                this.offsetX -= moveDx;
                this.offsetY += moveDy;
                jumpOffset += moveDy + 4;
                if (timer == 0)
                {
                    this.setState(5);
                }
                break;
            }
            case 2:
            {
                this.shadowSprite.setAnimation(1);
                this.pixelX -= moveSpeedX;
                this.pixelY -= moveSpeedY;
                --timer;
                if (timer == 0)
                {
                    --this.cellY;
                }
                break;
            }
            case 3:
            {
                this.shadowSprite.setAnimation(1);
                this.pixelX += moveSpeedX;
                this.pixelY += moveSpeedY;
                --timer;
                if (timer == 0)
                {
                    ++this.cellY;
                }
                break;
            }
            case 4:
            {
                this.shadowSprite.setAnimation(0);
                --timer;
                break;
            }
            case 5:
            {
                this.shadowSprite.setAnimation(3);
                --timer;
                if (timer == 0)
                {
                    this.setState(7);
                }
                break;
            }
            case 6:
            {
                this.shadowSprite.setAnimation(0);
                --timer;
                break;
            }
            case 7:
            {
                this.shadowSprite.setAnimation(4);
                --timer;
                // Each correction applies only while that offset is still on the jump's side of
                // zero.
                if (this.offsetX < 0)
                {
                    this.offsetX += moveDx;
                }
                if (this.offsetY > 0)
                {
                    this.offsetY -= moveDy;
                }
                if (jumpOffset > 0)
                {
                    jumpOffset -= moveDy + 4;
                }
                if (timer == 0)
                {
                    this.setState(0);
                }
                break;
            }
            case 8:
            {
                this.shadowSprite.setAnimation(0);
                --timer;
                if (timer == 0)
                {
                    this.setState(1);
                }
                break;
            }
            case 9:
            {
                this.shadowSprite.setAnimation(0);
                --timer;
                if (timer == 0)
                {
                    this.setState(10);
                    this.offsetY = 0;
                }
                break;
            }
            case 10:
            {
                this.shadowSprite.setAnimation(3);
                --timer;
                ++this.offsetY;
                if (timer == 0)
                {
                    this.setState(11);
                    // setState does not set a length for state 11, so cooldown is loaded after the
                    // call.
                    timer = cooldown;
                }
                break;
            }
            case 11:
            {
                this.shadowSprite.setAnimation(2);
                --timer;
                if (timer == 0)
                {
                    this.setState(12);
                }
                break;
            }
            case 12:
            {
                this.shadowSprite.setAnimation(4);
                --timer;
                // Any downward offset left over from state 10 is cleared in one step.
                if (this.offsetY > 0)
                {
                    this.offsetY = 0;
                }
                if (timer == 0)
                {
                    this.setState(15);
                }
                break;
            }
            case 13:
            {
                this.shadowSprite.setAnimation(2);
                if (health > 0)
                {
                    --timer;
                    break;
                }
                break;
            }
            // Waits phaseDelay + 1 ticks because delayTimer must drop below zero, which is 21
            // ticks with phaseDelay 20. The state timer is not counted here.
            case 14:
            {
                --delayTimer;
                if (delayTimer < 0)
                {
                    if (phaseFlip)
                    {
                        this.setState(6);
                    }
                    else
                    {
                        this.setState(4);
                    }
                    phaseFlip = !phaseFlip;
                }
                break;
            }
        }
        
        // Missile motion uses 10-bit fixed point: the step is added to the position scaled by 1024
        // and shifted back, so any fraction is dropped each tick (a step of 10410, about 10.2 px,
        // moves 10). After launch sets 6, the ticks that leave 5 down to 1 move it and the tick
        // that leaves 0 lands it. Below zero the count just keeps falling while the missile is
        // idle.
        Missile missile = this.missile;
        --missile.stepsLeft;
        if(missile.stepsLeft > 0)
        {
            missile.posX = (missile.posX << 10) + missile.stepX >> 10;
            missile.posY = (missile.posY << 10) + missile.stepY >> 10;
        }
        else if (missile.stepsLeft == 0)
        {
            // Impact moves the sprite off-screen and marks up to 8 walkable cells in columns
            // targetX - 1 to targetX + 2 and rows targetY - 1 to targetY. It then sets stepsLeft
            // to -1 so render may launch again.
            missile.posX = -1000;
            missile.posY = -1000;
                Clock shooter = missile.boss;
                int targetcellX = missile.targetX;
                int targetcellY = missile.targetY;
                int shotIndex = 0;
                // mark the walkable cells around the impact point
                for (int x = targetcellX + 2; x > targetcellX - 2; x--)
                {
                    for (int y = targetcellY - 1; y < targetcellY + 1; y++)
                    {
                        if(!shooter.isWalkable(x, y))
                        {
                            continue;
                        }
                        
                        shots[shotIndex].hidden = false;
                        shots[shotIndex].tileX = x;
                        shots[shotIndex].tileY = y;
                        shots[shotIndex].offsetX = shooter.level.tileToScreenX(shots[shotIndex].tileX, shots[shotIndex].tileY);
                        shots[shotIndex].offsetY = shooter.level.tileToScreenY(shots[shotIndex].tileX, shots[shotIndex].tileY) + (shooter.level.tileHeight >> 1) - (shooter.level.tileHeight >> 1);
                        shotIndex++;
                    }
                }
                missile.stepsLeft = -1;
        }
    }
    
    /**
     * A request for state 8, which leads into the jump, or state 14, the aim, becomes idle state 0
     * while actionCooldown is positive. attackCount is then unchanged, so the same attack is tried
     * again at the next decision. Only states 1, 4 and 6 reload actionCooldown and count an
     * attack. States 2, 3, 11 and 13 keep the current timer.
     */
    public final void setState(final int state)
    {
        this.state = state;
        if (actionCooldown > 0 && (state == 8 || state == 14))
        {
            this.state = 0;
        }
        --actionCooldown;
        switch (this.state)
        {
            case 0:
            {
                timer = 20;
                break;
            }
            case 1:
            {
                actionCooldown = reloadTime;
                timer = 5;
                ++attackCount;
                break;
            }
            case 4:
            {
                actionCooldown = reloadTime;
                timer = 20;
                ++attackCount;
                break;
            }
            case 5:
            {
                timer = 10;
                break;
            }
            case 6:
            {
                actionCooldown = reloadTime;
                timer = 20;
                ++attackCount;
                break;
            }
            case 7:
            {
                timer = 5;
                break;
            }
            case 8:
            {
                timer = 18;
                break;
            }
            case 9:
            {
                timer = 8;
                break;
            }
            case 10:
            {
                timer = 6;
                break;
            }
            case 11:
            {
                break;
            }
            case 12:
            {
                timer = 6;
                break;
            }
            case 14:
            {
                timer = 20;
                delayTimer = phaseDelay;
                this.bossSprite.setAnimation(14);
                break;
            }
            case 15:
            {
                timer = 48;
                // Hiding every marker first lets state 15 start its sweep on its first tick.
                for(int i = 0; i < shots.length; i++)
                {
                    shots[i].hidden = true;
                }
                break;
            }
        }
    }
    
    // inside the map and not a blocked (50) tile, unless it is the player's cell
    private boolean isWalkable(final int x, final int y)
    {
        // Bounds are checked first, so tileIdGrid, indexed [row][column], is never read out of
        // range.
        if (y < this.level.mapHeight && x < this.level.mapWidth && y > -1 && x > -1 && (this.level.tileIdGrid[y][x] != 50 || x == GameCanvas.player.tileX && y == GameCanvas.player.tileY))
        {
            return true;
        }
        return false;
    }
    /**
     * Fourteen (dx, dy) pairs read two at a time; every dx is 0 or negative and dy runs from -2 to
     * 2.
     */
    private static int[] neighborOffsets = { 0, -2, -1, -2, -2, -2, -2, -1, -2, 0, -2, 1, -2, 2, -1, 2, 0, 2, 0, -1, -1, -1, -1, 0, -1, 
     
    1, 0, 1 };
}
