/*
 * Builds a Renderer over a Graphics context, and a SoundPlayer from raw bytes.
 */
import javax.microedition.lcdui.Graphics;

public interface RendererFactory {
	Renderer createRenderer(Graphics g);
	SoundPlayer createSound(byte[] data);
}
