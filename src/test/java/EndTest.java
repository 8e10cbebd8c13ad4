/*
 * Drives the running game through Phone to check the later rules: which sprite kinds each level
 * loads, side hits and stomps, the moving platform, the creature that grabs the player, the
 * countdown level, conveyors, the final guardian, name entry, and progress kept across starts. The
 * helpers at, playHard and toNameEntry bring a fresh phone to a known point by key presses. Each
 * test then moves the player by writing playerX and playerY and polls static fields until the game
 * loop reacts. Every test that leaves the game running ends with stop, and a new Phone stops the
 * previous one anyway.
 */
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 12, 14, 17, 19, 20 and 21: the enemies and their rules, the timed level, the end, high
 * score entry, saved progress and the cheat.
 */
public class EndTest {

    /** Plays from the first level and skips to the given one with the cheat. */
    static Phone at(int level) {
        // A fresh in-memory phone plays from level 0, so each cheat adds one to loadedLevel: at(3)
        // ends on level 3 with its intro box closed.
        Phone phone = new Phone().toMenu(false).play();
        for (int i = 0; i < level; i++) {
            phone.cheat();
        }
        return phone;
    }

    /** From the main menu: sets the difficulty to hard in the options, then plays. */
    static Phone playHard(Phone phone) {
        // DOWN and FIRE open the second main-menu entry, the options. DOWN and FIRE there toggle
        // the difficulty to hard. RIGHT_SOFT returns to the main menu, which play expects.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        return phone.play();
    }

    /** Puts the player just above a sprite, falling onto it. */
    static void dropOnto(Phone phone, Object sprite) {
        // Centres the 32-pixel player over the sprite and starts it 40 pixels above the sprite's
        // top. For a sprite at posX 200, width 32, posY 150, the player goes to x 200, y 110, so
        // its feet clear the sprite by 8 pixels before it falls.
        phone.place(Phone.of(sprite, "posX") + (Phone.of(sprite, "width") >> 1) - 16, Phone.of(sprite, "posY") - 40);
    }

    /**
     * A TreeSet keeps the kinds ascending, so its toString can be compared with a fixed string
     * such as "[1, 2, 3, 18]".
     */
    static Set<Integer> kinds(Phone phone) {
        Set<Integer> kinds = new TreeSet<Integer>();
        for (Object s : phone.sprites()) {
            kinds.add(Phone.of(s, "type"));
        }
        return kinds;
    }

    @Test
    public void everyKindAppearsInHardModeAndTheCheatSkipsToTheEnd() {
        Phone phone = playHard(new Phone().toMenu(false));
        assertEquals("hard mode adds kinds 2 and 3 to the first level", "[1, 2, 3, 18]", kinds(phone).toString());
        Set<Integer> all = new TreeSet<Integer>();
        // Walks levels 0 to 6 and cheats past every level but the last, so loadedLevel must equal
        // the loop count each time.
        for (int level = 0; level < 7; level++) {
            assertEquals(level, phone.i("loadedLevel"));
            all.addAll(kinds(phone));
            if (level < 6) {
                phone.cheat();
            }
        }
        assertEquals("[19, 20, 21, 22]", kinds(phone).toString());
        // Twenty-two distinct kinds over the seven levels, with the last level holding kinds 19 to
        // 22.
        assertEquals(22, all.size());
        // The cheat keys are pressed by hand here because Phone.cheat waits for states 17 and 15.
        // On the last level the game goes to state 21 instead.
        for (int key : new int[] {55, 57, 55, 57, 48, 48}) {
            phone.press(key);
        }
        phone.waitState(21);
        phone.press(Phone.FIRE);
        assertEquals(22, phone.i("state"));
        // The second FIRE leads to state 20, the table the main menu also shows. The guardian
        // test, with 1000 points, reaches state 19, the name entry, at this step instead.
        phone.press(Phone.FIRE);
        phone.waitState(20);
        phone.stop();
    }

    @Test
    public void enemiesHurtFromTheSideAndAreStompedFromAbove() {
        Phone phone = at(0);
        Object walker = phone.sprite(1);
        // Standing on the ground at the walker's x is a side contact: health drops from 4 to 3 and
        // knockback is set.
        phone.place(Phone.of(walker, "posX"), 160);
        Phone.waitUntil(() -> phone.i("health") == 3, 2000);
        assertTrue(phone.i("knockback") != 0);
        // Waits until the knockback has ended and the player has landed, so that neither moves the
        // player off the drop position.
        Phone.waitUntil(() -> phone.i("knockback") == 0 && !phone.b("jumping"), 3000);
        dropOnto(phone, walker);
        Phone.waitUntil(() -> Phone.of(walker, "alive") == 0, 2000);
        // A stomp scores 10 and leaves health at 3, so it costs nothing.
        assertEquals(10, phone.i("score"));
        assertEquals(3, phone.i("health"));
        phone.stop();
    }

    @Test
    public void signKindOpensTheLastBoxAndEndsTheLevel() {
        Phone phone = at(2);
        // On level 2 the sign kind 9 opens popup 9. FIRE ends the level, and highestLevel becomes
        // 3, the level after it.
        phone.place(Phone.of(phone.sprite(9), "posX"), 160);
        Phone.waitUntil(() -> phone.i("popupMode") == 9, 2000);
        phone.press(Phone.FIRE);
        phone.waitState(17);
        assertEquals(3, phone.i("highestLevel"));
        phone.stop();
    }

    @Test
    public void movingPlatformCarriesThePlayer() {
        Phone phone = at(1);
        Object platform = phone.sprite(10);
        dropOnto(phone, platform);
        Phone.waitUntil(() -> phone.get("ridingSprite") == platform, 2000);
        phone.frames(10);
        // Riding puts the player's feet on the platform's top: playerY is the platform's posY
        // minus the 32-pixel height.
        assertEquals(Phone.of(platform, "posY") - 32, phone.i("playerY"));
        int offset = phone.i("playerX") - Phone.of(platform, "posX");
        phone.frames(10);
        // Ten frames later the player's x offset from the platform is kept within 2 pixels, so the
        // player moves with it.
        assertEquals(offset, phone.i("playerX") - Phone.of(platform, "posX"), 2);
        phone.stop();
    }

    @Test
    public void creatureHurtsUntilTheBarIsFullThenIsLiftedAndShakenOffForABonus() {
        Phone phone = at(1);
        Object creature = phone.sprite(8);
        int active = phone.i("activeSprites");
        // The first touch only hurts (4 to 3) and grabs nothing, because comboCount is still low.
        phone.place(Phone.of(creature, "posX") - 4, 160);
        Phone.waitUntil(() -> phone.i("health") == 3, 2000);
        assertNull(phone.get("heldSprite"));
        // Waits out the invulnerability, or the second touch would be ignored.
        Phone.waitUntil(() -> phone.i("invulnTimer") == 0, 5000);
        // A comboCount of 20 is what the test uses as a full bar; the grab then sets it back to 0.
        phone.set("comboCount", 20);
        phone.place(Phone.of(creature, "posX") - 4, 160);
        Phone.waitUntil(() -> phone.get("heldSprite") == creature, 2000);
        assertEquals(0, phone.i("comboCount"));
        int score = phone.i("score");
        // Presses key 5 (code 53), two frames each, capped at 60 presses so the test ends even if
        // the creature never lets go.
        for (int i = 0; i < 60 && phone.get("heldSprite") != null; i++) {
            phone.press(53);
        }
        assertNull("shaken off by 20 presses, fewer while a hit holds the player back", phone.get("heldSprite"));
        assertEquals(0, Phone.of(creature, "alive"));
        assertEquals(active - 1, phone.i("activeSprites"));
        assertTrue(phone.i("score") > score + 50);
        phone.stop();
    }

    @Test
    public void timedLevelCountsDownAndThePlayerDiesAtZero() {
        Phone phone = at(3);
        int seconds = phone.i("timerSeconds");
        // The clock starts at 100; up to three seconds may already be gone while the intro box
        // closes.
        assertTrue(seconds > 97 && seconds <= 100);
        Phone.waitUntil(() -> phone.i("timerSeconds") < seconds, 3000);
        // The field is a short, and reflection does not narrow an Integer to short, so the value
        // is cast first.
        phone.set("timerSeconds", (short) 1);
        Phone.waitUntil(() -> !phone.b("alive"), 3000);
        assertEquals(2, phone.i("lives"));
        Phone.waitUntil(() -> phone.b("alive"), 5000);
        // Losing a life costs one of three, and the respawn refills the clock to 100.
        assertEquals(100, phone.i("timerSeconds"));
        phone.stop();
    }

    @Test
    public void conveyorsPushThePlayerAlong() {
        Phone phone = at(4);
        // With no key held, ten frames on the conveyor near column 7 carry the player more than 10
        // pixels right. The one near column 36 carries it more than 10 pixels left.
        phone.place(7 * 16, 160);
        phone.frames(10);
        assertTrue(phone.i("playerX") > 7 * 16 + 10);
        phone.place(36 * 16, 160);
        phone.frames(10);
        assertTrue(phone.i("playerX") < 36 * 16 - 10);
        phone.stop();
    }

    @Test
    public void guardianFallsAfterTwentyStompsWithItsHelpersAndTheGameEnds() {
        Phone phone = at(6);
        Object guardian = phone.sprite(19);
        // Each pass restores health to 4 so the player cannot die. It drops onto the guardian only
        // while shakeCount is 0. The loop is capped at 300 passes of 3 frames.
        for (int i = 0; i < 300 && Phone.of(guardian, "alive") == 1; i++) {
            phone.set("health", 4);
            if (phone.i("shakeCount") == 0) {
                dropOnto(phone, guardian);
            }
            phone.frames(3);
        }
        // The "Class.field" form reads the static shotsLeft of Enemy rather than of GameCanvas.
        assertEquals(0, phone.i("Enemy.shotsLeft"));
        assertEquals(0, Phone.of(guardian, "alive"));
        // Three more frames pass before the helpers, kinds 20 and 22, are checked.
        phone.frames(3);
        assertEquals(0, Phone.of(phone.sprite(20), "alive"));
        assertEquals(0, Phone.of(phone.sprite(22), "alive"));
        assertEquals(1000, phone.i("score"));
        phone.waitState(21);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitState(19);
        phone.stop();
    }

    /** Reaches the name entry: a score over the table's last (100), then game over. */
    static Phone toNameEntry(Phone phone) {
        // The default table ends at 100. The stomp at column 64 scores 100, and the pickup near
        // column 7 adds 5, making 105, which beats the last entry.
        phone.place(64 * 16 - 4, 100);
        Phone.waitUntil(() -> phone.i("score") == 100, 3000);
        phone.place(7 * 16 - 24, 160);
        Phone.waitUntil(() -> phone.i("score") == 105, 3000);
        // With one life left, the fall at column 67 ends the game (state 16), and FIRE leads to
        // name entry (state 19).
        phone.set("lives", 1);
        phone.place(67 * 16, 150);
        phone.waitState(16);
        phone.press(Phone.FIRE);
        phone.waitState(19);
        return phone;
    }

    @Test
    public void nameIsEnteredWithThePhoneKeypadAndMarkedInTheTable() {
        Phone phone = toNameEntry(at(0));
        // Keypad multi-tap: key 2 (code 50) twice gives B. Twelve idle frames commit the letter,
        // so key 3 then starts a new one, D.
        phone.press(50);
        phone.press(50);
        phone.frames(12);
        phone.press(51);
        assertEquals("BD", phone.get("nameBuffer").toString());
        // CLEAR removes D. Key 4 three times gives I, and the two presses of key 0 end the buffer
        // with 0.
        phone.press(Phone.CLEAR);
        phone.press(52);
        phone.press(52);
        phone.press(52);
        phone.press(48);
        phone.press(48);
        assertEquals("BI0", phone.get("nameBuffer").toString());
        // After RIGHT_SOFT the stored name is BI, one character shorter than the buffer. LEFT_SOFT
        // confirms and shows the table.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(20);
        // 105 ranks fifth (index 4), taking the place of 100, and that row is marked.
        assertEquals(4, ((Integer) phone.canvas("highlightIndex")).intValue());
        assertEquals("BI", ((String[]) phone.canvas("highScoreNames"))[4]);
        assertEquals(105, ((int[]) phone.canvas("highScores"))[4]);
        phone.stop();
    }

    @Test
    public void savedProgressIsReadAtTheNextStart() {
        // Clears the .microemulator folder in the home directory, so the first file-backed start
        // reads no earlier records.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = playHard(new Phone(true).toMenu(false));
        phone.set("score", 150);
        // Score 150 and one cheat: highestLevel becomes 1. The fall at column 60 with the last
        // life leads to game over and name entry.
        phone.cheat();
        phone.set("lives", 1);
        phone.place(60 * 16, 150);
        phone.waitState(16);
        phone.press(Phone.FIRE);
        phone.waitState(19);
        // Key 2 once gives A, which LEFT_SOFT confirms.
        phone.press(50);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(20);
        phone.stop();

        // A second file-backed start reads back the table row, the level reached and both
        // settings.
        Phone again = new Phone(true);
        assertEquals("A", ((String[]) again.canvas("highScoreNames"))[4]);
        assertEquals(150, ((int[]) again.canvas("highScores"))[4]);
        assertEquals(1, again.i("highestLevel"));
        assertTrue(again.b("hardMode"));
        assertTrue(again.b("sfxOn"));
        again.toMenu(false);
        again.press(Phone.FIRE);
        again.waitState(10);
        // The level menu shows a level index plus one, so highestLevel 1 reads "Level: 2".
        assertEquals("Level: 2", ((String[]) again.get("menuLevels"))[1]);
        again.stop();
    }

    /**
     * Deletes depth-first, children before their folder, because File.delete does not remove a
     * folder that still has entries. listFiles returns null for a plain file or a missing path,
     * which ends the recursion.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
