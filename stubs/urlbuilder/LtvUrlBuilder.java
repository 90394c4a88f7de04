// Stand-in for the conversion (CAMP) SDK's urlbuilder.LtvUrlBuilder: the LTV URL on the portal
// server, ApiUrls.baseUrl + "/camp/ltv", with the builder's arguments as query parameters
// (cv_id, apl_key, i4sa, ver, caller, then each extra entry; null values left out).
package urlbuilder;

import java.util.Map;

import jp.co.cyberagent.camp.util.exception.CvUrlGenerateException;

public final class LtvUrlBuilder {
    private final String[] params;
    private final Map<String, String> extra;

    public LtvUrlBuilder(int cvId, String appKey, String i4sa, String ver, String caller,
            Map<String, String> extra) {
        this.params = new String[] {"cv_id", String.valueOf(cvId), "apl_key", appKey, "i4sa", i4sa,
                "ver", ver, "caller", caller};
        this.extra = extra;
    }

    public String build() throws CvUrlGenerateException {
        return CvUrlBuilder.buildUrl("/camp/ltv", params, extra);
    }
}
