/*
 * Each call to show inflates a new bar into the activity's content view and adds it on top, so
 * several calls stack several bars. A bar leaves on a button click, or after AUTO_HIDE_DELAY when
 * autoHide is set, whichever comes first.
 */
package com.fenvelia.Other;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvelia.R;

/**
 * Toast-like bar over the bottom of the activity's content, with a message and one button.
 */
public class MessageBar {

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	/**
	 * In milliseconds.
	 */
	private static final int AUTO_HIDE_DELAY = 3000;

	private final Activity activity;
	private final boolean autoHide;

	/**
	 * @param autoHide also hide by itself after a few seconds, as a toast does
	 */
	public MessageBar(Activity activity, boolean autoHide) {
		this.activity = activity;
		this.autoHide = autoHide;
	}

	/**
	 * An icon of -1 means none. A click hides the bar, then calls the listener when there is one.
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		final View bar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
		TextView text = (TextView) bar.findViewById(R.id.mbMessage);
		text.setText(message);
		if (icon != -1) {
			text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		}
		TextView mButton = (TextView) bar.findViewById(R.id.mbButton);
		mButton.setText(button);
		mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removed before the listener runs, so a listener that shows another bar is not
				// affected by this one.
				content.removeView(bar);
				if (listener != null) {
					listener.onMessageClick();
				}
			}
		});
		content.addView(bar);
		if (autoHide) {
			// Removing a view that a click has already removed does nothing, so the timer needs no
			// cancel.
			bar.postDelayed(new Runnable() {
				@Override
				public void run() {
					content.removeView(bar);
				}
			}, AUTO_HIDE_DELAY);
		}
	}
}
