package org.melvetor.danmaku.adapter;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images in the background into a memory cache and hands each to its callback on the main
 * thread.
 */
public class AsyncImageLoader {
	private final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public Drawable getDrawableFromMemCache(String imageUrl) {
		synchronized (imageCache) {
			SoftReference<Drawable> reference = imageCache.get(imageUrl);
			return reference == null ? null : reference.get();
		}
	}

	/**
	 * Returns the cached image, or null when there is none or refresh asks for a new copy; then,
	 * unless cacheOnly, the image is downloaded and the callback gets it.
	 */
	public Drawable loadDrawable(final String imageUrl, boolean refresh, boolean cacheOnly,
			final ImageCallback callback) {
		Drawable cached = refresh ? null : getDrawableFromMemCache(imageUrl);
		if (cached != null || cacheOnly) {
			return cached;
		}
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
