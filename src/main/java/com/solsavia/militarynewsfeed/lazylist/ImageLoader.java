/*
 * DisplayImage first records which url each view now wants. It then either sets a cached bitmap at
 * once, or clears the view and queues a download on a pool of three threads. The worker decodes
 * through load, caches any non-null result by url, and posts back to the main looper. There the
 * bitmap is set only if the view's latest recorded url is still the same, so a reused list row
 * never shows an image meant for an earlier item. The LruCache counts entries, holding up to 100
 * bitmaps and dropping the least recently used.
 */
package com.solsavia.militarynewsfeed.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.solsavia.militarynewsfeed.USMilitaryNews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images off the main thread, scaled down to about the size given, keeps them in a memory
 * cache and sets each one on its view if the view still wants that url.
 */
public class ImageLoader {

  private static final String TAG = ImageLoader.class.getSimpleName();

  private final int mRequiredSize;

  private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(100);

  /**
   * Latest url requested for each view. Keys are weak, so views that are collected leave the map.
   */
  private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

  private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

  private final Handler mHandler = new Handler(Looper.getMainLooper());

  public ImageLoader(Context context, int requiredSize) {
    mRequiredSize = requiredSize;
  }

  public void DisplayImage(final String url, final ImageView imageView) {
    mImageViews.put(imageView, url);
    Bitmap cached = mCache.get(url);
    if (cached != null) {
      imageView.setImageBitmap(cached);
      return;
    }
    // Clearing the drawable stops a reused view from showing its previous image while the new one
    // loads.
    imageView.setImageDrawable(null);
    mExecutor.execute(new Runnable() {

      @Override
      public void run() {
        final Bitmap bitmap = load(url);
        // A failed load is not cached, so the next request for that url tries again. Null is still
        // posted, and clears the view if the view still wants this url.
        if (bitmap != null) {
          mCache.put(url, bitmap);
        }
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            if (url.equals(mImageViews.get(imageView))) {
              imageView.setImageBitmap(bitmap);
            }
          }
        });
      }
    });
  }

  /**
   * Halves the image while both sides stay at least the required size.
   */
  private Bitmap load(String url) {
    try {
      InputStream in = new URL(url).openStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      in.close();
      // The whole response is buffered because it is decoded twice: first for bounds only, then
      // for pixels.
      byte[] data = out.toByteArray();

      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
      int scale = 1;
      // Example with required size 100 and a 900 x 500 image: 450 and 250 pass, so scale becomes
      // 2; 225 and 125 pass, so scale becomes 4; then 112 and 62 fail, leaving scale 4 and a
      // decoded bitmap of about 225 x 125.
      while (bounds.outWidth / scale / 2 >= mRequiredSize && bounds.outHeight / scale / 2 >= mRequiredSize) {
        scale *= 2;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = scale;
      return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    } catch (Exception e) {
      // Any failure, in the network or in decoding, returns null, and it is logged only when debug
      // logging is on.
      if (USMilitaryNews.DEBUG_LOGGING) Log.e(TAG, "", e);
      return null;
    }
  }
}
