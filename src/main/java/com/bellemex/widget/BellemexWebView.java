/*
 * A WebView set up to show ad markup: it has a transparent background, no scrollbars, JavaScript
 * on and zoom off. Callers store per-ad state on it and read it back, such as the ad id, sid URI,
 * animations, preroll URIs, close delay, sizes and scale; the view itself reads only the cancelled
 * flag and the two listeners. Link taps are handed to other apps and reported to the
 * AdClickListener. Page progress reaching 100 fires the OnUrlLoadedListener at most once per load,
 * and resetOnLoad must be called before the next load so it can fire again.
 */
package com.bellemex.widget;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.velmetec.apptronic.ui.LiquidAd;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

public class BellemexWebView extends WebView {
	private OnUrlLoadedListener onUrlLoadedListener;
	private String currentAdId = null;
	private URI sidUri = null;
	private AdClickListener adClickListener = null;
	private Animation inAnimation = null;
	private Animation outAnimation = null;
	/**
	 * The getter returns this same list rather than a copy, so callers share it; clearPrerollURIs
	 * empties it between ads.
	 */
	private List<LiquidAd.PrerollURI> prerollURIList = new LinkedList<LiquidAd.PrerollURI>();
	private int closedelay = 0;
	private int expandHeight = 0;
	private int height = 0;
	private int maxHeight = 0;
	private int width = 0;
	private BellemexWebChromeClient bellemexWebChromeClient;
	private double resizeTopLimitFactor = 0.0;
	/**
	 * Starts at 1 rather than 0.
	 */
	private int scale = 1;
	/**
	 * Read by the chrome client: when true, the load listener is skipped but the load still counts
	 * as triggered.
	 */
	private boolean cancelled = false;

	public interface OnUrlLoadedListener {
		public void onUrlLoaded();
	}

	public interface AdClickListener {
		public void onAdClicked();
	}

	public BellemexWebView(Context context) {
		super(context);
		onCreate(context);
	}

	public BellemexWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context);
	}

	public BellemexWebView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		onCreate(context);
	}

	/**
	 * Every constructor calls this after super, so all three creation paths set up the view the
	 * same way. Both clients are installed here, and the chrome client is kept in a field so
	 * resetOnLoad can reach it.
	 */
	protected void onCreate(Context context) {		
		setId(0);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setBackgroundColor(Color.TRANSPARENT);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setSupportZoom(false);
		getSettings().setUseWideViewPort(false);
		setWebViewClient(new BellemexWebViewClient());
		bellemexWebChromeClient = new BellemexWebChromeClient();
		setWebChromeClient(bellemexWebChromeClient);
	}

	public void setOnUrlLoadedListener(OnUrlLoadedListener onUrlLoadedListener) {
		this.onUrlLoadedListener = onUrlLoadedListener;
	}

	public void setAdClickListener(AdClickListener adClickListener) {
		this.adClickListener = adClickListener;
	}

	/**
	 * Without this call, triggered stays true after the first completed load, and no later load
	 * would ever fire onUrlLoaded.
	 */
	public void resetOnLoad() {
		bellemexWebChromeClient.resetTriggered();
	}

	public Animation getInAnimation() {
		return inAnimation;
	}

	public void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	public Animation getOutAnimation() {
		return outAnimation;
	}

	public void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}

	public String getCurrentAdId() {
		return currentAdId;
	}

	public void setCurrentAdId(String currentAdId) {
		this.currentAdId = currentAdId;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public List<LiquidAd.PrerollURI> getPrerollURIList() {
		return prerollURIList;
	}

	public void addPrerollURI(LiquidAd.PrerollURI prerollURI) {
		prerollURIList.add(prerollURI);
	}

	public void clearPrerollURIs() {
		prerollURIList.clear();
	}

	public int getClosedelay() {
		return closedelay;
	}

	public void setClosedelay(int closedelay) {
		this.closedelay = closedelay;
	}

	public URI getSidUri() {
		return sidUri;
	}

	public void setSidUri(URI sidUri) {
		this.sidUri = sidUri;
	}
	
	public int getExpandHeight() {
		return expandHeight;
	}

	public void setExpandHeight(int expandHeight) {
		this.expandHeight = expandHeight;
	}

	public int getAdHeight() {
		return height;
	}

	public void setAdHeight(int height) {
		this.height = height;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	public int getAdWidth() {
		return width;
	}

	public void setAdWidth(int width) {
		this.width = width;
	}
	
	public double getResizeTopLimitFactor() {
		return resizeTopLimitFactor;
	}

	public void setResizeTopLimitFactor(double resizeTopLimitFactor) {
		this.resizeTopLimitFactor = resizeTopLimitFactor;
	}

	public int getAdScale() {
		return scale;
	}

	public void setAdScale(int scale) {
		this.scale = scale;
	}

	/*
	 * WebViewClient that opens the default web browser on a clicked link.
	 */
	private class BellemexWebViewClient extends WebViewClient {		 
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			 
			// Every navigation is handed to ACTION_VIEW, and returning true keeps this view from
			// loading it. A URL no app can handle opens nothing and counts no click.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) {
				return true;
			}
			
			if (adClickListener != null)
				adClickListener.onAdClicked();
			
			return true;
		}
	}

	/*
	 * WebChromeClient that triggers the onUrlLoadedListener if progress is 100%
	 * (Ensures that the ad was loaded and will be shown properly).
	 */
	private class BellemexWebChromeClient extends WebChromeClient {

		/**
		 * Guards against repeated progress callbacks at 100 firing the listener more than once per
		 * load.
		 */
		private boolean triggered = false;
		 

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Example: progress reports of 40, 100 and 100 fire the listener once, on the first
			// 100. If no listener is set when progress reaches 100, triggered stays false, so a
			// listener set later can still fire on a later report of 100 or more.
			if (!triggered && newProgress >= 100 && onUrlLoadedListener != null) {
				if (!cancelled)
					onUrlLoadedListener.onUrlLoaded();

				// Set even when cancelled, so clearing the cancelled flag later does not fire the
				// listener for a load that has already finished.
				triggered = true;
			}
			super.onProgressChanged(view, newProgress);
		}

		public void resetTriggered() {
			triggered = false;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Each dialog path answers the callback with retain set to false, so the choice is not
			// kept and the origin is asked again next time. Dismissing the dialog without pressing
			// a button counts as a denial.
			new AlertDialog.Builder(getContext())
				.setMessage("Allow " + origin + " to access your location?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, true, false);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						callback.invoke(origin, false, false);
					}
				})
				.show();
		}
	}
}
