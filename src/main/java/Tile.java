/*
 * A Sprite whose setIndex chooses a frame by moving the vertical offset into the image. frame
 * starts at -1.
 */
import javax.microedition.lcdui.Image;

public final class Tile extends Sprite
{
    public int index;
    public byte frame;

    public Tile( Image image, int index, int anchorY, int width, int height, int offsetX, int offsetY )
    {
        super( image, index, anchorY, width, height, offsetX, offsetY );
        this.frame = -1;
    }

    public Tile( Image img )
    {
        super( img );
        this.frame = -1;
    }
    

    public final void setIndex( int idx )
    {
        this.index    = idx;
        // Indexes are 1-based. Example: idx 3 with height 16 gives anchorY 32.
        this.anchorY  = ( idx - 1 ) * this.height;
    }
}
