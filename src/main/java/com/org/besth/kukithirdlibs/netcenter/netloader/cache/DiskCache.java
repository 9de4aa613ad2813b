/*
 * Keeps bitmaps as JPEG files in one directory, one file per key named by the key's hashCode, and
 * treats an existing file as a hit. The directory is set by init under the app's external cache
 * directory, only when external storage is mounted; while it is unset, lookups miss and writes and
 * clears do nothing. Keys with equal hash codes map to the same file.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.org.besth.kukithirdlibs.netcenter.netloader.exeception.LoaderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DiskCache{

	public static String CacheDir;

	protected DiskCache(){
		
	}
	public static void init(Context context){
		// A later init keeps the directory chosen first.
		if (CacheDir != null)
			return;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			CacheDir = context.getExternalCacheDir().getPath() + "/kukicache";
			File file = new File(CacheDir);
			file.mkdirs();
		}
	}
	
	public boolean isCacheHit(Object key){
		File file = getSpecifyFile(key);
		return file != null && file.exists();
	}
	
	public File readCache(Object key){
		return getSpecifyFile(key);
	}
	
	public File getSpecifyFile(Object key){
		if(CacheDir==null){
			return null;
		}
		
		// For example, the key "abc" has hashCode 96354 and maps to CacheDir/96354.
		return new File(CacheDir + "/" + key.hashCode());
	}
	
	public void cacheData(Object key,Object value)throws LoaderException{
		File cacheFile = getSpecifyFile(key);
		// An existing file is never rewritten, so the first bitmap stored for a key stays until it
		// is cleared.
		if(cacheFile == null || cacheFile.exists()){
			return;
		}

		Bitmap bitmap = null;
		if(value instanceof Bitmap){
			bitmap = (Bitmap) value;
		}
		else if(value instanceof BitmapDrawable){
			bitmap = ((BitmapDrawable)value).getBitmap();
		}
		
		// Values of other types are not written and raise no error.
		if(bitmap != null){
			FileOutputStream fos = null;
			try {
				if(!cacheFile.exists()){
					cacheFile.createNewFile();
				}
				fos = new FileOutputStream(cacheFile);
				// Written at quality 100; JPEG keeps no alpha channel.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			} catch (Exception e) {
				// A part-written file would be taken for a hit later: close it and drop it
				try {
					if(fos != null){
						fos.close();
					}
				} catch (IOException ignored) {
				}
				cacheFile.delete();
				throw new LoaderException("Create CacheFile "+key+" Exception");
			}
		}
		
	}
	
	public void clearCacheByTag(Object key){
		File file = getSpecifyFile(key);
		if(file==null){
			return ;
		}
		
		if(file.exists()&&file.isFile()){
			file.delete();
		}
	}
	
	public void clearCache(){
		if(CacheDir==null){
			return;
		}
		File file = new File(CacheDir);
		File[] files = file.listFiles();
		// null when the directory is gone, as then there is nothing to clear
		if(files == null){
			return;
		}
		// Only plain files are deleted; subdirectories stay.
		for(File temp:files){
			if(temp.isFile()){
				temp.delete();
			}
		}
	}
	
}
