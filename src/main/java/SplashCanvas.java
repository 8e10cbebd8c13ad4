/*
 * Shows a centred logo on a black full-screen canvas for about two seconds, then hands control to
 * the midlet's startGame and restartGame. readVerifiedData and unwrapPayload read, authenticate
 * and decrypt the logo resource. They combine an in-class SHA-1 digest (_init, _up, _in) with an
 * RC4 keystream (_initializeKey, _xor). Both share instance fields, so a digest must be finished
 * before _init starts the next one. Each animation frame also rewrites one entry of the static
 * keys table, which the guard checks in Font and TileMap compare against. decodeString turns the
 * stored strings into a resource name and key bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Splash screen that loads the protected logo and decodes the guard values
 */
public class SplashCanvas extends Canvas implements Runnable {

    /** Duration of one animation frame in milliseconds */
    private int fps;
    
    /** Total time for the splash to be displayed */
    private long time;
    /** Time the splash has been displayed so far */
    private long currentTime;

    /** Currently active midlet */
    public static MIDlet midlet;

    /** Logo of the game */
    private Image img;

    /** Expected format version of protected resources */
    private byte version;
    /** RC4 state */
    private final byte[] rc4State;
    /**
     * RC4 indices are kept between _xor calls, so successive calls continue one keystream.
     */
    private int rc4I;
    private int rc4J;
    /** SHA-1 state */
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Bits already compressed: _cup adds 512 per block, and _clearKey adds the buffered tail.
     */
    private long bitCount;
    /**
     * Number of bytes waiting in block, which stays within 0..63 between calls.
     */
    private int bufferOffset;
    private byte[] block;
    /**
     * Message schedule of 80 words, reused by every _cup call.
     */
    private int[] words;

    private static String encodedStrings[];
    
    /**
     * Twenty guard values. decodeNextKey replaces them one per frame, starting from index 0.
     */
    public static int[] keys = new int[20];
    /**
     * Index of the next keys entry to rewrite. It keeps counting past 20, but no further writes
     * happen.
     */
    private int _intKeyPosition = 0;
    
    static {    
    keys[0] = 350277137;

    keys[1] = -1909808049;

    keys[2] = -1533536465;

    keys[3] = -963032104;

    keys[4] = 233889713;

    keys[5] = 1259082976;

    keys[6] = 68844258;

    keys[7] = 795203861;

    keys[8] = -1909808049;

    keys[9] = -609970153;

    keys[10] = -1265586665;

    keys[11] = -659619002;

    keys[12] = 2131136042;

    keys[13] = -689982320;

    keys[14] = -2084136629;

    keys[15] = 233889713;

    keys[16] = -1619474354;

    keys[17] = -523365951;

    keys[18] = 1500901528;

    keys[19] = -934357281;

    // Holds the encoded resource name and two 8-character key halves, which pass through
    // decodeString before use.
    encodedStrings = new String[] {
"0sspfwo*kae", 
"llsjGgcg", 
"ikDI~mRF"};

    }

    /** Initialize the RC4 state with a key */
    private final void _initializeKey(byte[] key) {
        for (int index = 0; index < 256; index++)
            rc4State[index] = (byte)index; 

        int i1 = 0;
        int j1 = 0;
        for (; i1 < 256; i1++) {
            // RC4 key schedule. Signed byte values do not matter because every sum is masked to
            // 0..255. The key repeats cyclically, e.g. a 20-byte key is cycled 12.8 times over the
            // 256 steps.
            j1 = j1 + rc4State[i1] + key[i1 % key.length] & 255;
            byte byte1 = rc4State[i1];
            rc4State[i1] = rc4State[j1];
            rc4State[j1] = byte1;
        }
        // Resetting both indices starts a fresh keystream for the new key.
        rc4I = 0;
        rc4J = 0;
    }

    /** Apply the RC4 keystream in place */
    private final void _enc(byte[] ain, int l, int i2) {
        // Using the same buffer as source and destination works because each byte is read before
        // it is written at the same index.
        _xor(ain, l, ain, l, i2);
    }

    /** Apply the RC4 keystream */
    private final void _xor(byte[] ain, int l1, byte[] ain1, int i2, int j2) {
        int k2 = rc4I;
        int l2 = rc4J;
        for(int i = 0; i < j2; i++) {
            k2 = k2 + 1 & 255;
            l2 = l2 + rc4State[k2] & 255;            
            byte byte0 = rc4State[k2];
            rc4State[k2] = rc4State[l2];
            rc4State[l2] = byte0;            
            // Each output byte consumes one keystream byte, so encryption and decryption are the
            // same operation.
            ain1[i2 + i] = (byte)(ain[l1 + i] ^ rc4State[rc4State[k2] + rc4State[l2] & 255]);
        }
        rc4I = k2;
        rc4J = l2;
    }

    /** Reset the SHA-1 state */
    private final void _init() {
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = 0;
        bitCount = 0L;
        bufferOffset = 0;
        h4 = -1009589776;
        // Fresh block and words arrays are allocated because _clearKey discards them at the end of
        // each digest.
        block = new byte[64];
        words = new int[80];
    }

    /** Feed data into the SHA-1 digest */
    private final void _up(byte[] ain, int l, int i2) {
        // A partly filled block is topped up first. If the input cannot fill it, the input falls
        // through to the loop below, which appends all of it to the buffer.
        if(bufferOffset > 0) {
            int j2 = 64 - bufferOffset;
            if(i2 >= j2) {
                System.arraycopy(ain, l, block, bufferOffset, j2);
                _cup(block, 0);
                bufferOffset = 0;
                l += j2;
                i2 -= j2;
            }
        }
        do {
            if(i2 < 64) {
                System.arraycopy(ain, l, block, bufferOffset, i2);
                bufferOffset += i2;
                break;
            }
            // Whole 64-byte blocks are compressed straight from the caller's array without
            // copying.
            _cup(ain, l);
            l += 64;
            i2 -= 64;
        } while(true);
    }
    
    /** Finish the digest and return it */
    private final byte[] _in() {
        byte[] ain = new byte[20];
        // Each call finishes the running digest, so another digest needs _init first.
        _clearKey(ain, 0);
        return ain;
    }

    /** Pad the last block and write the digest */
    private final void _clearKey(byte[] ain1, int psword) {
        if(block != null) {
            int i2 = bufferOffset;
            // Total message length in bits, e.g. 27 bytes fed gives 216.
            long l2 = bitCount + ((long)i2 << 3);
            block[i2++] = -128;
            // After the 0x80 marker, the 8-byte length fits only if the marker ended at index 56
            // or below. For example, 60 buffered bytes force an extra zero-padded block.
            if(i2 > 56) {
                for(;i2 < 64; block[i2++] = 0);
                _cup(block, 0);
                i2 = 0;
            }
            for(;i2 < 56; block[i2++] = 0);
            int j2 = (int)(l2 >> 32);
            _cryptoAval(block, 56, j2);
            _cryptoAval(block, 60, (int)l2);
            _cup(block, 0);
            // Nulling block marks the digest as finished, so a second call only rewrites the
            // 20-byte result from h0..h4.
            block = null;
            words = null;
        }
        _cryptoAval(ain1, psword + 0, h0);
        _cryptoAval(ain1, psword + 4, h1);
        _cryptoAval(ain1, psword + 8, h2);
        _cryptoAval(ain1, psword + 12, h3);
        _cryptoAval(ain1, psword + 16, h4);
    }

    /** Process one 64-byte block */
    private final void _cup(byte[] enc, int j) {
        int[] encInt = words;
        for(int index = 0; index < 16; index++) {
            // Big-endian load of 16 words. The top byte needs no mask because the shift by 24
            // discards its sign-extension bits.
            encInt[index] = (enc[j]<<24) | ((enc[j + 1] & 255) << 16) | ((enc[j + 2] & 255) << 8) | (enc[j + 3] & 255);
            j += 4;
        }

        for(int index = 16; index < 80; index++) {            
            int j3 = encInt[index - 3] ^ encInt[index - 8] ^ encInt[index - 14] ^ encInt[index - 16];
            // Each expanded word is rotated left by one bit.
            encInt[index] = j3 << 1 | j3 >>> 31;
        }

        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int j2;
        // Four rounds of 20 steps, each with its own constant and mixing function: choice, parity,
        // majority, parity.
        for(j2 = 0; j2 < 20; j2++) {
            int k1 = 1518500249 + encInt[j2] + (b & c | ~b & d);
            int currentA = a;
            a = (a << 5 | a >>> 27) + k1 + e;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = currentA;
        }

        for(; j2 < 40; j2++) {
            int l1 = 1859775393 + encInt[j2] + (b ^ c ^ d);
            int currentA = a;
            a = (a << 5 | a >>> 27) + l1 + e;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = currentA;
        }

        for(; j2 < 60; j2++) {
            int j1 = -1894007588 + encInt[j2] + ((b & c | b & d) | c & d);
            int currentA = a;
            a = (a << 5 | a >>> 27) + j1 + e;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = currentA;
        }

        for(; j2 < 80; j2++) {
            int k1 = -899497514 + encInt[j2] + (b ^ c ^ d);
            int currentA = a;
            a = (a << 5 | a >>> 27) + k1 + e;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = currentA;
        }

        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
        bitCount += 512L;
    }

    /** Write an int in big-endian order */
    private static void _cryptoAval(byte[] ain, int i, int j) {
        ain[i] = (byte)(j >>> 24);
        ain[i + 1] = (byte)(j >>> 16);
        ain[i + 2] = (byte)(j >>> 8);
        ain[i + 3] = (byte)j;
    }

    public SplashCanvas() {
        // Version 2 is what unwrapPayload requires in the first byte of a resource.
        version = 2;
        rc4State = new byte[256];
    }

    /** SplashCanvas constructor */
    public SplashCanvas(MIDlet midlet) {
        this();
        fps = 50;
        time = 2000;
        currentTime = 0;
        SplashCanvas.midlet = midlet;                
        loadLogo();        
        setFullScreenMode(true);
        // The canvas shows itself at once, but the animation only advances after startThread.
        Display.getDisplay(SplashCanvas.midlet).setCurrent(this);
    }

    /** Get current screen */
    public static Displayable currentOtherScreen() {
        // Returns null while nothing or the splash is on screen, and otherwise the current
        // displayable.
        if (Display.getDisplay(midlet).getCurrent() == null)
            return null;
        else if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas)
            return null;
        else
            return Display.getDisplay(midlet).getCurrent();
    }

    /** Start the thread */
    public final void startThread() {
        new Thread(this).start();
    }

    /** Draw and launch */
    public final void run() {
        // Time advances only while the canvas is shown, so a hidden splash waits indefinitely.
        // Each frame sleeps for the rest of its 50 ms slot, and a frame that overruns still counts
        // as 50 ms. With 2000 ms this gives about 41 frames, more than the 20 needed to rewrite
        // every keys entry.
        while (currentTime <= time) {
            if (isShown()) {
                int i;
                long l = System.currentTimeMillis();
                decodeNextKey();
                repaint();
                serviceRepaints();
                i = (int)(System.currentTimeMillis() - l);
                if (i < fps) {
                    try {
                        Thread.sleep(fps - i);
                    } catch (Exception exception) {}
                    currentTime += fps - i;
                } else {
                    currentTime += fps;
                }                
            } else {
                Thread.yield();
            }
        }
        cleanup();
        try {
            // Exceptions from startGame and restartGame are only printed, and then the splash
            // thread ends.
            launchGame();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Called after the splash animation; does nothing */
    private final void cleanup() {
    }

    /** Load logo */
    private final void loadLogo() {
        try
        {
            // The resource name comes from encodedStrings[0]. A null result from a failed read or
            // check throws on data.length, and the midlet is then destroyed.
            byte[] data = readVerifiedData(decodeString("").getClass().getResourceAsStream(decodeString(SplashCanvas.encodedStrings[0])));
            img = Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /** Validate data and extract */
    public final byte[] readVerifiedData(InputStream ain) { 
        // Reads the stream fully in 1 KB chunks, builds a 16-byte key from two decoded strings of
        // 8 bytes each, and returns the unwrapped payload. Every exception, including a null
        // stream, a decoded string shorter than 8 bytes or a failed check, yields null.
        byte[] buff = new byte[1024];
        int read = -1;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            while ((read = ain.read(buff)) > 0)  
                bytearrayoutputstream.write(buff, 0, read);
            ain.close();

            byte[] key = new byte[16];
            System.arraycopy(decodeString(SplashCanvas.encodedStrings[2]).getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString(SplashCanvas.encodedStrings[1]).getBytes(), 0, key, 8, 8);
            return unwrapPayload(key, bytearrayoutputstream.toByteArray());

        } catch (Exception e) {
        }
        return null;
    }
    
    /** Decode the next guard value */
    private final void decodeNextKey()
    {
        // The entry's low 16 bits are taken as one char. For a single char, decodeString only
        // subtracts 1 (xor with 0), so 65 becomes 64.
        if (_intKeyPosition < 20) 
            keys[_intKeyPosition] = decodeString(String.valueOf((char)keys[_intKeyPosition])).charAt(0);
        _intKeyPosition++;
    }

    /** Start the midlet */
    public final void launchGame() throws Exception {
        ((XozPlatform)midlet).startGame();
        ((XozPlatform)midlet).restartGame();
    }

    /** Splash-screen paint */
    protected final void paint(Graphics g) {        
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());        
        g.setColor(0xffffff);        
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the canvas.
        if (img != null)
            g.drawImage(img, getWidth() / 2, getHeight() / 2, 3);
    }

    /** Verify and decrypt a protected resource */
    private final byte[] unwrapPayload(byte[] aesKey, byte[] ain)
    {
        // Layout: byte 0 is the version, bytes 1..7 are a header, and an RC4-encrypted body
        // follows. The RC4 key is the SHA-1 of header bytes 1..7 followed by the 16-byte key. The
        // decrypted body holds a 4-byte length, a 4-byte marker that must be -1, the payload, and
        // a 20-byte SHA-1 of the first 8 input bytes plus the body before the digest. The minimum
        // length of 36 is 8 + 8 + 20. For example, 100 input bytes give a 92-byte body, whose
        // first 72 bytes are hashed and checked against bytes 72..91, and 64 payload bytes are
        // copied from index 8.
        int i = ain.length;
        if(i < 36 || ain[0] != version)
            throw new IllegalArgumentException();
        _init();
        _up(ain, 1, 7);
        _up(aesKey, 0, aesKey.length);
        byte[] mac1 = _in();
        _initializeKey(mac1);        
        byte[] ciphertext = new byte[i - 8];
        _xor(ain, 8, ciphertext, 0, i - 8);
        _init();
        _up(ain, 0, 8);
        _up(ciphertext, 0, i - 28);
        byte[] mac2 = _in();
        for(int j = 0; j < 20; j++)
            if(mac2[j] != ciphertext[(i - 28) + j])
                throw new IllegalArgumentException();
        
        int k = readInt(ciphertext, 0);
        int l = readInt(ciphertext, 4);
        byte[] ain1 = new byte[k];
        if(l == -1)
        {
            System.arraycopy(ciphertext, 8, ain1, 0, i - 36);
            return ain1;
        } else
        {
            throw new IllegalArgumentException();
        }
    }
    
    /** Read a big-endian int */
    private static int readInt(byte[] ain, int i)
    {
        return (ain[i] & 255) << 24 | (ain[i + 1] & 255) << 16 | (ain[i + 2] & 255) << 8 | ain[i + 3] & 255;
    }    
   
    /** Decode an obfuscated string */
    public static String decodeString(String as)
    {
        char ac[] = new char[as.length()];
        as.getChars(0, as.length(), ac, 0);
        char c = 0;
        // The xor value counts up with the position, e.g. "ab" gives (97 - 1) ^ 0 and (98 - 1) ^
        // 1, both 96.
        for(int i = 0; i < ac.length; i++, c++)
            ac[i] = (char)(ac[i] - 1 ^ c);

        return new String(ac);
    }


}
