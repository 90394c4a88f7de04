// Stand-in for the conversion (CAMP) SDK's settings class config.DateConfig, as ConversionTracker,
// FileStore and HttpUtil read it: the file name behind each of the seven FileStore keys (assets:
// KEY_APL_KEY_FILE, KEY_CV_PAGE_URL, KEY_UPDATE_CV_PAGE_URL, KEY_CV_PERIOD; private files:
// KEY_LTV_PARAMETER, KEY_CV_PARAMETER, KEY_BROWSER_LAUNCH_FLAG), the locale and time zone of the
// yyyyMMdd dates (Japan), and the User-Agent of HttpUtil's requests (the platform's own).
package config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class DateConfig {
    public static final Map<String, String> fileNames;

    static {
        Map<String, String> names = new HashMap<String, String>();
        names.put("KEY_APL_KEY_FILE", "camp_aplkey.config");
        names.put("KEY_CV_PAGE_URL", "camp_url.config");
        names.put("KEY_UPDATE_CV_PAGE_URL", "camp_update_url.config");
        names.put("KEY_CV_PERIOD", "camp_cv_period.config");
        names.put("KEY_LTV_PARAMETER", "camp_ltv_parameter");
        names.put("KEY_CV_PARAMETER", "camp_cv_parameter");
        names.put("KEY_BROWSER_LAUNCH_FLAG", "camp_browser_launch_flag");
        fileNames = Collections.unmodifiableMap(names);
    }

    public static final Locale locale = Locale.JAPAN;

    public static final TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");

    /** The agent the platform's HttpURLConnection sends by default. */
    public static final String userAgent = System.getProperty("http.agent") != null
            ? System.getProperty("http.agent") : "Java/" + System.getProperty("java.version");
}
