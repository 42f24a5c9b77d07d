/*
 * Factory that wraps a Graphics in a GraphicsWrapper renderer and builds SoundClip players from
 * raw sound bytes; getInstance makes a new instance on each call.
 */
import javax.microedition.lcdui.Graphics;

public final class DefaultPlatform
   implements RendererFactory {
   private DefaultPlatform() {
   }

   public static final RendererFactory getInstance() {
      return new DefaultPlatform();
   }

   public final Renderer createRenderer(Graphics g) {
      return new GraphicsWrapper(g);
   }

   public final SoundPlayer createSound(byte[] data) {
      return new SoundClip(data);
   }
}
