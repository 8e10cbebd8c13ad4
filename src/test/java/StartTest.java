/*
 * Starts the game through a Phone helper and reads its fields by name to check start-up: the
 * displayed canvas, the frame counters, the thirteen loaded sound players and the sound prompt
 * text. Later tests press the soft keys to answer that prompt, then check the sound flag, the
 * title image width and the main menu. The last test swaps each sound player for a proxy that
 * records calls, so the play order is checked without audio. Each test ends with phone.stop().
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2, 3 and 23: the start, the loading screen, the sound question, the title, the sounds. */
public class StartTest {

    @Test
    public void splashHandsOverToTheGameWhichLoadsThirteenSoundsThenAsks() {
        Phone phone = new Phone();
        Object canvas = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getCurrent();
        assertEquals("GameCanvas", canvas.getClass().getName());
        assertEquals(14, phone.i("stateFrames"));
        assertEquals(14, phone.i("stateFrame"));
        assertEquals(13, ((Object[]) phone.get("com.symevel.mobile.sound.MidpSoundPlayer.players")).length);
        assertEquals("Enable sound?", ((String[]) phone.get("gameTexts"))[15]);
        phone.stop();
    }

    @Test
    public void leftSoftTurnsSoundOnAndAKeyOnTheTitleOpensTheMenu() {
        Phone phone = new Phone();
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(7);
        assertTrue(phone.b("soundOn"));
        assertEquals(176, ((javax.microedition.lcdui.Image) phone.get("titleImage")).getWidth());
        phone.press(Phone.UP);
        phone.waitState(8);
        assertEquals("Play", ((String[]) phone.get("menuMain"))[0]);
        phone.stop();
    }

    @Test
    public void rightSoftTurnsSoundOff() {
        Phone phone = new Phone().toMenu(false);
        assertFalse(phone.b("soundOn"));
        phone.stop();
    }

    /** The device's players are replaced by recorders, as no audio device is needed to see the order. */
    @Test
    public void soundsPlayOneAtATimeAndStopRewinds() {
        Phone phone = new Phone();
        Object[] players = (Object[]) phone.get("com.symevel.mobile.sound.MidpSoundPlayer.players");
        assertNotNull("the title music loaded", players[0]);
        final List<String> calls = new ArrayList<String>();
        Class<?> type = players.getClass().getComponentType();
        for (int i = 0; i < players.length; i++) {
            final int n = i;
            // Each proxy records calls as "index.method(firstArg)", so player 0's start reads
            // "0.start".
            players[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
                calls.add(n + "." + m.getName() + (args == null ? "" : "(" + args[0] + ")"));
                // A long-returning method such as getMediaTime gets 0, since a null cannot be
                // unboxed to the primitive long; all other calls return null.
                return m.getReturnType() == long.class ? Long.valueOf(0) : null;
            });
        }
        phone.toMenu(true);
        // Reaching the menu touches only player 0, the title music, which loops without end (-1)
        // and starts.
        assertEquals("[0.setLoopCount(-1), 0.start]", calls.toString());
        phone.play();
        phone.hold(Phone.UP, 2);
        // Waits up to 3000 ms for the first jump to land so the second hold starts a new jump.
        Phone.waitUntil(() -> !phone.b("jumping"), 3000);
        calls.clear();
        phone.hold(Phone.UP, 2);
        // The second jump's sound, player 5, is stopped and rewound to 0 before it plays once, so
        // a replay starts from the beginning.
        assertEquals("[5.stop, 5.setMediaTime(0), 5.setLoopCount(1), 5.start]", calls.toString());
        phone.stop();
    }
}
