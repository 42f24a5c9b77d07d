/*
 * A rectangular window onto an image, placed at x and y, that draws itself through a Renderer or a
 * raw Graphics by clipping to its width and height. anchorY shifts the image upward, so a lower
 * band of a taller image is what shows through the clip. It also moves by its velocity, tests box
 * overlap and reports its center.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Basic sprite with position, size, and image rendering.
 * Supports clipping-based rendering with anchor and offset.
 */
public class Sprite {
    /**
     * x and y give the top-left of the drawn box, anchorY is the vertical offset into the image,
     * and offsetX and offsetY shift the renderer origin only while draw runs.
     */
    public int x, y, offsetX, offsetY, index, zOrder, velocityX, velocityY, height, width, anchorY;
    public Image image;
    /** Position at the last paint, where the playfield restores the background. */
    public int prevX, prevY;

    /** Create sprite with full image */
    public Sprite(Image img) {
        this.image = img;
        this.height = img.getHeight();
        this.width = img.getWidth();
    }

    /** Create sprite with parts specification */
    public Sprite(Image img, int index, int anchorY, int width, int height, int offsetX, int offsetY) {
        this.image = img;
        this.anchorY = anchorY;
        this.height = height;
        this.width = width;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Render sprite at current position */
    public final void draw(Renderer r) {
        int prevClipHeight = r.getClipHeight();
        int prevClipWidth = r.getClipWidth();
        int prevClipX = r.getClipX();
        int prevClipY = r.getClipY();
        r.translate(offsetX, offsetY);
        // The clip is set after translating, so it is in shifted coordinates; the image is then
        // drawn anchorY pixels higher, so only image rows anchorY to anchorY+height-1 appear, e.g.
        // anchorY 16 and height 16 show the second 16-pixel band.
        r.setClip(x, y, width, height);
        r.drawImage(image, x, y - anchorY, Graphics.TOP | Graphics.LEFT);
        // The translation is undone before the clip is reset, so the saved clip is put back in
        // the original coordinates.
        r.translate(-offsetX, -offsetY);
        r.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /** Render sprite at specific position */
    public final void draw(int ox, int oy, Graphics g) {
        int prevClipHeight = g.getClipHeight();
        int prevClipWidth = g.getClipWidth();
        // All four clip values are saved here, and the same clip is put back after drawing.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        g.setClip(ox, oy, width, height);
        g.drawImage(image, ox, oy - anchorY, Graphics.TOP | Graphics.LEFT);
        g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);
    }

    /** Check bounding box collision */
    public final boolean intersects(Sprite other) {
        // The comparisons are strict, so boxes whose edges only touch count as intersecting: a box
        // at x 0 with width 10 and one at x 10 overlap.
        if (x + width < other.x) return false;
        if (x > other.x + other.width) return false;
        if (y + height < other.y) return false;
        if (y > other.y + other.height) return false;
        return true;
    }

    /** Update position based on velocity */
    public void move() {
        x += velocityX;
        y += velocityY;
    }

    /** Get center X coordinate */
    public final int getCenterX() { return x + width / 2; }

    /** Get center Y coordinate */
    public final int getCenterY() { return y + height / 2; }
}
