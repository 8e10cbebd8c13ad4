/*
 * Runs the whole game on one canvas: a thread calls runStateMachine and then repaints about every
 * 60 ms, and the integer field state decides what runStateMachine updates, what paint draws and
 * how keyPressed reacts. Startup and level loading are spread over several frames. paint moves
 * state 1 to 2 and 13 to 14 after drawing a progress bar, so each loading step comes after a
 * visible frame. During play (state 15), updatePlayer moves the player through the tile map using
 * per-tile flag bits, the camera follows, and enemies near the view are updated and tested for
 * contact. Nearly all data sits in static fields shared by the update, paint and key methods,
 * which synchronize on this canvas, while high scores and options are kept in two record stores.
 */
import com.symevel.mobile.sound.SoundPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Created by initSoundPlayer in the first startup loading step. Every play, stop and vibrate
     * call below assumes it exists, which is true from the sound prompt (state 3) onward.
     */
    public static SoundPlayer soundPlayer;
    /**
     * Surface offsets for sloped tiles. A tile's shape value picks the row, and entry x % 16 gives
     * how many pixels below the tile top the surface lies in that column. Row 0 is empty because
     * shape 0 means a flat top and is never indexed. Rows 1 and 2 rise across one tile, and rows 3
     * to 6 cover half a tile each. Example: shape 2 at x = 37 gives entry 5, so in tile row 3 the
     * surface is at 48 + 5 = 53.
     */
    public static final char[][] heightTable = {new char[0],
            {15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {15, 15, 14, 14, 13, 13, 12, 12, 11, 11, 10, 10, 9, 9, 8, 8},
            {7, 7, 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1, 1, 0, 0},
            {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7},
            {8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15}};
    /**
     * Used to build the sound player and to end the application once run's loop exits.
     */
    private static XozPlatform platform;
    /**
     * Level whose images and map are in memory, or -1 when none. loadLevelImages and
     * loadBackground compare it with the requested level to skip reloads, so releaseImages sets it
     * back to -1 to force a full reload.
     */
    public static int loadedLevel = -1;
    /**
     * Level being loaded or played. State 15 increments it when a level is cleared, and levels 0
     * to 6 exist before the final screens.
     */
    public static int selectedLevel = 0;
    /**
     * Start level offered by the level menu and saved to storage. It cycles between 0 and
     * highestLevel, and clearing a level sets it to the next level.
     */
    public static int unlockedLevel = 0;
    /**
     * Highest level reached. It is saved in both record stores and is the upper wrap bound when
     * picking a start level.
     */
    public static int highestLevel = 0;
    private Thread gameThread;
    /**
     * While true, run keeps repainting but skips runStateMachine.
     */
    private static boolean paused = false;
    private static String[] menuMain = null;
    private static String[] menuLevels = null;
    private static String[] menuOptions = null;
    private static String[] menuPause = null;
    /**
     * Highlighted row of whichever menu is current. keyPressed wraps it to the menu length, and
     * most menu changes reset it to 0.
     */
    private static int menuSelected = 0;
    /**
     * Help text wrapped into lines. helpScroll is the first line shown, and helpHasMore is
     * recomputed in each help paint so runStateMachine knows whether scrolling down is allowed.
     */
    private static Vector helpLines = null;
    private static int helpScroll = 0;
    private static boolean helpHasMore = true;
    /**
     * Current screen: 1 and 2 startup loading, 3 sound prompt, 6 title load, 7 title, 8 main menu,
     * 9 options, 10 level menu, 11 help from the title, 12 help from pause, 13 and 14 level
     * loading, 15 play, 16 out of lives, 17 level cleared, 18 pause menu, 19 name entry, 20
     * high-score table, 21 and 22 final screens, 23 exit.
     */
    private static int state = 1;
    /**
     * Step counter of the current loading sequence. stateFrames is the step count: 14 at startup
     * (sound player plus 13 sounds) and 5 for each level load, and paint draws the bar from their
     * ratio.
     */
    private static int stateFrame = 0;
    private static int stateFrames = 14;
    /**
     * Set by the exit trigger, the cheat sequence or paint after an exit popup. State 15 consumes
     * and clears it on the next frame.
     */
    public static boolean advanceLevel = false;
    /**
     * Set when the info box with popupMode 9 is dismissed. The next state-15 paint turns it into
     * advanceLevel.
     */
    public static boolean exitRequested = false;
    /**
     * 0 when no info box is open; otherwise selectedLevel * 10 + the info slot, or 1000 for the
     * box shown when level 0 starts. While it is non-zero, enemies and the level timer stop, and
     * play keys only page or close the box.
     */
    public static int popupMode = 0;
    /**
     * Set when a type-1 trigger tile is touched and cleared before each side-cell scan, so it
     * stays true only while the player overlaps such a tile. selectionX and selectionY hold that
     * tile's column and row.
     */
    private static boolean hasSelection = false;
    private static int selectionX = 0;
    private static int selectionY = 0;
    /**
     * Raw info-box texts. infoLines holds the current one wrapped for drawing.
     */
    private static String[] infoTexts = null;
    private static Vector infoLines = null;
    public static String[] gameTexts = null;
    public static Font font = null;
    private static Image titleImage = null;
    /**
     * Used by index below: 0 and 1 are bottom-left hints (1 while more info text follows), 2 and 3
     * are menu hints, 4 and 5 are full and empty health, 6 is drawn beside the lives count, and 7
     * is the image slid in by shakeFrames.
     */
    private static Image[] uiImages = null;
    /**
     * soundOn gates every play call and is not saved. sfxOn gates vibration and is kept in the
     * options store.
     */
    public static boolean soundOn = true;
    public static boolean sfxOn = true;
    /**
     * Adds the level objects typed 76 and above as extra enemies. Saved in both record stores.
     */
    public static boolean hardMode = false;
    /**
     * Tile images of the loaded tileset group, replaced by loadBackground.
     */
    private static Image[] backTiles = null;
    /**
     * Player frames from player.pak, indexed through runFrames, leftFrames and climbFrames.
     */
    private static Image[] spriteImages = null;
    /**
     * Parallax layer image. backImageWidth is the step used when tiling it across the screen.
     */
    private static Image backImage = null;
    private static int backImageWidth = 0;
    /**
     * Map column and row of each info spot, indexed by the level object type that placed it.
     * findKeySlot maps a selected trigger tile back to that index.
     */
    private static int[] tileCoordX = new int[10];
    private static int[] tileCoordY = new int[10];
    /**
     * Bit flags per tile index, as tested in this class: 1 animated, 2 ground that findLandingY
     * lands on, 4 wall or ceiling, 8 climbable, 16 pickup for interactCell, 32 damaging, 128
     * trigger for triggerCell, 256 a surface that pushes, lifts or bounces the player. Combined
     * values such as 6 (2 + 4) set several bits at once.
     */
    private static short[] tileFlags = null;
    /**
     * Subtype for tiles with an action flag: the damage amount for flag 32, the pickup or trigger
     * kind for 16 and 128, and the push, spring or lift kind for 256.
     */
    private static byte[] tileTypes = null;
    /**
     * Parallel per-animation tables: current tile, first and last tile, frames to wait, and wait
     * counter. A map cell stores animation i as -i - 1 and is resolved through animFirst.
     */
    private static byte[] animCurrent;
    private static byte[] animFirst;
    private static byte[] animLast;
    private static byte[] animDelay;
    private static byte[] animCounter;
    /**
     * Number of tile animations in the loaded tileset: 3 for tileset 0, 8 for tileset 1.
     */
    public static int animLength = 0;
    /**
     * Map of the loaded level. Cells hold tile indices, 0 when empty and negative for animated
     * tiles.
     */
    public static TileMap tileMap = null;
    /**
     * Index of the last used slot in sprites, -1 when the level has none. Update and draw loops
     * run from it down to 0.
     */
    public static short spriteCount = 0;
    /**
     * Fixed capacity of 60 enemies per level.
     */
    public static Enemy[] sprites = new Enemy[60];
    /**
     * Lowered when a held enemy is thrown. The exit trigger only sets advanceLevel while it is
     * zero.
     */
    public static short activeSprites = 0;
    /**
     * Seconds left on the level timer, -1 when the level has none. timerTick counts 18 frames per
     * second, and timerText caches the number that is drawn.
     */
    private static short timerSeconds = -1;
    private static short timerTick = -1;
    private static String timerText = "";
    /**
     * 1 when facing right and -1 when facing left. It selects the frame table and multiplies the
     * run speed.
     */
    public static int direction = 1;
    public static boolean jumping = false;
    public static boolean moveHeld = false;
    public static boolean crouchHeld = false;
    /**
     * Set once the death sequence in updatePlayer finishes. State 15 then respawns the player or,
     * with no lives left, ends the game.
     */
    public static boolean gameWon = false;
    /**
     * Signed pixels of pending knockback, applied at most 4 per frame. While it is non-zero,
     * keyPressed ignores play keys.
     */
    public static int knockback = 0;
    /**
     * Frames of immunity after damage or respawn. The player blinks while it counts down.
     */
    public static int invulnTimer = 0;
    /**
     * Vertical speed of the death sequence. It starts negative so the player rises before falling.
     */
    private int scrollTimer = 0;
    /**
     * Enemy currently held. While set, updatePlayer freezes the player and runs the throw
     * countdown instead of normal movement.
     */
    public static Enemy heldSprite = null;
    /**
     * throwCooldown drives a 4-frame shake, and throwPower counts presses toward 20. chargeValue
     * falls from 100 once every chargeTimer (3) frames and is the score given on release;
     * chargeText is its drawn label.
     */
    private static int throwCooldown = 0;
    private static int throwPower = 0;
    private static int chargeTimer = 0;
    private static int chargeValue = 0;
    private static String chargeText = "";
    /**
     * Respawn tile. It is set by the level's type-0 object and moved by checkpoint pickups.
     */
    private static int startCol = 0;
    private static int startRow = 0;
    public static int lives = 3;
    public static String livesText = "3";
    public static boolean alive = true;
    public static int health = 4;
    /**
     * Type-1 pickups collected, capped at 20. It survives respawns and is reset when an enemy is
     * picked up.
     */
    public static int comboCount = 0;
    /**
     * Index into runSpeeds, so 0 means not moving under the player's own power.
     */
    private static int runFrame = 0;
    /**
     * Position in jumpSpeeds and its direction: 1 while rising, -1 while falling.
     */
    public static int jumpIndex = 0;
    public static int jumpDirection = 1;
    public static int playerX;
    public static int playerY;
    public static int playerWidth;
    public static int playerHeight;
    public static int frameIndex;
    /**
     * Hitbox offsets and size relative to playerX and playerY. updatePlayer sets different boxes
     * for the side scan, the wall test and enemy contact, and overlapsSprite uses whichever box
     * was set last.
     */
    public static int hitboxX = 0;
    public static int hitboxY = 0;
    public static int hitboxWidth = 0;
    public static int hitboxHeight = 0;
    /**
     * Frame table in use: runFrames, leftFrames or climbFrames, indexed by frameIndex.
     */
    public static short[] currentFrames;
    /**
     * Enemy the player stands on. Its velocity is added to the player's movement each frame.
     */
    public static Enemy ridingSprite = null;
    /**
     * grabbing is set by tryGrab and enables the ladder checks in updatePlayer. climbing is set by
     * startClimb and switches to climb movement and frames.
     */
    public static boolean grabbing = false;
    public static int climbDirection = 0;
    public static boolean climbing = false;
    public static boolean atLadderTop = false;
    /**
     * X the player snaps to when a climb begins, computed by tryGrab from the ladder column.
     */
    private static int ropeX = 0;
    /**
     * Sprite image for each frame number when facing right: 0 standing, 1 to 8 running, 9 rising,
     * 10 falling, 11 to 18 and 19 to 26 two idle loops of eight, 27 dead, 28 holding an enemy, 29
     * crouching.
     */
    private static final short[] runFrames = {1, 10, 11, 12, 13, 14, 15, 16,
            17, 20, 21, 27, 27, 27, 27, 28, 28, 28, 28, 31, 31, 31, 31, 32,
            32, 32, 32, 33, 34, 36, 0};
    /**
     * Same frame numbers as runFrames, pointing at the left-facing images.
     */
    private static final short[] leftFrames = {0, 2, 3, 4, 5, 6, 7, 8, 9, 18,
            19, 25, 25, 25, 25, 26, 26, 26, 26, 29, 29, 29, 29, 30, 30, 30,
            30, 33, 34, 35, 0};
    /**
     * Entries 0 to 7 animate climbing and entries 8 to 15 the pose at the top of a ladder.
     */
    private static final short[] climbFrames = {22, 22, 22, 22, 23, 23, 23, 23,
            24, 24, 24, 24, 24, 24, 24, 24};
    /**
     * Vertical pixels per frame by jumpIndex. A rise reads upward from its start index, and a fall
     * reads back down and stays at 10 once index 0 is reached. A jump started at index 4 rises 7 +
     * 7 + 6 + ... + 1 + 0 = 46 px.
     */
    private final char[] jumpSpeeds = {10, 9, 8, 8, 7, 7, 6, 5, 5, 4, 3, 3, 2,
            2, 1, 1, 0};
    /**
     * Horizontal pixels per frame by runFrame. Holding a direction ramps the speed from 0 to 4
     * over six frames, and releasing slows it by one entry per frame.
     */
    private final char[] runSpeeds = {0, 1, 2, 2, 3, 3, 4};
    /**
     * Scratch rows of {cell value, column, row} filled by the collect methods and reused every
     * frame. Only collectSideCells fills all six rows.
     */
    private int[][] collisionCells = new int[6][3];
    /**
     * idleCounter counts still frames up to 200, idleFrames is how many 8-frame idle loops remain,
     * and idleFrame alternates between the loop starts 11 and 19.
     */
    private int idleCounter = 0;
    private int idleFrames = 0;
    private int idleFrame = 11;
    private static String scoreText = "0";
    private static int score = 0;
    /**
     * World position of the floating popup text. popupTimer is how many frames it stays, and paint
     * moves it up one pixel per frame.
     */
    private static int popupX = 0;
    private static int popupY = 0;
    private static int popupTimer = 0;
    private static String popupText = "0";
    /**
     * Top-left world pixel of the 176 by 208 view, clamped between 0 and maxCameraX or maxCameraY.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int maxCameraY;
    private static int maxCameraX;
    /**
     * Distance from the view's left edge to the player. State 15 slides it 8 px per frame between
     * viewportOffsetX and viewportWidth minus the player width, depending on facing.
     */
    public static int cameraOffset = 0;
    public static int viewportOffsetX;
    public static int viewportWidth;
    /**
     * Horizontal scroll of the background layer, which moves at half the camera speed and wraps
     * every backImageWidth pixels.
     */
    private static int backOffset;
    private static int titleTimer = 0;
    /**
     * Five entries in descending score order. highlightIndex marks the newly entered row in the
     * table, or is -1 for none.
     */
    private String[] highScoreNames = new String[5];
    private int[] highScores = new int[5];
    private int highlightIndex = -1;
    /**
     * Handle shared by all record-store methods. scoreStoreName holds scores plus progress,
     * optionsStoreName holds progress plus sfxOn, and recordBytes is scratch space.
     */
    private static RecordStore recordStore;
    private static String scoreStoreName = "roccohs";
    private static String optionsStoreName = "roccoopt";
    private static byte[] recordBytes;
    /**
     * Name typed in state 19, at most 8 characters.
     */
    private static StringBuffer nameBuffer = new StringBuffer(8);
    /**
     * Multi-tap state: the last key pressed, the position in that key's letter list, and the
     * frames since the last digit (counted up in state 19). Pressing the same key again within 10
     * frames replaces the last letter instead of adding one.
     */
    private static int lastKey = -1;
    private static int keyCycle = 0;
    private static int keyRepeat = 0;
    /**
     * Letters cycled by each digit key during name entry, indexed by the digit.
     */
    public static final char[][] nameLetters = {{' ', '0'},
            {'.', ',', '?', '!', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
    /**
     * hasMoreInfo is set while painting the info box and read by keyPressed to decide between
     * paging and closing. infoScroll is the first line shown.
     */
    private static boolean hasMoreInfo = false;
    private static int infoScroll = 0;
    /**
     * Progress through cheatSequence. Matching all six keys during play advances the level.
     */
    private static int cheatIndex = 0;
    private static int[] cheatSequence = {KEY_NUM7, KEY_NUM9, KEY_NUM7, KEY_NUM9, KEY_NUM0, KEY_NUM0};
    /**
     * Help scrolling direction while a key is held: 0 none, 1 up, 2 down.
     */
    private static int keyHeld = 0;
    /**
     * Frame counters that make the combo icon and the bottom hints blink.
     */
    private int blinkCounterA = 0;
    private int blinkCounterB = 0;
    /**
     * shakeFrames sets how far the combo icon is slid in and decays toward comboCount. shakeCount
     * is the number of paints left that jolt the view.
     */
    public static int shakeFrames = 0;
    public static int shakeCount = 0;
    // Each method only runs when its value matches the same entry of SplashCanvas.keys.
    public static int guardKey0 = 52752;
    public static int guardKey1 = 42062;
    public static int guardKey2 = 5934;
    public static int guardKey3 = 19415;
    public static int guardKey4 = 57264;
    public static int guardKey5 = 5343;
    public static int guardKey6 = 31457;
    public static int guardKey7 = 55572;

    /**
     * Loads font, UI images and texts before anything else. gameTexts must be loaded before
     * initHighScores, which takes default names from it. loadOptions runs after loadHighScores, so
     * the level and hard-mode values from the options record win. The menu arrays start with plain
     * labels, and updateMenuLabels later rewrites some of them.
     */
    public GameCanvas(XozPlatform platform) {
        GameCanvas.platform = platform;
        setFullScreenMode(true);
        // Facing right, the camera keeps the player 44 px from the left edge. Facing left, it
        // keeps the player at 132 minus the player width.
        viewportOffsetX = 44;
        viewportWidth = 132;
        font = new Font("/font", false);
        uiImages = loadImages("/ui.pak");
        gameTexts = loadStrings("/game.txt");
        String[] helpText = loadStrings("/help.txt");
        // Only the first help string is used, wrapped to the full 176-pixel width.
        helpLines = font.wrapText(helpText[0], 176);
        infoTexts = loadStrings("/infoboxes.txt");
        initHighScores();
        loadHighScores();
        loadOptions();
        menuMain = new String[]{gameTexts[0], gameTexts[1], gameTexts[2], gameTexts[3], gameTexts[4]};
        menuLevels = new String[]{gameTexts[5], gameTexts[6]};
        menuOptions = new String[]{gameTexts[7], gameTexts[9]};
        menuPause = new String[]{gameTexts[7], gameTexts[2], gameTexts[4]};
    }

    /**
     * Creates the game thread only once, so a later start after pause only clears the paused flag.
     */
    public final void start() {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        serviceRepaints();
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.setPriority(Thread.MAX_PRIORITY);
            gameThread.start();
        }
        paused = false;
    }

    public final void pause() {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        paused = true;
    }

    /**
     * Reads a big-endian short count followed by that many strings. Failures are swallowed: a
     * missing resource gives null, and a short file leaves the later entries null.
     */
    public final String[] loadStrings(String fileName) {
        if (guardKey1 != SplashCanvas.keys[1]) return null;
        String[] strings = null;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            int count = stream.readShort();
            strings = new String[count];

            for (int i = 0; i < count; ++i) {
                strings[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
        }

        return strings;
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    public static final Image loadImage(String fileName) {
        if (guardKey5 != SplashCanvas.keys[5]) return null;

        try {
            return Image.createImage(fileName);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pack format: a short count, then one short length per image, then the image files back to
     * back. One buffer sized to the largest entry is reused for every image, since each
     * createImage call decodes its bytes before the next read. On failure the array comes back
     * with nulls from the failed entry onward, or as null if the header was unreadable.
     */
    public final Image[] loadImages(String fileName) {
        if (guardKey5 != SplashCanvas.keys[5]) return null;
        Image[] images = null;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
            int count = stream.readShort();
            int[] sizes = new int[count];
            images = new Image[count];
            int maxSize = 0;

            for (int i = 0; i < count; ++i) {
                sizes[i] = stream.readShort();
                if (sizes[i] > maxSize) {
                    maxSize = sizes[i];
                }
            }

            byte[] buffer = new byte[maxSize];

            for (int i = 0; i < sizes.length; ++i) {
                stream.read(buffer, 0, sizes[i]);
                images[i] = Image.createImage(buffer, 0, sizes[i]);
            }

            stream.close();
            System.gc();
        } catch (Exception e) {
        }

        return images;
    }

    /**
     * Player images are loaded once and kept until releaseImages clears them.
     */
    public final void ensureSpriteImages() {
        if (guardKey6 != SplashCanvas.keys[6]) return;
        if (spriteImages == null) {
            spriteImages = loadImages("/player.pak");
        }
    }

    /**
     * Levels 0 to 5 share enemies.pak and level 6 uses boss.pak. The set is reloaded only when
     * loadedLevel is -1 or belongs to the other group, so going from level 2 to 3 keeps the
     * images, while going from 5 to 6 reloads them. This runs before loadLevel updates
     * loadedLevel, so loadedLevel still names the previous level here.
     */
    public final void loadLevelImages(int levelIndex) {
        if (guardKey6 != SplashCanvas.keys[6]) return;
        boolean reload = true;
        if (levelIndex < 6) {
            if (loadedLevel != -1 && loadedLevel != 6) {
                reload = false;
            }
        } else if (loadedLevel != -1 && loadedLevel >= 6) {
            reload = false;
        }

        if (reload) {
            // Dropping the old array before the gc call lets its images be collected before the
            // new pack is allocated.
            Enemy.images = null;
            System.gc();
            Enemy.images = loadImages(levelIndex < 6 ? "/enemies.pak" : "/boss.pak");
        }
    }

    /**
     * Levels 0 to 3 use back.png and tiles.pak with tileset 0, and levels 4 to 6 use back2.png and
     * tiles2.pak with tileset 1. As with enemy images, staying within one group skips the reload.
     * The flag and animation tables must match the tile pack, because loadLevel and every
     * collision test read cells through them.
     */
    public final void loadBackground(int levelIndex) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        boolean reload = true;
        if (levelIndex < 4) {
            if (loadedLevel != -1 && loadedLevel < 4) {
                reload = false;
            }
        } else if (loadedLevel != -1 && loadedLevel >= 4) {
            reload = false;
        }

        if (reload) {
            if (levelIndex < 4) {
                backImage = loadImage("/back.png");
                backImageWidth = backImage.getWidth();
                backTiles = null;
                if (tileMap != null) {
                    tileMap.clearTiles();
                }

                System.gc();
                backTiles = loadImages("/tiles.pak");
                initTileFlags(0);
                initAnimTables(0);
            } else {
                backImage = loadImage("/back2.png");
                backImageWidth = backImage.getWidth();
                backTiles = null;
                if (tileMap != null) {
                    tileMap.clearTiles();
                }

                System.gc();
                backTiles = loadImages("/tiles2.pak");
                System.gc();
                initTileFlags(1);
                initAnimTables(1);
            }
        }

        System.gc();
    }

    /**
     * Frees every level image and sets loadedLevel to -1, so the next level load rebuilds
     * everything. Called when leaving play for the title or the end-of-game screens.
     */
    public final void releaseImages() {
        if (guardKey7 != SplashCanvas.keys[7]) return;
        backImage = null;
        spriteImages = null;
        backTiles = null;
        if (tileMap != null) {
            tileMap.clearTiles();
        }
        Enemy.images = null;
        System.gc();
        loadedLevel = -1;
    }

    /**
     * Finds the y of the ground surface at or below the point (x, y), using flag 2 tiles and their
     * slopes. If the point's own cell is sloped ground and the point lies above the slope, that
     * surface is returned. Otherwise the column is scanned downward from the next row. Example: a
     * shape-2 cell in row 2 and x = 37 give a surface of 32 + 5 = 37, so y = 34 returns 37.
     */
    public static final int findLandingY(TileMap tileMap, int x, int y) {
        if (guardKey5 != SplashCanvas.keys[5]) return 0;
        int row = y >> 4;
        int col = x >> 4;
        int cell = tileMap.getCell(col, row);
        byte shape;
        if (hasTileFlag(cell, (short) 2)) {
            // Animated cells (negative) and empty cells never slope.
            if (cell > 0) {
                shape = tileMap.flags[cell];
            } else {
                shape = 0;
            }

            if (shape > 0) {
                int surfaceY = (row << 4) + heightTable[shape][x % 16];
                if (y < surfaceY) {
                    return surfaceY;
                }
            }
        }

        ++row;

        while (row < tileMap.rows && !hasTileFlag(tileMap.getCell(col, row), (short) 2)) {
            ++row;
        }

        if (row >= tileMap.rows) {
            // With no ground below in this column, a value below the map bottom keeps the player
            // falling until the fall check in updatePlayer kills them.
            return tileMap.pixelHeight + 100;
        }

        cell = tileMap.getCell(col, row);
        if (cell > 0) {
            shape = tileMap.flags[cell];
        } else {
            shape = 0;
        }

        if (shape > 0) {
            return (row << 4) + heightTable[shape][x % 16];
        }

        return row << 4;
    }

    private static void setTileCoord(int slot, int x, int y) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        tileCoordX[slot] = x;
        tileCoordY[slot] = y;
    }

    /**
     * Returns the first slot whose coordinates match, or -1. loadLevel never writes slot 0, so it
     * keeps 0,0; keyPressed requires a positive slot, which ignores both 0 and -1.
     */
    public static final int findKeySlot(int x, int y) {
        if (guardKey0 != SplashCanvas.keys[0]) return 0;

        for (int i = 0; i < 10; ++i) {
            if (tileCoordX[i] == x && tileCoordY[i] == y) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Negative values are animated cells and are looked up through the first tile of their
     * animation. Example in tileset 0: cell -2 reads tileFlags[animFirst[1]] = tileFlags[43] = 17,
     * which holds bits 16 and 1. A mask with several bits would match if any one of them is set.
     */
    public static final boolean hasTileFlag(int index, short flag) {
        if (guardKey2 != SplashCanvas.keys[2]) return false;
        if (index >= 0) {
            if ((tileFlags[index] & flag) > 0) {
                return true;
            }
        } else if ((tileFlags[animFirst[-index - 1]] & flag) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Resolves animated cells through animFirst the same way hasTileFlag does.
     */
    public static final byte tileTypeAt(int index) {
        if (guardKey5 != SplashCanvas.keys[5]) return 0;
        return index >= 0 ? tileTypes[index] : tileTypes[animFirst[-index - 1]];
    }

    /**
     * The parameter picks tileset 0 (levels 0 to 3) or 1 and shadows the static state field. The
     * arrays get one extra slot so the highest tile index, 72 or 79, is valid. Entries left at 0
     * have no behaviour and do not block.
     */
    public final boolean initTileFlags(int state) {
        if (guardKey0 != SplashCanvas.keys[0]) return false;
        int size = state == 0 ? 72 : 79;
        tileFlags = new short[size + 1];
        tileTypes = new byte[size + 1];
        int i;
        if (state == 0) {
            for (i = 1; i < 8; ++i) {
                // 6 = 2 + 4: ground that also blocks from the sides and from below.
                tileFlags[i] = 6;
            }

            for (i = 10; i < 18; ++i) {
                tileFlags[i] = 6;
            }

            // 10 = 2 + 8: a climbable tile that can also be stood on, which updatePlayer reads as
            // the top of a ladder.
            tileFlags[19] = 10;
            tileFlags[20] = 8;
            tileFlags[21] = 8;
            tileFlags[22] = 8;
            tileFlags[23] = 2;
            tileFlags[24] = 2;

            for (i = 31; i < 38; ++i) {
                tileFlags[i] = 2;
            }

            // 38 = 32 + 4 + 2: a solid hazard that deals tileTypes[38] = 1 damage when stood on.
            tileFlags[38] = 38;
            tileTypes[38] = 1;
            // 258 = 256 + 2: ground of type 3, which relaunches a falling player at full jump
            // strength.
            tileFlags[39] = 258;
            tileTypes[39] = 3;
            // Trigger type 1 marks an info spot that the -6 key opens, and trigger type 2 (tiles
            // 61, 63, 67) is the exit.
            tileFlags[40] = 128;
            tileTypes[40] = 1;
            // 17 = 16 + 1: an animated pickup, here type 2, which restores health.
            tileFlags[41] = 17;
            tileTypes[41] = 2;
            tileFlags[43] = 17;
            tileTypes[43] = 1;
            tileFlags[46] = 16;
            tileTypes[46] = 3;
            tileFlags[47] = 16;
            tileTypes[47] = 3;
            tileFlags[61] = 128;
            tileTypes[61] = 2;
            tileFlags[63] = 128;
            tileTypes[63] = 2;
            // 257 = 256 + 1: an animated type-4 surface, which lifts the player 1 px when met in
            // the side scan.
            tileFlags[64] = 257;
            tileTypes[64] = 4;
            tileFlags[67] = 128;
            tileTypes[67] = 2;
            tileFlags[69] = 16;
            tileTypes[69] = 4;
            tileFlags[70] = 16;
            tileTypes[70] = 5;
            tileFlags[71] = 8;
            tileFlags[72] = 10;
        } else {
            for (i = 1; i < 11; ++i) {
                tileFlags[i] = 6;
            }

            // Flag 1 alone: an animated tile with no collision or action.
            tileFlags[11] = 1;

            for (i = 14; i < 18; ++i) {
                tileFlags[i] = 2;
            }

            for (i = 18; i < 36; ++i) {
                tileFlags[i] = 6;
            }

            // 129 = 128 + 1: an animated info spot.
            tileFlags[36] = 129;
            tileTypes[36] = 1;
            tileFlags[39] = 8;
            tileFlags[40] = 10;
            tileFlags[41] = 10;
            // 259 = 256 + 2 + 1: animated ground that pushes the player 2 px per frame, left for
            // type 2 (tile 42) and right for type 1 (tile 45).
            tileFlags[42] = 259;
            tileTypes[42] = 2;
            tileFlags[45] = 259;
            tileTypes[45] = 1;
            tileFlags[52] = 257;
            tileTypes[52] = 4;
            tileFlags[54] = 257;
            tileTypes[54] = 4;
            tileFlags[65] = 17;
            tileTypes[65] = 2;
            tileFlags[67] = 16;
            tileTypes[67] = 4;
            tileFlags[68] = 16;
            tileTypes[68] = 5;
            tileFlags[69] = 16;
            tileTypes[69] = 3;
            tileFlags[70] = 1;
            tileFlags[75] = 38;
            tileTypes[75] = 1;
            tileFlags[78] = 128;
            tileTypes[78] = 2;
            tileFlags[79] = 128;
            tileTypes[79] = 2;
        }

        return true;
    }

    /**
     * Maps the first tile of an animation to its negative cell code, -i - 1 for animation i. A
     * tile index that starts no animation maps to 0, an empty cell.
     */
    private static int tileIndexOf(int index) {
        if (guardKey5 != SplashCanvas.keys[5]) return 0;
        int len = animFirst.length;

        for (int i = 0; i < len; ++i) {
            if (animFirst[i] == index) {
                return -i - 1;
            }
        }

        return 0;
    }

    /**
     * Advances animation index and returns its current tile. The counter must exceed the delay, so
     * a delay of 6 changes the tile every 7 calls; after animLast it wraps to animFirst.
     */
    public static final int nextAnimFrame(int index) {
        if (guardKey7 != SplashCanvas.keys[7]) return 0;
        if (++animCounter[index] > animDelay[index]) {
            if (++animCurrent[index] > animLast[index]) {
                animCurrent[index] = animFirst[index];
            }

            animCounter[index] = 0;
        }

        return animCurrent[index];
    }

    /**
     * Each animation cycles from its first to its last tile inclusive. Level files reference the
     * first tile, and flags are looked up on it. Example: animation 1 of tileset 0 shows tiles 43,
     * 44 and 45, each for 5 calls, then returns to 43. The parameter shadows the static state
     * field just as in initTileFlags.
     */
    public final boolean initAnimTables(int state) {
        if (guardKey7 != SplashCanvas.keys[7]) return false;
        if (state == 0) {
            animLength = 3;
        } else {
            animLength = 8;
        }

        animCurrent = new byte[animLength];
        animFirst = new byte[animLength];
        animLast = new byte[animLength];
        animDelay = new byte[animLength];
        animCounter = new byte[animLength];
        if (state == 0) {
            animCurrent[0] = 41;
            animFirst[0] = 41;
            animLast[0] = 42;
            animDelay[0] = 6;
            animCurrent[1] = 43;
            animFirst[1] = 43;
            animLast[1] = 45;
            animDelay[1] = 4;
            animCurrent[2] = 64;
            animFirst[2] = 64;
            animLast[2] = 65;
            animDelay[2] = 4;
        } else {
            animCurrent[0] = 11;
            animFirst[0] = 11;
            animLast[0] = 13;
            animDelay[0] = 4;
            animCurrent[1] = 36;
            animFirst[1] = 36;
            animLast[1] = 38;
            animDelay[1] = 3;
            animCurrent[2] = 42;
            animFirst[2] = 42;
            animLast[2] = 44;
            animDelay[2] = 3;
            animCurrent[3] = 45;
            animFirst[3] = 45;
            animLast[3] = 47;
            animDelay[3] = 3;
            animCurrent[4] = 52;
            animFirst[4] = 52;
            animLast[4] = 53;
            animDelay[4] = 4;
            animCurrent[5] = 54;
            animFirst[5] = 54;
            animLast[5] = 55;
            animDelay[5] = 4;
            animCurrent[6] = 65;
            animFirst[6] = 65;
            animLast[6] = 66;
            animDelay[6] = 6;
            animCurrent[7] = 70;
            animFirst[7] = 70;
            animLast[7] = 71;
            animDelay[7] = 6;
        }

        return true;
    }

    /**
     * Only level index 3 has a limit, 100 seconds. Every other level turns the timer off with -1.
     * It is called again on respawn, so dying restarts the clock.
     */
    public final void setTimer(int levelIndex) {
        if (guardKey2 != SplashCanvas.keys[2]) return;
        if (levelIndex == 3) {
            timerSeconds = 100;
            timerTick = 18;
            timerText = String.valueOf(timerSeconds);
        } else {
            timerSeconds = -1;
        }
    }

    /**
     * Level file format: width and height bytes, then width * height signed cell bytes row by row,
     * then a short object count with three bytes per object (column, row, type). After reading,
     * the player is placed at the start tile and the camera is centred on them. The tileset and
     * player images must already be loaded, since the flags and player size are used here.
     */
    public final void loadLevel(int levelIndex) {
        if (guardKey1 != SplashCanvas.keys[1]) return;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/level").append(levelIndex).append(".dat").toString()));
            int mapW = stream.read();
            int mapH = stream.read();
            tileMap = new TileMap(mapW, mapH, backTiles, 16, 16);

            for (int row = 0; row < mapH; ++row) {
                for (int col = 0; col < mapW; ++col) {
                    byte cell = stream.readByte();
                    // Cell 0 stays empty. Animated tiles are stored as their negative animation
                    // code from tileIndexOf.
                    if (cell > 0) {
                        if (hasTileFlag(cell, (short) 1)) {
                            tileMap.setCell(col, row, (byte) tileIndexOf(cell));
                        } else {
                            tileMap.setCell(col, row, cell);
                        }
                    }
                }
            }

            // spriteCount is pre-incremented below, so it ends as the last filled index, or -1
            // with no enemies.
            spriteCount = -1;
            activeSprites = 0;
            short objectCount = stream.readShort();

            for (int objIndex = 0; objIndex < objectCount; ++objIndex) {
                int objX = stream.read();
                int objY = stream.read();
                byte objType = stream.readByte();
                // Type 0 is the start tile and types up to 10 are info spots. Types below 76 are
                // enemies of kind type - 10, so type 12 gives kind 2.
                if (objType == 0) {
                    startCol = objX;
                    startRow = objY;
                } else if (objType <= 10) {
                    setTileCoord(objType, objX, objY);
                } else if (objType < 76) {
                    sprites[++spriteCount] = new Enemy(objType - 10, objX, objY);
                } else if (hardMode) {
                    // Types 76 and up appear only in hard mode and are shifted by 75, so type 77
                    // also gives kind 2.
                    sprites[++spriteCount] = new Enemy(objType - 75, objX, objY);
                }
            }

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 12 by 14 tiles of 16 px cover 192 by 224 pixels, more than the 176 by 208 screen.
        tileMap.setViewSize(12, 14);
        // Each call pairs a tile index of the loaded tileset with a value from 1 to 6, the range
        // of non-empty heightTable rows that the slope code reads from tileMap.flags.
        if (levelIndex < 4) {
            tileMap.setFlag(2, 1);
            tileMap.setFlag(3, 2);
        } else {
            tileMap.setFlag(4, 1);
            tileMap.setFlag(5, 3);
            tileMap.setFlag(6, 4);
            tileMap.setFlag(7, 5);
            tileMap.setFlag(8, 6);
            tileMap.setFlag(9, 2);
        }

        // resetLevelState reads the player size from spriteImages, which is why the loading steps
        // load player images before the level.
        resetLevelState();
        setStartPosition(startCol, startRow);
        // These bounds keep the whole view inside the map. For example, a pixelHeight of 640 stops
        // cameraY at 431.
        maxCameraY = tileMap.pixelHeight - 208 - 1;
        maxCameraX = tileMap.pixelWidth - 176 - 1;
        cameraOffset = 44;
        cameraX = playerX - viewportOffsetX;
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }

        // Centres the player vertically, since 104 is half the 208-pixel screen height.
        cameraY = playerY + (playerHeight >> 1) - 104;
        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }

        // The background scrolls at half speed. Example: cameraX 500 with a 176-wide image gives
        // 250 % 176 = 74, so paint starts tiling at x = -74.
        backOffset = (cameraX >> 1) % backImageWidth;
        setTimer(levelIndex);
        loadedLevel = levelIndex;
    }

    /**
     * Axis-aligned box test between the player's current hitbox and the sprite's hit box. The left
     * and top edges compare strictly and the far edges inclusively, so a player edge touching the
     * sprite's left or top edge counts as overlap. Invisible sprites never overlap.
     */
    public final boolean overlapsSprite(Enemy sprite) {
        if (guardKey1 != SplashCanvas.keys[1]) return false;
        return sprite.visible && playerX + hitboxX < sprite.posX
                + sprite.hitOffsetX + sprite.hitWidth && playerX + hitboxX
                + hitboxWidth >= sprite.posX + sprite.hitOffsetX && playerY
                + hitboxY < sprite.posY + sprite.hitOffsetY + sprite.hitHeight
                && playerY + hitboxY + hitboxHeight >= sprite.posY
                + sprite.hitOffsetY;
    }

    /**
     * Clears per-life player state at level load and on each respawn. Score, lives and the
     * checkpoint are kept. comboCount is cleared here, so state 15 saves and restores it around a
     * respawn.
     */
    public final void resetLevelState() {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        currentFrames = runFrames;
        frameIndex = 0;
        playerWidth = spriteImages[0].getWidth();
        playerHeight = spriteImages[0].getHeight();
        direction = 1;
        jumping = false;
        moveHeld = false;
        gameWon = false;
        knockback = 0;
        invulnTimer = 0;
        // Starting negative makes the death sequence rise first. For a 32-pixel sprite it starts
        // at -8, so the player rises 36 px before falling.
        scrollTimer = -(playerHeight >> 2);
        throwCooldown = 0;
        heldSprite = null;
        throwPower = 0;
        idleCounter = 0;
        idleFrames = 0;
        alive = true;
        health = 4;
        comboCount = 0;
        runFrame = 0;
        jumpIndex = 0;
        jumpDirection = 1;
    }

    /**
     * Puts the player's feet on the bottom edge of the start tile. For row 5 and a 32-pixel
     * sprite, playerY = 96 - 32 = 64.
     */
    public final void setStartPosition(int x, int y) {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        playerX = x << 4;
        playerY = (y + 1 << 4) - playerHeight;
    }

    public static final void setPlayerPosition(int x, int y) {
        if (guardKey2 != SplashCanvas.keys[2]) return;
        playerX = x;
        playerY = y;
    }

    /**
     * Picks the frame table for the facing. Any value other than 1 or -1 keeps the current table,
     * and the animation restarts at frame 0 in every case.
     */
    public static final void setRunDirection(int direction) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        GameCanvas.direction = direction;
        switch (GameCanvas.direction) {
            case -1:
                currentFrames = leftFrames;
                break;
            case 1:
                currentFrames = runFrames;
                break;
            default:
                break;
        }

        frameIndex = 0;
    }

    /**
     * dir is the climb direction times 3 px per frame: -1 moves up, 1 moves down, and 0 holds
     * still (used on key release). The player snaps to ropeX only when a climb begins, not when
     * its direction changes. At a ladder top the frame starts in the upper half of climbFrames.
     */
    public final void startClimb(int dir) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        climbDirection = dir;
        if (!climbing) {
            setPlayerPosition(ropeX, playerY);
        }

        climbing = true;
        currentFrames = climbFrames;
        if (atLadderTop) {
            frameIndex = 8;
        } else {
            frameIndex = 0;
        }
    }

    /**
     * Calling setRunDirection with the current direction swaps the climb frames back to the facing
     * table.
     */
    public static final void cancelClimb() {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        if (climbing) {
            grabbing = false;
            climbing = false;
            climbDirection = 0;
            atLadderTop = false;
            setRunDirection(direction);
        }
    }

    /**
     * index is where in jumpSpeeds the rise starts: 0 for the strongest jump (81 px), 4 for a
     * normal jump (46 px), 6 for a damage hop (32 px). Starting any jump leaves the ridden sprite.
     */
    public static final void startJump(int index) {
        if (guardKey6 != SplashCanvas.keys[6]) return;
        jumping = true;
        jumpIndex = index;
        jumpDirection = 1;
        ridingSprite = null;
    }

    public static final boolean isFalling() {
        if (guardKey3 != SplashCanvas.keys[3]) return false;
        return jumpDirection == -1;
    }

    /**
     * When this runs while a sprite is being ridden, moveHeld is also cleared, so the player stops
     * running on landing.
     */
    public static final void stopJump() {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        jumping = false;
        jumpIndex = 0;
        jumpDirection = 1;
        if (ridingSprite != null) {
            moveHeld = false;
        }
    }

    /**
     * Fills row 0 of out with the cell under the player's horizontal centre shifted by dx, at
     * height playerY + dy. Callers pick dy: playerHeight for the cell below the feet, playerHeight
     * - 1 for the cell the feet are in, and a negative dy for the head.
     */
    private void collectFeetCells(int[][] out, int dx, int dy) {
        if (guardKey2 != SplashCanvas.keys[2]) return;
        int col = playerX + (playerWidth >> 1) + dx >> 4;
        int row = playerY + dy >> 4;
        out[0][0] = tileMap.getCell(col, row);
        out[0][1] = col;
        out[0][2] = row;
    }

    /**
     * Samples one column at the hitbox's left edge plus dx, at the top, middle and bottom of the
     * hitbox.
     */
    private void collectBodyCells(int[][] out, int dx, int dy) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        int col = playerX + hitboxX + dx >> 4;
        int row = playerY + hitboxY + dy >> 4;
        out[0][0] = tileMap.getCell(col, row);
        out[0][1] = col;
        out[0][2] = row;
        row = (playerY + hitboxY + dy + (hitboxHeight >> 1)) / 16;
        out[1][0] = tileMap.getCell(col, row);
        out[1][1] = col;
        out[1][2] = row;
        row = (playerY + hitboxY + dy + hitboxHeight - 1) / 16;
        out[2][0] = tileMap.getCell(col, row);
        out[2][1] = col;
        out[2][2] = row;
    }

    /**
     * Rows 0 to 2 sample the top, middle and bottom of the hitbox in the column 8 px inside its
     * left edge, and rows 3 to 5 repeat this one column to the right. The hitbox set by the caller
     * decides the heights.
     */
    private void collectSideCells(int[][] out, int dx, int dy) {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        int col = playerX + hitboxX + dx + 8 >> 4;
        int row = playerY + hitboxY + dy >> 4;
        out[0][0] = tileMap.getCell(col, row);
        out[0][1] = col;
        out[0][2] = row;
        row = playerY + hitboxY + dy + (hitboxHeight >> 1) >> 4;
        out[1][0] = tileMap.getCell(col, row);
        out[1][1] = col;
        out[1][2] = row;
        row = playerY + hitboxY + dy + hitboxHeight - 1 >> 4;
        out[2][0] = tileMap.getCell(col, row);
        out[2][1] = col;
        out[2][2] = row;
        ++col;
        row = playerY + hitboxY + dy >> 4;
        out[3][0] = tileMap.getCell(col, row);
        out[3][1] = col;
        out[3][2] = row;
        row = playerY + hitboxY + dy + (hitboxHeight >> 1) >> 4;
        out[4][0] = tileMap.getCell(col, row);
        out[4][1] = col;
        out[4][2] = row;
        row = playerY + hitboxY + dy + hitboxHeight - 1 >> 4;
        out[5][0] = tileMap.getCell(col, row);
        out[5][1] = col;
        out[5][2] = row;
    }

    /**
     * Looks for a climbable cell (flag 8) in the centre column, either just below the feet when
     * going down or 4 px above them when going up. ropeX then lines the player up with that
     * column: column 10 and a 24-pixel sprite give 160 - 6 = 154. keyPressed calls startClimb
     * again right after this, and that call sets the final direction.
     */
    public final void tryGrab(boolean downward) {
        if (guardKey1 != SplashCanvas.keys[1]) return;
        int[][] cells = new int[1][3];
        if (downward) {
            collectFeetCells(cells, 0, playerHeight + 2);
        } else {
            collectFeetCells(cells, 0, playerHeight - 4);
        }

        if (hasTileFlag(cells[0][0], (short) 8)) {
            ropeX = (cells[0][1] << 4) - (playerWidth >> 2);
            if (downward) {
                startClimb(-1);
            } else {
                startClimb(1);
            }

            grabbing = true;
            runFrame = 0;
        }
    }

    /**
     * Ignored while invulnerable. Otherwise it leaves any ladder and subtracts amount, and if
     * health stays above zero the player hops back against the facing. knockback of 10 moves the
     * player 4, 4, 4, 4, 4, 4, 3, 2, 1 px, 30 px in all, and 60 frames of immunity follow.
     */
    public static final void takeDamage(int amount) {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        if (invulnTimer == 0) {
            cancelClimb();
            health -= amount;
            if (health <= 0) {
                die();
            } else {
                if (sfxOn) {
                    soundPlayer.vibrate(250);
                }

                if (soundOn) {
                    soundPlayer.play(7);
                }

                runFrame = 0;
                startJump(6);
                knockback = -direction * 10;
                invulnTimer = 60;
            }
        }
    }

    /**
     * The alive flag makes this run once per life, so repeated hits or a fall while dying cost
     * only one life. updatePlayer then plays the death sequence.
     */
    public static final void die() {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        if (alive) {
            if (sfxOn) {
                soundPlayer.vibrate(500);
            }

            if (soundOn) {
                soundPlayer.play(8);
            }

            addLives(-1);
            health = 0;
            invulnTimer = 0;
            alive = false;
        }
    }

    public static final void addLives(int delta) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        lives += delta;
        livesText = String.valueOf(lives);
    }

    public static final void setLives(int value) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        lives = value;
        livesText = String.valueOf(lives);
    }

    /**
     * Starts the hold handled in updatePlayer: the charge starts at 100 and counts down, and the
     * combo is reset.
     */
    public static final void pickUp(Enemy enemy) {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        comboCount = 0;
        heldSprite = enemy;
        chargeTimer = 3;
        chargeValue = 100;
        chargeText = (new StringBuffer()).append(gameTexts[28]).append(chargeValue).toString();
        if (soundOn) {
            soundPlayer.play(9);
        }
    }

    /**
     * Applies a pickup by its type: 1 raises the combo and scores 5, 2 refills health, 3 scores 5,
     * 4 moves the respawn point here, 5 adds a life. Popups appear at the tile's top centre, so
     * column 3, row 5 gives (56, 80).
     */
    private void interactCell(int type, int col, int row) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        boolean consume = true;
        switch (type) {
            case 1:
                if (comboCount < 20) {
                    ++comboCount;
                    shakeFrames = 20;
                    addScore((col << 4) + 8, row << 4, 5);
                } else {
                    // At a combo of 20 the pickup stays on the map.
                    consume = false;
                }
                break;
            case 2:
                health = 4;
                showPopup((col << 4) + 8, row << 4, gameTexts[29]);
                break;
            case 3:
                addScore((col << 4) + 8, row << 4, 5);
                break;
            case 4:
                startCol = col;
                startRow = row;
                showPopup((col << 4) + 8, row << 4, gameTexts[30]);
                break;
            case 5:
                showPopup((col << 4) + 8, row << 4, gameTexts[31]);
                addLives(1);
                break;
            default:
                break;
        }

        // Every other type, including unknown ones, removes the tile and plays the pickup sound.
        if (consume) {
            tileMap.setCell(col, row, (byte) 0);
            if (soundOn) {
                soundPlayer.play(4);
            }
        }
    }

    /**
     * Type 1 marks an info spot for the -6 key. Type 2 is the exit and only works once
     * activeSprites has dropped to zero.
     */
    private void triggerCell(int type, int col, int row) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        switch (type) {
            case 1:
                hasSelection = true;
                selectionX = col;
                selectionY = row;
                break;
            case 2:
                if (activeSprites == 0) {
                    advanceLevel = true;
                }
                break;
            default:
                break;
        }
    }

    public static final void movePlayer(int deltaX, int deltaY) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        playerX += deltaX;
        playerY += deltaY;
    }

    private void setHitbox(int offsetX, int offsetY, int width, int height) {
        if (guardKey6 != SplashCanvas.keys[6]) return;
        hitboxX = offsetX;
        hitboxY = offsetY;
        hitboxWidth = width;
        hitboxHeight = height;
    }

    /**
     * Moves the player one frame. Death and enemy holding run their own short paths. Otherwise
     * input speed, jump speed, ridden sprite and surface effects build deltaX and deltaY, which
     * walls, slopes, ceilings and ground then limit. The move is applied once at the end, and the
     * animation frame follows.
     */
    public final void updatePlayer() {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        int deltaX = 0;
        int deltaY = 0;
        // Death sequence: the fall speed grows by 1 each frame, and once it passes 30 gameWon
        // hands control back to state 15.
        if (!alive) {
            movePlayer(0, scrollTimer++);
            frameIndex = 27;
            if (scrollTimer > 30) {
                gameWon = true;
            }
            return;
        }

        if (knockback > 0) {
            --knockback;
            deltaX += Math.min(4, knockback);
        } else if (knockback < 0) {
            ++knockback;
            deltaX += Math.max(-4, knockback);
        }

        if (invulnTimer > 0) {
            --invulnTimer;
        }

        // While an enemy is held, the player does not move except for the throw shake, and the
        // method returns early.
        if (heldSprite != null) {
            frameIndex = 28;
            if (throwCooldown > 0) {
                // A cooldown of 4 moves (-2,-2) twice, then (+2,+2) twice, so the shake ends where
                // it began.
                if (throwCooldown > 2) {
                    movePlayer(-2, -2);
                } else {
                    movePlayer(2, 2);
                }

                --throwCooldown;
            }

            // The charge drops by one every 3 frames, so it runs from 100 to 0 in 300 frames.
            --chargeTimer;
            if (chargeTimer == 0) {
                chargeTimer = 3;
                if (chargeValue > 0) {
                    --chargeValue;
                }

                chargeText = (new StringBuffer()).append(gameTexts[28]).append(chargeValue).toString();
            }

            // Twenty presses, or an empty charge, release the enemy for chargeValue points and
            // give 60 frames of immunity.
            if (throwPower >= 20 || chargeValue == 0) {
                addScore(heldSprite.posX + (heldSprite.width >> 1), playerY, chargeValue);
                heldSprite.attached = false;
                heldSprite.alive = false;
                heldSprite = null;
                --activeSprites;
                throwPower = 0;
                invulnTimer = 60;
                if (soundOn) {
                    soundPlayer.play(9);
                }
            }
            return;
        }

        if (climbing) {
            deltaY += climbDirection * 3;
        }

        // On a ladder only the climb offset moves the player. This block decides whether the feet
        // are still on a climbable cell.
        if (grabbing) {
            collectFeetCells(collisionCells, deltaX, deltaY + playerHeight - 1);
            // Climbing up past the top turns into a 12-pixel hop (jump index 11). Any other exit
            // sets the feet on top of the cell the feet reached.
            if (!hasTileFlag(collisionCells[0][0], (short) 8)) {
                if (climbDirection == -1) {
                    cancelClimb();
                    startJump(11);
                } else {
                    cancelClimb();
                    playerY = collisionCells[0][2] * 16 - playerHeight;
                    deltaY = 0;
                }
            } else {
                // The ladder top is a climbable cell that is also ground, checked at the feet and
                // one tile higher.
                atLadderTop = hasTileFlag(collisionCells[0][0], (short) 2);
                if (!atLadderTop) {
                    collectFeetCells(collisionCells, deltaX, deltaY + playerHeight - 1 - 16);
                    atLadderTop = hasTileFlag(collisionCells[0][0], (short) 2);
                }
            }
        } else {
            if (jumping) {
                // Rising subtracts the speed and falling adds it. At the end of the table the jump
                // turns into a fall, and the index then walks back down to the maximum fall speed.
                deltaY += -jumpDirection * jumpSpeeds[jumpIndex];
                jumpIndex += jumpDirection;
                if (jumpIndex < 0) {
                    jumpIndex = 0;
                }

                if (jumpIndex == jumpSpeeds.length) {
                    jumpDirection = -1;
                    --jumpIndex;
                }
            }

            if (moveHeld) {
                ++runFrame;
                // In the air, holding a direction jumps straight to full run speed.
                if (runFrame == runSpeeds.length || jumping) {
                    runFrame = runSpeeds.length - 1;
                }
            } else {
                --runFrame;
                if (runFrame < 0) {
                    runFrame = 0;
                }
            }

            if (ridingSprite != null) {
                deltaX += ridingSprite.velX;
                deltaY += ridingSprite.velY;
            }

            if (runFrame > 0) {
                deltaX += direction * runSpeeds[runFrame];
            }

            // The side scan ignores the lowest 8 px of the body. It can collect pickups, set the
            // info selection or lift the player on type-4 surfaces.
            hasSelection = false;
            setHitbox(0, 0, playerWidth, playerHeight - 8);
            collectSideCells(collisionCells, deltaX, deltaY);

            for (int i = 0; i < 6; ++i) {
                if (hasTileFlag(collisionCells[i][0], (short) 16)) {
                    interactCell(tileTypeAt(collisionCells[i][0]),
                            collisionCells[i][1], collisionCells[i][2]);
                } else if (hasTileFlag(collisionCells[i][0], (short) 128)) {
                    triggerCell(tileTypeAt(collisionCells[i][0]),
                            collisionCells[i][1], collisionCells[i][2]);
                } else if (hasTileFlag(collisionCells[i][0], (short) 256)) {
                    // Each matching type-4 cell lifts the player by 1 px this frame.
                    switch (tileTypeAt(collisionCells[i][0])) {
                        case 4:
                            --deltaY;
                            break;
                        default:
                            break;
                    }
                }
            }

            // The cell just below the feet can hurt, push 2 px sideways or act as a spring. The
            // spring only fires while falling and restarts the strongest jump.
            collectFeetCells(collisionCells, deltaX, deltaY + playerHeight);
            if (hasTileFlag(collisionCells[0][0], (short) 32)) {
                takeDamage(tileTypeAt(collisionCells[0][0]));
            } else if (hasTileFlag(collisionCells[0][0], (short) 256)) {
                switch (tileTypeAt(collisionCells[0][0])) {
                    case 1:
                        deltaX += 2;
                        break;
                    case 2:
                        deltaX -= 2;
                        break;
                    case 3:
                        if (isFalling()) {
                            startJump(0);
                            if (soundOn) {
                                soundPlayer.play(10);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            if (deltaX != 0) {
                // Clamps x to at least 2 and keeps the right edge inside the map width.
                if (playerX + deltaX < 2) {
                    deltaX = -playerX + 2;
                }

                if (playerX + deltaX + playerWidth > tileMap.pixelWidth) {
                    deltaX = tileMap.pixelWidth - (playerX + playerWidth);
                }

                // The search starts one tile above the feet to find ground the player would walk
                // into. A rise of at most |deltaX| is climbed as a slope when not jumping, so with
                // deltaX 4 ground 3 px higher gives deltaY = -3.
                int landingY = findLandingY(tileMap, playerX + deltaX + (playerWidth >> 1), playerY
                        + playerHeight - 16 - 1);
                int step = landingY - (playerY + playerHeight);
                if (step >= -Math.abs(deltaX) && step < 0 && !jumping) {
                    deltaY = landingY - (playerY + playerHeight);
                }

                setHitbox(0, 0, playerWidth, playerHeight);
                // Samples the column at the destination's horizontal centre with the full-height
                // box.
                collectBodyCells(collisionCells, deltaX + (playerWidth >> 1), 0);
                byte shape;
                if (collisionCells[1][0] > 0) {
                    shape = tileMap.flags[collisionCells[1][0]];
                } else {
                    shape = 0;
                }

                // The top cell blocks whenever it has the wall bit. The middle cell blocks unless
                // it is sloped. The bottom cell blocks only for a step higher than |deltaX| or
                // while jumping. A block stops the run and the horizontal move.
                if (hasTileFlag(collisionCells[0][0], (short) 4)
                        || hasTileFlag(collisionCells[1][0], (short) 4)
                        && shape == 0
                        || hasTileFlag(collisionCells[2][0], (short) 4)
                        && (step < -Math.abs(deltaX) || jumping)) {
                    runFrame = 0;
                    frameIndex = 0;
                    deltaX = 0;
                }
            }

            // Moving up: a wall cell at the head ends the rise and puts the hitbox top on that
            // cell's lower edge. Head at 70 moving 10 px into row 3 gives deltaY = 64 - 70 = -6.
            if (deltaY < 0) {
                collectFeetCells(collisionCells, 0, deltaY);
                if (hasTileFlag(collisionCells[0][0], (short) 4)) {
                    if (jumping) {
                        jumpIndex = jumpSpeeds.length - 1;
                        jumpDirection = -1;
                    }

                    deltaY = (collisionCells[0][2] + 1) * 16 - (playerY + hitboxY);
                }
            } else if (ridingSprite == null) {
                int landingY = findLandingY(tileMap, playerX + deltaX + (playerWidth >> 1), playerY
                        + playerHeight - 1);
                int gap = landingY - (playerY + deltaY + playerHeight);
                if (gap <= 0) {
                    if (isFalling()) {
                        stopJump();
                    }

                    if (gap < 0) {
                        deltaY = landingY - (playerY + playerHeight);
                    }
                } else if (gap > Math.abs(deltaX)) {
                    if (!jumping) {
                        startJump(jumpSpeeds.length - 1);
                        jumpDirection = -1;
                    }
                } else if (gap > 0) {
                    deltaY = gap;
                }
            }
        }

        // Enemy contact in updateSprites uses this narrower box, 6 px in from each side and 3 px
        // down from the top.
        setHitbox(6, 3, playerWidth - 12, playerHeight - 3);
        movePlayer(deltaX, deltaY);
        // The ride ends when the player is horizontally off the sprite's hit box or the feet are
        // more than 16 px below the sprite's top.
        if (ridingSprite != null) {
            if (playerX > ridingSprite.posX + ridingSprite.hitOffsetX + ridingSprite.hitWidth
                    || playerX + playerWidth < ridingSprite.posX + ridingSprite.hitOffsetX
                    || playerY + playerHeight > ridingSprite.posY + 16) {
                ridingSprite = null;
            }
        }

        // Dropping below the map kills the player even while immune.
        if (playerY > tileMap.pixelHeight && alive) {
            invulnTimer = 0;
            die();
        }

        updateAnimFrame();
    }

    /**
     * Steps frameIndex within currentFrames and wraps at both ends.
     */
    private void advanceFrame(int delta) {
        if (guardKey1 != SplashCanvas.keys[1]) return;
        int next = frameIndex + delta;
        int length = currentFrames.length;
        if (next == length) {
            next = 0;
        }

        if (next < 0) {
            next = length - 1;
        }

        frameIndex = next;
    }

    /**
     * Chooses frameIndex after movement: climb frames cycle within the lower or upper half of
     * climbFrames, crouching shows frame 29, and otherwise running, jumping or idle loops are
     * chosen.
     */
    private void updateAnimFrame() {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        if (climbDirection != 0) {
            // Reaching or leaving a ladder top jumps by 8 entries, moving into or out of the upper
            // half at the same step.
            if (atLadderTop && frameIndex < 8) {
                frameIndex += 8;
            } else if (atLadderTop || frameIndex < 8) {
                advanceFrame(1);
                if (frameIndex == 8) {
                    frameIndex = 0;
                }

                if (frameIndex == 16) {
                    frameIndex = 8;
                }
            } else {
                frameIndex -= 8;
            }

        } else if (crouchHeld) {
            frameIndex = 29;
        } else {
            // Any activity cancels idle loops and brings frames 11 to 19 back to standing.
            // Standing still counts toward the idle trigger.
            if (runFrame != 0 || jumping || grabbing || idleCounter > 200) {
                idleFrames = 0;
                if (frameIndex >= 11 && frameIndex <= 19) {
                    frameIndex = 0;
                }
            } else {
                ++idleCounter;
            }

            // After 200 still frames, four passes of the next idle loop play, alternating between
            // the loops at 11 and 19.
            if (idleCounter == 200) {
                if (idleFrame == 11) {
                    idleFrame = 19;
                } else {
                    idleFrame = 11;
                }

                frameIndex = idleFrame;
                idleFrames = 4;
                idleCounter = 0;
            } else if (idleFrames > 0) {
                advanceFrame(1);
                if (frameIndex >= idleFrame + 8) {
                    frameIndex = idleFrame;
                    --idleFrames;
                }

            } else {
                // Running cycles frames 1 to 8. Jumping then overrides the frame with 9 while
                // rising, or with 10 while falling or knocked back.
                if (runFrame > 0) {
                    advanceFrame(1);
                    if (frameIndex > 8) {
                        frameIndex = 1;
                    }
                } else if (!climbing) {
                    frameIndex = 0;
                }

                if (jumping) {
                    if (jumpDirection != -1 && knockback == 0) {
                        frameIndex = 9;
                    } else {
                        frameIndex = 10;
                    }
                }

            }
        }
    }

    /**
     * Drawn two frames out of every four while invulnerable, which makes the player blink.
     */
    public final void drawPlayer(Graphics graphics, int x, int y) {
        if (guardKey7 != SplashCanvas.keys[7]) return;
        if (invulnTimer % 4 < 2) {
            graphics.drawImage(spriteImages[currentFrames[frameIndex]], playerX + x, playerY + y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Shows the amount as a popup at the world point (x, y) for 30 frames.
     */
    public static final void addScore(int x, int y, int amount) {
        if (guardKey7 != SplashCanvas.keys[7]) return;
        score += amount;
        scoreText = String.valueOf(score);
        popupX = x;
        popupY = y;
        popupTimer = 30;
        popupText = String.valueOf(amount);
    }

    public static final void setScore(int value) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        score = value;
        scoreText = String.valueOf(score);
    }

    public static final void showPopup(int x, int y, String text) {
        if (guardKey1 != SplashCanvas.keys[1]) return;
        popupX = x;
        popupY = y;
        popupTimer = 30;
        popupText = text;
    }

    /**
     * Crouching shrinks the contact box to the lower body, 16 px down from the top. Only enemies
     * inside the camera window given to isNearby are updated and tested.
     */
    private void updateSprites() {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        if (crouchHeld) {
            setHitbox(0, 16, playerWidth, playerHeight - 16);
        }

        for (int i = spriteCount; i >= 0; --i) {
            if (sprites[i].isNearby(cameraX, cameraY, 176, 208)) {
                sprites[i].update();
                if (overlapsSprite(sprites[i])) {
                    sprites[i].handleContact();
                }
            }
        }

    }

    /**
     * Advances one frame of the current state. It shares the canvas monitor with paint and the key
     * handlers, so none of them run at the same time.
     */
    private synchronized void runStateMachine() {
        if (guardKey0 != SplashCanvas.keys[0]) return;
        switch (state) {
            case 2:
                // Startup step 0 creates the sound player, and steps 1 to 13 load sounds 0 to 12.
                // Going back to state 1 lets paint draw the bar before the next step, and after 14
                // steps the sound prompt (state 3) is shown.
                if (stateFrame == 0) {
                    initSoundPlayer();
                } else {
                    soundPlayer.load(stateFrame - 1);
                }

                if (++stateFrame < stateFrames) {
                    state = 1;
                    return;
                }

                state = 3;
                return;
            case 6:
                // Loads the title image and starts the title tune. The title screen then shows for
                // about 72 frames, or until a key is pressed.
                titleImage = loadImage("/title.png");
                if (soundOn) {
                    soundPlayer.play(0);
                }

                updateMenuLabels();
                titleTimer = 0;
                state = 7;
                return;
            case 7:
                if (titleTimer++ > 70) {
                    state = 8;
                    return;
                }
                break;
            case 11:
            case 12:
                // Scrolls one help line per frame while keyPressed holds keyHeld at 2 (down) or 1
                // (up).
                if (helpHasMore && keyHeld == 2) {
                    ++helpScroll;
                    return;
                }

                if (helpScroll > 0 && keyHeld == 1) {
                    --helpScroll;
                    return;
                }
                break;
            case 14:
                // One loading step per frame; paint() shows the progress between steps.
                switch (stateFrame) {
                    case 0:
                        titleImage = null;
                        tileMap = null;

                        // Step 0 drops the previous level's map and enemies before anything new is
                        // loaded.
                        for (int i = sprites.length - 1; i >= 0; --i) {
                            sprites[i] = null;
                        }

                        System.gc();
                        break;
                    case 1:
                        ensureSpriteImages();
                        break;
                    case 2:
                        loadLevelImages(selectedLevel);
                        break;
                    case 3:
                        loadBackground(selectedLevel);
                        break;
                    case 4:
                        loadLevel(selectedLevel);
                        break;
                    default:
                        break;
                }

                // After the fifth step, play begins.
                if (++stateFrame < stateFrames) {
                    state = 13;
                    return;
                }

                state = 15;
                return;
            case 15:
                // Order matters: the player moves first, the camera follows the new position, and
                // enemies are then tested against the player's final hitbox.
                updatePlayer();
                tileMap.updateMarkers();
                if (alive) {
                    // Facing left, the offset grows toward viewportWidth minus the player width.
                    // With a 24-pixel player it goes from 44 to 108 in eight frames.
                    if (direction == -1 && cameraOffset < viewportWidth - playerWidth) {
                        cameraOffset += 8;
                    } else if (direction == 1 && cameraOffset > viewportOffsetX) {
                        cameraOffset -= 8;
                    }

                    cameraX = playerX - cameraOffset;
                    if (cameraX < 0) {
                        cameraX = 0;
                    }

                    if (cameraX > maxCameraX) {
                        cameraX = maxCameraX;
                    }

                    cameraY = playerY + (playerHeight >> 1) - 104;
                    if (cameraY < 0) {
                        cameraY = 0;
                    }

                    if (cameraY > maxCameraY) {
                        cameraY = maxCameraY;
                    }
                }

                if (popupMode == 0 && !advanceLevel) {
                    updateSprites();
                }

                backOffset = (cameraX >> 1) % backImageWidth;
                // The timer pauses while an info box is open. It loses one second every 18 frames,
                // and passing zero kills the player.
                if (timerSeconds >= 0 && popupMode == 0) {
                    --timerTick;
                    if (timerTick == 0) {
                        timerTick = 18;
                        --timerSeconds;
                        if (timerSeconds == -1) {
                            die();
                        } else {
                            timerText = String.valueOf(timerSeconds);
                        }
                    }
                }

                // After a death, a life remaining means a respawn at the checkpoint with 60 frames
                // of immunity and the combo kept. Otherwise the game-over screen follows.
                if (gameWon) {
                    if (lives > 0) {
                        int savedCombo = comboCount;
                        resetLevelState();
                        setStartPosition(startCol, startRow);
                        invulnTimer = 60;
                        comboCount = savedCombo;
                        setTimer(selectedLevel);
                    } else {
                        if (soundOn) {
                            soundPlayer.play(1);
                        }

                        state = 16;
                    }
                }

                // Clearing levels 0 to 5 records progress and shows the level-cleared screen.
                // Clearing level 6 faces the player right for the final screen.
                if (advanceLevel) {
                    ++selectedLevel;
                    if (selectedLevel < 7) {
                        if (selectedLevel > highestLevel) {
                            highestLevel = selectedLevel;
                        }

                        unlockedLevel = selectedLevel;
                        updateMenuLabels();
                        if (soundOn) {
                            soundPlayer.play(3);
                        }

                        state = 17;
                    } else {
                        if (soundOn) {
                            soundPlayer.play(2);
                        }

                        setRunDirection(1);
                        state = 21;
                    }

                    advanceLevel = false;
                    return;
                }
                break;
            case 19:
                // Counts frames since the last name-entry key, which ends multi-tap cycling after
                // 10.
                ++keyRepeat;
                break;
            default:
                break;
        }
    }

    /**
     * Game loop: runs one state step unless paused, paints synchronously, then waits out the rest
     * of a 60 ms frame. The loop ends when state reaches 23, and the application is then
     * destroyed.
     */
    public final void run() {
        if (guardKey6 != SplashCanvas.keys[6]) return;

        do {
            try {
                long frameStart = System.currentTimeMillis();
                if (!paused) {
                    runStateMachine();
                }

                Thread.yield();
                repaint();
                serviceRepaints();

                long elapsed = System.currentTimeMillis() - frameStart;
                // Waiting on this object's monitor releases it, so key handlers can run during the
                // pause. A frame that took 60 ms or more only yields.
                if (elapsed < 60L) {
                    synchronized (this) {
                        this.wait(60L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            } catch (InterruptedException e) {
            }
        } while (state != 23);

        platform.destroyApp(false);
    }

    /**
     * Describes 13 sounds by index: 0 to 3 with type 0 and 4 to 12 with type 1, and only sound 0
     * with a loop count of -1. Indices played in this class: 0 title and options, 1 game over, 2
     * final level cleared, 3 level cleared, 4 pickup, 5 jump, 7 damage, 8 death, 9 grabbing or
     * throwing an enemy, 10 spring.
     */
    private void initSoundPlayer() {
        if (guardKey1 != SplashCanvas.keys[1]) return;
        int[] types = new int[13];
        int[] loopCounts = {-1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        int[] sizes = new int[13];
        boolean[] onPlayFlash = new boolean[13];

        for (int i = 0; i < onPlayFlash.length; ++i) {
            onPlayFlash[i] = false;
        }

        onPlayFlash[0] = true;
        sizes[0] = 8533;
        sizes[1] = 732;
        sizes[2] = 4055;
        sizes[3] = 792;

        for (int i = 0; i < 4; ++i) {
            types[i] = 0;
        }

        onPlayFlash[4] = true;
        onPlayFlash[5] = true;
        onPlayFlash[7] = true;
        sizes[4] = 818;
        sizes[5] = 4010;
        sizes[6] = 2044;
        sizes[7] = 2998;
        sizes[8] = 11762;
        sizes[9] = 9538;
        sizes[10] = 6582;
        sizes[11] = 6000;
        sizes[12] = 4372;

        for (int i = 4; i < 13; ++i) {
            types[i] = 1;
        }

        soundPlayer = SoundPlayer.create(platform, types, loopCounts, sizes, onPlayFlash, 60);
    }

    /**
     * Default table of 500, 400, 300, 200 and 100 under one placeholder name, used until a saved
     * record overrides it.
     */
    public final void initHighScores() {
        if (guardKey1 != SplashCanvas.keys[1]) return;

        for (int i = 0; i < 5; ++i) {
            highScoreNames[i] = gameTexts[32];
            highScores[i] = (5 - i) * 100;
        }

    }

    /**
     * Inserts below every equal or higher score and shifts the rest down, dropping the old fifth
     * entry. Example: with 500, 400, 300, 200, 100, a score of 300 lands at index 3 and 200 moves
     * to index 4. The caller must only pass scores above highScores[4], since a position of 5
     * would index past the arrays.
     */
    public final int addHighScore(String name, int score) {
        if (guardKey3 != SplashCanvas.keys[3]) return 0;
        int position = 0;

        while (position < 5 && score <= highScores[position]) {
            ++position;
        }

        for (int i = 4; i > position; --i) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }

        highScoreNames[position] = name;
        highScores[position] = score;
        saveHighScores();
        return position;
    }

    /**
     * Record layout: a boolean marker, five pairs of name and score, unlockedLevel, highestLevel,
     * hardMode. Opening without create means nothing is saved if the store is missing, although
     * loadHighScores in the constructor creates it. Deleting and recreating the store keeps a
     * single record, which a fresh store numbers 1, the id that loadHighScores reads.
     */
    public final void saveHighScores() {
        if (guardKey4 != SplashCanvas.keys[4]) return;

        try {
            try {
                recordStore = RecordStore.openRecordStore(scoreStoreName, false);
                ByteArrayOutputStream bas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bas);

                try {
                    dos.writeBoolean(true);

                    for (int i = 0; i < highScoreNames.length; ++i) {
                        dos.writeUTF(highScoreNames[i]);
                        dos.writeInt(highScores[i]);
                    }

                    dos.writeInt(unlockedLevel);
                    dos.writeInt(highestLevel);
                    dos.writeBoolean(hardMode);
                    recordBytes = bas.toByteArray();
                    if (recordStore.getNumRecords() == 0) {
                        recordStore.addRecord(recordBytes, 0, recordBytes.length);
                    } else {
                        recordStore.closeRecordStore();
                        RecordStore.deleteRecordStore(scoreStoreName);
                        recordStore = RecordStore.openRecordStore(scoreStoreName, true);
                        recordStore.addRecord(recordBytes, 0, recordBytes.length);
                    }

                    recordStore.closeRecordStore();
                } catch (IOException e) {
                }
            } catch (RecordStoreNotFoundException e) {
            }
        } catch (RecordStoreException e) {
        }

    }

    /**
     * Creates the store if it is missing, and otherwise reads record 1 in the layout written by
     * saveHighScores. The leading boolean is read and ignored.
     */
    public final void loadHighScores() {
        if (guardKey7 != SplashCanvas.keys[7]) return;

        try {
            recordStore = RecordStore.openRecordStore(scoreStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                recordBytes = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordBytes));
                dis.readBoolean();

                for (int i = 0; i < highScoreNames.length; ++i) {
                    highScoreNames[i] = dis.readUTF();
                    highScores[i] = dis.readInt();
                }

                unlockedLevel = dis.readInt();
                highestLevel = dis.readInt();
                hardMode = dis.readBoolean();
            }

            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }

    }

    /**
     * Multi-tap name entry. The first press of a digit appends its first letter, and repeats
     * within 10 frames cycle through that digit's letters in place. Example: 2 then 2 quickly
     * gives "B"; a fifth quick press wraps back to "A". Codes -7 and -8 delete the last character.
     * At 8 characters a new letter overwrites the last one.
     */
    public final void handleDigitKey(int key) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        int digit = 0;
        switch (key) {
            case KEY_NUM0:
                digit = 0;
                break;
            case KEY_NUM1:
                digit = 1;
                break;
            case KEY_NUM2:
                digit = 2;
                break;
            case KEY_NUM3:
                digit = 3;
                break;
            case KEY_NUM4:
                digit = 4;
                break;
            case KEY_NUM5:
                digit = 5;
                break;
            case KEY_NUM6:
                digit = 6;
                break;
            case KEY_NUM7:
                digit = 7;
                break;
            case KEY_NUM8:
                digit = 8;
                break;
            case KEY_NUM9:
                digit = 9;
                break;
            default:
                break;
        }

        char letter;
        switch (key) {
            case -8:
            case -7:
                if (nameBuffer.length() > 0) {
                    nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                }

                keyCycle = 0;
                break;
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                if (key == lastKey && keyRepeat < 10) {
                    ++keyCycle;
                    if (keyCycle >= nameLetters[digit].length) {
                        keyCycle = 0;
                    }
                } else {
                    keyCycle = 0;
                }

                letter = nameLetters[digit][keyCycle];
                if (key == lastKey && keyRepeat < 10) {
                    nameBuffer.setCharAt(nameBuffer.length() - 1, letter);
                } else if (nameBuffer.length() < 8) {
                    nameBuffer.append(letter);
                } else {
                    nameBuffer.setCharAt(nameBuffer.length() - 1, letter);
                }

                keyRepeat = 0;
                break;
            default:
                break;
        }

        lastKey = key;
    }

    /**
     * Wraps the chosen text to 172 px, slightly narrower than the box border.
     */
    public static final void loadInfoBox(int index) {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        infoLines = null;
        infoLines = font.wrapText(infoTexts[index], 172);
    }

    public static final void drawInfoBox(Graphics graphics) {
        if (guardKey1 != SplashCanvas.keys[1]) return;
        int lineH = font.lineHeight + 1;
        graphics.setColor(0);
        graphics.fillRect(0, 208 - 5 * lineH, 175, 5 * lineH - 1);
        graphics.setColor(16777215);
        graphics.drawRect(0, 208 - 5 * lineH, 175, 5 * lineH - 1);
        int lineCount = infoLines.size();

        for (int i = 0; i < 4; ++i) {
            if (i + infoScroll < lineCount) {
                font.drawString(graphics, (String) infoLines.elementAt(i + infoScroll),
                        88, 208 - (5 - i) * lineH + 3, Graphics.HCENTER | Graphics.TOP);
            }
        }

        hasMoreInfo = infoScroll + 4 < lineCount;
    }

    /**
     * Draws a bottom-anchored box sized for the title, the labels and hint images. Example: 5
     * labels and lineHeight 10 give a box 83 px tall from y = 124, label 0 drawn at y = 143 and
     * its highlight at y = 142. The highlight row follows menuSelected.
     */
    public final void drawMenu(Graphics graphics, String title, String[] labels) {
        if (guardKey2 != SplashCanvas.keys[2]) return;
        int count = labels.length;
        int lineH = font.lineHeight + 1;
        int boxH = (count + 3) * lineH + 3;
        graphics.setColor(0);
        graphics.fillRect(2, 207 - boxH, 171, boxH - 2);
        graphics.setColor(16777215);
        graphics.drawRect(2, 207 - boxH, 171, boxH - 2);
        font.drawString(graphics, title, 88, 208 - (count + 2) * lineH, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(11433352);
        graphics.fillRect(4, 208 + (menuSelected - count - 1) * lineH - 6, 168, lineH + 1);

        for (int i = 0; i < count; ++i) {
            font.drawString(graphics, labels[i], 88, 208 + (i - count - 1) * lineH - 5, Graphics.HCENTER | Graphics.TOP);
        }

        graphics.drawImage(uiImages[0], 5, 203, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(uiImages[3], 171, 203, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(uiImages[2], 88, 203, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Rebuilds the labels that show a setting. The sound label appears in both the options and
     * pause menus, and the level label shows unlockedLevel + 1.
     */
    public final void updateMenuLabels() {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        menuOptions[0] = (new StringBuffer()).append(gameTexts[7]).append(soundOn ? gameTexts[33] : gameTexts[34]).toString();
        menuPause[0] = (new StringBuffer()).append(gameTexts[7]).append(soundOn ? gameTexts[33] : gameTexts[34]).toString();
        menuOptions[1] = (new StringBuffer()).append(gameTexts[9]).append(hardMode ? gameTexts[36] : gameTexts[35]).toString();
        menuLevels[1] = (new StringBuffer()).append(gameTexts[6]).append(unlockedLevel + 1).toString();
    }

    /**
     * Acts on the highlighted item of the current menu (main, options, level or pause) by flipping
     * a setting or changing state.
     */
    public final void activateMenuItem() {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        switch (state) {
            case 8:
                switch (menuSelected) {
                    case 0:
                        menuSelected = 0;
                        state = 10;
                        break;
                    case 1:
                        menuSelected = 0;
                        state = 9;
                        break;
                    case 2:
                        helpScroll = 0;
                        state = 11;
                        break;
                    case 3:
                        highlightIndex = -1;
                        menuSelected = 0;
                        state = 20;
                        break;
                    case 4:
                        // Stopping sound before state 23 lets run's loop end and destroy the
                        // application.
                        soundPlayer.stop();
                        state = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (menuSelected) {
                    case 0:
                        soundOn = !soundOn;
                        if (soundOn) {
                            soundPlayer.play(0);
                        } else {
                            soundPlayer.stop();
                        }

                        updateMenuLabels();
                        break;
                    case 1:
                        hardMode = !hardMode;
                        updateMenuLabels();
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (menuSelected) {
                    case 0:
                        // Starting a game resets score and lives and begins the 5-step level load.
                        // Level 0 opens with info box 0 under popupMode 1000, a value no info slot
                        // produces.
                        soundPlayer.stop();
                        selectedLevel = unlockedLevel;
                        setScore(0);
                        setLives(3);
                        menuSelected = 0;
                        if (selectedLevel == 0) {
                            popupMode = 1000;
                            loadInfoBox(0);
                        }

                        stateFrame = 0;
                        stateFrames = 5;
                        state = 13;
                        break;
                    case 1:
                        // Selecting the level item steps forward and wraps to 0 after
                        // highestLevel.
                        ++unlockedLevel;
                        if (unlockedLevel > highestLevel) {
                            unlockedLevel = 0;
                        }

                        updateMenuLabels();
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (menuSelected) {
                    case 0:
                        soundOn = !soundOn;
                        if (!soundOn) {
                            soundPlayer.stop();
                        }

                        updateMenuLabels();
                        break;
                    case 1:
                        state = 12;
                        break;
                    case 2:
                        // Quitting from pause frees level images and returns to the title through
                        // state 6.
                        releaseImages();
                        menuSelected = 0;
                        state = 6;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Goes up one menu level. Backing out of the main menu returns to the title screen, and
     * backing out of pause resumes play.
     */
    public final void backMenu() {
        if (guardKey5 != SplashCanvas.keys[5]) return;
        menuSelected = 0;
        switch (state) {
            case 8:
                soundPlayer.stop();
                state = 6;
                break;
            case 9:
                state = 8;
                break;
            case 10:
                state = 8;
                break;
            case 18:
                state = 15;
                break;
            default:
                break;
        }

    }

    /**
     * Options record layout: a boolean marker, unlockedLevel, highestLevel, hardMode, sfxOn. Any
     * failure leaves the current values unchanged.
     */
    public final void loadOptions() {
        if (guardKey1 != SplashCanvas.keys[1]) return;

        try {
            recordStore = RecordStore.openRecordStore(optionsStoreName, true);
            if (recordStore.getNumRecords() > 0) {
                recordBytes = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordBytes));
                dis.readBoolean();
                unlockedLevel = dis.readInt();
                highestLevel = dis.readInt();
                hardMode = dis.readBoolean();
                sfxOn = dis.readBoolean();
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Written when leaving the game-over or final screens, using the same delete-and-recreate
     * approach as saveHighScores so only one record exists.
     */
    public final void saveOptions() {
        if (guardKey0 != SplashCanvas.keys[0]) return;

        try {
            recordStore = RecordStore.openRecordStore(optionsStoreName, false);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);
            dos.writeBoolean(true);
            dos.writeInt(unlockedLevel);
            dos.writeInt(highestLevel);
            dos.writeBoolean(hardMode);
            dos.writeBoolean(sfxOn);
            recordBytes = bas.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            } else {
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore(optionsStoreName);
                recordStore = RecordStore.openRecordStore(optionsStoreName, true);
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Diagonal jump from number keys 1 and 3. The facing changes only if no direction is already
     * held, and the jump starts only if the player is on the ground.
     */
    private void jumpToward(int dir) {
        if (guardKey4 != SplashCanvas.keys[4]) return;
        cancelClimb();
        if (!moveHeld) {
            setRunDirection(dir);
        }

        if (!jumping) {
            startJump(4);
            if (soundOn) {
                soundPlayer.play(5);
            }
        }

        moveHeld = true;
    }

    /**
     * Routes a key press by state. Codes -6 and -7 are handled directly, with -6 confirming and -7
     * going back or pausing. Other keys go through their game action.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (guardKey3 != SplashCanvas.keys[3]) return;
        int gameAction = 0;

        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        switch (state) {
            case 3:
                if (keyCode == -7) {
                    soundOn = false;
                    state = 6;
                    return;
                }

                if (keyCode == -6) {
                    soundOn = true;
                    state = 6;
                    return;
                }
                break;
            case 7:
                state = 8;
                return;
            case 8:
            case 9:
            case 10:
            case 18: {
                int count = 0;
                switch (state) {
                    case 8:
                        count = menuMain.length;
                        break;
                    case 9:
                        count = menuOptions.length;
                        break;
                    case 10:
                        count = menuLevels.length;
                        break;
                    case 18:
                        count = menuPause.length;
                        break;
                    default:
                        break;
                }

                // UP and DOWN wrap the highlight, and FIRE activates the item. In the level menu,
                // LEFT and RIGHT on the level item cycle the start level between 0 and
                // highestLevel.
                if (keyCode != -6 && keyCode != -7) {
                    switch (gameAction) {
                        case UP:
                            --menuSelected;
                            if (menuSelected < 0) {
                                menuSelected = count - 1;
                            }
                            break;
                        case DOWN:
                            ++menuSelected;
                            if (menuSelected == count) {
                                menuSelected = 0;
                            }
                            break;
                        case FIRE:
                            activateMenuItem();
                            break;
                        default:
                            break;
                    }

                    if (state == 10 && menuSelected == 1) {
                        switch (gameAction) {
                            case LEFT:
                                --unlockedLevel;
                                if (unlockedLevel < 0) {
                                    unlockedLevel = highestLevel;
                                }

                                updateMenuLabels();
                                break;
                            case RIGHT:
                                ++unlockedLevel;
                                if (unlockedLevel > highestLevel) {
                                    unlockedLevel = 0;
                                }

                                updateMenuLabels();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }

                switch (keyCode) {
                    case -7:
                        backMenu();
                        break;
                    case -6:
                        activateMenuItem();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 11:
            case 12:
                // In help, UP and DOWN only set the scroll direction for runStateMachine.
                // Confirming returns to the title or to the game it was opened from.
                if (gameAction == DOWN) {
                    keyHeld = 2;
                    return;
                }

                if (gameAction == UP) {
                    keyHeld = 1;
                    return;
                }

                if (keyCode != -6 && gameAction != FIRE) {
                    break;
                }

                menuSelected = 0;
                if (state == 11) {
                    state = 6;
                    return;
                }

                state = 15;
                return;
            case 15:
                // With an info box open, confirm keys first page through the text, then close it.
                // Closing box 9 also requests the end of the level.
                if (popupMode > 0) {
                    if (keyCode != -6 && keyCode != KEY_NUM5 && gameAction != FIRE
                            && gameAction != DOWN) {
                        break;
                    }

                    if (hasMoreInfo) {
                        infoScroll += 4;
                        return;
                    }

                    if (popupMode == 9) {
                        exitRequested = true;
                    }

                    infoScroll = 0;
                    popupMode = 0;
                    return;
                }

                // Keys 7, 9, 7, 9, 0, 0 pressed in a row advance the level. Any other key restarts
                // the match from the beginning.
                if (keyCode == cheatSequence[cheatIndex]) {
                    ++cheatIndex;
                    if (cheatIndex == 6) {
                        cheatIndex = 0;
                        advanceLevel = true;
                    }
                } else {
                    cheatIndex = 0;
                }

                if (knockback == 0) {
                    // Any key other than DOWN ends a crouch.
                    if (gameAction != DOWN && crouchHeld) {
                        crouchHeld = false;
                    }

                    if (keyCode != -6 && keyCode != -7) {
                        switch (gameAction) {
                            case UP:
                                // UP on the ground climbs if a ladder is at the body and otherwise
                                // jumps. The startClimb call here overrides the direction tryGrab
                                // chose, so UP climbs with -1 (upward).
                                if (!jumping) {
                                    tryGrab(false);
                                    if (grabbing) {
                                        startClimb(-1);
                                        break;
                                    }

                                    if (soundOn) {
                                        soundPlayer.play(5);
                                    }

                                    startJump(4);
                                }
                                break;
                            case LEFT:
                                if (!climbing) {
                                    setRunDirection(-1);
                                    moveHeld = true;
                                }
                                break;
                            case RIGHT:
                                if (!climbing) {
                                    setRunDirection(1);
                                    moveHeld = true;
                                }
                                break;
                            case DOWN:
                                // DOWN on the ground climbs down a ladder under the feet, or
                                // crouches when there is none.
                                if (!jumping) {
                                    tryGrab(true);
                                    if (grabbing) {
                                        startClimb(1);
                                        break;
                                    }

                                    if (!crouchHeld) {
                                        crouchHeld = true;
                                    }
                                }
                                break;
                            case FIRE:
                                // FIRE while holding an enemy adds throw power and starts the
                                // shake if none is running.
                                if (heldSprite != null) {
                                    ++throwPower;
                                    if (throwCooldown == 0) {
                                        throwCooldown = 4;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    switch (keyCode) {
                        case -7:
                            state = 18;
                            break;
                        case -6:
                            // Opens the info box for the selected spot. Its code is selectedLevel
                            // * 10 + slot, so level 1, slot 2 gives 12 and infoTexts[9].
                            if (hasSelection) {
                                int slot = findKeySlot(selectionX, selectionY);
                                if (slot > 0) {
                                    popupMode = selectedLevel * 10 + slot;
                                    switch (popupMode) {
                                        case 1:
                                            loadInfoBox(1);
                                            break;
                                        case 2:
                                            loadInfoBox(5);
                                            break;
                                        case 3:
                                            loadInfoBox(6);
                                            break;
                                        case 4:
                                            loadInfoBox(2);
                                            break;
                                        case 5:
                                            loadInfoBox(3);
                                            break;
                                        case 6:
                                            loadInfoBox(4);
                                            break;
                                        default:
                                            if (popupMode == 9) {
                                                loadInfoBox(7);
                                            } else if (popupMode == 11) {
                                                loadInfoBox(8);
                                            } else if (popupMode == 12) {
                                                loadInfoBox(9);
                                            } else if (popupMode == 13) {
                                                loadInfoBox(10);
                                            } else if (popupMode == 21) {
                                                loadInfoBox(11);
                                            } else if (popupMode == 31) {
                                                loadInfoBox(12);
                                            } else if (popupMode == 32) {
                                                loadInfoBox(13);
                                            } else if (popupMode == 41) {
                                                loadInfoBox(14);
                                            } else if (popupMode == 42) {
                                                loadInfoBox(15);
                                            } else if (popupMode == 43) {
                                                loadInfoBox(16);
                                            } else if (popupMode == 44) {
                                                loadInfoBox(17);
                                            } else if (popupMode == 51) {
                                                loadInfoBox(18);
                                            } else if (popupMode == 61) {
                                                loadInfoBox(19);
                                            }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Number keys 1, 3 and 5 act only when the device reports no game action for
                    // them. Otherwise the game-action switch above has already handled the key.
                    if (gameAction != LEFT && gameAction != RIGHT && gameAction != UP
                            && gameAction != DOWN && gameAction != FIRE) {
                        switch (keyCode) {
                            case KEY_NUM1:
                                jumpToward(-1);
                                break;
                            case KEY_NUM3:
                                jumpToward(1);
                                break;
                            case KEY_NUM5:
                                if (heldSprite != null) {
                                    ++throwPower;
                                    if (throwCooldown == 0) {
                                        throwCooldown = 4;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                }
                break;
            case 16:
            case 22:
                // Leaving the game-over or final screen frees level images and saves options. A
                // score above the fifth table entry leads to name entry first.
                if (keyCode != -6 && keyCode != KEY_NUM5 && gameAction != FIRE) {
                    break;
                }

                releaseImages();
                saveOptions();
                if (score > highScores[4]) {
                    state = 19;
                    return;
                }

                highlightIndex = -1;
                state = 20;
                return;
            case 17:
                if (keyCode != KEY_NUM5 && gameAction != FIRE) {
                    break;
                }

                // The level-cleared screen continues with a load of selectedLevel, which state 15
                // has already advanced.
                soundPlayer.stop();
                stateFrame = 0;
                stateFrames = 5;
                state = 13;
                return;
            case 19:
                if (keyCode == -6) {
                    // Code -6 commits the typed name and shows the table with the new row marked.
                    // Other keys go to multi-tap entry.
                    highlightIndex = addHighScore(nameBuffer.toString(), score);
                    state = 20;
                    return;
                }

                handleDigitKey(keyCode);
                return;
            case 20:
                if (keyCode != -6 && gameAction != FIRE) {
                    break;
                }

                if (soundOn) {
                    soundPlayer.stop();
                }

                state = 6;
                return;
            case 21:
                if (keyCode != -6 && gameAction != FIRE) {
                    break;
                }

                state = 22;
                break;
            default:
                break;
        }

    }

    /**
     * Any key release during play stops running, holds a climb in place and ends a crouch. In help
     * it stops scrolling.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (guardKey6 != SplashCanvas.keys[6]) return;
        if (state == 15) {
            moveHeld = false;
            if (climbing) {
                startClimb(0);
            }

            crouchHeld = false;
        } else if (state == 11 || state == 12) {
            keyHeld = 0;
        }

    }

    /**
     * Draws the current state. In states 1 and 13 it also advances the loading handshake, so each
     * loading step runs only after its progress frame has been drawn.
     */
    public final synchronized void paint(Graphics graphics) {
        if (guardKey2 != SplashCanvas.keys[2]) return;
        switch (state) {
            case 1:
            case 13:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                font.drawString(graphics, gameTexts[18], 88, 103, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(16777215);
                graphics.drawRect(10, 105, 155, 10);
                graphics.setColor(16755370);
                if (stateFrame > 0) {
                    // The bar grows with completed steps: step 3 of 14 gives 152 * 3 / 14 = 32 px.
                    graphics.fillRect(12, 107, 152 * stateFrame / stateFrames, 8);
                }

                if (state == 1) {
                    state = 2;
                } else {
                    state = 14;
                }
                break;
            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                font.drawString(graphics, gameTexts[15], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                font.drawString(graphics, gameTexts[16], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
                font.drawString(graphics, gameTexts[17], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 7:
                graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 8:
                graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawMenu(graphics, gameTexts[13], menuMain);
                break;
            case 9:
                graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawMenu(graphics, gameTexts[1], menuOptions);
                break;
            case 10:
                graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                drawMenu(graphics, gameTexts[0], menuLevels);
                break;
            case 11:
            case 12: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                int lineH = font.lineHeight;
                // Lines that fit, minus two for the hint row. A lineHeight of 10 shows 18 lines.
                // At the end of the text, the count is cut to the remaining lines and scrolling
                // down stops.
                int visibleLines = 208 / lineH - 2;
                if (helpScroll + visibleLines >= helpLines.size()) {
                    visibleLines = helpLines.size() - helpScroll;
                    helpHasMore = false;
                } else {
                    helpHasMore = true;
                }

                for (int i = 0; i < visibleLines; ++i) {
                    font.drawString(graphics, (String) helpLines.elementAt(helpScroll + i),
                            88, 2 + i * lineH, Graphics.HCENTER | Graphics.TOP);
                }

                graphics.drawImage(uiImages[0], 5, 203, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(uiImages[2], 88, 203, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            }
            case 15: {
                // Tiles the background across the screen starting at -backOffset.
                for (int x = -backOffset; x < 176; x += backImageWidth) {
                    graphics.drawImage(backImage, x, 0, Graphics.LEFT | Graphics.TOP);
                }

                int offsetX = -cameraX;
                int offsetY = -cameraY;
                // While shakeCount runs down, every even count draws the map 4 px higher, which
                // jolts the view.
                if (shakeCount > 0) {
                    if (shakeCount % 2 == 0) {
                        offsetY -= 4;
                    }

                    --shakeCount;
                }

                tileMap.draw(graphics, offsetX, offsetY);

                for (int i = spriteCount; i >= 0; --i) {
                    if (sprites[i].isOnScreen(cameraX, cameraY, 176, 208)) {
                        sprites[i].draw(graphics, offsetX, offsetY);
                    }
                }

                drawPlayer(graphics, offsetX, offsetY);
                // The popup is drawn only while its x is inside the screen, and it still rises and
                // counts down when off screen.
                if (popupTimer > 0) {
                    if (-cameraX + popupX > 0 && -cameraX + popupX < 176) {
                        font.drawString(graphics, popupText, -cameraX + popupX, -cameraY + popupY, Graphics.HCENTER | Graphics.TOP);
                    }

                    --popupTimer;
                    --popupY;
                }

                // Draws one full icon per health point and empty icons for the rest of the 4.
                for (int i = 0; i < health; ++i) {
                    graphics.drawImage(uiImages[4], 1 + i * 11, 1, Graphics.LEFT | Graphics.TOP);
                }

                for (int i = health; i < 4; ++i) {
                    graphics.drawImage(uiImages[5], 1 + i * 11, 1, Graphics.LEFT | Graphics.TOP);
                }

                font.drawString(graphics, scoreText, 1, 10, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(uiImages[6], 148, 1, Graphics.LEFT | Graphics.TOP);
                font.drawString(graphics, livesText, 174, 1, Graphics.RIGHT | Graphics.TOP);
                // The combo icon sits at x = 176 - 2 * shakeFrames. A pickup sets shakeFrames to
                // 20, and it decays by one per paint to comboCount, so a combo of 5 settles at x =
                // 166.
                if (shakeFrames > comboCount) {
                    --shakeFrames;
                }

                // At the full combo of 20 the icon blinks, shown for 3 of every 6 paints.
                if (comboCount == 20) {
                    ++blinkCounterA;
                    if (blinkCounterA > 5) {
                        blinkCounterA = 0;
                    }
                } else {
                    blinkCounterA = 0;
                }

                if (blinkCounterA < 3) {
                    graphics.drawImage(uiImages[7], 176 - shakeFrames * 2, 13, Graphics.LEFT | Graphics.TOP);
                }

                // The timer is steady from 10 seconds up. Below 10 it shows only during the second
                // half of each 18-frame second, which makes it blink.
                if (timerSeconds >= 0 && (timerSeconds >= 10 || timerTick < 9)) {
                    font.drawString(graphics, timerText, 88, 26, Graphics.HCENTER | Graphics.TOP);
                }

                if (heldSprite != null) {
                    font.drawString(graphics, chargeText, 88, 52, Graphics.HCENTER | Graphics.TOP);
                    int textY = 52 + font.lineHeight;
                    font.drawString(graphics, gameTexts[10], 88, textY, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(16777215);
                    graphics.drawRect(48, 156, 82, 6);
                    graphics.setColor(16776960);
                    // Each throw press widens the bar by 4 px, so 20 presses fill 80 px of the
                    // 82-pixel frame.
                    graphics.fillRect(49, 157, throwPower << 2, 5);
                }

                if (popupMode == 0) {
                    if (hasSelection) {
                        ++blinkCounterB;
                        if (blinkCounterB > 7) {
                            blinkCounterB = 0;
                        }

                        if (blinkCounterB < 5) {
                            font.drawString(graphics, gameTexts[11], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }

                    font.drawString(graphics, gameTexts[12], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
                } else {
                    drawInfoBox(graphics);
                    ++blinkCounterB;
                    if (blinkCounterB > 7) {
                        blinkCounterB = 0;
                    }

                    if (blinkCounterB < 5) {
                        if (hasMoreInfo) {
                            graphics.drawImage(uiImages[1], 5, 205, Graphics.LEFT | Graphics.BOTTOM);
                        } else {
                            graphics.drawImage(uiImages[0], 5, 205, Graphics.LEFT | Graphics.BOTTOM);
                        }
                    }
                }

                // A request made while closing the last info box becomes advanceLevel here, so
                // state 15 ends the level on its next frame.
                if (exitRequested) {
                    exitRequested = false;
                    advanceLevel = true;
                }
                break;
            }
            case 16:
                font.drawString(graphics, gameTexts[21], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.fillRect(0, 208 - font.lineHeight - 4, 176, font.lineHeight + 4);
                font.drawString(graphics, gameTexts[20], 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 17:
                font.drawString(graphics, gameTexts[19], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                graphics.setColor(0);
                graphics.fillRect(0, 208 - font.lineHeight - 4, 176, font.lineHeight + 4);
                font.drawString(graphics, gameTexts[20], 88, 206, Graphics.HCENTER | Graphics.BOTTOM);
                break;
            case 18:
                drawMenu(graphics, gameTexts[14], menuPause);
                break;
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                font.drawString(graphics, gameTexts[22], 88, 91, Graphics.VCENTER | Graphics.HCENTER);
                // Once multi-tap cycling has timed out, a trailing * shows that the next key
                // starts a new letter.
                if (keyRepeat < 10) {
                    font.drawString(graphics, nameBuffer.toString(), 88, 104, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    font.drawString(graphics, (new StringBuffer()).append(nameBuffer.toString()).append("*").toString(),
                            88, 104, Graphics.VCENTER | Graphics.HCENTER);
                }

                graphics.drawImage(uiImages[0], 5, 203, Graphics.LEFT | Graphics.BOTTOM);
                font.drawString(graphics, gameTexts[23], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            case 20: {
                int lineH = font.lineHeight;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                font.drawString(graphics, gameTexts[3], 88, 104 - 3 * lineH - 3, Graphics.VCENTER | Graphics.HCENTER);

                // Rows are centred on the screen middle, from two lines above it. The new entry is
                // wrapped in > and <.
                for (int i = 0; i < 5; ++i) {
                    if (i == highlightIndex) {
                        font.drawString(graphics, (new StringBuffer()).append(">").append(i + 1).append(". ")
                                .append(highScoreNames[i]).append("...").append(highScores[i]).append("<")
                                .toString(), 88, 104 + (i - 2) * lineH, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        font.drawString(graphics, (new StringBuffer()).append(i + 1).append(". ").append(highScoreNames[i])
                                .append("...").append(highScores[i]).toString(), 88, 104 + (i - 2)
                                * lineH, Graphics.HCENTER | Graphics.TOP);
                    }
                }

                graphics.drawImage(uiImages[0], 5, 203, Graphics.LEFT | Graphics.BOTTOM);
                break;
            }
            case 21:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                // setRunDirection(1) before state 21 makes currentFrames the right-facing table
                // here.
                graphics.drawImage(spriteImages[currentFrames[0]], 22, 104, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(Enemy.images[Enemy.frameSetFall[9]], 154, 104, Graphics.RIGHT | Graphics.BOTTOM);
                font.drawString(graphics, gameTexts[24], 175, 108, Graphics.RIGHT | Graphics.TOP);
                font.drawString(graphics, gameTexts[25], 175, 108 + font.lineHeight, Graphics.RIGHT | Graphics.TOP);
                graphics.drawImage(uiImages[1], 5, 203, Graphics.LEFT | Graphics.BOTTOM);
                break;
            case 22:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(spriteImages[currentFrames[11]], 22, 104, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(Enemy.images[Enemy.frameSetFall[9]], 154, 104, Graphics.RIGHT | Graphics.BOTTOM);
                font.drawString(graphics, gameTexts[26], 1, 108, Graphics.LEFT | Graphics.TOP);
                font.drawString(graphics, gameTexts[27], 1, 108 + font.lineHeight, Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(uiImages[0], 5, 203, Graphics.LEFT | Graphics.BOTTOM);
                break;
            default:
                break;
        }

    }
}
