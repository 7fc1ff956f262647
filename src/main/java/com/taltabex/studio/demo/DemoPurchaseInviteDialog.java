/*
 * Shows a dimmed, title-less dialog that invites the user to buy one of two app editions and opens
 * the Play Store listing for the chosen one. Instances come only from Create. Callers then use
 * Show, Dismiss, IsVisible and SetOnDismissListener, while the same object handles clicks and
 * touches for the dialog's three buttons.
 */
package com.taltabex.studio.demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.taltabex.tuner.pro.R;

public class DemoPurchaseInviteDialog implements View.OnClickListener, View.OnTouchListener {
	private Dialog dialog = null;
	private Activity activity = null;

	public static final String TAG = "Purchase invite dialog";

	private DemoPurchaseInviteDialog(Activity parentActivity) {
		activity = parentActivity;
		dialog = new Dialog(parentActivity);
		dialog.setCanceledOnTouchOutside(false);
		// Window features must be requested before setContentView or the platform throws, so this
		// call has to stay ahead of the next line.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.demo_purchase_invite);

		dialog.findViewById(R.id.button_not_now).setOnClickListener(this);
		dialog.findViewById(R.id.button_get_studio).setOnClickListener(this);
		dialog.findViewById(R.id.button_get_studio_pro).setOnClickListener(this);

		// The touch listener only tints the button while it is pressed, and the click listener
		// above still receives the tap.
		dialog.findViewById(R.id.button_get_studio_pro).setOnTouchListener(this);
		dialog.findViewById(R.id.button_get_studio).setOnTouchListener(this);
		dialog.findViewById(R.id.button_not_now).setOnTouchListener(this);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Dims the activity behind the dialog to 80 percent, and the wrap-content width and height
		// keep the window the size of its layout.
		lp.dimAmount = 0.8f;

		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(lp);

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static DemoPurchaseInviteDialog Create(Activity parentActivity) {
		return new DemoPurchaseInviteDialog(parentActivity);
	}

	private void OpenPlayStore(boolean proVersion) {
		if (activity == null)
			return;

		String packageName = proVersion ? "com.taltabex.studio.pro" : "com.taltabex.studio";

		// open google play store
		try {
			// The market scheme is handled by the store app. If no activity handles it, the catch
			// retries with the web address, which a browser can open.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	public void Dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	public boolean IsVisible() {
		return dialog == null ? false : dialog.isShowing();
	}

	public void SetOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null)
			dialog.setOnDismissListener(listener);
	}

	public void Show() {
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_get_studio:
			OpenPlayStore(false);
			break;
		case R.id.button_get_studio_pro:
			OpenPlayStore(true);
			break;
		default:
			// Any other view with this listener, which here is only the not-now button, closes the
			// dialog. The two purchase buttons leave it open.
			dialog.dismiss();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			((ImageButton) v).setColorFilter(0xff1ad2cb);
			break;
		case MotionEvent.ACTION_UP:
			((ImageButton) v).setColorFilter(null);
			break;
		default:
			break;
		}
		// Returning false leaves the event unconsumed, so onClick still fires.
		return false;
	}
}
