import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ZoomEffect implements Runnable {
    public Image snapshot;
    public Graphics snapshotGraphics;
    public int viewY;
    public int viewX;
    public boolean running = false;
    public boolean zoomingIn = false;

    //==========================================================================
    //== Public Methods
    //==========================================================================
    public final void startZoomIn() {
        running = true;
        zoomingIn = true;
        prepareSnapshot();
        
        Thread zoomThread;
        zoomThread = new Thread(this);
        zoomThread.start();
    }
    
    

    public final void startZoomOut() {
        running = true;
        zoomingIn = false;
        prepareSnapshot();
        
        Thread zoomThread;
        zoomThread = new Thread(this);
        zoomThread.start();
    }
    
    

    public final void draw(Graphics g) {
        // Nothing is drawn while the zoom thread is still working on the snapshot.
        if (running) {
            return;
        }
        
        if (snapshot != null) {
            // Centres the 256x256 snapshot on the canvas, relative to the scroll position.
            int x = viewX - Game.viewX + (Game.screenWidth - 256) / 2;
            int y = viewY - Game.viewY + (Game.viewBottom - 256) / 2;
            
            // Drawing the snapshot onto its own graphics goes through a
            // temporary copy of the image.
            if (g == snapshotGraphics) {
                Image temp;
                temp = Image.createImage(256, 256);
                Graphics b;
                b = temp.getGraphics();
                b.drawImage(snapshot, 0, 0, 0);
                
                g.setClip(x, y, 256, 256);
                
                g.drawImage(temp, x, y, 0);
                System.gc();
            } else {
                g.setClip(x, y, 256, 256);
                g.drawImage(snapshot, x, y, 0);
            }
        }
    }

    public final void run() {
        try {
            Game.resetTiles();
            if (zoomingIn) {
                animateZoomIn();
            } else {
                animateZoomOut();
            }
        } catch (OutOfMemoryError e) {
            // Ran out of memory
            System.gc();
            
            // Screen 31 reports the failure with a message from the string table.
            Game.screens[31].items[0].text = Game.strings[105];
            Game.screens[31].rightSoftKeyAction = 0;
            Game.changeState(31);
        } catch (Exception e) {
            Game.screens[31].items[0].text = Game.strings[118];
            Game.screens[31].items[0].text += ("" + e).toUpperCase();
            Game.screens[31].rightSoftKeyAction = 0;
            Game.changeState(31);
        }
        
        // Cleared even after an error, so draw shows the snapshot again.
        running = false;
    }
    
    //==========================================================================
    //== Private Methods
    //==========================================================================
    private void prepareSnapshot() {
        // The background fill happens only when the image is first created. Later calls draw the
        // game over the previous contents.
        if (snapshot == null) {
            snapshot = Image.createImage(256, 256);
            snapshotGraphics = snapshot.getGraphics();
            snapshotGraphics.setClip(0, 0, 256, 256);
            snapshotGraphics.setColor(0x00449eff);
            snapshotGraphics.fillRect(0, 0, 256, 256);
        }
        
        // Shifts the game drawing so the canvas area sits in the middle of the 256 square. The
        // translation is undone afterwards because snapshotGraphics is reused.
        int offsetX = (256 - Game.screenWidth)/2;
        int offsetY = (256 - Game.viewBottom)/2;
        snapshotGraphics.translate(offsetX,offsetY);
        Game.paintMap(snapshotGraphics);
        snapshotGraphics.translate(-offsetX,-offsetY);
    }
    
    /**
     * Works in place on the centre 128x128 of the snapshot (x and y 64..191) and doubles it to
     * fill all 256x256. Each source row is read before any write reaches it: the top half writes
     * rows 2i and 2i+1, never past source row 64+i (i=63 writes row 127, reads 127), and the
     * bottom half mirrors this.
     */
    private void animateZoomIn() {
        int[] line = new int[128];
        int[] rgb = new int[256 * 2];
        
        // Draw zoomed in lines over the snapshot taken earlier.
        // There are 128 lines in the original image and the finished
        // image will use double-size pixels (zoom by 2 to fill the viewport)
        // so we draw 2 lines at each iteration.
        snapshotGraphics.setClip(0, 0, 256, 256);
        
        for (int i = 0; i < 64; i++) {
            snapshot.getRGB(line, 0, 128, 64, 64 + i, 128, 1);
            for (int p = 0; p < 256; p++) {
                // Each source pixel becomes two pixels across, and both halves of rgb hold the
                // same row, so one drawRGB call writes a 2x2 block per pixel.
                rgb[p + 256] = rgb[p] = line[p >> 1];
            }
            snapshotGraphics.drawRGB(rgb, 0, 256, 0, i << 1, 256, 2, false);
            
            snapshot.getRGB(line, 0, 128, 64, 192 - 0 - 1 - i, 128, 1);
            for (int p = 0; p < 256; p++) {
                rgb[p + 256] = rgb[p] = line[p >> 1];
            }
            // Rows 254-2i and 255-2i, filled from the bottom up towards the centre.
            snapshotGraphics.drawRGB(rgb, 0, 256, 0, 256 - (i << 1) - 2, 256, 2, false);
        }
        
        System.gc();
        Game.markDirty();
    }

    /**
     * Shrinks the full 256x256 snapshot into its centre 128x128, in place. Writes land on rows
     * 64+i/2 and 191-i/2, which the loop never reads again, so no source row is overwritten before
     * it is used.
     */
    private void animateZoomOut() {
        int[] line = new int[256];
        int[] rgb = new int[128];
        
        // Draw zoomed-out lines over the snapshot taken earlier.
        // There are 128 lines in the finished image, but the original
        // used double-size pixels (to fill the viewport so taken as-is
        // would take up 256 lines), so we draw 2 lines at each iteration
        // (128*2 = 256).
        snapshotGraphics.setClip(0, 0, 256, 256);
        
        // Consecutive rows i and i-1 share one target row whenever i is odd, so the even row is
        // drawn last and wins.
        for (int i = 127; i >= 0; i--) {
            // Take every other pixel from a line of the snapshot to
            // produce the zoomed-out version.
            snapshot.getRGB(line, 0, 256, 0, i, 256, 1);
            for (int p = 0; p < 128; p++) {
                rgb[p] = line[p << 1];
            }
            snapshotGraphics.drawRGB(rgb, 0, 128, 64, 64 + i / 2, 128, 1, false);
            
            snapshot.getRGB(line, 0, 256, 0, 256 - i - 1, 256, 1);
            for (int p = 0; p < 128; p++) {
                rgb[p] = line[p << 1];
            }
            snapshotGraphics.drawRGB(rgb, 0, 128, 64, 192 - i / 2 - 1, 128, 1, false);
        }
        
        // Covers the four borders around the shrunk image with the background colour. Without
        // this, the old full-size pixels stay visible there.
        snapshotGraphics.setColor(0x00449eff);
        snapshotGraphics.fillRect(0, 0, 256, 64);
        snapshotGraphics.fillRect(0, 64, 64, 128);
        snapshotGraphics.fillRect(0, 192, 256, 64);
        snapshotGraphics.fillRect(192, 64, 64, 128);
        
        System.gc();
        Game.markDirty();
    }

}
