/*
 * Sends the given bytes as Base64 text in a form-encoded "data" field of an HTTP POST, using a new
 * Apache client for each call. Credentials for the URL's host and port are added only when
 * AppFlags.useHttpAuth is set. Only a 200 response returns body bytes. The status code is kept for
 * getLastStatusCode.
 */
package net.dalrivik.portal.logic;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.util.Base64Utils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;

/**
 * Uses a new client per request; lastStatusCode is 0 when a request fails before any response.
 */
public class DefaultHttpRequester implements HttpRequester {
  /**
   * Reset to 0 at the start of each post; stays 0 when the request throws before any response.
   */
  private int lastStatusCode = 0;

  @Override
  public int getLastStatusCode() {
    return lastStatusCode;
  }

  @Override
  public byte[] post(String url, byte[] data, String userAgent) {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    HttpParams httpParams = httpClient.getParams();
    HttpResponse httpResponse = null;
    HttpPost httpPost = new HttpPost(url);
    lastStatusCode = 0;

    // A null or empty agent leaves the client's default User-Agent.
    if (userAgent != null && userAgent.length() != 0) {
      httpParams.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
    }

    // POST request parameters
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    // Form encoding then escapes the '+', '/' and '=' characters of the Base64 text.
    nameValuePairs.add(new BasicNameValuePair("data", Base64Utils.encodeBase64(data)));

    try {
      httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

      if (AppFlags.useHttpAuth) {
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");

        // Uri.getPort gives -1 when the URL has no explicit port, and AuthScope treats -1 as any
        // port.
        AuthScope authScope = new AuthScope(Uri.parse(url).getHost(), Uri.parse(url).getPort());

        CredentialsProvider provider = httpClient.getCredentialsProvider();

        provider.setCredentials(authScope, credentials);
      }

      httpResponse = httpClient.execute(httpPost);

      lastStatusCode = httpResponse.getStatusLine().getStatusCode();

      // A non-200 status returns null but keeps its code, so a caller can tell a server error from
      // a network failure (0).
      if (httpResponse.getStatusLine().getStatusCode() == 200) {
        // hit
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        httpResponse.getEntity().writeTo(output);

        return output.toByteArray();
      }

    } catch (ClientProtocolException e) {
    } catch (IOException e) {
    }

    return null;
  }
}
