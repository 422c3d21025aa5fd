/*
 * Closes a single popup when its negative button is tapped. The button's tag holds the popup root
 * set by PopupViewTask, and only that view is removed, after the locks are released.
 */
package jp.co.privonia.sdk.messaging;

import android.view.View;

/**
 * ポップアップ Negative ボタン押下時処理
 */
class PopupNegativeListener implements View.OnClickListener {

    final PopupViewTask viewTask;

    PopupNegativeListener(PopupViewTask viewTask) {
        this.viewTask = viewTask;
    }

    @Override
    public void onClick(final View v) {
        View popupView = (View) v.getTag();
        this.viewTask.showTask.manager.releaseLocks();
        this.viewTask.showTask.manager.removeOverlayView(popupView);
    }
}
