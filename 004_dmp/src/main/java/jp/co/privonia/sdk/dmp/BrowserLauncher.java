/*
 * Opens the device browser at a redirect URL built from registry values, then after one minute
 * asks the event service to send pending events. open does nothing when the target id or the
 * configured redirect URL is null; otherwise UrlBuilder appends target, os, app-id and app-url as
 * encoded query parameters.
 */
package jp.co.privonia.sdk.dmp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Timer;
import java.util.TimerTask;

class BrowserLauncher {

    private Context context;

    public BrowserLauncher(Context context) {
        this.context = context;
    }

    public void open() {
        String appId = Registry.appInfo().getAppId();
        String appUrl = Registry.appSettings().appUrl;
        String target = Registry.targetInfo().id;
        
        if (target == null) {
            return;
        }
        
        String redirectUrl = Registry.config().server.endpoints.redirectUrl;
        
        if (redirectUrl == null) {
            return;
        }

        String url = new UrlBuilder(redirectUrl)
                .addParam("target", target)
                .addParam("os", "android")
                .addParam("app-id", appId)
                .addParam("app-url", appUrl)
                .toString();

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The stored Context may not be an Activity, and Android requires this flag to start an
        // activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Runs one minute after the browser is opened
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the single task ends the timer's thread after its one run.
                timer.cancel();
                Registry.eventService().sendPending();
            }
        }, 60000L);
    }
}
