package app.net.conn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

/**
 * データをMIDletリソースから読み込むためのコネクション。
 */
final class ResourceConnection implements StreamConnection {
	/** リソース名 */
	private String resourceName;

	/**
	 * コンストラクタ。
	 */
	ResourceConnection(final String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * データ出力ストリームを開く。書き込みはできないので常に例外を送出する。
	 */
	public final DataOutputStream openDataOutputStream() throws IOException {
		throw new IOException();
	}

	/**
	 * 出力ストリームを開く。書き込みはできないので常に例外を送出する。
	 */
	public final OutputStream openOutputStream() throws IOException {
		throw new IOException();
	}

	/**
	 * データ入力ストリームを開く。
	 */
	public final DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	/**
	 * 入力ストリームを開く。
	 */
	public final InputStream openInputStream() throws IOException {
		// Each call does a fresh lookup. A name without a leading "/" is resolved relative to this
		// class's package.
		final InputStream ret = getClass().getResourceAsStream(resourceName);

		if (ret == null) {
			throw new IOException();
		}

		return ret;
	}

	/**
	 * 接続を閉じる。
	 */
	public final void close() {
		/* 特にすることがない */
	}
}
