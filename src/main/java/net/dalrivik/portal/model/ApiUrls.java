package net.dalrivik.portal.model;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrivik.portal.R;

/**
 * Server URLs and fixed lists. Every URL derives from one setting, the system property
 * "portal.server" ("scheme://host[:port]", no trailing slash; default: this machine).
 */
public class ApiUrls {
    /** The server root. Pages and APIs are paths under it. */
    public static final String baseUrl = System.getProperty("portal.server", "http://localhost:18089");

    /**
     * Declared before altBaseUrl and webDomain because static fields initialize in text order;
     * placed below them, it would still be null when they read it. URI.create throws
     * IllegalArgumentException on a malformed portal.server. That makes class initialization fail,
     * and every later use of ApiUrls fails with it.
     */
    private static final URI server = URI.create(baseUrl);

    /** The server root without a port, as PageWebViewClient compares page origins (scheme://host). */
    public static final String altBaseUrl = server.getScheme() + "://" + server.getHost();

    /** Host and port: pages containing it are portal pages. */
    public static final String webDomain = server.getAuthority();

    /** Hosts of the portal, SNS and game sites, for which test builds store HTTP auth credentials. */
    public static final String authHost1 = webDomain;
    /**
     * authHost2 and authHost3 also equal webDomain, so all three follow the portal.server setting
     * and name the same host and port.
     */
    public static final String authHost2 = webDomain;
    public static final String authHost3 = webDomain;

    // Sites shown in the WebViews (menu types "portal", "sns", "game").

    public static final String PORTAL_URL = baseUrl;
    public static final String SNS_URL = baseUrl + "/sns";
    public static final String GAME_URL = baseUrl + "/game";

    // Portal pages.

    public static final String PORTAL_TOP_URL = baseUrl + "/top";
    public static final String NOTICE_URL = baseUrl + "/news/index";
    public static final String menuUrl = baseUrl + "/menu";
    public static final String noHeaderUrl = baseUrl + "/noheader";
    public static final String maintenanceUrl = baseUrl + "/maintenance";
    public static final String policyAgreementUrl = baseUrl + "/setting/policy";
    /** The page of one game app; machine_id is appended. */
    public static final String MACHINE_ID_URL = baseUrl + "/gameapp/machine";
    /** Ends in "?": "&machine_id=" is appended. */
    public static final String appEventUrl = baseUrl + "/event/top?";
    public static final String errorPageUrl = baseUrl + "/gameapp/error";
    public static final String inAppGuideUrl = baseUrl + "/page/contents/guide/inapp";
    public static final String browserGuideUrl = baseUrl + "/page/contents/guide/browser";
    public static final String HELP_URL = baseUrl + "/page/contents/help/extradata";
    public static final String AD_URL = baseUrl + "/ad";
    public static final String SELECT_FRIEND_URL = baseUrl + "/gameapp/selectFriend";
    public static final String CURRENT_RESULT_URL = baseUrl + "/gameapp/currentResult";
    public static final String FINISH_TRIAL_URL = baseUrl + "/gameapp/finishTrial";
    public static final String FORCE_GAME_CLOSE_URL = baseUrl + "/gameapp/forceAdjustment";
    public static final String GAME_RESULT_URL = baseUrl + "/gameapp/adjusted";
    public static final String ANOTHER_APP_SHOP_URL = baseUrl + "/anotherItem/shop";
    public static final String ANOTHER_GAME_TOP_URL = baseUrl + "/anotherGameapp/top";
    /** The page whose path picks the BGM when the audio service starts. */
    public static final String defaultBgmUrl = PORTAL_TOP_URL;
    /** A pushed URL containing this part skips the WebView version check. */
    public static final String ignoredUrlPart = "/payment/";
    /** The portal APK itself, for the non-Play update. */
    public static final String apkDownloadUrl = baseUrl + "/download/portal.apk";

    // APIs.

    public static final String STATUS_URL = baseUrl + "/api/portal/status";
    /** The current page path is appended; its last segment also names the local copy of the answer. */
    public static final String headerFooterApiUrl = baseUrl + "/api/headerFooter";
    /**
     * Each API address is the root plus an "/api/..." path. None of them carries a query string
     * except takeoverCodeApiUrl.
     */
    public static final String soundApiUrl = baseUrl + "/api/sound/setting";
    public static final String soundDownloadApiUrl = baseUrl + "/api/sound/download";
    public static final String bootTimeUrl = baseUrl + "/api/bootTime";
    /** Game messages sent through PortalService. */
    public static final String SERVICE_API_URL = baseUrl + "/api/service/send";
    public static final String APP_REPORT_URL = baseUrl + "/api/gameapp/installReport";
    public static final String APP_STATUS_URL = baseUrl + "/api/gameapp/status";
    public static final String PLAYING_STATUS_URL = baseUrl + "/api/gameapp/playing";
    public static final String GAME_APK_API_URL = baseUrl + "/api/apk/game";
    public static final String ANOTHER_APP_APK_API_URL = baseUrl + "/api/apk/another";
    public static final String DOWNLOAD_INFO_URL = baseUrl + "/api/extradata/downloadInfo";
    public static final String UPDATE_URL = baseUrl + "/api/extradata/update";
    public static final String REPORT_INSTALLED_URL = baseUrl + "/api/extradata/installed";
    public static final String COMMON_JSON_URL = baseUrl + "/api/extradata/common";
    public static final String FIGURE_CRC_URL = baseUrl + "/api/figure/crc";
    public static final String FIGURE_DATA_URL = baseUrl + "/api/figure/data";
    public static final String AVATAR_URL = baseUrl + "/api/avatar";
    public static final String authApiUrl = baseUrl + "/api/auth";
    public static final String createSessionApiUrl = baseUrl + "/api/auth/session";
    public static final String accountApiUrl = baseUrl + "/api/account";
    public static final String memberListApiUrl = baseUrl + "/api/member/list";
    public static final String createCodeApiUrl = baseUrl + "/api/takeover/createCode";
    /** The encoded key is appended. */
    public static final String takeoverCodeApiUrl = baseUrl + "/api/takeover/code?key_name=";

    // Fixed lists.

    /** Coin charge amounts offered, ascending. */
    public static final List<Integer> levels = Collections.unmodifiableList(Arrays.asList(20, 40, 100, 200, 400, 1000));
    /** Allowed config values; 0 is what an unset value is written as. */
    public static final int[] pushOrders = {0, 1, 2};
    /**
     * Holds the same allowed values as pushOrders. final fixes only the array references, so the
     * elements of both arrays stay writable, whereas levels and soundResources reject changes with
     * UnsupportedOperationException.
     */
    public static final int[] reelSpeeds = {0, 1, 2};

    /** SE loaded into the SoundPool: [0] the default SE, [1] "mixse". */
    public static final int[] seResourceIds = {R.raw.se_default, R.raw.se_mix};
    /**
     * Derived from the SE list rather than fixed. With the two entries above it is 2, and adding
     * an SE resource raises it with no other edit.
     */
    public static final int maxSoundStreams = seResourceIds.length;

    /** Bundled BGM by name; unknown names play "default". */
    public static final Map<String, Integer> soundResources;
    static {
        // Filled as a local map and only then wrapped, so the unmodifiable view is the only
        // reference kept; put or remove on soundResources throws UnsupportedOperationException.
        // "default" is the only entry, so every other name takes the fallback.
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("default", R.raw.bgm_default);
        soundResources = Collections.unmodifiableMap(map);
    }
}
