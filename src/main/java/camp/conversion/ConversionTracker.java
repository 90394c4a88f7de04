/*
 * Sends conversion events to a tracking server as HTTP requests built from parameters kept in app
 * files and settings read from assets. The public entry points are sendConversion, which checks
 * its arguments and hands off to sendCvRequest, and launchBrowserForLtv, which opens a page in a
 * browser with the device id appended. The app files hold the shared state: KEY_LTV_PARAMETER
 * (device id and first-run date as a JSON map), KEY_CV_PARAMETER and KEY_BROWSER_LAUNCH_FLAG.
 * sendCvRequest sends only within a day window after the stored first-run date. When the LTV file
 * is missing but a CV file exists, it instead calls sendCvCheck, which saves fresh LTV parameters
 * and sends through CvUrlBuilder.
 */
package camp.conversion;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import url.UrlParamAppender;
import app.files.FileStore;
import jp.co.cyberagent.camp.util.exception.AplKeyDecodeException;
import jp.co.cyberagent.camp.util.exception.CvUrlGenerateException;
import jp.co.cyberagent.camp.util.exception.FileSaveException;
import jp.co.cyberagent.camp.util.format.json.exception.JSONDecodeException;
import jp.co.cyberagent.camp.util.format.json.exception.JSONEncodeException;
import jp.co.cyberagent.camp.util.format.url.exception.InvalidUrlException;
import jp.co.cyberagent.camp.util.http.exception.InvalidResponseCodeException;
import jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException;
import jp.co.cyberagent.camp.util.io.exception.ApplicationFileWriteException;
import net.jalvovia.HttpUtil;
import config.DateConfig;
import urlbuilder.CvUrlBuilder;
import urlbuilder.LtvUrlBuilder;
import identity.AplKeyDecoder;
import identity.DeviceIdProvider;
import json.JsonMapCodec;

/**
 * Every member is static and the class holds no mutable fields, so state between calls lives only
 * in the app files read and written through FileStore.
 */
public final class ConversionTracker {

    /**
     * CV送信 Check ロジック
     * LTVパラメータ取得
     * APLKEY 取得
     * CVパラメータ取得
     * CV URLビルド 
     * 通信 
     *
     */
    private static final void sendCvCheck(final Context cur, final String caller, final int cvId,
            final Map<String, String> sendValueMap) {
        // LTV parameters are regenerated from the device id and today's date when the file is
        // missing, unreadable, or lacks a non-empty i4sa or CAMP_APP_DL_DATE. They are then saved
        // so later calls reuse the same first-run date. A failed save is ignored, so the date is
        // regenerated as today on each call until a save succeeds.
        Map<String, String> ltvParams = null;
        if (FileStore.existsInFile(cur, "KEY_LTV_PARAMETER")) {
            ltvParams = loadParameterMap(cur, "KEY_LTV_PARAMETER");
            if (ltvParams == null || ltvParams.get("i4sa") == null || ltvParams.get("i4sa").length() == 0
                    || ltvParams.get("CAMP_APP_DL_DATE") == null || ltvParams.get("CAMP_APP_DL_DATE").length() == 0) {
                ltvParams = new HashMap<String, String>();
                ltvParams.put("i4sa", DeviceIdProvider.getDeviceId());
                ltvParams.put("CAMP_APP_DL_DATE", getTodayDate());
                try {
                    saveParameterMap(cur, ltvParams, "KEY_LTV_PARAMETER");
                } catch (FileSaveException e) {
                    // 次回以降リトライ
                }
            }
        } else {
            ltvParams = new HashMap<String, String>();
            ltvParams.put("i4sa", DeviceIdProvider.getDeviceId());
            ltvParams.put("CAMP_APP_DL_DATE", getTodayDate());
            try {
                saveParameterMap(cur, ltvParams, "KEY_LTV_PARAMETER");
            } catch (FileSaveException e) {
                // 次回以降リトライ
            }
        }

        // The LTV file has already been written by this point, so a missing or undecodable app key
        // still leaves the LTV file created even though nothing is sent.
        String aplKey = readAppKey(cur);
        if (aplKey == null) {
            // [重要度：WARN]
            // Configファイルが存在しないかフォーマット不正がある場合通信を行わない
            Log.e("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + caller + "; " + "Application Key File Error");
            return;
        }
        Map<String, String> cvParams;
        // Any of sbr, i4u or rf missing from the CV file, or the whole file being unreadable,
        // turns into empty strings. This way CvUrlBuilder always receives non-null values for
        // these three.
        if (FileStore.existsInFile(cur, "KEY_CV_PARAMETER")) {
            cvParams = loadParameterMap(cur, "KEY_CV_PARAMETER");
            if (cvParams == null) {
                cvParams = new HashMap<String, String>();
            }
            if (cvParams.get("sbr") == null) {
                cvParams.put("sbr", "");
            }
            if (cvParams.get("i4u") == null) {
                cvParams.put("i4u", "");
            }
            if (cvParams.get("rf") == null) {
                cvParams.put("rf", "");
            }
        } else {
            cvParams = new HashMap<String, String>();
            cvParams.put("sbr", "");
            cvParams.put("i4u", "");
            cvParams.put("rf", "");
        }
        // sendValueMap is passed through unchanged; from sendConversion it is null.
        CvUrlBuilder urlCreate =
                new CvUrlBuilder(cvId, aplKey, cvParams.get("sbr"), ltvParams.get("i4sa"), cvParams
                        .get("i4u"), cvParams.get("rf"), "2.0", caller, sendValueMap);
        String url = null;
        try {
            url = urlCreate.build();

            if (url == null) {
                // 生成されたURLがnullの場合は、通信を行わない
                return;
            }
            // The flag file is written after the fixed check URL answers but before the fetch. As
            // a result, isBrowserLaunched reports true even if fetchUrl then fails, and both HTTP
            // exceptions are swallowed without a log.
            if (url.startsWith("http")) {
                if (HttpUtil.isUrlReachable("http://check.tracking.example/socket.check")) {
                    try {
                        FileStore.writeFile(cur, "KEY_BROWSER_LAUNCH_FLAG", "1");
                    } catch (ApplicationFileWriteException e) {
                        // 処理続ける
                    }
                    // URLが正しい形式である場合のみ通信を行う
                    try {
                        HttpUtil.fetchUrl(url);
                    } catch (InvalidResponseCodeException e) {

                    } catch (UnKnownHttpComunicateException e) {

                    }
                }
            }
        } catch (CvUrlGenerateException e) {

        }
    }

    /**
     * CV送信ロジック
     * LTVパラメータ取得
     * APLKEY 取得
     * Period チェック
     * CV URL ビルド
     * 通信 
     */
    private static final void sendCvRequest(final Context cur, final String caller, final int cvId,
            final Map<String, String> sendValueMap) {
        Map<String, String> ltvParams = null;

        // Unlike sendCvCheck, regenerated parameters are not saved here, and a stored empty string
        // passes this check because only null is tested.
        if (FileStore.existsInFile(cur, "KEY_LTV_PARAMETER")) {
            ltvParams = loadParameterMap(cur, "KEY_LTV_PARAMETER");
            // A corrupt or partial file counts as no file: in-memory parameters as below.
            if (ltvParams == null || ltvParams.get("i4sa") == null || ltvParams.get("CAMP_APP_DL_DATE") == null) {
                ltvParams = new HashMap<String, String>();
                ltvParams.put("i4sa", DeviceIdProvider.getDeviceId());
                ltvParams.put("CAMP_APP_DL_DATE", getTodayDate());
            }
        } else {
            // This path skips the period check and the reachability check of sendCvRequest and
            // uses CvUrlBuilder instead of LtvUrlBuilder.
            if (FileStore.existsInFile(cur, "KEY_CV_PARAMETER")) {

                // LTV ファイルがないときにCVファイルがある場合LTVパラメータを生成して抜ける。
                sendCvCheck(cur, caller, cvId, sendValueMap);
                return;
            }
            ltvParams = new HashMap<String, String>();
            ltvParams.put("i4sa", DeviceIdProvider.getDeviceId());
            ltvParams.put("CAMP_APP_DL_DATE", getTodayDate());
        }
        String aplKey = readAppKey(cur);
        if (aplKey == null) {
            // [重要度：WARN]
            // Configファイルが存在しないかフォーマット不正がある場合通信を行わない
            Log.e("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + caller + "; " + "Application Key File Error");
            return;
        }

        // Freshly generated parameters carry today's date, which parses to midnight today, so the
        // window check passes for them at any time after midnight.
        if (permitCvCommunicate(cur, ltvParams.get("CAMP_APP_DL_DATE"))) {
            // No reachability check precedes this send, unlike sendCvCheck, and the flag file is
            // not written.
            LtvUrlBuilder urlCreate = new LtvUrlBuilder(cvId, aplKey, ltvParams.get("i4sa"), "2.0",
                    caller, sendValueMap);
            String url = null;
            try {
                url = urlCreate.build();

                if (url == null) {
                    return;
                }
                if (url.startsWith("http")) {
                    // URLが正しい形式である場合のみ通信を行う
                    try {
                        HttpUtil.fetchUrl(url);
                    } catch (InvalidResponseCodeException e) {

                    } catch (UnKnownHttpComunicateException e) {

                    }
                }
            } catch (CvUrlGenerateException e) {

            }
        }

    }

    /*
     * 以下内部メソッド
     */
    private static String stripSpaces(final String dataString) {
        try {
            return dataString.replaceAll(" ", "").replaceAll("\u3000", "").replaceAll("\t",
                    "");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 今日の日付を取得
     * @return 今日の日付
     */
    private static final String getTodayDate() {

        // Formats as eight digits of year, month and day in DateConfig's zone and locale, the same
        // pattern permitCvCommunicate parses, so stored dates round-trip between them.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", DateConfig.locale);
        dateFormat.setTimeZone(DateConfig.timeZone);
        return dateFormat.format(date);
    }

    /**
     * Returns null when the asset is absent, when readAsset returns null, or when decoding throws
     * AplKeyDecodeException. Otherwise it returns the decoded key.
     */
    private static String readAppKey(final Context context) {
        String res = null;
        try {
            if (FileStore.existsInAssets(context, "KEY_APL_KEY_FILE")) {
                res = FileStore.readAsset(context, "KEY_APL_KEY_FILE");
                if (res != null) {
                    res = AplKeyDecoder.decode(res);
                }
            }
        } catch (AplKeyDecodeException e) {
            return null;
        }
        return res;
    }

    /**
     * Returns null for a missing file, a null read or invalid JSON, so callers cannot tell these
     * cases apart. Reading goes through the application context while the existence check uses the
     * given context.
     */
    private static Map<String, String> loadParameterMap(final Context cont, final String filename) {
        String data = null;
        try {
            if (FileStore.existsInFile(cont, filename)) {
                data = FileStore.readFile(cont.getApplicationContext(), filename);
                if (data != null) {
                    return JsonMapCodec.decode(data);
                }
            }
        } catch (JSONDecodeException e) {
            return null;
        }
        return null;
    }

    /**
     * Only the exact content FLAG ("1") counts; any other content or a missing file means not
     * launched.
     */
    private static boolean isBrowserLaunched(final Context cur) {
        if (!FileStore.existsInFile(cur, "KEY_BROWSER_LAUNCH_FLAG")) {
            return false;
        }
        return FLAG.equals(FileStore.readFile(cur, "KEY_BROWSER_LAUNCH_FLAG"));
    }

    /**
     * Opens the page once: after a successful launch the flag is set and the LTV file exists, so
     * later calls return at the first check without logging.
     */
    public static final void launchBrowserForLtv(final Context cur) {
        String errMsg = null;

        if (cur == null) {
            errMsg = "[CAMP:ERROR]CampCvTracking:" + "launchBrowserForLtvTracking" + "; " + "Null Argument ERROR";
        } else {
            boolean isFirst = true;

            if ((isBrowserLaunched(cur) && FileStore.existsInFile(cur, "KEY_LTV_PARAMETER"))) {
                return;
            }

            // When the flag is set but the LTV file is gone, the update page asset is used instead
            // of the first-run page.
            if (isBrowserLaunched(cur) && !FileStore.existsInFile(cur, "KEY_LTV_PARAMETER")) {
                isFirst = false;
            }

            Map<String, String> ltvParams = null;
            if (FileStore.existsInFile(cur, "KEY_LTV_PARAMETER")) {
                ltvParams = loadParameterMap(cur, "KEY_LTV_PARAMETER");
                if (ltvParams == null || ltvParams.get("i4sa") == null
                        || ltvParams.get("i4sa").length() == 0 || ltvParams.get("CAMP_APP_DL_DATE") == null
                        || ltvParams.get("CAMP_APP_DL_DATE").length() == 0) {
                    ltvParams = new HashMap<String, String>();
                    ltvParams.put("i4sa", DeviceIdProvider.getDeviceId());
                    ltvParams.put("CAMP_APP_DL_DATE", getTodayDate());
                }
            } else {
                ltvParams = new HashMap<String, String>();
                ltvParams.put("i4sa", DeviceIdProvider.getDeviceId());
                ltvParams.put("CAMP_APP_DL_DATE", getTodayDate());
            }

            // Unlike sendCvRequest, the parameters are saved here on every run that gets this far,
            // whether or not they were just regenerated.
            try {
                saveParameterMap(cur, ltvParams, "KEY_LTV_PARAMETER");
            } catch (FileSaveException e) {
                // 次回以降リトライ
            }

            // Trace: with isFirst true, the outer test needs KEY_CV_PAGE_URL and the inner test
            // passes at once. With isFirst false, the outer test passes at once and the inner test
            // needs KEY_UPDATE_CV_PAGE_URL. Each missing asset leads to its own error branch.
            if (!isFirst || FileStore.existsInAssets(cur, "KEY_CV_PAGE_URL")) {

                if (isFirst || FileStore.existsInAssets(cur, "KEY_UPDATE_CV_PAGE_URL")) {

                    // stripSpaces returns null when readAsset returns null, and that is handled by
                    // the null check below like an empty file.
                    String base = stripSpaces(FileStore.readAsset(cur, isFirst ? "KEY_CV_PAGE_URL"
                            : "KEY_UPDATE_CV_PAGE_URL"));

                    if (base != null && base.length() != 0) {
                        try {

                            String url = UrlParamAppender.appendParam(base, "i4sa", ltvParams.get("i4sa"));

                            // Reachability is tested on the full URL including the appended i4sa.
                            // The flag is written before startActivity so that the next call takes
                            // the early return.
                            if (HttpUtil.isUrlReachable(url)) {

                                try {
                                    FileStore.writeFile(cur, "KEY_BROWSER_LAUNCH_FLAG", "1");
                                } catch (ApplicationFileWriteException e) {
                                    // 処理続ける
                                }

                                cur.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }

                            // Returning here also covers an unreachable URL, so that case is
                            // neither logged nor flagged and will be retried on the next call.
                            return;
                        } catch (InvalidUrlException e) {
                            // 不正なURL形式
                            errMsg = "[CAMP:ERROR]CampCvTracking:" + "launchBrowserForLtvTracking" + "; "
                                    + "URL Syntax Error:" + "camp_url.config";
                        }
                    } else {
                        // ファイルにURLが設定されていない
                        errMsg = "[CAMP:ERROR]CampCvTracking:" + "launchBrowserForLtvTracking" + "; "
                                + "File dose not have URL value:" + "camp_url.config";
                    }
                } else {
                    // 合致するファイルが存在しない
                    errMsg = "[CAMP:ERROR]CampCvTracking:" + "launchBrowserForLtvTracking" + "; " + "File not Found:"
                            + "camp_update_url.config";
                }
            } else {
                // 合致するファイルが存在しない
                errMsg = "[CAMP:ERROR]CampCvTracking:" + "launchBrowserForLtvTracking" + "; " + "File not Found:"
                        + "camp_url.config";
            }
        }
        // Every path that reaches this line has set errMsg, because the success path returns at
        // the return statement after the reachability block.
        Log.e("CAMP_SDK", errMsg);
    }

    /**
     * 日数計算によるCV送信可否の判定
     * @param cur コンテキスト
     * @param downloadDate 前回の初回起動日文字列
     * @return CV送信OK, false: CV送信NG
     */
    private static boolean permitCvCommunicate(final Context cur, final String downloadDate) {
        // Period defaults to 90 days; an asset value is accepted only from 1 to 180. Zero,
        // negative, larger or non-numeric values log a warning and keep 90, and an asset read of
        // null also keeps 90.
        int periodDays = 90;
        try {
            if (FileStore.existsInAssets(cur, "KEY_CV_PERIOD")) {
                String periodText = FileStore.readAsset(cur, "KEY_CV_PERIOD");
                if (periodText != null) {
                    periodText = stripSpaces(periodText);
                    int p = Integer.parseInt(periodText);
                    if (p <= 0 || p > 180) {
                        Log.w("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + "permitCVComunicate" + "; "
                                + "CV Period Value InValid\u3000ERROR");
                    } else {
                        periodDays = p;
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.w("CAMP_SDK", "[CAMP:WARN]CampCvTracking:" + "permitCVComunicate" + "; "
                    + "CV Period Value NumberFormat ERROR:Use Default Value");
        }

        Date prevDate = null;
        Date nowDate = null;

        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd", DateConfig.locale);

        dateformat.setTimeZone(DateConfig.timeZone);

        // An unparseable stored date makes the method return false, so nothing is sent.
        try {
            prevDate = dateformat.parse(downloadDate);
            nowDate = dateformat.parse(downloadDate);
        } catch (ParseException e) {
            return false;
        }

        Calendar calender = Calendar.getInstance(DateConfig.timeZone, DateConfig.locale);
        calender.setTime(nowDate);
        // Parsing yyyyMMdd gives midnight in DateConfig's zone, so endDate is midnight periodDays
        // days after the download day, and that day is excluded.
        calender.add(Calendar.DATE, periodDays);
        Date endDate = calender.getTime();
        // Example with periodDays 90: endDate is midnight 90 days after the download day. nowDate
        // must be strictly after the download day's midnight and strictly before endDate, which
        // allows the download day and the 89 days after it.
        nowDate = new Date();

        // 初回起動日から期間内であるか判定
        return nowDate.after(prevDate) && nowDate.before(endDate);
    }

    /**
     * Both encoding and writing failures become FileSaveException with no cause attached. Every
     * caller in this class catches it and continues.
     */
    private static final void saveParameterMap(final Context cont, final Map<String, String> params, final String filename)
            throws FileSaveException {
        try {
            FileStore.writeFile(cont, filename, JsonMapCodec.encode(params));
        } catch (JSONEncodeException e) {
            throw new FileSaveException();
        } catch (ApplicationFileWriteException e) {
            throw new FileSaveException();
        }
    }

    /**
     * Marker value written to and compared with the KEY_BROWSER_LAUNCH_FLAG file.
     */
    private static final String FLAG = "1";

    /**
     * CV送信
     * @param cvId CV Id
     */
    public static final void sendConversion(final Context cur, final int cvId) {

        // A null context is logged and dropped. cvId must be within 1 to 999, so 0 or 1000 is
        // logged and nothing is sent. Valid calls pass a null value map.
        if (cur == null) {
            Log.e("CAMP_SDK", "[CAMP:ERROR]CampCvTracking:" + "sendConversion" + "; " + "Context is Null");
            return;
        } else {
            if (cvId > 0 && cvId <= 999) {
                sendCvRequest(cur, "sendConversion", cvId, null);
            } else {
                Log.e("CAMP_SDK", "[CAMP:ERROR]CampCvTracking:" + "sendConversion" + "; " + "CvId\u3000InValid\u3000System Range");
                return;
            }

        }
    }
}
