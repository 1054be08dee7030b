package app.catalog;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import app.net.conn.GraphicsHelper;

/**
 * The catalog's header: a title bar across the top of the 240x240 region, the colour of the
 * item text and the colour of the blinking arrows.
 */
public final class HeaderBar {
    final static int BAR_HEIGHT = 24;
    final static int ARROW_WIDTH = 8;
    final static int ARROW_HEIGHT = 16;
    private String title;
    private int barColor;
    private int textColor;
    private int arrowColor;

    protected final int getTextColor() {
        return textColor;
    }

    /**
     * Record layout, in this order: title, bar colour, text colour, arrow colour.
     */
    protected final void readFrom(DataInputStream d) throws IOException {
        this.title = d.readUTF();
        this.barColor = d.readInt();
        this.textColor = d.readInt();
        this.arrowColor = d.readInt();
    }

    protected final void paint(GraphicsHelper helper, Graphics g, int x, int y) {
        GraphicsHelper.setRgbColor(g, this.barColor);
        GraphicsHelper.fillRectangle(g, x, y, 240, BAR_HEIGHT);
        GraphicsHelper.setRgbColor(g, this.textColor);
        helper.drawStringAligned(g, this.title, x + 4, y + (BAR_HEIGHT - g.getFont().getHeight()) / 2);
    }

    /**
     * Draws a triangle pointing left or right, placed by the anchor like an image of its size.
     */
    protected final void paintArrow(GraphicsHelper helper, Graphics g, int x, int y, int anchor, boolean left) {
        int ax = GraphicsHelper.alignX(x, ARROW_WIDTH, anchor);
        int ay = GraphicsHelper.alignY(y, ARROW_HEIGHT, anchor);
        GraphicsHelper.setRgbColor(g, this.arrowColor);
        if(left) {
            g.fillTriangle(ax, ay + ARROW_HEIGHT / 2, ax + ARROW_WIDTH, ay, ax + ARROW_WIDTH, ay + ARROW_HEIGHT);
        }
        else {
            g.fillTriangle(ax + ARROW_WIDTH, ay + ARROW_HEIGHT / 2, ax, ay, ax, ay + ARROW_HEIGHT);
        }
    }

    protected final void release() {
        this.title = null;
    }
}
