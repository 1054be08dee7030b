/*
 * Full-screen black canvas showing centred white text lines, with an exit button and an optional
 * second button. waitForExit and commandAction share a state value: 0 before buttons, 1 waiting, 2
 * option chosen, 3 exit chosen. waitForExit keeps showing and repainting the canvas until
 * commandAction moves the state out of 1, so it blocks its caller until a button is pressed. It
 * then either ends the MIDlet or shows the Displayable that was current before.
 */
package app.net.conn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * メッセージの表示を行うキャンバス。
 */
public final class MessageCanvas extends Canvas implements CommandListener {
	/** MIDlet */
	private final MIDlet midlet;
	/** メッセージの配列 */
	private final String[] messages;
	/** 選択肢にテキストを指定する場合はそのテキスト、指定しない場合はnull */
	private final String optionLabel;

	/** 選択肢ボタン */
	private final Command optionCommand;
	/** 終了ボタン */
	private final Command exitCommand;
	/** 現在の処理の状態 */
	private int state;

	/**
	 * コンストラクタ。
	 */
	public MessageCanvas(final MIDlet midlet, final String[] messages) {
		this(midlet, messages, null);
	}

	/**
	 * コンストラクタ。
	 */
	public MessageCanvas(final MIDlet midlet, final String[] messages, final String optionCommandLabel) {
		this.midlet = midlet;
		this.messages = messages;
		this.optionLabel = optionCommandLabel;

		// Without a label the command still gets a blank label. commandAction ignores it because
		// optionLabel is null.
		this.optionCommand = new Command((optionCommandLabel != null ? optionCommandLabel : "    "), Command.SCREEN, 0);
		this.exitCommand = new Command("終了", Command.SCREEN, 0);

		this.state = 0;
		setCommandListener(this);
	}

	/**
	 * 現在のDisplayableを保持してこのCanvasを表示し、ボタンが押されるまでスレッドをブロックする。
	 */
	public final void waitForExit() {
		/* カレントのdisplayableを取得 */
		final Displayable prevDisplay = Display.getDisplay(midlet).getCurrent();

		/* ループ */
		while (true) {
			/* 表示開始 */
			if (!isShown()) {
				Display.getDisplay(midlet).setCurrent(this);

				try {
					Thread.sleep(100);
				} catch (final InterruptedException ex) {
					/* 考慮しない */
				}

				// Polls every 100 ms until the canvas is really shown, before adding the buttons.
				continue;
			}

			/* 状態遷移 */
			if (state == 0) {
				/* ボタンを付ける */
				addCommand(exitCommand);
				addCommand(optionCommand);
				// Buttons are added only on this 0 to 1 step, so each loop pass in state 1 adds
				// nothing.
				state = 1;
			}

			/* 再描画イベント処理 */
			repaint();
			// The pending paint finishes before the state is checked; yield lets other threads
			// run.
			serviceRepaints();
			Thread.yield();

			/* 終了判断 */
			if (state != 1) {
				/* ボタンのクリックイベント処理 */
				if (state == 3) {
					/* 表示する必要はない（終了するので） */
					midlet.notifyDestroyed();
				} else {
					/* 表示開始 */
					while (!prevDisplay.isShown()) {
						// Keeps asking for the previous screen every 100 ms, so waitForExit
						// returns only once it is shown again.
						Display.getDisplay(midlet).setCurrent(prevDisplay);

						try {
							Thread.sleep(100);
						} catch (final InterruptedException ex) {
							/* 考慮しない */
						}
					}
				}

				break;
			}
		}
	}

	/**
	 * コマンドのハンドリング。
	 */
	public final void commandAction(final Command c, final Displayable d) {
		// Only state 1 reacts; presses before the buttons are added or after a choice are ignored.
		switch (state) {
		case 1:
			if (exitCommand == c) {
				/* ボタンを外す */
				removeCommand(exitCommand);
				removeCommand(optionCommand);

				state = 3;
			}

			// The option button counts only when a label was given.
			if ((optionLabel != null) && (optionCommand == c)) {
				/* ボタンを外す */
				removeCommand(exitCommand);
				removeCommand(optionCommand);

				state = 2;
			}

			break;
		}
	}

	/**
	 * 描画イベントのハンドリング。
	 */
	public final void paint(final Graphics g) {
		try {
			// The translate below cancels any existing translation so drawing starts at the canvas
			// corner, and the clip then covers the whole canvas.
			final int scrnWidth = getWidth();
			final int scrnHeight = getHeight();

			/* 原点移動 */
			g.translate(-g.getTranslateX(), -g.getTranslateY());

			/* クリッピング */
			g.setClip(0, 0, scrnWidth, scrnHeight);

			/* フォントを取得 */
			final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);

			/* 塗りつぶし */
			g.setColor(0x000000);
			g.fillRect(0, 0, scrnWidth, scrnHeight);

			/* 描画開始位置を計算 */
			int x = 0;
			// Each row takes font height plus one pixel. Example: height 200, font 12, 3 lines
			// gives (200 - 39) / 2 = 80 as the first row's top.
			int y = (scrnHeight - ((f.getHeight() + 1) * messages.length)) / 2;

			/* 文字の一番長い幅を求める */
			for (int i = 0; i < messages.length; i++) {
				x = Math.max(x, f.stringWidth(messages[i]));
			}

			/* 文字色設定 */
			g.setColor(0xffffff);

			/* 原点計算 */
			x = (scrnWidth - x) / 2;

			/* 描画 */
			for (int i = 0; i < messages.length; i++) {
				g.drawString(messages[i], x, y, Graphics.TOP | Graphics.LEFT);
				y += f.getHeight() + 1;
			}
		} catch (final Throwable ex) {
			/* 無視 */
		}
	}
}
