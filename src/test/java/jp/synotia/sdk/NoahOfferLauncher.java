/*
 * Opens the offer activity once under Robolectric from command-line system properties and prints
 * what a user first sees: the loaded URL, the requested orientation and, if the consent notice is
 * showing, its title, text and button labels. It asserts nothing, so it fails only if setup
 * throws.
 */
package jp.synotia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the offer screen as Android would, with Robolectric as the host:
 * mvn test -Dtest=NoahOfferLauncher -Durl=... [-Duid=...] [-DuserAgent=...] [-Dorientation=0..5]
 */
@RunWith(RobolectricTestRunner.class)
public class NoahOfferLauncher {
	@Test
	public void start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoahOfferActivity.class)
				.putExtra(NoahOfferActivity.KEY_URL, System.getProperty("url"))
				.putExtra(NoahOfferActivity.KEY_UID, System.getProperty("uid"))
				.putExtra(NoahOfferActivity.KEY_USER_AGENT, System.getProperty("userAgent"))
				.putExtra(NoahOfferActivity.KEY_ORIENTATION, Integer.getInteger("orientation", -1));
		NoahOfferActivity activity = Robolectric.buildActivity(NoahOfferActivity.class, intent).setup().get();
		System.out.println("loaded URL: " + shadowOf(activity.webView).getLastLoadedUrl());
		System.out.println("requested orientation: " + activity.getRequestedOrientation());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog is null when the activity showed no dialog, so this check avoids a
		// NullPointerException.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("notice: " + shadowOf(dialog).getTitle());
			// The body text is read as the first child of the dialog's scrolling view, the same
			// layout the tests check.
			System.out.println(((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText());
			System.out.println("buttons: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " / "
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		}
	}
}
