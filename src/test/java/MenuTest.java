/*
 * Checks the screens around play: main-menu wrapping, the options toggles and their labels, the
 * level chooser, help scrolling, the default high score table, exiting, and the host's pause and
 * resume. Each test starts a Phone, steps through states by key presses and reads the game's
 * static fields or canvas fields by reflection. Row labels are checked on the same array object
 * before and after a change, so the game must rewrite its label arrays in place.
 */
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 4 to 9 and 22: the menus, help, the high score table, exit, pause and resume from the host. */
public class MenuTest {

    @Test
    public void mainMenuWrapsRoundAndRightSoftGoesBackToTheTitle() {
        Phone phone = new Phone().toMenu(false);
        // From entry 0, UP wraps to entry 4. From 4, DOWN twice goes 0 then 1, so the menu has
        // five entries.
        phone.press(Phone.UP);
        assertEquals(4, phone.i("menuSelected"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.i("menuSelected"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(7);
        assertEquals(0, phone.i("menuSelected"));
        phone.stop();
    }

    @Test
    public void optionsToggleSoundAndDifficultyWithTheirLabels() {
        Phone phone = new Phone().toMenu(true);
        // LEFT_SOFT opens the selected options entry just as FIRE does.
        phone.press(Phone.DOWN);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(9);
        String[] options = (String[]) phone.get("menuOptions");
        assertArrayEquals(new String[] {"Sound: on", "Difficulty: normal"}, options);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(phone.b("soundOn"));
        assertTrue(phone.b("hardMode"));
        // The options array read before the toggles now shows the new labels, so the game rewrites
        // that same array.
        assertArrayEquals(new String[] {"Sound: off", "Difficulty: hard"}, options);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(8);
        phone.stop();
    }

    @Test
    public void levelMenuOffersTheLevelsReachedAndStartsAtTheChosenOne() {
        Phone phone = new Phone().toMenu(false).play().cheat().cheat();
        assertEquals(2, phone.i("highestLevel"));
        // RIGHT_SOFT opens the pause menu (state 18). UP wraps to its last entry, which goes back
        // to the title (state 7). Two FIREs then pass the main menu to the level menu (state 10).
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(18);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitState(7);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitState(10);
        String[] levels = (String[]) phone.get("menuLevels");
        // The level row starts at the highest level reached: index 2 is shown as 3.
        assertEquals("Level: 3", levels[1]);
        phone.press(Phone.DOWN);
        // RIGHT past the highest level wraps to 1, LEFT from 1 wraps to 3, and a further LEFT
        // gives 2. FIRE on the row then steps forward to 3.
        phone.press(Phone.RIGHT);
        assertEquals("Level: 1", levels[1]);
        phone.press(Phone.LEFT);
        assertEquals("Level: 3", levels[1]);
        phone.press(Phone.LEFT);
        assertEquals("Level: 2", levels[1]);
        phone.press(Phone.FIRE);
        assertEquals("Level: 3", levels[1]);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitState(15);
        // The chosen "Level: 3" starts level index 2.
        assertEquals(2, phone.i("selectedLevel"));
        assertEquals(2, phone.i("loadedLevel"));
        phone.stop();
    }

    @Test
    public void helpScrollsWhileUpOrDownIsHeldAndFireLeaves() {
        Phone phone = new Phone().toMenu(false);
        // DOWN twice reaches entry 2, help (state 11), whose text has more than 24 lines.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitState(11);
        assertTrue(((Vector<?>) phone.get("helpLines")).size() > 24);
        phone.hold(Phone.DOWN, 6);
        int scrolled = phone.i("helpScroll");
        assertTrue(scrolled > 0);
        // After DOWN is released the scroll stays put; holding UP for 30 frames returns it to 0
        // and stops there.
        phone.frames(3);
        assertEquals(scrolled, phone.i("helpScroll"));
        phone.hold(Phone.UP, 30);
        assertEquals(0, phone.i("helpScroll"));
        phone.press(Phone.FIRE);
        phone.waitState(7);
        phone.stop();
    }

    @Test
    public void highScoreTableShowsFiveEntriesWithNoneMarked() {
        Phone phone = new Phone().toMenu(false);
        // From entry 0, UP twice wraps to entry 3, the table.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitState(20);
        assertArrayEquals(new String[] {"Player", "Player", "Player", "Player", "Player"},
                (String[]) phone.canvas("highScoreNames"));
        // The table starts with five default rows, 500 down to 100.
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, (int[]) phone.canvas("highScores"));
        assertEquals(-1, ((Integer) phone.canvas("highlightIndex")).intValue());
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(7);
        phone.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = new Phone().toMenu(false);
        // UP selects the last entry, exit. The game thread must end within 5 seconds and the
        // MIDlet's context must disappear. stop is not called, as the game has already ended.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Thread game = (Thread) phone.canvas("gameThread");
        game.join(5000);
        assertFalse(game.isAlive());
        Phone.waitUntil(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 5000);
        assertEquals(-1, phone.i("loadedLevel"));
    }

    @Test
    public void hostPausesAndResumesTheGame() throws Exception {
        Phone phone = new Phone();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(7);
        // While paused, titleTimer stays still over five frames. After startApp the game canvas is
        // shown again and the timer moves on.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertTrue(phone.b("paused"));
        int timer = phone.i("titleTimer");
        phone.frames(5);
        assertEquals(timer, phone.i("titleTimer"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        assertFalse(phone.b("paused"));
        assertEquals("GameCanvas", MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().getCurrent().getClass().getName());
        Phone.waitUntil(() -> phone.i("titleTimer") > timer, 3000);
        phone.stop();
    }

    @Test
    public void hostPausesAndResumesDuringTheSplash() {
        // Pauses and resumes from within the splash, before the game canvas is shown. The game
        // must not stay paused afterwards.
        Phone phone = new Phone(false, () -> {
            MIDletBridge.getMIDletAccess().pauseApp();
            MIDletBridge.getMIDletAccess().startApp();
            return null;
        });
        assertFalse(phone.b("paused"));
        phone.stop();
    }
}
