/*
 * A Sprite that adds a state byte and maps an x coordinate to a signed zone, from 3 near its right
 * edge down to -3 past its left edge.
 */
import javax.microedition.lcdui.Image;

public final class ZoneSprite extends Sprite {
    public byte speed;

    public ZoneSprite(final Image image) {
        super(image);
        this.speed = 0;
    }

    public ZoneSprite(final Image image, final int index, final int anchorY, final int width, final int height, final int offsetX, final int offsetY) {
        super(image, index, anchorY, width, height, offsetX, offsetY);
        this.speed = 0;
    }

    /**
     * Splits the width into sixths and counts how many whole sixths x lies left of the right edge.
     * With x 0 and width 60 the sixth is 10: x 55 gives 0 and zone 3, x 35 gives 2 and zone 1, x 5
     * gives 5 and zone -1, x 0 gives 6 and zone -2, and x -20 gives 8 and zone -3. A width under 6
     * makes the sixth 0 and the division throws ArithmeticException.
     */
    public final int bounceVelocity(final int x) {
        int zone = 0;

        final int segment = this.width / 6;

        switch ((this.x + this.width - x) / segment) {
            case 0: {
                zone = 3;
                break;
            }
            case 1: {
                zone = 2;
                break;
            }
            case 2:
            case 3: {
                zone = 1;
                break;
            }
            case 4:
            case 5: {
                zone = -1;
                break;
            }
            case 6: {
                zone = -2;
                break;
            }
            default: {
                zone = -3;
                break;
            }
        }
        return zone;
    }
}
