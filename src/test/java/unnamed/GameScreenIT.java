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

    private static Object part() throws Exception {
        Object cutscene = HeadlessHost.field(screen, "cutscene");
        return cutscene != null ? cutscene : HeadlessHost.field(screen, "catalog");
    }

    private static void waitForPart(String simpleName) throws Exception {
        HeadlessHost.waitFor(() -> part() != null && part().getClass().getSimpleName().equals(simpleName), 5000);
    }

    @Test
    public void openingThenTitleThenCatalogAndAKeySkips() throws Exception {
        waitForPart("SpellEffectScene");
        canvas.keyPressed(Canvas.KEY_NUM5);
        waitForPart("SpellEffectScene2");
        assertNull(canvas.getMessage());
        canvas.keyPressed(Canvas.KEY_NUM5);
        waitForPart("CatalogFrame");
        HeadlessHost.waitFor(() -> "ゲームへ".equals(canvas.getMessage()), 2000);
        // the catalog's "ゲームへ" on its start page brings back the opening
        canvas.keyReleased(-6);
        waitForPart("SpellEffectScene");
        assertNull(HeadlessHost.field(screen, "catalog"));
    }
}
