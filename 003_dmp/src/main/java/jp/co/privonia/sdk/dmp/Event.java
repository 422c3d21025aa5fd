package jp.co.privonia.sdk.dmp;

import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
* 送信イベント（種別・日時・パラメータ）
*/
class Event {
    /** イベント種別 */
    private EventType type;

    /** イベント種別がEVENT のときのイベント名 */
    private String eventName;

    private Date timestamp;

    /**
     * Each field below is set only by its matching factory; for other types it stays null or 0.
     */
    private Map<String, String> params;

    /** 購入情報 */
    private PurchaseInfo purchase;

    /** 非アクティブ期間 */
    private long activeTime;

    /** インストールアプリ一覧 */
    private List<String> appNames;
    private List<String> appIds;

    /**
     * 呼び出し元は createEvent() createInstall()など
     */
    private Event(EventType type) {
        // The timestamp is the creation time; createInstall replaces it with the given epoch.
        this.type = type;
        this.timestamp = new Date();
    }

    /**
     * イベント送信用
     * @return Eventイベント
     */
    public static Event createEvent(String eventName, Map<String, String> params) {
        Event event = new Event(Event.EventType.EVENT);
        event.eventName = eventName;
        // The map is stored as given, not copied, so later changes by the caller show up in this
        // event.
        event.params = params;
        return event;
    }

    /**
     * イベント送信用 : インストール
     */
    public static Event createInstall(long epoch) {
        Event event = new Event(Event.EventType.INSTALL);
        event.timestamp =  new Date(epoch);
        return event;
    }

    /**
     * イベント送信用 : 購入
     */
    public static Event createPurchase(Intent intent, Bundle bundle) {
        Event event = new Event(Event.EventType.PURCHASE);
        event.purchase = PurchaseInfo.parse(intent, bundle);
        return event;
    }

    /**
     * イベント送信用 : アクティブ
     */
    public static Event createActive() {
        Event event = new Event(Event.EventType.ACTIVE);
        return event;
    }

    /**
     * イベント送信用 非アクティブ期間
     */
    public static Event createInactive(long ms) {
        Event event = new Event(Event.EventType.INACTIVE);
        // The value is stored exactly as passed, with no conversion.
        event.activeTime = ms;
        return event;
    }

    /**
     * イベント送信用 : インストール済アプリ一覧
     */
    public static Event createInstalledApps(List<String> appNames, List<String> appIds) {
        Event event = new Event(Event.EventType.INSTALLED_APP);
        // Both lists are kept as given; nothing checks that they have the same length.
        event.appNames = appNames;
        event.appIds = appIds;
        return event;
    }

    public EventType getType() {
        return type;
    }

    public String getEventName() {
        return eventName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public PurchaseInfo getPurchase() {
        return purchase;
    }

    public List<String> getAppNames() {
        return appNames;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * getValue() returns the fixed string given here, so renaming a constant does not change that
     * value.
     */
    enum EventType {
        INSTALL         ("install"),
        EVENT           ("event"),
        PURCHASE        ("purchase"),
        ACTIVE          ("active"),
        INACTIVE        ("inactive"),
        INSTALLED_APP   ("app");

        private String value;
        private EventType(String value) {this.value = value;}
        public String getValue() {return value;}
    }
}
