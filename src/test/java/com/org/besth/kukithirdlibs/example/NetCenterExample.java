/*
 * Runs the three public entry points in order against a running server: a GET whose text is
 * printed, a download saved under a file name, and an image loaded into a view. Each step waits
 * for its own completion before the next one starts, pumping the main looper because callbacks are
 * delivered there. NetRequest and KukiImgLoader are both initialised with the application context
 * before any call.
 */
package com.org.besth.kukithirdlibs.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.org.besth.kukithirdlibs.netcenter.netloader.impl.cluster.KukiImgLoader;
import com.org.besth.kukithirdlibs.netcenter.netrequest.impl.cluster.NetRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;
import com.org.besth.kukithirdlibs.netcenter.netrequest.params.NormalParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The caller an app would be: fetches a text, downloads a file and shows an image from the server
 * at -Dexample.url. Robolectric is the Android host; see the README for how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class NetCenterExample {

    @Test
    public void run() throws InterruptedException {
        // Without -Dexample.url the example targets a local server on port 8765.
        String base = System.getProperty("example.url", "http://127.0.0.1:8765");
        // A device has its external storage mounted; the library keeps its cache and downloads there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        NetRequest.init(app);
        KukiImgLoader.init(app);

        Printing<String> text = new Printing<String>("get hello.txt") {
            @Override
            public void onSuccess(String s) {
                System.out.println("hello.txt says: " + s);
            }
        };
        NetRequest.get(base + "/hello.txt", new NormalParams(), text);
        // finished is set in onFinish, which runs after either success or failure, so the wait
        // ends either way.
        waitFor(() -> text.finished, "get hello.txt");

        Printing<File> download = new Printing<File>("download hello.txt") {
            @Override
            public void onSuccess(File file) {
                System.out.println("saved " + file.getPath() + " (" + file.length() + " bytes)");
            }
        };
        // Only a file name is given; the File handed to onSuccess shows where the library put it.
        NetRequest.downloadFile(base + "/hello.txt", "hello-copy.txt", download);
        waitFor(() -> download.finished, "download hello.txt");

        ImageView imageView = new ImageView(app);
        KukiImgLoader.loadFromNet(imageView, base + "/logo.png");
        // A failed load may set the view's background instead of a drawable, so either change ends
        // the wait.
        if (waitFor(() -> imageView.getDrawable() != null || imageView.getBackground() != null, "load logo.png")) {
            Drawable shown = imageView.getDrawable();
            // A null drawable alongside a set background means the failure path ran.
            System.out.println(shown == null ? "logo.png failed to load"
                    : "logo.png shown at " + shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
        }
    }

    /**
     * Callbacks arrive on the main looper, which the host runs only when asked to.
     */
    private static boolean waitFor(BooleanSupplier done, String what) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s named below. A timeout only prints and does not fail
        // an assertion, so the later steps still run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            System.out.println(what + ": no answer within 10 s");
        }
        return done.getAsBoolean();
    }

    /**
     * preStart does nothing, and onFailure prints under the label given at construction.
     */
    private abstract static class Printing<T> extends HttpCallback<T> {
        private final String what;
        boolean finished;

        Printing(String what) {
            this.what = what;
        }

        @Override
        public void preStart() {
        }

        @Override
        public void onFailure(String strMsg) {
            System.out.println(what + " failed: " + strMsg);
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }
}
