/*
 * Stand-in for the device vendor's graphics utilities, which no package registry serves:
 * getDirectGraphics returns a view that fills polygons on the same MIDP Graphics, so translation
 * and clip apply to it as well. The polygon is filled as a fan of triangles from its first point,
 * which covers the convex shapes the game draws; the alpha byte is dropped, since MIDP Graphics
 * draws opaque colours.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int previousColor = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                for (int i = 1; i + 1 < nPoints; i++) {
                    g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                                   xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
                }
                g.setColor(previousColor);
            }
        };
    }
}
