/*
 * Exercises NetRequest.downloadFile with a focus on resuming. A file that already holds part of
 * CONTENT makes the request send a Range header, and the tests check how 206, 200 and 416 answers
 * to it end up on disk. downloaded prepares the target file with a chosen prefix, and rest builds
 * the 206 answer that carries the remainder. Every test can then compare the final file with
 * CONTENT byte for byte.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest;

import static com.org.besth.kukithirdlibs.netcenter.TestSupport.await;
import static com.org.besth.kukithirdlibs.netcenter.TestSupport.taken;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.org.besth.kukithirdlibs.netcenter.TestSupport.Recorder;
import com.org.besth.kukithirdlibs.netcenter.netrequest.impl.cluster.NetRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.FileRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * 20480 bytes, each set to i times 7 cut to a byte, so a shifted or duplicated block would not
     * match.
     */
    private static final byte[] CONTENT = new byte[20480];

    static {
        for (int i = 0; i < CONTENT.length; i++) {
            CONTENT[i] = (byte) (i * 7);
        }
    }

    private MockWebServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NetRequest.init(RuntimeEnvironment.getApplication());
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * Creates the download directory, removes any file left by an earlier run, then writes the
     * first existingBytes of CONTENT; with 0 the file is left absent.
     */
    private File downloaded(String name, int existingBytes) throws IOException {
        File file = new File(KukiConfig.downloadRootDirectory(), name);
        file.getParentFile().mkdirs();
        file.delete();
        if (existingBytes > 0) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(CONTENT, 0, existingBytes);
            }
        }
        return file;
    }

    private static MockResponse rest(long from) {
        // For from = 3000 this gives Content-Range bytes 3000-20479/20480 and a 17480-byte body,
        // the rest of CONTENT.
        return new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes " + from + "-" + (CONTENT.length - 1) + "/" + CONTENT.length)
                .setBody(new Buffer().write(Arrays.copyOfRange(CONTENT, (int) from, CONTENT.length)));
    }

    @Test
    public void downloadByNameLandsInDownloadDirectory() throws Exception {
        File file = downloaded("full.bin", 0);
        server.enqueue(new MockResponse().setBody(new Buffer().write(CONTENT)));
        Recorder<File> cb = new Recorder<>();
        NetRequest.downloadFile(server.url("/full.bin").toString(), "full.bin", cb);
        await(() -> cb.finished);

        assertEquals(file, cb.data);
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        assertEquals(1f, cb.downloadProgress, 0f);
        // With no partial file on disk, the request carries no Range header.
        assertNull(taken(server).getHeader("Range"));

        // A relative File resolves against the working directory; the finally block deletes it so
        // a rerun starts without it.
        File bare = new File("bare-name.bin");
        server.enqueue(new MockResponse().setBody("bare"));
        Recorder<File> toBare = new Recorder<>();
        try {
            NetRequest.downloadFile(server.url("/bare").toString(), bare, toBare);
            await(() -> toBare.finished);
            assertEquals(bare, toBare.data);
            assertEquals(4, bare.length());
        } finally {
            bare.delete();
        }
    }

    @Test
    public void wholeBodyAnsweredToAResumeReplacesThePartialFile() throws Exception {
        File file = downloaded("norange.bin", 3000);
        server.enqueue(new MockResponse().setBody(new Buffer().write(CONTENT)));
        Recorder<File> cb = new Recorder<>();
        NetRequest.downloadFile(server.url("/norange.bin").toString(), "norange.bin", cb);
        await(() -> cb.finished);

        // The 3000 existing bytes make the request ask for bytes=3000-, but the server answers 200
        // with the whole body.
        assertEquals("bytes=3000-", taken(server).getHeader("Range"));
        assertEquals(file, cb.data);
        // The file holds exactly CONTENT, so the 3000 bytes were replaced rather than kept in
        // front of the full body.
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
        assertEquals(1f, cb.downloadProgress, 0f);
    }

    @Test
    public void partialFileIsResumedAndCompleteFileAnsweredWith416IsDelivered() throws Exception {
        File partial = downloaded("part.bin", 3000);
        server.enqueue(rest(3000));
        Recorder<File> resumed = new Recorder<>();
        NetRequest.downloadFile(server.url("/part.bin").toString(), "part.bin", resumed);
        await(() -> resumed.finished);
        assertEquals("bytes=3000-", taken(server).getHeader("Range"));
        assertEquals(partial, resumed.data);
        assertArrayEquals(CONTENT, Files.readAllBytes(partial.toPath()));
        assertEquals(1f, resumed.downloadProgress, 0f);

        File complete = downloaded("done.bin", CONTENT.length);
        // A file already at its full 20480 bytes asks for bytes=20480-, which the server refuses
        // with 416.
        server.enqueue(new MockResponse().setResponseCode(416));
        Recorder<File> done = new Recorder<>();
        NetRequest.downloadFile(server.url("/done.bin").toString(), "done.bin", done);
        await(() -> done.finished);
        assertEquals("bytes=" + CONTENT.length + "-", taken(server).getHeader("Range"));
        // The test expects a 416 on a complete file to count as success, with the existing file
        // delivered untouched.
        assertNull(done.failure);
        assertEquals(complete, done.data);
        assertEquals(CONTENT.length, complete.length());
    }

    @Test
    public void stoppedDownloadKeepsPartialFileAndResumesFromIt() throws Exception {
        File file = downloaded("stop.bin", 0);
        // Throttling sends 1024 bytes every 50 ms, so the first progress update comes well before
        // the body ends.
        server.enqueue(new MockResponse().setBody(new Buffer().write(CONTENT))
                .throttleBody(1024, 50, TimeUnit.MILLISECONDS));
        // A one-element array lets the anonymous callback reach the request, which exists only
        // once downloadFile returns.
        final FileRequest[] request = new FileRequest[1];
        Recorder<File> stopped = new Recorder<File>() {
            @Override
            public void onDownloadProgressUpdate(float fProgress) {
                super.onDownloadProgressUpdate(fProgress);
                // Asks the transfer to stop from the first progress update onward.
                request[0].stopConnAsync();
            }
        };
        request[0] = NetRequest.downloadFile(server.url("/stop.bin").toString(), "stop.bin", stopped);
        await(() -> stopped.finished);
        long kept = file.length();
        assertNull(stopped.data);
        // Some but not all of CONTENT reached the file, and no File was delivered.
        assertTrue("partial length " + kept, kept > 0 && kept < CONTENT.length);

        server.enqueue(rest(kept));
        Recorder<File> resumed = new Recorder<>();
        NetRequest.downloadFile(server.url("/stop.bin").toString(), "stop.bin", resumed);
        await(() -> resumed.finished);
        // Discards the stopped request so that the next one taken is the resume.
        taken(server);
        assertEquals("bytes=" + kept + "-", taken(server).getHeader("Range"));
        assertArrayEquals(CONTENT, Files.readAllBytes(file.toPath()));
    }
}
