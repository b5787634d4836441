/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: a small working
 * replacement over MIDP 2.0 with only the members this game calls. Not the vendor's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {}

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // Only a 180-degree turn in the low bits is honoured here, and any other rotation
                // value is ignored. The Nokia API also turns images by 90 and 270 degrees.
                if ((manipulation & 0x1FFF) == ROTATE_180) {
                    flipH = !flipH;
                    flipV = !flipV;
                }
                int transform = flipH ? (flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                        : (flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    minX = Math.min(minX, xPoints[xOffset + i]);
                    maxX = Math.max(maxX, xPoints[xOffset + i]);
                    minY = Math.min(minY, yPoints[yOffset + i]);
                    maxY = Math.max(maxY, yPoints[yOffset + i]);
                }
                int w = maxX - minX, h = maxY - minY;
                if (nPoints < 3 || w <= 0 || h <= 0) {
                    return;
                }
                int[] rgb = new int[w * h];
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        // Even-odd rule, sampled at the pixel's centre.
                        float cx = minX + px + 0.5f, cy = minY + py + 0.5f;
                        boolean inside = false;
                        for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                            int xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                            int xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                            if ((yi > cy) != (yj > cy) && cx < (float) (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                                inside = !inside;
                            }
                        }
                        if (inside) {
                            rgb[py * w + px] = argbColor;
                        }
                    }
                }
                g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
            }
        };
    }
}
