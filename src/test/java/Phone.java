import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts XozPlatform in MicroEmulator's headless runner, presses keys through the host and reads
 * the running game's fields through the MIDlet's own class loader.
 */
final class Phone {
    /**
     * Negative codes are the host's codes for keys with no character. Keypad digits are pressed by
     * their character codes, 48 to 57.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, CLEAR = -8;

    /** The last phone started; a new start ends it first, even when its test failed. */
    private static Phone last;

    final MIDlet midlet;
    final ClassLoader loader;

    Phone() {
        this(false);
    }

    /**
     * Starts the MIDlet as the host does and waits for the sound question (state 3). With
     * storedRecords, the record stores are files that a later start reads again; else each start
     * has its own in memory.
     */
    Phone(boolean storedRecords) {
        this(storedRecords, null);
    }

    /** As above; duringSplash, when given, runs while the splash is shown. */
    Phone(boolean storedRecords, Callable<?> duringSplash) {
        // The bridge holds one current MIDlet, so the previous phone is stopped first.
        if (last != null) {
            last.stop();
        }
        midlet = start(storedRecords, duringSplash);
        // The game's classes, and so their static fields, belong to this loader. Loading them
        // through any other loader would give separate copies with their own statics.
        loader = midlet.getClass().getClassLoader();
        last = this;
        waitState(3);
    }

    /** Starts the MIDlet; returns it once the splash has shown the game canvas. */
    private static MIDlet start(boolean storedRecords, Callable<?> duringSplash) {
        // Kept so the wait below accepts only a newly started MIDlet, not the one already current.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(storedRecords ? new String[] {"--rms", "file", "--appclasspath", "target/classes", "XozPlatform"}
                : new String[] {"--appclasspath", "target/classes", "XozPlatform"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before, 10000);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (duringSplash != null) {
            waitUntil(() -> shows(midlet, "SplashCanvas"), 10000);
            try {
                duringSplash.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Without this wait, tests would read fields before the game canvas exists.
        waitUntil(() -> shows(midlet, "GameCanvas"), 15000, () -> "the splash did not show the game canvas");
        return midlet;
    }

    /** Whether the host shows a displayable of that class for the MIDlet. */
    private static boolean shows(MIDlet midlet, String className) {
        Object shown = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
        return shown != null && shown.getClass().getName().equals(className);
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
        // Presses fire at most five times, while popupMode shows a box open.
        for (int i = 0; i < 5 && i("popupMode") > 0; i++) {
            press(FIRE);
        }
        return this;
    }

    /** In play: the six-key cheat skips the level; fire then loads the next one. */
    Phone cheat() {
        for (int key : new int[] {55, 57, 55, 57, 48, 48}) {
            press(key);
        }
        waitState(17);
        press(FIRE);
        waitState(15);
        return this;
    }

    /** Puts the player at a pixel position, standing still. */
    void place(int x, int y) {
        set("runFrame", 0);
        set("playerX", x);
        set("playerY", y);
    }

    /** The level's sprites, as loadLevel built them. */
    Object[] sprites() {
        Object[] all = (Object[]) get("sprites");
        // The sprites array may be longer than the level needs. Entries 0 to spriteCount are the
        // level's, which is spriteCount + 1 sprites.
        Object[] level = new Object[i("spriteCount") + 1];
        System.arraycopy(all, 0, level, 0, level.length);
        return level;
    }

    /** The first sprite of a kind. */
    Object sprite(int kind) {
        for (Object s : sprites()) {
            if (of(s, "type") == kind) {
                return s;
            }
        }
        throw new AssertionError("no sprite of kind " + kind);
    }

    /** A field of a sprite (an Enemy). */
    static int of(Object sprite, String name) {
        try {
            // Only public fields are found. A boolean is read as 1 or 0, so callers compare ints
            // throughout.
            Object v = sprite.getClass().getField(name).get(sprite);
            return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Field field(String name) {
        // The class is the part before the last dot and the field the part after it.
        // "Enemy.shotsLeft" gives class Enemy, field shotsLeft; a name with no dot means
        // GameCanvas.
        String cls = name.indexOf('.') < 0 ? "GameCanvas" : name.substring(0, name.lastIndexOf('.'));
        try {
            Field f = Class.forName(cls, true, loader).getDeclaredField(name.substring(name.lastIndexOf('.') + 1));
            // Needed for private fields.
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A static field, named "Class.field" or, for GameCanvas, "field". */
    Object get(String name) {
        try {
            // get(null) works only on static fields; instance fields go through canvas().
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

    /** The running GameCanvas, as the MIDlet holds it. */
    Object gameScreen() {
        try {
            return Class.forName("XozPlatform", true, loader).getField("gameScreen").get(midlet);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the running GameCanvas instance. */
    Object canvas(String name) {
        try {
            return field(name).get(gameScreen());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field in a frame of its own, so the game loop sees it between two steps. */
    void set(String name, Object value) {
        try {
            // Each set takes the canvas's lock on its own, so the game may run a step between the
            // calls in place().
            synchronized (gameScreen()) {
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

    /** Presses and releases a key, then gives the game two frames to answer. */
    void press(int key) {
        // Down then up at once is a single press; the two frames give the game time to act on it.
        down(key);
        up(key);
        frames(2);
    }

    /** Holds a key for a number of game frames. */
    void hold(int key, int frames) {
        down(key);
        frames(frames);
        up(key);
    }

    /** Waits for about that many frames of 60 ms. */
    void frames(int n) {
        // Assumes a frame of about 60 ms.
        sleep(60L * n);
    }

    void waitState(int state) {
        waitUntil(() -> i("state") == state, 15000, () -> "state " + i("state") + ", waiting for " + state);
    }

    static void waitUntil(BooleanSupplier condition, long ms) {
        waitUntil(condition, ms, () -> "timed out");
    }

    static void waitUntil(BooleanSupplier condition, long ms, Supplier<String> message) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms. fail throws an AssertionError carrying the message once the time is
        // up.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(message.get());
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the game thread, which then destroys the MIDlet, and waits for both. */
    void stop() {
        set("state", 23);
        try {
            ((Thread) canvas("gameThread")).join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Gives the host time to finish destroying the MIDlet before the next start.
        frames(5);
    }
}
