package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI Sound (a device API that no registry serves). It holds the tune and
 * its state but makes no noise: play marks it playing and tells the listener, and the tune ends by
 * itself after a time that grows with its length, or at once on stop, with the listener told
 * SOUND_STOPPED.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private SoundListener listener;
    private int state = SOUND_STOPPED;
    private int playCount;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loop) {
        final int thisPlay;
        synchronized (this) {
            thisPlay = ++playCount;
        }
        changeState(SOUND_PLAYING);
        // A loop count of 0 plays until stopped.
        if (loop == 0) {
            return;
        }
        final long length = 20L * data.length * loop;
        Thread end = new Thread() {
            public void run() {
                try {
                    Thread.sleep(length);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (Sound.this) {
                    if (thisPlay != playCount || state != SOUND_PLAYING) {
                        return;
                    }
                }
                changeState(SOUND_STOPPED);
            }
        };
        end.setDaemon(true);
        end.start();
    }

    public void stop() {
        synchronized (this) {
            playCount++;
            if (state == SOUND_STOPPED) {
                return;
            }
        }
        changeState(SOUND_STOPPED);
    }

    private void changeState(int newState) {
        synchronized (this) {
            state = newState;
        }
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
