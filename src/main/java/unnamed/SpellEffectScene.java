/*
 * Plays a fixed, timed cutscene in which paint is both the clock and the renderer: each call adds
 * the time since the previous call to stageElapsed, then draws what the current stage calls for.
 * The constructor loads background images and six 3D effect models with their animation curves,
 * and points the Rasterizer at the pixels array, so render writes into that buffer and drawRGB
 * later copies it to the screen. Stages run from 0 to 11 through advanceStage. Each stage moves on
 * after a set time or when an effect's frameIndex reaches a chosen frame. Stages 2 to 7 layer
 * effects over a scrolling striped background, and the last stages fade a white overlay out over a
 * logo and then back in. update jumps straight to the closing fade, and isFinished reports when
 * that fade is fully white.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.scene3d.AnimatedModel;
import app.scene3d.AnimationCurves;
import app.scene3d.Matrix4;
import app.scene3d.PixelGrid;
import app.scene3d.Rasterizer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpellEffectScene implements Drawable {
    private Rasterizer renderer;
    /**
     * Loaded from resourcePaths row 34. It is reset on entering stage 2 and stepped in every stage
     * up to 7, so it keeps playing under the other effects.
     */
    private AnimatedModel mainEffect;
    /**
     * sideEffectA and sideEffectB start in stage 3, sideEffectC in stage 4, lateEffect in stage 6
     * and finalEffect in stage 7.
     */
    private AnimatedModel sideEffectA;
    private AnimatedModel sideEffectB;
    private AnimatedModel sideEffectC;
    private AnimatedModel lateEffect;
    private AnimatedModel finalEffect;
    /**
     * Each curve object comes from the same resourcePaths row as the model it drives: mainPath
     * with mainEffect, and pathC to pathG with sideEffectA, sideEffectB, sideEffectC, lateEffect
     * and finalEffect in that order.
     */
    private AnimationCurves mainPath;
    private AnimationCurves pathC;
    private AnimationCurves pathD;
    private AnimationCurves pathE;
    private AnimationCurves pathF;
    private AnimationCurves pathG;
    /**
     * Used once, as the second argument of renderer.setRotation in the constructor.
     */
    private double driftSpeed;
    private int screenWidth;
    private int screenHeight;
    /**
     * Shared ARGB buffer holding one int per screen pixel. renderer.render and setFade write into
     * it, and paint copies it to the screen with drawRGB.
     */
    private int[] pixels;
    private Image effectSheet;
    private PixelGrid smallSprite;
    private PixelGrid largeSprite;
    private Image bgImage0;
    private Image bgImage1;
    private Image bgImage2;
    private Image bgImage3;
    private Image bgImage4;
    private Image bgImage5;
    private Image logoImage;
    /**
     * Column 0 of each row is the model resource read by loadEffect, and column 1 is the curve
     * resource read by loadPath. Rows are picked by index.
     */
    private String[][] resourcePaths;
    private boolean finished;
    /**
     * Current stage, from 0 to lastStage. advanceStage wraps it back to 0 past lastStage.
     */
    private int stage;
    private int lastStage;
    /**
     * Starts at 0, so the first paint adds the whole clock reading to stageElapsed. Stage 0
     * discards that by advancing at once.
     */
    private long lastTime;
    /**
     * Milliseconds since the current stage began. advanceStage zeroes it and paint grows it.
     */
    private long stageElapsed;
    private int gradientWidth;
    /**
     * Added to the y positions of the layer-0 strips and to the gradient height, not to any x
     * coordinate.
     */
    private int baseX;
    /**
     * Scroll offsets start at 0 and are only decremented. Per drawBackground call, offsetA falls
     * by 1 every second call, offsetB by 1 and offsetC by 2, so the strips move at three speeds.
     */
    private int offsetA;
    private int offsetB;
    private int offsetC;

    /**
     * Becomes true only in stage 11, once the fade to white reaches full opacity.
     */
    public final boolean isFinished() {
        return this.finished;
    }
	
	/**
	 * Jumps to the last stage. Setting stage one below lastStage lets advanceStage step into it
	 * and zero stageElapsed, so the closing fade starts from fully transparent. Once in the last
	 * stage this does nothing, so repeated calls don't restart the fade.
	 */
	public final void update() {
		if (this.stage != this.lastStage) {
			this.stage = this.lastStage - 1;
			this.advanceStage();
		}
	}
	
    /**
     * The order matters. effectSheet must load before the two PixelGrid objects are built, and
     * those must exist before loadEffect attaches one to each model.
     */
    SpellEffectScene() {
        new Matrix4();
        this.driftSpeed = 0.2;
        this.resourcePaths = new String[][]{{"/v3/nbac/CutBac.nbac", "/v3/ntra/CutTra.ntra", "10"}, {"/v3/nbac/ImpactBac.nbac", "/v3/ntra/ImpactTra.ntra", "10"}, {"/v3/nbac/RingfireBac.nbac", "/v3/ntra/RingfireTra.ntra", "10"}, {"/v3/nbac/BurstBac.nbac", "/v3/ntra/BurstTra.ntra", "10"}, {"/v3/nbac/FlameBac.nbac", "/v3/ntra/FlameTra.ntra", "10"}, {"/v3/nbac/RingiceBac.nbac", "/v3/ntra/RingiceTra.ntra", "10"}, {"/v3/nbac/FreezeBac.nbac", "/v3/ntra/FreezeTra.ntra", "10"}, {"/v3/nbac/BlizzardBac.nbac", "/v3/ntra/BlizzardTra.ntra", "10"}, {"/v3/nbac/IceBac.nbac", "/v3/ntra/IceTra.ntra", "10"}, {"/v3/nbac/RingthunderBac.nbac", "/v3/ntra/RingthunderTra.ntra", "10"}, {"/v3/nbac/ThunderBac.nbac", "/v3/ntra/ElectricTra.ntra", "10"}, {"/v3/nbac/ThunderBac.nbac", "/v3/ntra/ThunderTra.ntra", "10"}, {"/v3/nbac/ValxaBac.nbac", "/v3/ntra/ValxaTra.ntra", "10"}, {"/v3/nbac/ThunderBac.nbac", "/v3/ntra/MinithunderTra.ntra", "10"}, {"/v3/nbac/GigaBac.nbac", "/v3/ntra/WhirlwindTra.ntra", "10"}, {"/v3/nbac/GigaBac.nbac", "/v3/ntra/GigaTra.ntra", "10"}, {"/v3/nbac/LockBac.nbac", "/v3/ntra/LockTra.ntra", "10"}, {"/v3/nbac/HolyBac.nbac", "/v3/ntra/HolyTra.ntra", "10"}, {"/v3/nbac/GravityBac.nbac", "/v3/ntra/WhirlwindTra.ntra", "10"}, {"/v3/nbac/GravityBac.nbac", "/v3/ntra/GigaTra.ntra", "10"}, {"/v3/nbac/SmokeBac.nbac", "/v3/ntra/SmokeTra.ntra", "10"}, {"/v3/nbac/OraBac.nbac", "/v3/ntra/OraTra.ntra", "10"}, {"/v3/nbac/RingiceBac.nbac", "/v3/ntra/ProtectTra.ntra", "10"}, {"/v3/nbac/ShoutBac.nbac", "/v3/ntra/ShoutTra.ntra", "10"}, {"/v3/nbac/GatherBac.nbac", "/v3/ntra/GatherTra.ntra", "10"}, {"/v3/nbac/Gather_bkBac.nbac", "/v3/ntra/GatherTra.ntra", "10"}, {"/v3/nbac/LiberationBac.nbac", "/v3/ntra/LiberationTra.ntra", "10"}, {"/v3/nbac/Liberation_bkBac.nbac", "/v3/ntra/LiberationTra.ntra", "10"}, {"/v3/nbac/TeleportBac.nbac", "/v3/ntra/TeleportTra.ntra", "10"}, {"/v3/nbac/MagicsquareBac.nbac", "/v3/ntra/MagicsquareTra.ntra", "10"}, {"/v3/nbac/SteamBac.nbac", "/v3/ntra/SteamTra.ntra", "10"}, {"/v3/nbac/FootlightBac.nbac", "/v3/ntra/EtceteraTra.ntra", "10"}, {"/v3/nbac/TorchBac.nbac", "/v3/ntra/TorchTra.ntra", "10"}, {"/v3/nbac/TeleportBac.nbac", "/v3/ntra/MagiccircleTra.ntra", "10"}, {"/v3/nbac/EnergyballBac.nbac", "/v3/ntra/EnergyballTra.ntra", "10"}, {"/v3/nbac/SkycloudBac.nbac", "/v3/ntra/SkycloudTra.ntra", "10"}, {"/v3/nbac/RainBac.nbac", "/v3/ntra/RainTra.ntra", "10"}, {"/v3/nbac/SnowBac.nbac", "/v3/ntra/SnowTra.ntra", "10"}, {"/v3/nbac/SnowstormBac.nbac", "/v3/ntra/SnowstormTra.ntra", "10"}, {"/v3/nbac/StarBac.nbac", "/v3/ntra/StarTra.ntra", "10"}, {"/v3/nbac/RayBac.nbac", "/v3/ntra/RayspeedTra.ntra", "10"}, {"/v3/nbac/DarkrayBac.nbac", "/v3/ntra/RayspeedTra.ntra", "10"}};
        this.finished = false;
        this.stage = 0;
        // Stage 11 is the closing fade. paint never advances out of it.
        this.lastStage = 11;
        this.lastTime = 0L;
        this.stageElapsed = 0L;
        this.gradientWidth = 240;
        this.baseX = 16;
        this.offsetA = 0;
        this.offsetB = 0;
        this.offsetC = 0;
        this.screenWidth = 240;
        this.screenHeight = 320;

        try {
            // All images share one try block. An IOException on any of them skips every later
            // assignment, leaving those fields null.
            this.effectSheet = Image.createImage("/v3/effect10.png");
			this.bgImage0 = Image.createImage("/FC/img080_pal00.png");
            this.bgImage1 = Image.createImage("/FC/img080_pal01.png");
            this.bgImage2 = Image.createImage("/FC/img081_pal00.png");
            this.bgImage3 = Image.createImage("/FC/img081_pal01.png");
            this.bgImage4 = Image.createImage("/FC/img082_pal00.png");
            this.bgImage5 = Image.createImage("/FC/img082_pal01.png");
			this.logoImage = Image.createImage("/FC/img000_pal00.png");
        } catch (IOException exception) {
            System.out.println("Image create error");
        }
		
        // Two grids over effectSheet, 128×128 and 256×256. loadEffect gives each model one of
        // them.
        this.smallSprite = new PixelGrid(this.effectSheet, 128, 128);
        this.largeSprite = new PixelGrid(this.effectSheet, 256, 256);
        // 76800 = 240 × 320, one int per screen pixel, matching the target size given to the
        // renderer.
        this.pixels = new int[76800];
        (this.renderer = new Rasterizer()).setTarget(this.screenWidth, this.screenHeight, this.pixels);
        // paint only calls clearBuffer and render afterwards, so these zoom, counter, focal length
        // and rotation settings hold for the whole scene.
        this.renderer.zoomOut();
        this.renderer.resetCounter();
        this.renderer.setFocalLength(11.0D);
        this.renderer.setRotation(0.0D, this.driftSpeed);
        // Each index selects a resourcePaths row. The matching loadPath call below reads the curve
        // file from the same row.
        this.mainEffect = this.loadEffect(34);
        this.sideEffectA = this.loadEffect(9);
        this.sideEffectB = this.loadEffect(12);
        this.sideEffectC = this.loadEffect(11);
        this.lateEffect = this.loadEffect(39);
        this.finalEffect = this.loadEffect(40);
        // Fixed placement shifts for three of the models, applied once here.
        this.sideEffectB.setOffset(-1.0D, 0.0D);
        this.mainEffect.setOffset(0.0D, -0.5D);
        this.lateEffect.setOffset(0.0D, -0.3D);
        this.mainPath = this.loadPath(34);
        this.pathC = this.loadPath(9);
        this.pathD = this.loadPath(12);
        this.pathE = this.loadPath(11);
        this.pathF = this.loadPath(39);
        this.pathG = this.loadPath(40);
    }

    // Moves to the next stage (wrapping to 0) and rewinds the effects that start in it.
    private void advanceStage() {
        ++this.stage;
        // Past stage 11 the count returns to 0.
        if (this.stage > this.lastStage) {
            this.stage = 0;
        }

        // Zeroing here lets every stage time itself from its own first paint.
        this.stageElapsed = 0L;
        // Only a stage that introduces an effect rewinds it, so each effect plays from its first
        // frame when it appears. mainEffect is rewound only at stage 2 and runs on through stage
        // 7.
        switch (this.stage) {
            case 0:
            case 1:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                break;
            case 2:
                this.mainEffect.resetFrame();
                break;
            case 3:
                this.sideEffectA.resetFrame();
                this.sideEffectB.resetFrame();
                break;
            case 4:
                this.sideEffectC.resetFrame();
                break;
            case 6:
                this.lateEffect.resetFrame();
                break;
            case 7:
                this.finalEffect.resetFrame();
        }
    }

    /**
     * Stages that show 3D effects follow the same sequence: draw the background, clear the buffer,
     * step and render each active model, then copy pixels with drawRGB. drawRGB's alpha flag set
     * to true means the buffer's alpha channel decides how much background shows through.
     */
    public final void paint(Graphics graphics) {
        long timeNow = System.currentTimeMillis();
        // Durations come from wall-clock differences between calls, so a stage's length in
        // milliseconds does not depend on how often paint runs.
        this.stageElapsed += timeNow - this.lastTime;
        this.lastTime = timeNow;
        switch (this.stage) {
            case 0:
                // Draws nothing and moves on at once, which also drops the oversized first time
                // step.
                this.advanceStage();
                break;
            case 1:
                this.drawBackground(graphics, 0);
                if (this.stageElapsed > 2000L) {
                    this.advanceStage();
                }
                break;
            case 2:
                this.drawBackground(graphics, 0);
                this.renderer.clearBuffer();
                this.mainEffect.stepAnimation(this.mainPath);
                this.renderer.render(this.mainEffect);
                if (this.stageElapsed > 2000L) {
                    this.advanceStage();
                }

                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                break;
            case 3:
                this.drawBackground(graphics, 0);
                this.renderer.clearBuffer();
                this.mainEffect.stepAnimation(this.mainPath);
                this.renderer.render(this.mainEffect);
                this.sideEffectA.stepAnimation(this.pathC);
                this.renderer.render(this.sideEffectA);
                // sideEffectB joins one second into the stage. The stage then ends when
                // sideEffectB reaches the last frame of pathD, so the stage length follows that
                // animation.
                if (this.stageElapsed > 1000L) {
                    this.sideEffectB.stepAnimation(this.pathD);
                    this.renderer.render(this.sideEffectB);
                    if (this.sideEffectB.frameIndex == this.pathD.frameCount - 1) {
                        this.advanceStage();
                    }
                }

                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                break;
            case 4:
                this.drawBackground(graphics, 0);
                this.renderer.clearBuffer();
                this.mainEffect.stepAnimation(this.mainPath);
                this.renderer.render(this.mainEffect);
                this.sideEffectC.stepAnimation(this.pathE);
                this.renderer.render(this.sideEffectC);
                // Ends when sideEffectC reaches the last frame of pathE.
                if (this.sideEffectC.frameIndex == this.pathE.frameCount - 1) {
                    this.advanceStage();
                }

                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                break;
            case 5:
                this.drawBackground(graphics, 0);
                this.renderer.clearBuffer();
                this.mainEffect.stepAnimation(this.mainPath);
                this.renderer.render(this.mainEffect);
                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                // Two full-screen white flashes, between 100 and 200 ms and between 300 and 400
                // ms. They are drawn after drawRGB, so they hide the effect entirely. The stage
                // ends after 400 ms.
                if (this.stageElapsed > 100L && this.stageElapsed < 200L) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }

                if (this.stageElapsed > 300L && this.stageElapsed < 400L) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }

                if (this.stageElapsed > 400L) {
                    this.advanceStage();
                }
                break;
            case 6:
                this.drawBackground(graphics, 0);
                this.renderer.clearBuffer();
                this.mainEffect.stepAnimation(this.mainPath);
                this.renderer.render(this.mainEffect);
                this.lateEffect.stepAnimation(this.pathF);
                this.renderer.render(this.lateEffect);
                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                // Fixed four-second stage.
                if (this.stageElapsed > 4000L) {
                    this.advanceStage();
                }
                break;
            case 7:
                this.drawBackground(graphics, 0);
                this.renderer.clearBuffer();
                this.mainEffect.stepAnimation(this.mainPath);
                this.renderer.render(this.mainEffect);
                this.finalEffect.stepAnimation(this.pathG);
                this.renderer.render(this.finalEffect);
                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                // Ends five frames before the last frame of pathG rather than on the last one.
                if (this.finalEffect.frameIndex == this.pathG.frameCount - 5) {
                    this.advanceStage();
                }
                break;
            case 8:
                // A plain white screen held for two seconds.
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.stageElapsed > 2000L) {
                    this.advanceStage();
                }
                break;
            case 9:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(this.logoImage, 20, 44, 0);
                // The overlay alpha falls as time passes. At 0 ms it is 256, which setFade clamps
                // to 255 for opaque white. At 512 ms it is 256 − 128 = 128, half transparent. From
                // 1024 ms on it is 0, so the logo is fully visible.
                int alphaVal = (int)this.stageElapsed / 4;
                if (alphaVal > 256) {
                    alphaVal = 256;
                }
                alphaVal = 256 - alphaVal;
                this.setFade(alphaVal);
                // The overlay is copied after the logo is drawn, so the logo shows through as the
                // white fades.
                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                if (this.stageElapsed > 2000L) {
                    this.advanceStage();
                }
                break;
            case 10:
                // Layer 1 draws the unshifted strips with no gradient. The same fade as stage 9
                // uncovers them, and the logo is drawn after the overlay so it stays sharp for the
                // full ten seconds.
                this.drawBackground(graphics, 1);
                alphaVal = (int)this.stageElapsed / 4;
                if (alphaVal > 256) {
                    alphaVal = 256;
                }
                alphaVal = 256 - alphaVal;
                this.setFade(alphaVal);
                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                graphics.drawImage(this.logoImage, 20, 44, 0); 
                if (this.stageElapsed > 10000L) {
                    this.advanceStage();
                }
                break;
            case 11:
                // The reverse of stage 9. Alpha rises from 0 and reaches 256 once stageElapsed is
                // at least 1024 ms, which marks the scene finished.
                alphaVal = (int)this.stageElapsed / 4;
                if (alphaVal > 256) {
                    alphaVal = 256;
                }
                this.setFade(alphaVal);
                graphics.drawRGB(this.pixels, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, true);
                if (alphaVal == 256) {
                    this.finished = true;
                }
        }

    }

    /**
     * Reads the model named in column 0 of the given row. It returns null if reading fails.
     */
    private AnimatedModel loadEffect(int index) {
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(this.resourcePaths[index][0]);
            DataInputStream dataInput = new DataInputStream(inputStream);
            AnimatedModel model = new AnimatedModel(dataInput);
            // A model whose frameCount is 128 gets the 128×128 grid. Any other value gets the
            // 256×256 grid.
            if (model.frameCount == 128) {
                model.setHeightGrid(this.smallSprite);
                return model;
            } else {
                model.setHeightGrid(this.largeSprite);
                return model;
            }
        } catch (IOException exception) {
            System.out.println("constructV3 error:" + exception.getMessage());
        } catch (NullPointerException exception) {
            System.out.println("constructV3 error:" + exception.getMessage());
        } finally {
            // Closing in finally releases the stream on both the success and the failure paths.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                }
            }
        }

        return null;
    }

    /**
     * Same loading and error handling as loadEffect, but reads the curve file in column 1 and
     * attaches no grid.
     */
    private AnimationCurves loadPath(int index) {
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream(this.resourcePaths[index][1]);
            DataInputStream dataInput = new DataInputStream(inputStream);
            return new AnimationCurves(dataInput);
        } catch (IOException exception) {
            System.out.println("constructV3 error:" + exception.getMessage());
        } catch (NullPointerException exception) {
            System.out.println("constructV3 error:" + exception.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exception) {
                }
            }
        }

        return null;
    }

    // Fills the whole buffer with white at the given alpha (clamped to 255).
    private void setFade(int alpha) {
        // The clamp matters because 256 << 24 overflows a 32-bit int to 0, which would give fully
        // transparent white instead of opaque.
        if (alpha > 255) {
            alpha = 255;
        }

        for (int idx = 0; idx < this.pixels.length; ++idx) {
            // Alpha goes in the top byte over white RGB, so alpha 128 gives 0x80FFFFFF.
            this.pixels[idx] = alpha << 24 | 16777215;
        }

    }

    /**
     * Clears to white, draws four horizontally wrapped strips, advances the scroll offsets, and
     * for layer 0 adds a colour gradient above the strips. Each call moves the animation one step.
     */
    private void drawBackground(Graphics graphics, int layer) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        // Layer 0 shifts the strips down by baseX, to y 74, 90, 112 and 156. Layer 1 uses y 58,
        // 74, 96 and 140. In both layers the fourth strip reuses the third image but scrolls at
        // offsetB's speed.
        if (layer == 0) {
            drawScrollingImage(graphics, this.bgImage1, this.baseX + 58, this.offsetA);
            drawScrollingImage(graphics, this.bgImage3, this.baseX + 74, this.offsetB);
            drawScrollingImage(graphics, this.bgImage5, this.baseX + 96, this.offsetC);
            drawScrollingImage(graphics, this.bgImage5, this.baseX + 140, this.offsetB);
        } else {
            drawScrollingImage(graphics, this.bgImage0, 58, this.offsetA);
            drawScrollingImage(graphics, this.bgImage2, 74, this.offsetB);
            drawScrollingImage(graphics, this.bgImage4, 96, this.offsetC);
            drawScrollingImage(graphics, this.bgImage4, 140, this.offsetB);
        }

        // The parity of offsetB is tested before offsetB is decremented, so offsetA moves on every
        // second call, half as fast as offsetB.
        if (this.offsetB % 2 == 0) {
            --this.offsetA;
        }

        --this.offsetB;
        this.offsetC -= 2;
        if (layer == 0) {
            // Vertical colour gradient above the scrolling layers, one line per row.
            int heightVal = this.baseX + 58;
            // The channels are in 16.16 fixed point, and >> 16 extracts the whole part. They start
            // at red 254, green 248 and blue 128.
            int currentRed = 16646144;
            int currentBlue = 8388608;
            int currentGreen = 16252928;

            for (int lineIndex = 0; lineIndex < heightVal; ++lineIndex) {
                graphics.setColor(currentRed >> 16, currentGreen >> 16, currentBlue >> 16);
                // Each per-row step is the channel's total change divided by the row count.
                // Subtracting a negative quotient raises blue. Over 74 rows, truncated steps take
                // the colour from (254, 248, 128) at the top to about (249, 120, 166) on the last
                // row.
                currentBlue -= -2555904 / heightVal;
                currentGreen -= 8454144 / heightVal;
                currentRed -= 327680 / heightVal;
                // Each line runs gradientWidth pixels across.
                graphics.drawLine(0, lineIndex, this.gradientWidth, lineIndex);
            }
        }

    }

    /**
     * Maps a value below 0 to limit and one above limit to 0, leaving 0..limit unchanged.
     * drawScrollingImage passes limit = width + value. A negative remainder then becomes its
     * positive equivalent: value −10 with width 240 gives 230.
     */
    private static int wrapIndex(int value, int limit) {
        if (value < 0) {
            value = limit;
        }

        if (value > limit) {
            value = 0;
        }

        return value;
    }

    /**
     * Draws a sub-rectangle of source with its top-left corner at (destX, destY), trimmed first to
     * the source bounds, because drawRegion rejects a region reaching outside the image. A size of
     * zero or less, a negative origin, or an origin past the image edge draws nothing.
     */
    private static void drawImageRegion(Image source, int destX, int destY, int cropX, int cropY, int cropW, int cropH, Graphics gctx) {
        int drawW = cropW;
        int drawH = cropH;
        if (cropW <= 0) {
            return;
        }

        if (cropH <= 0) {
            return;
        }

        if (cropX < 0) {
            return;
        }

        if (cropY < 0) {
            return;
        }

        // The size is clamped to the image first, then trimmed again below so the region ends at
        // the image edge.
        if (drawW > source.getWidth()) {
            drawW = source.getWidth();
        }

        if (drawH > source.getHeight()) {
            drawH = source.getHeight();
        }

        if (cropX >= source.getWidth()) {
            return;
        }

        if (cropY >= source.getHeight()) {
            return;
        }

        if (cropX + drawW > source.getWidth()) {
            drawW = source.getWidth() - cropX;
        }

        if (cropY + drawH > source.getHeight()) {
            drawH = source.getHeight() - cropY;
        }

        // (destX, destY) is the top-left corner.
        gctx.drawRegion(source, cropX, cropY, drawW, drawH, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the image horizontally wrapped by the given offset, in two pieces.
    private static void drawScrollingImage(Graphics gctx, Image source, int destY, int offset) {
        // Offsets only decrease from 0, and Java's % keeps the dividend's sign, so cropX lies
        // between −(width − 1) and 0.
        int cropX = offset % source.getWidth();
        // Always 0, so clipTop is 0 and every strip is drawn at full height.
        int cropY = 0 % source.getHeight();
        int clipLeft = wrapIndex(cropX, source.getWidth() - -cropX);
        int clipTop = wrapIndex(cropY, source.getHeight() - -cropY);
        // Example with width 240 and offset −10: clipLeft is 230. This call draws columns 230–239
        // at x 0, and the next draws columns 0–229 at x 10, so the picture appears shifted right
        // 10 px with wrap-around. When clipLeft is 0, the second call has zero width and draws
        // nothing.
        drawImageRegion(source, 0, destY, clipLeft, clipTop, source.getWidth() - clipLeft, source.getHeight() - clipTop, gctx);
        drawImageRegion(
                source,
                0 + source.getWidth() - clipLeft,
                destY,
                0,
                clipTop,
                clipLeft,
                source.getHeight() - clipTop,
                gctx
        );
    }
}
