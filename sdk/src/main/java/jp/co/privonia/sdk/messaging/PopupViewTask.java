/*
 * Builds the popup view on the main thread and attaches it as an overlay. The layout and views are
 * found by name through ResourceHelper and filled from the manager's style and the message. They
 * are wired to the positive and negative listeners, which reach the manager and message through
 * this task's showTask. The view is added only after every field and listener is set.
 */
package jp.co.privonia.sdk.messaging;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View 操作するタスク
 * ポップアップViewを描画
 * ボタン押下時の処理設定
 * 画面に追加
 */
class PopupViewTask extends SafeTask {
    final PopupShowTask showTask;
    final Bitmap thumbnail;
    final boolean isLocked;

    PopupViewTask(PopupShowTask showTask, Bitmap thumbnail, boolean isLocked) {
        this.showTask = showTask;
        this.thumbnail = thumbnail;
        this.isLocked = isLocked;
    }

    @Override
    public void execute() {
        View popupView = ResourceHelper.inflateLayout(showTask.manager.context, "jp_co_privonia_messaging_sdk_notification_popup");
        ImageView popupIcon = ResourceHelper.findViewByName(showTask.manager.context, popupView,
                "jp_co_privonia_messaging_sdk_notification_popup_icon");
        // A result of 0 means no drawable was found, so the layout's own image stays.
        if (showTask.manager.getIconResourceId() != 0) {
            popupIcon.setImageResource(showTask.manager.getIconResourceId());
        }
        // A loaded thumbnail replaces the configured icon because it is set afterwards.
        if (thumbnail != null) {
            popupIcon.setImageBitmap(thumbnail);
        }
        // Only reached with isLocked true below API 21, since PopupShowTask stops earlier on newer
        // versions; the solid background covers what lies behind the translucent window.
        if (isLocked) {
            popupView.setBackgroundColor(Color.BLACK);
        }

        TextView popupName = ResourceHelper.findViewByName(showTask.manager.context, popupView,
                "jp_co_privonia_messaging_sdk_notification_popup_name");

        String title = showTask.manager.style.getNotificationTitle();

        if (title == null) {
            title = "タイトル未指定";
        }

        popupName.setText(title);
        TextView message = ResourceHelper.findViewByName(showTask.manager.context, popupView,
                "jp_co_privonia_messaging_sdk_notification_popup_text");
        //メッセージがnullなら空文字を表示
        String msg;
        if(showTask.message.body != null) {
            msg = showTask.message.body;
        } else {
            msg = "";
        }
        message.setText(msg);

        Button btnPositive = ResourceHelper.findViewByName(showTask.manager.context, popupView,
                "jp_co_privonia_messaging_sdk_popup_button_positive");
        btnPositive.setOnClickListener(new PopupPositiveListener(this));

        Button btnNegative = ResourceHelper.findViewByName(showTask.manager.context, popupView,
                "jp_co_privonia_messaging_sdk_popup_button_negative");
        // The negative listener reads this tag to know which popup to remove; the positive
        // listener removes all popups instead.
        btnNegative.setTag(popupView);
        btnNegative.setOnClickListener(new PopupNegativeListener(this));

        // 表示
        showTask.manager.addOverlayView(popupView);
    }
}
