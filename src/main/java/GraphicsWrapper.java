/*
 * Renderer that forwards every call to an MIDP Graphics, except fillPolygon, which goes to the
 * Nokia DirectGraphics view of the same Graphics. Because both views share one drawing surface,
 * translation and clip set through the wrapper also govern polygons. The clip getters read
 * straight from the wrapped Graphics, so callers such as Sprite can save and restore the clip.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsWrapper implements Renderer {
    private DirectGraphics directGraphics;
    private Graphics graphics;

    public GraphicsWrapper(Graphics g) {
        this.graphics = g;
        // The DirectGraphics view is fetched once from the wrapped Graphics and kept for every
        // later polygon call.
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The polygon color comes from the color argument, an ARGB value in the Nokia API, not from
     * setColor; the offsets say where the points start in each array.
     */
    public final void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int pointCount, int color) {
        directGraphics.fillPolygon(xPoints, xOffset, yPoints, yOffset, pointCount, color);
    }

    public final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    public final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /**
     * Sets the color from separate red, green and blue parts, each in the range 0 to 255 per MIDP
     * Graphics.
     */
    public final void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public final void drawString(String str, int x, int y, int anchor) {
        graphics.drawString(str, x, y, anchor);
    }

    public final int getClipX() {
        return graphics.getClipX();
    }

    public final int getClipY() {
        return graphics.getClipY();
    }

    public final int getClipWidth() {
        return graphics.getClipWidth();
    }

    public final int getClipHeight() {
        return graphics.getClipHeight();
    }
}
