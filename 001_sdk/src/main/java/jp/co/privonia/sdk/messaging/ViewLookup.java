/*
 * Looks up layouts, views and strings by resource name instead of generated constants, resolving
 * each name in the app's own package at run time.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

class ViewLookup {
    /**
     * getIdentifier returns 0 when no resource of that name and type exists.
     */
    static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static View inflateLayout(Context context, String layoutName) {
        int layoutId = getResourceId(context, layoutName, "layout");
        // Inflated with no parent, so the root's XML layout parameters are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    static View findViewByName(Context context, View parentView, String idName) {
        int id = getResourceId(context, idName, "id");
        return parentView.findViewById(id);
    }

    static String getStringByName(Context context, String name) {
        return context.getString(getResourceId(context, name, "string"));
    }
}
