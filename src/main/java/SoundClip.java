/*
 * SoundPlayer backed by a Nokia Sound built from raw bytes with format type 1; getState passes
 * platform states 0 and 1 through and maps every other state to -1.
 */
import com.nokia.mid.sound.Sound;

public final class SoundClip implements SoundPlayer {
    public Sound sound;

    public SoundClip(byte[] data) {
        this.sound = new Sound(data, 1);
    }

    public final void load(byte[] data) {
        // Reinitialises the existing Sound with new data instead of creating a new one.
        sound.init(data, 1);
    }

    public final void stop() {
        sound.stop();
    }

    public final void play(int loopCount) {
        sound.play(loopCount);
    }

    public final int getState() {
        switch (sound.getState()) {
            case 0:
                return 0;
            case 1:
                return 1;
            default:
                return -1;
        }
    }
}
