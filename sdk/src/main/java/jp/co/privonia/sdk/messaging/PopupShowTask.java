/*
 * Runs on the worker thread started by PopupOverlayManager.showPopup and prepares a popup without
 * touching any views.
 */
package jp.co.privonia.sdk.messaging;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

/**
 * ポップアップを表示するタスク
 * 表示に必要な情報（サムネ画像）を整理し、描画タスクへ委譲
 */
class PopupShowTask extends SafeTask {
    final PopupOverlayManager manager;
    final PushMessage message;
    final boolean isLocalPush;

    PopupShowTask(PopupOverlayManager manager, PushMessage message, boolean isLocalPush) {
        this.manager = manager;
        this.message = message;
        this.isLocalPush = isLocalPush;
    }

    @Override
    public void execute() {
        // 画面 on
        manager.wakeUpScreen();

        // 5.0以上でロックされている場合は表示しない
        boolean isLocked = manager.keyguardManager.inKeyguardRestrictedInputMode();
        // On API 21 and later a locked device gets no popup: the wake lock just taken is released
        // and nothing is shown. Below API 21 the popup still appears, and isLocked gives it a
        // black background.
        if (isLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager.releaseLocks();
            return;
        }

        Bitmap thumbnail = null;
        // The thumbnail loads here on the worker thread; a null result leaves the configured icon
        // in place.
        if (!TextUtils.isEmpty(message.thumbnailUrl)) {
            ThumbnailLoader thumbnailLoader = new ThumbnailLoader(manager.context);
            thumbnail = thumbnailLoader.loadThumbnail(message.thumbnailUrl);
        }

        //region View の操作は MainThread で行う
        MainThread.post(new PopupViewTask(this, thumbnail, isLocked));
        //endregion

    }

}
