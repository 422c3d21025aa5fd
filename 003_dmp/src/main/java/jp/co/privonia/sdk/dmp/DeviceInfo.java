package jp.co.privonia.sdk.dmp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * ネットワーク種別／SIM会社情報／OSバージョン／アプリパッケージ名／端末モデル名
 */
class DeviceInfo {
    private Context context;

    private String appVersion;
    private String packageName;

    /**
     * App version and package name are read once here. Network, SIM, OS, model and language are
     * read on every call.
     */
    public DeviceInfo(Context context) {
        this.context = context;
        this.appVersion = readAppVersion(context);
        this.packageName = context.getPackageName();
    }

    /**
     * wifi or mobile
     */
    public String getNetworkType() {
        // Returns null without ACCESS_NETWORK_STATE, without a ConnectivityManager, or without an
        // active network.
        int granted = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        if (granted == PackageManager.PERMISSION_DENIED) return null;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;

        NetworkInfo net = cm.getActiveNetworkInfo();
        if (net == null) return null;

        return net.getTypeName();
    }

    /**
     * SIMオペレータ
     */
    public String getSimOperator() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperator();
    }

    private String readAppVersion(Context context) {
        try {
            PackageInfo pack = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A null versionName becomes the text "null" here; null is returned only when the
            // package lookup fails.
            return String.valueOf(pack.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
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

    /**
     * アプリバージョン
     */
    public String getAppVersion() {
        return appVersion;
    }

    public String getLanguage() {
        Locale singleton = Locale.getDefault();
        return singleton.getLanguage();
    }
}
