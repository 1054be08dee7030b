/*
 * Boots the game MIDlet once in the headless host and checks three things: its start-up, its pause
 * and resume handling of option 4 in Engine, and how GameCanvas turns key presses and releases
 * into key numbers read back with pollKey. The start-up test uses the canvas and scene that the
 * game thread is running. The key tests each build a fresh canvas through idleCanvas, so their
 * queued keys stay in place until pollKey reads them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import platform.canvas.core.Engine;

public class FlyHightIT {
    private static MIDlet midlet;
    private static GameCanvas canvas;
    private static Scene scene;

    @BeforeClass
    public static void startHost() throws Exception {
        midlet = HeadlessHost.start();
        canvas = HeadlessHost.canvas();
        scene = HeadlessHost.scene();
    }

    @Test
    public void startsAndRunsGameScreenOnTheCanvasThread() throws Exception {
        assertTrue(canvas.isShown());
        assertSame(midlet, GameCanvas.getMidlet());
        assertTrue(scene instanceof GameScreen);
        assertSame(canvas, scene.canvas);
        // the thread began the opening; idleCanvas() leaves GameScreen's own fields alone
        HeadlessHost.waitForPart("SpellEffectScene");
    }

    @Test
    public void resumeAfterPausePlaysTheCue() {
        // Option 4 is switched on first, so the assertion shows that pausing and resuming clears
        // bit 4 (value 16) of Engine's state and leaves the canvas flagged as paused.
        Engine.getInstance().setOption(4, true);
        ((FlyHight) midlet).pauseApp();
        ((FlyHight) midlet).startApp();
        assertEquals(0, Engine.getState() & (1 << 4));
        assertTrue(GameCanvas.isPaused());
    }

    /** A canvas of its own, so the game thread does not drain its queue. */
    private static GameCanvas idleCanvas() {
        return new GameCanvas(midlet);
    }

    @Test
    public void mapsDigitsStarPoundDirectionsAndFire() {
        GameCanvas canvas = idleCanvas();
        // Twelve codes are pressed and ten numbers are expected back. The digits give 0, 5 and 9,
        // star gives 10 and pound gives 11. Up, left, right, down and fire give 12 to 16.
        int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM5, Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND,
                canvas.getKeyCode(Canvas.UP), canvas.getKeyCode(Canvas.LEFT), canvas.getKeyCode(Canvas.RIGHT),
                canvas.getKeyCode(Canvas.DOWN), canvas.getKeyCode(Canvas.FIRE), -6, -7};
        for (int code : codes) {
            canvas.keyPressed(code);
        }
        int[] expected = {0, 5, 9, 10, 11, 12, 13, 14, 15, 16};
        for (int key : expected) {
            assertEquals(key, canvas.pollKey());
        }
        // the soft keys have no game action and are not queued on press
        assertEquals(-1, canvas.pollKey());
    }

    @Test
    public void softKeysQueueOnReleaseOnlyWhileLabelsAreSet() {
        GameCanvas canvas = idleCanvas();
        // No labels are set yet, so releasing the left soft key queues nothing. Once setMessage
        // has set labels, -6 gives 17 and -7 gives 18.
        canvas.keyReleased(-6);
        assertEquals(-1, canvas.pollKey());
        canvas.setMessage("left", "right");
        canvas.keyReleased(-6);
        canvas.keyReleased(-7);
        assertEquals(17, canvas.pollKey());
        assertEquals(18, canvas.pollKey());
        assertEquals(-1, canvas.pollKey());
    }

    @Test
    public void ringKeepsThirtyKeysAndWraps() {
        GameCanvas canvas = idleCanvas();
        // Each round presses 35 keys cycling through 0 to 9, but only the first 30 come back in
        // order, so the five extra presses are not kept. Running three rounds makes the read and
        // write positions wrap around the ring.
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 35; i++) {
                canvas.keyPressed(Canvas.KEY_NUM0 + i % 10);
            }
            for (int i = 0; i < 30; i++) {
                assertEquals(i % 10, canvas.pollKey());
            }
            assertEquals(-1, canvas.pollKey());
        }
    }
}
