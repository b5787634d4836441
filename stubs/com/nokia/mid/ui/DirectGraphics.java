/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: a small working
 * replacement over MIDP 2.0 with only the members this game calls. Not the vendor's code.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    /** Draws the image flipped or rotated as the manipulation says (FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_180). */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** Fills the polygon with an ARGB colour; the alpha byte is honoured. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
