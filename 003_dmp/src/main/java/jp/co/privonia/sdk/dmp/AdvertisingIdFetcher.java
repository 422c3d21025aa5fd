/*
 * Looks up the device's advertising ID through Google Play services on a background thread and
 * hands the result to every registered listener. Callers add listeners first, then call fetch.
 * Each listener gets the lookup result in the order the listeners were added, or null when Play
 * services or I/O fails. Any exception from the loop is logged rather than thrown.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AdvertisingIdFetcher {

  private Context context;
  private List<AdvertisingIdListener> listeners = new ArrayList<AdvertisingIdListener>();

  public AdvertisingIdFetcher(Context context) {
    this.context = context;
  }

  public void fetch() {
    FetchThread thread = new FetchThread();
    thread.start();
  }

  public void addListener(AdvertisingIdListener l) {
    if (l == null) {
      return; // does nothing
    }
    listeners.add(l);
  }

  private class FetchThread extends Thread {

    @Override
    public void run() {
      try {
        AdvertisingIdClient.Info info = fetchInfo();
        // Listeners run on the fetch thread, so one that throws skips the rest and the error is
        // logged.
        for (AdvertisingIdListener l : listeners) {
          l.onAdvertisingIdReceived(info);
        }
      } catch (Throwable th) {
        ErrorLogger.logError(th);
      }
    }

    private AdvertisingIdClient.Info fetchInfo() {
      try {
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
      } catch (IOException e) {
        // ignore
        return null;
      } catch (GooglePlayServicesNotAvailableException e) {
        // ignore
        return null;
      } catch (GooglePlayServicesRepairableException e) {
        // ignore
        return null;
      }
    }
  }

  interface AdvertisingIdListener {
    void onAdvertisingIdReceived(AdvertisingIdClient.Info info);
  }
}
