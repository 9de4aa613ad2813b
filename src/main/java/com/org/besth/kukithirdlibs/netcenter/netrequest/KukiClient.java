/*
 * Runs HTTP requests with a memory and disk cache in front of a network step that subclasses
 * provide. execute attaches a fresh Response and a Handler-posting wrapper around the caller's
 * callback to the request, then either loads the cached copy through the request's parser or calls
 * connectToNetwork, and finally posts onSuccess with the response data, storing it in memory, or
 * posts onFailure with the error message. executeAsync runs the same path on a SmartExecutor
 * thread. The static Handler and the createDefault instance are shared by all callers, while each
 * client has its own cache.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import com.org.besth.kukithirdlibs.netcenter.netrequest.exception.KukiHttpException;
import com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SchedulePolicy;
import com.org.besth.kukithirdlibs.netcenter.netrequest.executor.SmartExecutor;
import com.org.besth.kukithirdlibs.netcenter.netrequest.impl.url.URLConnectionClient;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.AbstractRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.response.Response;

import java.io.File;

public abstract class KukiClient {
    private SmartExecutor mExecutor;
    /**
     * The shared instance returned by createDefault; createWithPoolsize never sets it.
     */
    private static KukiClient mClient;
    /**
     * Keyed by request URL, each entry carrying the time it was stored for expiry checks.
     */
    private LruCache<String, CacheData<?>> memoryCache;
    /**
     * Created when the class is first loaded, with that thread's Looper (the no-argument Handler
     * throws if the thread has none), so every wrapped callback runs on that thread.
     */
    private static Handler mHandler = new Handler();

    protected KukiClient() {
        this.mExecutor = SmartExecutor.createDefault();
        mExecutor.setSchedulePolicy(SchedulePolicy.FirstInFirstRun);
        // Cache capacity is an eighth of the max heap size, in bytes
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        // Example: with a 256 MB max heap the budget is 32 MB; a 100 by 100 ARGB_8888 bitmap
        // counts 40,000 and the string "hello" counts 10, and least recently used entries are
        // evicted once the total passes the budget.
        memoryCache = new LruCache<String, CacheData<?>>(cacheSize) {
            @Override
            protected int sizeOf(String key, CacheData<?> value) {
                // A bitmap counts its pixel bytes and a string two bytes a char; other data, one
                if (value.data instanceof Bitmap) {
                    return ((Bitmap) value.data).getByteCount();
                }
                if (value.data instanceof String) {
                    return ((String) value.data).length() * 2;
                }
                return 1;
            }
        };
    }

    /**
     * Fills the disk cache and download directories in KukiConfig, which stay null until this has
     * run.
     */
    public static void init(Context context) {
        KukiConfig.genDiskCacheDir(context);
    }

    /**
     * Lazily makes one URLConnectionClient and returns that same instance on later calls.
     */
    public static KukiClient createDefault() {
        if (mClient == null)
            mClient = new URLConnectionClient();
        return mClient;
    }

    /**
     * Builds a new client on each call, not the shared one, and swaps in an executor of the given
     * core size; the FirstInFirstRun policy set in the constructor stays on the discarded
     * executor.
     */
    public static KukiClient createWithPoolsize(int corePoolSize) {
        KukiClient client = new URLConnectionClient();
        client.mExecutor = SmartExecutor.createWithCoreSize(corePoolSize);
        return client;
    }

    /**
     * Returns at once; execute runs on an executor thread, and its callback events are still
     * delivered through mHandler.
     */
    public <T> void executeAsync(final AbstractRequest<T> request,
                                 final HttpCallback<T> callback) {
        this.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                execute(request, callback);
            }
        });
    }

    /**
     * Runs the whole request on the calling thread and blocks it until done; outcome events are
     * posted to mHandler rather than called inline.
     */
    public <T> void execute(AbstractRequest<T> request, HttpCallback<T> callback) {
        // The response must be attached before isCacheHit, whose finally block writes the hit flag
        // through request.getResponse().
        Response<T> response = generateResponse(request);
        request.setResponse(response);
        WrappedHttpCallback<T> wrappedCallback = new WrappedHttpCallback<>(callback);
        wrappedCallback.setResponse(response);
        // The request gets the wrapper, not the caller's callback, so events sent through the
        // request's callback are posted via mHandler.
        request.setHttpCallback(wrappedCallback);
        KukiHttpException ex = null;
        try {
            // A valid cached copy is read from memory or disk; a miss or expired entry goes to the
            // subclass's network code.
            if (isCacheHit(request)) {
                tryToCacheHit(request);
            } else {
                tryToLoadFromNetwork(request);
            }
        } catch (KukiHttpException e) {
            ex = e;
            Log.w("KukiClient", e.getErrorMsg());
        } catch (RuntimeException e) {
            // A fault in the params, connection or parser fails the request as well
            ex = new KukiHttpException(e);
            Log.w("KukiClient", ex.getErrorMsg());
        } finally {
            // Any failure is turned into onFailure; on success the loaded data goes to the
            // callback and is then cached.
            if (ex == null) {
                // The data is read here on the worker thread and handed to the posted callback; on
                // a cache hit tryToCacheHit already stored it, so the entry is put again with a
                // fresh time.
                wrappedCallback.onSuccess(response.getData());
                tryToKeepCache(response);
            } else {
                // Only the error message reaches the callback; the exception object itself is not
                // passed on.
                wrappedCallback.onFailure(ex.getErrorMsg());
            }
        }

    }

    /**
     * Subclasses may return another Response as long as it carries the request, since
     * tryToKeepCache reads the request back from it.
     */
    protected <T> Response<T> generateResponse(AbstractRequest<T> request) {
        Response<T> response = new Response<>();
        response.setRequest(request);
        return response;
    }

    /**
     * Memory is checked first, then the request's own file; an effective time of 0 means a cached
     * copy never expires. Example with 5000 ms: a memory entry stored at 1000 with now at 6000
     * differs by 5000, a miss because the test is strict, while a file last modified at 1000 is a
     * hit because the disk test uses <=.
     */
    protected boolean isCacheHit(AbstractRequest<?> request) {
        boolean cacheHit = false;
        try {
            if (request.isCacheSupport()) {
                String url = request.getURL();
                if (memoryCache.get(url) != null) {
                    long effectMills = request.cacheEffectiveTimes();
                    if (effectMills == 0) {
                        cacheHit = true;
                    } else {
                        long currentMills = System.currentTimeMillis();
                        long cachedMills = memoryCache.get(url).cachedMillis;
                        long timeDiff = currentMills - cachedMills;
                        cacheHit = timeDiff < effectMills;
                    }
                } else {
                    // Reached only when memory has no entry for the URL; a null or absent file
                    // leaves the result false.
                    File file = request.getSpecifyFile();
                    if (file != null && file.exists()) {
                        cacheHit = true;
                        long effectMills = request.cacheEffectiveTimes();
                        if (effectMills == 0) {
                            cacheHit = true;
                        } else {
                            long currentMills = System.currentTimeMillis();
                            long cachedMills = file.lastModified();
                            long timeDiff = currentMills - cachedMills;
                            cacheHit = timeDiff <= effectMills;
                        }
                    }
                }
            }
            return cacheHit;
        } finally {
            // Records the result on the response even when reading the URL or file throws.
            request.getResponse().setIsCacheHit(cacheHit);
        }
    }

    /**
     * Loads the cached copy into the request's parser, memory first, then the file; the finally
     * re-stores the response data in memory, even when the file has vanished since isCacheHit and
     * nothing was read.
     */
    protected <T> void tryToCacheHit(AbstractRequest<T> request)
            throws KukiHttpException {
        try {
            String url = request.getURL();
            if (memoryCache.get(url) != null) {
                @SuppressWarnings("unchecked")
                T data = (T) memoryCache.get(url).data;
                request.getDataParser().readDataFromMemory(data);
            } else {
                File file = request.getSpecifyFile();
                if (file == null || !file.exists())
                    return;
                request.getDataParser().readDataFromDisk(file);
            }
        } finally {
            tryToKeepCache(request.getResponse());
        }
    }

    /**
     * Stores only for requests that support caching, under their URL; a put replaces any older
     * entry for that URL and resets its time, which restarts the memory expiry.
     */
    protected <T> void tryToKeepCache(Response<T> response) {
        AbstractRequest<T> request = response.getRequest();
        if (request.isCacheSupport()) {
            CacheData<T> cacheData = new CacheData<>();
            cacheData.data = response.getData();
            cacheData.cachedMillis = System.currentTimeMillis();
            cacheData.url = request.getURL();
            memoryCache.put(cacheData.url, cacheData);
        }
    }

    protected <T> void tryToLoadFromNetwork(AbstractRequest<T> request)
            throws KukiHttpException {
        connectToNetwork(request);
    }

    /**
     * A normal return counts as success, after which execute reads the result from the response;
     * failures are expected as KukiHttpException.
     */
    protected abstract <T> void connectToNetwork(AbstractRequest<T> request) throws KukiHttpException;

    /**
     * One memory entry: the data, the time it was stored for expiry checks, and its URL key.
     */
    class CacheData<T> {
        T data;
        long cachedMillis;
        String url;
    }

    /**
     * Forwards each event to the caller's callback by posting it to mHandler, so events keep their
     * sending order on that thread.
     */
    class WrappedHttpCallback<T> extends HttpCallback<T> {
        protected HttpCallback<T> realCallback;
        public WrappedHttpCallback(HttpCallback<T> callback) {
            this.realCallback = callback;
        }

        /**
         * Runs at once rather than posted, so both callbacks hold the response before any posted
         * event arrives.
         */
        @Override
        public void setResponse(Response<T> response) {
            super.setResponse(response);
            this.realCallback.setResponse(response);
        }

        @Override
        public void preStart() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.preStart();
                }
            });
        }

        @Override
        public void onDownloadProgressUpdate(final float progressValue) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.onDownloadProgressUpdate(progressValue);
                }
            });
        }

        @Override
        public void onUploadProgressUpdate(final float progressValue) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.onUploadProgressUpdate(progressValue);
                }
            });
        }

        @Override
        public void onUploadProgressUpdate(final float progressValue, final File file) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.onUploadProgressUpdate(progressValue, file);
                }
            });
        }

        /**
         * onFinish is called after the caller's onSuccess and posts again, so the caller's
         * onFinish runs in a later message; onFailure does the same.
         */
        @Override
        public void onSuccess(final T data) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.onSuccess(data);
                    onFinish();
                }
            });
        }

        @Override
        public void onFailure(final String errorMsg) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.onFailure(errorMsg);
                    onFinish();
                }
            });
        }

        @Override
        public void onFinish() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    realCallback.onFinish();
                }
            });
        }
    }
}
