/*
 * Two static HTTP helpers that send the configured user agent. fetchUrl issues a GET, demands
 * status 200 and wraps I/O failures in UnKnownHttpComunicateException. isUrlReachable issues a
 * HEAD with a three-second connect timeout and turns every failure into false. Both disconnect in
 * finally, whatever the outcome.
 */
package net.jalvovia;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.co.cyberagent.camp.util.http.exception.InvalidResponseCodeException;
import jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException;
import config.DateConfig;

/**
 * URLへの接続・レスポンスの検査
 */
public final class HttpUtil{

    /**
     * URLへの接続・レスポンスの検査
     * @param siteUrl 接続先
     * @throws InvalidResponseCodeException
     * @throws UnKnownHttpComunicateException
     */
    public static void fetchUrl(String siteUrl)
            throws InvalidResponseCodeException, UnKnownHttpComunicateException
        {

        URL url = null;
        HttpURLConnection urlConnection = null;

        try {
            // MalformedURLException is an IOException, so a bad URL ends up as
            // UnKnownHttpComunicateException.
            url = new URL(siteUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("USER-AGENT", DateConfig.userAgent);
            urlConnection.setRequestMethod("GET");

            if (urlConnection instanceof HttpsURLConnection) {
                Log.i("CAMP_SDK", "[CAMP:INFO]" + "HttpManager:" + "accessURL" + "; " + "Use SSL Socket");
                SSLSocketFactory ssl = (SSLSocketFactory) SSLSocketFactory.getDefault();
                ssl.createSocket();
                HttpsURLConnection.setDefaultSSLSocketFactory(ssl);
            }
            // This call connects and sends the request if that has not happened yet.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new InvalidResponseCodeException(responseCode);
            }
            urlConnection.getContent();

        } catch (IOException e) {
            throw new UnKnownHttpComunicateException(e);
        } finally {
            // Runs both after success and after either exception is thrown.
            if (urlConnection != null){
                urlConnection.disconnect();
            }
        }
    }
    /**
     * URL疑似応答確認
     * @param url 接続先
     * @return 応答コードが 200, 301, 302 のとき true
     */
    public static boolean isUrlReachable(String url){

        URL urlObject = null;
        HttpURLConnection urlConnection = null;

        try {
            urlObject = new URL(url);
            urlConnection = (HttpURLConnection) urlObject.openConnection();
            urlConnection.setRequestProperty("USER-AGENT", DateConfig.userAgent);
            urlConnection.setRequestMethod("HEAD");
            urlConnection.setConnectTimeout(3000);
            if (urlConnection instanceof HttpsURLConnection) {
                SSLSocketFactory ssl = (SSLSocketFactory) SSLSocketFactory.getDefault();
                ssl.createSocket();
                HttpsURLConnection.setDefaultSSLSocketFactory(ssl);
            }
            // Reading content before the status means error codes of 400 and above throw an
            // IOException here and give false, so the check below only sees codes that got past
            // this read.
            urlConnection.getContent();
            int responseCode = urlConnection.getResponseCode();
            // Any other code, such as 204, gives false.
            if (    responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                    responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
            {
                return true;
            }else{
                return false;
            }

        } catch (IOException e) {
            // 接続できない場合は false を返す
        }catch(Exception e){
            // その他の例外も false を返す
        }finally {
            // Runs before each return inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after one of the caught exceptions.
        return false;
    }
}
