/*
 * Sprite for the ball: a bounce flips one velocity component and sometimes records the new sign as
 * a direction. move is overridden to do nothing, so Sprite's velocity step never moves a Ball.
 */
import javax.microedition.lcdui.Image;

public final class Ball extends Sprite {
    public int dirX, dirY;

    public Ball(Image img, int index, int anchorY, int width, int height, int offsetX, int offsetY) {
        super(img, index, anchorY, width, height, offsetX, offsetY);
        this.dirY = 0;
        this.dirX = 0;
    }

    public final void move() {
    }

    public final void bounceX() {
        velocityX = -velocityX;
        // A random value below 70 sets dirX to the sign of the new velocity, with zero counted as
        // positive; otherwise dirX keeps its old value.
        if (Randomizer.between(0, 1000) < 70) {
            dirX = velocityX >= 0 ? 1 : -1;
        }
    }

    public final void bounceY() {
        velocityY = -velocityY;
        if (Randomizer.between(0, 1000) < 70) {
            dirY = velocityY >= 0 ? 1 : -1;
        }
    }
}
