/*
 * Reads a binary sprite description and draws its frames from one Image. load fills a cell table
 * of source rectangles, cell groups whose parts place cells at offsets with mirror flags, two byte
 * tables sized four per group, and animations listing group indexes with durations. paint draws
 * each part of a group by clipping to the part's rectangle and drawing the whole image shifted so
 * that only the cell shows. Mirrored parts go through DirectGraphics, and the caller's clip is
 * restored after each part. getCellBounds and frameCellAt serve SpriteAnimator's bounds and frame
 * lookups.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  private int headerFlags;
  /**
   * Per animation, pairs of shorts: cell group index, then duration in draws.
   */
  short[][] animationFrames;
  short[] frameCounts;
  private short[] frameOffsets;
  private short[][] cellGroups;
  byte[] frameTableA;
  byte[] frameRects;
  private short[] cellTable;
  public Image image;
  private short offsetX = 0;
  private short offsetY = 0;
  /**
   * Clip window for unmirrored parts; paint resets clipX and clipY to 0 each time.
   */
  private short clipWidth = 4000;
  private short clipHeight = 4000;
  private short clipX = 0;
  private short clipY = 0;
  private static DirectGraphics directGraphics = null;

  public final void load(DataInputStream input)
    throws IOException
  {
    int length = 0;
    int count = 0;

    // Header: a short, the flags short, an int and a UTF string; only the flags are kept.
    input.readShort();
    this.headerFlags = input.readShort();
    input.readInt();
    input.readUTF();
    count = input.readShort();
    // Four shorts per cell: source x, source y, width and height, as paint reads them.
    this.cellTable = new short[count << 2];
    readShorts(input, this.cellTable, 0, this.cellTable.length);

    count = input.readShort();
    this.cellGroups = new short[count][];
    for (int i = 0; i < count; i++)
    {
      length = input.readUnsignedShort();
      // Four shorts per part: cell index, mirror flags (bit 0 horizontal, bit 1 vertical), x
      // offset and y offset.
      this.cellGroups[i] = new short[length << 2];
      readShorts(input, this.cellGroups[i], 0, this.cellGroups[i].length);
    }

    // Both tables hold four bytes per cell group; frameRects is the one
    // SpriteAnimator.updateFrameRect reads.
    length = count << 2;
    this.frameTableA = readBytes(input, length);
    this.frameRects = readBytes(input, length);

    int animationCount = input.readUnsignedShort();
    this.frameCounts = new short[animationCount];
    this.animationFrames = new short[animationCount][];
    this.frameOffsets = new short[animationCount << 2];

    for (int i = 0; i < animationCount; i++) {
      length = input.readUnsignedShort();
      this.frameCounts[i] = (short)length;
      this.animationFrames[i] = new short[length << 1];
      readShorts(input, this.animationFrames[i], 0, this.animationFrames[i].length);
    }
    // One byte per animation is read and discarded, then four shorts per animation fill
    // frameOffsets.
    readBytes(input, animationCount);
    readShorts(input, this.frameOffsets, 0, this.frameOffsets.length);
  }

  public final int frameCellAt(int animation, int frame)
  {
    if ((animation < 0) || (animation >= this.frameCounts.length))
      return -1;
    if ((frame < 0) || (frame >= this.frameCounts[animation]))
      return -1;
    // The mask reads the index as unsigned, so a stored -1 gives 65535.
    return this.animationFrames[animation][(frame << 1)] & 0xFFFF;
  }

  /**
   * Horizontal extent of a group, taken from the absolute x offset of each part. Example: parts at
   * 4 (width 10) and -2 (width 6) count as 4..14 and 2..8, giving 2 and 14.
   */
  public final int[] getCellBounds(int cellGroup)
  {
    int[] bounds = new int[2];
    short[] parts = this.cellGroups[cellGroup];
    int right = 0;
    int left = 0;

    int cell = 0;
    int offset = 0;
    int width = 0;
    for (int i = 0; i < parts.length; i += 4) {
      cell = (parts[i] & 0xFFFF) << 2;
      width = this.cellTable[(cell + 2)];
      offset = Math.abs(parts[(i + 2)]);
      if (i == 0)
      {
        left = offset;
        right = offset + width;
      }
      else
      {
        if (left > offset)
          left = offset;
        if (right < offset + width)
          right = offset + width;
      }
    }
    bounds[0] = left;
    bounds[1] = right;
    return bounds;
  }

  public final void paint(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int cellGroup)
  {
    short[] parts = this.cellGroups[cellGroup];
    this.clipX = 0;
    this.clipY = 0;
    for (int i = 0; i < parts.length; i += 4) {
      int cell = (parts[i] & 0xFFFF) << 2;
      int flags = parts[(i + 1)] & 0xFFFF;
      short srcX = this.cellTable[cell];
      short srcY = this.cellTable[(cell + 1)];
      short width = this.cellTable[(cell + 2)];
      short height = this.cellTable[(cell + 3)];

      // A part's own flag and flipX cancel, so a part marked mirrored is drawn unmirrored when
      // flipX is set.
      boolean mirrorX = flipX ^ (flags & 0x1) != 0;
      boolean mirrorY = (flags & 0x2) != 0;

      int drawX;
      // With flipX the offset is mirrored around x, and the width is subtracted for unflagged
      // parts. Example: x 50, offset 10 and width 20 cover 60..80 unflipped and 20..40 flipped.
      if (flipX)
        drawX = x - parts[(i + 2)];
      else
        drawX = x + parts[(i + 2)];
      int drawY = y + parts[(i + 3)];

      drawX -= (mirrorX ? width : 0);
      drawY -= (mirrorY ? height : 0);
      // 0: plain, 1: vertical flip, 2: horizontal flip, 3: both
      int transform = !mirrorX && !mirrorY ? 0 : mirrorX && !mirrorY ? 2 : !mirrorX && mirrorY ? 1 : 3;

      if (graphics != null) {
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        int areaX;
        int areaY;
        int areaWidth;
        int areaHeight;
        // Unmirrored parts clip to the part rectangle cut by the clip window; mirrored parts clip
        // to the part rectangle alone.
        if (transform == 0) {
          areaX = Math.max(drawX, this.clipX);
          areaY = Math.max(drawY, this.clipY);
          areaWidth = Math.min(drawX + width, this.clipX + this.clipWidth) - areaX;
          areaHeight = Math.min(drawY + height, this.clipX + this.clipHeight) - areaY;
        } else {
          areaX = this.clipX;
          areaY = this.clipY;
          areaWidth = this.clipWidth;
          areaHeight = this.clipHeight;
        }
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        int imageWidth = 0;
        int imageHeight = 0;
        if (transform == 0) {
          graphics.setClip(areaX, areaY, areaWidth, areaHeight);
        } else {
          graphics.setClip(drawX, drawY, width, height);
          graphics.clipRect(drawX, drawY, width, height);
          imageWidth = this.image.getWidth();
          imageHeight = this.image.getHeight();
        }
        switch (transform) {
          case 0:
            // With the clip on the part, drawing the whole image shifted by the source position
            // shows only the cell. Example: a part at 30 with srcX 40 draws the image at -10.
            graphics.drawImage(this.image, drawX - srcX, drawY - srcY, 0);
            break;
          case 1:
            // After a full-image flip, a cell at srcX with width w sits at imageWidth minus srcX
            // minus w. Example: image 100 wide, srcX 10, w 20 puts the cell at 70, so the image is
            // drawn at drawX minus 70. ROTATE_180 equals both flips.
            directGraphics.drawImage(this.image, drawX - srcX, drawY + srcY + height - imageHeight, 0, DirectGraphics.FLIP_VERTICAL);
            break;
          case 2:
            directGraphics.drawImage(this.image, drawX + srcX + width - imageWidth, drawY - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
            break;
          case 3:
            directGraphics.drawImage(this.image, drawX + srcX + width - imageWidth, drawY + srcY + height - imageHeight, 0, DirectGraphics.ROTATE_180);
            break;
          default:
            break;
        }
        // setClip above replaced the caller's clip instead of narrowing it, so it is put back
        // before the next part or caller drawing.
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }
    }
  }

  /**
   * readFully throws EOFException when the stream ends early, so a truncated sheet makes load
   * fail.
   */
  private static byte[] readBytes(DataInputStream input, int length)
    throws IOException
  {
    byte[] bytes = new byte[length];
    input.readFully(bytes, 0, length);
    return bytes;
  }

  /**
   * Fills target[0] to target[count - 1] with big-endian shorts.
   */
  private static void readShorts(DataInputStream input, short[] target, int offset, int count)
    throws IOException
  {
    for (int i = 0; i < count; i++)
      target[i] = input.readShort();
  }
}
