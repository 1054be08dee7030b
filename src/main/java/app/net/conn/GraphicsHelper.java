/*
 * Helpers for drawing on a MIDP Graphics and for opening a StreamConnection from a prefixed name.
 * alignX and alignY turn an anchor-relative point into a top-left corner, and the draw methods
 * then always pass TOP|LEFT to Graphics. drawStringAligned is the only instance method: it
 * measures text with the font field, which starts as the default font. openConnection picks the
 * connection type from the name's prefix.
 */
package app.net.conn;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
	 * グラフィック操作などの処理をまとめたユーティリティクラス。
	 */
public final class GraphicsHelper {
	/** 選択中のフォント */
	private Font font = Font.getDefaultFont();

	/** 画像を描画。 */
	public static void drawImageAligned(final Graphics g, final Image img, final int x, final int y, final int anchor) {
		// The image size feeds the alignment, so for HCENTER|VCENTER the image is centred on (x,
		// y).
		g.drawImage(img, alignX(x, img.getWidth(), anchor), alignY(y, img.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
	}

	/** 文字列を描画。 */
	public final void drawStringAligned(final Graphics g, final String str, final int x, final int y) {
		g.drawString(str, alignX(x, font.stringWidth(str), Graphics.TOP | Graphics.LEFT), alignY(y, font.getHeight(), Graphics.TOP | Graphics.LEFT), Graphics.TOP | Graphics.LEFT);
	}

	/** 塗りつぶし矩形を描画。 */
	public static void fillRectangle(final Graphics g, final int x, final int y, final int width, final int height) {
		g.fillRect(x, y, width, height);
	}

	/** 指定した色で設定。 */
	public static void setRgbColor(final Graphics g, final int rgb) {
		// Masking keeps the low 24 RGB bits and drops the top byte: 0xFF123456 becomes 0x123456.
		g.setColor(rgb & 0xffffff);
	}

	/** anchorを見てX座標を補正。 */
	public static int alignX(int x, final int width, final int anchor) {
		// RIGHT wins when both RIGHT and HCENTER are set. Example: x=100, width=40 gives 60 for
		// RIGHT and 80 for HCENTER; LEFT or no horizontal bit leaves 100.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		}

		return x;
	}

	/** anchorを見てY座標を補正。 */
	public static int alignY(int y, final int height, final int anchor) {
		// BOTTOM wins over VCENTER. Odd sizes round toward zero: height 15 with VCENTER subtracts
		// 7.
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		}

		return y;
	}

	/** コネクションを開く。 */
	public static StreamConnection openConnection(final String name) throws IOException {
		if (name == null) {
			throw new NullPointerException();
		}

		if (name.startsWith("resource://")) {
			return new ResourceConnection(name.substring(11));
		} else if (name.startsWith("rms://")) {
			return new RecordStoreConnection(name.substring(6));
		} else if (name.startsWith("file://")) {
			return (StreamConnection)Connector.open(name);
		}

		// A name with any other prefix is rejected; a null name was already rejected above.
		throw new IllegalArgumentException();
	}
}
