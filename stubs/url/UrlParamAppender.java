// Stand-in for the conversion (CAMP) SDK's url.UrlParamAppender: appends one URL-encoded query
// parameter to an http(s) URL, through the platform's android.net.Uri. A base that is a path
// ("/camp/lp", as the shipped asset camp_url.config holds) is taken on the portal server,
// ApiUrls.baseUrl, as the stubs' URL builders take theirs.
package url;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

import jp.co.cyberagent.camp.util.format.url.exception.InvalidUrlException;
import net.dalrivik.portal.model.ApiUrls;

public final class UrlParamAppender {
    public static String appendParam(String base, String name, String value) throws InvalidUrlException {
        if (base.startsWith("/")) {
            base = ApiUrls.baseUrl + base;
        }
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
