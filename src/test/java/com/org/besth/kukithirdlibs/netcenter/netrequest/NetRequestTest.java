/*
 * Runs end-to-end checks of the NetRequest entry points and of KukiClient against a MockWebServer.
 * Each test starts a request with a TestSupport Recorder, pumps the looper with await until it
 * finishes, then reads what the server received through taken, in arrival order. The cases cover
 * query and form encoding, error paths, cookies, JSON bodies, file and bitmap downloads, the
 * memory and file caches, non-ASCII URLs, and both multipart upload forms. setUp initialises
 * NetRequest for each test with external storage mounted, and tearDown shuts the server down.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest;

import static com.org.besth.kukithirdlibs.netcenter.TestSupport.await;
import static com.org.besth.kukithirdlibs.netcenter.TestSupport.taken;
import static com.org.besth.kukithirdlibs.netcenter.TestSupport.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.org.besth.kukithirdlibs.netcenter.TestSupport.Recorder;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.impl.cluster.NetRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.params.JsonParams;
import com.org.besth.kukithirdlibs.netcenter.netrequest.params.NormalParams;
import com.org.besth.kukithirdlibs.netcenter.netrequest.params.UploadMultiParams;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.FileRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.StringRequest;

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
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {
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

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Writes size bytes counting 0, 1, 2 and wrapping at 256, so a 3000-byte file repeats that run
     * and any misplaced byte shows; the file goes in the cache directory under the given name.
     */
    private File fileOf(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void getSendsQueryAndDeliversBodyCodeAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Kind", "greeting"));
        final Recorder<String> cb = new Recorder<String>() {
            String header;

            @Override
            public void onSuccess(String s) {
                super.onSuccess(s);
                // The header is read inside onSuccess, while the callback is delivering this
                // response.
                header = getHeader("X-Kind");
                assertEquals("greeting", header);
            }
        };
        // The expected path has n before q although q was put first, and the space in x y is sent
        // as +.
        NetRequest.get(url("/path"), new NormalParams().put("q", "x y").put("n", 5), cb);
        await(() -> cb.finished);

        assertEquals("/path?n=5&q=x+y", taken(server).getPath());
        assertEquals("hello", cb.data);
        assertEquals(200, cb.httpCode);
    }

    @Test
    public void errorsEndInFailureThenFinish() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        Recorder<String> notFound = new Recorder<>();
        NetRequest.get(url("/missing"), new NormalParams(), notFound);
        Recorder<String> noUrl = new Recorder<>();
        // An empty URL fails before any connection is made, with the message asserted below.
        NetRequest.get("", new NormalParams(), noUrl);
        Recorder<String> notHttp = new Recorder<>();
        // A file: URL opens a connection that is not an HttpURLConnection, so the cast fails with
        // ClassCastException.
        NetRequest.get(fileOf("local.txt", 3).toURI().toString(), new NormalParams(), notHttp);
        await(() -> notFound.finished && noUrl.finished && notHttp.finished);
        // This response is queued but never taken, because the upload below fails before it sends
        // anything.
        server.enqueue(new MockResponse().setBody("sent without its parts"));
        UploadMultiParams lost = new UploadMultiParams().addTextPart("title", "note");
        lost.addFilePart("doc", new UploadMultiParams.MultiFileBody(new File("/no/such/file.txt")));
        Recorder<String> missingPart = new Recorder<>();
        NetRequest.upload(url("/multi"), lost, missingPart);
        await(() -> missingPart.finished);

        // Each failure message names its cause: the status code, the exception class, or a fixed
        // text.
        assertTrue(notFound.failure, notFound.failure.contains("404"));
        assertNull(notFound.data);
        assertEquals("URL IS Null", noUrl.failure);
        assertTrue(notHttp.failure, notHttp.failure.contains("ClassCastException"));
        assertTrue(missingPart.failure, missingPart.failure.contains("FileNotFoundException"));
        // Only the 404 request reached the server; the empty-URL, file: and broken-upload requests
        // never did.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cookieIsStoredAndSentBack() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc"));
        // The first request has no cookie support set, yet the test expects its Set-Cookie to be
        // stored.
        server.enqueue(new MockResponse().setBody("again"));
        Recorder<String> first = new Recorder<>();
        NetRequest.get(url("/login"), new NormalParams(), first);
        await(() -> first.finished);
        NormalParams params = new NormalParams();
        params.setIsCookieSupport(true);
        Recorder<String> second = new Recorder<>();
        NetRequest.get(url("/me"), params, second);
        await(() -> second.finished);

        // Skips the /login request so that the next one taken is /me.
        taken(server);
        assertEquals("sid=abc", taken(server).getHeader("Cookie"));
    }

    @Test
    public void postSendsFormAndJsonBodies() throws Exception {
        server.enqueue(new MockResponse().setBody("form ok"));
        server.enqueue(new MockResponse().setBody("json ok"));
        Recorder<String> form = new Recorder<>();
        // The space in x y is form-encoded as +, the same as in a query.
        NetRequest.post(url("/form"), new NormalParams().put("a", 1).put("b", "x y"), form);
        await(() -> form.finished);
        JsonParams json = new JsonParams().put("k", "v");
        // The JSON content type is set by hand here, whereas the form post gets its urlencoded
        // type with no header set.
        json.addHeader("Content-Type", "application/json");
        Recorder<String> jsonCb = new Recorder<>();
        NetRequest.post(url("/json"), json, jsonCb);
        await(() -> jsonCb.finished);

        RecordedRequest formRequest = taken(server);
        assertEquals("POST", formRequest.getMethod());
        assertEquals("a=1&b=x+y", formRequest.getBody().readUtf8());
        assertEquals("application/x-www-form-urlencoded", formRequest.getHeader("Content-Type"));
        assertEquals("form ok", form.data);
        RecordedRequest jsonRequest = taken(server);
        assertEquals("{\"k\":\"v\"}", jsonRequest.getBody().readUtf8());
        assertEquals("application/json", jsonRequest.getHeader("Content-Type"));
        assertEquals("json ok", jsonCb.data);
    }

    @Test
    public void customRequestRunsThroughANewClient() throws Exception {
        server.enqueue(new MockResponse().setBody("custom"));
        Recorder<String> cb = new Recorder<>();
        // A client built here with a pool of 2 runs a hand-made StringRequest outside the
        // NetRequest helpers.
        KukiClient.createWithPoolsize(2).execute(new StringRequest(url("/custom"), RequestMethod.Get), cb);
        await(() -> cb.finished);

        // The method name sent comes from the value of RequestMethod.Get.
        assertEquals("GET", taken(server).getMethod());
        assertEquals("custom", cb.data);
    }

    @Test
    public void executeAsyncDeliversACallerBuiltRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("to file"));
        // The own directory does not exist beforehand; the expected length 7 is the body to file,
        // written there.
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "own/exec.txt");
        Recorder<File> cb = new Recorder<>();
        NetRequest.executeAsync(new FileRequest(url("/exec"), target, RequestMethod.Get), cb);
        await(() -> cb.finished);

        assertEquals(target, cb.data);
        assertEquals(7, target.length());
    }

    @Test
    public void downloadBitmapDeliversTheImage() throws Exception {
        server.enqueue(new MockResponse().setBody(png(40, 30)));
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img/logo.png");
        Recorder<Bitmap> cb = new Recorder<>();
        // The decoded bitmap comes back at its served 40 by 30 size, and progress ends at 1.
        NetRequest.downloadBitmap(url("/logo.png"), target, cb);
        await(() -> cb.finished);

        assertEquals(40, cb.data.getWidth());
        assertEquals(30, cb.data.getHeight());
        assertEquals(1f, cb.downloadProgress, 0f);
    }

    @Test
    public void cachedGetSendsQueryOnceAndServesRepeatFromCache() throws Exception {
        server.enqueue(new MockResponse().setBody("first"));
        // The second response would be used only if the repeat went to the network; a count of 1
        // and the data first show that it did not.
        server.enqueue(new MockResponse().setBody("second"));
        Recorder<String> first = new Recorder<>();
        NormalParams params = new NormalParams().put("q", 1);
        params.setIsCacheSupport(true);
        NetRequest.get(url("/c"), params, first);
        await(() -> first.finished);
        Recorder<String> repeat = new Recorder<>();
        // A new params object with the same q and cache support, so the repeat matches by content,
        // not by object identity.
        NormalParams same = new NormalParams().put("q", 1);
        same.setIsCacheSupport(true);
        NetRequest.get(url("/c"), same, repeat);
        await(() -> repeat.finished);

        assertEquals("/c?q=1", taken(server).getPath());
        assertEquals(1, server.getRequestCount());
        assertEquals("first", repeat.data);
        // requestURL includes the query string: url(/c) plus ?q=1.
        assertEquals(url("/c") + "?q=1", first.requestURL);
    }

    @Test
    public void postCacheFileServesANewClientUntilItExpires() throws Exception {
        // Mixed \n and \r\n line endings check that the cache file returns the body unchanged.
        server.enqueue(new MockResponse().setBody("kept\nacross\r\nlines"));
        server.enqueue(new MockResponse().setBody("fresh"));
        NormalParams params = new NormalParams().put("a", 1);
        params.setIsCacheSupport(true);
        Recorder<String> first = new Recorder<>();
        StringRequest request = NetRequest.post(url("/cached"), params, first);
        await(() -> first.finished);

        NormalParams again = new NormalParams().put("a", 1);
        again.setIsCacheSupport(true);
        Recorder<String> fromFile = new Recorder<>();
        StringRequest repeat = new StringRequest(url("/cached"), RequestMethod.Post).setParams(again);
        // A fresh client with pool size 1 still answers from the cache file, so the entry outlives
        // the client that wrote it.
        KukiClient.createWithPoolsize(1).execute(repeat, fromFile);
        await(() -> fromFile.finished);
        assertEquals("kept\nacross\r\nlines", fromFile.data);
        assertEquals(1, server.getRequestCount());

        File cacheFile = request.getSpecifyFile();
        // Ages the cache file by 10000 ms; with an effective time of 1 set below, the test expects
        // the entry to be expired and the server to be asked again.
        assertTrue(cacheFile.setLastModified(System.currentTimeMillis() - 10000));
        NormalParams expiring = new NormalParams().put("a", 1);
        expiring.setIsCacheSupport(true);
        expiring.setCacheEffectiveTimes(1);
        Recorder<String> expired = new Recorder<>();
        // Another fresh client, so only the file cache could answer.
        StringRequest late = new StringRequest(url("/cached"), RequestMethod.Post).setParams(expiring);
        KukiClient.createWithPoolsize(1).execute(late, expired);
        await(() -> expired.finished);
        // The data fresh and a request count of 2 show the network was used.
        assertEquals("fresh", expired.data);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void chineseUrlIsPercentEncodedInUtf8() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        Recorder<String> cb = new Recorder<>();
        // The non-ASCII path segment is appended raw; the expected path holds its UTF-8 bytes,
        // percent-escaped.
        NetRequest.get(url("/") + "中文/a.txt", new NormalParams(), cb);
        await(() -> cb.finished);

        assertEquals("/%E4%B8%AD%E6%96%87/a.txt", taken(server).getPath());
    }

    @Test
    public void uploadWithNormalParamsStreamsTheFormOnce() throws Exception {
        server.enqueue(new MockResponse().setBody("uploaded"));
        NormalParams params = new NormalParams().put("name", "kuki");
        // Both the field name and the file name are non-ASCII.
        params.putAttachFile("文件", fileOf("上传.bin", 3000));
        Recorder<String> cb = new Recorder<>();
        NetRequest.upload(url("/up"), params, cb);
        await(() -> cb.finished);

        RecordedRequest request = taken(server);
        byte[] body = request.getBody().readByteArray();
        // ISO-8859-1 maps each byte to one character, so indexes in text are byte offsets in body.
        String text = new String(body, "ISO-8859-1");
        // The boundary sent in Content-Type is the one that KukiConfig.boundryText returns.
        assertTrue(request.getHeader("Content-Type").endsWith(KukiConfig.boundryText()));
        assertTrue(text.contains("name=\"name\"\r\n\r\nkuki\r\n"));
        // The file-part header is matched in its UTF-8 bytes; this params form writes no space
        // before filename.
        assertTrue(text.contains(new String("name=\"文件\";filename=\"上传.bin\"".getBytes("UTF-8"), "ISO-8859-1")));
        // 28 is the length of application/octet-stream plus the two CRLFs, so start is the first
        // byte of the file data.
        int start = text.indexOf("application/octet-stream\r\n\r\n") + 28;
        byte[] expected = new byte[3000];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) i;
        }
        // The 3000 bytes from start must equal the counting pattern, showing the file went out
        // unaltered and in one piece.
        assertTrue(Arrays.equals(expected, Arrays.copyOfRange(body, start, start + 3000)));
        // The last upload progress reported is 1.
        assertEquals(1f, cb.uploadProgress, 0f);
        assertEquals("uploaded", cb.data);
    }

    @Test
    public void uploadWithNormalParamsSendsOnlyTextOrOnlyFiles() throws Exception {
        server.enqueue(new MockResponse().setBody("text"));
        server.enqueue(new MockResponse().setBody("file"));
        Recorder<String> textOnly = new Recorder<>();
        // Sends text fields only, then a file only, so each kind of part alone must still make a
        // form the server accepts.
        NetRequest.upload(url("/text"), new NormalParams().put("name", "kuki"), textOnly);
        await(() -> textOnly.finished);
        Recorder<String> fileOnly = new Recorder<>();
        NetRequest.upload(url("/file"), new NormalParams().putAttachFile("file", fileOf("only.bin", 4)), fileOnly);
        await(() -> fileOnly.finished);

        assertEquals("text", textOnly.data);
        assertTrue(taken(server).getBody().readUtf8().contains("name=\"name\"\r\n\r\nkuki\r\n"));
        assertEquals("file", fileOnly.data);
        assertTrue(taken(server).getBody().readUtf8().contains("name=\"file\";filename=\"only.bin\""));
    }

    @Test
    public void uploadWithMultiParamsSendsPartsUnderNewFilename() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        UploadMultiParams params = new UploadMultiParams().addTextPart("title", "note");
        params.addFilePart("doc", new UploadMultiParams.MultiFileBody(fileOf("a.txt", 5))
                .setFileNewFormname("renamed.txt"));
        Recorder<String> cb = new Recorder<>();
        NetRequest.upload(url("/multi"), params, cb);
        await(() -> cb.finished);

        RecordedRequest request = taken(server);
        String body = request.getBody().readString(java.nio.charset.StandardCharsets.ISO_8859_1);
        // The header must be exactly multipart/form-data with the boundary from KukiConfig.
        assertEquals("multipart/form-data; boundary=" + KukiConfig.boundryText(), request.getHeader("Content-Type"));
        assertTrue(body.contains("name=\"title\"\r\n\r\nnote\r\n"));
        assertTrue(body.contains("name=\"doc\"; filename=\"renamed.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + new String(new byte[] {0, 1, 2, 3, 4}, "ISO-8859-1") + "\r\n"));
        assertEquals("done", cb.data);
    }
}
