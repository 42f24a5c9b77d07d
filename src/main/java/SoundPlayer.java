/**
 * Minimal sound interface: load data, play with a loop count, stop, and query the state.
 */
public interface SoundPlayer {
    int getState();
    void stop();
    void play(int loopCount);
    void load(byte[] data);
}
