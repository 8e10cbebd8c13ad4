/*
 * Plays level 0 and level 2 by key presses and placed positions to check loading, running and
 * jumping, climbing, slopes, animated tiles, pickups and hazards, walls, signs, lives and
 * checkpoints, the exit, the wall-jump start of level 2, and the pause menu. Positions are given
 * as a column times 16, minus 8 to centre the 32-pixel player on a column, at y 160 for the
 * ground. The helpers cell and highest read the tile map and the peak of a jump. Results are read
 * from GameCanvas's static fields after some frames, or by polling.
 */
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 10, 11, 13, 15, 16 and 18 on the shipped levels, and the rules they rest on. Positions are
 * those of level 0 (tiles of 16 pixels; the player is 32x32 and stands at y 160 on the ground).
 */
public class PlayTest {

    /** The cell of the level at a tile. */
    static int cell(Phone phone, int col, int row) {
        try {
            Object map = phone.get("tileMap");
            // Reads the public cells array of the loaded tile map, indexed by row then column.
            return ((byte[][]) map.getClass().getField("cells").get(map))[row][col];
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The lowest y the player reaches (the highest point of a jump) within some frames. */
    static int highest(Phone phone, int frames) {
        int top = phone.i("playerY");
        for (int i = 0; i < frames; i++) {
            phone.frames(1);
            top = Math.min(top, phone.i("playerY"));
        }
        // Screen y grows downward, so the peak of a jump is the smallest y seen.
        return top;
    }

    @Test
    public void firstLevelLoadsWithProgressAndOpensWithItsIntro() throws Exception {
        Phone phone = new Phone().toMenu(false);
        // Two FIREs pass the level menu and start loading. Polling every 10 ms notes each
        // stateFrame during which stateFrames is 5, so at least three different loading steps must
        // be seen before play (state 15).
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        Set<Integer> steps = new HashSet<Integer>();
        for (int i = 0; i < 300 && phone.i("state") != 15; i++) {
            if (phone.i("stateFrames") == 5) {
                steps.add(phone.i("stateFrame"));
            }
            Thread.sleep(10);
        }
        assertTrue(steps.toString(), steps.size() >= 3);
        assertEquals(0, phone.i("loadedLevel"));
        // spriteCount is the highest sprite index, so 1 means two sprites.
        assertEquals("in normal mode only the walker and the guard", 1, phone.i("spriteCount"));
        assertEquals(1000, phone.i("popupMode"));
        assertTrue(((Vector<?>) phone.get("infoLines")).size() > 4);
        // Key 5 (code 53) scrolls the intro text to 4; DOWN then leaves the box closed.
        phone.press(53);
        assertEquals(4, phone.i("infoScroll"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.i("popupMode"));
        phone.stop();
    }

    @Test
    public void playerRunsJumpsCrouchesAndTheCameraFollows() {
        Phone phone = new Phone().toMenu(false).play();
        phone.hold(Phone.RIGHT, 20);
        assertTrue(phone.i("playerX") > 80);
        assertTrue(phone.i("cameraX") > 0);
        // The background moves at half the camera's speed and repeats every 176 pixels: cameraX
        // 400 gives 200 % 176 = 24.
        assertEquals((phone.i("cameraX") >> 1) % 176, phone.i("backOffset"));
        phone.frames(10);
        phone.press(Phone.UP);
        // A jump from the ground at 160 rises above y 125, more than 35 pixels, and lands back on
        // 160.
        assertTrue(highest(phone, 30) < 125);
        assertEquals(160, phone.i("playerY"));
        phone.down(Phone.DOWN);
        phone.frames(2);
        assertTrue(phone.b("crouchHeld"));
        assertEquals(29, phone.i("frameIndex"));
        phone.up(Phone.DOWN);
        int x = phone.i("playerX");
        // Key 3 (code 51) jumps forward to the right, carrying the player more than 20 pixels. Key
        // 1 (code 49) does the same to the left.
        phone.hold(51, 5);
        assertTrue(phone.b("jumping"));
        phone.frames(10);
        assertTrue(phone.i("playerX") > x + 20);
        x = phone.i("playerX");
        phone.hold(49, 5);
        phone.frames(10);
        assertTrue(phone.i("playerX") < x - 20);
        phone.stop();
    }

    @Test
    public void laddersAndRopesAreClimbedUpAndDown() {
        Phone phone = new Phone().toMenu(false).play();
        // Column 37 minus 8 puts the player's centre, 600, on the ladder tile's centre. Climbing
        // up ends on the ledge at y 96 and climbing down back on the ground.
        phone.place(37 * 16 - 8, 160);
        phone.down(Phone.UP);
        phone.frames(3);
        assertTrue(phone.b("climbing"));
        Phone.waitUntil(() -> !phone.b("climbing"), 5000);
        phone.up(Phone.UP);
        phone.frames(15);
        assertEquals("on the ledge at the ladder's top", 96, phone.i("playerY"));
        phone.down(Phone.DOWN);
        phone.frames(3);
        assertTrue(phone.b("climbing"));
        Phone.waitUntil(() -> !phone.b("climbing"), 5000);
        phone.up(Phone.DOWN);
        assertEquals(160, phone.i("playerY"));
        // The rope at column 72 ends on a ledge at y 64.
        phone.place(72 * 16 - 8, 160);
        phone.hold(Phone.UP, 40);
        phone.frames(15);
        assertEquals("on the ledge at the rope's top", 64, phone.i("playerY"));
        phone.stop();
    }

    @Test
    public void slopesCarryThePlayerUpAndDown() {
        Phone phone = new Phone().toMenu(false).play();
        phone.place(330, 160);
        phone.down(Phone.RIGHT);
        Set<Integer> heights = new HashSet<Integer>();
        // Records every y while running right from x 330 to 530. There must be the raised ground
        // at 144 and some y strictly between 144 and 160, so the ramp has no one-tile step.
        for (int i = 0; i < 80 && phone.i("playerX") < 530; i++) {
            heights.add(phone.i("playerY"));
            phone.frames(1);
        }
        phone.up(Phone.RIGHT);
        assertTrue(heights.toString(), heights.contains(144));
        heights.removeIf(y -> y <= 144 || y >= 160);
        assertFalse("no step between ground and raised ground", heights.isEmpty());
        assertEquals(160, phone.i("playerY"));
        phone.stop();
    }

    @Test
    public void animatedTilesStepThroughTheirFrames() throws Exception {
        Phone phone = new Phone().toMenu(false).play();
        Object map = phone.get("tileMap");
        java.lang.reflect.Method marker = map.getClass().getMethod("getMarker", int.class);
        Set<Object> frames = new HashSet<Object>();
        for (int i = 0; i < 10; i++) {
            // Over ten frames the animated marker -2 takes the values 43, 44 and 45.
            frames.add(marker.invoke(map, -2));
            phone.frames(1);
        }
        assertTrue(frames.toString(), frames.contains(43) && frames.contains(44) && frames.contains(45));
        phone.stop();
    }

    @Test
    public void itemsAndHazardsTakeEffect() {
        Phone phone = new Phone().toMenu(false).play();
        phone.place(100, 160);
        // Running right from x 100 collects at least two pickups, each worth 5 times the combo,
        // and removes the one at column 7, row 11 from the map.
        phone.hold(Phone.RIGHT, 10);
        int combo = phone.i("comboCount");
        assertTrue(combo >= 2);
        assertEquals(5 * combo, phone.i("score"));
        assertEquals(0, cell(phone, 7, 11));
        // The points pickup at column 45 adds 5 and leaves the combo as it was.
        phone.place(45 * 16 - 8, 96);
        phone.frames(2);
        assertEquals("points", 5 * combo + 5, phone.i("score"));
        assertEquals(combo, phone.i("comboCount"));
        // Column 53 is a hazard: one health point and a spell of invulnerability. Then the
        // checkpoint at 57, health back to 4 at 59, and a fourth life at 61.
        phone.place(53 * 16, 150);
        Phone.waitUntil(() -> phone.i("health") == 3, 3000);
        assertTrue(phone.i("invulnTimer") > 0);
        phone.place(57 * 16 - 8, 160);
        phone.frames(2);
        assertEquals("checkpoint", 57, phone.i("startCol"));
        phone.place(59 * 16 - 8, 160);
        phone.frames(2);
        assertEquals(4, phone.i("health"));
        phone.place(61 * 16 - 8, 160);
        phone.frames(2);
        assertEquals("extra life", 4, phone.i("lives"));
        // Dropping from y 100 onto the spring at column 49 throws the player above y 90.
        phone.place(49 * 16 - 8, 100);
        phone.frames(15);
        assertTrue("the spring throws the player higher than it fell from", highest(phone, 30) < 90);
        phone.stop();
    }

    @Test
    public void wallsAndCeilingsStopThePlayer() {
        Phone phone = new Phone().toMenu(false).play();
        phone.place(40 * 16 - 8, 160);
        // Under the ledge at column 40 a jump peaks lower than y 135.
        phone.press(Phone.UP);
        assertTrue("the ledge above is a ceiling", highest(phone, 15) > 135);
        phone.place(83 * 16 - 48, 160);
        // Running at the wall at column 83 stops the player short of x 1312, and five more frames
        // of RIGHT leave x unchanged.
        phone.hold(Phone.RIGHT, 15);
        int x = phone.i("playerX");
        assertTrue(x < 83 * 16 - 16);
        phone.hold(Phone.RIGHT, 5);
        assertEquals(x, phone.i("playerX"));
        phone.stop();
    }

    @Test
    public void signOffersReadAndOpensItsBox() {
        Phone phone = new Phone().toMenu(false).play();
        phone.place(64, 160);
        phone.frames(2);
        // Standing at the sign at x 64 offers a selection, which LEFT_SOFT opens as box 1. The box
        // text is joined with spaces and its double spaces collapsed, then compared.
        assertTrue(phone.b("hasSelection"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.i("popupMode"));
        assertEquals("Press up at a ladder or rope to climb it, down to climb down.",
                String.join(" ", (Vector<String>) phone.get("infoLines")).replace("  ", " "));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.i("popupMode"));
        phone.stop();
    }

    @Test
    public void livesAreLostByHitsOrFallsAndTheLevelRestartsAtTheCheckpoint() {
        Phone phone = new Phone().toMenu(false).play();
        // Falling into the pit at column 67 costs a life, and the player restarts at x 32 because
        // no checkpoint has been reached.
        phone.place(67 * 16, 150);
        Phone.waitUntil(() -> !phone.b("alive"), 3000);
        assertEquals(2, phone.i("lives"));
        Phone.waitUntil(() -> phone.b("alive"), 5000);
        assertEquals("back at the start", 32, phone.i("playerX"));
        phone.place(57 * 16 - 8, 160);
        phone.frames(2);
        Phone.waitUntil(() -> phone.i("invulnTimer") == 0, 5000);
        // After the checkpoint at column 57, a hazard hit with 1 health point kills. The respawn
        // is at 912 (57 times 16) with health refilled to 4.
        phone.set("health", 1);
        phone.place(53 * 16, 150);
        Phone.waitUntil(() -> !phone.b("alive"), 3000);
        assertEquals(1, phone.i("lives"));
        Phone.waitUntil(() -> phone.b("alive"), 5000);
        assertEquals("back at the checkpoint", 57 * 16, phone.i("playerX"));
        assertEquals(4, phone.i("health"));
        // A fall with the last life ends the game (state 16), and FIRE leads to the table (state
        // 20).
        phone.place(67 * 16, 150);
        phone.waitState(16);
        phone.press(Phone.FIRE);
        phone.waitState(20);
        phone.stop();
    }

    @Test
    public void exitOpensOnceNoCountingEnemyIsLeftAndTheNextLevelIsUnlocked() {
        Phone phone = new Phone().toMenu(false).play();
        // While the guard is alive, the exit at column 76 keeps the level running (state 15). The
        // stomp at column 64 clears the last counting enemy for 100 points, and then the exit ends
        // the level.
        phone.place(76 * 16 - 16, 160);
        phone.frames(5);
        assertEquals("the guard is still there", 15, phone.i("state"));
        phone.place(64 * 16 - 4, 100);
        Phone.waitUntil(() -> phone.i("activeSprites") == 0, 3000);
        assertEquals(100, phone.i("score"));
        phone.place(76 * 16 - 16, 160);
        phone.waitState(17);
        phone.press(Phone.FIRE);
        phone.waitState(15);
        assertEquals(1, phone.i("loadedLevel"));
        assertEquals(1, phone.i("highestLevel"));
        // Reaching level 1 unlocks it, and the level menu now offers "Level: 2".
        assertEquals("Level: 2", ((String[]) phone.get("menuLevels"))[1]);
        phone.stop();
    }

    /** The third level opens with a shot from a wall, then the wall: key 3 jumps the one, then the other. */
    @Test
    public void theThirdLevelsFirstWallIsJumpedWithKeysAlone() {
        Phone phone = new Phone().toMenu(false).play().cheat().cheat();
        assertEquals(2, phone.i("loadedLevel"));
        Object shot = phone.sprite(16);
        // Waits until the first shot is visible between x 80 and 105, so the first jump meets it.
        Phone.waitUntil(() -> Phone.of(shot, "visible") == 1 && Phone.of(shot, "posX") < 105 && Phone.of(shot, "posX") > 80, 5000);
        for (int jump = 0; jump < 2; jump++) {
            // Each pass holds key 3 from take-off to landing, one jump for the shot and one for
            // the wall.
            phone.down(51);
            Phone.waitUntil(() -> phone.b("jumping"), 3000);
            Phone.waitUntil(() -> !phone.b("jumping"), 3000);
            phone.up(51);
        }
        // The player's centre must reach column 13's left edge, 208 pixels, with health still 4.
        assertTrue("past the wall at column 12", phone.i("playerX") + 16 >= 13 * 16);
        assertEquals("not lifted over by a shot's hit", 4, phone.i("health"));
        phone.stop();
    }

    @Test
    public void pauseMenuTogglesSoundShowsHelpResumesAndQuits() {
        Phone phone = new Phone().toMenu(true).play();
        // RIGHT_SOFT pauses (state 18). FIRE on the first entry turns sound off and rewrites its
        // label. DOWN and FIRE open help (state 12), and FIRE in help returns to play.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(18, phone.i("state"));
        phone.press(Phone.FIRE);
        assertFalse(phone.b("soundOn"));
        assertEquals("Sound: off", ((String[]) phone.get("menuPause"))[0]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(12, phone.i("state"));
        phone.press(Phone.FIRE);
        assertEquals(15, phone.i("state"));
        // A second RIGHT_SOFT resumes play. From the pause menu, UP wraps to the last entry, which
        // quits to the title and unloads the level (loadedLevel -1).
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, phone.i("state"));
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitState(7);
        assertEquals(-1, phone.i("loadedLevel"));
        phone.stop();
    }
}
