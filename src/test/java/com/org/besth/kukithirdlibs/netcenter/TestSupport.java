package com.org.besth.kukithirdlibs.netcenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import okio.Buffer;

/**
 * Waits for callbacks posted to the main looper, records what a request delivered, and makes PNG
 * bytes for the server to serve.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting for a callback", done.getAsBoolean());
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
