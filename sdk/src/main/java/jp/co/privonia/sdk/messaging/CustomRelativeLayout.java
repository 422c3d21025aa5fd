/*
 * Layout that takes over the back key: a back press that goes down and then up on this layout
 * steps the SDK web view back if it has history, then asks SdkManager to dismiss the popup. All
 * other keys go through the normal dispatch.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

public class CustomRelativeLayout extends RelativeLayout {

    private boolean backKeyPressed = false;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                backKeyPressed = true;
            }
            // The flag makes the up event act only after a down event reached this view, so a
            // release from a press begun elsewhere is ignored. Every back event is consumed by
            // returning true, whether or not it acted.
            if (backKeyPressed && event.getAction() == KeyEvent.ACTION_UP) {
                backKeyPressed = false;
                WebView v = this.findViewById(ResourceHelper.getResourceId(getContext(), "jp_co_privonia_messaging_sdk_webview", "id"));
                if (v != null && v.canGoBack()) {
                    v.goBack();
                }
                SdkManager.dismissPopup(getContext());
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }
}
