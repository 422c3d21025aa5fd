/*
 * Looks up SDK resources by name in the host app's package at run time, instead of through
 * generated R ids.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 内部用リソース取得
 */
class ResourceHelper {

    /**
     * ResourceID取得
     * @param name      ファイル名
     * @param defType   リソースのタイプ(layout等)
     */
    static int getResourceId(Context ctx, String name, String defType) {
        // getIdentifier returns 0 when nothing matches, and callers pass that 0 straight on.
        return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    static View inflateLayout(Context ctx, String name) {
        int resourceId = getResourceId(ctx, name, "layout");
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflating with a null parent leaves the root's layout params unapplied; the overlay
        // window's params from PopupOverlayManager size the view instead.
        return inflater.inflate(resourceId, null);
    }

    static <T extends View> T findViewByName(Context ctx, View root, String name) {
        int id = getResourceId(ctx, name, "id");
        return root.findViewById(id);
    }

    static String getStringResource(Context ctx, String name) {
        int strId = getResourceId(ctx, name, "string");
        return ctx.getString(strId);
    }
}
