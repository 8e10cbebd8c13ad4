/*
 * Renders text from a bitmap font. The constructor slices a PNG into glyph rectangles using a
 * table of per-glyph widths. The width, drawing and wrapping methods all map a character to a
 * glyph index in the same way. Every public method first compares one of its static guard values
 * with an entry of SplashCanvas.keys and returns 0, null or nothing on a mismatch, so results
 * depend on entries that SplashCanvas.decodeNextKey rewrites during the splash. drawString
 * measures with stringWidth and then draws each glyph through drawChar, while wrapText measures
 * with charWidth and rangeWidth.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Font {

      /**
       * Code of the first glyph in the table. A char c maps to index c - 32, after chars above 127
       * have first been moved down by 64.
       */
      public static int charOffset = 32;

      private short[] charX = null;
      private short[] charY = null;
      private short[] charWidths = null;
      public int charCount = 0;

      private Image image = null;
      public int lineHeight = 0;

      /**
       * When true, every glyph advances one pixel less than its stored width, so neighbouring
       * glyphs overlap by one column.
       */
      private boolean proportional = false;

      public static int fontGuardA = 39242;
      public static int fontGuardB = 57264;
      public static int fontGuardC = 51277;
      public static int fontGuardD = 4544;
      
    /**
     * Reads basename.png and a binary table named basename: one byte for the glyph count, one byte
     * for the row count, then one width byte per glyph. Glyphs are packed left to right and wrap
     * to the next row when the next glyph would pass the image width. For example, image width 100
     * and widths 60 and 50 put the second glyph at x 0, y lineHeight. Every failure, including a
     * missing image that makes getHeight throw, is swallowed and leaves lineHeight 0 or the arrays
     * partly filled.
     */
    public Font(String basename, boolean prop) {

        int imgPosX = 0;
        int imgPosY = 0;

          try {
            proportional = prop;

            // Load image
            try{
            image = Image.createImage(basename + ".png");
            }
            catch (Exception e) {
                  image = null;                        
            }

              // Load info file
              DataInputStream imgStream = new DataInputStream(getClass().getResourceAsStream(basename));
              charCount = imgStream.read();

              charX = new short[charCount];
              charY = new short[charCount];
              charWidths = new short[charCount];

            // Read char widths and positions
            int rows = imgStream.read();
            // Rows share the image height equally, e.g. a 48-pixel image with 3 rows gives
            // 16-pixel lines.
            lineHeight = image.getHeight() / rows;
            int imageWidth = image.getWidth();
            for(int i = 0; i < charCount; i++) {
                    // Read char width
                    int w = imgStream.readByte();
                    // Check char bounds
                    if (imgPosX + w > imageWidth) {
                        // Increase y position
                        imgPosX = 0;
                        imgPosY += lineHeight;
                    }

                    // Save char x, y and width
                    charX[i] = (short) (imgPosX);
                    charY[i] = (short) (imgPosY);
                    charWidths[i] = (short) w;
                    // Increase x position
                    imgPosX += w;
              }
              imgStream.close();

        }
        catch (Exception e) {
            // Catch any exceptions that may have occured
        }
      }
    
      public final int stringWidth(String s) {
        if (fontGuardC != SplashCanvas.keys[16]) return 0;
          int width = 0;
          for(int i = s.length() - 1; i >= 0; i--)
              width += charWidth(s.charAt(i));

          return width;
      }
      
      public final int charWidth(char c) {
        if (fontGuardB != SplashCanvas.keys[15]) return 0;
          // 'A' (65) maps to index 33, and a char of 200 maps to 200 - 64 - 32 = 104. Chars below
          // 32 give a negative index and throw.
          int w = charWidths[(c > 127 ? c - 64 : c) - charOffset];        
          return proportional ? w - 1 : w;
      }

      public final int rangeWidth(String s, int start, int len) { 
        if (fontGuardB != SplashCanvas.keys[15]) return 0;
          int width = 0;
          // Sums the glyphs from start through start + len - 1; a len of 0 gives 0.
          for(int i = start + len - 1; i >= start; i--)
              width += charWidth(s.charAt(i));

          return width;
      }

      public final void drawString(Graphics g, String s, int x, int y, int anchor) { 
        if (fontGuardC != SplashCanvas.keys[16]) return;
          int ch;
        int pos = 0;
        int nextCharWidth;

        // Modify x if alignment is applied
        int width = stringWidth(s);
        // The horizontal anchor uses the full measured width and the vertical anchor uses one
        // lineHeight. LEFT and TOP leave x and y unchanged.
        if((anchor & Graphics.HCENTER) != 0) {
              x -= width / 2;
        } else if((anchor & Graphics.RIGHT) != 0) {
              x -= width;  
        }
        // Modify y if alignment is applied
        if((anchor & Graphics.VCENTER) != 0) {
              y -= lineHeight / 2;  
        } else if((anchor & Graphics.BOTTOM) != 0) {
              y -= lineHeight;  
        }
            for(int i = 0; i < s.length(); i++) {
                    // Get character
              ch = s.charAt(i);
              ch = (ch > 127 ? ch - 64 : ch) - charOffset;
              drawChar(g, ch, x + pos, y);
              // The advance is read straight from charWidths, following charWidth's rule without
              // going through its guard.
              if (proportional) nextCharWidth = charWidths[ch] - 1; else nextCharWidth = charWidths[ch];
              pos += nextCharWidth;
          }
      }

      private void drawChar(Graphics g, int ch, int x, int y) {
        if (fontGuardB != SplashCanvas.keys[15]) return;
        g.drawRegion(image, 
                              charX[ch], 
                              charY[ch], 
                              charWidths[ch], 
                              lineHeight, 
                              Sprite.TRANS_NONE, 
                              x, y, 
                              Graphics.LEFT|Graphics.TOP);
      }

      /**
       * Splits s into lines no wider than maxWidth where possible and returns a Vector of Strings.
       * A space or backslash is a break point whose char is dropped. A hyphen is a break point
       * that stays at the end of the line. A backslash also forces a break. If there is no break
       * point since the start of the line, the line is cut before the current char. Example with
       * every glyph 5 wide, maxWidth 20 and s "ab cde": at 'd' the width reaches 25, "ab" is
       * emitted, the width drops by 15 to 10, and "cde" remains as the last line.
       */
      public final Vector wrapText(String s, int maxWidth) {

        if (fontGuardD != SplashCanvas.keys[17]) return null;

        int stringBegin = 0;
        int wrapPos = 0;
        Vector lines = new Vector();

        int curWidth = 0;
        boolean cutAtWrapPos = false;
        // A space that overflows does not break the line on its own; it breaks only when the width
        // without it still exceeds maxWidth, so a trailing space may hang past the edge.
        int spaceWidth = charWidth(' ');

        for(int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            // Calculate width of the line if this character was added
            curWidth += charWidth(ch);

            // Get position for line-breaks
            if(ch == ' ' || ch == '\\') {
                wrapPos = i;
                cutAtWrapPos = false;
            } else if(ch == '-') {
                wrapPos = i;
                cutAtWrapPos = true;
            }

            // Check if this is a newline or the end of line has been reached
            if((curWidth > maxWidth || ch == '\\')
                    && (ch != ' ' || (curWidth - spaceWidth) > maxWidth)) {
                      // Get the amount of characters to copy

                if(wrapPos < stringBegin) {
                      // There is no break point inside the current line, so the cut goes just
                      // before char i and that char starts the next line.
                      wrapPos = i - 1;
                      cutAtWrapPos = true;
                  }
                    // Add the line to the list
                lines.addElement(s.substring(stringBegin, wrapPos + (cutAtWrapPos ? 1 : 0)));
                  
                  // Update string start index and width
                  curWidth -= rangeWidth(s, stringBegin, wrapPos - stringBegin + 1);
                  stringBegin = wrapPos + 1;
              }
          }

          // Add the remainder of the string
        lines.addElement(s.substring(stringBegin));

        // The remainder is always added, so an empty s yields one empty line, and a text ending in
        // a backslash adds an empty last line.
        return lines;        

    }
}
