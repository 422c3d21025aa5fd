/*
 * Buffers events in memory, saves them to a SQLite store, and posts each stored entry to a log
 * endpoint on a background thread. enqueue adds to a lock-free queue and starts a PostThread when
 * none is running. That thread moves queued items into the store, caps how many stay stored, then
 * posts and deletes entries oldest first. When the thread ends it clears the running flag and
 * starts another pass if items arrived in the meantime. Nothing is posted while no viewer ID is
 * stored, so entries wait in the store.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Pair;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.co.privonia.sdk.internal.PrivoniaInternalLogger;

class LogSender {
    private final static Object LOCK = new Object();

    private MessageLogStore store;
    private ConcurrentLinkedQueue<Pair<Integer, String>> queue = new ConcurrentLinkedQueue<Pair<Integer, String>>();
    private JsonHttpClient httpClient;
    private ConnectivityManager connectivity;
    /**
     * Read and written only inside the synchronized methods of this instance, so at most one
     * PostThread runs per sender.
     */
    private boolean running;
    /**
     * When true, postLogs returns straight away and stored entries stay in place.
     */
    private boolean paused;

    LogSender(final Context context) {
        this.store = new MessageLogStore(context);
        this.httpClient = new JsonHttpClient(1000, 1000);
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void enqueue(final int type, final String data) {
        queue.add(new Pair<Integer, String>(type, data));
        // The item goes in before startSending runs. A new thread therefore sees it, and a thread
        // that is already running leaves it for onSendFinished to pick up.
        startSending();
    }

    private synchronized void startSending() {
        if (!running) {
            PrivoniaMessaging.Configuration config = SdkController.getConfiguration();
            String appId = config.getAppId();
            // The thread starts before running is set, but both steps hold the lock.
            // onSendFinished is synchronized too, so it cannot reset the flag before it is set.
            new PostThread(appId).start();
            running = true;
        }
    }

    private synchronized void onSendFinished() {
        running = false;
        if (!queue.isEmpty()) {
            startSending();
        }
    }

    private class PostThread extends Thread {
        private String url;
        private String viewerId;

        PostThread(final String appId) {
            super();
            // The base URL is built once per thread from the configured app ID. postLog then
            // appends the viewer ID and the event path.
            this.url = new PostUrlBuilder()
                    .append("/native_sdk")
                    .append("/" + appId)
                    .build();
        }
        private String getUrl() {
            return url;
        }

        @Override
        public void run() {
            try {
                // The queue is drained into the store before IDs are read, so the newest events
                // are included and outlive the process.
                flushQueue();

                List<Long> ids = store.getLogIds();
                // Trimming runs after the flush, so the cap applies to old and new entries
                // together.
                trimStoredLogs(ids);

                viewerId = SdkController.getRegistrationStore().getViewerId();
                if (TextUtils.isEmpty(viewerId)) {
                    PrivoniaInternalLogger.logDebug("post not processed when viewerId is empty");
                    return;
                }

                postLogs(ids);
            } catch (Throwable e) {
                PrivoniaInternalLogger.logException(e);
            } finally {
                // Runs on the early return and on exceptions too, so running is always reset and a
                // waiting queue restarts the thread.
                onSendFinished();
            }
        }

        void flushQueue() {
            Pair<Integer, String> e;
            int limit = 0;
            while ((e = queue.poll()) != null) {
                store.insertLog(e.first, e.second);

                // limit is incremented after each insert, so a pass stores at most 1001 items.
                // Anything left stays queued and triggers another pass through onSendFinished.
                if (++limit > 1000) {
                    break;
                }
            }
        }

        void trimStoredLogs(final List<Long> ids) {
            // IDs arrive oldest first, so the oldest rows are deleted until 1000 remain; for
            // example, 1003 stored entries lose three. Removing them from the list as well keeps
            // postLogs away from deleted rows.
            while (ids.size() > 1000) {
                store.deleteLog(ids.get(0));
                ids.remove(0);
            }
        }

        void postLogs(final List<Long> ids) {
            if (paused) {
                return;
            }

            // Connectivity is checked before each entry. If it drops, the rest stay stored for a
            // later pass.
            for (Long id : ids) {
                if (!isConnected()) {
                    PrivoniaInternalLogger.logDebug("post failed. no internet connection");
                    return;
                }

                Pair<Integer, String> message = store.getLog(id);
                postLog(id, message.first, message.second);
            }
        }

        private void postLog(final long id, final int type, final String body) {
            String url = getUrl() + "/" + viewerId;

            EventType eventType = EventType.fromValue(type);
            // Any other event type gets no path suffix.
            switch (eventType) {
                case LAUNCH:
                    url += "/launch";
                    break;
                case ATTRIBUTES:
                    url += "/attributes";
                    break;
                case PAGEVIEW:
                    url += "/pageview";
                    break;
            }

            PrivoniaInternalLogger.logDebug("post log url: " + url);
            PrivoniaInternalLogger.logDebug("post log message: " + body);
            JsonHttpClient.HttpResponse res = httpClient.post(url, body);
            // Only client errors are logged. The entry is deleted whatever the status, so a post
            // that gets a response is never repeated. If post throws, the deletion is skipped and
            // the entry stays.
            if (res.isClientError()) {
                PrivoniaInternalLogger.logError(res.getBody());
            }

            store.deleteLog(id);
        }
    }

    /**
     * Joins fragments exactly as given and adds no separators.
     */
    private static class PostUrlBuilder {
        private StringBuilder url;

        PostUrlBuilder() {
            url = new StringBuilder();
            url.append("https://log.messaging.example/");
        }

        public PostUrlBuilder append(final String s) {
            url.append(s);
            return this;
        }

        public String build() {
            return url.toString();
        }
    }

    private boolean isConnected() {
        // Without a ConnectivityManager the device counts as offline, and postLogs sends nothing.
        if (connectivity == null) {
            return false;
        }

        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }
}
