/*
 * HttpURLConnection-based client that turns an AbstractRequest into a live connection and feeds
 * the reply to the request's data parser. createURLConnection builds and configures the
 * connection: headers, cookies, the body for Post and Upload, and a Range header for resumed
 * downloads. connectToNetwork then connects and copies status, length and headers into the
 * request's Response. It also stores any Set-Cookie value and streams the body. IOExceptions from
 * either step are rethrown as KukiHttpException.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.impl.url;

import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiClient;
import com.org.besth.kukithirdlibs.netcenter.netrequest.KukiConfig;
import com.org.besth.kukithirdlibs.netcenter.netrequest.enums.RequestMethod;
import com.org.besth.kukithirdlibs.netcenter.netrequest.exception.KukiHttpException;
import com.org.besth.kukithirdlibs.netcenter.netrequest.interfaces.HttpCallback;
import com.org.besth.kukithirdlibs.netcenter.netrequest.request.AbstractRequest;
import com.org.besth.kukithirdlibs.netcenter.netrequest.response.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("all")
public class URLConnectionClient extends KukiClient {

    /**
     * 60 000 ms to establish the connection; reads may block for up to 180 000 ms.
     */
    private static final int CONN_TIME_OUT = 60 * 1000;
    private static final int READ_TIME_OUT = 60 * 1000 * 3;
    /**
     * Matches runs of characters in the range U+4E00 to U+9FA5, the CJK unified ideographs that
     * EncodeURL percent-encodes.
     */
    private static Pattern UrlPattern = Pattern.compile("([\u4e00-\u9fa5]+)");

    protected <T> void connectToNetwork(AbstractRequest<T> request) throws KukiHttpException {
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            conn = createURLConnection(request);
            //链接
            conn.connect();
            Response<T> response = request.getResponse();
            int httpCode = conn.getResponseCode();
            int contentLength = conn.getContentLength();
            // HttpURLConnection reports a content length of -1 when the server sends none.
            response.setHttpCode(httpCode).setContentLength(contentLength);

            Map<String, List<String>> headerFields = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                StringBuilder sb = new StringBuilder();
                // By position, as a value may repeat: ["a", "a"] becomes "a,a".
                for (int i = 0; i < values.size(); i++) {
                    sb.append(values.get(i));
                    if (i < values.size() - 1) {
                        sb.append(",");
                    }
                }
                response.putHeader(key, sb.toString());
            }

            /** 保存Cookie **/
            String cookie = response.getHeader("Set-Cookie");
            KukiConfig.saveCookie(cookie);
            request.setIsConnActived(true);
            // 200 and 206 both stream the body, so a resumed download receives the remaining bytes
            // starting at the offset from its Range header.
            if (httpCode == HttpURLConnection.HTTP_OK || httpCode == HttpURLConnection.HTTP_PARTIAL) {
                is = conn.getInputStream();
                request.getDataParser().readDataFromNetwork(is);
            } else if (httpCode == 416) {
                // Requested range beyond the file: use the already complete file on disk
                File diskFile = request.getSpecifyFile();
                // A missing or empty file cannot stand in for the download, so that case becomes
                // an error.
                if (diskFile != null && diskFile.exists() && diskFile.length() > 0) {
                    request.getDataParser().readDataFromDisk(diskFile);
                    HttpCallback<T> callback = request.getHttpCallback();
                    if (callback != null) {
                        // Progress is reported as complete because the data came from disk, not
                        // the network.
                        callback.onDownloadProgressUpdate(1f);
                    }
                } else {
                    throw new KukiHttpException("File DownLoad File -> Error Range");
                }
            } else {
                throw new KukiHttpException("Connect Failure HTTP_CODE " + httpCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new KukiHttpException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
                request.setIsConnActived(false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 基于URL类获取HttpURLConnection对象
     */
    protected HttpURLConnection createURLConnection(AbstractRequest<?> request)
            throws KukiHttpException {
        String url = request.getURL();
        HttpCallback<?> callback = request.getHttpCallback();
        try {
            // Whitespace-only URLs count as empty.
            if (url == null || url.trim().equals("")) {
                throw new KukiHttpException("URL IS Null");
            }
            url = EncodeURL(url);
            URL netUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) netUrl.openConnection();
            request.setURLConnection(conn);
            RequestMethod method = request.getRequestMethod();
            conn.setRequestMethod(method.value());
            conn.setConnectTimeout(CONN_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("CharSet", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            HashMap<String, String> headers = null;
            // Param headers are applied after the defaults, so one named Content-Type or
            // connection overrides them.
            if (request.getParams() != null) {
                headers = request.getParams().getHeaders();
                for (Map.Entry<String, String> head : headers.entrySet()) {
                    conn.setRequestProperty(head.getKey(), head.getValue());
                }
            }

            if (request.isCookieSupport()) {
                // A Cookie header supplied in params wins; otherwise the cookie stored from
                // earlier responses is sent.
                if (headers == null || !headers.containsKey("Cookie")) {
                    conn.setRequestProperty("Cookie", KukiConfig.getCookie());
                }
            }

            if (callback != null) {
                // preStart runs before any request body is written, which for Post and Upload
                // means before the connection opens.
                callback.preStart();
            }
            switch (method) {
                // Post has no break, so it shares the Upload setup below; only the multipart and
                // length steps are specific to Upload.
                case Post:
                    // Post请求不能使用缓存
                case Upload:
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    if (method == RequestMethod.Upload) {
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                                + KukiConfig.boundryText());
                        // Upload reads params here without a null check, so an upload request
                        // needs params.
                        int length = request.getParams().contentLength();
                        // 0: NormalParams has already streamed its form and connected
                        if (length == 0) {
                            break;
                        }
                        conn.setRequestProperty("Content-Length", String.valueOf(length));
                    }
                    if (request.getParams() != null) {
                        if (request.getParams().paramsText() != null) {
                            // Opening the output stream connects implicitly, so for a body request
                            // the connection is live when this method returns.
                            OutputStream os = conn.getOutputStream();
                            try {
                                os.write(request.getParams().paramsBytes());
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                    }
                    break;
                case Get:
                case Download:
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    if (method == RequestMethod.Download) {
                        // Resume a partial download from the current file size
                        File diskFile = request.getSpecifyFile();
                        if (diskFile != null && diskFile.exists()) {
                            long dataLength = diskFile.length();
                            if (dataLength != 0) {
                                // With 1024 bytes already on disk the header is bytes=1024-,
                                // asking for the rest; an empty file sends no Range and downloads
                                // from the start.
                                conn.setRequestProperty("Range", "bytes=" + dataLength + "-");
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            return conn;
        } catch (IOException e) {
            e.printStackTrace();
            throw new KukiHttpException(e);
        }
    }

    /**
     * Each run of matched characters is replaced everywhere in the URL by its encoded form, using
     * the platform default charset of single-argument URLEncoder.encode. All other characters,
     * spaces included, are left unchanged.
     */
    protected static String EncodeURL(String url) {
        String realUrl = url;
        Matcher m = UrlPattern.matcher(url);
        while (m.find()) {
            String target = m.group();
            String encodeTarget = URLEncoder.encode(target);
            realUrl = realUrl.replaceAll(target, encodeTarget);
        }
        return realUrl;
    }
}
