/*
 * Runs one HttpRequest at a time over an HttpConnection. It opens with POST or GET, writes the
 * body for POST, reads the status code, and hands the response stream to request.readResponse,
 * whose result becomes the return value. The busy flag is checked and set under the lock, so a
 * concurrent call returns false at once. Any Throwable goes to request.onError. The finally closes
 * what is still open and clears con and busy.
 */
package app.net.conn;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTPでリクエストを行う。
 */
public final class HttpRequester {
	/** 接続。 */
	private volatile HttpConnection con;
	/** 実行中。 */
	private volatile boolean busy;

	/**
	 * HTTPリクエストを実行。
	 */
	public final boolean execute(final HttpRequest request) {
		/* 多重に呼ぶことはできない */
		synchronized (this) {
			if (busy) {
				// A request is in progress; return without touching the request.
				return false;
			}
			busy = true;
		}

		boolean result = false;

		OutputStream out = null;
		InputStream in = null;

		try {
			/* リクエスト種別 */
			final int mode;

			/* POST */
			if (request.getMethod().equals(HttpConnection.POST)) {
				// Only an exact match of HttpConnection.POST selects read-write mode; any other
				// method string, including lowercase "post", is sent as GET.
				mode = Connector.READ_WRITE;
			}
			/* GET */
			else {
				mode = Connector.READ;
			}

			/* コネクションを開く */
			con = ((HttpConnection)Connector.open(request.getUrl(), mode, true));

			/* POST */
			if (mode == Connector.READ_WRITE) {
				/* Content-type */
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestMethod(HttpConnection.POST);

				/* 出力ストリーム */
				out = new DataOutputStream(con.openOutputStream());

				/* リクエスト本文を出力 */
				request.writeBody((DataOutputStream)out);
				// Closing and nulling here means the finally does not close the stream a second
				// time; in is handled the same way after reading.
				out.close();
				out = null;
			}
			/* GET */
			else {
				con.setRequestMethod(HttpConnection.GET);
			}

			/* レスポンスステータスコードを取得 */
			final int responseCode = con.getResponseCode();

			/* 入力ストリーム */
			in = con.openInputStream();

			/* レスポンスを処理 */
			result = request.readResponse(in, responseCode);
			in.close();
			in = null;
		} catch (final Throwable t) {
			// This also catches failures thrown from writeBody or readResponse; result then stays
			// false.
			request.onError(t);
		} finally {
			// in and out are non-null here only if an exception skipped their normal close.
			closeQuietly(con, in, out);
			con = null;
			// busy is cleared last, so a new execute cannot start before cleanup ends.
			busy = false;
		}

		return result;
	}

	/**
	 * 指定したConnectionをcloseする。
	 * closeに失敗しても例外は送出しない。
	 */
	private synchronized void closeQuietly(final HttpConnection c, final InputStream in, final OutputStream out) {
		/* 穏やかに終了 */
		if (out != null) {
			try {
				out.close();
			} catch (final Throwable t) {
				/* 考慮しない */
			}
		}

		if (in != null) {
			try {
				in.close();
			} catch (final Throwable t) {
				/* 考慮しない */
			}
		}

		if (c != null) {
			try {
				c.close();
			} catch (final Throwable t) {
				/* 考慮しない */
			}
		}
	}
}
