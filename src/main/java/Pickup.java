/*
 * A falling pickup: a Sprite over the pickups image whose type says what it does when the paddle
 * catches it.
 */
import javax.microedition.lcdui.Image;

public final class Pickup extends Sprite {
    public byte type;

    public Pickup(Image img) {
        super(img);
    }
}
