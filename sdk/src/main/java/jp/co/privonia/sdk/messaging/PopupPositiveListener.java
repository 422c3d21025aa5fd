/*
 * Handles the popup's positive button. It releases the locks, removes every attached popup, and
 * broadcasts a launch intent for the message through LocalBroadcastManager. A LaunchActionReceiver
 * is registered for its filter before sending, so it is listening when the intent is delivered.
 * The task's isLocalPush flag chooses between the local-push and remote-push intent.
 */
package jp.co.privonia.sdk.messaging;

import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * ポップアップ Positive ボタン押下時処理
 */
class PopupPositiveListener implements View.OnClickListener {

    final PopupViewTask viewTask;

    PopupPositiveListener(PopupViewTask viewTask) {
        this.viewTask = viewTask;
    }

    @Override
    public void onClick(View v) {
        this.viewTask.showTask.manager.releaseLocks();
        this.viewTask.showTask.manager.removeAllOverlayViews();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.viewTask.showTask.manager.context.getApplicationContext());
        broadcastManager.registerReceiver(new LaunchActionReceiver(), LaunchActionReceiver.newFilter());
        if (this.viewTask.showTask.isLocalPush) {
            // ローカルプッシュの場合
            broadcastManager.sendBroadcast(
                    LaunchActionReceiver.newLaunchFromLocalPushIntent(this.viewTask.showTask.manager.context, this.viewTask.showTask.message)
            );
        } else {
            // 正規のプッシュの場合
            broadcastManager.sendBroadcast(
                    LaunchActionReceiver.newLaunchFromPushIntent(this.viewTask.showTask.manager.context, this.viewTask.showTask.message)
            );
        }
    }
}
