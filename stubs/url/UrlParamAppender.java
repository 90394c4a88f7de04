// Stand-in for the conversion (CAMP) SDK's url.UrlParamAppender: appends one URL-encoded query
// parameter to an http(s) URL, through the platform's android.net.Uri.
package url;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.cyberagent.camp.util.format.url.exception.InvalidUrlException;

public final class UrlParamAppender {
    public static String appendParam(String base, String name, String value) throws InvalidUrlException {
        try {
            String protocol = new URL(base).getProtocol();
            if (!"http".equals(protocol) && !"https".equals(protocol)) {
                throw new InvalidUrlException("not an http(s) URL: " + base);
            }
        } catch (MalformedURLException e) {
            throw new InvalidUrlException("malformed URL: " + base);
        }
        return Uri.parse(base).buildUpon().appendQueryParameter(name, value).build().toString();
    }
}
