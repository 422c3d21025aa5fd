package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Events pass from the in-memory queue to the local store and then to the server, with at most one
 * UploadTask running at a time.
 */
class EventUploader {
	private static final Object lock = new Object();
    private DeviceInfo deviceInfo;
    private EventStore store;
    private HttpClient client;
    private ConnectivityManager connectivityManager;

    private ConcurrentLinkedQueue<Event> queue = new ConcurrentLinkedQueue<>();
    private boolean running;
    private boolean paused;

    private static final String URI = "https://genieedmp.com/api/v1/store";

    public EventUploader(String appToken, Context context, DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.store = new EventStore(context);
        this.client = new HttpClient(appToken,3000,3000);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    /**
     * サーバーへの送信処理を保留する。
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * The event is added before startWorker(), so either the new worker or onWorkerFinished() sees
     * it.
     */
    public void enqueue(Event event) {
        queue.add(event);
        startWorker();
    }

    private synchronized void startWorker() {
        if (!running) {
            // Setting running after start() is fine: onWorkerFinished() is synchronized on the
            // same instance, so it waits until this method returns.
            new UploadTask().start();
            running = true;
        }
    }

    /**
     * This runs from the worker's finally block, so a failed pass still clears running and starts
     * again while events remain.
     */
    private synchronized void onWorkerFinished() {
        running = false;
        // make sure if enqueue() method enqueued any events
        // while this worker finishing.
        if (!queue.isEmpty()) {
            startWorker();
        }
    }

    private boolean isNetworkConnected() {
        if (connectivityManager == null) return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo == null) ? false : networkInfo.isConnected();
    }

    /**
     * キューのイベントを内部DBに格納し、サーバーに送信するスレッド
     */
    class UploadTask extends Thread {
        @Override
        public void run() {
            try {
                // Draining comes first so that new events are stored before the ids are listed.
                // Trimming comes before uploading so the pending set is capped.
                drainQueue();
                List<Long> payloadIds = store.getPayloadIds();
                trimStore(payloadIds);
                uploadAll(payloadIds);
            } catch (Throwable e) {
                Logger.logError(e);
            } finally {
                onWorkerFinished();
            }
        }

        void drainQueue() {
            Event event;
            int c = 0;
            while ((event = queue.poll()) != null) {
            	// イベント JSON作成
                EventPayload payload = new EventPayload.EventPayloadBuilder().build(event, deviceInfo);
                // 内部DBに格納
                store.insertPayload(payload.toStoredPayload());
                // c reaches 1001 before the break, so a pass stores at most 1001 events. The rest
                // stay queued for the pass that onWorkerFinished starts.
                if (++c > 1000) break; // stop once more than 1,000 events were drained
            }
        }

        void trimStore(List<Long> payloadIds) {
            // Removes ids from the front of the list until 1000 remain; for example, with 1003 ids
            // the first 3 are deleted.
            while (payloadIds.size() > 1000) {
                store.deletePayload(payloadIds.get(0));
                payloadIds.remove(0);
            }
        }

        void uploadAll(List<Long> payloadIds) {
            // While paused, payloads stay stored and are sent on a later pass after resume().
            if (paused) return;
            for (Long id : payloadIds) {
                EventPayload.StoredPayload payload = store.getPayload(id);
                // The network is checked before each send; on loss, the remaining payloads stay
                // stored for the next pass.
                if (!isNetworkConnected()) return;
                upload(payload);
            }
        }

        private void upload(EventPayload.StoredPayload payload) {
            String content = EventPayload.appendAdParams(payload);

            HttpClient.HttpResult response = client.post(URI, content);
            if (response.isClientError()) { // log the server's message on 4xx
                Logger.logWarning(response.getBody());
            }
            // The payload is deleted after any response, including 4xx and exception results, so
            // it is never sent again.
            store.deletePayload(payload.getId());
        }
    }
}
