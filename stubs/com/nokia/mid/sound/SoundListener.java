package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI sound listener (a device API that no registry serves): told of each
 * change of a Sound's state.
 */
public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
