/*
 * Downloads an image from a URL and scales it to a square icon sized for the screen. The
 * constructor works out the edge length once, and loadBitmap reuses it for each download,
 * returning null when anything fails.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;

class IconLoader {
    private int iconSize;

    IconLoader(final Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager win = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dis = win.getDefaultDisplay();
        dis.getMetrics(displayMetrics);

        float scale = displayMetrics.scaledDensity;
        // The edge is 64 scaled pixels, and the int cast truncates it; for example, a
        // scaledDensity of 2.0 gives 128.
        iconSize = (int)(64 * scale);
    }

    Bitmap loadBitmap(final String location) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(location);
            InputStream is = imageUrl.openStream();

            Bitmap loadedBitmap = BitmapFactory.decodeStream(is, null, null);
            // Width and height both take iconSize, so the aspect ratio is not kept, and false
            // turns filtering off.
            bitmap = Bitmap.createScaledBitmap(loadedBitmap, iconSize, iconSize, false);
        } catch (Exception e) {
            // returns null when the image can't be fetched or decoded
        }
        return bitmap;
    }
}
