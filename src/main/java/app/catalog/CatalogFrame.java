/*
 * Runs a paged catalog screen drawn inside a 240x240 window at (originX, originY). loadCatalog
 * reads a binary resource into a header bar and a list of CatalogItem pages. handleKey is called
 * once per input tick: it moves the selection, eases the thumbnail strip and cursor one step
 * towards their targets, rebuilds the two soft-key labels and turns key presses into event codes.
 * paint draws whatever state the last handleKey call left. A stack of page indices lets the back
 * label return to earlier pages, and dispose releases the header and the items.
 */
package app.catalog;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

import app.net.conn.GraphicsHelper;

public final class CatalogFrame {
    final static int NAV_TYPE_START = 1;
    final static int NAV_TYPE_PAGE = 2;
    final static int ARROW_LEFT = 1;
    final static int ARROW_RIGHT = 2;
    final static int VISIBLE_THUMBS = 4;
    final static int ANIMATION_SPEED = 2048;
    /**
     * Index 0 holds the back, game or exit label and index 1 holds the next or WEB label;
     * handleKey rebuilds both on every call and passes them to the command bar.
     */
    private final String[] buttonLabels;
    private final int originX;
    private final int originY;
    private final int width;
    private final int height;
    private HeaderBar header;
    private Vector items;
    /**
     * Stack of Integer page indices whose top is the last element; it is pushed on "next" and
     * popped on "back".
     */
    private Vector history;
    private int currentIndex;
    private int navType;
    private int selectedIndex;
    /**
     * Target pixel offset of the thumbnail strip, changed in steps of 50 pixels (one thumbnail
     * pitch).
     */
    private int scrollTarget;
    /**
     * Current strip offset in 16.16 fixed point, moved towards scrollTarget by approach.
     */
    private int scrollPos;
    /**
     * Cursor slot inside the visible window, kept in 0..3 (or fewer slots when there are fewer
     * items).
     */
    private int visibleIndex;
    /**
     * Cursor slot in 16.16 fixed point, eased towards visibleIndex.
     */
    private int visiblePos;
    /**
     * Bit set of ARROW_LEFT and ARROW_RIGHT, recomputed on each handleKey call and read by paint.
     */
    private int arrowFlags;

    /**
     * Maps a stored anchor code to MIDP Graphics anchors.
     */
    protected static int anchorOf(int anchor) {
        // Every code other than ANCHOR_CENTER falls through to top-left.
        if(anchor == CatalogItem.ANCHOR_CENTER) {
            return Graphics.HCENTER | Graphics.VCENTER;
        }

        return Graphics.TOP | Graphics.LEFT;
    }

    /**
     * Reads until the array is full or the stream ends. If the stream ends first, the bytes not
     * yet filled keep their earlier values and no exception is raised. A zero-length array returns
     * after one zero-byte read.
     */
    protected static void readFully(DataInputStream d, byte[] b) throws IOException {
        if(b == null) {
            return;
        }

        int total = 0;
        int count;
        while((count = d.read(b, total, b.length - total)) != -1) {
            if((total += count) != b.length) {
                continue;
            }

            return;
        }
    }

    // moves current (16.16 fixed point) a third of the way towards target, stopping at target
    private static int approach(int target, int current) {
        // Adding ANIMATION_SPEED keeps the step from shrinking to zero near the target, so the
        // value does arrive. For example, with target 65536 and current 0, the step is
        // (65536+2048)/3 = 22528 and then (65536+2048-22528)/3 = 15018. At current = target-1 the
        // step is 683, which overshoots and is clamped to the target.
        int direction = target - current >= 0 ? CatalogFrame.ANIMATION_SPEED : -CatalogFrame.ANIMATION_SPEED;
        int speed = (target + direction - current) / 3;
        int next = current + speed;
        if(speed < 0) {
            if(next <= target) {
                return target;
            }

            return next;
        }

        if(target <= next) {
            return target;
        }

        return next;
    }

    /**
     * x and y place the 240x240 window, while w and h cover the whole canvas that paint clears and
     * masks. items stays null until loadCatalog runs.
     */
    public CatalogFrame(int x, int y, int w, int h) {
        this.buttonLabels = new String[2];
        this.history = new Vector();
        this.currentIndex = 0;
        this.navType = CatalogFrame.NAV_TYPE_START;
        this.originX = x;
        this.originY = y;
        this.width = w;
        this.height = h;
    }

    /**
     * Returns 0 when no item is at the selected index.
     */
    protected final int getItemNavType() {
        CatalogItem item = this.getItem(this.selectedIndex);
        if(item == null) {
            return 0;
        }

        return item.getNavType();
    }

    protected final int getItemNextIndex() {
        CatalogItem item = this.getItem(this.selectedIndex);
        if(item == null) {
            return 0;
        }

        return item.getNextIndex();
    }

    protected final int getNavType() {
        return this.navType;
    }

    protected final int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Returns null before any catalog is loaded or after dispose.
     */
    public final String getCurrentUrl() {
        if(this.items == null) {
            return null;
        }

        return this.getItem(this.selectedIndex).getUrl();
    }

    public final void loadCatalog() {
        try {
            // The stream is closed before the connection. Any failure, including a checked
            // IOException, is rethrown unchecked through rethrow.
            InputConnection c = GraphicsHelper.openConnection("resource:///catalogframe.bin");
            DataInputStream d = new DataInputStream(c.openInputStream());
            try {
                this.readCatalog(d);
            } finally {
                d.close();
                c.close();
            }
        }
        catch(Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Reads a count and then that many records, each starting with an int type tag. Tag 1 is
     * consumed and discarded, tag 2 feeds a single reused HeaderBar, and tag 3 appends a page.
     * Other tags consume only the tag int.
     */
    protected final void readCatalog(DataInputStream d) throws IOException {
        int count = d.readInt();
        Vector itemList = null;
        int i = 0;
        while(i < count) {
            switch(d.readInt()) {
                case 1: {
                    // record that is read and skipped
                    d.readInt();
                    if(d.readInt() == 1 && d.readBoolean()) {
                        d.readLong();
                    }

                    break;
                }
                case 2: {
                    if(this.header == null) {
                        this.header = new HeaderBar();
                    }

                    this.header.readFrom(d);
                    break;
                }
                case 3: {
                    // The first page record replaces any earlier item list. If the stream has no
                    // page records, the old items are kept.
                    if(itemList == null) {
                        this.clearItems();
                        itemList = new Vector();
                        this.items = itemList;
                    }

                    CatalogItem item = new CatalogItem();
                    item.readFrom(d);
                    itemList.addElement(item);
                    break;
                }
            }

            ++i;
        }
    }

    /**
     * Clears the selection and animation state only; history, currentIndex and items are left as
     * they are.
     */
    protected final void reset() {
        this.selectedIndex = 0;
        this.scrollTarget = 0;
        this.scrollPos = 0;
        this.visibleIndex = 0;
        this.visiblePos = 0;
    }

    /**
     * Expects items to be loaded. Returns 0 when no event fires; otherwise it returns one of the
     * codes set below.
     */
    public final int handleKey(CommandBar inputBar, int keys) {
        int originalSelected = this.selectedIndex;
        int oldVisibleIndex = this.visibleIndex;
        // Any bit of this mask moves the selection and the cursor slot back by one, each clamped
        // at 0.
        if((keys & 8208) != 0) {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }

            --this.visibleIndex;
            if(this.visibleIndex < 0) {
                this.visibleIndex = 0;
            }
        }
        else if((keys & 16448) != 0) {
            ++this.selectedIndex;
            if(this.items.size() <= this.selectedIndex) {
                this.selectedIndex = this.items.size() - 1;
            }

            ++this.visibleIndex;
            int visLimit = CatalogFrame.VISIBLE_THUMBS;
            if(this.items.size() < CatalogFrame.VISIBLE_THUMBS) {
                visLimit = this.items.size();
            }

            if(visLimit <= this.visibleIndex) {
                this.visibleIndex = visLimit - 1;
            }
        }

        // The strip scrolls only when the cursor slot could not move, because it is already at the
        // window edge. With 6 items, cursor slot 3 and selection 3, moving forward gives selection
        // 4 while the slot stays at 3, so scrollTarget drops by 50.
        int vis_diff = this.visibleIndex - oldVisibleIndex;
        if(vis_diff == 0) {
            int sel_diff = this.selectedIndex - originalSelected;
            if(sel_diff != 0) {
                this.scrollTarget += 50 * -sel_diff;
            }
        }

        // Targets are shifted into 16.16 fixed point. Only one easing step happens per call, so
        // the animation advances only while handleKey keeps being called.
        this.scrollPos = CatalogFrame.approach(this.scrollTarget << 16, this.scrollPos);
        this.visiblePos = CatalogFrame.approach(this.visibleIndex << 16, this.visiblePos);
        this.arrowFlags = 0;
        // arrows blink on and off over time
        if(7L < (System.currentTimeMillis() / 40L & 0x10L)) {
            // selectedIndex - visibleIndex is the index of the first visible item. When it is
            // above 0, pages are hidden to the left; when it is below size-4, pages are hidden to
            // the right.
            if(0 < this.selectedIndex - this.visibleIndex) {
                this.arrowFlags |= CatalogFrame.ARROW_LEFT;
            }

            if(this.selectedIndex - this.visibleIndex < this.items.size() - CatalogFrame.VISIBLE_THUMBS) {
                this.arrowFlags |= CatalogFrame.ARROW_RIGHT;
            }
        }

        this.buttonLabels[0] = null;
        this.buttonLabels[1] = null;
        CatalogItem item = this.getItem(this.selectedIndex);
        if(item != null) {
            // An empty history offers the game label and a non-empty one offers back. Exit
            // overrides both for action type 3 with parameter 2 or 3, and a URL overrides next.
            if(this.peekHistory() == -1) {
                this.buttonLabels[0] = "ゲームへ";
            }
            else {
                this.buttonLabels[0] = "戻る";
            }

            if(item.getActionType() == 3 && (item.getActionParam() == 2 || item.getActionParam() == 3)) {
                this.buttonLabels[0] = "終了";
            }

            if(item.getNavType() == CatalogFrame.NAV_TYPE_START || item.getNavType() == CatalogFrame.NAV_TYPE_PAGE) {
                this.buttonLabels[1] = "次へ";
            }

            if(item.getUrl() != null) {
                this.buttonLabels[1] = "WEB";
            }
        }

        int event = 0;
        // Events are chosen by comparing label text, so changing a label string also changes which
        // event it fires.
        if((keys & 131074) != 0) {
            if(this.buttonLabels[0] != null) {
                if(this.buttonLabels[0].equals("戻る")) {
                    event = 18;
                }
                else if(this.buttonLabels[0].equals("ゲームへ")) {
                    event = -2147483647;
                }
                else if(this.buttonLabels[0].equals("終了")) {
                    event = Integer.MIN_VALUE;
                }
            }

            // Back pops the top index and shows that page. For example, with history [0,3], back
            // opens page 3 as NAV_TYPE_PAGE; a second back opens page 0, and because the history
            // is now empty the type becomes NAV_TYPE_START.
            if(event == 18) {
                int historyTop = this.peekHistory();
                if(historyTop >= 0) {
                    this.history.removeElementAt(this.history.size() - 1);
                }

                int backIndex = historyTop;
                if(backIndex != -1) {
                    this.currentIndex = backIndex;
                    this.navType = CatalogFrame.NAV_TYPE_PAGE;
                    if(this.peekHistory() == -1) {
                        this.navType = CatalogFrame.NAV_TYPE_START;
                    }
                }
            }
        }
        else if((keys & 327712) != 0) {
            if(this.buttonLabels[1] != null) {
                if(this.buttonLabels[1].equals("次へ")) {
                    event = 17;
                }
                else if(this.buttonLabels[1].equals("WEB")) {
                    event = 16;
                }
            }

            // item is non-null here because label 1 is only set for an existing item. Moving to a
            // NAV_TYPE_START page drops all history and resets to page 0.
            if(event == 17) {
                this.history.addElement(new Integer(this.currentIndex));
                this.currentIndex = item.getNextIndex();
                this.navType = item.getNavType();
                if(this.navType == CatalogFrame.NAV_TYPE_START) {
                    this.currentIndex = 0;
                    this.history.removeAllElements();
                }
            }
        }

        // When an event fires, both labels are cleared so the bar shows none for that tick.
        if(event != 0) {
            this.buttonLabels[0] = null;
            this.buttonLabels[1] = null;
        }

        inputBar.setMessage(this.buttonLabels[0], this.buttonLabels[1]);
        return event;
    }

    public final void paint(GraphicsHelper helper, Graphics g) {
        GraphicsHelper.setRgbColor(g, 0);
        GraphicsHelper.fillRectangle(g, 0, 0, this.width, this.height);
        if(this.header != null) {
            this.header.paint(helper, g, this.originX, this.originY);
        }

        if(this.items != null) {
            int i = 0;
            while(i < this.items.size()) {
                // Thumbnails sit at a 50-pixel pitch, offset by the integer part of scrollPos.
                // Only those within 75 pixels left of the window or 25 pixels past its right edge
                // are drawn.
                int thumbX = this.originX + 16 + (i * 50 + (this.scrollPos >> 16)) + 1;
                int thumbY = this.originY + 152 + 12;
                if(thumbX >= this.originX - 50 - 25 && this.originX + 240 + 25 >= thumbX) {
                    CatalogItem item = this.getItem(i);
                    if(item != null) {
                        item.paintThumbnail(helper, g, thumbX, thumbY);
                    }
                }

                ++i;
            }
        }

        CatalogItem current = this.getItem(this.selectedIndex);
        if(current != null) {
            if(this.header != null) {
                // Without a header, the text uses whatever colour is still set, possibly the
                // thumbnail placeholder colour.
                GraphicsHelper.setRgbColor(g, this.header.getTextColor());
            }

            current.paintText(helper, g, this.originX, this.originY);
            current.paintImage(helper, g, this.originX, this.originY);
        }

        if((this.items != null) && (0 < this.items.size())) {
            // The multiply comes before the shift so the fraction is kept. For example, visiblePos
            // 98304 (1.5) gives 98304*50 >> 16 = 75 pixels.
            int markX = this.originX + 16 + (this.visiblePos * 50 >> 16);
            int markY = this.originY + 152 + 11;
            GraphicsHelper.setRgbColor(g, 16718791);
            g.drawRect(GraphicsHelper.alignX(markX, 50, Graphics.TOP | Graphics.LEFT), GraphicsHelper.alignY(markY, 50, Graphics.TOP | Graphics.LEFT), 50, 50);
        }

        if(this.header != null) {
            if((this.arrowFlags & CatalogFrame.ARROW_LEFT) != 0) {
                this.header.paintArrow(helper, g, this.originX + 1, this.originY + 152 + 36, Graphics.LEFT | Graphics.VCENTER, true);
            }

            if((this.arrowFlags & CatalogFrame.ARROW_RIGHT) != 0) {
                this.header.paintArrow(helper, g, this.originX + 240 - 1, this.originY + 152 + 36, Graphics.RIGHT | Graphics.VCENTER, false);
            }
        }

        // This masking runs after all content so it covers thumbnails and text that spill outside
        // the 240x240 window.
        GraphicsHelper.setRgbColor(g, 0);
        if(this.originY > 0) {
            GraphicsHelper.fillRectangle(g, 0, 0, this.width, this.originY);
        }

        if(this.height - (this.originY + 240) > 0) {
            GraphicsHelper.fillRectangle(g, 0, this.originY + 240, this.width, this.height - (this.originY + 240));
        }

        if(this.originX > 0) {
            GraphicsHelper.fillRectangle(g, 0, this.originY, this.originX, 240);
        }

        if(this.width - (this.originX + 240) > 0) {
            GraphicsHelper.fillRectangle(g, this.originX + 240, this.originY, this.width - (this.originX + 240), 240);
        }
    }

    /**
     * After this, items is null, so getCurrentUrl returns null and paint draws only the
     * background.
     */
    public final void dispose() {
        if(this.header != null) {
            this.header.release();
            this.header = null;
        }

        this.clearItems();
    }

    /**
     * Returns -1 for an empty history.
     */
    private int peekHistory() {
        if(this.history != null && this.history.size() > 0) {
            return ((Integer)this.history.elementAt(this.history.size() - 1)).intValue();
        }

        return -1;
    }

    /**
     * Returns null for out-of-range indices or when nothing is loaded; callers check for null
     * instead of bounds.
     */
    private CatalogItem getItem(int index) {
        if(this.items == null) {
            return null;
        }

        if(index >= 0 && this.items.size() > index) {
            return (CatalogItem)this.items.elementAt(index);
        }

        return null;
    }

    private void clearItems() {
        if(this.items != null) {
            int i = 0;
            while(i < this.items.size()) {
                this.getItem(i).release();
                ++i;
            }

            this.items.removeAllElements();
            this.items = null;
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
