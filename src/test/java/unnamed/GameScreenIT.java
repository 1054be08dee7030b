/*
 * Drives the running GameScreen from the opening to the title to the catalog, pressing 5 to skip
 * each cutscene. It then checks that the catalog's left soft key on its start page brings back the
 * opening and drops the catalog.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenIT {
    private static GameCanvas canvas;
    private static Scene screen;

    @BeforeClass
    public static void startHost() throws Exception {
        HeadlessHost.start();
        canvas = HeadlessHost.canvas();
        screen = HeadlessHost.scene();
    }

    @Test
    public void openingThenTitleThenCatalogAndAKeySkips() throws Exception {
        HeadlessHost.waitForPart("SpellEffectScene");
        canvas.keyPressed(Canvas.KEY_NUM5);
        HeadlessHost.waitForPart("SpellEffectScene2");
        canvas.keyPressed(Canvas.KEY_NUM5);
        HeadlessHost.waitForPart("CatalogFrame");
        // The test waits for the catalog's left label before releasing the soft key, because a
        // release queues nothing while no labels are set.
        HeadlessHost.waitFor(() -> "ゲームへ".equals(canvas.getMessage()), 2000);
        // the catalog's "ゲームへ" on its start page brings back the opening
        canvas.keyReleased(-6);
        HeadlessHost.waitForPart("SpellEffectScene");
        assertNull(HeadlessHost.field(screen, "catalog"));
        // the catalog cleared its labels when the event fired
        assertNull(canvas.getMessage());
    }
}
