/*
 * Holds one catalog page: text lines with a position and alignment, an optional image with its own
 * position and anchor, an optional thumbnail, and the navigation data that CatalogFrame reads to
 * build soft-key labels and events. readFrom fills it from the catalog stream in a fixed field
 * order, the paint methods draw it relative to the frame origin, and release drops its text and
 * image references.
 */
package app.catalog;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.net.conn.GraphicsHelper;

public final class CatalogItem {
    final static int ANCHOR_CENTER = 0;
    private String[] lines;
    private int originX;
    private int originY;
    private int align;
    private Image image;
    private int imageX;
    private int imageY;
    private int imageAnchor;
    private Image thumbnail;
    private int nextIndex;
    private int actionType;
    private int actionParam;
    private int navType;
    private String url;

    public CatalogItem() {
        // An item that has never read a stream reports -1 as its next page.
        nextIndex = -1;
    }

    protected final int getNextIndex() {
        return nextIndex;
    }

    protected final int getActionType() {
        return actionType;
    }

    protected final int getNavType() {
        return navType;
    }

    protected final int getActionParam() {
        return actionParam;
    }

    protected final String getUrl() {
        return url;
    }

    /**
     * The field order must match the stream. A leading UTF string is read and discarded, the
     * position, anchor and optional blocks appear only when their counts are positive, actionParam
     * appears only for action type 3, and the URL appears only for nav type 4. Any read or image
     * decoding failure is rethrown unchecked.
     */
    protected final void readFrom(DataInputStream d) {
        int lineCount;
        int lIdx;
        int imageSize;
        byte[] imageBuf;
        int thumbnailSize;

        try {
            d.readUTF();
            // When the line count is 0 or negative, the text position and alignment ints are also
            // absent, and lines stays null.
            if((lineCount = d.readInt()) > 0) {
                this.lines = new String[lineCount];
                lIdx = 0;
                while(lIdx < lineCount) {
                    this.lines[lIdx] = d.readUTF();
                    lIdx++;
                }

                this.originX = d.readInt();
                this.originY = d.readInt();
                this.align = d.readInt();
            }

            if((imageSize = d.readInt()) > 0) {
                imageBuf = new byte[imageSize];
                CatalogFrame.readFully(d, imageBuf);
                this.image = Image.createImage(imageBuf, 0, imageBuf.length);
                this.imageX = d.readInt();
                this.imageY = d.readInt();
                this.imageAnchor = d.readInt();
            }

            if((thumbnailSize = d.readInt()) > 0) {
                imageBuf = new byte[thumbnailSize];
                CatalogFrame.readFully(d, imageBuf);
                this.thumbnail = Image.createImage(imageBuf, 0, imageBuf.length);
            }

            // The stored next page index is used by the frame as its new currentIndex on "next".
            this.nextIndex = d.readInt();
            this.actionType = d.readInt();
            if(this.actionType == 3) {
                this.actionParam = d.readInt();
            }

            this.navType = d.readInt();
            if(this.navType == 4) {
                this.url = d.readUTF();
            }

            return;
        }
        catch(Throwable e) {
            throw rethrow(e);
        }
    }

    protected final void paintText(GraphicsHelper helper, Graphics g, int ox, int oy) {
        if(this.lines == null) {
            return;
        }

        int startX1 = 0;
        int sY = 0;
        // With ANCHOR_CENTER, lines of width 60 and 40 in a 12-pixel font give startX1 = -30 and
        // sY = -12, centring the block on the item position. Other alignments apply no shift.
        int height = g.getFont().getHeight();
        // centred alignment: shift the whole text block by half its size
        if(this.align == ANCHOR_CENTER) {
            int maxW = 0;
            int totalH = 0;
            int i = 0;
            while(i < this.lines.length) {
                int strW = g.getFont().stringWidth(this.lines[i]);
                if(maxW < strW) {
                    maxW = strW;
                }

                totalH += height;
                ++i;
            }

            // Integer division truncates, so a 61-pixel widest line shifts by 30.
            startX1 = -maxW / 2;
            sY = -totalH / 2;
        }

        int x = ox + this.originX + startX1;
        int lineY = oy + this.originY + sY;
        int i = 0;
        int yOffset = 0;
        while(i < this.lines.length) {
            helper.drawStringAligned(g, this.lines[i], x, lineY + yOffset);
            yOffset += height;
            ++i;
        }
    }

    protected final void paintImage(GraphicsHelper helper, Graphics g, int ox, int oy) {
        if(this.image == null) {
            return;
        }

        // The image position is relative to the frame origin, and the stored anchor code is mapped
        // through CatalogFrame.anchorOf.
        GraphicsHelper.drawImageAligned(g, this.image, ox + this.imageX, oy + this.imageY, CatalogFrame.anchorOf(this.imageAnchor));
    }

    protected final void paintThumbnail(GraphicsHelper helper, Graphics g, int x, int y) {
        if(this.thumbnail != null) {
            GraphicsHelper.drawImageAligned(g, this.thumbnail, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // A missing thumbnail is drawn as a 48x48 placeholder. This leaves the colour set on g
        // after return.
        GraphicsHelper.setRgbColor(g, 12632256);
        GraphicsHelper.fillRectangle(g, x, y, 48, 48);
    }

    /**
     * Only the text, image, thumbnail and URL references are dropped; the navigation ints keep
     * their values.
     */
    protected final void release() {
        int i;
        if(this.lines != null) {
            i = 0;
            while(i < this.lines.length) {
                this.lines[i] = null;
                ++i;
            }

            this.lines = null;
        }

        if(this.image != null) {
            this.image = null;
        }

        if(this.thumbnail != null) {
            this.thumbnail = null;
        }

        if(this.url != null) {
            this.url = null;
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
