package com.velmetec.apptronic;

import android.app.Activity;
import android.view.View;

/**
 * State of the app's screen that the ad code changes: the ad loading indicator.
 */
public class UiState {
	private Activity activity;
	private View adLoadingIndicator;

	public UiState(Activity activity, View adLoadingIndicator) {
		this.activity = activity;
		this.adLoadingIndicator = adLoadingIndicator;
	}

	public void setAdLoading(final boolean adLoading) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				adLoadingIndicator.setVisibility(adLoading ? View.VISIBLE : View.GONE);
			}
		});
	}
}
