package com.org.besth.kukithirdlibs.netcenter.netloader.cache;

import android.util.LruCache;

public class MemoryCache {

	/**
	 * Static, so every MemoryCache instance shares this one cache.
	 */
	protected static LruCache<Object,Object> cache;

	static{
		// Without a sizeOf override, LruCache counts entries, so a 256 MB heap gives a limit of
		// 33554432 entries.
		int memMax = (int)(Runtime.getRuntime().maxMemory()/8);
		cache = new LruCache<Object,Object>(memMax);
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
	 * Swaps in a fresh static cache, so every instance sees it empty.
	 */
	public void clearCache(){
		cache = null;
		int memMax = (int)(Runtime.getRuntime().maxMemory()/8);
		cache = new LruCache<Object,Object>(memMax);
	}

}
