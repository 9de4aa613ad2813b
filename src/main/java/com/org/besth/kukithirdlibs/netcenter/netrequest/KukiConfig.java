/*
 * Static settings shared by the HTTP client: disk cache and download directories, a saved cookie
 * and a fixed multipart boundary. The directories stay null until genDiskCacheDir runs with
 * external storage mounted.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class KukiConfig {

    private static String DISK_CACHE_DIR = null;
    private static String DISK_DOWNLOAD_DIR = null;
    private static String Cookie;
    private static String BOUNDRY = "-------------------------acebdf13572468";
    private KukiConfig() {
    }

    /**
     * Leaves both directories unchanged when external storage is not mounted or has no cache dir;
     * only the cache directory is created here with mkdirs.
     */
    protected static void genDiskCacheDir(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (context.getExternalCacheDir() == null)
                return;
            DISK_CACHE_DIR = new StringBuilder()
                    .append(context.getExternalCacheDir().getPath())
                    .append("/kukiHttp").toString();
            DISK_DOWNLOAD_DIR = context.getExternalFilesDir("kukiDownload").getPath();
            new File(DISK_CACHE_DIR).mkdirs();
        }
    }

    public static String cacheRootDirectory() {
        return DISK_CACHE_DIR;
    }

    public static String downloadRootDirectory() {
        return DISK_DOWNLOAD_DIR;
    }

    public static String getCookie() {
        return Cookie;
    }

    /**
     * A null cookie is ignored, so the last saved one stays and cannot be cleared through this
     * method.
     */
    public static void saveCookie(String cookie) {
        if (cookie == null)
            return;
        Cookie = cookie;
    }

    /**
     * boundry text
     */
    public static String boundryText() {
        return BOUNDRY;
    }
}
