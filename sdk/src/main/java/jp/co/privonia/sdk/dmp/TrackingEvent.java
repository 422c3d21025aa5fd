package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Built only through the static factories. Fields a type does not use stay null or 0.
 */
class TrackingEvent {

	/**
	 * No factory in this class creates the MA_ types.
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
	private long inactiveSince;
	private PurchaseData purchase;
	private List<String> installedApps;
	private List<String> excludedApps;


	private TrackingEvent(EventType type) {
		this.type = type;
		// Creation time. install replaces it with the given time.
		this.timestamp = new Date();
	}

	/**
	 * The params map is kept by reference, so later changes to it show in the event.
	 */
	public static TrackingEvent event(String eventName, Map<String, String> params) {
		TrackingEvent self = new TrackingEvent(EventType.EVENT);
		self.eventName = eventName;
		self.params = params;

		return self;
	}

	public static TrackingEvent install(long installTime) {
		TrackingEvent self = new TrackingEvent(EventType.INSTALL);
		self.timestamp = new Date(installTime);

		return self;
	}

	/**
	 * This never throws, because JSON errors are swallowed in PurchaseData, so purchase fields may
	 * be null.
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
	 * The timestamp remains creation time. The given value goes only to inactiveSince.
	 */
	public static TrackingEvent inactive(long timestamp) {
		TrackingEvent self = new TrackingEvent(EventType.INACTIVE);
		self.inactiveSince = timestamp;

		return self;
	}

	/**
	 * removedApps is exposed as getExcludedApps.
	 */
	public static TrackingEvent installedApps(List<String> installedApps, List<String> removedApps) {
		TrackingEvent self = new TrackingEvent(EventType.INSTALLED_APP);
		self.installedApps = installedApps;
		self.excludedApps = removedApps;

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

	public long getInactiveSince() {
		return inactiveSince;
	}

	public List<String> getInstalledApps() {
		return installedApps;
	}

	public List<String> getExcludedApps() {
		return excludedApps;
	}

	public PurchaseData getPurchase() {
		return purchase;
	}
}
