package app.net.conn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * データをRecordStoreから読み書きするためのコネクション。
 */
final class RecordStoreConnection implements StreamConnection {
	/** レコードストア名 */
	private String storeName;
	/** 読み込み用ストリーム */
	private ByteArrayInputStream in;
	/** 書き込み用ストリーム */
	private ByteArrayOutputStream out;

	/**
	 * コンストラクタ。
	 */
	RecordStoreConnection(final String storeName) {
		this.storeName = storeName;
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
		/* 二重openはできない */
		if (this.in != null) {
			// A second open before close fails.
			throw new RecordStoreFailure();
		}

		/* 接続 */
		RecordStore rs = null;

		try {
			// With false the store is not created. A missing store, like a missing record 1,
			// raises a RecordStoreException that is reported as RecordStoreFailure.
			rs = RecordStore.openRecordStore(storeName, false);
			final int num = rs.getNumRecords();

			/* 正常に取出せなかった場合 */
			if (num <= 0) {
				// A store with no records is also a read failure.
				throw new RecordStoreFailure();
			}

			/* データ取出し */
			this.in = new ByteArrayInputStream(rs.getRecord(1));
		} catch (final RecordStoreException ex) {
			/* 機構上の理由で読みとりに失敗 */
			throw new RecordStoreFailure();
		} finally {
			// The store is closed whether or not reading succeeded; the bytes already copied keep
			// the stream usable.
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (final Exception ex) {
					/* 考慮する必要なし */
				}
			}
		}

		return this.in;
	}

	/**
	 * データ出力ストリームを開く。
	 */
	public final DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	/**
	 * 出力ストリームを開く。
	 */
	public final OutputStream openOutputStream() throws IOException {
		/* 二重openはできない */
		if (this.out != null) {
			throw new IOException("already created OutputStream for RecordStore");
		}

		/* ストリーム初期化 */
		this.out = new ByteArrayOutputStream(1024);

		// Nothing reaches the store until close; the buffer grows past its 1024-byte start as
		// needed.
		return this.out;
	}

	/**
	 * 接続を閉じる。書き込まれたデータがあればRecordStoreに保存する。
	 */
	public final void close() throws IOException {
		/* 入力ストリーム */
		if (this.in != null) {
			try {
				in.close();
			} catch (final Throwable t) {
				/* 考慮しない */
			}

			// Clearing the field allows openInputStream to be called again.
			this.in = null;
		}

		/* 出力ストリーム */
		if (this.out != null) {
			RecordStore store = null;

			try {
				/* データ付加 */
				store = RecordStore.openRecordStore(storeName, true);

				/* 初回書き込み */
				if (store.getNumRecords() <= 0) {
					// The whole buffer is written in one call, so the stored record always holds
					// all bytes written since openOutputStream.
					store.addRecord(this.out.toByteArray(), 0, this.out.size());
				}
				/* 2回目以降書き込み */
				else {
					store.setRecord(1, this.out.toByteArray(), 0, this.out.size());
				}
			} catch (final RecordStoreException ex) {
				/* 無効なRecordStore */
				throw new IOException(ex.toString());
			} finally {
				if (store != null) {
					try {
						store.closeRecordStore();
					} catch (final Exception ex) {
						/* 無視する */
					}

					this.out = null;
				}
			}

			this.out = null;
		}
	}
}
