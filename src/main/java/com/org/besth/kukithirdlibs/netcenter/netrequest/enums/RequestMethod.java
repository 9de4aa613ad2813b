/*
 * Maps each request kind to the HTTP method string it sends. Upload reuses POST and Download
 * reuses GET, so the kind, not the method string, tells them apart.
 */
package com.org.besth.kukithirdlibs.netcenter.netrequest.enums;

/**
 * Request kinds and the HTTP method each one sends. Get and Download read (a Download resumes with
 * a Range header); Post and Upload write a body (an Upload writes a multipart form).
 */
public enum RequestMethod {
    Get("GET"),
    Post("POST"),
    Upload("POST"),
    Download("GET");

    private final String value;

    RequestMethod(String value) {
        this.value = value;
    }

    /**
     * The method name passed to HttpURLConnection.setRequestMethod.
     */
    public String value() {
        return value;
    }
}
