/*
 * Tests CatalogFrame in two ways. catalogJobThroughTheGame boots the whole game on HeadlessHost,
 * presses keys on the GameCanvas and waits for the soft-key labels it expects. The other tests
 * build a five-item catalog in memory with frame() and call handleKey directly, passing the
 * CommandBar lambda that captures the last label pair. They read private fields by reflection.
 * handleKey takes a bit mask of held keys, so each call is one frame, and a call with 0 only
 * advances scrolling and refreshes labels.
 */
package app.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.GameCanvas;
import unnamed.HeadlessHost;

public class CatalogFrameIT {
    /**
     * The bit positions match GameScreen's 1 << key mask: index 13 is left, 14 right, and 17 and
     * 18 the two soft keys.
     */
    private static final int LEFT = 1 << 13;
    private static final int RIGHT = 1 << 14;
    private static final int SOFT_LEFT = 1 << 17;
    private static final int SOFT_RIGHT = 1 << 18;

    private String[] labels;
    private final CommandBar bar = (left, right) -> labels = new String[] {left, right};

    @Test
    public void catalogJobThroughTheGame() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<String>();
        // The host's messages are collected so that the platform request made for the WEB item can
        // be seen by its URL text.
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        HeadlessHost.start();
        GameCanvas canvas = HeadlessHost.canvas();
        HeadlessHost.waitForPart("SpellEffectScene");
        // A press of 5 skips each cutscene; waiting for the part's name first keeps the press from
        // landing in the wrong scene.
        canvas.keyPressed(Canvas.KEY_NUM5);
        HeadlessHost.waitForPart("SpellEffectScene2");
        canvas.keyPressed(Canvas.KEY_NUM5);
        waitForLabels(canvas, "ゲームへ", null);
        int right = canvas.getKeyCode(Canvas.RIGHT);
        canvas.keyPressed(right);
        waitForLabels(canvas, "ゲームへ", "次へ");
        // The soft keys act on release here: releasing -7 takes the right label's action and -6
        // the left's.
        canvas.keyReleased(-7);
        waitForLabels(canvas, "戻る", "次へ");
        canvas.keyPressed(right);
        waitForLabels(canvas, "戻る", "WEB");
        canvas.keyReleased(-7);
        // Choosing WEB opens the item's URL through the platform, which the host reports as a
        // message containing the address.
        HeadlessHost.waitFor(() -> messages.toString().contains("http://127.0.0.1/"), 3000);
        // Going back from the page returns to the start page, where the right label is still WEB.
        canvas.keyReleased(-6);
        waitForLabels(canvas, "ゲームへ", "WEB");
        canvas.keyPressed(right);
        waitForLabels(canvas, "ゲームへ", "次へ");
        canvas.keyPressed(right);
        waitForLabels(canvas, "終了", null);
        // With 終了 on the left, releasing -6 ends the game and the host's MIDlet is destroyed.
        canvas.keyReleased(-6);
        HeadlessHost.waitFor(HeadlessHost::destroyed, 3000);
    }

    private static void waitForLabels(GameCanvas canvas, String left, String right) throws Exception {
        HeadlessHost.waitFor(() -> eq(left, canvas.getMessage()) && eq(right, canvas.getDetail()), 3000);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A start page of five items: plain, next page (nav 2), URL (nav 4), start page (nav 1, next 2), exit. */
    private static CatalogFrame frame() throws IOException {
        // Five ints come first, then the header record in the order HeaderBar.readFrom reads it:
        // title, then bar, text and arrow colours.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(7);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(2);
        out.writeUTF("header");
        out.writeInt(0x203060);
        out.writeInt(0xffffff);
        out.writeInt(0xffd000);
        item(out, -1, 0, 0, null);
        item(out, 1, 0, 2, null);
        item(out, -1, 0, 4, "http://127.0.0.1/page");
        item(out, 2, 0, 1, null);
        item(out, -1, 3, 0, null);
        // readCatalog takes the stream directly, so no resource is needed; the frame is 240 by 320
        // at the origin.
        CatalogFrame frame = new CatalogFrame(0, 0, 240, 320);
        frame.readCatalog(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return frame;
    }

    private static void item(DataOutputStream out, int next, int action, int nav, String url) throws IOException {
        // Every item carries the same text and position fields; only next, action, nav and url
        // differ between items.
        out.writeInt(3);
        out.writeUTF("");
        out.writeInt(1);
        out.writeUTF("line");
        out.writeInt(120);
        out.writeInt(90);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(next);
        out.writeInt(action);
        // An action of 3 carries one extra int, and the URL is written only when given, so the
        // reader must branch the same way.
        if (action == 3) {
            out.writeInt(2);
        }
        out.writeInt(nav);
        if (url != null) {
            out.writeUTF(url);
        }
    }

    private static int intField(CatalogFrame frame, String name) throws Exception {
        return (Integer) HeadlessHost.field(frame, name);
    }

    @Test
    public void selectionClampsAtBothEndsAndScrollsWhenTheHighlightIsPinned() throws Exception {
        CatalogFrame frame = frame();
        // Left at index 0 stays at 0. Three rights then move only the highlight, to visible slot
        // 3, without scrolling.
        frame.handleKey(bar, LEFT);
        assertEquals(0, intField(frame, "selectedIndex"));
        for (int i = 0; i < 3; i++) {
            frame.handleKey(bar, RIGHT);
        }
        assertEquals(3, intField(frame, "visibleIndex"));
        assertEquals(0, intField(frame, "scrollTarget"));
        // The fourth right reaches the last item, index 4, by scrolling one 50-pixel row while the
        // highlight stays in slot 3; the fifth right is clamped.
        frame.handleKey(bar, RIGHT);
        frame.handleKey(bar, RIGHT);
        assertEquals(4, intField(frame, "selectedIndex"));
        assertEquals(3, intField(frame, "visibleIndex"));
        assertEquals(-50, intField(frame, "scrollTarget"));
        // the strip eases towards its target, a third of the way per call
        int before = intField(frame, "scrollPos");
        frame.handleKey(bar, 0);
        int after = intField(frame, "scrollPos");
        // scrollPos is fixed point with 16 fraction bits, so the target -50 is -50 << 16, that is
        // -3276800. One step lands strictly between the start and the target.
        assertTrue(after < before && after > -50 << 16);
        // Twenty idle calls are enough for the easing to settle exactly on the target rather than
        // stopping short of it.
        for (int i = 0; i < 20; i++) {
            frame.handleKey(bar, 0);
        }
        assertEquals(-50 << 16, intField(frame, "scrollPos"));
        // Four lefts return to the first item, and reaching it resets both the highlight slot and
        // the scroll target to 0.
        for (int i = 0; i < 4; i++) {
            frame.handleKey(bar, LEFT);
        }
        assertEquals(0, intField(frame, "selectedIndex"));
        assertEquals(0, intField(frame, "visibleIndex"));
        assertEquals(0, intField(frame, "scrollTarget"));
    }

    @Test
    public void eventsAndThePageHistory() throws Exception {
        CatalogFrame frame = frame();
        // On the start page the left soft key yields Integer.MIN_VALUE + 1, the value GameScreen
        // takes as going back to the game, and both labels are cleared.
        assertEquals(Integer.MIN_VALUE + 1, frame.handleKey(bar, SOFT_LEFT));
        assertArrayEquals(new String[] {null, null}, labels);
        frame.handleKey(bar, RIGHT);
        // Item 1 has nav 2, a page, so the event is 17 and the frame moves to its next index, 1.
        assertEquals(17, frame.handleKey(bar, SOFT_RIGHT));
        assertEquals(1, intField(frame, "currentIndex"));
        assertEquals(CatalogFrame.NAV_TYPE_PAGE, intField(frame, "navType"));
        assertEquals(17, frame.handleKey(bar, SOFT_RIGHT));
        // Labels are refreshed only by the next handleKey call, so an idle call precedes each
        // label check.
        frame.handleKey(bar, 0);
        assertEquals("戻る", labels[0]);
        // back twice: to page 1, then to the start page
        assertEquals(18, frame.handleKey(bar, SOFT_LEFT));
        assertEquals(1, intField(frame, "currentIndex"));
        assertEquals(CatalogFrame.NAV_TYPE_PAGE, intField(frame, "navType"));
        assertEquals(18, frame.handleKey(bar, SOFT_LEFT));
        assertEquals(0, intField(frame, "currentIndex"));
        assertEquals(CatalogFrame.NAV_TYPE_START, intField(frame, "navType"));
        frame.handleKey(bar, 0);
        assertEquals("ゲームへ", labels[0]);
        frame.handleKey(bar, RIGHT);
        // Item 2 has nav 4 and a URL, so the event is 16 and getCurrentUrl returns that address.
        assertEquals(16, frame.handleKey(bar, SOFT_RIGHT));
        assertEquals("http://127.0.0.1/page", frame.getCurrentUrl());
        // a start-page item (nav 1) goes to index 0, not its next index, and empties the history
        frame.handleKey(bar, LEFT);
        assertEquals(17, frame.handleKey(bar, SOFT_RIGHT));
        frame.handleKey(bar, RIGHT);
        frame.handleKey(bar, RIGHT);
        assertEquals(17, frame.handleKey(bar, SOFT_RIGHT));
        assertEquals(0, intField(frame, "currentIndex"));
        frame.handleKey(bar, 0);
        assertEquals("ゲームへ", labels[0]);
        frame.handleKey(bar, RIGHT);
        // Integer.MIN_VALUE is the value GameScreen turns into a request to exit.
        assertEquals(Integer.MIN_VALUE, frame.handleKey(bar, SOFT_LEFT));
    }
}
