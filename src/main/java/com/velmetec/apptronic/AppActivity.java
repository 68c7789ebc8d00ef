/*
 * Builds the player screen in code and reads the app settings from the manifest meta-data. It then
 * starts the stream faded and schedules the preroll ad once the ad view is attached. The activity
 * also serves the ad view as a host, providing a shared HttpContext with a cookie store, the
 * server and app ids, and database access for preroll files and pending ad events. It controls the
 * stream's volume and pause state and lays out the ad video surface. Stream player state is
 * guarded by the activity's own monitor through synchronized methods, while event sending is
 * serialized on logLock.
 */
package com.velmetec.apptronic;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.radio.jyvaeskylae.R;
import com.velmetec.apptronic.ui.LiquidAd;
import com.velmetec.apptronic.util.DBUtil;
import com.bellemex.util.AppHttpKeepAliveStrategy;
import com.bellemex.widget.AdManager;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The app's start: plays the radio stream with the ad view along the bottom of the screen and the
 * ad video surface over it.
 */
public class AppActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
	public static final String TAG = "AppActivity";
	/**
	 * Level set by fadeVolume; raiseVolume goes back to full volume, 1.0.
	 */
	private static final float FADED_VOLUME = 0.2f;

	/**
	 * Static and filled in onCreate, so it is null until the first activity has been created;
	 * sendLog puts it on every event request.
	 */
	public static String userAgent;

	private HttpContext httpContext;
	private DefaultHttpClient logClient;
	private DBUtil dbUtil;
	private UiState uiState;
	private Handler handler;

	private String server;
	private String appId;
	private String appnetId;

	private LiquidAd adView;
	private SurfaceView adSurface;
	private TextView adCounter;
	private Button adClose;

	private MediaPlayer streamPlayer;
	/**
	 * Set only by pauseStreaming and checked by onPrepared, so a stream that finishes preparing
	 * while paused does not start on its own.
	 */
	private boolean streamPaused = false;
	private boolean streamIsVideo = false;
	/**
	 * Remembered so that a player created later by startStreaming starts at the current level, not
	 * at full volume.
	 */
	private float volume = 1.0f;
	private Object logLock = new Object();

	/**
	 * A single instance, so removeCallbacks can cancel a close button still waiting on its delay.
	 */
	private Runnable showAdClose = new Runnable() {
		public void run() {
			adClose.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userAgent = WebSettings.getDefaultUserAgent(this);
		handler = new Handler();
		// One context for all ad requests, so cookies are kept between them
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		logClient = new DefaultHttpClient();
		logClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());
		// Event requests give up after 10 s when connecting and after 15 s without data.
		logClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		logClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
		dbUtil = new DBUtil(this);

		// Settings
		Map<String, String> settings = new HashMap<String, String>();
		try {
			// Each meta-data value is turned into text with String.valueOf, so a number 5 becomes
			// "5"; keys that are absent leave server, appId and appnetId null.
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null) {
				for (String key : metaData.keySet()) {
					settings.put(key, String.valueOf(metaData.get(key)));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "No settings", e);
		}
		server = settings.get("server");
		appId = settings.get("app_id");
		appnetId = settings.get("appnet_id");

		// Screen: the ad view along the bottom, the ad video surface with its counter and close
		// control over it, and the ad loading indicator
		RelativeLayout root = new RelativeLayout(this);
		adView = new LiquidAd(this, settings);
		adView.setId(R.id.AdView);
		root.addView(adView);

		adSurface = new SurfaceView(this);
		adSurface.setId(R.id.VideoView);
		adSurface.setVisibility(View.GONE);
		adSurface.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adView.click();
			}
		});
		// Starts full screen and centred; setAdVideoSize later replaces the width and height with
		// the video's fitted size.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(adSurface, lp);

		adCounter = new TextView(this);
		adCounter.setId(R.id.AdCounter);
		adCounter.setVisibility(View.GONE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		root.addView(adCounter, lp);

		adClose = new Button(this);
		adClose.setId(R.id.AdClose);
		adClose.setText("Close");
		adClose.setVisibility(View.GONE);
		adClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adView.closeMediaAd(true);
			}
		});
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		root.addView(adClose, lp);

		ProgressBar adLoading = new ProgressBar(this);
		adLoading.setId(R.id.WebBusyIndicator_ProgressBar);
		adLoading.setVisibility(View.GONE);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(adLoading, lp);
		uiState = new UiState(this, adLoading);
		setContentView(root);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// A zone is set up only when its sid is configured; URI.create throws
		// IllegalArgumentException on a malformed value.
		if (settings.get("button_sid") != null) {
			adView.setSid(URI.create(settings.get("button_sid")), LiquidAd.ZoneType.BUTTON, dm.widthPixels, dm.heightPixels);
		}
		if (settings.get("preroll_sid") != null) {
			adView.setSid(URI.create(settings.get("preroll_sid")), LiquidAd.ZoneType.PREROLL, dm.widthPixels, dm.heightPixels);
		}

		// The stream starts faded: the preroll comes first
		fadeVolume();
		startStreaming(settings.get("stream_url"));
		// Once the ad view is in the window: the preroll, then the preload of the next one, posted
		// after the preroll's request so that it waits for that preroll to end
		adView.post(new Runnable() {
			public void run() {
				adView.update(LiquidAd.ZoneType.PREROLL);
				handler.post(new Runnable() {
					public void run() {
						new Thread(new Runnable() {
							public void run() {
								adView.preloadPreroll();
							}
						}, "PrerollPreload").start();
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The player is released under the monitor, so no synchronized stream method can use it
		// after release.
		adView.release();
		synchronized (this) {
			if (streamPlayer != null) {
				streamPlayer.release();
				streamPlayer = null;
			}
		}
		super.onDestroy();
	}

	private synchronized void startStreaming(String streamUrl) {
		// With no URL streamPlayer stays null, and every stream method checks for null first.
		if (streamUrl == null) {
			return;
		}
		try {
			streamPlayer = new MediaPlayer();
			streamPlayer.setOnPreparedListener(this);
			streamPlayer.setOnVideoSizeChangedListener(this);
			streamPlayer.setVolume(volume, volume);
			streamPlayer.setDataSource(streamUrl);
			// prepareAsync returns at once; playback starts later in onPrepared.
			streamPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Can't play stream " + streamUrl, e);
			// On failure the field goes back to null, so the other methods treat the app as having
			// no stream.
			streamPlayer = null;
		}
	}

	public synchronized void onPrepared(MediaPlayer mp) {
		// The identity check ignores a callback from a player that is no longer the current one.
		if (mp == streamPlayer && !streamPaused) {
			mp.start();
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A size of 0x0 means audio only, which lets allowVideoAd accept video ads.
		streamIsVideo = width > 0 && height > 0;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public String getServer() {
		return server;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppnetId() {
		return appnetId;
	}

	public DBUtil getDBUtil() {
		return dbUtil;
	}

	public UiState getUiState() {
		return uiState;
	}

	public SurfaceHolder getAdSurface() {
		return adSurface.getHolder();
	}

	/**
	 * The downloaded preroll media of the given URL, or null when there is none or its file is
	 * gone.
	 */
	public File getPrerollFile(URI mediaUri) {
		Cursor cursor = dbUtil.getDb().rawQuery("SELECT FILE FROM prerolls WHERE URL = ?", new String[] { mediaUri.toString() });
		File file = null;
		if (cursor.moveToFirst()) {
			file = new File(cursor.getString(0));
		}
		cursor.close();
		// A recorded file that has since been deleted counts as not downloaded, and null is
		// returned.
		return file != null && file.exists() ? file : null;
	}

	public void addPrerollFile(URI mediaUri, File file) {
		// URL is the primary key, so a new download of the same URL replaces the stored path.
		dbUtil.getDb().execSQL("INSERT OR REPLACE INTO prerolls(URL, FILE) VALUES(?, ?)", new Object[] { mediaUri.toString(), file.getAbsolutePath() });
	}

	public synchronized void fadeVolume() {
		setVolume(FADED_VOLUME);
	}

	public synchronized void raiseVolume() {
		setVolume(1.0f);
	}

	/**
	 * Called only from the synchronized fadeVolume and raiseVolume, so the activity's monitor is
	 * always held here.
	 */
	private void setVolume(float volume) {
		this.volume = volume;
		if (streamPlayer != null) {
			streamPlayer.setVolume(volume, volume);
		}
	}

	public synchronized void pauseStreaming() {
		// A player that is not playing yet, such as one still preparing, is not marked paused, so
		// resumeStreaming then leaves it alone.
		if (streamPlayer != null && streamPlayer.isPlaying()) {
			streamPlayer.pause();
			streamPaused = true;
		}
	}

	public synchronized void resumeStreaming() {
		if (streamPlayer != null && streamPaused) {
			streamPlayer.start();
			streamPaused = false;
		}
	}

	/**
	 * Ad videos can't play over a video stream.
	 */
	public boolean allowVideoAd() {
		return !streamIsVideo;
	}

	/**
	 * Shows the ad video surface at the video's aspect within the screen, the counter, and the
	 * close control when the ad is closable, after closedelay seconds.
	 */
	public void setAdVideoSize(final int width, final int height, final boolean closable, final int closedelay) {
		runOnUiThread(new Runnable() {
			public void run() {
				DisplayMetrics dm = getResources().getDisplayMetrics();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) adSurface.getLayoutParams();
				lp.width = 0;
				lp.height = 0;
				if (width > 0 && height > 0) {
					lp.width = dm.widthPixels;
					// Fit by width first, then by height if the result is too tall. On 1080x1920
					// with a 640x360 video, the height is 1080*360/640 = 607. On 1920x1080 with a
					// 480x640 video, 1920*640/480 = 2560 exceeds 1080, so the height becomes 1080
					// and the width 1080*480/640 = 810. A zero width or height leaves the surface
					// at 0x0.
					lp.height = dm.widthPixels * height / width;
					if (lp.height > dm.heightPixels) {
						lp.height = dm.heightPixels;
						lp.width = dm.heightPixels * width / height;
					}
				}
				adSurface.setLayoutParams(lp);
				adSurface.setVisibility(View.VISIBLE);
				adCounter.setVisibility(View.VISIBLE);
				adClose.setVisibility(View.GONE);
				// The pending show is removed first, so each call restarts the close delay from
				// zero.
				handler.removeCallbacks(showAdClose);
				if (closable) {
					// The long multiplication keeps a large delay from overflowing int.
					handler.postDelayed(showAdClose, closedelay * 1000L);
				}
			}
		});
	}

	/**
	 * Shows the seconds left of the ad media.
	 */
	public void setAdProgress(final int secondsLeft) {
		runOnUiThread(new Runnable() {
			public void run() {
				adCounter.setText(String.valueOf(secondsLeft));
			}
		});
	}

	public void hideAdView() {
		runOnUiThread(new Runnable() {
			public void run() {
				// A close button still waiting on its delay must not appear once the ad is hidden.
				handler.removeCallbacks(showAdClose);
				adSurface.setVisibility(View.GONE);
				adCounter.setVisibility(View.GONE);
				adClose.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sends the stored ad events to the server, off the main thread. Events the server has
	 * answered are removed, the others stay for the next call.
	 */
	public void triggerLog() {
		new Thread(new Runnable() {
			public void run() {
				sendLog();
			}
		}, "AdLog").start();
	}

	private void sendLog() {
		// The "[uid]" placeholder in every event URL is replaced with the device uuid.
		String uid = AdManager.getInstance(this).getDic().getUuid();
		SQLiteDatabase db = dbUtil.getDb();
		// One sender at a time, so no event goes out twice
		synchronized (logLock) {
			Cursor cursor = db.rawQuery("SELECT rowid, EVENT_URL FROM adevents", null);
			while (cursor.moveToNext()) {
				String rowId = cursor.getString(0);
				try {
					HttpGet get = new HttpGet(cursor.getString(1).replace("[uid]", uid));
					get.setHeader("User-Agent", userAgent);
					HttpResponse response = logClient.execute(get, httpContext);
					// The body is read to its end so logClient can reuse the connection for the
					// next event.
					EntityUtils.consume(response.getEntity());
					// Any status below 500, such as 200 or 404, deletes the row. A 5xx status or
					// an exception keeps the row for the next triggerLog.
					if (response.getStatusLine().getStatusCode() < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
						db.execSQL("DELETE FROM adevents WHERE rowid = ?", new Object[] { rowId });
					}
				} catch (Exception e) {
					Log.w(TAG, "Ad event not sent", e);
				}
			}
			cursor.close();
		}
	}
}
