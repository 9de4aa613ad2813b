/*
 * The fields are filled in one by one once a request has run: setHttpCode and setContentLength
 * return the response so calls can be chained, while setRequest and setIsCacheHit do not. getData
 * holds no body of its own, so setRequest must come first or getData dereferences a null request.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.response;

import com.org.besth.kukithirdlibs.netcenter.netrequest.request.AbstractRequest;

import java.util.HashMap;

/**
 * What a request got back: the HTTP code, content length and headers. The parsed data is kept by
 * the request's parser, and getData reads it from there.
 */
public class Response<T> {
    private AbstractRequest<T> request;
    private boolean isCacheHit;
    private int httpCode;
    private int contentLength;
    /**
     * HttpURLConnection reports the status line under a null key, which HashMap accepts.
     */
    private HashMap<String, String> headers = new HashMap<>();

    public void setRequest(AbstractRequest<T> request) {
        this.request = request;
    }

    public AbstractRequest<T> getRequest() {
        return request;
    }

    public void setIsCacheHit(boolean isCacheHit) {
        this.isCacheHit = isCacheHit;
    }

    public Response<T> setHttpCode(int httpCode) {
        this.httpCode = httpCode;
        return this;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public Response<T> setContentLength(int contentLength) {
        this.contentLength = contentLength;
        return this;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void putHeader(String key, String value) {
        headers.put(key, value);
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    /**
     * Returns the live map, so changes made through it show up in getHeader.
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * Each call asks the request's parser again, so whatever the parser holds at that moment is
     * returned.
     */
    public T getData() {
        return request.getDataParser().getData();
    }
}
