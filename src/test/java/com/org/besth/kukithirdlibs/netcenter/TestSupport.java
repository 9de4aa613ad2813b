/*
 * Tests combine these helpers in one pattern: enqueue a response (using png for images), start a
 * request with a Recorder, call await on a Recorder field, then inspect the request the server
 * received with taken. Callbacks land on the main looper, so Recorder fields change only while
 * that looper is pumped.
 */
package com.org.besth.kukithirdlibs.netcenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Waits for callbacks posted to the main looper and for requests at the server, records what a request delivered, and makes PNG
 * bytes for the server to serve.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of an idle plus a 10 ms sleep, about 10 s, before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs callbacks posted after the condition turned true, such as onFinish
        // following onSuccess, before the assertion and the caller's checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for a callback", done.getAsBoolean());
    }

    /**
     * The server's next request, failing instead of blocking when none came.
     */
    public static RecordedRequest taken(MockWebServer server) throws InterruptedException {
        // takeRequest returns null after the 5 s timeout rather than blocking forever.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", request);
        return request;
    }

    public static Buffer png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Buffer().write(out.toByteArray());
    }

    /**
     * Keeps what the callback was given; every call runs on the main looper.
     */
    public static class Recorder<T> extends HttpCallback<T> {
        public T data;
        public String failure;
        public boolean finished;
        /**
         * Progress starts at -1 so a test can tell a callback that never reported from one that
         * reported 0.
         */
        public float downloadProgress = -1;
        public float uploadProgress = -1;
        public int httpCode;
        public String requestURL;

        @Override
        public void preStart() {
        }

        @Override
        public void onSuccess(T t) {
            data = t;
            // The code and URL are copied only here, so they stay at their defaults when the
            // request fails.
            httpCode = getHttpCode();
            requestURL = getRequestURL();
        }

        @Override
        public void onFailure(String strMsg) {
            failure = strMsg;
        }

        @Override
        public void onFinish() {
            finished = true;
        }

        @Override
        public void onDownloadProgressUpdate(float fProgress) {
            downloadProgress = fProgress;
        }

        @Override
        public void onUploadProgressUpdate(float fProgress) {
            uploadProgress = fProgress;
        }
    }
}
