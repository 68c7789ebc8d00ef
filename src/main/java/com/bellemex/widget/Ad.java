/*
 * Base view for an ad: a RelativeLayout that keeps the html taken from an ad response and a
 * Timer/TimerTask pair. Subclasses create the timer pair in startTimer, and stopTimer cancels and
 * clears both. The onNoAd and onLoad callbacks are always posted through a main-looper handler, so
 * code on any thread can trigger them and they still run on the UI thread.
 */
package com.bellemex.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base view of an ad: holds the ad's html and the timer that drives the ad's rotation.
 */
public abstract class Ad extends RelativeLayout {
	/**
	 * Bound to the main looper rather than to the constructing thread's looper.
	 */
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected String html = null;
	protected Timer timer = null;
	protected TimerTask timerTask = null;
	protected boolean transparent = false;

	public Ad(Context context, AttributeSet attrs, Map<String, String> dictionary) {
		super(context, attrs);
		// Only the exact value "true" turns transparency on; a missing key or any other text
		// leaves it off.
		transparent = "true".equals(dictionary.get("transparent"));
	}

	public Ad(Context context, Map<String, String> dictionary) {
		this(context, null, dictionary);
	}

	/**
	 * Takes the ad's html from the response's code; null when it has none.
	 */
	protected void handle(JSONObject adResponse) throws JSONException {
		// isNull is true both when "code" is absent and when it is JSON null, so html becomes null
		// in either case.
		html = adResponse.isNull("code") ? null : adResponse.getString("code");
	}

	/**
	 * Fields are nulled after cancelling, so repeated calls do nothing and a later startTimer
	 * begins from a clean state.
	 */
	public void stopTimer() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	protected abstract void startTimer(int showTime);

	protected abstract void onExecuteTimerTask();

	public abstract void onNoAd();

	public abstract void onLoad();

	protected final void runOnNoAdOnUIThread() {
		handler.post(new Runnable() {
			public void run() {
				onNoAd();
			}
		});
	}

	protected final void runOnLoadOnUIThread(BellemexWebView webView) {
		handler.post(new Runnable() {
			public void run() {
				onLoad();
			}
		});
	}
}
