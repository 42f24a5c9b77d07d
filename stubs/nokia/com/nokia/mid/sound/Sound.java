/*
 * Stand-in for the device vendor's sound player, which no package registry serves. There is no
 * sound device here, so it only keeps the player's data and state: playing (0) from play until
 * stop, stopped (1) otherwise.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void play(int loops) {
        if (data != null) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
