/*
 * Shows a push message as a modal dialog over an otherwise blank activity, taking its text, title,
 * button labels, icon and launch target from the starting intent. onCreate fills the fields,
 * builds the dialog and passes it to showPushNotificationAlert, which adds the buttons and shows
 * it. The click listeners read the same fields later, when the user taps. A launch target starting
 * with "http" is opened as a web link; any other value is treated as a package whose launch intent
 * is started.
 */
package com.jalrolio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class JalrolioPushAlertActivity extends Activity {
	private static final String TAG = "JalrolioGCM-PushAlertActivity";

	private String message = null;
	private String titleText = null;
	private String closeButtonText = null;
	private String viewButtonText = null;
	private String launchPkgName = null;
	private String pushNotificationMessage = null;
	/**
	 * A resource id of 0 means no icon extra was passed, since 0 is the default given to
	 * getIntExtra.
	 */
	private int dialogIcon = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty view is set as the content so nothing is drawn behind the dialog.
		View v = new View(this);
		setContentView(v);

		Intent intent = getIntent();
		this.message = intent
				.getStringExtra(JalrolioConstants.EXTRA_ALERT_MESSAGE_TEXT);
		this.viewButtonText = intent
				.getStringExtra(JalrolioConstants.EXTRA_ALERT_VIEW_BUTTON_TEXT);
		this.launchPkgName = intent
				.getStringExtra(JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME);
		// Without a launch target the app itself is launched, as for a push without a link.
		if (launchPkgName == null) {
			launchPkgName = getPackageName();
		}
		this.titleText = intent
				.getStringExtra(JalrolioConstants.EXTRA_ALERT_TITLE_TEXT);
		this.closeButtonText = intent
				.getStringExtra(JalrolioConstants.EXTRA_ALERT_CLOSE_BUTTON_TEXT);
		this.dialogIcon = intent
				.getIntExtra(JalrolioConstants.EXTRA_ALERT_DIALOG_ICON, 0);

		// With no message extra, no dialog is built.
		if (message != null) {

			// The "http" prefix also matches "https" links.
			if (launchPkgName.startsWith("http")) {
				pushNotificationMessage = message + " " + viewButtonText + " "
						+ launchPkgName;
			} else {
				pushNotificationMessage = message;
			}
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				// With an icon the default title is used; without one, a styled TextView stands in
				// as the title.
				if (dialogIcon != 0) {
					builder.setTitle(titleText);
					builder.setIcon(dialogIcon);
				} else {
					TextView titleTextView = new TextView(this);
					titleTextView.setText(titleText);
					titleTextView.setBackgroundColor(Color.DKGRAY);
					titleTextView.setPadding(10, 10, 10, 10);
					titleTextView.setGravity(Gravity.CENTER);
					titleTextView.setTextColor(Color.WHITE);
					titleTextView.setTextSize(20);
					builder.setCustomTitle(titleTextView);
				}

				TextView messageTextView = new TextView(this);
				messageTextView.setText(message);
				messageTextView.setBackgroundColor(Color.DKGRAY);
				messageTextView.setPadding(10, 10, 10, 10);
				messageTextView.setGravity(Gravity.CENTER);
				messageTextView.setTextColor(Color.WHITE);
				messageTextView.setTextSize(20);
				builder.setView(messageTextView);

				AlertDialog alertDialog = builder.create();
				// A non-cancelable dialog ignores the back key and outside touches, so it closes
				// only through a button or the failure path below.
				alertDialog.setCancelable(false);
				showPushNotificationAlert(alertDialog);
			} catch (Exception e) {
				// Without a dialog the activity would stay open as a blank screen.
				Log.e(TAG, "Jalrolio_GCM: Unable to show the push alert", e);
				finish();
			}
		}

	}

	private void showPushNotificationAlert(AlertDialog dialog) {

		// The view button is added only when a label was passed; otherwise the dialog offers just
		// the close button.
		if (viewButtonText != null) {

			// The view action sits in the negative slot and close in the positive slot.
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, viewButtonText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

							// Both buttons clear the push's notification.
							mNotificationManager.cancel(JalrolioGCMIntentService.NOTIFICATION_ID);

							Intent launchIntent;
							if (launchPkgName.startsWith("http")) {
								launchIntent = new Intent(Intent.ACTION_VIEW);
								launchIntent
										.setData(Uri.parse(launchPkgName));
							} else {
								launchIntent = getPackageManager()
										.getLaunchIntentForPackage(
												launchPkgName);
								// The extra's key is the package name plus
								// ".launchFromNotification", so the launched app can tell it was
								// opened from this alert.
								launchIntent.putExtra(launchPkgName + ".launchFromNotification", true);
								// These flags bring an existing instance of the target activity
								// forward instead of stacking a new copy.
								launchIntent
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP
												| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							}

							// The response is reported before the target is launched and the
							// activity finishes.
							Jalrolio.sendPushResponseToServer();
							dialog.cancel();
							startActivity(launchIntent);
							finish();
						}
					});

		}

		dialog.setButton(AlertDialog.BUTTON_POSITIVE, closeButtonText,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.cancel(JalrolioGCMIntentService.NOTIFICATION_ID);
						dialog.cancel();
						finish();
					}
				});

		dialog.show();
	}

}
