package app.net.conn;

import java.io.IOException;

/**
 * RecordStoreへの読み取りに失敗した場合に送出される例外。
 */
public final class RecordStoreFailure extends IOException {
}
