/*
 * Holds the build's switches as static final fields that the rest of the app reads. The boolean,
 * int and literal-string flags are compile-time constants, so javac copies their values into the
 * classes that read them. A changed flag therefore takes effect only after those classes are
 * recompiled. devInfo is the exception: it reads ApiUrls.baseUrl, which comes from a system
 * property. It is set when this class initializes, and ApiUrls is initialized along with it.
 */
package net.dalrivik.portal.model;

/**
 * Build flags. This is the production build of the portal that is not the Google Play one (its
 * package is net.dalrivik.portal; the Play build checks for this package as a duplicate).
 */
public class AppFlags {
    /** Google Play build: Play account consent, "gpua_" user agent, iv_gp and index_gp.txt files. */
    public static final boolean isGooglePlay = false;

    /**
     * Build type, also handed to game apps as "extra_build": 0 production; 0 and 2 use the
     * production push environment; 2, 3, 5 and 6 show devInfo; 5 and 6 skip extra data and figure
     * downloads; anything but 0 uses the Adjust sandbox.
     */
    public static final int buildType = 0;

    /**
     * Follows buildType and is true only while buildType is 0, so with the value above this build
     * counts as a release build.
     */
    public static final boolean isRelease = buildType == 0;

    /** Shown as a toast at start in the development build types. */
    public static final String devInfo = "server: " + ApiUrls.baseUrl;

    /** Not 0: pages loaded, load errors and SSL errors are also shown on screen. */
    public static final int debugLevel = 0;

    /** HTTP (basic) authentication against a test server; off in production. */
    public static final boolean useHttpAuth = false;

    /** Accept any server certificate (test servers only). */
    public static final boolean trustAllHosts = false;

    public static final boolean ignoreSslErrors = false;

    /** Name of the extra data meta (index) file kept in a game's data folder. */
    public static final String metaFileName = isGooglePlay ? "index_gp.txt" : "index.txt";

    /** Maintenance build: a 503 from the status API opens the maintenance page. */
    public static final boolean maintenanceMode = false;

    /** Sent to the status API as portal_id 2 instead of 1. */
    public static final boolean SECOND_PORTAL_ID = false;

    /** Closed beta test build (its own header and footer). */
    public static final boolean cbtMode = false;

    /** Development: portal pages outside the allowed paths are redirected to the dev index. */
    public static final boolean devRedirect = false;

    /**
     * Like the flags around it, this is off in this build.
     */
    public static final boolean menuLocked = false;

    public static final boolean hideHeaderFooter = false;

    public static final boolean snsDisabled = false;

    /** SNS pages are opened through the portal's transfer page instead of the browser. */
    public static final boolean transferEnabled = false;

    public static final boolean audioDisabled = false;

    /** Keep common extra data in the Play build's app files folder (only with SCOPED_STORAGE). */
    public static final boolean USE_APP_FILES_DIR = false;

    /**
     * isGooglePlay and USE_APP_FILES_DIR are both false, so the app-files folder option stays
     * inactive even though this flag is true.
     */
    public static final boolean SCOPED_STORAGE = true;
}
