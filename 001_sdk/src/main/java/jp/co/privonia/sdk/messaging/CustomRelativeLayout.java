/*
 * Layout for a popup that contains a WebView, taking over the back key. A full press, down then
 * up, first steps the WebView back in its history when it can and then dismisses the popup through
 * SdkController. Back key events are always consumed; other keys go through normal dispatch.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean backPressed = false;

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event)
    {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                backPressed = true;
            }

            // The flag requires a down before the up, so an up whose down went to another window
            // is ignored.
            if(backPressed) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    backPressed = false;

                    // The view ID is looked up by resource name at runtime. If the view is
                    // missing, only the WebView step is skipped.
                    WebView webView = (WebView) findViewById(ViewLookup.getResourceId(getContext(), "jp_co_privonia_messaging_sdk_webview", "id"));

                    if(webView != null) {
                        if (webView.canGoBack()) {
                            webView.goBack();
                        }
                    }

                    SdkController.dismissPopup(getContext());
                }
            }

            // Returning true for every back event keeps the default back handling from also
            // running.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
