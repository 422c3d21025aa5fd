/*
 * Holds the remote config values. The constructors create every nested object, so readers can go
 * down to the leaf fields without null checks. The leaf fields stay null until parsing sets them.
 */
package jp.co.privonia.sdk.dmp;

class RemoteConfig {

	ConversionConfig conversionTracking;
	AppCheckConfig appCheck;

	RemoteConfig() {
		conversionTracking= new ConversionConfig();
		appCheck = new AppCheckConfig();
	}

	static class ConversionConfig {
		ConversionConfig() {
			cookie = new CookieConfig();
		}
		static class CookieConfig {
			Boolean available;
			String counter;
		}
		CookieConfig cookie;
	}
	static class AppCheckConfig {
		Boolean available; // nullable
		/**
		 * Read as a number of days by the installed-apps reporter.
		 */
		Long interval; // nullable
	}
}
