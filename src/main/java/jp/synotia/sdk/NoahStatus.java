/*
 * Keeps the notice consent result in one process-wide instance created at class load; any value
 * but 1, including the initial 0, keeps the notice due.
 */
package jp.synotia.sdk;

final class NoahStatus {
	private static final NoahStatus instance = new NoahStatus();
	/**
	 * 通知ダイアログの選択結果。1が同意、0が拒否。バックグラウンドで書き込まれUIスレッドで読まれる
	 */
	private volatile int noticeResult = 0;

	private NoahStatus() {
	}

	static NoahStatus getInstance() {
		return instance;
	}

	void setNoticeResult(int result) {
		this.noticeResult = result;
	}

	/**
	 * 同意されるまで通知ダイアログを表示する
	 */
	boolean shouldShowNotice() {
		return this.noticeResult != 1;
	}
}
