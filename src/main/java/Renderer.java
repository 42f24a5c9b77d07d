/*
 * Drawing interface that keeps game code such as Sprite apart from the concrete graphics API. It
 * covers translation, clipping, fills, a polygon fill with its own color, images, fonts and text,
 * plus clip queries so callers can save and restore the clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public interface Renderer {
    void translate(int x, int y);
    void setClip(int x, int y, int width, int height);
    void fillRect(int x, int y, int width, int height);
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int pointCount, int color);
    void setColor(int rgb);
    void setColor(int r, int g, int b);
    void drawImage(Image img, int x, int y, int anchor);
    void setFont(Font font);
    void drawString(String str, int x, int y, int anchor);
    int getClipX();
    int getClipY();
    int getClipWidth();
    int getClipHeight();
}
