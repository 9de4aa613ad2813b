/*
 * Two-level cache for loaded data, keyed by a task's resource mark: memory is checked first, then
 * a file on disk. Reads pass what is found to the task's data parser, as the stored object or as a
 * stream over the file, and writes store the parser's data in both levels. DiskCache.init must run
 * before the disk level can hit or store, since it sets the directory. A single shared instance is
 * created on first request.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.cache;

import android.content.Context;
import android.util.Log;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;
import com.org.besth.kukithirdlibs.netcenter.netloader.request.AbstractTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CacheCenter {

	static CacheCenter instance;

	MemoryCache memoryCache;
	DiskCache diskCache;

	private CacheCenter(){
		memoryCache = new MemoryCache();
		diskCache = new DiskCache();
	}

	public static void init(Context context){
		DiskCache.init(context);
	}

	/**
	 * Returns the shared instance, building it on the first call; later calls return that same
	 * object.
	 */
	public static CacheCenter createInstance(){
		if(instance==null){
			instance = new CacheCenter();
		}
		return instance;
	}

	
	public <T> boolean isCacheHit(AbstractTask<T> task){
		try{
			Object key = task.getResourceMark();
			// The disk is only consulted when memory misses; a LoaderException from
			// getResourceMark is printed and counts as a miss.
			return memoryCache.isCacheHit(key)||diskCache.isCacheHit(key);
		}catch(LoaderException e){
			e.printStackTrace();
			return false;
		}
	}
	
	protected <T> boolean isMemoryCacheHit(AbstractTask<T> task){
		try{
			Object key = task.getResourceMark();
			return memoryCache.isCacheHit(key);
		}catch(LoaderException e){
			e.printStackTrace();
			return false;
		}
	}
	
	protected <T> boolean isDiskCacheHit(AbstractTask<T> task){
		try{
			Object key = task.getResourceMark();
			return diskCache.isCacheHit(key);
		}catch(LoaderException e){
			e.printStackTrace();
			return false;
		}
	}


	public <T> void tryToReadCache(AbstractTask<T> task)throws LoaderException{
		try{
			Object key = task.getResourceMark();
			// On a miss in both levels neither branch runs, no exception is thrown and the parser
			// receives nothing.
			if(memoryCache.isCacheHit(key)){
				Log.i("LoaderCache","MemoryCache Catch");
				T t = memoryCache.readCache(key);
				task.getDataParser().readDataFromMemory(t);
			}
			else if(diskCache.isCacheHit(key)){
				Log.i("LoaderCache","DiskCache Catch");
				File file = diskCache.readCache(key);
				FileInputStream fis = new FileInputStream(file);
				try{
					task.getDataParser().readDataFromStream(fis);
				}finally{
					// closed even when the parser throws
					fis.close();
				}
			}
		}catch(FileNotFoundException e){
			// Raised when the file vanished between the hit check and opening it; the IOException
			// branch covers the close and the parser's read.
			throw new LoaderException("Disk File Not Found");
		}catch(IOException e){
			throw new LoaderException("Disk File Close Exception");
		}
	}


	public <T> void cacheData(AbstractTask<T> task){
		try{
			memoryCache.cacheData(task.getResourceMark(),task.getDataParser().getData());
			// Memory is written first, so it keeps the value even if the disk write then throws;
			// the disk level stores only Bitmap or BitmapDrawable data.
			diskCache.cacheData(task.getResourceMark(),task.getDataParser().getData());
		}catch(LoaderException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the entry from both levels.
	 */
	public void clearCacheByTag(Object key){
		memoryCache.clearCacheByTag(key);
		diskCache.clearCacheByTag(key);
	}

	public void clearCache(){
		memoryCache.clearCache();
		diskCache.clearCache();
	}
}
