/*
 * getInstance is synchronized, so concurrent first calls still build one shared cache keyed by
 * image URL.
 */
package com.beltara.jhb.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Volley's image cache: bitmaps in memory, up to an eighth of the heap.
 */
public class LruImageCache implements ImageLoader.ImageCache {

	private static LruImageCache instance;

	private final LruCache<String, Bitmap> cache;

	private LruImageCache() {
		// The limit is in bytes because sizeOf returns each bitmap's byte count: with a 256 MB
		// heap limit the cache keeps up to 32 MB and evicts the least recently used bitmaps beyond
		// that.
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized LruImageCache getInstance() {
		if (instance == null) {
			instance = new LruImageCache();
		}
		return instance;
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
