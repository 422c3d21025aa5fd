/*
 * Queues tracking events in memory and uploads them on a single background thread at a time. Each
 * upload pass moves queued events into a PayloadStore, trims the store, then posts stored rows one
 * by one while the device is online. The sending flag, guarded by this object's monitor, keeps
 * passes from overlapping. finishUpload chains a new pass when events arrived or flush was called
 * during the last one. Pausing stops only the posting step, so events keep being persisted.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

class EventSender {

	private static final Object LOCK = new Object();

	private ConcurrentLinkedQueue<TrackingEvent> pendingEvents;
	private boolean sending;
	private HttpClient httpClient;
	private DeviceInfo deviceInfo;
	private PayloadStore dataStore;
	private boolean paused;
	/**
	 * Set by flush: a pass that was already running may have found the sender paused, so another
	 * pass follows it.
	 */
	private boolean passRequested;
	private ConnectivityManager connectivityManager;

	public EventSender(String trackingId, Context context,
					   DeviceInfo deviceInfo)
	{
		pendingEvents = new ConcurrentLinkedQueue<TrackingEvent>();
		this.deviceInfo = deviceInfo;
		dataStore = new PayloadStore(context);
		httpClient = new HttpClient(trackingId, 3000, 3000);
		connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}


	class Uploader extends Thread {

		@Override
		public void run() {
			try {
				storePending();
				List<Long> rowIds = dataStore.getRowIds();
				trimOldRecords(rowIds);
				uploadStored(rowIds);
			} catch (Throwable t) {
				PrivoniaInternalLogger.logError(t);
			} finally {
				finishUpload();
			}
		}

		/**
		 * Moves at most 1001 events per pass, because the counter is checked after each insert.
		 * Anything left stays queued and makes finishUpload start the next pass.
		 */
		void storePending() {
			TrackingEvent event;
			int uploaded = 0;
			while ((event = pendingEvents.poll()) != null) {
				PayloadRequest.PayloadBuilder payload = new PayloadRequest.PayloadBuilder();
				PayloadRequest req = payload.build(event, deviceInfo);
				dataStore.insert(req.toStoredPayload());

				// 1回に送信する上限
				uploaded++;
				if (uploaded > 1000) {
					break;
				}
			}
		}

		/**
		 * Deletes from the front of the row list until 1000 rows remain; for example, 1003 rows
		 * lose their first three.
		 */
		void trimOldRecords(List<Long> rowIds) {
			while (rowIds.size() > 1000) {
				dataStore.delete(rowIds.get(0));
				rowIds.remove(0);
			}
		}

		void uploadStored(List<Long> rowIds) {
			// 呼び出し開始後にpauseになることもあり得る
			if (paused) {
				return;
			}

			for (Long rowId : rowIds) {
				PayloadRequest.StoredPayload data = dataStore.find(rowId);

				// ネットワークに接続できないときは送信を中断する
				if (!isNetworkConnected()) {
					break;
				}

				upload(data);
			}
		}

		/**
		 * The row is deleted after every post whatever the status, so a rejected or failed request
		 * is not posted again. A 4xx body is only logged.
		 */
		private void upload(PayloadRequest.StoredPayload data) {
			String body = PayloadRequest.buildRequestBody(data);
			HttpClient.Response res = httpClient.post(Endpoints.getStoreUrl(), body);

			if (res.isClientError()) {
				PrivoniaInternalLogger.logWarning(res.getBody());
			}

			dataStore.delete(data.getId());
		}

	}

	/**
	 * Clearing passRequested before the new thread starts lets a flush made during this pass
	 * request one more pass.
	 */
	private synchronized void startUpload() {
		if (!sending) {
			passRequested = false;
			new Uploader().start();
			sending = true;
		}
	}

	private synchronized void finishUpload() {
		sending = false;

		// 処理中に送られた分のイベントを再送
		if (!pendingEvents.isEmpty() || passRequested) {
			startUpload();
		}
	}

	private boolean isNetworkConnected() {
		if (connectivityManager == null) {
			return false;
		}

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}

		return info.isConnected();
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * Resumes a paused sender and starts an upload pass for what is stored.
	 */
	public synchronized void flush() {
		resume();
		passRequested = true;
		startUpload();
	}

	public void send(TrackingEvent event) {
		pendingEvents.add(event);
		startUpload();
	}
}
