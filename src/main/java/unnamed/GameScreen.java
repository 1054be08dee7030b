/*
 * Runs the game as a frame loop. update drains the canvas's key queue and moves from the opening
 * cutscene to the title cutscene to the catalog. It then turns the catalog's events into a
 * restart, an exit or a platform request. render paints whichever part is current, then the
 * soft-key bar and an optional build stamp. update alone writes the cutscene and catalog fields,
 * and render reads each once. Each swap stores the new part before clearing the old, so render
 * never finds both empty.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import app.asset.TextMetrics;
import app.catalog.CatalogFrame;
import app.net.conn.GraphicsHelper;

/**
 * The game's scene: the opening cutscene, then the title cutscene, then the catalog. The
 * catalog's "ゲームへ" starts the opening again and its "終了" ends the program.
 */
public final class GameScreen extends Scene {
    // The game's registers; SaveSlotCanvas writes register 97.
    public static int[] registers = new int[98];

    /**
     * Only render reads buildMode and buildTime: a nonzero mode with a non-null time draws the
     * stamp in the top-left corner.
     */
    private int buildMode;
    private String buildTime;
    private Drawable cutscene;
    private CatalogFrame catalog;
    private GraphicsHelper helper;
    private TextMetrics fontMetrics;

    public GameScreen(int buildMode, String buildTime) {
        this.buildMode = buildMode;
        this.buildTime = buildTime;
        this.helper = new GraphicsHelper();
        this.fontMetrics = TextMetrics.create();
    }

    public final void init() {
        GameCanvas.setFrameDelay(50);
        this.cutscene = new SpellEffectScene();
    }

    public final void update() {
        int keys = 0;
        int key;
        while ((key = canvas.pollKey()) != -1) {
            // In a cutscene any key skips to its final fade.
            if (this.cutscene != null) {
                this.cutscene.update();
            } else {
                // A key index k sets bit k of the mask, so key 13 gives 8192; the catalog tests
                // use bit 13 for left and 14 for right.
                keys |= 1 << key;
            }
        }

        if (this.cutscene != null && this.cutscene.isFinished()) {
            if (this.cutscene instanceof SpellEffectScene) {
                this.cutscene = new SpellEffectScene2();
            } else {
                // The catalog is loaded before it is stored, and cutscene is cleared only
                // afterwards, so a render in between still paints the title cutscene.
                CatalogFrame frame = new CatalogFrame(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                frame.loadCatalog();
                this.catalog = frame;
                this.cutscene = null;
            }
        }

        if (this.catalog != null) {
            // handleKey runs every frame, since its scrolling eases one step per call.
            int event = this.catalog.handleKey(canvas, keys);
            // The new opening is stored and the frame detached before dispose is called, so render
            // goes from the catalog straight to the cutscene.
            if (event == Integer.MIN_VALUE + 1) {
                CatalogFrame done = this.catalog;
                this.cutscene = new SpellEffectScene();
                this.catalog = null;
                done.dispose();
            } else if (event == Integer.MIN_VALUE) {
                GameCanvas.requestExit();
            } else if (event == 16) {
                try {
                    // Event 16 asks the platform to open the selected item's URL; a
                    // ConnectionNotFoundException is only printed, and the catalog stays shown.
                    GameCanvas.getMidlet().platformRequest(this.catalog.getCurrentUrl());
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        canvas.refresh();
    }

    public final void render(Graphics g) {
        // render runs on the event thread while update swaps the parts
        CatalogFrame frame = this.catalog;
        Drawable scene = this.cutscene;
        if (frame != null) {
            frame.paint(this.helper, g);
        } else if (scene != null) {
            g.translate(GameCanvas.offsetX, GameCanvas.offsetY);
            scene.paint(g);
            g.translate(-GameCanvas.offsetX, -GameCanvas.offsetY);
        }

        // The bar fills the last 30 rows of a 320-row region: with offsetY 0 it spans rows 290 to
        // 319. For a glyph height of 16 and a descent of 3, textY is 290 + 7 + 16 + 3 = 316.
        int barY = GameCanvas.offsetY + 320 - 30;
        // Same baseline as the "Sure" bar of SaveSlotCanvas.
        int textY = barY + (30 - this.fontMetrics.getGlyphHeight()) / 2 + this.fontMetrics.getGlyphHeight() + this.fontMetrics.getDescent();
        g.setFont(this.fontMetrics.getFont());
        String left = canvas.getMessage();
        String right = canvas.getDetail();
        // The labels are what handleKey last passed to the canvas as its CommandBar; when both are
        // null no bar is drawn at all.
        if (left != null || right != null) {
            g.setColor(0);
            g.fillRect(GameCanvas.offsetX, barY, 240, 30);
            g.setColor(16777215);
            if (left != null) {
                g.drawString(left, GameCanvas.offsetX + 10, textY, Graphics.BASELINE | Graphics.LEFT);
            }
            if (right != null) {
                g.drawString(right, GameCanvas.offsetX + 240 - 10, textY, Graphics.BASELINE | Graphics.RIGHT);
            }
        }

        if (this.buildMode != 0 && this.buildTime != null) {
            g.setColor(16711680);
            g.drawString(this.buildTime, GameCanvas.offsetX + 2, GameCanvas.offsetY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
