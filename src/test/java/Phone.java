import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts XozPlatform in MicroEmulator's headless runner, presses keys through the host and reads
 * the running game's fields through the MIDlet's own class loader.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    final MIDlet midlet;
    final ClassLoader loader;

    /** Starts the MIDlet as the host does and waits for the sound question (state 3). */
    Phone() {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclasspath", "target/classes", "XozPlatform"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        waitState(3);
    }

    /** Answers the sound question, skips the title and opens the main menu. */
    Phone toMenu(boolean sound) {
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(7);
        press(FIRE);
        waitState(8);
        return this;
    }

    /** From the main menu: plays from the level shown in the level menu, and closes the intro box. */
    Phone play() {
        press(FIRE);
        waitState(10);
        press(FIRE);
        waitState(15);
        if (i("popupMode") > 0) {
            press(FIRE);
        }
        return this;
    }

    Field field(String name) {
        String cls = name.indexOf('.') < 0 ? "GameCanvas" : name.substring(0, name.indexOf('.'));
        try {
            Field f = Class.forName(cls, true, loader).getDeclaredField(name.substring(name.indexOf('.') + 1));
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field, named "Class.field" or, for GameCanvas, "field". */
    Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    /** A field of the running GameCanvas instance. */
    Object canvas(String name) {
        try {
            Field f = Class.forName("GameCanvas", true, loader).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Class.forName("XozPlatform", true, loader).getField("gameScreen").get(midlet));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field in a frame of its own, so the game loop sees it between two steps. */
    void set(String name, Object value) {
        try {
            synchronized (Class.forName("XozPlatform", true, loader).getField("gameScreen").get(midlet)) {
                field(name).set(null, value);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void down(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
    }

    void up(int key) {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
    }

    void press(int key) {
        down(key);
        up(key);
    }

    /** Holds a key for a number of game frames. */
    void hold(int key, int frames) {
        down(key);
        frames(frames);
        up(key);
    }

    /** Waits for about that many frames of 60 ms. */
    void frames(int n) {
        try {
            Thread.sleep(60L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void waitState(int state) {
        waitUntil(() -> i("state") == state, 15000);
    }

    static void waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Ends the game thread and the MIDlet. */
    void stop() {
        set("state", 23);
    }
}
