/*
 * Stand-in for the device vendor's extended graphics interface, which no package registry
 * serves. Only the member the game calls is declared.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon of nPoints points, read from the offsets on, in the ARGB colour given. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
