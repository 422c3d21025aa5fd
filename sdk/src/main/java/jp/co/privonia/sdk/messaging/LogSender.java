/*
 * Buffers outgoing event logs in memory, copies them into MessageLogDatabase on a worker thread,
 * and posts each stored log over HTTP. enqueue adds to a concurrent queue and calls startSending,
 * which starts a LogSendThread only while the sending flag is clear. The thread's run always ends
 * in finishSending, which clears the flag and starts another thread if logs arrived meanwhile.
 * Each pass drains, trims, then posts, so stored logs that are not posted stay for a later pass.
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
import jp.co.privonia.sdk.messaging.HttpClient.HttpResult;
import jp.co.privonia.sdk.messaging.TrackingEvent.EventType;

/**
 * Moves queued logs into the log database and posts them from one background thread at a
 * time.
 */
class LogSender {
  private MessageLogDatabase logStorage;
  private HttpClient httpClient;
  private ConnectivityManager connectivityManager;

  /**
   * Each pair holds the event type code and the log body; any thread adds through enqueue, and
   * only the worker thread polls.
   */
  private ConcurrentLinkedQueue<Pair<Integer, String>> pendingLogs = new ConcurrentLinkedQueue<Pair<Integer, String>>();
  /**
   * Guarded by this object's monitor through the two synchronized methods; true while a worker
   * thread exists.
   */
  private boolean sending;
  private boolean suspended;
  private static final Object lock = new Object();

  LogSender(Context context) {
    logStorage = new MessageLogDatabase(context);
    httpClient = new HttpClient(1000, 1000);
    connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  /**
   * Being synchronized with finishSending keeps at most one worker running; a call during an
   * active pass relies on that worker's drain or on the restart in finishSending.
   */
  private synchronized void startSending() {
    if (!sending) {
      String appId = SdkManager.getConfiguration().getAppId();
      new LogSendThread(appId).start();
      sending = true;
    }
  }

  /**
   * The queue is checked after the flag is cleared, so a log enqueued after the worker finished
   * draining still gets a new worker.
   */
  private synchronized void finishSending() {
    sending = false;
    if (!pendingLogs.isEmpty()) {
      startSending();
    }
  }

  private boolean isNetworkAvailable() {
    if (connectivityManager == null) {
      return false;
    }

    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnected();
  }

  public void enqueue(int eventType, String log) {
    pendingLogs.add(new Pair<Integer, String>(eventType, log));
    startSending();
  }

  private class LogSendThread extends Thread {

    private String viewerId;
    private String url;

    LogSendThread(String appId) {
      super();
      // The base prefix, then "native_sdk/" and the app id, fixed when the thread is built.
      this.url = new UrlBuilder().append("native_sdk").append("/" + appId).build();
    }

    private String getUrl() {
      return url;
    }

    /**
     * The log is deleted from storage unless the response is a server error, which keeps it for
     * the next pass; e.g. app id "a", viewer "v" and PAGEVIEW give the base plus
     * "native_sdk/a/v/pageview".
     */
    private void postLog(long id, int eventType, String log) {
      String url = getUrl() + "/" + viewerId;
      EventType type = EventType.fromCode(eventType);
      switch (type) {
        case LAUNCH: {
          url += "/launch";
        }
        break;
        case ATTRIBUTES: {
          url += "/attributes";
        }
        break;
        case PAGEVIEW: {
          url += "/pageview";
        }
        break;
      }

      PrivoniaInternalLogger.logDebug("post log url: " + url);
      PrivoniaInternalLogger.logDebug("post log message: " + log);

      HttpResult result = httpClient.post(url, log);
      if (result.isServerError()) {
        PrivoniaInternalLogger.logWarning(result.getBody());
        return;
      }

      logStorage.deleteLog(id);
    }

    @Override
    public void run() {
      try {
        // Queued logs go into the database before the ids are read, so this pass posts them too.
        drainPendingLogs();
        List<Long> logs = logStorage.getAllLogIds();
        trimOldLogs(logs);

        // An empty viewer id stops the pass before posting, and stored logs stay for a later pass.
        viewerId = SdkManager.getRegistrationPrefs().getViewerId();
        if (TextUtils.isEmpty(viewerId)) {
          PrivoniaInternalLogger.logDebug("post not processed when viewerId is empty");
          return;
        }

        postLogs(logs);
      } catch (Throwable throwable) {
        PrivoniaInternalLogger.logError(throwable);

      } finally {
        // Runs even after an exception, so the sending flag does not stay set.
        finishSending();
      }
    }

    /**
     * The count is checked after the increment, so a pass stops after the 1001st insert and the
     * rest stays queued for the restart in finishSending.
     */
    void drainPendingLogs() {
      int count = 0;
      Pair<Integer, String> pendingLog = null;
      while ((pendingLog = pendingLogs.poll()) != null) {
        logStorage.insertLog(pendingLog.first, pendingLog.second);
        count++;
        if (count > 1000) {
          break;
        }
      }
    }

    /**
     * Removes ids from the front of the list, in storage and list alike, until 1000 remain; 1003
     * ids lose the first 3.
     */
    void trimOldLogs(List<Long> logs) {
      while (logs.size() > 1000) {
        logStorage.deleteLog(logs.get(0));
        logs.remove(0);
      }
    }

    /**
     * Network is checked before every log, and the loop stops at the first failed check, leaving
     * the remaining ids stored.
     */
    void postLogs(List<Long> logs) {
      if (suspended) {
        return;
      }

      for (Long id : logs) {
        if (!isNetworkAvailable()) {
          PrivoniaInternalLogger.logDebug("post failed. no internet connection");
          break;
        }

        Pair<Integer, String> storedLog = logStorage.getLogById(id);
        postLog(id, storedLog.first, storedLog.second);
      }
    }
  }

  private static class UrlBuilder {
    private StringBuilder builder;

    UrlBuilder() {
      builder = new StringBuilder();
      builder.append("https://log.example/");
    }

    public UrlBuilder append(String s) {
      builder.append(s);
      return this;
    }

    public String build() {
      return builder.toString();
    }
  }

}
