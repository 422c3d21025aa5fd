/*
 * Downloads an image from a URL and scales it to a square thumbnail sized from the display's
 * scaled density.
 */
package jp.co.privonia.sdk.messaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.InputStream;
import java.net.URL;

class ThumbnailLoader {
    private int thumbnailSize;

    ThumbnailLoader(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        // 64 scaled pixels, truncated: scaledDensity 3.0 gives 192 and 2.625 gives 168.
        thumbnailSize = (int)(metrics.scaledDensity * 64);
    }

    // URL の画像をダウンロードし、サムネイルサイズに縮小したBitmapとして返す。
    // 失敗した場合は null を返す。
    Bitmap loadThumbnail(String url) {
        InputStream input = null;

        try {
            // The network fetch runs on the calling thread.
            input = new URL(url).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(input, null, null);
            // Scaled to a square without keeping the aspect ratio and without filtering; a failed
            // decode yields null, the scaling then throws, and the catch returns null.
            return Bitmap.createScaledBitmap(bmp, thumbnailSize, thumbnailSize, false);
        } catch (Exception e) {
            return null;
        }
    }
}
