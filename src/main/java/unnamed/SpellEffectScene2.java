/*
 * Plays a timed intro driven by paint, which adds wall-clock time to elapsed, draws the current
 * phase and calls nextPhase when that phase's time is up. First, two effect models from trackTable
 * rows 9 and 11 animate while the focal length shrinks, then the second one plays alone. Next, a
 * gradient with scrolling image strips slides into place, a height-field quad built on the logo
 * image moves in depth in front of it, and the frame fades to white. The 3D steps render into one
 * shared 240x320 pixel array that is copied out with drawRGB, and isFinished turns true when the
 * fade completes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.scene3d.AnimatedModel;
import app.scene3d.AnimationCurves;
import app.scene3d.HeightField;
import app.scene3d.Matrix4;
import app.scene3d.MeshModel;
import app.scene3d.PixelGrid;
import app.scene3d.Rasterizer;

// Intro sequence: spell effects, a scrolling backdrop and a logo stage, then a fade to white
public final class SpellEffectScene2 implements Drawable {

    // 3D rendering components
    private Rasterizer renderer;
    /**
     * Built from trackTable rows 9 and 11; null if loading failed.
     */
    private AnimatedModel primaryEffect;
    private AnimatedModel secondaryEffect;
    /**
     * Curves that stepAnimation applies to the matching model on each phase 1 and 2 frame.
     */
    private AnimationCurves primaryTrack;
    private AnimationCurves secondaryTrack;
    /**
     * Second rotation argument, passed to the renderer once at construction.
     */
    private double tilt;
    
    // Dimensions
    private int viewWidth;
    private int viewHeight;
    /**
     * Shared ARGB target: the renderer draws into it and paint copies it out. The fade overwrites
     * it completely.
     */
    private int[] pixels;
    
    // Assets
    private Image effectSheet;
    private PixelGrid smallSprite;
    private PixelGrid largeSprite;
    private Image backgroundA;
    private Image backgroundB;
    private Image backgroundC;
    private Image logo;
    private MeshModel stage;
    
    /**
     * Each row pairs a model path with an animation-curve path; the third column is never read
     * here.
     */
    private String[][] trackTable;
    
    // Play state
    private boolean finished;
    
    // Steps
    private int phase;
    private int lastPhase;
    
    // Timing
    private long startTime;
    /**
     * Milliseconds since the last nextPhase, accumulated in paint.
     */
    private long elapsed;
    /**
     * elapsed when the stage first stopped moving in phase 6; 0 means not yet recorded.
     */
    private long holdStart;
    
    // Switches the stage rotation on every other cycle
    private int toggle;
    
    // Background scrolling
    private int lineWidth;
    /**
     * scrollBase pushes every backdrop row down by the same amount; the three scroll offsets
     * change on each backdrop draw.
     */
    private int scrollBase;
    private int scrollA;
    private int scrollB;
    private int scrollC;
    
    
    
    
        
    public final boolean isFinished() {
        return finished;
    }
    
    /**
     * Whenever phase is not lastPhase, this sets it to lastPhase - 1 and advances, jumping
     * straight to the fade.
     */
    public final void update() {
                
        if(phase != lastPhase) { phase = lastPhase - 1; nextPhase(); }
        
    }
    
    SpellEffectScene2() {
        new Matrix4();
        trackTable = new String[][] {
            { "/v3/nbac/CutBac.nbac", "/v3/ntra/CutTra.ntra", "10" },
            { "/v3/nbac/ImpactBac.nbac", "/v3/ntra/ImpactTra.ntra", "10" },
            { "/v3/nbac/RingfireBac.nbac", "/v3/ntra/RingfireTra.ntra", "10" },
            { "/v3/nbac/BurstBac.nbac", "/v3/ntra/BurstTra.ntra", "10" },
            { "/v3/nbac/FlameBac.nbac", "/v3/ntra/FlameTra.ntra", "10" },
            { "/v3/nbac/RingiceBac.nbac", "/v3/ntra/RingiceTra.ntra", "10" },
            { "/v3/nbac/FreezeBac.nbac", "/v3/ntra/FreezeTra.ntra", "10" },
            { "/v3/nbac/BlizzardBac.nbac", "/v3/ntra/BlizzardTra.ntra", "10" },
            { "/v3/nbac/IceBac.nbac", "/v3/ntra/IceTra.ntra", "10" },
            { "/v3/nbac/RingthunderBac.nbac", "/v3/ntra/RingthunderTra.ntra", "10" },
            { "/v3/nbac/ThunderBac.nbac", "/v3/ntra/ElectricTra.ntra", "10" },
            { "/v3/nbac/ThunderBac.nbac", "/v3/ntra/ThunderTra.ntra", "10" },
            { "/v3/nbac/ValxaBac.nbac", "/v3/ntra/ValxaTra.ntra", "10" },
            { "/v3/nbac/ThunderBac.nbac", "/v3/ntra/MinithunderTra.ntra", "10" },
            { "/v3/nbac/GigaBac.nbac", "/v3/ntra/WhirlwindTra.ntra", "10" },
            { "/v3/nbac/GigaBac.nbac", "/v3/ntra/GigaTra.ntra", "10" },
            { "/v3/nbac/LockBac.nbac", "/v3/ntra/LockTra.ntra", "10" },
            { "/v3/nbac/HolyBac.nbac", "/v3/ntra/HolyTra.ntra", "10" },
            { "/v3/nbac/GravityBac.nbac", "/v3/ntra/WhirlwindTra.ntra", "10" },
            { "/v3/nbac/GravityBac.nbac", "/v3/ntra/GigaTra.ntra", "10" },
            { "/v3/nbac/SmokeBac.nbac", "/v3/ntra/SmokeTra.ntra", "10" },
            { "/v3/nbac/OraBac.nbac", "/v3/ntra/OraTra.ntra", "10" },
            { "/v3/nbac/RingiceBac.nbac", "/v3/ntra/ProtectTra.ntra", "10" },
            { "/v3/nbac/ShoutBac.nbac", "/v3/ntra/ShoutTra.ntra", "10" },
            { "/v3/nbac/GatherBac.nbac", "/v3/ntra/GatherTra.ntra", "10" },
            { "/v3/nbac/Gather_bkBac.nbac", "/v3/ntra/GatherTra.ntra", "10" },
            { "/v3/nbac/LiberationBac.nbac", "/v3/ntra/LiberationTra.ntra", "10" },
            { "/v3/nbac/Liberation_bkBac.nbac", "/v3/ntra/LiberationTra.ntra", "10" },
            { "/v3/nbac/TeleportBac.nbac", "/v3/ntra/TeleportTra.ntra", "10" },
            { "/v3/nbac/MagicsquareBac.nbac", "/v3/ntra/MagicsquareTra.ntra", "10" },
            { "/v3/nbac/SteamBac.nbac", "/v3/ntra/SteamTra.ntra", "10" },
            { "/v3/nbac/FootlightBac.nbac", "/v3/ntra/EtceteraTra.ntra", "10" },
            { "/v3/nbac/TorchBac.nbac", "/v3/ntra/TorchTra.ntra", "10" },
            { "/v3/nbac/TeleportBac.nbac", "/v3/ntra/MagiccircleTra.ntra", "10" },
            { "/v3/nbac/EnergyballBac.nbac", "/v3/ntra/EnergyballTra.ntra", "10" },
            { "/v3/nbac/SkycloudBac.nbac", "/v3/ntra/SkycloudTra.ntra", "10" },
            { "/v3/nbac/RainBac.nbac", "/v3/ntra/RainTra.ntra", "10" },
            { "/v3/nbac/SnowBac.nbac", "/v3/ntra/SnowTra.ntra", "10" },
            { "/v3/nbac/SnowstormBac.nbac", "/v3/ntra/SnowstormTra.ntra", "10" },
            { "/v3/nbac/StarBac.nbac", "/v3/ntra/StarTra.ntra", "10" },
            { "/v3/nbac/RayBac.nbac", "/v3/ntra/RayspeedTra.ntra", "10" },
            { "/v3/nbac/DarkrayBac.nbac", "/v3/ntra/RayspeedTra.ntra", "10" }
        };
        
        tilt = 0.2;
        
        finished = false;
        phase = 0;
        // The fade (phase 7) is last; nothing advances out of it.
        lastPhase = 7;
        startTime = 0L;
        elapsed = 0L;
        
        holdStart = 0L;
        toggle = 0;
        
        lineWidth = 240;
        scrollBase = 16;
        scrollA = 0;
        scrollB = 0;
        scrollC = 0;

        viewWidth = 240;
        viewHeight = 320;
                
        try {
            // The first IOException skips the remaining loads, leaving those images null.
            this.effectSheet = Image.createImage("/v3/effect10.png");
            this.logo = Image.createImage("/FC/logo.png");
            
            this.backgroundA = Image.createImage("/FC/img080_pal00.png");
            this.backgroundB = Image.createImage("/FC/img081_pal00.png");
            this.backgroundC = Image.createImage("/FC/img082_pal00.png");
        }
        catch(IOException ioe) {
            System.out.println("Image create error");
        }
                
        // Two grids over the same sheet at 128 and 256; loadEffect chooses one by each model's
        // frameCount.
        smallSprite = new PixelGrid(effectSheet, 128, 128);
        largeSprite = new PixelGrid(effectSheet, 256, 256);
                
        pixels = new int[ 240 * 320 ];
        renderer = new Rasterizer();
        // The starting focal length of 13 is what phase 1 eases down from.
        renderer.setTarget(viewWidth, viewHeight, pixels);
        renderer.resetCounter();
        renderer.zoomOut();
        renderer.setFocalLength(13.0);
        renderer.setRotation(0.0, tilt);
        
        primaryEffect = loadEffect(9);
        secondaryEffect = loadEffect(11);
        
        primaryTrack = loadTrack(9);
        secondaryTrack = loadTrack(11);
        
        stage = new MeshModel();
        // The stage mesh gets a height field over a 128x128 grid of the logo image, then a single
        // quad.
        HeightField map = new HeightField();
        PixelGrid heightGrid = new PixelGrid(logo, 128, 128);
        map.setGrid( heightGrid );
        stage.attachMap( map ).initQuad();
        stage.markFinished();
    }
    
    
    /**
     * Advances phase, wrapping past lastPhase to 0, and zeroes elapsed so each phase times itself
     * from its first paint. The switch does one-off setup for the phase being entered.
     */
    private void nextPhase() {
        
        phase++;
        if(phase > lastPhase) {
            phase = 0;
        }
        
        elapsed = 0L;
        
        switch(phase) {
            
            case 0:
            break;
            
            // Secondary and primary effect
            case 1:
                // Restarts both effect animations from their first frame each time phase 1 is
                // entered.
                primaryEffect.resetFrame();
                secondaryEffect.resetFrame();
            break;
            
            // Secondary effect
            case 2:
            break;
            
            // Background init
            case 3:
                // Restores the starting focal length, which phase 1 had eased down to 1.
                renderer.setFocalLength(13.0);
            break;
            
            // Background
            case 4:
            break;
            
            case 5:
                
            break;
            
            case 6:
                // Clears the hold mark so a new phase 6 spin starts from angle 0.
                holdStart = 0L;
            break;
            
            case 7:
                
            break;
        
        }
        
    }
    

    public final void paint(Graphics g) {
        
        long now = System.currentTimeMillis(); int alpha;
        // Phases advance by wall-clock time, not frame count, since each paint adds the time since
        // the previous one.
        elapsed += now - startTime; startTime = now;
        
        switch(phase) {
        
        
            // Phase 0 absorbs the first paint, where startTime is still 0 and elapsed jumps by the
            // whole clock value; nextPhase clears it.
            case 0:
                nextPhase();
            return;
            
            // Secondary and primary effect
            case 1: {
                
                // WHITE
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                
                // CLS
                renderer.clearBuffer();
                
                // Ease in
                double ease = elapsed / 300;
                if(ease < 0.0) { ease = 0.0; }
                if(ease > 12.0) { ease = 12.0; }
                renderer.setFocalLength( 13.0 - ease );
                
                
                // Draw
                primaryEffect.stepAnimation(primaryTrack);
                renderer.render(primaryEffect);
                
                // Draw 2
                secondaryEffect.stepAnimation(secondaryTrack);
                renderer.render(secondaryEffect);
                
                // Flush
                g.drawRGB(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
                
                // Shift case
                if(ease == 12.0) { nextPhase(); }
                
            break;
            }
            
            
            // Secondary effect
            case 2:
                
                // WHITE
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                
                // CLS
                renderer.clearBuffer();
            
                // Draw
                secondaryEffect.stepAnimation(secondaryTrack);
                renderer.render(secondaryEffect);
                
                // Flush
                g.drawRGB(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
                
                // Shift case
                if(elapsed > 1000) { nextPhase(); }
                
            break;
            
            
            
            // Background init
            case 3:
                
                // WHITE
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                
                // Phase 3 paints white for one frame; its focal-length reset already ran in
                // nextPhase.
                nextPhase();
            
            return;
            
            
            // Background
            case 4:
                
                // WHITE
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                
                // Ease in
                int ease = (int) elapsed / 10;
                if(ease > 200) { ease = 200; }
                
                int yy = ease;
                
                drawBackdrop(g, 200 - yy);
                
                // Shift case
                if(ease == 200) { nextPhase(); }
                
                
            break;
            
            case 5:
                
                // Phase 5 draws nothing and moves on at once.
                nextPhase();
                
            return;
            
            
            
            // Background stage
            case 6:
                
                // WHITE
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                
                // The backdrop now sits at its resting offset of 0 behind the stage.
                drawBackdrop(g, 0);

                renderer.clearBuffer();
            
                // Ease in/out
                double ease2 = (11L - elapsed / 100);
                if(ease2 < 3.0) { ease2 = 3.0; }
                
                Matrix4 matrix = new Matrix4();
                matrix.loadIdentity();
                matrix.translate(0.0, 2.2 + (11.0 - ease2) / 7.0, ease2);
                
                // With toggle 1, once the depth stops, the stage turns about Y, its angle growing
                // by 1 every 500 ms after holdStart.
                if(ease2 == 3.0 && toggle == 1) {
                    if(holdStart == 0L) { holdStart = elapsed; }
                    matrix.rotateY( (elapsed - holdStart) / 500.0);
                }
                
                
                // Scale
                matrix.scale(3.2, 1.1, 1.0);
                stage.setMatrix(0, matrix);
                
                
                // Draw
                renderer.render(stage);
                
                // Flush
                g.drawRGB(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
                
                // Shift case
                if(elapsed > 10000) {
                    if(toggle == 1) { toggle = 0; } else { toggle = 1; }
                    nextPhase();
                }
                
            break;
            
            
            // Fade to white
            case 7:
            
                // For example, 400 ms gives alpha 100. Alpha reaches 256 after 1024 ms. Drawing
                // caps it at 255, and only the extra step to 256 marks the intro finished.
                alpha = (int) elapsed / 4;
                if(alpha > 256) { alpha = 256; }
                
                int opaque = alpha;
                if(opaque > 255) { opaque = 255; }
                // Every pixel becomes white at the current opacity, replacing the last stage
                // frame.
                for(int i=0; i < pixels.length; i++) {
                    pixels[i] = (opaque << 24) | 0x00FFFFFF;
                }
                
                // Flush
                g.drawRGB(pixels, 0, viewWidth, 0, 0, viewWidth, viewHeight, true);
                
                if(alpha == 256) { finished = true; }
                
            break;
        
        }
        
        
    }
    
    /**
     * Reads the model named in column 0 of row i. IOException or NullPointerException is printed
     * and the result is null, and the stream is closed either way.
     */
    private AnimatedModel loadEffect(int i) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(trackTable[i][0]);
            DataInputStream dis = new DataInputStream(is);
            AnimatedModel bac = new AnimatedModel(dis);
            
            // A model with frameCount 128 gets the 128 grid; any other count gets the 256 grid.
            if(bac.frameCount == 128) {
                bac.setHeightGrid(smallSprite);
                return bac;
            } else {
                bac.setHeightGrid(largeSprite);
                return bac;
            }
        }
        catch(IOException ioe) {
            System.out.println("constructV3 error:" + ioe.getMessage());
        }
        catch(NullPointerException npe) {
            System.out.println("constructV3 error:" + npe.getMessage());
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch(IOException ioe) {
                }
            }
        }
        
        return null;
    }
    
    /**
     * Same loading and failure handling as loadEffect, for the curve file in column 1.
     */
    private AnimationCurves loadTrack(int i) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(trackTable[i][1]);
            DataInputStream dis = new DataInputStream(is);
            return new AnimationCurves(dis);
        }
        catch(IOException ioe) {
            System.out.println("constructV3 error:" + ioe.getMessage());
        }
        catch(NullPointerException npe) {
            System.out.println("constructV3 error:" + npe.getMessage());
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch(IOException ioe) {
                }
            }
        }
        
        return null;
    }
    
    
    /**
     * Draws the gradient down to the first strip, then four tiled strips, then moves the scroll
     * offsets, so each call advances the layers by one frame.
     */
    private void drawBackdrop(Graphics g, int yy) {
        // Vertical gradient, colour channels in 16.16 fixed point
        int r = 59 << 16;
        int b = 0xFF << 16;
        int gg = 158 << 16;
        
        // The row count 58 + yy + scrollBase also sets the gradient length: with yy 0 and
        // scrollBase 16 there are 74 rows, from (59, 158, 255) toward (210, 236, 255).
        for(int i=0; i < 58 + yy + scrollBase; i++) {
            
            g.setColor(r >> 16, gg >> 16, b >> 16);
            
            // Blue's step is zero, so blue stays 255.
            b -= (0 << 16) / (58 + yy + scrollBase);
            gg -= (-78 << 16) / (58 + yy + scrollBase);
            r -= (-151 << 16) / (58 + yy + scrollBase);
            
            g.drawLine(0, i, lineWidth, i);
            
        }
        
        // Scrolling layers
        drawTiled(g, backgroundA, 58 + yy + scrollBase, scrollA);
        
        drawTiled(g, backgroundB, 74 + yy + scrollBase, scrollB);

        drawTiled(g, backgroundC, 96 + yy + scrollBase, scrollC);
        drawTiled(g, backgroundC, 140 + yy + scrollBase, scrollB);
        
        // A moves on every other call, B on every call and C by two per call, giving three speeds.
        if((scrollB % 2) == 0) {
            scrollA--;
        }
        scrollB--;
        scrollC -= 2;
    }


    /**
     * Keeps i inside 0..j by swapping ends: below 0 becomes j, and above j becomes 0.
     */
    private static int wrapIndex(int i, int j) {
        if(i < 0) { i = j; }
        if(i > j) { i = 0; }
        return i;
    }


    /**
     * Draws a source region anchored top-left. Empty sizes and negative or
     * out-of-range source origins draw nothing; the region is trimmed to the image.
     */
    private static void drawClipped(Image img, int x, int y, int u, int v, int width, int height, Graphics g) {

        if(width <= 0) { return; }
        if(height <= 0) { return; }

        if(u < 0) { return; }
        if(v < 0) { return; }

        // Example: a 100-wide image with u 70 and width 50 draws 30 columns.
        if(width > img.getWidth()) { width = img.getWidth(); }
        if(height > img.getHeight()) { height = img.getHeight(); }
        if(u >= img.getWidth()) { return; }
        if(v >= img.getHeight()) { return; }
        if(u + width > img.getWidth()) { width = img.getWidth() - u; }
        if(v + height > img.getHeight()) { height = img.getHeight() - v; }

        g.drawRegion(img, u, v, width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

    }


    /**
     * Draws one image-wide strip at y, cut at the scroll point into two regions so the image wraps
     * horizontally.
     */
    private static void drawTiled(Graphics g, Image img, int y, int scrollX) {

        int scrollY = 0;

        scrollX = scrollX % img.getWidth();
        scrollY = scrollY % img.getHeight();

        // u is the source column placed at x = 0: scrollX 30 on a 100-wide image gives u 30, and
        // -30 stays -30 after %, which wrapIndex turns into 70.
        int u = wrapIndex(scrollX, img.getWidth()  + scrollX);
        int v = wrapIndex(scrollY, img.getHeight() + scrollY);

        drawClipped(img,
            0,             y, u, v, img.getWidth() - u,      img.getHeight() - v, g);

        // The second region draws columns 0..u right after the first; at u 0 its width is 0 and
        // nothing is drawn.
        drawClipped(img,
            0 + img.getWidth() - u, y, 0, v, u, img.getHeight() - v, g);

    }
    
}
