/*
 * Memory cache behind Volley's ImageLoader, keyed by URL; sizeOf counts each bitmap's bytes, so
 * maxBytes caps the total pixel memory and the least recently used bitmaps are evicted first.
 */
package com.fenvelia;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Volley's memory image cache, sized by the bitmaps' bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

	public BitmapLruImageCache(int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String url, Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
