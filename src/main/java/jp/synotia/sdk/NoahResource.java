/*
 * Supplies screen texts by numeric id and decodes screen images from app assets named after the
 * id, so id 4 reads 4.png. getInstance must run before getBitmap, because the static getBitmap
 * reads the instance that getInstance stores. The instance keeps only the application context, so
 * it does not hold on to an activity.
 */
package jp.synotia.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 画面の文言と画像。画像はアプリのassetsにある「番号.png」
 */
final class NoahResource {
	private static NoahResource instance = null;
	private final Context context;

	private NoahResource(Context context) {
		this.context = context;
	}

	static synchronized NoahResource getInstance(Context context) {
		if (instance == null) {
			instance = new NoahResource(context.getApplicationContext());
		}
		return instance;
	}

	static Bitmap getBitmap(int id) {
		// A missing asset makes open throw IOException, so the caller gets null and a warning
		// instead of an exception.
		try (InputStream in = instance.context.getAssets().open(id + ".png")) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			NoahUtil.logWarning(false, "no image: " + id);
			return null;
		}
	}

	String getString(int id) {
		switch (id) {
		case 3:
			return "Before you continue";
		case 6:
			return "Agree";
		case 7:
			return "Decline";
		case 100:
			return "The offers on the next page come from our partners. By going on to the offers you agree that "
					+ "your user ID and the offers you take part in are shared with them, so that your rewards "
					+ "can be credited to you.";
		case 101:
			return "<html><body><h3>The page could not be loaded.</h3>"
					+ "<p>Check your connection and try again later.</p></body></html>";
		// Unknown ids give null.
		default:
			return null;
		}
	}
}
