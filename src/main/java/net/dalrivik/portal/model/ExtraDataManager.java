/*
 * Keeps the local catalogue of downloadable extra-data packages in step with the server and with
 * storage. Each package has one "ExtraData" SQLite row, per-part ResourceItem rows in
 * resourceStore, and files under DocumentFile directories. A package normally goes through
 * downloadMetaAndInsert (parse index.txt into rows and write the encrypted meta), then
 * downloadResource for each part (CRC-checked streaming via downloadTo), then unzipResource, then
 * joinResources, which concatenates split parts and verifies each joined file's CRC.
 * loadMetaAndInsert goes the other way, rebuilding rows from the meta already on storage, and
 * updateSavedLocation moves a package between internal and external storage. The cancelled flag
 * and the download, join and move listeners are shared by these paths; the listeners are called
 * without null checks, so they must be set first.
 */
package net.dalrivik.portal.model;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;
import net.dalrivik.portal.logic.ConnectivityChecker;
import androidx.documentfile.provider.DocumentFile;
import net.dalrivik.portal.util.AesCipher;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.PsCodeUtils;
import net.dalrivik.portal.util.SdCardHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataManager {

    /**
     * Read by the loops in downloadTo and downloadFigureData and by unzipResource. It is volatile
     * so that a setCancelled(true) from another thread is seen at the next 1 KiB chunk. Nothing in
     * this class sets it back to false, so a cancelled manager stays cancelled until a caller
     * clears it.
     */
    private volatile boolean cancelled;
    /**
     * Given the source file count via setMax and then passed to FileHelper.copyTreeWithProgress in
     * updateSavedLocation; it must be set through setMoveListener before a move.
     */
    private ExtraDataUninstallActivity.MoveProgressListener moveListener;
    /**
     * Receives the byte count of each chunk written by downloadTo (at most 1024), not a running
     * total, so any progress sum has to be kept by the listener.
     */
    private RecoverySystem.ProgressListener downloadListener;
    /**
     * Called by joinResources with idx + 1 when a resource's last part joins successfully or when
     * a part's unzipped file is absent. Continuation parts report nothing, so the values can skip
     * numbers on their way up to the resource-row count.
     */
    private RecoverySystem.ProgressListener joinListener;
    private Context context;
    /**
     * Sentinel returned by downloadTo after a cancel. CRC32.getValue always lies in 0 to 2^32 - 1
     * as a long, so -1L cannot equal a real checksum while the comparison happens before any cast
     * to int, as in downloadResource.
     */
    private static long invalidCrc = -1L;
    private static List<ExtraDataFile> currentList = new ArrayList<>();

    /**
     * The helper from ExtraDataDBUtil.getInstance. It is also the monitor that every database
     * method here synchronizes on, so reads and writes through this class never overlap.
     */
    private final ExtraDataDBUtil dbUtil;
    /**
     * Holds the per-part rows keyed by app id; they are deleted and re-inserted together with the
     * ExtraData row whenever the meta is reloaded.
     */
    private ResourceDb resourceStore;

    public ExtraDataManager(Context context) {
        this.context = context;
        dbUtil = ExtraDataDBUtil.getInstance(context);
        resourceStore = new ResourceDb(context);
    }

    /**
     * Asks the server for the CRC of figure.pb. Every failure path (no connectivity, null result,
     * status other than 200, timeouts, parse errors) returns null instead of throwing, so
     * downloadFigureData's loop can try again up to three times. The body is hexadecimal text
     * parsed as a long and cast to int to match FileHelper.computeCrc: "ffffffff" gives 4294967295
     * and then -1, and "1a" gives 26.
     */
    private Integer fetchFigureCrc() throws IOException {
        if (!ConnectivityChecker.getInstance().isConnected()) {
            return null;
        }

        String url = ApiUrls.FIGURE_CRC_URL;
        Map<String, String> params = new HashMap<>();

        HttpFetcher fetcher = new HttpFetcher(url, params);
        fetcher.useGetMethod();
        fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());

        try {
            HttpResult fetchedFigureResult = fetcher.download();
            if (fetchedFigureResult == null) {
                // ここにきたら再トライ
                Logger.trace("figureCRC response is null");
                return null;
            }
            if (fetchedFigureResult.getStatusCode() != HttpURLConnection.HTTP_OK) {
                // ここにきたら再トライ
                Logger.trace("figureCRC statusCode=" + fetchedFigureResult.getStatusCode());
                return null;
            }

            String figureCrc = new String(fetchedFigureResult.getBody());
            // The same parse runs once for the log and again for the return value; a body that is
            // not hex throws NumberFormatException here, which the generic catch turns into null.
            Logger.trace("figure CRC response=" + figureCrc + " (int)=" + (int) Long.parseLong(figureCrc, 16));
            return (int)Long.parseLong(figureCrc, 16);

        } catch (ConnectTimeoutException e) {
            Logger.trace("figureCRC timeout 1");
            return null;
        } catch (SocketTimeoutException e) {
            Logger.trace("figureCRC timeout 2");
            return null;
        } catch (Exception e) {
            Logger.trace("figureCRC error" + e.toString());
            return null;
        }
    }
    /*
     * InputStream を返す
     */
    private InputStream openConnection(String url, boolean setCookie) throws IOException {

        // Any IOException from opening, connecting or reading headers is rethrown as
        // ExtraDataNetworkException, so callers such as downloadTo see one failure type.
        // HttpURLConnection.getInputStream itself throws for error status codes, so a 404 also
        // lands here. The caller owns the returned stream and must close it.
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

            Logger.debug("url=" + url + " getReferer=" + getReferer() + " getUserAgent=" + getUserAgent());
            // When requested, the cookie header is copied from the WebView CookieManager for the
            // portal URL, so these requests carry the same cookies as the portal pages.
            con.setRequestProperty("Referer", getReferer());
            con.setRequestProperty("User-Agent", getUserAgent());
            if (setCookie)
                con.setRequestProperty("Cookie", getCookie());
            // Five-second limits on connecting and on each read; a stalled read in downloadTo
            // surfaces as SocketTimeoutException and is handled by its reconnect loop.
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if(AppFlags.useHttpAuth){
                // Authenticator.setDefault is process-wide, so once useHttpAuth is on it answers
                // challenges for every later HttpURLConnection in the app, not only this one.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        final String id= "YOUR_USERNAME";
                        final String password = "YOUR_PASSWORD";
                        return new PasswordAuthentication(id, password.toCharArray());
                    }
                });
            }
            con.connect();
            return con.getInputStream();
        } catch (IOException ioe) {
            throw new ExtraDataNetworkException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Returns the "dalrivik" folder inside the documents directory, with a trailing separator, or
     * null when external storage is not mounted; getPortalDirectory passes that null on.
     */
    public static String getBasePath() {
        if (SdCardHelper.isExternalStorageMounted()) {
            return SdCardHelper.getDocumentsDirectory() + File.separator + "dalrivik" + File.separator;
        } else {
            return null;
        }
    }
    /**
     * Same folder name, but rooted at the EXTERNAL_STORAGE environment variable instead of the
     * documents directory; null when storage is unmounted.
     */
    public static String getExternalBasePath() {
        if (SdCardHelper.isExternalStorageMounted()) {
            return System.getenv("EXTERNAL_STORAGE")+File.separator + "dalrivik" + File.separator;
        } else {
            return null;
        }
    }

    /**
     * Yields the base path plus "portal", with no trailing separator, e.g.
     * ".../Documents/dalrivik/portal", so callers add File.separator before names such as
     * figure.pb.
     */
    private static String getPortalDirectory() {

        String basePath = getBasePath();
        if (basePath == null) {
            return null;
        }
        return basePath + "portal";
    }

    private String getReferer() {
        return ApiUrls.PORTAL_URL;
    }

    public String getUserAgent() {

        return UserAgentProvider.getInstance().buildUserAgent();

    }

    private String getCookie() {
        return CookieManager.getInstance().getCookie(ApiUrls.PORTAL_URL);
    }

    /**
     * Fetches a URL with HttpFetcher using the shared user agent and returns the body decoded with
     * the platform default charset. A missing result and a result without a body both raise
     * ExtraDataNetworkException, and IOExceptions are wrapped the same way. The JSON callers
     * (fetchDownloadInfo, isPlaying and others) rely on this to route network trouble into their
     * own error handling.
     */
    public static String requestText(String url, boolean setCookie) throws IOException {

        try {


            HttpFetcher fetcher = new HttpFetcher(url);
            fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
            HttpResult result = fetcher.download();
            // A response without a body fails as a network error does.
            if (result == null || result.getBody() == null) {
                throw new ExtraDataNetworkException("no response body: " + url, null);
            }

            return new String(result.getBody());
        } catch (IOException ioe) {
            throw new ExtraDataNetworkException(ioe.getMessage(), ioe);
        }

    }


    private String toLightUrl(String url) {
        if (url.contains("/light/"))
            return url;

        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + "/light" + uri.getPath();
    }
    /**
     * Estimates the bytes one download part will need, with parts 5 MiB (5 * 1024 * 1024 =
     * 5242880) each. If the next row starts a new resource (partIndex 0), this is its resource's
     * last part and the remainder is returned. If the next row continues the same resource, a full
     * 5 MiB is returned. The very last row returns its whole totalSize, and an item not in the
     * list returns 0. Example: rows A0, A1, B0 with A.totalSize 7 MiB give A0 = 5 MiB, A1 = 7 - 5
     * = 2 MiB, B0 = B.totalSize.
     */
    private long neededSizeFor(ResourceItem item, List<ResourceItem> resources) {
        // indexOf uses ResourceItem.equals; getNeededSize passes items taken from this same list,
        // so the item is always found there.
        int i = resources.indexOf(item);
        if (i < 0)
            return 0L;
        i++;
        if (i < resources.size()) {
            if (resources.get(i).partIndex == 0) {
                return item.totalSize - item.partIndex * 5 * 1024 * 1024;
            } else {
                return 5 * 1024 * 1024L;
            }
        } else {
            return item.totalSize;
        }
    }

    /**
     * Resource rows for a package in the store's own order. The join, size and uninstall logic all
     * assume that the parts of one resource sit next to each other, with partIndex 0 first.
     */
    public List<ResourceItem> getResources(String fileName) {
        return resourceStore.queryByAppId(fileName);
    }

    /**
     * Requests the download descriptor for a package, sending is_install_small=state and the
     * URL-encoded user agent. Returns null when the JSON has no "url" key or its value is JSON
     * null, since isNull covers both. JSON parse errors become IOException, so callers only catch
     * one type.
     */
    @TargetApi(9)
    public JSONObject fetchDownloadInfo(String id, int state) throws IOException {
        try {

            String ua = getUserAgent();
            String url = ApiUrls.DOWNLOAD_INFO_URL + "?id=" + id + "&is_install_small=" + state + "&ua=" + URLEncoder.encode(ua, "UTF-8");

            JSONObject response = new JSONObject(requestText(url, true));
            if (response.isNull("url")) {
                return null;
            }
            Logger.info(url + " : " + response.toString());
            return response;
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

    /**
     * Returns the SIZE column for the package. Unlike getVersion or queryTitle, a missing row
     * throws IllegalStateException instead of returning a default.
     */
    public long getSize(String id) {
        synchronized (dbUtil) {

            // The database is opened and closed inside the lock, so no other method of this class
            // can use the helper between the open and the close; the same pattern repeats in every
            // query below.
            SQLiteDatabase db = dbUtil.getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(id, ExtraDataDBUtil.COLUMNS.SIZE), null);

                if (c.moveToNext()) {
                    return c.getLong(0);
                } else {
                    Logger.warn("extra getSize");
                    throw new IllegalStateException("no record for " + id);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }

    /**
     * Null when the package has no row; getTitle reads the same column but falls back to
     * "NoTitle".
     */
    public String queryTitle(String id) {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(id, ExtraDataDBUtil.COLUMNS.TITLE), null);
                String title = null;
                if (c.moveToNext()) {
                    title = c.getString(0);
                }
                return title;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }

    /**
     * A result of -1 means there is no row; hasMetaData and hasCompletedResource use it to tell a
     * missing package from version 0.
     */
    public int getVersion(String fileName) {
        synchronized (dbUtil) {

            SQLiteDatabase db = dbUtil.getReadableDatabase();
            int version = -1;
            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(fileName, ExtraDataDBUtil.COLUMNS.VERSION), null);
                if (c.moveToNext()) {
                    version = c.getInt(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return version;
        }
    }

    /**
     * True only when both the ExtraData row and at least one resource row exist, which tells
     * callers the metadata was loaded in full and not half-inserted.
     */
    public boolean hasMetaData(String fileName) {
        int version = getVersion(fileName);
        List<ResourceItem> resources = getResources(fileName);
        Logger.debug("hasMetaDataOnDatabase(" + fileName + ") version: " + version + " resource: " + (resources == null ? "null" : resources.size()));
        return (resources != null && resources.size() > 0 && version != -1);
    }

    /**
     * A null or empty resource list counts as all completed, so loadMetaAndInsert marks a package
     * with no part lines as complete.
     */
    private boolean isAllCompleted(String fileName) {
        List<ResourceItem> resources = getResources(fileName);
        if (resources != null && resources.size() > 0) {
            for (ResourceItem item : resources) {
                if (!item.completed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Needs a package row and at least one completed part; a package whose parts are all pending
     * returns false.
     */
    public boolean hasCompletedResource(String fileName) {
        int version = getVersion(fileName);
        if (version == -1) {
            return false;
        }
        List<ResourceItem> resources = getResources(fileName);
        if (resources != null && resources.size() > 0) {
            for (ResourceItem item : resources) {
                if (item.completed) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false for a null package or root. An empty root directory is deleted, so a leftover
     * empty folder is not mistaken for a download; otherwise the meta-file check decides.
     */
    public boolean checkDownloaded(ExtraDataFile dataFile, String gpu) {

        if (dataFile == null) {
            return false;
        }

        DocumentFile directory = dataFile.getRootDocument();

        if (directory == null) {
            return false;
        }

        if (directory.listFiles().length == 0) {
            directory.delete();
            return false;
        }
        return checkIndexFiles(directory);
    }



    /**
     * Makes sure the iv and index files exist under both naming schemes side by side. A build that
     * is not for Google Play copies "iv_gp" and "index_gp.txt" to "iv" and "index.txt" when those
     * are missing; a Google Play build copies the other way. An existing target is never
     * overwritten.
     */
    public boolean checkIndexFiles(DocumentFile directory) {
        Logger.debug("");
        if (directory == null || !directory.exists()) {
            return false;
        }

        DocumentFile index = directory.findFile("index.txt");
        DocumentFile index_gp = directory.findFile("index_gp.txt");
        DocumentFile iv = directory.findFile("iv");
        DocumentFile iv_gp = directory.findFile("iv_gp");
        if (!AppFlags.isGooglePlay) {
            /** gpではない場合 */
            if (iv_gp != null && iv_gp.exists()) {
                if (iv == null || !iv.exists()) {
                    FileHelper.copyFile(iv_gp, directory.createFile("application/x-iv", "iv"));
                }
            }
            if (index_gp != null && index_gp.exists()) {
                if (index == null || !index.exists()) {
                    FileHelper.copyFile(index_gp, directory.createFile("application/x-unknown", "index.txt"));
                }
            }
        } else {
            /** gpの場合 */
            if (iv != null && iv.exists()) {
                if (iv_gp == null || !iv_gp.exists()) {
                                FileHelper.copyFile(iv, directory.createFile("aplication/x-iv", "iv_gp"));
                }
            }
            if (index != null && index.exists()) {
                if (index_gp == null || !index_gp.exists()) {
                    FileHelper.copyFile(index, directory.createFile("application/x-unknown", "index_gp.txt"));
                }
            }
        }
        // The copies above never change the result; only the presence of the file named
        // AppFlags.metaFileName decides it.
        DocumentFile meta = directory.findFile(AppFlags.metaFileName);
        if (meta == null || !meta.exists()) {
            return false;
        }
        return true;
    }

    public boolean isCancelled() { return cancelled; }

    /**
     * Setting true stops downloadTo at its next chunk; downloadResource and downloadFigureData
     * then discard what was fetched.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * A plain insert. Callers delete any existing row for the app id first, so a reload replaces a
     * row instead of adding one. The columns do not match their names: PACKAGE_NAME holds
     * fileName, GPU holds fileKey and TITLE_KANA holds rootName, and readItem reads them back in
     * the same roles.
     */
    public void insertItem(ExtraDataFile dataFile) throws IOException {

        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getWritableDatabase();
            try {

                ContentValues values = new ContentValues();
                values.put(ExtraDataDBUtil.COLUMNS.APP_ID.columnName, dataFile.id);
                values.put(ExtraDataDBUtil.COLUMNS.PACKAGE_NAME.columnName,  dataFile.fileName); //パッケージ名にあたる部分
                values.put(ExtraDataDBUtil.COLUMNS.VERSION.columnName, dataFile.version);
                values.put(ExtraDataDBUtil.COLUMNS.GPU.columnName, dataFile.fileKey);
                values.put(ExtraDataDBUtil.COLUMNS.BASE_URL.columnName, dataFile.fileUrl);
                values.put(ExtraDataDBUtil.COLUMNS.TITLE.columnName, dataFile.label);
                values.put(ExtraDataDBUtil.COLUMNS.TITLE_KANA.columnName, dataFile.rootName);
                values.put(ExtraDataDBUtil.COLUMNS.SIZE.columnName, dataFile.size);
                values.put(ExtraDataDBUtil.COLUMNS.IS_SMALL.columnName, dataFile.state);
                values.put(ExtraDataDBUtil.COLUMNS.IS_SAVED_EXTERNAL.columnName, dataFile.storageType);
                values.put(ExtraDataDBUtil.COLUMNS.EXTERNAL_URI.columnName, dataFile.uri != null ? dataFile.uri.toString() : null);
                values.put(ExtraDataDBUtil.COLUMNS.COMPLETED.columnName, dataFile.completed);

                db.insert("ExtraData", null, values);

            } finally {
                db.close();
            }
        }
    }

    /**
     * Rebuilds a package's database rows from the encrypted meta already on storage. If no row
     * exists yet, the download URL and the index.txt header are fetched first to build an object
     * that locates the directory; if that fails, nothing happens. The meta's first line is the
     * header, with tab fields id, package, version, key, label, rootName, size and an optional
     * small flag where "1" means state 1. Every later line describes one part. Any exception
     * during parsing deletes the meta file, so checkIndexFiles then reports the package as not
     * downloaded.
     */
    public void loadMetaAndInsert(String fileName, String appId, boolean isExternal, Uri uri) {
        ExtraDataFile dataFile = getItem(fileName);

        // ネットから取得した情報を入れる際に使用
        if (dataFile == null) {
            try {
                JSONObject info = fetchDownloadInfo(fileName, 0);
                // The object built here is not stored; it only supplies getRootDocument and
                // getFileName for the meta read below.
                dataFile = fetchItemInfo(fileName, info.getString("url"), 0, false, isExternal, uri);

            } catch (IOException ioe) {
                Logger.logException(ioe);
            } catch (JSONException je) {
                Logger.logException(je);
            }
            if (dataFile == null) return;
        }

        DocumentFile directory = dataFile.getRootDocument();
        // When decryption fails, readMetaFile returns "", which splits into one empty line;
        // item[2] then throws ArrayIndexOutOfBoundsException and the catch below deletes the meta.
        String metaStr = readMetaFile(directory);
        Logger.debug("metaStr:" + metaStr);
        try {
            // "\\t+" treats a run of tabs as one separator, so an empty field cannot be expressed
            // and the fields after it would shift left.
            String[] lines = metaStr.split("\n");
            int len = lines.length;
            String[] item = null;
            int state = 0;
            for (int k = 0; k < len; k++) {
                if (k == 0) {
                    item = lines[k].split("\\t+");
                    int version = Integer.valueOf(item[2]);
                    String key = item[3];
                    String label = item[4];
                    String rootName = item[5];
                    if (item.length > 7) {
                        String small = item[7];
                        if (small.equals("1")) {
                            state = 1;
                        } else {
                            state = 0;
                        }
                    }
                    Logger.info(k + " / " + item.length + " : " + item[k]);
                    // The stored BASE_URL comes from the server response for this state, not from
                    // the meta, whose header carries no URL.
                    JSONObject downloadInfo = fetchDownloadInfo(fileName, state);
                    String url = downloadInfo.getString("url");
                    long size = Long.valueOf(item[6]);
                    String packageName = dataFile.getFileName();
                    // Storage type 2 means the external document location and 1 the internal one,
                    // the same encoding used by fetchItemInfo, hasEnoughSpace and
                    // updateSavedLocation.
                    int storageType = (isExternal) ? 2 : 1;
                    ExtraDataFile data = new ExtraDataFile(fileName, packageName, version, key, url, label, rootName, size, state, storageType, uri);
                    // The old package row and all its part rows are removed before the insert, so
                    // rerunning this method replaces them instead of duplicating them.
                    deleteItem(fileName);
                    resourceStore.deleteByAppId(fileName);
                    insertItem(data);
                } else {
                    item = lines[k].split("\\t+");
                    String partFileName = item[0];
                    String resourceName = item[1];
                    int partIndex = Integer.valueOf(item[2]);
                    long size = Long.valueOf(item[3]);
                    // CRCs are stored as hex and truncated to int after a long parse, so values
                    // above 0x7fffffff survive: "ffffffff" becomes -1 and "7fffffff" stays
                    // 2147483647.
                    int crc = (int) Long.parseLong(item[4], 16);
                    float resourceVersion = Float.parseFloat(item[5]);
                    long totalSize = Long.parseLong(item[6]);
                    int fileCrc = 0;
                    if (item.length > 7) {
                        fileCrc = (int) Long.parseLong(item[7], 16);
                    } else {
                        // A part line without the eighth column gets 0xffffffff, i.e. -1, which
                        // isCrcValid treats as no file CRC to check.
                        fileCrc = 0xffffffff;
                    }
                    ResourceItem resource = new ResourceItem(fileName, partFileName, resourceName, partIndex, size, crc, resourceVersion, totalSize, fileCrc);
                    // A part counts as done when its joined resource has the full totalSize or its
                    // unzipped part file is still present. getItem is queried again so that it
                    // sees the row inserted from the header.
                    resource.setCompleted(isResourceValid(getItem(fileName).getDocumentFile(), resource));
                    resourceStore.insert(resource);
                }
            }
            // The package row is flagged complete only when every part row is; otherwise its
            // COMPLETED column stays as insertItem wrote it.
            if (isAllCompleted(fileName)) {
                markCompleted(fileName);
            }
        } catch (Exception e) {
            Logger.debug("" + e);
            Logger.logException(e);
            DocumentFile meta = directory.findFile(AppFlags.metaFileName);
            if (meta != null && meta.exists()) {
                DialogUtil.record("file", meta.getUri().getPath());
                meta.delete();
            }
        }
    }

    /**
     * A part is usable if its resource is already joined at full size or its unzipped part file is
     * waiting to be joined.
     */
    private boolean isResourceValid(DocumentFile directory, ResourceItem resouce) {
        return hasSameSize(directory, resouce) || hasSplitResource(directory, resouce);
    }


    /**
     * The unzipped part file shares the zip's name up to the first dot: "res01.zip" maps to
     * "res01", and "a.b.zip" maps to "a". If it exists, unzipResource has run but joinResources
     * has not yet deleted it.
     */
    private boolean hasSplitResource(DocumentFile directory, ResourceItem resource) {
        String splitResourceName= resource.fileName.split("\\.")[0];
        DocumentFile splitResourcepath= directory == null ? null : directory.findFile(splitResourceName);
        if(splitResourcepath!=null)
            Logger.debug("splitResourcepath="+splitResourcepath.getUri());
        return splitResourcepath != null && splitResourcepath.exists();
    }

    /**
     * This checks size only; contents are checked by CRC separately in isCrcValid.
     */
    private boolean hasSameSize(DocumentFile directory, ResourceItem resource) {
        DocumentFile resourcepath = directory == null ? null : directory.findFile(resource.name);
        return resourcepath != null && resourcepath.exists() && resourcepath.length() == resource.totalSize;
    }

    public void setMoveListener(ExtraDataUninstallActivity.MoveProgressListener progressBarListener) {
        this.moveListener = progressBarListener;
    }

    /**
     * Moves a package between storage locations and returns true. It returns false without doing
     * anything when the package is internal and no target uri is given. The storage type is
     * flipped and the destination root emptied. The source tree is then copied with progress sent
     * to moveListener. Next the database is updated, or rebuilt from the meta when the row is
     * missing. Finally the source root is deleted. The file object is changed through
     * setDocumentStorage and setUri, so the caller's instance reflects the new location.
     */
    public boolean updateSavedLocation(ExtraDataFile file, Uri uri) {

        if (file.getStorageType() == 2 || uri != null) {  // 内部→外部またはその逆
            DocumentFile src = file.getRootDocument();
            // setDocumentStorage gets true exactly when the current type is not 2. src is taken
            // before this change and dst after it, so they name the old and the new root.
            file.setDocumentStorage(file.getStorageType() != 2);
            file.setUri(uri);
            DocumentFile dst = file.getRootDocument();

            // 転送先に同じデータがあるかもしれないので
            if (dst.listFiles().length > 0) {
                DocumentFile[] dstList = dst.listFiles();
                for (DocumentFile d : dstList) {
                    d.delete();
                }
            }
            // The maximum comes from FileHelper.countFiles(src) and is set before any copying
            // starts.
            moveListener.setMax(FileHelper.countFiles(src));
            FileHelper.copyTreeWithProgress(src, dst, moveListener);

            // With no row, the package is inserted and then loadMetaAndInsert re-reads the copied
            // meta at the new location to rebuild its part rows; isExternal follows the flipped
            // type.
            if(getItem(file.getId()) == null){
                try {
                    insertItem(file);
                    loadMetaAndInsert(file.getId(), file.getFileName(),file.getStorageType() == 2, uri);
                }catch(IOException ioe){
                    Logger.logException(ioe);
                }
            }else{
                synchronized (dbUtil) {
                    SQLiteDatabase db = dbUtil.getWritableDatabase();

                    try {
                        ContentValues values = new ContentValues();
                        values.put(ExtraDataDBUtil.COLUMNS.IS_SAVED_EXTERNAL.columnName, file.getStorageType());
                        // EXTERNAL_URI is overwritten only when a uri is known, so a move back to
                        // internal with a null uri keeps the previous value.
                        if(file.getUri() !=null)
                            values.put(ExtraDataDBUtil.COLUMNS.EXTERNAL_URI.columnName, file.getUri().toString());
                        db.update("ExtraData", values,  "appid = ?", new String[] {file.getId()});

                    } finally {
                        db.close();
                    }
                }
            }

            // The source root is removed only after the copy and the database update, so an
            // exception earlier leaves the original in place.
            src.delete();

            return true;
        }

        return false;

    }

    /**
     * Returns IS_SMALL for the package, or -1 when there is no row; reportInstall sends this value
     * as is_small.
     */
    public int getSmallFlag(String appid) {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(appid, ExtraDataDBUtil.COLUMNS.IS_SMALL), null);
                return c.moveToNext() ? c.getInt(0) : -1;

            } finally {
                if (c != null) {
                    c.close();
                }

                db.close();
            }
        }
    }

    /**
     * Looks the package up by PACKAGE_NAME instead of app id, after removing ".gp": "pkg.gp"
     * queries "pkg". Returns 0 when no row matches, the same as a stored 0.
     */
    public int getSavedExternalFlag(String appid) {
        String data_appid = appid;
        int savedExternalFlag = 0;
        if(appid.contains(".gp")){
            data_appid = appid.replace(".gp", "");
        }
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            try {

                c = db.rawQuery(ExtraDataDBUtil.buildSelectSql(new ExtraDataDBUtil.COLUMNS[]{ExtraDataDBUtil.COLUMNS.IS_SAVED_EXTERNAL}, new ExtraDataDBUtil.COLUMNS[]{ExtraDataDBUtil.COLUMNS.PACKAGE_NAME}, new String[]{data_appid}, null), null);
                if(c.moveToNext()) {
                    savedExternalFlag = c.getInt(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
        return savedExternalFlag;
    }

    /**
     * DBの内容からメタファイルを書き出す
     */
    public void writeMetaToStorage(String appid)  {
        // Rebuilds the meta text from the database in the layout loadMetaAndInsert parses and
        // writes it, encrypted, to the package root. The header has seven fields, so the optional
        // small flag is not written and a reload reads state 0. Part versions are written as int,
        // so 1.5 comes back as 1.0. CRCs go out as unsigned hex, so -1 is written as "ffffffff". A
        // package row must exist, since getItem's result is used directly.
        List<ResourceItem> resources = getResources(appid);
        ExtraDataFile dataFile = getItem(appid);
        StringBuilder text = new StringBuilder();
        text.append(dataFile.getId()).append('\t').
                append(dataFile.getFileName()).append('\t').
                append(String.valueOf(dataFile.getVersion())).append('\t').
                append(dataFile.fileKey).append('\t').
                append(dataFile.label).append('\t').
                append(dataFile.rootName).append('\t').
                append(Long.toString(dataFile.getSize()));
        for (ResourceItem i : resources) {
            text.append('\n').append(i.fileName).append('\t').
                    append(i.name).append('\t').
                    append(String.valueOf(i.partIndex)).append('\t').
                    append(String.valueOf(i.size)).append('\t').
                    append(Integer.toHexString(i.crc)).append('\t').
                    append(String.valueOf((int)i.version)).append('\t').
                    append(String.valueOf(i.totalSize)).append('\t').
                    append(Integer.toHexString(i.fileCrc));
        }
        Logger.info(text.toString());
        StringReader metaReader = new StringReader(text.toString());
        // getItem is queried a second time only to reach the root document.
        writeMetaFile(getItem(appid).getRootDocument(), AppFlags.metaFileName, new BufferedReader(metaReader));
    }

    /**
     * Metaファイルの書き出し
     */
    public void writeMetaAndSetDone(ExtraDataFile dataFile, String key)  {
        // Same layout as writeMetaToStorage, except that the header's key field comes from the key
        // argument instead of the stored fileKey. After the meta is written, updateGpu stores that
        // key in the GPU column; nothing else in the row changes.
        List<ResourceItem> resources = getResources(dataFile.getId());
        StringBuilder text = new StringBuilder();
        String appId = dataFile.getId();
        text.append(appId).append('\t').
                append(dataFile.getFileName()).append('\t').
                append(String.valueOf(dataFile.getVersion())).append('\t').
                append(key).append('\t').
                append(dataFile.label).append('\t').
                append(dataFile.rootName).append('\t').
                append(Long.toString(dataFile.getSize()));
        for (ResourceItem i : resources) {
            text.append('\n').append(i.fileName).append('\t').
                    append(i.name).append('\t').
                    append(String.valueOf(i.partIndex)).append('\t').
                    append(String.valueOf(i.size)).append('\t').
                    append(Integer.toHexString(i.crc)).append('\t').
                    append(String.valueOf((int)i.version)).append('\t').
                    append(String.valueOf(i.totalSize)).append('\t').
                    append(Integer.toHexString(i.fileCrc));
        }
        Logger.info("■□■□ metadata: " + text.toString());
        writeMetaFile(dataFile.getRootDocument(), AppFlags.metaFileName, new BufferedReader(new StringReader(text.toString())));
        updateGpu(appId, key);
    }


    /**
     * Returns the stored external Uri. With no row, Uri.parse("") gives an empty Uri, not null. A
     * NULL column makes Uri.parse throw NullPointerException, which is caught to return null.
     */
    public Uri getExternalUri(String appid) {

        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(appid, ExtraDataDBUtil.COLUMNS.EXTERNAL_URI), null);
                return Uri.parse(c.moveToNext() ? c.getString(0) : "");

            } catch (NullPointerException e) {
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
        }
    }

    /**
     * Writes key into the GPU column, which is where fileKey is kept (see insertItem).
     */
    private void updateGpu(String appid, String key) {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                values.put(ExtraDataDBUtil.COLUMNS.GPU.columnName, key);
                db.update("ExtraData", values, "appid = ?", new String[] {appid});

            } finally {
                db.close();
            }
        }
    }

    /**
     * All package rows as ExtraDataFile objects, ordered through the TITLE_KANA column, which
     * holds rootName; an empty table gives an empty list.
     */
    public List<ExtraDataFile> getAllItems() {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            try {
                List<ExtraDataFile> items = new ArrayList<>();

                c = db.rawQuery(ExtraDataDBUtil.selectOrderedByAppId(ExtraDataDBUtil.COLUMNS.TITLE_KANA, null), null);
                while (c.moveToNext()) {
                    items.add(readItem(c));
                }
                return items;

            } finally {
                if (c != null) {
                    c.close();
                }

                db.close();
            }
        }
    }

    /**
     * Null when no row matches. Callers such as downloadResource and joinResources use the result
     * directly, so they require the row to exist.
     */
    public ExtraDataFile getItem(String id) {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();
            ExtraDataFile ret = null;

            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(id), null);
                if (c.moveToNext()) {
                    ret = readItem(c);
                }
                return ret;

            } finally {
                if (c != null) {
                    c.close();
                }

                db.close();
            }
        }
    }

    /**
     * Deletes a part's joined resource (item.name) and its downloaded part file (getFileName) from
     * the package directory. Returns false only when storage is unmounted or the directory cannot
     * be resolved; files already absent still give true. The package row must exist.
     */
    public boolean deleteResourceFiles(String id, ResourceItem item) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            return false;
        }
        ExtraDataFile dataFile = getItem(id);
        DocumentFile directory = dataFile.getDocumentFile();
        if (directory == null) return false;

        DocumentFile resourcePath = directory.findFile(item.name);
        if (resourcePath != null && resourcePath.exists()) {
            DialogUtil.record("appId", id, "file", resourcePath.getUri().getPath());
            resourcePath.delete();
        }
        DocumentFile crcFile = directory.findFile(item.getFileName());
        if (crcFile != null && crcFile.exists()) {
            DialogUtil.record("appid", id, "file", crcFile.getUri().getPath());
            crcFile.delete();
        }

        return true;
    }
    /**
     * フォルダを削除する
     * @return 削除に成功すれば true
     *
     */
    public boolean uninstall(String id) throws IOException{
        // Removes a package from storage and from the database. Joined resources are deleted only
        // through first-part rows, since every part of a resource carries the same name; a failed
        // delete returns false before any row is touched. Then the package directory is emptied
        // and deleted, and the root document is emptied but kept. Last, the ExtraData row and the
        // part rows go.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            return false;
        }
        ExtraDataFile dataFile = getItem(id);
        if (dataFile == null) {
            return false;
        }
        DocumentFile rootDir = dataFile.getDocumentFile();
        final List<ResourceItem> resources = getResources(id);

        // リソースの削除
        for (final ResourceItem item : resources) {
            if (item.partIndex != 0) {
                continue;
            }
            DocumentFile resourcePath = rootDir == null ? null : rootDir.findFile(item.name);
            if (resourcePath != null && resourcePath.exists()) {
                DialogUtil.record("file", resourcePath.getUri().getPath());

                if (!resourcePath.delete()) {
                    return false;
                }
            }
        }

        if (rootDir != null && rootDir.exists()) {
            if (rootDir.listFiles().length > 0)
                DialogUtil.record("delete",
                        "method", "ExtraDataDao::uninstall",
                        "file", rootDir.listFiles()[0].getUri().getPath());
            DocumentFile[] documentFiles = rootDir.listFiles();
            for (DocumentFile d : documentFiles) {
                d.delete();
            }
            // A directory that cannot be removed stops the uninstall here and leaves the database
            // rows in place.
            if (!rootDir.delete()) {
                return false;
            }
        }

        DocumentFile root = dataFile.getRootDocument();
        if (root != null && root.exists()) {
            DialogUtil.record("delete",
                "method", "ExtraDataDao::uninstall",
                "file", root.getUri().getPath());
            for (DocumentFile d : root.listFiles()) {
                d.delete();
            }
        }

        deleteItem(id);
        resourceStore.deleteByAppId(id);
        return true;
    }
    /**
     * Reads COMPLETED for the package, with any non-zero value counting as true; a missing row
     * throws IllegalStateException.
     */
    public boolean isCompleted(String fileName) {

        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(fileName, ExtraDataDBUtil.COLUMNS.COMPLETED), null);
                if (!c.moveToNext()) {
                    Logger.warn("extra data isComp");
                    throw new IllegalStateException("no record for " + fileName);
                }

                int completed = c.getInt(0);
                return completed == 0 ? false : true;

            } finally {
                if (c != null) {
                    c.close();
                }

                db.close();
            }
        }
    }

    /**
     * Parses psCode into an app id with PsCodeUtils and shows a toast reading "true" or "false",
     * depending on whether a row exists.
     */
    public void checkDb(Context context, CharSequence psCode) {
        String appId = String.valueOf(PsCodeUtils.parsePsCode(String.valueOf(psCode)));
        Log.d("checkDB", "appid : " + appId);
        if (getItem(appId) == null) {
            Logger.showToast(context, "false");
            return;
        }
        Logger.showToast(context, "true");
    }

    /**
     * Reads only the header line of the package's index.txt and builds an ExtraDataFile from it
     * without touching the database. The light variant is used when smallFlag is set. The version
     * comes from the argument, not from the header's third field. state comes from the optional
     * eighth field parsed as an int, so "1" gives 1.
     */
    public ExtraDataFile fetchItemInfo(String fileName, String url, int version, boolean smallFlag, boolean isExternal, Uri uri) throws IOException {
        Logger.info("baseUrl = " + url + ", isSmall = " + smallFlag);

        String metaUrl = (smallFlag ? toLightUrl(url) : url) + "index.txt";
        BufferedReader reader = new BufferedReader(new InputStreamReader(openConnection(metaUrl, true)));
        if (reader.markSupported()) {
            reader.mark(100000);
        }
        String item[] = reader.readLine().split("\\t+");

        String packageName = item[1];
        String key = item[3];
        String label = item[4];
        String rootName = item[5];
        long size = Long.parseLong(item[6]);

        int state = 0;
        if (item.length > 7) {
            state = Integer.parseInt(item[7]);
        }

        ExtraDataFile info = new ExtraDataFile(
                fileName, packageName, version, key, url, label, rootName, size, state,
                isExternal ? 2 : 1,
                uri);
        reader.close();

        return  info;
    }

    /**
     * Streams urlString into file and returns the CRC32 of every byte written, or invalidCrc when
     * cancelled. A read failure sleeps one second, reconnects and skips the bytes already written,
     * so the output continues where it stopped instead of starting over. The retry counter resets
     * after each good chunk, so only consecutive failures add up; the 22nd failure in a row throws
     * ExtraDataNetworkException. A write failure deletes the partial file and throws
     * ExtraDataStrageFullException when free space is below the chunk size, otherwise
     * ExtraDataWriteFailException.
     */
    private long downloadTo(String urlString, DocumentFile file, boolean hasCookie) throws IOException {
        CRC32 checksum = new CRC32();
        InputStream in = null;
        OutputStream out = null;

        checksum.reset();

        try {
            in = new BufferedInputStream(openConnection(urlString, hasCookie));
            out = new BufferedOutputStream(context.getContentResolver().openOutputStream(file.getUri()));

            // retries counts consecutive read failures. readBytes is how far the output has been
            // written, and therefore how far a new connection must skip.
            int retries = 0;
            long readBytes = 0;
            byte[] buf = new byte[1024];
            int cnt = 0;

            while (!cancelled) {
                try {
                    // The reconnect happens inside the try, so a failed reconnect counts as one
                    // more failure and is retried the same way.
                    if (retries > 0) {
                        // 失敗後は再接続し、読み込み済みの分を読み飛ばす
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                        in = new BufferedInputStream(openConnection(urlString, hasCookie));
                        long skipBytes = 0;
                        while (skipBytes < readBytes) {
                            long skipped = in.skip(readBytes - skipBytes);
                            skipBytes += skipped;
                        }
                    }

                    // A negative count is end of stream. With a 1024-byte buffer, read blocks
                    // until at least one byte arrives, so 0 does not occur.
                    cnt = in.read(buf, 0, buf.length);
                    if (cnt < 0) {
                        break;
                    }
                } catch (IOException ioe) {
                    if (retries > 20) {
                        throw new ExtraDataNetworkException(ioe.getMessage(), ioe);
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException intex) {
                        Logger.logException(intex);
                    }
                    retries ++;
                    continue;
                }

                try {
                    out.write(buf, 0, cnt);
                } catch (IOException ioe) {

                    // If closing or deleting the partial file also fails,
                    // ExtraDataWriteFailException is thrown without the space check.
                    try {
                        out.flush();
                        out.close();
                        if (file.exists()) {
                            DialogUtil.record("file", file.getUri().getPath());
                            file.delete();
                        }
                    } catch (Exception e) {
                        Logger.debug("" + ioe);
                        throw new ExtraDataWriteFailException(ioe.getMessage(), ioe);
                    }

                    // Compares free bytes with the failed chunk size (at most 1024) to tell a full
                    // disk from another write error.
                    if (SdCardHelper.getAvailableBytes() < cnt) {
                        throw new ExtraDataStrageFullException(ioe.getMessage(), ioe);
                    }
                    throw new ExtraDataWriteFailException(ioe.getMessage(), ioe);
                }
                readBytes += cnt;

                retries = 0;
                // CRC
                checksum.update(buf, 0, cnt);

                downloadListener.onProgress(cnt);
            } // while

            // Closing flushes buffered bytes, so a full disk can show up here instead of in write.
            // The file is then deleted, and a space check picks the exception type.
            try {
                out.flush();
                out.close();
            } catch (IOException ioe) {
                if (file.exists()) {
                    DialogUtil.record("file", file.getUri().getPath());
                    file.delete();
                }
                if (SdCardHelper.getAvailableBytes() <= 0) {
                    throw new ExtraDataStrageFullException(ioe.getMessage(), ioe);
                }
                throw new ExtraDataWriteFailException(ioe.getMessage(), ioe);
            }
            // A cancelled transfer has closed its output above but leaves the partial file for the
            // caller to delete.
            if (cancelled) {
                return invalidCrc;
            }
            // A value from 0 to 2^32 - 1. Callers cast it to int to compare with the signed CRCs
            // from the meta, so 0xFFFFFFFF becomes -1.
            return checksum.getValue();

        } finally {
            // The streams may already be closed; closing again and ignoring errors makes sure
            // nothing stays open when an exception escaped.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Replaces a package's rows with those described by the server's index.txt and writes the same
     * text, encrypted, as the meta file. Old part rows are read before deletion, so parts already
     * completed with the same part file name and version stay completed without a new download.
     * Lines starting with '#' are skipped and do not advance the line counter, so the first other
     * line is the header. version and gpu come from the arguments, and gpu is also used as the
     * meta file's name. A NumberFormatException becomes IllegalStateException after the old rows
     * are already gone.
     */
    public void downloadMetaAndInsert(String gp_id, String url, int version, String gpu, boolean smallFlag, boolean isExternal, Uri uri) throws IOException{

        deleteItem(gp_id);
        List<ResourceItem> oldResources = resourceStore.queryByAppId(gp_id);
        resourceStore.deleteByAppId(gp_id);

        BufferedReader reader = null;
        try{
            String metaUrl = (smallFlag ? toLightUrl(url) : url) + "index.txt";

            // make db insertion
            reader = new BufferedReader(new InputStreamReader(openConnection(metaUrl, true)));

            // BufferedReader.reset is guaranteed only while no more than 100000 characters have
            // been read since the mark, so a longer index.txt may make the reset below throw
            // IOException.
            if (reader.markSupported()) {
                reader.mark(100000);
            }

            String str;
            int line = 0;
            while ((str = reader.readLine()) != null) {
                if (str.charAt(0) == '#') {
                    continue;
                }
                if (line == 0) {
                    String item[] = str.split("\\t+");

                    String fileName = item[1];
                    String key = item[3];
                    String label = item[4];
                    String rootName = item[5];
                    long size = Long.parseLong(item[6]);

                    int state = 0;
                    if (item.length > 7) {
                        state = Integer.parseInt(item[7]);
                    }

                    // The part rows below also use gp_id as their package key, so rows and meta
                    // are tied to the id passed in, not to the header's first field.
                    ExtraDataFile data = new ExtraDataFile(gp_id, fileName, version, key, url, label, rootName, size, state, isExternal ? 2 : 1, uri);
                    insertItem(data);
                } else {
                    String item[] = str.split("\\t+");

                    String partFileName = item[0];
                    String resourceName = item[1];
                    int partIndex = Integer.parseInt(item[2]);
                    long size = Long.parseLong(item[3]);
                    int crc = (int) Long.parseLong(item[4], 16);
                    float resourceVersion = Float.parseFloat(item[5]);
                    long totalSize = Long.parseLong(item[6]);
                    int fileCrc = 0;
                    if (item.length > 7) {
                        fileCrc = (int) Long.parseLong(item[7], 16);
                    } else {
                        fileCrc = 0xffffffff;
                    }

                    ResourceItem resource = new ResourceItem(gp_id, partFileName, resourceName, partIndex, size, crc, resourceVersion, totalSize, fileCrc);

                    // sync with the preceding fetched resource info
                    boolean markAsCompleted = false;

                    // Both the part file name and the float version must match. A match clears the
                    // old item's flag, so the cleanup loop below leaves its files alone.
                    for (ResourceItem old : oldResources) {
                        if (old.fileName.equals(resource.fileName) && old.version == resource.version) {
                            if (old.isCompleted()) {
                                old.setCompleted(false);
                                markAsCompleted = true;
                            }
                        }
                    }

                    // Completion is carried over by inserting the row and then calling
                    // resourceStore.markCompleted on it.
                    resourceStore.insert(resource);
                    if (markAsCompleted) {
                        resourceStore.markCompleted(resource);
                    }
                }
                line++;
            }

            // 引き継がれなかった完了済みリソースのファイルを削除する
            for (ResourceItem old : oldResources) {
                // deleteResourceFiles calls getItem, which finds the row inserted from the header
                // line.
                if (old.completed) {
                    deleteResourceFiles(gp_id, old);
                }
            }

            // Rewinds to the mark taken before the first line, so the meta gets the complete index
            // text, comment lines included.
            reader.reset();

            // make metadata
            writeMetaFile(getItem(gp_id).getRootDocument(), gpu, reader);
        } catch (NumberFormatException nfe) {
            Logger.warn("extra new data ");
            throw new IllegalStateException(nfe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Replaces dir/fileName with the encrypted form of every line the reader supplies. The old
     * file is deleted first, so the new document can take the same name. Each line is stored with
     * a trailing "\n", so text without a final newline gains one. A read error keeps what was read
     * so far, and an encryption failure writes an empty file. With a null reader an empty document
     * is created and nothing is written.
     */
    private void writeMetaFile(DocumentFile dir, String fileName, BufferedReader reader) {
        // delete existing meta
        DocumentFile rm = dir.findFile(fileName);
        if (rm != null && rm.exists()) {
            DialogUtil.record("file", rm.getUri().getPath());
            rm.delete();
        }
        DocumentFile meta = dir.createFile("text/plane", fileName);
        if (reader != null) {
            String line;
            String metaStr = "";
            try {
                while ((line = reader.readLine()) != null) {
                    // 暗号化してからファイルに書き出す
                    metaStr += (line + "\n");
                }
            } catch (IOException e) {
                Logger.logException(e);
            }
            byte[] metaByte = null;
            try{
                metaByte = AesCipher.encryptWithIv("REPLACE_WITH_KEY",metaStr,dir);
            }catch(IOException e){
                Logger.logException(e);
            }
            catch (InvalidKeyException e) {
                Logger.logException(e);
            } catch (IllegalBlockSizeException e) {
                Logger.logException(e);
            } catch (NoSuchAlgorithmException e) {
                Logger.logException(e);
            } catch (BadPaddingException e) {
                Logger.logException(e);
            } catch (NoSuchPaddingException e) {
                Logger.logException(e);
            }

            OutputStream out = null;
            try {
                out = context.getContentResolver().openOutputStream(meta.getUri());
                out.write(metaByte == null ? new byte[0] : metaByte);
                out.close();

            } catch (IOException e) {
                Logger.logException(e);
            }
        }
    }


    /**
     * Keeps portal/figure.pb equal to the server copy. Up to three attempts read the server CRC;
     * without one, the local file is deleted. A local file whose CRC already matches is kept.
     * Otherwise the file is deleted and downloaded up to three times until the CRC of the written
     * bytes matches. A final mismatch or a cancel deletes it again. A failure to create the
     * directory or to delete the file sets cancelled and throws IOException.
     */
    public void downloadFigureData() throws IOException{
        Logger.debug("Figure Data download start");

        //図解データのCRCを取得する

        int crcFetchCount = 0;
        Integer serverCrc = null;
        // Stops early on cancel; three null results leave serverCrc null.
        while(!cancelled  && serverCrc == null) {
            if(crcFetchCount >= 3) break;
            serverCrc = fetchFigureCrc();
            crcFetchCount++;
        }
        if(serverCrc == null){
            //クリアにする
            clearFigureData();
            return;
        }
        File filePath = new File(getPortalDirectory());

        if (!filePath.exists()) {
            if (!filePath.mkdirs()) {
                this.setCancelled(true);
                throw new IOException();
            }
        }
        String targetfile = filePath + File.separator + "figure.pb";

        //ファイルがあるか？
        File figureFile = new File(targetfile);
        if(figureFile.exists()){
            //CRCを取得する
            int figureCrc = FileHelper.computeCrc(figureFile);
            // Integer.equals with an int argument autoboxes it, so this compares values, e.g. a
            // server -1 against a local -1.
            if(serverCrc.equals(figureCrc)){
                Logger.trace( "CRC Matched" + figureCrc + " == " + serverCrc);
                return;
            }else{
                Logger.trace( "CRC Unmatched" + figureCrc + " == " + serverCrc);
                clearFigureData();
            }
        }

        // Starting at 0 means the loop below runs at least once, unless the manager is cancelled
        // or the server CRC is 0.
        int figureCrc = 0;
        //取得したCRCとサーバーのCRCが一致するかチェックする
        int downloadCount = 0;
        while(!cancelled  && !serverCrc.equals(figureCrc)) {
            if(downloadCount >= 3) break;
            DocumentFile directory = DocumentFile.fromFile(filePath);

            DocumentFile file = directory.createFile("application/x-unknown", "figure.pb");

            //figure.pbを取得する
            figureCrc = (int)downloadTo(ApiUrls.FIGURE_DATA_URL, file, true);
            Logger.trace("figure Download Data CRC=" + figureCrc);
            downloadCount++;
        }

        if(serverCrc.equals(figureCrc)){
            Logger.trace( "CRC Matched" + figureCrc + " == " + serverCrc);
        }else{
            clearFigureData();
        }

        if(cancelled){
            clearFigureData();
        }
        Logger.debug("Figure Data download end");
    }

    /**
     * Deletes portal/figure.pb if present. It never returns false: a failed delete sets cancelled
     * and throws IOException instead.
     */
    private boolean clearFigureData() throws IOException{


        String filePath = getPortalDirectory();
        String targetfile = filePath + File.separator + "figure.pb";
        File file = new File(targetfile);

        boolean ret = true;
        if(file.exists()){
            DialogUtil.record("file", file.getAbsolutePath());
            ret = file.delete();
        }
        Logger.debug("Clear Figure Data  Result="+ret);
        if(!ret){
            this.setCancelled(true);
            throw new IOException();
        }

        return true;
    }

    /**
     * Downloads one part zip into the package directory, reusing an existing file of that name.
     * The URL is fileUrl, or its light variant when state is not 0, plus the part file name. A
     * cancelled download deletes the zip and the joined resource and returns normally. A CRC
     * mismatch triggers up to five more downloads into the same file, returning at the first
     * match; if all of them differ, ExtraDataBrokenException is thrown.
     */
    public void downloadResource(String fileName, ResourceItem item) throws IOException {

        ExtraDataFile dataFile = getItem(fileName);
        DocumentFile directory = getItem(fileName).getDocumentFile();
        if (directory == null) throw new FileNotFoundException("folder cannot be opened: " + fileName);

        StringBuilder builder = new StringBuilder();
        builder.append( (dataFile.state == 0) ? dataFile.fileUrl : toLightUrl(dataFile.fileUrl) ).append(item.fileName);

        String url = builder.toString();

        // download
        DocumentFile zipFile = directory.findFile(item.fileName);

        if (zipFile == null) {
            zipFile = directory.createFile("compress/zip", item.fileName);
        }

        int crcInvalidCount = 0;
        long resultCrc = downloadTo(url, zipFile, false);
        // validity check
        if (resultCrc == invalidCrc) {
            DocumentFile delZipFile = directory.findFile(item.fileName);
            // Abandoned
            if (delZipFile != null && delZipFile.exists()) {
                DialogUtil.record("file", delZipFile.getUri().getPath());
                delZipFile.delete();
            }
            clearResource(fileName, item);
            return;
        }
        int crc = (int) resultCrc;
        Logger.warn("crc:="+crc+"result"+resultCrc+"download crc=" + Integer.toHexString(crc) + ":meta crc=" +  Integer.toHexString(item.crc));

        if (crc != item.crc) {
            Logger.warn("download resource_crc NG" + "fileName:=" + item.getFileName() + " name:=" + item.getName());
            // Trace: each redownload raises the count from 1 to 5. When nextCount reaches 6 and
            // the CRC is still wrong, the loop throws, so six downloads happen in all.
            while (true) {
                int nextCount = crcInvalidCount + 1;
                if (crc == item.crc) {
                    return;
                }
                if (crc != item.crc && nextCount > 5) {
                    throw new ExtraDataBrokenException("crc check failed: " + item.getFileName());
                }
                crcInvalidCount = nextCount;
                crc = (int) downloadTo(url, zipFile, false);
            }
        }
    }

    /**
     * Deletes the joined resource file named by the item. Returns true when the file was absent or
     * is deleted, and false when storage is unmounted, the directory cannot be resolved or the
     * delete fails.
     */
    private boolean clearResource(String ps_code, ResourceItem download_resource_item) throws IOException{
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            return false;
        }

        ExtraDataFile dataFile = getItem(ps_code);
        DocumentFile rootDir = dataFile.getDocumentFile();
        if (rootDir == null) return false;
        DocumentFile resourcePath = rootDir.findFile(download_resource_item.name);
        if (resourcePath != null) {
            DialogUtil.record("file", resourcePath.getUri().getPath());
            if (!resourcePath.delete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks a joined resource against its file CRC from the meta. -1, which a part line without a
     * file CRC column gets, skips the check and passes. Otherwise a missing file or a differing
     * CRC fails.
     */
    public boolean isCrcValid(String fileName, ResourceItem item) {
        DocumentFile directory = getItem(fileName).getDocumentFile();
        int expectedCrc = item.getFileCrc();
        if(expectedCrc == -1){
            return true;
        }else {
            DocumentFile targetFile = directory == null ? null : directory.findFile(item.getName());
            if (targetFile != null && targetFile.exists()) {
                int crc = FileHelper.computeDocumentCrc(targetFile);
                Logger.debug("name="+item.name+":rescrc="+Integer.toHexString(crc)+":discrc="+Integer.toHexString(expectedCrc));
                if (expectedCrc == crc) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks the update endpoint about package id at version v; the response text must be a JSON
     * object.
     */
    @TargetApi(9)
    public JSONObject fetchVersionInfo(String id, int version) throws IOException{
        try {

            String updateUrl = ApiUrls.UPDATE_URL;
            updateUrl += "?id=" + id + "&v=" + version + "&ua=" + URLEncoder.encode(getUserAgent(), "UTF-8");

            return new JSONObject(requestText(updateUrl, true));
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

    /**
     * Same endpoint as fetchVersionInfo, with more query fields; userdata goes out as "true" or
     * "false" and psCode as given.
     */
    @TargetApi(9)
    public JSONObject fetchJoinInfo(String id, int version, int state, boolean userdata, int db_ver, String psCode) throws IOException {
        try {

            String updateUrl = ApiUrls.UPDATE_URL;
            updateUrl += "?id=" + id + "&v=" + version + "&is_install_small=" + state + "&ua=" + URLEncoder.encode(getUserAgent(), "UTF-8") + "&has=" + userdata + "&dbs=" + db_ver + "&path="  +psCode;
            Logger.info(updateUrl);
            return new JSONObject(requestText(updateUrl, true));
        } catch (JSONException je) {
            throw new IOException(je);
        }
    }

    /**
     * Posts app_id, is_small and version to the install report endpoint. is_small is -1 when there
     * is no row, and version is -1 when the package is not installed; the response is not read.
     */
    public void reportInstall(String id, String packageName) throws IOException{

        int state = getSmallFlag(id);
        String installReportUrl = ApiUrls.REPORT_INSTALLED_URL;
        int version = getVersionCode(packageName);

        Logger.info(id  + ", " + state  + ", " + version);

        Map<String, String> params = new HashMap<>();
        params.put("app_id", id);
        params.put("is_small", String.valueOf(state));
        params.put("version", String.valueOf(version));

        HttpFetcher fetcher = new HttpFetcher(installReportUrl, params);
        fetcher.usePostMethod();
        fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        fetcher.download();

    }

    /**
     * versionCode of the installed package, or -1 when the package manager does not know it.
     */
    private int getVersionCode(String packageName) {

        try {
            return context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }


    /**
     * Downloads the avatar into the portal folder as avator.dat. basePath already ends in a
     * separator, and java.io.File collapses the doubled one.
     */
    public void downloadAvatar() throws IOException {
        Logger.debug("download avatar");

        String basePath = getBasePath();
        File dir = new File(basePath + File.separator + "portal");

        if (!dir.exists()) {
            dir.mkdirs();
        }
        DocumentFile directory = DocumentFile.fromFile(dir);

        DocumentFile dataFile = directory.createFile("application/x-unknown", "avator.dat");
        downloadTo(ApiUrls.AVATAR_URL, dataFile, true);
    }

    /**
     * Returns the part rows that still need downloading: those whose resource file is missing or
     * whose CRC differs from the file CRC in the meta. All parts of a resource share its name, so
     * a missing or bad resource lists every one of its parts.
     */
    public List<ResourceItem> getResourcesToDownload(String fileName) {
        final List<ResourceItem> resources = getResources(fileName);
        final List<ResourceItem> validFiles = new ArrayList<>();

        DocumentFile dir = getItem(fileName).getDocumentFile();
        for (final ResourceItem item : resources) {
            DocumentFile f = dir == null ? null : dir.findFile(item.getName());
            if (f != null && f.exists()) {
                int meta = item.getFileCrc();
                int crc = FileHelper.computeDocumentCrc(f);
                Logger.debug("name="+item.name+":rescrc="+Integer.toHexString(crc)+":metacrc="+Integer.toHexString(meta));
                if (meta == crc) {
                    continue;
                }
            }
            validFiles.add(item);
        }

        return validFiles;
    }

    /**
     * For internal packages (type 1), compares getNeededSize with free space on primary external
     * storage. Otherwise it uses the second entry of getExternalFilesDirs, a secondary volume. Any
     * failure there, including a missing second volume, yields false, as does a missing row.
     */
    public boolean hasEnoughSpace(String fileName) {
        ExtraDataFile dataFile = getItem(fileName);

        if(dataFile == null){
            return false;
        }
        if(dataFile.getStorageType() == 1){
            return SdCardHelper.isExternalStorageMounted() &&
                    getNeededSize(fileName) < SdCardHelper.getAvailableBlockCount() * SdCardHelper.getBlockSize();
        }else{
            final File[] files = context.getExternalFilesDirs(null);

            try {
                StatFs stat = new StatFs(files[1].getAbsolutePath());

                if (getNeededSize(fileName) < stat.getBlockSizeLong() * stat.getAvailableBlocksLong()) return true;
            }catch(Exception e){
            }
        }
        return false;
    }

    /**
     * Clears the completed flag of part rows that claim completion but have neither a full-size
     * resource nor an unzipped part on storage, returning false if any were cleared. For external
     * packages only the first and last rows are examined, so the list must not be empty there. The
     * caller's list is not modified.
     */
    public boolean syncDatabaseAndStorage(String fileName, List<ResourceItem> resources) {
        Logger.debug("inSyncDatabaseAndStorage");
        boolean success = true;
        ExtraDataFile dataFile = getItem(fileName);
        DocumentFile root = dataFile.getDocumentFile();

        if (dataFile.getStorageType() == 2) {
            List<ResourceItem> externalResources = new ArrayList<>();
            externalResources.add(resources.get(0));
            externalResources.add(resources.get(resources.size() - 1));
            resources = externalResources;
        }
        for (ResourceItem item : resources) {
            Logger.info("isCompleted=" + item.isCompleted());
            //! DBが完了になっていて、資材が無かった場合
            if (item.isCompleted() && !hasSplitResource(root, item) && !hasSameSize(root, item)) {
                resourceStore.markIncomplete(item);
                success = false;
            }
        }
        return success;
    }

    /**
     * Turns unzipped parts into full resources and checks them. For each row, the unzipped part
     * file (the part name up to its first dot) is copied into the resource file: partIndex 0
     * starts a fresh destination, and later parts go into the one it created. At a resource's last
     * part the destination's CRC is checked. A match deletes the collected parts; a mismatch
     * deletes the destination and rewinds to the first part to try again. Rows whose unzipped part
     * is absent only report progress. A full disk deletes the destination and throws
     * ExtraDataStrageFullException.
     */
    public void joinResources(String fileName) throws IOException {
        DocumentFile directory = getItem(fileName).getDocumentFile();
        if (directory == null) throw new FileNotFoundException("folder cannot be opened: " + fileName);

        List<ResourceItem> resources = getResources(fileName);
        List<DocumentFile> files = new ArrayList<>();
        int idx = 0;
        int deleted = 0;
        int retry = 0;

        // Five consecutive failed checks make it give up. retry resets after every good resource,
        // so failures on different resources do not add up.
        int verificationLimit = 5;
        Logger.debug("JOIN START ----------------------------");

        for (idx = 0; idx < resources.size(); idx++) {
            String[] split = resources.get(idx).fileName.split("\\.");
            DocumentFile joiningSource = directory.findFile(split[0]);
             if (joiningSource != null && joiningSource.exists()) {
                files.add(joiningSource);

                 if(resources.get(idx).partIndex == 0){
                     DocumentFile joiningDestinationImage =  directory.findFile(resources.get(idx).name);
                     // a file left by an interrupted join is replaced, not appended to
                     if(joiningDestinationImage == null || joiningDestinationImage.delete()){
                     String resouceCode = resources.get(idx).name;
                         joiningDestinationImage = directory.createFile("image/x-pb", resouceCode);
                     }
                     FileHelper.copyFile(directory.findFile(split[0]), joiningDestinationImage);
                 }else {


                     FileHelper.copyFile(directory.findFile(split[0]), directory.findFile(resources.get(idx).name));
                 }
                if (SdCardHelper.isStorageFull()) {
                    Logger.trace("StorageFull");
                    DocumentFile delFile = directory.findFile(resources.get(idx).name);
                    if (delFile != null && delFile.exists()) {
                        DialogUtil.record("file", delFile.getUri().getPath());
                        delFile.delete();
                    }
                    throw new ExtraDataStrageFullException();
                }
                // A next row with a partIndex other than 0 means more parts of this resource
                // remain, so the CRC check and the part deletion wait until the last part.
                if (idx + 1 < resources.size()) {
                    if (resources.get(idx + 1).partIndex != 0) {
                        continue;
                    }
                    if (!isCrcValid(fileName, resources.get(idx))) {
                        retry++;
                        DocumentFile uncomp = directory.findFile(resources.get(idx).name);
                        if (uncomp != null && uncomp.exists()) {
                            uncomp.delete();
                        }
                        // Example: parts at positions 3, 4 and 5 with partIndex 0, 1 and 2 fail at
                        // 5; idx becomes 5 - 3 = 2, and the loop's idx++ restarts at 3. The
                        // unzipped parts are still present because deleteFiles only runs after a
                        // pass.
                        if (retry < verificationLimit) {
                             // undo indexes for retry: including concatened
                             idx -= (resources.get(idx).getPartIndex() + 1);
                        } else {
                            Logger.debug("delete result2=" + deleteFiles(files));
                            // After the fifth failure, every part of this resource, counted back
                            // from the last one, loses its files and its completed flag.
                            for (deleted = 0; deleted <= resources.get(idx).getPartIndex(); deleted++) {
                                // erase what it left in the resource directory in case not deleted during this process
                                deleteResourceFiles(fileName, resources.get(idx - deleted));
                                resourceStore.markIncomplete(resources.get(idx - deleted));
                            }
                            Logger.warn("join failed: " + resources.get(idx).getFileName());
                            throw new ExtraDataBrokenException("crc check failed: " + resources.get(idx).getFileName());
                        }
                    } else {
                        Logger.debug("delete result=" + deleteFiles(files));
                        joinListener.onProgress(idx + 1);
                        retry = 0;
                    }
                } else {
                    // The final row of the list also ends its resource and gets the same check,
                    // but a final failure here clears only this row, not all of its parts.
                    if (!isCrcValid(fileName, resources.get(idx))) {
                        retry++;
                        DocumentFile uncomp = directory.findFile(resources.get(idx).name);
                        if (uncomp != null && uncomp.exists()) {
                            uncomp.delete();
                        }
                        if (retry < verificationLimit) {
                            idx -= (resources.get(idx).getPartIndex() + 1);
                        } else {
                            deleteResourceFiles(fileName, resources.get(idx));
                            resourceStore.markIncomplete(resources.get(idx));
                            Logger.warn("join failed else: " + resources.get(idx).getFileName());
                            throw new ExtraDataBrokenException("crc check failed: " + resources.get(idx).getFileName());
                        }
                    } else {
                        Logger.debug("delete result=" + deleteFiles(files));
                        joinListener.onProgress(idx + 1);
                        retry = 0;
                    }
                }
            } else {
                // No unzipped part here, e.g. a resource joined in an earlier run; only progress
                // is reported.
                joinListener.onProgress(idx + 1);
            }
        }

        Logger.debug("JOIN END ----------------------------");
    }

    /**
     * Deletes every collected part and returns false if any delete failed. The list is always
     * emptied, so the next resource starts with none; only the first path is recorded.
     */
    private boolean deleteFiles(List<DocumentFile> files) {
        boolean success = true;
        if(files.size() > 0)
        DialogUtil.record("file", files.get(0).getUri().getPath());
        for (DocumentFile file : files) {
            success &= file.delete();
        }

        files.clear();
        return success;
    }

    /**
     * Removes the package row by APP_ID; a missing row is not an error. Part rows are left to
     * resourceStore.deleteByAppId, which callers run alongside.
     */
    public void deleteItem(String id) throws IOException {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getWritableDatabase();
            try {

                db.delete("ExtraData", ExtraDataDBUtil.COLUMNS.APP_ID.columnName + " = ?", new String[] {id});
            } finally {
                db.close();
            }
        }

    }




    // SD カードの保存ファイルを読み込む
    private String readMetaFile(DocumentFile dir) {

        // Reads the encrypted meta from dir and returns its decrypted text, or "" when opening,
        // reading or decrypting fails; each failure is only logged. The buffer is sized by
        // in.available() and filled with a single read call. The meta file must exist, since
        // findFile's result is used directly.
        DocumentFile filePath = dir.findFile(AppFlags.metaFileName);
        Logger.debug("filePath:" + filePath.getUri());
        InputStream in = null;
        byte[] metaByte = null;

        String metaStr = "";
        try {
            in = context.getContentResolver().openInputStream(filePath.getUri());

        }catch (FileNotFoundException e) {
            Logger.logException(e);
        }
        try{
            metaByte = new byte[(in!=null?in.available():0)];

            in.read(metaByte);
        }catch (IOException e) {
            Logger.logException(e);
        }
        try{
            metaStr = AesCipher.decryptWithIv("REPLACE_WITH_KEY", metaByte,dir);
        }catch (InvalidKeyException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        } catch (IllegalBlockSizeException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        } catch (BadPaddingException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        } catch (NoSuchPaddingException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        } catch (IOException e) {
            Logger.debug(""+e);
            Logger.logException(e);
        }

        try {
            in.close();
        } catch (IOException e) {
            Logger.logException(e);
            Logger.debug(""+e);
        }
        return metaStr;
    }

    public void setDownloadListener(RecoverySystem.ProgressListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Builds an ExtraDataFile from the current cursor row by the fixed column indexes in COLUMNS,
     * so the query must return its columns in that order. This 12-argument form also carries
     * COMPLETED, and a NULL EXTERNAL_URI becomes a null Uri.
     */
    private ExtraDataFile readItem(Cursor cursor) {

        String uri = cursor.getString(ExtraDataDBUtil.COLUMNS.EXTERNAL_URI.getIndex());

        return new ExtraDataFile(
                cursor.getString(ExtraDataDBUtil.COLUMNS.APP_ID.getIndex()), // id
                cursor.getString(ExtraDataDBUtil.COLUMNS.PACKAGE_NAME.getIndex()), // fileName
                cursor.getInt(ExtraDataDBUtil.COLUMNS.VERSION.getIndex()), // version
                cursor.getString(ExtraDataDBUtil.COLUMNS.GPU.getIndex()), // fileKey
                cursor.getString(ExtraDataDBUtil.COLUMNS.BASE_URL.getIndex()), // url
                cursor.getString(ExtraDataDBUtil.COLUMNS.TITLE.getIndex()), // label
                cursor.getString(ExtraDataDBUtil.COLUMNS.TITLE_KANA.getIndex()), // rootName
                cursor.getLong(ExtraDataDBUtil.COLUMNS.SIZE.getIndex()), // size
                cursor.getInt(ExtraDataDBUtil.COLUMNS.COMPLETED.getIndex()), // completed
                cursor.getInt(ExtraDataDBUtil.COLUMNS.IS_SMALL.getIndex()), // state
                cursor.getInt(ExtraDataDBUtil.COLUMNS.IS_SAVED_EXTERNAL.getIndex()), // storageType
                (uri != null) ? Uri.parse(uri) : null //uri
        );

    }

    /**
     * Sets COMPLETED to 1 on the package row only; part rows keep their own flags in
     * resourceStore.
     */
    public void markCompleted(String id) {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getWritableDatabase();

            try {
                ContentValues values = new ContentValues();
                values.put(ExtraDataDBUtil.COLUMNS.COMPLETED.columnName, 1);
                db.update("ExtraData", values, "appid = ?", new String[] {id});

            } finally {
                db.close();
            }
        }
    }
    /**
     * 外部ストレージ管理を初期化する
     * @param activity
     */
    public void initStorage(Activity activity) {
        // Hands the activity to snwExternalStorageManager.Initialize; no other method here calls
        // it.
        snwExternalStorageManager.Initialize(activity);
    }

    /**
     * アプリが使用しているテーブルのカラム数を取得する
     */
    public int getColumnCount() {
        // Runs the full-list query only to read how many columns the cursor has; returns 0 if
        // rawQuery gave no cursor.
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            int columnCount = 0;
            Cursor c = null;
            try {

                c = db.rawQuery(ExtraDataDBUtil.selectOrderedByAppId(ExtraDataDBUtil.COLUMNS.TITLE_KANA, null), null);
                if(c != null) {
                    columnCount = c.getColumnCount();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }

            return columnCount;
        }
    }

    /**
     * Sets COMPLETED to 0 on the package row; part rows are not touched.
     */
    public void markIncomplete(String id) {

        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put(ExtraDataDBUtil.COLUMNS.COMPLETED.columnName, 0);
                db.update("ExtraData", values, "appid = ?", new String[] {id});

            } finally {
                db.close();
            }
        }

    }

    /**
     * Falls back to "NoTitle" when no row exists; a NULL title column still comes back as null.
     */
    public String getTitle(String id) {
        synchronized (dbUtil) {
            SQLiteDatabase db = dbUtil.getReadableDatabase();

            Cursor c = null;
            String title = "NoTitle";
            try {
                c = db.rawQuery(ExtraDataDBUtil.selectByAppId(id, ExtraDataDBUtil.COLUMNS.TITLE), null);
                if (c.moveToNext()) {
                    title = c.getString(0);
                }

            } finally {
                if (c != null) {
                    c.close();
                }
                db.close();
            }
            return title;
        }
    }

    public void setJoinListener(RecoverySystem.ProgressListener joinListener) {
        this.joinListener = joinListener;
    }

    /**
     * Extracts every entry of a part's zip into the package directory and marks the part
     * completed. An already completed part returns at once, and so does a cancelled manager before
     * the zip is opened. Entry names carrying a path, ".", ".." or nothing are rejected with
     * ZipException, so files stay in that directory. Each entry's written file is CRC-checked
     * against the zip entry, and the zip is deleted only when every entry succeeded.
     */
    public void unzipResource(String fileName, ResourceItem rsrc) throws ZipException, IOException {

        final DocumentFile dir = getItem(fileName).getDocumentFile();
        if (rsrc.isCompleted()) {
            return;
        }
        // Also deletes the source zip
        final DocumentFile zipFile = dir == null ? null : dir.findFile(rsrc.fileName);
        if (zipFile == null) {
            throw new FileNotFoundException("file cannot be opened: " + rsrc.fileName);
        }

        if (isCancelled()) {
            return;
        }
        ZipInputStream zstream =
                new ZipInputStream(new BufferedInputStream(context.getContentResolver().openInputStream(zipFile.getUri())));
        ZipEntry entry = null;

        try {
            while ((entry = zstream.getNextEntry()) != null) {
                if (!isPlainEntryName(entry.getName())) {
                    throw new ZipException("invalid entry name: " + entry.getName());
                }
                // The wrapper reads from zstream, which reports end of stream at the end of the
                // current entry, so each loop below copies one entry.
                InputStream im = new BufferedInputStream(zstream);

                boolean extracted = false;
                OutputStream out = null;
                int retryCount = 0;

                // An existing file with the entry's name is opened again instead of a second file
                // being created.
                DocumentFile extractedFile = zipFile.getParentFile().findFile(entry.getName());
                if (extractedFile == null) {
                    extractedFile = zipFile.getParentFile().createFile("application/x-unknown", entry.getName());
                }

                while (!extracted) {
                    try {
                        out = new BufferedOutputStream(context.getContentResolver().openOutputStream(extractedFile.getUri()));
                        // 3 * 2 * 1024 * 1024 = 6291456 bytes per read.
                        byte buf[] = new byte[3 * 2 * 1024 * 1024]; // 6 mb
                        long total = 0;
                        int len;
                        while ((len = im.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            total += len;
                            Logger.debug("unzip wrote: " + total + " / " + entry.getSize());
                        }

                        out.flush();
                        out.close();
                        out = null;
                        // getCrc is the unsigned CRC-32 from the zip as a long; the int cast
                        // matches computeDocumentCrc's int, so 0xFFFFFFFF becomes -1.
                        int crcSource = (int)entry.getCrc();

                        Logger.debug("zip crc="+Integer.toHexString(crcSource)+":file crc="+Integer.toHexString(FileHelper.computeDocumentCrc(extractedFile)));
                        // A first mismatch goes round the loop once more; a mismatch when
                        // retryCount is above 0 throws ExtraDataBrokenException.
                        if (crcSource == FileHelper.computeDocumentCrc(extractedFile)) {
                            extracted = true;
                            Logger.warn("Success" + rsrc.getFileName());
                        } else if (retryCount > 0) {
                            Logger.warn("Fail" + rsrc.getFileName());
                            throw new ExtraDataBrokenException("crc check failed: " + rsrc.getFileName());
                        }
                    } catch (ZipException ze) {

                        throw ze;
                    } catch (FileNotFoundException fne) {
                        throw fne;
                    } catch (IOException ioe) {
                        // A storage-full IOException deletes the zip and becomes
                        // ExtraDataStrageFullException; other IOExceptions are rethrown unchanged.
                        if (SdCardHelper.isStorageFull()) {
                            if (zipFile.exists()) {
                                DialogUtil.record("file", zipFile.getUri().getPath());
                                zipFile.delete();
                            }
                            throw new ExtraDataStrageFullException();
                        }
                        throw ioe;
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                // ignored
                            }
                        }
                    }
                    retryCount++;
                }
                // The part is marked completed in both the store and the object after each entry,
                // so for a zip with several entries this happens after the first one.
                resourceStore.markCompleted(rsrc);
                rsrc.setCompleted(true);
            }
        } finally {
            zstream.close();
        }

        // Reached only when no exception escaped, so a failed extraction keeps the zip.
        zipFile.delete();

    }

    /**
     * Accepts a bare file name only: "res.pb" passes, while "dir/res.pb", "..\\x", ".", "..", ""
     * and null are refused.
     */
    private static boolean isPlainEntryName(String name) {
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Queries PLAYING_STATUS_URL for the package and returns true only when the JSON's "playing"
     * is 1. A missing or null key, a network error or bad JSON gives false. optInt also accepts
     * numeric strings, so "1" counts.
     */
    public static boolean isPlaying(String fileName) {

        String url = ApiUrls.PLAYING_STATUS_URL+"?id=" + fileName;
        Logger.info(url);
        try {

            String response = ExtraDataManager.requestText(url, true);
            JSONObject jsonResp = new JSONObject(response);
            Logger.info(url + ", " + jsonResp);
            if (!jsonResp.isNull("playing")) {
                return jsonResp.optInt("playing") == 1;
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return false;
    }

    /**
     * Same pattern as isPlaying, on APP_STATUS_URL with the "external" key.
     */
    public static boolean isExternal(String fileName) {

        String url = ApiUrls.APP_STATUS_URL+"?id=" + fileName;
        Logger.info(url);
        try {
            String response = ExtraDataManager.requestText(url, true);
            JSONObject jsonResp = new JSONObject(response);
            Logger.info(url + ", " + jsonResp);
            if (!jsonResp.isNull("external")) {
                return jsonResp.optInt("external") == 1;
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return false;
    }

    /**
     * Same endpoint as isExternal, but the state number is sent as the id and the "union" key is
     * read.
     */
    public static boolean isUnion(int state) {

        String url = ApiUrls.APP_STATUS_URL+"?id=" + state;
        Logger.info(url);
        try {
            String response = ExtraDataManager.requestText(url, true);
            JSONObject jsonResp = new JSONObject(response);
            Logger.info(url + ", " + jsonResp);
            if (!jsonResp.isNull("union")) {
                return jsonResp.optInt("union") == 1;
            }

        } catch (Exception e) {
            Logger.logException(e);
        }

        return false;
    }

    /**
     * Returns, as decimal text, how many more MiB of free space the package needs, rounded up; a
     * negative value means there is enough space. Example: a need of 20971521 bytes with 10485760
     * free gives 10.000001 MiB, so "11"; a need of 5 MiB with 10 MiB free gives "-5". Primary
     * storage is used when the row says internal or the "sd_card_flag" preference is off.
     * Otherwise the second external files dir is used, and a failure there leaves free space at 0.
     */
    public String getNeededFreeSize(String fileName) {

        long freeSpace = 0;
        boolean sdCardFlag =  context.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE).getBoolean("sd_card_flag",false);
        ExtraDataFile dataFile = getItem(fileName);
        if((dataFile != null && dataFile.getStorageType() == 1 ) || !sdCardFlag) {
            freeSpace = SdCardHelper.getAvailableBlockCount() * SdCardHelper.getBlockSize();
        }else {
            final File[] files = context.getExternalFilesDirs(null);

            try {
                long blockSize = 0L;
                long availableBlocks = 0L;

                StatFs stat = new StatFs(files[1].getAbsolutePath());
                blockSize = stat.getBlockSizeLong();

                availableBlocks = stat.getAvailableBlocksLong();

                freeSpace = availableBlocks * blockSize;
            } catch (Exception e) {
            }

        }
        Logger.debug("getNeededFreeSize freeSize"+freeSpace);
        return (String.format("%d", (int) Math.ceil((getNeededSize(fileName) - freeSpace) / 1024d / 1024d)));
    }


    /**
     * Sums neededSizeFor over the parts not yet completed and adds the largest getPartSize of any
     * part, completed or not. When external storage is not mounted, no rows are read and the
     * result is 0.
     */
    public long getNeededSize(String fileName) {
        long needed = 0;
        long largestPart = 0;

        if(SdCardHelper.isExternalStorageMounted()) {
            List<ResourceItem> resources = getResources(fileName);

            for (ResourceItem res : resources) {
                if (largestPart < res.getPartSize()) {
                    largestPart = res.getPartSize();
                }
                if (!res.isCompleted()) {
                    needed += neededSizeFor(res, resources);
                }
            }
        }
        // For example, pending parts needing 5 MiB and 2 MiB, with a largest part size of 5 MiB,
        // give 12 MiB.
        long neededSize = needed + largestPart;
        Logger.debug("needed size = " + neededSize  + "  free="+SdCardHelper.getAvailableBytes());
        return neededSize;

    }
}
