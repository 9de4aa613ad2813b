package com.org.besth.kukithirdlibs.netcenter.netloader.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

public class MemoryCache {

	/**
	 * Static, so every MemoryCache instance shares this one cache.
	 */
	protected static LruCache<Object,Object> cache;

	static{
		// The limit is an eighth of the heap in bytes, so a 256 MB heap holds 32 MB of bitmaps.
		int memMax = (int)(Runtime.getRuntime().maxMemory()/8);
		cache = new LruCache<Object,Object>(memMax){
			@Override
			protected int sizeOf(Object key, Object value){
				// A bitmap or a drawable's bitmap counts its pixel bytes; anything else, one
				if(value instanceof BitmapDrawable){
					value = ((BitmapDrawable)value).getBitmap();
				}
				return value instanceof Bitmap ? ((Bitmap)value).getByteCount() : 1;
			}
		};
	}

	protected MemoryCache(){

	}

	public boolean isCacheHit(Object key){
		if(cache.get(key)!=null){
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public <T> T readCache(Object key){
		Object value = cache.get(key);
		return (T)value;
	}

	public void cacheData(Object key,Object value){
		cache.put(key, value);
	}

	public void clearCacheByTag(Object key){
		cache.remove(key);
	}

	/**
	 * Empties the shared static cache in place, so every instance, and a thread reading it at the
	 * time, sees it empty.
	 */
	public void clearCache(){
		cache.evictAll();
	}

}
