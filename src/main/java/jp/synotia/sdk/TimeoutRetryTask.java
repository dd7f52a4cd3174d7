package jp.synotia.sdk;

import android.view.View;

final class TimeoutRetryTask implements Runnable {
	private NoahOfferActivity activity = null;

	TimeoutRetryTask(NoahOfferActivity activity) {
		this.activity = activity;
	}

	/**
	 * 読み込み中表示を解除し、エラーページを表示する
	 */
	@Override
	public final void run() {
		// タイムアウトがあったので処理を止める
		NoahOfferActivity activity = this.activity;
		// Runs on the UI thread through runOnUiThread because it changes views.
		activity.loadingOverlay.setVisibility(View.INVISIBLE);
		activity.webView.loadDataWithBaseURL("file:///android_asset/", NoahResource.getInstance(activity)
				.getString(101), "text/html", "utf-8", null);
	}
}
