/*
 * Plays bundled sound resources through the MIDP media API, one Player per sound index. Call load
 * for an index before play for it. play stops the current sound and then starts the chosen one,
 * and stop halts the current sound and rewinds it. Every method swallows its exceptions.
 */
package com.symevel.mobile.sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sound player based on the MIDP media API.
 */
public final class MidpSoundPlayer extends SoundPlayer {
    /** MIME type for each sound type. */
    public static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/tone", "audio/iMelody", "audio/mmf"};
    /**
     * Shared by every instance, and each construction replaces it with an empty array sized to the
     * types array.
     */
    private static Player[] players = null;

    public MidpSoundPlayer(MIDlet _midlet, int[] _types, int[] _loopCounts, int[] _onLoadFlash, int _displayFlash) {
        super(_midlet, _types, _loopCounts, _onLoadFlash, _displayFlash);
        players = new Player[types.length];
    }

    public final void play(int offset) {
        // Stopping first means at most one sound plays at a time.
        stop();
        try {
            current = offset;
            players[offset].setLoopCount(loopCounts[offset]);
            players[offset].start();
        } catch (Exception _ignored) {
        }
    }

    /**
     * Stops the current sound and rewinds it.
     */
    public final void stop() {
        try {
            if (current != -1) {
                players[current].stop();
                // Rewinding to zero makes the next start play from the beginning.
                players[current].setMediaTime(0l);
                current = -1;
            }
        } catch (Exception _ignored) {
        }
    }

    /**
     * Loads the resource "/<offset><extension>" and prefetches its player.
     */
    public final void load(int offset) {
        try {
            // For example, index 3 with type 0 opens "/3.mid" and creates the player as
            // audio/midi.
            InputStream inputStream = getClass().getResourceAsStream("/" + offset + SoundPlayer.extensions[types[offset]]);
            players[offset] = Manager.createPlayer(inputStream, mimeTypes[types[offset]]);
            players[offset].prefetch();
            players[offset].setLoopCount(loopCounts[offset]);
        } catch (Exception _ignored) {
        }
    }
}
