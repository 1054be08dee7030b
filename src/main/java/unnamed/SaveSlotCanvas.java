/*
 * Shows a full-screen list of save entries read from the /FC1_SAVEDATA.bin resource and lets the
 * user mark one. The constructor parses the resource into SaveEntry objects. keyPressed moves the
 * highlighted row and marks it on FIRE, clampScroll keeps that row inside the visible area, and
 * paint draws each row through drawEntry. Releasing key code -6 publishes the marked entry through
 * SaveEntry.setCurrent and sets the finished flag that GmodeBoot polls before starting the game.
 * Without the resource the screen is finished at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.asset.TextMetrics;

public final class SaveSlotCanvas extends Canvas {
    private Vector entries;
    private int rowHeight;
    private int scrollOffset;
    /**
     * selectedIndex is the highlighted row and markedIndex the row with a filled checkbox; both
     * start at 0, so the first entry is marked unless another is chosen.
     */
    private int selectedIndex;
    private int markedIndex;
    private boolean finished;
    private int listHeight;
    private TextMetrics fontMetrics;

    public SaveSlotCanvas() {
        this.rowHeight = 40;
        this.scrollOffset = 0;
        this.selectedIndex = 0;
        this.markedIndex = 0;
        this.finished = false;
        this.setFullScreenMode(true);
        this.fontMetrics = TextMetrics.create();
        // listHeight is the screen height less one 40-pixel row, the area clampScroll keeps the
        // highlighted row within.
        this.listHeight = this.getHeight() - this.rowHeight;
        this.entries = new Vector();
        InputStream dataStream;
        if ((dataStream = this.getClass().getResourceAsStream("/FC1_SAVEDATA.bin")) == null) {
            //选择游戏canvas的目的完成，所以可以finished = true;
            this.finished = true;
            return;
        }
        DataInputStream dataInput = new DataInputStream(dataStream);
        try {
            byte[] entryInfoBuffer = null;
            byte[] nameBuffer = null;
            while (dataInput.available() > 0) {
                // Each entry is an int length followed by that many bytes, read whole with
                // readFully before parsing, so a malformed entry still leaves the outer stream at
                // the next length.
                entryInfoBuffer = new byte[dataInput.readInt()];
                dataInput.readFully(entryInfoBuffer);//装入信息
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(entryInfoBuffer);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // 单条记录解析失败时跳过该条
                try {
                    // Inside a block, the name and the three payloads each come as an int byte
                    // count followed by the bytes; the name is decoded as UTF-8.
                    nameBuffer = new byte[dataInputStream.readInt()];
                    dataInputStream.read(nameBuffer);
                    String name = new String(nameBuffer, "UTF-8");
                    byte[] payload1 = new byte[dataInputStream.readInt()];
                    dataInputStream.read(payload1);
                    byte[] payload2 = new byte[dataInputStream.readInt()];
                    dataInputStream.read(payload2);
                    byte[] payload3 = new byte[dataInputStream.readInt()];
                    dataInputStream.read(payload3);
                    this.entries.addElement(new SaveEntry(name, payload1, payload2, payload3));
                } catch (Exception e) {
                    continue;
                }
                dataInputStream.close();
                byteArrayInputStream.close();
            }
        } catch (IOException ioException) {
            // An IOException on the outer stream, such as a truncated length or block, stops
            // loading and keeps the entries parsed so far.
            ioException.printStackTrace();
        } finally {
            //关闭文件字节流
            try {
                dataInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Rows start 10 pixels below the scroll offset and are rowHeight apart; every row is
        // drawn, including rows off screen.
        int drawY = this.scrollOffset + 10;
        if (this.entries != null && this.entries.size() != 0) {
            //在entries不为空时画保存条目
            for (int i = 0; i < this.entries.size(); ++i) {
                //每行画一个条目
                SaveEntry entry = (SaveEntry)this.entries.elementAt(i);
                this.drawEntry(graphics, entry, this.getWidth(), this.rowHeight, i == this.selectedIndex, i == this.markedIndex, drawY);
                //下一个框框
                drawY += this.rowHeight;
            }
        } else {
            graphics.setColor(0);
            graphics.drawString("No available records", 10, drawY, Graphics.TOP | Graphics.LEFT);
        }

        // The bottom bar is painted after the rows, so it covers any row scrolled beneath it.
        graphics.setColor(0);
        graphics.fillRect(0, this.getHeight() - 30, this.getWidth(), 30);
        graphics.setColor(16777215);
        graphics.setFont(this.fontMetrics.getFont());
        // The y centres the glyph height in the 30 px bottom bar and then adds the descent.
        graphics.drawString("Sure", 10, this.getHeight() - 30 + (30 - this.fontMetrics.getGlyphHeight()) / 2 + this.fontMetrics.getGlyphHeight() + this.fontMetrics.getDescent(), Graphics.BASELINE | Graphics.LEFT);
    }
    //recognizing pressing action type
    public final void keyPressed(int keyCode) {
        // '#' writes the register whatever the list state.
        if (keyCode == KEY_POUND) {
            GameScreen.registers[97] = 9990;
        }

        if (this.entries != null && this.entries.size() > 0) {
            // Moving past either end wraps around.
            switch(this.getGameAction(keyCode)) {
                case UP:
                    if (this.selectedIndex == 0) {
                        this.selectedIndex = this.entries.size() - 1; //将框选的重置到底部
                    } else {
                        this.selectedIndex--;
                    }
                    break;
                case DOWN:
                    if (this.selectedIndex == this.entries.size() - 1) {
                        this.selectedIndex = 0; //如果框选已经到了底部 重置到顶部
                    } else {
                        this.selectedIndex++;
                    }
                    break;

                case FIRE:
                    // FIRE copies the highlight to markedIndex, so only one entry is marked at a
                    // time.
                    this.markedIndex = this.selectedIndex; //slots单一选项
            }

            // Clamping must follow the index change: after a wrap from the last row to row 0, it
            // resets scrollOffset so row 0 is visible again.
            this.clampScroll();
            this.repaint();
        }
    }

    private void clampScroll() {
        // With a 320-pixel screen, listHeight is 280 and the lower limit is 240; row 7 has itemTop
        // 280, so scrollOffset becomes -40 and paint draws the row at 280 - 40 + 10 = 250.
        int itemTop = this.selectedIndex * this.rowHeight;
        if (this.scrollOffset + itemTop < 0) {
            this.scrollOffset = 0 - itemTop;
        } else {
            if (this.scrollOffset + itemTop > this.listHeight - this.rowHeight) {
                this.scrollOffset = this.listHeight - this.rowHeight - itemTop;
            }

        }
    }

    public final void keyReleased(int keyCode) {
        // Key code -6 ends the screen whether or not entries exist; with entries it stores the
        // marked one, otherwise SaveEntry's current entry stays as it was.
        if (keyCode == -6) {
            if (this.entries != null && this.entries.size() > 0) {
                SaveEntry.setCurrent((SaveEntry)this.entries.elementAt(this.markedIndex));
            }

            this.finished = true;
        }

        this.clampScroll();
        this.repaint();
    }

    public final void keyRepeated(int keyCode) {
        // Held keys repeat navigation and also repeat the '#' register write.
        this.keyPressed(keyCode);
    }

    /**
     * Touch input is ignored; only keys drive the list.
     */
    public final void pointerDragged(int x, int y) {
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    private void drawEntry(Graphics graphics, SaveEntry entry, int itemWidth, int itemHeight, boolean invertForegroundBackground, boolean checkboxChecked, int y) {
        // The highlighted row gets a filled background, and its name is later drawn in white
        // instead of black.
        if (invertForegroundBackground) {
            //记录条目是选中的
            graphics.setColor(136);
            graphics.fillRect(0, y, itemWidth, itemHeight);
        }
        // Centres the 20-pixel checkbox in the row: with a 40-pixel row, the box starts 10 pixels
        // below the row top.
        int frameY = y + (itemHeight - 20) / 2;//frameY矩形框坐标
        //先初始化一块画白色矩形
        graphics.setColor(16777215);
        graphics.fillRect(5, frameY, 20, 20);
        //与上一块画的坐标相同，使用黑色描绘一遍
        graphics.setColor(0);
        graphics.drawRect(5, frameY, 20, 20);
        if (checkboxChecked) {
            graphics.setColor(52224);
            // The check mark is a 15-pixel square inset 3 pixels from the box outline.
            graphics.fillRect(8, frameY + 3, 15, 15);
        }
        //字体颜色
        if (invertForegroundBackground) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.setFont(this.fontMetrics.getFont());
        // Baseline example: with glyph height 16 and descent 3, a row at y gets its baseline at y
        // + (40 - 16) / 2 + 16 + 3 = y + 31.
        graphics.drawString(entry.getName(), 30, y + (itemHeight - this.fontMetrics.getGlyphHeight()) / 2 + this.fontMetrics.getGlyphHeight() + this.fontMetrics.getDescent(), Graphics.BASELINE | Graphics.LEFT);
    }
}
