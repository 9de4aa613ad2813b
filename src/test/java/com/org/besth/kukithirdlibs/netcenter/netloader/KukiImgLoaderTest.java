/*
 * Drives KukiImgLoader against a MockWebServer and local files and checks what ends up on the
 * view. The cases are a sampled bitmap, a repeat served from cache, the fail and placeholder
 * images, and a black background. Each test polls the view through await because the result is set
 * from the main looper.
 */
package com.org.besth.kukithirdlibs.netcenter.netloader;

import static com.org.besth.kukithirdlibs.netcenter.TestSupport.await;
import static com.org.besth.kukithirdlibs.netcenter.TestSupport.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.org.besth.kukithirdlibs.netcenter.netloader.impl.cluster.KukiImgLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class KukiImgLoaderTest {
    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        // The storage is marked as mounted before init, as a device with its storage available
        // would report.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        KukiImgLoader.init(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        // Resets the fail and placeholder images with -1 so the images set in one test do not show
        // up in the next.
        KukiImgLoader.failResId(-1).preResId(-1);
        server.shutdown();
    }

    private static ImageView newView() {
        return new ImageView(RuntimeEnvironment.getApplication());
    }

    private static boolean showsBitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static int resIdOf(ImageView view) {
        // Robolectric records the resource id a drawable was created from; 0 stands for no
        // drawable here.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void netImageIsSampledCachedAndReloadedAfterClear() throws Exception {
        String url = server.url("/big.png").toString();
        // The second response is queued only for the reload after the cache is cleared; until then
        // a single request must suffice.
        server.enqueue(new MockResponse().setBody(png(1300, 700)));
        server.enqueue(new MockResponse().setBody(png(1300, 700)));
        ImageView first = newView();
        KukiImgLoader.loadFromNet(first, url);
        await(() -> showsBitmap(first));
        BitmapDrawable shown = (BitmapDrawable) first.getDrawable();
        // The 1300 by 700 PNG is shown at 325 by 175, each side divided by 4.
        assertEquals(325, shown.getBitmap().getWidth());
        assertEquals(175, shown.getBitmap().getHeight());

        ImageView second = newView();
        KukiImgLoader.loadFromNet(second, url);
        await(() -> showsBitmap(second));
        // The second view is served from cache, so the server still counts only one request.
        assertEquals(1, server.getRequestCount());

        // Clearing by the URL drops the cached copy, so the third view makes the second request.
        KukiImgLoader.clearCacheByTag(url);
        ImageView third = newView();
        KukiImgLoader.loadFromNet(third, url);
        await(() -> showsBitmap(third));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void failedLoadShowsFailImageAndPlaceholderShowsFirst() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        ImageView failed = newView();
        KukiImgLoader.failResId(android.R.drawable.ic_delete).loadFromNet(failed, server.url("/none.png").toString());
        // A 404 answer ends the load with the fail image set through failResId.
        await(() -> resIdOf(failed) == android.R.drawable.ic_delete);

        // The body is delayed 300 ms so the placeholder is still showing after one looper idle.
        server.enqueue(new MockResponse().setBody(png(20, 10)).setBodyDelay(300, TimeUnit.MILLISECONDS));
        ImageView slow = newView();
        KukiImgLoader.preResId(android.R.drawable.ic_menu_add).loadFromNet(slow, server.url("/slow.png").toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.R.drawable.ic_menu_add, resIdOf(slow));
        // A width of 20 shows that the served image replaced the placeholder.
        await(() -> showsBitmap(slow) && ((BitmapDrawable) slow.getDrawable()).getBitmap().getWidth() == 20);
    }

    @Test
    public void loadsFromDiskAndResources() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "disk.png");
        java.nio.file.Files.write(file.toPath(), png(50, 40).readByteArray());
        ImageView fromDisk = newView();
        KukiImgLoader.loadFromDisk(fromDisk, file.getPath());
        ImageView fromRes = newView();
        KukiImgLoader.loadFromRes(fromRes, android.R.drawable.ic_menu_add);
        await(() -> showsBitmap(fromDisk) && showsBitmap(fromRes));

        // The 50 by 40 file comes back at full size, unlike the large network image.
        assertEquals(50, ((BitmapDrawable) fromDisk.getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) fromDisk.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void missingFileWithoutFailImageTurnsBackgroundBlack() throws Exception {
        // A plain View with no fail image set, so the failure marks its background black.
        View view = new View(RuntimeEnvironment.getApplication());
        KukiImgLoader.loadFromDisk(view, "/no/such/file.png");
        await(() -> view.getBackground() instanceof ColorDrawable);

        assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
    }
}
