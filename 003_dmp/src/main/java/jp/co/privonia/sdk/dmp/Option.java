/*
 * Public settings for the SDK; each setter returns this so calls can be chained, and fields stay
 * null until they are set.
 */
package jp.co.privonia.sdk.dmp;

public class Option {
	String locationAfterCvTracking;
	/**
	 * A Boolean, so null means never set; the installed-apps reporter treats null as disabled.
	 */
	Boolean installedAppsCollection;

	public Option setLocationAfterCVTracking(final String url) {
		this.locationAfterCvTracking = url;
		return this;
	}

	public Option enableInstalledAppsCollection(final boolean enabled) {
		this.installedAppsCollection = enabled;
		return this;
	}
}
