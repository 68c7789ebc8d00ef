/*
 * Reads device values once, when the constructor runs, and keeps them as strings for the getters.
 * The values are the device id, build, locale, network operator, screen size and active connection
 * type. Nothing is read again later, so the connection type and screen size are those at the
 * moment of construction. The uuid is the only value that is stored: it lives in the app's private
 * preferences, so every instance and every later start returns the same id.
 */
package com.bellemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * Device values sent with every ad request, read once from the device.
 */
public class DeviceInfoCache {
	/**
	 * Random UUID string, created on the first construction ever and read back from the
	 * "DeviceInfoCache" preferences on every later one.
	 */
	private String uuid;
	private String deviceManufacturer;
	private String deviceModel;
	private String deviceVersion;
	private String deviceOSPlatform;
	private String deviceLocale;
	private String operator;
	private String countryCode;
	private String screenWidth;
	private String screenHeight;
	private String connectionType;

	public DeviceInfoCache(Context context) {
		// The uuid is made once and kept in the preferences, so it stays the same across starts
		SharedPreferences prefs = context.getSharedPreferences("DeviceInfoCache", Context.MODE_PRIVATE);
		uuid = prefs.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit() writes synchronously, so the id is on disk before the constructor returns.
			prefs.edit().putString("uuid", uuid).commit();
		}
		deviceManufacturer = Build.MANUFACTURER;
		deviceModel = Build.MODEL;
		deviceVersion = Build.VERSION.RELEASE;
		deviceOSPlatform = "Android";
		deviceLocale = Locale.getDefault().toString();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, operator and countryCode stay null.
		if (tm != null) {
			operator = tm.getNetworkOperatorName();
			countryCode = tm.getNetworkCountryIso();
		}

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Whole pixels of the current display metrics as decimal strings, e.g. a width of 320
		// becomes "320".
		screenWidth = String.valueOf(dm.widthPixels);
		screenHeight = String.valueOf(dm.heightPixels);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// connectionType stays null when there is no connectivity service or no active network.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni != null) {
			connectionType = ni.getTypeName();
		}
	}

	public String getUuid() {
		return uuid;
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public String getDeviceOSPlatform() {
		return deviceOSPlatform;
	}

	public String getDeviceLocale() {
		return deviceLocale;
	}

	public String getOperator() {
		return operator;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getScreenWidth() {
		return screenWidth;
	}

	public String getScreenHeight() {
		return screenHeight;
	}

	public String getConnectionType() {
		return connectionType;
	}
}
