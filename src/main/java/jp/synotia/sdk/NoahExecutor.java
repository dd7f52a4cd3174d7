/*
 * Lazily creates one shared single-thread executor, so background tasks submitted through it run
 * one at a time in the order they were submitted.
 */
package jp.synotia.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NoahExecutor {
	private static ExecutorService executor = null;

	private NoahExecutor() {
	}

	/**
	 * バックグラウンド処理用の単一スレッド
	 */
	static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}
}
