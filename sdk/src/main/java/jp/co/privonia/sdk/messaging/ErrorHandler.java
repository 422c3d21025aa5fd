package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

/**
 * Records the host app's package name and version code in init and forwards errors to the internal
 * logger; handle and report log in the same way. versionCode stays 0 until init succeeds, and it
 * also stays 0 if the package lookup fails.
 */
class ErrorHandler {
	private static final ErrorHandler INSTANCE = new ErrorHandler();
	private static String packageName;
	private static int versionCode;
	
	public static void init(Context context) {
		packageName = context.getPackageName();
		
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			PrivoniaInternalLogger.logError(e);
		}
	}
	
	public static void handle(Throwable e) {
		PrivoniaInternalLogger.logError(e);
	}

	public static void report(Throwable e) {
		handle(e);
	}
	 
}
