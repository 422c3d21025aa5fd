/*
 * Collects descriptive values about the host app and device for event payloads. The package name
 * and version name are read once, when the object is constructed. The network type, language, OS
 * and carrier values are read again on each call, so they reflect the state at the time a payload
 * is built.
 */
package jp.co.privonia.sdk.dmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

import jp.co.privonia.sdk.internal.PrivoniaInternalValues;

class DeviceInfo {

	private Context context;
	private String versionName;
	private String packageName;
	private String trackingId;

	public DeviceInfo(Context context, String trackingId) {
		this.context = context;
		this.versionName = readVersionName(context);
		this.packageName = context.getPackageName();
		this.trackingId = trackingId;
	}


	/**
	 * Returns null only when the package lookup fails. String.valueOf turns a missing versionName
	 * into the text "null" instead.
	 */
	private String readVersionName(Context context) {
		String appVersion;

		try {
			PackageInfo packageInfo = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0);
			appVersion = String.valueOf(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = null;
		}

		return appVersion;
	}


	/**
	 * Returns null when the network-state permission is denied, when no ConnectivityManager
	 * exists, or when there is no active network.
	 */
	public String getNetworkType() {

		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
			return null;
		}

		ConnectivityManager conn = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conn == null) {
			return null;
		}

		// From API 23 the result is the whole NetworkCapabilities description text. Before that it
		// is the legacy type name of the active network, so the format of the value differs by OS
		// level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network n = conn.getActiveNetwork();
			NetworkCapabilities nc = conn.getNetworkCapabilities(n);
			if (nc == null) {
				return null;
			}
			return nc.toString();
		} else {
			NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
			if (activeNetwork == null) {
				return null;
			}

			return activeNetwork.getTypeName();
		}
	}

	public String getSimOperator() {
		TelephonyManager telephonyManager = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimOperator();
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDeviceModel() {
		return Build.MODEL;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getInternalId() {
		return PrivoniaInternalValues.getRegistrationId(context);
	}

	public String getSdkVersion() {
		return "1.2.1";
	}
}
