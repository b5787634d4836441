/*
 * Plays animations from a SpriteSheet loaded by path. The constructor fetches the sheet through a
 * static cache of 50 slots, attaches the given image and computes per-animation horizontal bounds.
 * Animators built from the same path share one sheet object, so an image set or released by one
 * applies to all of them. setAnimation picks an animation, drawFrame paints the current cell group
 * and advances by tick counts from the sheet, and updateFrameRect copies that frame's four
 * rectangle values into the public fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{
  public static boolean paused = false;
  private SpriteSheet spriteSheet;
  private boolean[] flipFlags = new boolean[4];
  private boolean finished;
  private int currentAnimation = -1;
  public int frameIndex;
  private int currentFrame;
  private byte frameTicks;
  private short[] frameBounds;
  private int repeatsLeft = -1;
  public int frameX = 0;
  public int frameY = 0;
  public int frameWidth = 0;
  public int frameHeight = 0;
  public String name = null;
  private static SpriteSheet[] sheetCache = new SpriteSheet[50];
  private static String[] sheetCacheKeys = new String[50];

  public SpriteAnimator(String sheetPath, Image image, String name)
  {
    try
    {
      this.name = name;
      this.spriteSheet = loadSheet(sheetPath);
      this.spriteSheet.image = image;
      this.spriteSheet.image.getWidth();
      this.spriteSheet.image.getHeight();
      computeFrameBounds();
      return;
    }
    catch (Exception e)
    {
      // Any failure is only printed, including the null sheet returned when all 50 cache slots
      // hold other paths; the animator is then left without bounds.
      System.out.println(sheetPath);
      e.printStackTrace();
    }
  }

  public static void clearCache()
  {
    sheetCache = new SpriteSheet[50];
    sheetCacheKeys = new String[50];
  }

  private static SpriteSheet loadSheet(String path)
  {
    SpriteSheet sheet = null;
    DataInputStream input = null;
    try {
      for (int i = 0; (i < sheetCacheKeys.length); i++)
      {
        // Linear search by path. Keys are only set in the first empty slot, so slots fill from
        // index 0 and an empty slot means the path is not cached.
        if ((sheetCacheKeys[i] != null) && (sheetCacheKeys[i].equals(path)))
        {
          return sheetCache[i];
        }
        if (sheetCacheKeys[i] == null)
        {
          sheetCache[i] = new SpriteSheet();
          input = new DataInputStream(new String().getClass().getResourceAsStream(path));
          sheetCache[i].load(input);
          input.close();
          // Keyed only once loaded, so a sheet that failed is tried again on the next request.
          sheetCacheKeys[i] = path;
          sheet = sheetCache[i];
          break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return sheet;
  }

  private void computeFrameBounds()
  {
    int cell = 0;
    int minX = 0;
    // The animator starts on animation 0, frame 0.
    setAnimation(0);
    int offset = 0;
    int left = 0;
    this.frameBounds = new short[this.spriteSheet.frameCounts.length * 3];
    int right = 0;
    int frame;
    int maxX = 0;
    for (int animation = 0; animation < this.spriteSheet.frameCounts.length; animation++)
    {
      cell = 0;
      for (frame = 0; frame < this.spriteSheet.frameCounts[animation]; frame++)
      {
        cell = this.spriteSheet.frameCellAt(animation, frame);
        int[] bounds = this.spriteSheet.getCellBounds(cell);
        left = bounds[0];
        right = bounds[1];
        if (frame == 0)
        {
          minX = left;
          maxX = right;
        }
        else
        {
          if (minX > left)
            minX = left;
          if (maxX < right)
            maxX = right;
        }
      }
      // Each animation stores three shorts: the smallest left edge, the width up to the largest
      // right edge, and half that width. Example: frames spanning 4..20 and 2..18 give 2, 18 and
      // 9. An animation with no frames repeats the previous animation's values.
      this.frameBounds[offset] = (short)minX;
      this.frameBounds[(offset + 1)] = (short)(maxX - minX);
      this.frameBounds[(offset + 2)] = (short)(this.frameBounds[(offset + 1)] >> 1);

      offset += 3;
    }
  }

  public final void releaseImage()
  {
      this.spriteSheet.image = null;
  }

  public final void setAnimation(int animation)
  {
    // Passing the current animation again does nothing, so a running animation is not restarted.
    if (animation != this.currentAnimation)
    {
      this.repeatsLeft = -1;
      this.finished = false;
      this.currentAnimation = animation;
      this.frameIndex = 0;
      this.frameTicks = 0;
      this.currentFrame = this.spriteSheet.frameCellAt(this.currentAnimation, this.frameIndex);
    }
  }

  public final void updateFrameRect()
  {
    // Four bytes per cell group: currentFrame 3 reads indexes 12 to 15, as signed byte values.
    this.frameX = this.spriteSheet.frameRects[(this.currentFrame << 2)];
    this.frameY = this.spriteSheet.frameRects[((this.currentFrame << 2) + 1)];
    this.frameWidth = this.spriteSheet.frameRects[((this.currentFrame << 2) + 2)];
    this.frameHeight = this.spriteSheet.frameRects[((this.currentFrame << 2) + 3)];
  }

  public final boolean drawFrame(Graphics graphics, int x, int y)
  {
    boolean looped = false;
    if (this.finished)
      return true;
    // repeatsLeft counts down once per pass, on the first draw of frame 0.
    if ((this.frameIndex == 0) && (this.frameTicks == 0) && (this.repeatsLeft > 0))
      this.repeatsLeft -= 1;
    this.spriteSheet.paint(graphics, x, y, this.flipFlags[0], false, this.currentFrame);
    // While paused the frame is painted but not advanced, and false is returned.
    if (!paused) {
      this.frameTicks = (byte)(this.frameTicks + 1);
      // A frame lasts as many draws as the second short of its pair in animationFrames; with a
      // duration of 3, the third draw moves on. Only inside this branch is the cell looked up
      // again and the tick count reset.
      if (this.frameTicks >= this.spriteSheet.animationFrames[this.currentAnimation][((this.frameIndex << 1) + 1)]) {
          this.frameIndex += 1;
          // Past the last frame the index wraps to 0, or stays on the last frame once repeatsLeft
          // is 0, and this call returns true.
          if (this.frameIndex > this.spriteSheet.frameCounts[this.currentAnimation] - 1) {
              looped = true;
              if (this.repeatsLeft == 0) {
              this.finished = true;
              this.frameIndex -= 1;
              }
              else {
              this.frameIndex = 0;
              }
          }
    this.currentFrame = this.spriteSheet.frameCellAt(this.currentAnimation, this.frameIndex);
    this.frameTicks = 0;
    return looped;
      }
    }
    else {
        return false;
    }
    return false;
  }
}
