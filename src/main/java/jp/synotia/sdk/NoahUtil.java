/*
 * Static helpers for debug and warning logging under one fixed tag, and for converting dp to
 * pixels.
 */
package jp.synotia.sdk;

import android.util.DisplayMetrics;
import android.util.Log;

final class NoahUtil {
	private static final String TAG = "jp.synotia.sdk";

	private NoahUtil() {
	}

	/**
	 * デバッグログを出力する。forceがtrueならタグのログ設定にかかわらず出力する
	 */
	static void log(boolean force, String message) {
		if (force || Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, message);
		}
	}

	/**
	 * 警告ログを出力する。forceがtrueならタグのログ設定にかかわらず出力する
	 */
	static void logWarning(boolean force, String message) {
		if (force || Log.isLoggable(TAG, Log.WARN)) {
			Log.w(TAG, message);
		}
	}

	static int dpToPx(DisplayMetrics metrics, int dp) {
		// Rounds to the nearest pixel: at density 1.5, 25 dp gives 37.5, which becomes 38.
		return Math.round(dp * metrics.density);
	}
}
