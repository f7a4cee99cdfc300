package com.galnolia.restoredeleted.callslog.callhistory.tracker.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Loads contact photos from their content URIs into image views.
 */
public class DrawableManager {

    /** Photos kept by URI for callers that ask for caching; shared by all managers. */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);

    public DrawableManager() {
    }

    /**
     * Decodes the image at uri and shows it in imageView. With useCache set, a photo decoded
     * earlier for the same URI is reused and a new one is remembered. A URI that yields no image
     * leaves the view as it was.
     */
    public void fetchDrawablefromURI(Context context, String uri, ImageView imageView, boolean useCache) {
        if (uri == null || uri.length() == 0 || imageView == null)
            return;
        Bitmap bitmap = useCache ? cache.get(uri) : null;
        if (bitmap == null) {
            InputStream in = null;
            try {
                in = context.getContentResolver().openInputStream(Uri.parse(uri));
                if (in != null)
                    bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("DrawableManager", "" + e.toString());
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (Exception ignored) {
                }
            }
            if (bitmap == null)
                return;
            if (useCache)
                cache.put(uri, bitmap);
        }
        imageView.setImageBitmap(bitmap);
    }
}
