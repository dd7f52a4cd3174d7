/*
 * Shows an offer page in a full-screen WebView, with a footer of back and close buttons and a gray
 * loading overlay with a spinner. onCreate reads the URL, user agent, uid and orientation code
 * from the launching intent, builds the views, loads the URL, and may show a notice dialog whose
 * choice goes to NoahStatus on a background executor. OfferWebViewClient drives the overlay and a
 * 30-second timeout: a page start shows the overlay and arms the timer, and a finish cancels it
 * and updates the back button. Errors or the timeout replace the page with an HTML string from
 * NoahResource. handleUrl hands open-browser, market/Play and mailto links to other apps instead
 * of the WebView.
 */
package jp.synotia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Timer;
import java.util.TimerTask;

public class NoahOfferActivity extends Activity {
	/**
	 * アクセスすべきURL。<br />
	 * intentにExtraとして渡される
	 */
	protected static final String KEY_URL = "URL";
	/**
	 * Activity起動パラメータとして渡されるユーザーエージェント
	 */
	protected static final String KEY_USER_AGENT = "userAgent";
	/**
	 * Activity起動パラメータとして渡されるユーザーID
	 */
	protected static final String KEY_UID = "uid";
	/**
	 * Activity起動パラメータとして渡される画面の向き。
	 */
	protected static final String KEY_ORIENTATION = "orientation";
	/**
	 * Read from the KEY_URL extra in onCreate and loaded once there; it may be null if the extra
	 * is missing.
	 */
	private String targetUrl = null;
	/**
	 * Package-visible so TimeoutRetryTask can load the error page into it; it is set in onCreate
	 * before anything else uses it.
	 */
	WebView webView = null;
	/**
	 * Derived from the orientation code in onCreate; it picks the landscape or portrait footer
	 * bitmaps and sizes.
	 */
	private boolean landscape = false;
	private Button backButton = null;
	/**
	 * Hidden by default; the web client shows it on page start, and the finish, error and timeout
	 * paths hide it again.
	 */
	LinearLayout loadingOverlay = null;
	String uid = null;

	/**
	 * コンストラクタ
	 */
	public NoahOfferActivity() {

	}

	/**
	 * NoahResource is initialised with this context before its static getBitmap is called. The
	 * not-pressed state is added first, and a StateListDrawable uses the first state that matches.
	 */
	private StateListDrawable createDrawable(int pressedResource, int normalResource) {
		NoahResource.getInstance(this);
		Bitmap pressedBitmap = NoahResource.getBitmap(pressedResource);
		Bitmap normalBitmap = NoahResource.getBitmap(normalResource);

		StateListDrawable state = new StateListDrawable();

		state.addState(new int[] { -android.R.attr.state_pressed, }, new BitmapDrawable(getResources(), normalBitmap));
		state.addState(new int[] { android.R.attr.state_pressed, }, new BitmapDrawable(getResources(), pressedBitmap));
		return state;
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the footer, so the layout doesn't
	 * shift when the back button is shown later.
	 */
	private Button createButton(int pressedResource, int normalResource, int width, int height, boolean showButton) {
		StateListDrawable drawable = createDrawable(pressedResource, normalResource);
		Button button = new Button(this);
		button.setBackgroundDrawable(drawable);
		button.setWidth(width);
		button.setHeight(height);
		if (showButton == false) {
			button.setVisibility(View.INVISIBLE);
		}
		return button;
	}

	/**
	 * ダイアログでの選択結果をバックグラウンドで渡す
	 */
	private void submitNoticeResult(final int result) {
		// The result is set on the shared executor, so the dialog's click handler returns at once
		// and doesn't wait for NoahStatus.
		NoahExecutor.getExecutor().submit(new Runnable() {
			@Override
			public void run() {
				NoahStatus.getInstance().setNoticeResult(result);
			}
		});
	}

	/**
	 * Returns true when the URL was handed to another activity and the WebView must not load it;
	 * false lets the WebView load it as usual.
	 */
	private boolean handleUrl(String url) {
		if (url.startsWith("open-browser:")) {
			int pos = url.indexOf('?');
			if (pos >= 0 && url.length() - pos > 5) {
				String decoded = null;
				try {
					decoded = URLDecoder.decode(url.substring(pos + 5), "utf-8");
				} catch (UnsupportedEncodingException e) {
					// On a decoding failure, false lets the WebView try the raw URL itself.
					return false;
				}
				NoahUtil.log(false, "LOAD URL:" + decoded);
				Uri uri = Uri.parse(decoded);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				this.startActivity(intent);
				return true;
			} else {
				NoahUtil.logWarning(false, "invalid linkUrl: " + url);
				return false;
			}
		} else if (url.startsWith("market:") || url.startsWith("http://market.android.com")
				|| url.startsWith("https://play.google.com")) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			this.startActivity(intent);
			return true;
		} else if (url.startsWith("mailto:")) {
			Uri uri = Uri.parse(url);
			// ACTION_SENDTO with the mailto URI opens a mail app with the recipient filled in.
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			this.startActivity(intent);
			return true;
		}
		// Every other scheme, including plain http and https pages, stays inside the WebView.
		return false;
	}

	@Override
	public void finish() {
		if (this.webView != null) {
			// Loading a blank page replaces the offer page before the activity goes away, so its
			// content stops running.
			this.webView.loadUrl("about:blank");
		}
		super.finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, or requesting a window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 受け取ったパラメータを設定
		// //////////////////////////////////////////////////
		Intent intent = getIntent();
		this.targetUrl = intent.getStringExtra(KEY_URL);
		String userAgent = intent.getStringExtra(KEY_USER_AGENT);
		this.uid = intent.getStringExtra(KEY_UID);
		// -1 marks a missing extra, and that falls to the default sensor orientation like any code
		// outside 0 to 5.
		int orientation = intent.getIntExtra(KEY_ORIENTATION, -1);

		// 画面の向きを設定
		// //////////////////////////////////////////////////
		int defaultOrientation;
		switch (orientation) {
		case 0:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			this.landscape = false;
			break;
		case 1:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			this.landscape = true;
			break;
		case 2:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			this.landscape = false;
			break;
		case 3:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			this.landscape = true;
			break;
		case 4:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			this.landscape = false;
			break;
		case 5:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			this.landscape = true;
			break;
		default:
			defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			this.landscape = false;
			break;
		}
		setRequestedOrientation(defaultOrientation);

		// 表示ビューをセットアップ
		// //////////////////////////////////////////////////
		WebView webView = new WebView(this);
		webView.setVerticalScrollbarOverlay(true);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus();

		WebSettings settings = webView.getSettings();
		// JavaScript is on, but scripts can't open new windows by themselves.
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setUserAgentString(userAgent);
		// Below API 17 page scripts can reach any exposed object's methods by reflection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new JsBridge(), "android");
		}

		webView.setWebViewClient(new OfferWebViewClient());
		// A height of 0 with weight 1 makes the WebView fill whatever the fixed-height footer
		// leaves in the vertical layout.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				0, 1);
		webView.setLayoutParams(layoutParams);
		this.webView = webView;

		// フッターエリア
		// //////////////////////////////////////////////////

		// サイズを取得
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// ボタンを作る。ボタンに表示する資源の番号は縦横どちらで表示しているかで変わる
		LinearLayout footerParent = new LinearLayout(this);
		NoahResource.getInstance(this);
		int closeResource = 0;
		int closeResourcePressed = 0;
		int backResource = 0;
		int backResourcePressed = 0;
		int buttonWidth = 0;
		int buttonHeight = 0;
		int footerHeight = 0;
		int footerResource = 0;
		// The button and footer sizes are in dp and converted with this display's metrics;
		// landscape uses a shorter footer (34dp against 44dp) and shorter buttons.
		if (this.landscape) {
			closeResource = 10;
			closeResourcePressed = 11;
			backResource = 6;
			backResourcePressed = 7;
			buttonWidth = NoahUtil.dpToPx(metrics, 70);
			buttonHeight = NoahUtil.dpToPx(metrics, 28);
			footerHeight = NoahUtil.dpToPx(metrics, 34);
			footerResource = 4;
		} else {
			closeResource = 12;
			closeResourcePressed = 13;
			backResource = 8;
			backResourcePressed = 9;
			buttonWidth = NoahUtil.dpToPx(metrics, 70);
			buttonHeight = NoahUtil.dpToPx(metrics, 35);
			footerHeight = NoahUtil.dpToPx(metrics, 44);
			footerResource = 5;
		}

		footerParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				footerHeight));
		Bitmap bmp = NoahResource.getBitmap(footerResource);
		footerParent.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));

		Button closeButton = createButton(closeResourcePressed, closeResource, buttonWidth, buttonHeight, true);
		// The back button starts hidden; onPageFinished shows it only once the WebView has history
		// to go back to.
		Button backButton = createButton(backResourcePressed, backResource, buttonWidth, buttonHeight, false);

		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NoahOfferActivity.this.finish();
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				NoahOfferActivity.this.webView.goBack();
			}
		});
		this.backButton = backButton; // 後退ボタンの表示を切り替えるので内部変数として保持

		LinearLayout backLayout = new LinearLayout(this);
		backLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		backLayout.setPadding(NoahUtil.dpToPx(metrics, 5), 0, 0, 0);
		backLayout.addView(backButton);
		// Both halves take weight 1, so each gets half the footer width, and their gravities push
		// back left and close right.
		footerParent.addView(backLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));

		LinearLayout closeLayout = new LinearLayout(this);
		closeLayout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		closeLayout.setPadding(0, 0, NoahUtil.dpToPx(metrics, 5), 0);
		closeLayout.addView(closeButton);
		footerParent.addView(closeLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));

		// ローディングオーバーレイの部分
		// //////////////////////////////////////////////////
		FrameLayout root = null;
		{
			// 表示の一番後ろのフレームレイアウト
			root = new FrameLayout(this);
			root.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			root.setBackgroundColor(Color.WHITE);
			{
				LinearLayout outsideLayout = new LinearLayout(this);
				outsideLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				outsideLayout.setOrientation(LinearLayout.VERTICAL);
				root.addView(outsideLayout);
				// フレームレイアウトのベースにはWebviewとフッターを貼り付ける
				{
					// 表示
					outsideLayout.addView(webView);
					// フッター
					outsideLayout.addView(footerParent);
				}
			}
			// 読み込み中の表示
			{
				// The overlay is added to the FrameLayout after the content, so it draws on top
				// and its half-transparent gray covers the page while it loads.
				ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyle);
				LinearLayout overlayLayout = new LinearLayout(this);
				overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				// 0x7f alpha makes the gray roughly half transparent.
				int alpha = 0x7f;
				int gray = 200;
				overlayLayout.setBackgroundColor(Color.argb(alpha, gray, gray, gray));
				overlayLayout.setGravity(Gravity.CENTER);
				overlayLayout.setVisibility(View.INVISIBLE);
				overlayLayout.addView(progress);
				this.loadingOverlay = overlayLayout;
				root.addView(overlayLayout);
			}
		}

		setContentView(root);

		NoahUtil.log(false, "LOAD URL:" + this.targetUrl);
		this.webView.loadUrl(this.targetUrl);

		// 必要な場合は通知ダイアログを表示する
		if (NoahStatus.getInstance().shouldShowNotice()) {
			// showDialog(0) leads the framework to call onCreateDialog with id 0.
			showDialog(0);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 0 builds a dialog; any other id returns null.
		switch (id) {
		case 0:
			final NoahResource resource = NoahResource.getInstance(this);
			final NoahOfferActivity activity = this;
			TextView text = new TextView(this);
			text.setText(resource.getString(100));
			text.setTextColor(Color.WHITE);
			ScrollView scroll = new ScrollView(this);
			scroll.setPadding(10, 0, 10, 0);
			scroll.addView(text);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(resource.getString(3));
			builder.setView(scroll);
			// With no cancel, the user must press one of the two buttons, so a result is always
			// submitted.
			builder.setCancelable(false); // バックボタンを無効に
			// 選択結果を渡して画面を閉じる
			builder.setNegativeButton(resource.getString(7), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// A declined notice records 0, returns 903 to the caller and closes the offer
					// screen.
					activity.submitNoticeResult(0);
					activity.setResult(903);
					activity.finish();
				}
			});
			// 選択結果を渡して表示を続ける
			builder.setPositiveButton(resource.getString(6), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					activity.submitNoticeResult(1);
				}
			});
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back walks the WebView history first and only leaves the activity when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		// If it isn't the Back key or there is no web page history,
		// bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Webviewの一時停止
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// WebView.onPause and onResume exist only from API 11, so older devices skip them.
			this.webView.onPause();
		}
	}

	/**
	 * Webviewを元に戻す
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.webView.onResume();
		}
		// resumeTimers resumes JavaScript timers for every WebView in the process, not just this
		// one.
		this.webView.resumeTimers();
	}

	/**
	 * Exposed to page scripts under the name "android" from API 17 on. The class declares no members.
	 */
	final class JsBridge {
		private JsBridge() {
		}
	}

	/**
	 * Keeps the timeout timer for the current load and owns the loading overlay and back button
	 * updates while pages load.
	 */
	final class OfferWebViewClient extends WebViewClient {
		/**
		 * Non-null while a load is being timed. Because onPageStarted only arms a timer when this
		 * is null, redirects within one load share a single 30-second timer.
		 */
		private Timer loadTimer = null;

		private OfferWebViewClient() {
		}

		/**
		 * 読み込みタイムアウト用タイマーをキャンセル
		 */
		final void cancelTimer() {
			// This is idempotent, so the finish, error and timeout paths can all call it without
			// checking first.
			if (this.loadTimer != null) {
				this.loadTimer.cancel();
				this.loadTimer = null;
			}
		}

		/**
		 * エラーページを表示する。
		 */
		private void showErrorPage() {
			// The timer is cancelled first so the timeout can't fire later and reload the error
			// page over a new load.
			cancelTimer();
			NoahOfferActivity.this.loadingOverlay.setVisibility(View.INVISIBLE);
			// With the asset base URL, the error HTML can refer to files under the app's assets
			// folder by relative paths.
			NoahOfferActivity.this.webView.loadDataWithBaseURL("file:///android_asset/", NoahResource.getInstance(
					NoahOfferActivity.this).getString(101), "text/html", "utf-8", null);
		}

		/**
		 * WebViewがURLを読み込む前に呼び出される。独自に処理したURLならtrueを返す
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			NoahUtil.log(false, "WebView.shouldOverrideUrlLoading:" + url);
			return handleUrl(url);
		}

		/**
		 * 読み込みが開始されたとき。タイマーを開始し、ローディングオーバーレイを表示させる
		 */
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			{
				if (this.loadTimer == null) {
					NoahOfferActivity.this.loadingOverlay.setVisibility(View.VISIBLE);
					// 画面を表示してから30秒経過しても読み込みが終了していない。
					// エラーページを表示するようにする
					this.loadTimer = new Timer(true);
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							// TimerTask runs on the timer's daemon thread, so the view changes are
							// posted to the UI thread. The timer is not cleared here, so the next
							// page start arms no new timer until onPageFinished or cancelTimer
							// clears it.
							NoahOfferActivity.this.runOnUiThread(new TimeoutRetryTask(NoahOfferActivity.this));
						}
					};
					// 30 * 1000 ms gives a 30-second limit from the first page start of a load.
					this.loadTimer.schedule(task, 30 * 1000);
				}
			}
		}

		/**
		 * 読み込みが完了したとき
		 */
		@Override
		public final void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Only a finish that ends a timed load updates the UI, so a finish with no timer
			// running changes nothing.
			if (this.loadTimer != null) {
				// タイマーを解放し、読み込み中表示を解除させる
				cancelTimer();
				NoahOfferActivity.this.loadingOverlay.setVisibility(View.INVISIBLE);

				/** 最上部にスクロールさせる */
				if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					// On API 15 only, and when there is forward history, scrolling to the top is
					// posted to run after the current callback returns.
					if (NoahOfferActivity.this.webView.canGoForward()) {
						Handler handler = new Handler();
						handler.post(new Runnable() {
							@Override
							public void run() {
								NoahOfferActivity.this.webView.scrollTo(0, 0);
							}
						});
					}
				}

				// 戻るボタンが有効なら表示、無効なら非表示にする
				if (NoahOfferActivity.this.webView.canGoBack()) {
					NoahOfferActivity.this.backButton.setVisibility(View.VISIBLE);
				} else {
					NoahOfferActivity.this.backButton.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * 読み込みエラーのときに呼び出される
		 */
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			showErrorPage();
		}

		/**
		 * SSLエラーのときに呼び出される
		 */
		@SuppressLint("NewApi")
		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The base WebViewClient cancels the request on an SSL error, so the page is never
			// shown; the error page then replaces it.
			super.onReceivedSslError(view, handler, error);
			showErrorPage();
		}

	}
}
