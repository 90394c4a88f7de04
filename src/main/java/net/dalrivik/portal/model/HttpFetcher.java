/*
 * Wraps an HttpDownloader built from a URL and optional params, cookies and headers, and stamps
 * the shared User-Agent before download runs the request. The shorter constructors pass null for
 * the maps they omit.
 */
package net.dalrivik.portal.model;

import java.io.IOException;
import java.util.Map;

public class HttpFetcher {
    public HttpFetcher(String url, Map<String, String> params, Map<String, String> cookies, Map<String, String> headers){
        // HttpDownloader takes headers before cookies, the reverse of this constructor's parameter
        // order.
        downloader = new HttpDownloader(url, params, headers, cookies);
        downloader.setHeader("User-Agent", UserAgentProvider.getInstance().buildUserAgent());
    }

    public HttpFetcher(String url, Map<String, String> params, Map<String, String> cookies){
        this(url, params, cookies, null);
    }

    public HttpFetcher(String url, Map<String, String> params) {
        this(url, params, null);
    }

    public HttpFetcher(String url) {
        this(url, null);
    }

    public HttpResult download() throws IOException {
        return getDownloader().execute();
    }

    public HttpDownloader getDownloader() {
        return downloader;
    }

    public void useGetMethod() {
        downloader.setMethod(HttpDownloader.Method.GET);
    }

    public void usePostMethod() {
        downloader.setMethod(HttpDownloader.Method.POST);
    }

    /**
     * Replaces the User-Agent that the constructor set from UserAgentProvider.
     */
    public void setUserAgent(String userAgent){
        downloader.setHeader("User-Agent", userAgent);
    }

    private HttpDownloader downloader;
}
