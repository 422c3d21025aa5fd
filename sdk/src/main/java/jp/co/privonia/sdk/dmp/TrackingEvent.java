/*
 * Describes one tracked event. Static factories pick the type and fill only the fields that type
 * uses, leaving the rest null or 0. Every event is stamped with its creation time unless the
 * factory replaces it.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Map;

class TrackingEvent {

	/**
	 * Each constant carries the wire name sent for it. The MA types have no factory in this class.
	 */
	enum EventType {
		INSTALL("install"),
		EVENT("event"),
		PURCHASE("purchase"),
		ACTIVE("active"),
		INACTIVE("inactive"),
		INSTALLED_APP("app"),
		MA_ACTIVE("ma_active"),
		MA_CUSTOM("ma_custom"),
		MA_PAGEVIEW("ma_pageview");

		private String value;

		private EventType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}


	private EventType type;
	private String eventName;
	private Map<String, String> params;
	private Date timestamp;
	private long activeTime;
	private PurchaseData purchase;
	private List<String> installedApps;
	private List<String> preinstalledApps;


	private TrackingEvent(EventType type) {
		this.type = type;
		this.timestamp = new Date();
	}

	/**
	 * The map is stored as given, not copied.
	 */
	public static TrackingEvent event(String eventName, Map<String, String> params) {
		TrackingEvent self = new TrackingEvent(EventType.EVENT);
		self.eventName = eventName;
		self.params = params;

		return self;
	}

	/**
	 * installTime is in epoch milliseconds, as Date expects, and replaces the creation timestamp.
	 */
	public static TrackingEvent install(long installTime) {
		TrackingEvent self = new TrackingEvent(EventType.INSTALL);
		self.timestamp = new Date(installTime);

		return self;
	}

	/**
	 * Billing data is parsed at creation, so a PURCHASE event carries price fields only when the
	 * intent reports the state as purchased.
	 */
	public static TrackingEvent purchase(Intent intent, Bundle skuDetails) {
		TrackingEvent self = new TrackingEvent(EventType.PURCHASE);
		self.purchase = PurchaseData.parse(intent, skuDetails);

		return self;
	}

	public static TrackingEvent active() {
		return new TrackingEvent(EventType.ACTIVE);
	}

	/**
	 * The timestamp remains creation time. The given value goes only to activeTime.
	 */
	public static TrackingEvent inactive(long activeTime) {
		TrackingEvent self = new TrackingEvent(EventType.INACTIVE);
		self.activeTime = activeTime;

		return self;
	}

	/**
	 * Both lists are stored as given, and either may be null.
	 */
	public static TrackingEvent installedApps(List<String> installedApps, List<String> preinstalledApps) {
		TrackingEvent self = new TrackingEvent(EventType.INSTALLED_APP);
		self.installedApps = installedApps;
		self.preinstalledApps = preinstalledApps;

		return self;
	}

	public EventType getType() {
		return type;
	}

	public String getEventName() {
		return eventName;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public long getActiveTime() {
		return activeTime;
	}

	public List<String> getInstalledApps() {
		return installedApps;
	}

	public List<String> getPreinstalledApps() {
		return preinstalledApps;
	}

	public PurchaseData getPurchase() {
		return purchase;
	}
}
