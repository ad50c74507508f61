/*
 * Marker shapes that draw themselves around a centre point with plain Graphics calls, in whatever
 * colour the graphics object currently has. Filled and hollow shapes use the fill and draw calls
 * with the same box, and X and Plus are made of two lines each.
 */
package com.SoldeBex.Windows.Java2D;

import java.awt.Graphics;

/**
 * Symbols that plots mark points with (picks, shots, receivers).
 */
public enum Java2D_PointSymbol {
    FilledSquare, FilledOval, HollowSquare, HollowOval, X, Plus;

    /**
     * Draws the symbol centred on (x, y), {@code size} pixels wide and high, in the graphics' current colour.
     */
    public void draw(Graphics graphics, int x, int y, int size) {
        // Integer halving matters for even sizes. Size 4 gives half 2, so the filled shapes cover
        // x-2 to x+1. X and Plus always span 2 * half + 1 pixels, and drawRect and drawOval reach
        // one pixel further than fillRect.
        int half = size / 2;
        switch (this) {
            case FilledSquare:
                graphics.fillRect(x - half, y - half, size, size);
                break;
            case FilledOval:
                graphics.fillOval(x - half, y - half, size, size);
                break;
            case HollowSquare:
                graphics.drawRect(x - half, y - half, size, size);
                break;
            case HollowOval:
                graphics.drawOval(x - half, y - half, size, size);
                break;
            case X:
                graphics.drawLine(x - half, y - half, x + half, y + half);
                graphics.drawLine(x + half, y - half, x - half, y + half);
                break;
            case Plus:
                graphics.drawLine(x - half, y, x + half, y);
                graphics.drawLine(x, y - half, x, y + half);
                break;
            default:
                break;
        }
    }
}
