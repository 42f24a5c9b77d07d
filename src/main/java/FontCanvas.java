/*
 * Full-screen Nokia canvas base that shares small proportional fonts, plain and bold, with plain
 * as the default, and uses the default font's pixel height as the spacing between text lines.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;

public abstract class FontCanvas extends FullCanvas {
   public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static final Font smallFont = plainFont;
   public static final int lineHeight = smallFont.getHeight();
}
