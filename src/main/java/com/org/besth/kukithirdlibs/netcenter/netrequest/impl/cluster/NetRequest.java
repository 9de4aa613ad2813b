/*
 * Static entry point that builds typed requests and hands them to one shared KukiClient for
 * asynchronous execution. init must run first because it creates that client; before then, every
 * request method dereferences a null client. Each helper sets the URL and RequestMethod, attaches
 * params when it takes them, and passes the request and callback to executeAsync. Most helpers
 * then return the request so the caller keeps a handle on it. Parsed results reach the caller only
 * through the HttpCallback.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.impl.cluster;

import android.content.Context;
import android.graphics.Bitmap;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiClient;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;
import com.org.besth.kukithirdlibs.netcenter.netrequest.params.AbstractParams;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.AbstractRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.BitmapRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.FileRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.StringRequest;

import java.io.File;

public class NetRequest {

    /**
     * 禁止new
     */
    private NetRequest() {
    }

    /**
     * Single client shared by all static helpers; each call to init replaces it.
     */
    private static KukiClient mClient;

    public static void init(Context context) {
        // The library receives the context before the default client is created.
        KukiClient.init(context);
        mClient = KukiClient.createDefault();
    }

    /**
     * 请求并且解析为String
     */
    public static StringRequest post(String url, AbstractParams params,
                               HttpCallback<String> callback) {
        StringRequest request = new StringRequest(url, RequestMethod.Post);
        request.setParams(params);
        // The request is handed to the client before it is returned, so the callback may run
        // before the caller uses the returned object.
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 请求并且解析为String
     */
    public static StringRequest get(String url, AbstractParams params,
                               HttpCallback<String> callback) {
        // Same flow as post; only the RequestMethod differs.
        StringRequest request = new StringRequest(url, RequestMethod.Get);
        request.setParams(params);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为Bitmap
     */
    public static BitmapRequest downloadBitmap(String url, String downloadName,
                                               HttpCallback<Bitmap> callback) {
        // Download without params: only the URL, the target file name and the method reach the
        // request.
        BitmapRequest request = new BitmapRequest(url, downloadName, RequestMethod.Download);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为Bitmap
     */
    public static BitmapRequest downloadBitmap(String url, AbstractParams params, String downloadName,
                                               HttpCallback<Bitmap> callback) {
        // Same as the previous overload, with params attached before execution.
        BitmapRequest request = new BitmapRequest(url, downloadName, RequestMethod.Download);
        request.setParams(params);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为Bitmap
     */
    public static BitmapRequest downloadBitmap(String url, File downloadFile,
                                               HttpCallback<Bitmap> callback) {
        // Takes a File instead of a name, so the caller chooses the exact target.
        BitmapRequest request = new BitmapRequest(url, downloadFile, RequestMethod.Download);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为Bitmap
     */
    public static void downloadBitmap(String url, AbstractParams params,
                                      File downloadFile, HttpCallback<Bitmap> callback) {
        // Same as the File overload but with params; the request is executed and not handed back
        // to the caller.
        BitmapRequest request = new BitmapRequest(url, downloadFile, RequestMethod.Download);
        request.setParams(params);
        mClient.executeAsync(request, callback);
    }
    /**
     * 下载并且解析为File
     */
    public static FileRequest downloadFile(String url, String downloadName,
                                               HttpCallback<File> callback) {
        // FileRequest delivers a File to the callback instead of a Bitmap; otherwise these
        // overloads mirror downloadBitmap.
        FileRequest request = new FileRequest(url, downloadName, RequestMethod.Download);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为File
     */
    public static FileRequest downloadFile(String url, AbstractParams params, String downloadName,
                                           HttpCallback<File> callback) {
        FileRequest request = new FileRequest(url, downloadName, RequestMethod.Download);
        request.setParams(params);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为File
     */
    public static FileRequest downloadFile(String url, File downloadFile,
                                           HttpCallback<File> callback) {
        // The target is the given File rather than a name.
        FileRequest request = new FileRequest(url, downloadFile, RequestMethod.Download);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 下载并且解析为File
     */
    public static FileRequest downloadFile(String url, AbstractParams params,
                                          File downloadFile, HttpCallback<File> callback) {
        // Sets both params and an explicit File, the fullest download variant.
        FileRequest request = new FileRequest(url, downloadFile, RequestMethod.Download);
        request.setParams(params);
        mClient.executeAsync(request, callback);
        return request;
    }
    /**
     * 上传并且解析为String
     */
    public static StringRequest upload(String url, AbstractParams params,
                                 HttpCallback<String> callback) {
        // Same flow as post with the Upload method; the reply is delivered as a String.
        StringRequest request = new StringRequest(url, RequestMethod.Upload);
        request.setParams(params);
        mClient.executeAsync(request, callback);
        return request;
    }

    /**
     * Generic path for any prebuilt request type: the caller configures URL, method and params
     * beforehand and gets the same instance back.
     */
    public static <T> AbstractRequest<T> executeAsync(AbstractRequest<T> request,
                                                      HttpCallback<T> callback) {
        mClient.executeAsync(request, callback);
        return request;
    }
}
