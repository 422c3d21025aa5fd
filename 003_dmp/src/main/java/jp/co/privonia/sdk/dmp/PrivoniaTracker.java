package jp.co.privonia.sdk.dmp;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * Static entry point. Every public method logs and swallows Throwable, so the host app never
 * receives an exception from here.
 */
public class PrivoniaTracker {

	private PrivoniaTracker() {
		/*
		 * The constructor is not invoked. It is present for the preventing
		 * class-instantiation only.
		 */
	}

	@Deprecated
	public static void init(Application application, Config config) {
		try {
			DmpManager.init(application, config);
		} catch (Throwable e) {
			Logger.logError(e);
		}
	}

    /**
     * Tracking ID を設定して SDK の初期化を行います。<br />
     * このメソッドは、Application クラスが生成される早いタイミング
     * 例えば Application#onCreate() 内で起動を推奨します。
     *
     * @param application
     *            アプリケーション
     * @param trackingId
     *            DMP が発行する tracking ID
     */
    public static void init(Application application, String trackingId) {
		// Delegates with a default Option, whose fields are all unset.
		init(application, trackingId, new Option());
    }

    /**
     * Tracking ID を設定して SDK の初期化を行います。<br />
	 * このメソッドは、Application クラスが生成される早いタイミング 例えば Application#onCreate()
	 * 内で起動を推奨します。
	 *
	 * @param application
	 *            アプリケーション
	 * @param trackingId
	 *            DMP が発行する tracking ID
	 * @param option
	 *            {@link Option} オプション設定
     */
    public static void init(Application application, String trackingId, Option option) {
		try {
			DmpManager.initWithKey(application, trackingId, option);
		} catch (Throwable e) {
			Logger.logError(e);
		}
    }

	/**
	 * Replaces options after init. It takes the same exception-swallowing path as init.
	 */
	public static void update(Option option) {
		try {
			DmpManager.applyOption(option);
		} catch (Throwable e) {
			Logger.logError(e);
		}
	}

	/**
	 * args may be null. The single-argument overload always passes null.
	 */
	public static void pushEvent(String event, Map<String, String> args) {
		try {
			Event e = Event.createEvent(event, args);
			DmpManager.getUploader().send(e);
        } catch (Throwable e) {
            Logger.logError(e);
        }
    }

    public static void pushEvent(String event) {
		pushEvent(event, null);
    }

	/**
	 * Google IAB を使用して購入した場合に呼び出される purchase イベントを送信します。<br />
	 * <br />
	 * もし、購入の処理に失敗したとしてもこのメソッドが呼び出される可能性があります。
	 * データの判定は極力行いませんので、事前に購入が正常に行われたかどうかチェックしてください。<br />
     *
	 * @param data Intent.EXTRA_DATA のデータ
	 * @param details DETAILS_LIST の List を Bundle に詰め直したもの
     */
	public static void pushPurchase(Intent data, Bundle details) {
		try {
			// Product fields reach the payload only when purchaseState is "0". See
			// EventPayloadBuilder.addPurchase.
			Event event = Event.createPurchase(data, details);
			DmpManager.getUploader().send(event);
		} catch (Throwable e) {
			Logger.logError(e);
		}
	}
}
