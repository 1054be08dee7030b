/*
 * Fixed message lines held as interface constants: a notice that the app needs network access, a
 * network error asking whether to retry, and an error that ends the app. networkErrorLines is
 * filled by createNetworkErrorLines, and initialized runs initStrings when the interface is
 * initialised.
 */
package app.net.conn;

/**
 * アプリが使用する固定メッセージ。
 */
public interface MessageStrings {
	/** 通信時注意喚起メッセージ */
	static final String[] noticeLines = {"本アプリは、ご利用の際に通信が", "必要になります。", "通信を行う設定にしてご利用ください。"};

	/** ネットワーク障害時 */
	static final String[] networkErrorLines = createNetworkErrorLines();
	static String[] createNetworkErrorLines() {
		final String[] lines = {"通信が続行できない為", "アプリを終了致します"};

		// Each element is one row, since MessageCanvas draws one string per line.
		return new String[] {
			"電波状態が悪いか、サーバー障害に", "より、通信エラーが発生いたしました。",
			"通信リトライをしますか？",
		};
	}

	/** エラー発生時 */
	static final String[] errorLines = {"エラーが発生しました", "アプリを終了致します"};

	/** 未使用のメッセージ定義の初期化結果 */
	boolean initialized = initStrings();
	/** 未使用のメッセージ定義 */
	static boolean initStrings() {
		(new String[1])[0] = "サーバーメンテナンス中です。";
		(new String[1])[0] = "時間が正しく設定されていません。";
		final String[] MORG_LINES = {"このアプリはネットワー",     "ク通信を行います。",         "よろしいですか"};
		final String[] AXSS_LINES = {"このアプリは定期的に",      "ネットワーク通信を行い", "ます。よろしいですか？"};
		final String[] PHNE_LOC_LINES = {"位置情報を通知します。",                          "よろしいですか？"};
		final String[] AXSS_LOC_LINES = {"このアプリは位置情報を", "定期的に通知します。",   "よろしいですか？"};
		final String[] REFR_LOC_LINES = {"このアプリはアドレス帳の", "情報への読込み／書込みを",   "行います。", "よろしいですか？"};
		final String[] FILE_ACCS_LINES = {"このアプリはデータフォルダ", "内のファイル読込み／書込みを",   "行います。", "よろしいですか？"};

		// initStrings returns this constant, so initialized is always true.
		return true;
	}
}
