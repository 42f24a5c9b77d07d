/*
 * Entry point that reads the MIDlet-language property, falls back to English when it is absent,
 * and puts one game canvas on the display; destroyApp shuts that canvas down and releases it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BrickoMIDlet extends MIDlet {
   private BrickChallengeCanvas screen;
   public static String language;
   public static String resourceVersion;

   public final void startApp() {
      language = getAppProperty("MIDlet-language");
      if (language == null) {
         language = "English";
      }
      // startApp runs again after each resume from pause, so the canvas is created and shown only
      // on the first call.
      if (screen == null) {
         screen = new BrickChallengeCanvas(this);
         Display.getDisplay(this).setCurrent(screen);
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      screen.shutdown();
      screen = null;
      System.gc();
      notifyDestroyed();
   }

   public final void exitApp() {
      try {
         destroyApp(false);
         notifyDestroyed();
      } catch (Exception exception) {
      }
   }
}
