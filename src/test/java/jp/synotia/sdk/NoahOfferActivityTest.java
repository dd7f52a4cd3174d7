/*
 * Drives the offer activity under Robolectric and checks its window and web view settings, footer
 * images and sizes for each orientation, the consent dialog, link routing, loading and error
 * states, back navigation and lifecycle forwarding. Each test builds the activity from the same
 * intent through build or open. The helpers reach views through fixed child positions around the
 * web view, so a change in layout order breaks them first. WebViewClient callbacks are called by
 * hand on the client the shadow recorded, not through real page loads. Consent lives in a
 * process-wide singleton, so noticeConsent depends on the order of its own steps.
 */
package jp.synotia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvotor.comixzone.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoahOfferActivityTest {
	/**
	 * Every test expects this as the first loaded URL and also passes it to the client callbacks.
	 */
	private static final String URL = "https://offers.example/wall?app=1";

	/**
	 * Passing null leaves the orientation extra out entirely, which lets the orientation test
	 * check the default; uid and user agent are fixed.
	 */
	private static ActivityController<NoahOfferActivity> build(Integer orientation) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahOfferActivity.class)
				.putExtra(NoahOfferActivity.KEY_URL, URL).putExtra(NoahOfferActivity.KEY_UID, "user-1")
				.putExtra(NoahOfferActivity.KEY_USER_AGENT, "agent/1.0");
		if (orientation != null) {
			intent.putExtra(NoahOfferActivity.KEY_ORIENTATION, orientation.intValue());
		}
		return Robolectric.buildActivity(NoahOfferActivity.class, intent);
	}

	/**
	 * setup runs create, start, post-create, resume and visible, so the activity is fully shown;
	 * use build when a test must stop earlier, as the pause test does.
	 */
	private static NoahOfferActivity open(Integer orientation) {
		return build(orientation).setup().get();
	}

	/**
	 * Takes the second child of the web view's parent as the footer, so this relies on the footer
	 * coming directly after the web view.
	 */
	private static ViewGroup footer(NoahOfferActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.webView.getParent()).getChildAt(1);
	}

	/** 0 is the back button, 1 the close button. */
	private static Button footerButton(NoahOfferActivity activity, int index) {
		// Each button is the first child of its own wrapper inside the footer.
		return (Button) ((ViewGroup) footer(activity).getChildAt(index)).getChildAt(0);
	}

	private static WebViewClient client(NoahOfferActivity activity) {
		// The shadow records the client the activity installed, so tests can call its callbacks
		// directly.
		return shadowOf(activity.webView).getWebViewClient();
	}

	private static void flushBackground() throws Exception {
		// The executor has one thread, so waiting on an empty task returns only after every task
		// queued before it has run.
		NoahExecutor.getExecutor().submit(() -> { }).get();
	}

	private static void pressBack(NoahOfferActivity activity) {
		// Both phases are sent so handling tied to either one fires, and idling the main looper
		// then runs anything posted in response.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensOfferPage() {
		NoahOfferActivity activity = open(0);

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		ShadowWebView web = shadowOf(activity.webView);
		assertEquals(URL, web.getLastLoadedUrl());
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		assertNotNull(web.getJavascriptInterface("android"));
		// A fresh page has no history, so only the close button is shown.
		assertEquals(View.INVISIBLE, footerButton(activity, 0).getVisibility());
		assertEquals(View.VISIBLE, footerButton(activity, 1).getVisibility());
		assertEquals(View.INVISIBLE, activity.loadingOverlay.getVisibility());

		// Below API 17 the bridge would let page scripts run any Java code, so it is not exposed there.
		int sdk = Build.VERSION.SDK_INT;
		// An older SDK_INT makes the second activity take the pre-17 path; the finally block
		// restores the real value because this static field is shared with later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN);
		try {
			assertNull(shadowOf(open(0).webView).getJavascriptInterface("android"));
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	private static Bitmap bitmapOf(Drawable drawable) {
		// Throws ClassCastException if the drawable is not a BitmapDrawable, which fails the test.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private static void assertImage(int id, Drawable drawable) {
		// sameAs compares size, configuration and pixels, so the drawable must hold exactly the
		// image decoded from id.png.
		assertTrue("image " + id, NoahResource.getBitmap(id).sameAs(bitmapOf(drawable)));
	}

	/**
	 * An empty state array selects the normal image and the pressed state selects the other one;
	 * sizes are in pixels, checked at the xhdpi density set on the test that calls this.
	 */
	private static void assertButton(Button button, int normal, int pressed, int height) {
		StateListDrawable states = (StateListDrawable) button.getBackground();
		states.setState(new int[0]);
		assertImage(normal, states.getCurrent());
		states.setState(new int[] { android.R.attr.state_pressed });
		assertImage(pressed, states.getCurrent());
		assertEquals(140, button.getMinWidth());
		assertEquals(height, button.getMinHeight());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void orientationPicksFooterImagesAndSizes() {
		// Orientation 3 gives reverse landscape, footer asset 4 and 56 px buttons using assets 6/7
		// and 10/11; with no extra the screen follows the sensor and uses assets 5, 8/9 and 12/13
		// at 70 px.
		NoahOfferActivity landscape = open(3);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, landscape.getRequestedOrientation());
		assertImage(4, footer(landscape).getBackground());
		assertButton(footerButton(landscape, 0), 6, 7, 56);
		assertButton(footerButton(landscape, 1), 10, 11, 56);

		NoahOfferActivity other = open(null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, other.getRequestedOrientation());
		assertImage(5, footer(other).getBackground());
		assertButton(footerButton(other, 0), 8, 9, 70);
		assertButton(footerButton(other, 1), 12, 13, 70);
	}

	@Test
	public void noticeConsent() throws Exception {
		// getInstance returns the single shared instance, so these are the strings the activity
		// shows.
		NoahResource texts = NoahResource.getInstance(RuntimeEnvironment.getApplication());
		NoahOfferActivity declined = open(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// As it is not cancelable, back or an outside tap cannot skip the choice.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(texts.getString(3), shadowOf(dialog).getTitle());
		TextView text = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(texts.getString(100), text.getText().toString());
		assertEquals(Color.WHITE, text.getCurrentTextColor());
		assertEquals(texts.getString(6), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(texts.getString(7), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs the click's posted UI work, then flushBackground waits for anything queued
		// on the background executor, where the consent result is written, before the results are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		flushBackground();
		// Declining ends the activity with result code 903 and stores no agreement, so the notice
		// is still due.
		assertEquals(903, shadowOf(declined).getResultCode());
		assertTrue(declined.isFinishing());
		assertTrue(NoahStatus.getInstance().shouldShowNotice());

		// Accepting must come after declining, because once 1 is stored, later openings in this
		// process show no dialog.
		NoahOfferActivity accepted = open(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		flushBackground();
		assertFalse(accepted.isFinishing());
		assertFalse(NoahStatus.getInstance().shouldShowNotice());

		// The count of shown dialogs stays the same across a third opening, which proves no new
		// notice appears once consent is stored.
		int shown = ShadowDialog.getShownDialogs().size();
		open(0);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static void assertHandedOn(NoahOfferActivity activity, String url, String action, String data) {
		// true means the web view does not load the URL itself; getNextStartedActivity also takes
		// the started intent off the queue.
		assertTrue(url, client(activity).shouldOverrideUrlLoading(activity.webView, url));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	@Test
	public void linksGoToOtherAppsOrTheWebView() {
		NoahOfferActivity activity = open(0);
		// The url parameter is percent-decoded, so %3A%2F%2F becomes :// and %3F and %3D become ?
		// and = in the opened address.
		assertHandedOn(activity, "open-browser:?url=https%3A%2F%2Fshop.example%2Fa%3Fb%3D1", Intent.ACTION_VIEW,
				"https://shop.example/a?b=1");
		// Store links in the market scheme and in both web forms are handed on unchanged.
		String market = "market://details?id=com.example.game";
		assertHandedOn(activity, market, Intent.ACTION_VIEW, market);
		String oldMarket = "http://market.android.com/details?id=com.example.game";
		assertHandedOn(activity, oldMarket, Intent.ACTION_VIEW, oldMarket);
		String play = "https://play.google.com/store/apps/details?id=com.example.game";
		assertHandedOn(activity, play, Intent.ACTION_VIEW, play);
		// Mail links use SENDTO rather than VIEW.
		assertHandedOn(activity, "mailto:help@offers.example", Intent.ACTION_SENDTO, "mailto:help@offers.example");

		ShadowActivity shadow = shadowOf(activity);
		// An open-browser link with an empty url is not handled, so the web view keeps it, and a
		// warning naming the link is logged under the SDK tag.
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "open-browser:?url="));
		assertTrue(ShadowLog.getLogsForTag("jp.synotia.sdk").stream()
				.anyMatch(log -> log.type == Log.WARN && log.msg.equals("invalid linkUrl: open-browser:?url=")));
		// Ordinary pages stay in the web view; every earlier started intent was already taken off
		// the queue, so null here shows the last two links started nothing.
		assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, "https://offers.example/next"));
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void loadingStateFollowsPageLoads() {
		NoahOfferActivity activity = open(0);
		WebViewClient client = client(activity);
		Button back = footerButton(activity, 0);

		// Starting a load shows the overlay and finishing hides it; the back button follows
		// canGoBack as read when a load finishes.
		client.onPageStarted(activity.webView, URL, null);
		assertEquals(View.VISIBLE, activity.loadingOverlay.getVisibility());
		client.onPageFinished(activity.webView, URL);
		assertEquals(View.INVISIBLE, activity.loadingOverlay.getVisibility());
		assertEquals(View.INVISIBLE, back.getVisibility());

		shadowOf(activity.webView).setCanGoBack(true);
		// A new start is needed before this finish, since the last step shows that a finish on its
		// own does not update the button.
		client.onPageStarted(activity.webView, URL, null);
		client.onPageFinished(activity.webView, URL);
		assertEquals(View.VISIBLE, back.getVisibility());

		// A finish with no start of its own changes nothing.
		shadowOf(activity.webView).setCanGoBack(false);
		client.onPageFinished(activity.webView, URL);
		assertEquals(View.VISIBLE, back.getVisibility());
	}

	private static void assertErrorPage(NoahOfferActivity activity) {
		assertEquals(View.INVISIBLE, activity.loadingOverlay.getVisibility());
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.webView).getLastLoadDataWithBaseURL();
		// The error HTML is loaded from a string with the app's assets folder as its base, so
		// relative references in it resolve there.
		assertEquals("file:///android_asset/", page.baseUrl);
		assertEquals(NoahResource.getInstance(activity).getString(101), page.data);
	}

	@Test
	public void errorsAndTimeoutShowErrorPage() {
		NoahOfferActivity failed = open(0);
		client(failed).onPageStarted(failed.webView, URL, null);
		// A host lookup failure during a started load hides the overlay and replaces the page with
		// the error text.
		client(failed).onReceivedError(failed.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", URL);
		assertErrorPage(failed);

		NoahOfferActivity slow = open(0);
		client(slow).onPageStarted(slow.webView, URL, null);
		// Running the timeout task directly, instead of waiting for it, must lead to the same
		// error page as a network error.
		new TimeoutRetryTask(slow).run();
		assertErrorPage(slow);
	}

	@Test
	public void navigationAndClosing() {
		NoahOfferActivity activity = open(0);
		ShadowWebView web = shadowOf(activity.webView);
		web.setCanGoBack(true);
		// With history, the footer back button and the back key each go back one page, and the
		// activity stays open.
		footerButton(activity, 0).performClick();
		assertEquals(1, web.getGoBackInvocations());
		pressBack(activity);
		assertEquals(2, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		web.setCanGoBack(false);
		// Without history, the back key closes the activity instead.
		pressBack(activity);
		assertTrue(activity.isFinishing());

		NoahOfferActivity closed = open(0);
		footerButton(closed, 1).performClick();
		assertTrue(closed.isFinishing());
		// Closing also loads about:blank into the web view.
		assertEquals("about:blank", shadowOf(closed.webView).getLastLoadedUrl());
	}

	@Test
	public void pauseAndResumeReachTheWebView() {
		// The controller stops after start, so the test can check that the web view's onResume is
		// called only when the activity resumes.
		ActivityController<NoahOfferActivity> controller = build(0).create().start();
		ShadowWebView web = shadowOf(controller.get().webView);
		assertFalse(web.wasOnResumeCalled());
		controller.resume();
		assertTrue(web.wasOnResumeCalled());
		controller.pause();
		assertTrue(web.wasOnPauseCalled());
	}

	@Test
	public void packagedManifestDeclaresPermission() throws Exception {
		// Looks up the permission named by the generated Manifest class and checks that the app
		// package declares it, so the manifest used by the tests must carry it.
		assertEquals("com.calvotor.comixzone", RuntimeEnvironment.getApplication().getPackageManager()
				.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).packageName);
	}
}
