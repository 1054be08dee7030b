package app.net.conn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameCanvas;
import unnamed.HeadlessHost;

// the exit test destroys the MIDlet, so it runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageCanvasIT {
    private static MIDlet midlet;
    private static GameCanvas game;

    @BeforeClass
    public static void startHost() throws Exception {
        midlet = HeadlessHost.start();
        game = HeadlessHost.canvas();
    }

    private static Command command(MessageCanvas canvas, String name) throws Exception {
        return (Command) HeadlessHost.field(canvas, name);
    }

    /** Shows the message screen on a thread of its own, since waitForExit blocks. */
    private static Thread show(MessageCanvas canvas) throws Exception {
        Thread waiting = new Thread(canvas::waitForExit);
        waiting.start();
        // the commands are added once the screen is shown (state 1)
        HeadlessHost.waitFor(() -> (Integer) HeadlessHost.field(canvas, "state") == 1, 5000);
        return waiting;
    }

    @Test
    public void optionReturnsToTheScreenShownBefore() throws Exception {
        MessageCanvas canvas = new MessageCanvas(midlet, MessageStrings.networkErrorLines, "リトライ");
        Thread waiting = show(canvas);
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Image shot = Image.createImage(width, height);
        canvas.paint(shot.getGraphics());
        int[] pixels = new int[width * height];
        shot.getRGB(pixels, 0, width, 0, 0, width, height);
        // a new Image starts white: paint blackens the screen, then draws the lines in white
        // (antialiased, and the host keeps 5 bits a channel, so the lines are greys of r == g == b)
        int black = 0;
        int grey = 0;
        for (int p : pixels) {
            int r = p >> 16 & 0xff;
            black += (p & 0xffffff) == 0 ? 1 : 0;
            grey += r > 0 && r == (p >> 8 & 0xff) && r == (p & 0xff) ? 1 : 0;
        }
        assertTrue("the screen is blackened", black > pixels.length / 2);
        assertTrue("the lines are drawn in white", grey > 100 && black + grey == pixels.length);
        assertTrue(waiting.isAlive());
        canvas.commandAction(command(canvas, "optionCommand"), canvas);
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        assertSame(game, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void withoutALabelOnlyExitEndsAndItDestroysTheMidlet() throws Exception {
        MessageCanvas canvas = new MessageCanvas(midlet, MessageStrings.networkErrorLines);
        Thread waiting = show(canvas);
        canvas.commandAction(command(canvas, "optionCommand"), canvas);
        waiting.join(500);
        assertTrue(waiting.isAlive());
        canvas.commandAction(command(canvas, "exitCommand"), canvas);
        waiting.join(5000);
        assertFalse(waiting.isAlive());
        assertTrue(HeadlessHost.destroyed());
    }
}
