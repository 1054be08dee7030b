/*
 * Plays the opening and title cutscenes offscreen in real time and checks their stage and phase
 * order. It also checks the frame on which two opening stages end, and the length of the fade that
 * update() jumps to. Further tests pin down rules of the 3D helpers: model offsets, view yaw and
 * zoom, pixel-grid rows, and the rejection of truncated model and curve files. The play helper
 * reads each scene's private stage or phase counter by reflection before and after every paint and
 * records each change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.scene3d.AnimatedModel;
import app.scene3d.AnimationCurves;
import app.scene3d.Matrix4;
import app.scene3d.PixelGrid;
import app.scene3d.Rasterizer;

/** The cutscenes' rules that GameScreen rests on, painted offscreen in real time. */
public class SpellEffectSceneIT {
    /**
     * This is a shared 240x320 target, the headless screen's size, so the cutscenes can paint
     * without being on the display.
     */
    private static Graphics offscreen;

    @BeforeClass
    public static void startHost() throws Exception {
        HeadlessHost.start();
        offscreen = Image.createImage(240, 320).getGraphics();
    }

    /** Paints the cutscene every 10 ms until it finishes; returns the stages or phases in order. */
    private static List<Integer> play(Drawable scene, String stageField, Runnable onStageEnd) throws Exception {
        List<Integer> order = new ArrayList<Integer>();
        order.add((Integer) HeadlessHost.field(scene, stageField));
        // A 60-second cap stops a scene that never finishes from hanging the run. play then
        // returns the stages seen so far, and the order assertion fails.
        long end = System.currentTimeMillis() + 60000;
        while (!scene.isFinished() && System.currentTimeMillis() < end) {
            int before = (Integer) HeadlessHost.field(scene, stageField);
            scene.paint(offscreen);
            int after = (Integer) HeadlessHost.field(scene, stageField);
            // The callback runs right after the paint that changed the stage, so it sees the model
            // and path counters as they stand at that change.
            if (after != before) {
                order.add(after);
                onStageEnd.run();
            }
            Thread.sleep(10);
        }
        return order;
    }

    @Test
    public void openingRunsItsStagesInOrderAndEndsOnFrameCounts() throws Exception {
        SpellEffectScene opening = new SpellEffectScene();
        AnimatedModel sideEffectB = (AnimatedModel) HeadlessHost.field(opening, "sideEffectB");
        AnimatedModel finalEffect = (AnimatedModel) HeadlessHost.field(opening, "finalEffect");
        AnimationCurves pathD = (AnimationCurves) HeadlessHost.field(opening, "pathD");
        AnimationCurves pathG = (AnimationCurves) HeadlessHost.field(opening, "pathG");
        List<String> frameEnds = new ArrayList<String>();
        long start = System.currentTimeMillis();
        List<Integer> order = play(opening, "stage", () -> {
            try {
                int stage = (Integer) HeadlessHost.field(opening, "stage");
                if (stage == 4) {
                    // frameIndex minus the path's frameCount records how far the model is from the
                    // end of its path when the stage moves on. The expected values are one frame
                    // short for stage 3 and five frames short for stage 7.
                    frameEnds.add("3 at " + (sideEffectB.frameIndex - pathD.frameCount));
                } else if (stage == 8) {
                    frameEnds.add("7 at " + (finalEffect.frameIndex - pathG.frameCount));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), order);
        assertTrue(opening.isFinished());
        assertEquals(Arrays.asList("3 at -1", "7 at -5"), frameEnds);
        // stages 1, 2, 6, 8, 9 and 10 take 2 + 2 + 4 + 2 + 2 + 10 seconds
        assertTrue(System.currentTimeMillis() - start > 22000);
    }

    @Test
    public void titleRunsItsPhasesInOrder() throws Exception {
        SpellEffectScene2 title = new SpellEffectScene2();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), play(title, "phase", () -> { }));
        assertTrue(title.isFinished());
    }

    @Test
    public void updateJumpsToTheFadeWhichFinishesOnce() throws Exception {
        for (Drawable scene : new Drawable[] {new SpellEffectScene(), new SpellEffectScene2()}) {
            // One paint starts the scene, and update() then jumps it into its fade. The fade's
            // length is timed from the next paint.
            scene.paint(offscreen);
            scene.update();
            long start = System.currentTimeMillis();
            scene.paint(offscreen);
            assertFalse(scene.isFinished());
            Thread.sleep(600);
            // a second skip in the fade does not restart it
            scene.update();
            HeadlessHost.waitFor(() -> {
                scene.paint(offscreen);
                return scene.isFinished();
            }, 3000);
            long took = System.currentTimeMillis() - start;
            // The fade must last at least 1024 ms. Had the second update after 600 ms restarted
            // it, it would run past about 1624 ms, above the 1500 ms limit.
            assertTrue("fade took " + took, took >= 1024 && took < 1500);
        }
    }

    @Test
    public void anOffsetMovesTheModelSideways() throws Exception {
        SpellEffectScene opening = new SpellEffectScene();
        AnimatedModel model = (AnimatedModel) HeadlessHost.field(opening, "sideEffectB");
        AnimationCurves path = (AnimationCurves) HeadlessHost.field(opening, "pathD");
        // A first step with no offset gives a reference matrix. resetFrame rewinds the model, so
        // the second step lands on the same frame with offset -1.
        model.setOffset(0.0, 0.0);
        model.stepAnimation(path);
        Matrix4 still = new Matrix4();
        still.copyFrom(model.matrices[0]);
        // the opening sets this offset
        model.setOffset(-1.0, 0.0);
        model.resetFrame();
        model.stepAnimation(path);
        // Entries (0,3) and (1,3) are the x and y translation. An x offset of -1 must shift x by
        // exactly -1 and leave y unchanged.
        assertEquals(still.get(0, 3) - 1.0, model.matrices[0].get(0, 3), 1e-9);
        assertEquals(still.get(1, 3), model.matrices[0].get(1, 3), 1e-9);
    }

    @Test
    public void theViewYawsAndEachZoomOutShrinksIt() throws Exception {
        Rasterizer renderer = new Rasterizer();
        renderer.setRotation(Math.PI / 2, 0.0);
        // After a quarter-turn yaw, the view matrix's (0,0) entry is expected to be 0.
        assertEquals(0.0, ((Matrix4) HeadlessHost.field(renderer, "viewMatrix")).get(0, 0), 1e-9);
        renderer.zoomOut();
        renderer.zoomOut();
        // Two zoom-outs must give a viewScale of 1/0.81, which is 1/(0.9 × 0.9).
        assertEquals(1 / 0.81, (Double) HeadlessHost.field(renderer, "viewScale"), 1e-9);
    }

    @Test
    public void aGridOfAnyWidthReadsItsOwnRows() {
        Image image = Image.createImage(64, 8);
        Graphics g = image.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(1, 1, 1, 1);
        PixelGrid grid = new PixelGrid(image, 64, 8);
        // On a 64-wide grid, pixel (1,1) is at index 1 × 64 + 1 = 65, so getPixel must step rows
        // by the grid's own width. The red check confirms that the filled pixel was actually read.
        assertEquals(grid.getPixelArray()[64 + 1], grid.getPixel(1, 1));
        assertTrue((grid.getPixel(1, 1) & 0xff0000) != 0);
    }

    @Test
    public void aTruncatedModelOrCurveFileIsAnError() throws Exception {
        for (String file : new String[] {"/v3/nbac/StarBac.nbac", "/v3/ntra/StarTra.ntra"}) {
            // the first 100 bytes of a shipped file
            byte[] start = new byte[100];
            new DataInputStream(SpellEffectSceneIT.class.getResourceAsStream(file)).readFully(start);
            DataInputStream half = new DataInputStream(new ByteArrayInputStream(start));
            try {
                // The constructor is chosen by file extension and must throw IOException when the
                // stream ends early. If it returns normally, the test fails.
                if (file.endsWith("nbac")) {
                    new AnimatedModel(half);
                } else {
                    new AnimationCurves(half);
                }
                fail(file);
            } catch (IOException expected) {
            }
        }
    }
}
