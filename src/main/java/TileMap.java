/*
 * Holds a grid of byte tile codes and draws the visible part of it from an array of tile images.
 * Code 0 is empty, and a positive code n draws image n - 1. A negative code -k draws the image
 * chosen by animation marker slot k - 1, which updateMarkers refreshes from GameCanvas. Each
 * method first compares a static guard value with SplashCanvas.keys[18] or keys[19] and does
 * nothing or returns 0 on a mismatch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap{

    public byte[][] cells;
    public byte[] flags;

    private Image[] tileImages;
    public int tileWidth;
    public int tileHeight;

    public int columns;
    public int rows;

    /**
     * Ten animation slots: code -1 uses slot 0 and code -10 uses slot 9, and codes outside that
     * range throw.
     */
    private int[] markers = new int[10];

    public int pixelWidth;
    public int pixelHeight;


      private int viewColumns = 5;
      private int viewRows = 5;
      
    public static int tileGuardA = 61591;
      public static int tileGuardB = 55006;

     public TileMap(int numCol, int numRow, Image[] img, int w, int h){
        // Rows are padded so the map covers at least 208 pixels plus one tile, e.g. h of 16 gives
        // a minimum of 14 rows.
        if (numRow < (208 / h)+1) numRow = (208 / h)+1;
        columns = numCol;
        rows = numRow;
        cells = new byte[numRow][numCol];
          setTiles(img, w, h);
    }

      public final void setTiles(Image[] img, int tileW, int tileH){
        if (tileGuardA != SplashCanvas.keys[18]) return;
            // Set tiles
            tileWidth = tileW;
          tileHeight = tileH;
          pixelWidth = tileWidth * columns;
          pixelHeight = tileHeight * rows;
        tileImages = img;

            // Create flags
            flags = new byte[tileImages.length + 1];
          // flags has one more entry than tileImages, and every entry starts at zero.
          for (int i = 0; i < flags.length; i++){
            flags[i] = 0;
          }
      }

      public final void clearTiles() {
        if (tileGuardB != SplashCanvas.keys[19]) return;
            tileImages = null;
          
      }

      public final int getCell(int x, int y) {
        if (tileGuardB != SplashCanvas.keys[19]) return 0;
            // Out-of-range cells read as 0, the empty code; setCell has no such check.
            if(y < 0 || y >= rows || x < 0 || x >= columns) return 0;
            return cells[y][x];
      }

      public final void setCell(int x, int y, byte tile){
        if (tileGuardB != SplashCanvas.keys[19]) return;
            cells[y][x] = tile;
          
      }

      public final void setMarker(int i, int frame) {
        if (tileGuardA != SplashCanvas.keys[18]) return;
            // Stores frame - 1, and getMarker adds the 1 back, so a get after a set returns the
            // frame. For example, setMarker(-3, 5) writes markers[2] = 4.
            markers[-i - 1] = frame - 1;
          
      }
      
      public final int getMarker(int i) {
        if (tileGuardB != SplashCanvas.keys[19]) return 0;
            return markers[-i - 1] + 1;
          
      }

      public final void updateMarkers() {
        if (tileGuardB != SplashCanvas.keys[19]) return;
            // Slot i gets GameCanvas.nextAnimFrame(i), so animLength must stay within the ten
            // slots.
            for(int i = GameCanvas.animLength - 1; i >= 0; i--) {
                setMarker(-i - 1, GameCanvas.nextAnimFrame(i));
            }
          
      }

      public final void setFlag(int tile, int f) {
        if (tileGuardA != SplashCanvas.keys[18]) return;
            flags[tile] = (byte) f;
          
      }

      public final void setViewSize(int numCol, int numRow){
        if (tileGuardA != SplashCanvas.keys[18]) return;
            viewColumns = numCol;
          viewRows = numRow;
          
      }

      public final void draw(Graphics g, int x, int y) {
        if (tileGuardA != SplashCanvas.keys[18]) return;
          int i = 0, j = 0;

          // calculate area to draw based on tile map x,y and size
          int tileMapX = Math.abs(x) >> 4;
          int tileMapY = Math.abs(y) >> 4;

          // Modifies X, y position within a tile to determine offset for drawing tiles
          int deltaX = x % tileWidth;
          int deltaY = y % tileHeight;

          // Do some bounds checking
          int endY = tileMapY + viewRows <= rows ? 
                      viewRows : viewRows - 1;
          // One column or row fewer is drawn when the view would pass the map edge, which keeps
          // cell indices in range.
          int endX = tileMapX + viewColumns <= columns ? 
                      viewColumns : viewColumns - 1;
          
          for(j = endY - 1; j >= 0; j--) {
              for(i = endX - 1; i >= 0; i--) {
                  byte index = cells[j + tileMapY][i + tileMapX];
                  if(index != 0) {
                                // For a negative code, getMarker(index) - 1 equals the stored slot
                                // value. For example, code -1 with marker frame 3 draws image 2.
                                int imgNum = index > 0 ? index - 1 : getMarker(index) - 1;
                                // Cells are placed on a 16-pixel grid shifted by the sub-tile
                                // offset.
                                g.drawImage(tileImages[imgNum], 
                                (i << 4) + deltaX, 
                                (j << 4) + deltaY, 
                                 Graphics.LEFT | Graphics.TOP);
                    }
                }
          }
          // Reset the clip to the full screen
          g.setClip(0,0, 176, 208);
          
      }
}
