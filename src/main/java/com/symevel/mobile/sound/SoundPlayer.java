package com.symevel.mobile.sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base class for playing sound resources, indexed by sound number.
 */
public abstract class SoundPlayer {
    /** File extension for each sound type. */
    public static final String[] extensions = {".mid", ".wav", ".amr", ".ott", ".imy", ".mmf"};
    /** Index of the sound currently playing, or -1. */
    protected int current = -1;
    /**
     * Sound type per sound number; each entry indexes both extensions and the MIME type table, so
     * it must stay below six.
     */
    protected int[] types = null;
    /**
     * Loop count per sound number, applied on load and again on every play.
     */
    protected int[] loopCounts = null;
    protected MIDlet midlet = null;

    /**
     * The flash arguments are accepted but not stored.
     */
    protected SoundPlayer(MIDlet _midlet, int[] _types, int[] _loopCounts, int[] _onLoadFlash, int _displayFlash) {
        super();
        midlet = _midlet;
        types = _types;
        loopCounts = _loopCounts;
    }

    /**
     * Always returns a MIDP player; the per-play flash flags are dropped.
     */
    public final static SoundPlayer create(MIDlet _midlet, int[] _types, int[] _loopCounts, int[] _onLoadFlash, boolean[] _onPlayFlash, int _displayFlash) {
        return new MidpSoundPlayer(_midlet, _types, _loopCounts, _onLoadFlash, _displayFlash);
    }

    public abstract void play(int offset);

    public abstract void stop();

    public abstract void load(int offset);

    /**
     * Vibrates the device; failures are ignored.
     */
    public final void vibrate(int duration) {
        try {
            Display.getDisplay(midlet).vibrate(duration);
        } catch (Exception _ignored) {
        }
    }
}
