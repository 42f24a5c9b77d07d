import javax.microedition.lcdui.Graphics;

public interface RendererFactory {
	Renderer createRenderer(Graphics g);
	Picture loadFromBytes(byte[] data);
}
