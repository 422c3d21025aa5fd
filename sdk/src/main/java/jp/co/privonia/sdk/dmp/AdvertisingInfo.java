/*
 * Holds an advertising ID and the limit-ad-tracking flag in public mutable fields.
 */
package jp.co.privonia.sdk.dmp;

class AdvertisingInfo {
	public String id;
	public boolean limitAdTracking;
}
