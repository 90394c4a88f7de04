// Stand-in for the conversion (CAMP) SDK's urlbuilder.CvUrlBuilder: the conversion URL on the
// portal server, ApiUrls.baseUrl + "/camp/cv", with the builder's arguments as query parameters
// (cv_id, apl_key, sbr, i4sa, i4u, rf, ver, caller, then each extra entry; null values left out).
package urlbuilder;

import android.net.Uri;

import java.util.Map;

import jp.co.cyberagent.camp.util.exception.CvUrlGenerateException;
import net.dalrivik.portal.model.ApiUrls;

public final class CvUrlBuilder {
    private final String[] params;
    private final Map<String, String> extra;

    public CvUrlBuilder(int cvId, String appKey, String sbr, String i4sa, String i4u, String rf,
            String ver, String caller, Map<String, String> extra) {
        this.params = new String[] {"cv_id", String.valueOf(cvId), "apl_key", appKey, "sbr", sbr,
                "i4sa", i4sa, "i4u", i4u, "rf", rf, "ver", ver, "caller", caller};
        this.extra = extra;
    }

    public String build() throws CvUrlGenerateException {
        return buildUrl("/camp/cv", params, extra);
    }

    /** ApiUrls.baseUrl + path, with the name/value pairs and the extra entries as query. */
    static String buildUrl(String path, String[] params, Map<String, String> extra)
            throws CvUrlGenerateException {
        String base = ApiUrls.baseUrl;
        if (base == null || base.length() == 0) {
            throw new CvUrlGenerateException("no server address");
        }
        Uri.Builder builder = Uri.parse(base + path).buildUpon();
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        return builder.build().toString();
    }
}
