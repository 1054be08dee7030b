package app.net.conn;

import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * HTTPリクエストの送信手順を表す。
 */
public interface HttpRequest {
	/** リクエストURLを返す。 */
	String getUrl();

	/** リクエストのメソッドを返す。 */
	String getMethod();

	/** リクエストの本文を出力する。 */
	void writeBody(DataOutputStream out);

	/** レスポンスを受け取る。受信を正常に完了できた場合はtrueを返す。 */
	boolean readResponse(InputStream in, int code);

	/** 例外発生時に呼び出される。 */
	void onError(Throwable t);
}
