/*
 * A bound service that hands clients a direct reference to itself and forwards almost every call
 * to one of two helpers built in onCreate: ExtraDataManager for per-app metadata, resources,
 * install flags and cancellation, and CommonExtraDataLoader for the shared common data and its
 * saved metadata. A client binds, calls DownloadServiceBinder.getService(), and then calls the
 * methods directly on this object. The service itself keeps only four pieces of client-set state:
 * appid, packageName, and the background and downloading flags. No helper method can run before
 * onCreate, because both helper fields stay null until then.
 */
package net.dalrivik.portal.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RecoverySystem;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipException;

import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.CommonData;
import net.dalrivik.portal.model.CommonExtraDataLoader;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.HttpException;
import net.dalrivik.portal.model.ResourceItem;

import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Intent action names; onStart compares the incoming action against ACTION_DOWNLOAD,
     * ACTION_PAUSE and ACTION_STOP.
     */
    public static final String ACTION_DOWNLOAD = "net.dalrivik.portal.service.ACTION_DOWNLOAD";
    public static final String ACTION_STARTED = "net.dalrivik.portal.service.ACTION_STARTED";
    public static final String ACTION_STOPED = "net.dalrivik.portal.service.ACTION_STOPED";
    public static final String ACTION_STOP = "net.dalrivik.portal.service.ACTION_STOP";
    public static final String ACTION_PAUSE = "net.dalrivik.portal.service.ACTION_PAUSE";
    /**
     * Plain fields with no synchronization, written only through setAppid and setPackageName and
     * read back through getAppid and getGamePackageName.
     */
    private String appid;
    private String packageName;
    /**
     * Volatile so that a value written on one thread, such as a download worker, is seen by
     * another thread calling isBackground or isDownloading; the service stores these flags but
     * never acts on them itself.
     */
    private volatile boolean background;
    private volatile boolean downloading;

    /**
     * Both are assigned in onCreate, so calling any delegating method earlier would throw a
     * NullPointerException.
     */
    private ExtraDataManager extraDataDao;
    private CommonExtraDataLoader commonDataDao;

    /**
     * Returns the list that ExtraDataManager reports as still needing download for appId.
     */
    public List<ResourceItem> checkResoucesCRC(String appId) {
        return extraDataDao.getResourcesToDownload(appId);
    }

    public boolean checkSyncDatabaseAndStorage(String appId, List<ResourceItem> resources) {
        return extraDataDao.syncDatabaseAndStorage(appId, resources);
    }

    public void deleteResource(String appId, ResourceItem item) {
        extraDataDao.deleteResourceFiles(appId, item);
    }

    public void downloadAvatar() throws IOException {
        extraDataDao.downloadAvatar();
    }

    /**
     * The result is the loader's verification outcome after it downloads from remote against the
     * expected meta.
     */
    public boolean downloadCommonData(String remote, CommonData meta) throws IOException {
        return commonDataDao.downloadAndVerify(remote, meta);
    }

    /**
     * Only fetches item info into an ExtraDataFile; newExtraData is the call that downloads the
     * meta file and inserts it into the database.
     */
    public ExtraDataFile downloadExtraData(String appId, String url, int version, boolean isSmall, boolean isExternal, Uri uri) throws IOException {
        return extraDataDao.fetchItemInfo(appId, url, version, isSmall, isExternal, uri);
    }

    public void downloadFigure() throws IOException {
        extraDataDao.downloadFigureData();
    }

    public void downloadResource(String appId, ResourceItem item) throws IOException {
        extraDataDao.downloadResource(appId, item);
    }

    public ExtraDataFile get(String appId) {
        return extraDataDao.getItem(appId);
    }

    public String getAppTitle(String appId) {
        return extraDataDao.getTitle(appId);
    }

    public String getAppid() {
        return appid;
    }

    /**
     * The three common-data getters below go through CommonExtraDataLoader and may throw
     * IOException from network or preference access.
     */
    public JSONObject getCommonDataInfo(int version) throws IOException {
        return commonDataDao.fetchExtraDataInfo(version);
    }

    public String getCommonDataUrl() throws IOException {
        return commonDataDao.getJsonUrl();
    }

    public CommonData getCommonMetaDataOnPreference() throws IOException {
        return commonDataDao.loadCommonMetaData();
    }

    public int getDBCount() {
        return extraDataDao.getColumnCount();
    }

    public Uri getExternalUri(String appId) {
        return extraDataDao.getExternalUri(appId);
    }

    public int getIsInstallSmall(String appId) {
        return extraDataDao.getSmallFlag(appId);
    }

    public int getIsSavedExternal(String appId) {
        return extraDataDao.getSavedExternalFlag(appId);
    }

    public String getNeededFreeSize(String appId) {
        return extraDataDao.getNeededFreeSize(appId);
    }

    public long getNeededSize(String appId) {
        return extraDataDao.getNeededSize(appId);
    }

    /**
     * The game's package name from setPackageName, null until that setter runs. Context's own
     * getPackageName stays this app's for the framework.
     */
    public String getGamePackageName() {
        return packageName;
    }

    public List<ResourceItem> getResources(String appId) {
        return extraDataDao.getResources(appId);
    }

    public JSONObject getResourcesUrl(String appId, int isInstallSmall) throws IOException {
        return extraDataDao.fetchDownloadInfo(appId, isInstallSmall);
    }

    public long getSize(String appId) {
        return extraDataDao.getSize(appId);
    }

    public String getTitle(String appId) {
        return extraDataDao.queryTitle(appId);
    }

    public int getVersion(String appId) {
        return extraDataDao.getVersion(appId);
    }

    /**
     * Checks the common data file stored on disk against meta; hasCommonMetaDataOnPreference only
     * checks whether saved metadata exists.
     */
    public boolean hasCommonDataOnExtraStorage(CommonData meta) {
        return commonDataDao.isFileValid(meta);
    }

    public boolean hasCommonMetaDataOnPreference() {
        return commonDataDao.hasCommonData();
    }

    public boolean hasMetaDataOnDatabase(String appId) {
        return extraDataDao.hasMetaData(appId);
    }

    /**
     * Passes the packageName argument, not the field set by setPackageName.
     */
    public boolean hasMetaDataOnExternalStorage(ExtraDataFile file, String packageName) {
        return extraDataDao.checkDownloaded(file, packageName);
    }

    public boolean hasResource(String appId) {
        return extraDataDao.hasCompletedResource(appId);
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isCanceled() {
        return extraDataDao.isCancelled();
    }

    public boolean isCompleted(String appId) {
        return extraDataDao.isCompleted(appId);
    }

    public boolean isDownloading() {
        return downloading;
    }

    public JSONObject isNewestCommonData(String remote, int version) throws IOException {
        return extraDataDao.fetchVersionInfo(remote, version);
    }

    /**
     * All six arguments go straight to ExtraDataManager.fetchJoinInfo, which builds the JSON
     * reply; the service adds no logic of its own.
     */
    public JSONObject isNewestResources(String appId, int version, int isInstallSmall, boolean hasResource, int dbCount, String path) throws IOException {
        return extraDataDao.fetchJoinInfo(appId, version, isInstallSmall, hasResource, dbCount, path);
    }

    public boolean isWritable(String appId) {
        return extraDataDao.hasEnoughSpace(appId);
    }

    public void joinResources(String appId) throws IOException {
        extraDataDao.joinResources(appId);
    }

    /**
     * Unlike the other fetches, this one declares no IOException.
     */
    public CommonData newCommonExtraData(String remote, int version) {
        return commonDataDao.fetchIndex(remote, version);
    }

    public void newExtraData(String appId, String url, int version, boolean isSmall, boolean isExternal, Uri uri) throws IOException {
        // The meta file is written under AppFlags.metaFileName.
        extraDataDao.downloadMetaAndInsert(appId, url, version, AppFlags.metaFileName, isSmall, isExternal, uri);
    }

    /**
     * Each bind creates a new DownloadServiceBinder, but every one returns this same service
     * instance, so all bound clients share appid, packageName and both flags.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadServiceBinder();
    }

    @Override
    public void onCreate() {
        // The application context lets the helpers hold the process-wide context rather than this
        // Service instance.
        extraDataDao = new ExtraDataManager(getApplicationContext());
        commonDataDao = new CommonExtraDataLoader(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // On API level N (24) and below this calls stopSelf during teardown; on later levels
        // onDestroy does nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            stopSelf();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // This legacy entry point is reached through the default onStartCommand; it only reads the
        // action and changes no fields, so started intents leave the service state as it is.
        if (intent != null && !ACTION_DOWNLOAD.equals(intent.getAction()) && !ACTION_PAUSE.equals(intent.getAction())) {
            // the result is not used
            ACTION_STOP.equals(intent.getAction());
        }
    }

    /**
     * Beyond IOException, this can also throw HttpException from ExtraDataManager.reportInstall.
     */
    public void sendIsInstallSmallToServer(String appId, String pkgName) throws IOException, HttpException {
        extraDataDao.reportInstall(appId, pkgName);
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setCanceled(boolean flag) {
        // The cancel flag is stored in ExtraDataManager, not in this service like background and
        // downloading, and isCanceled reads it back from there.
        extraDataDao.setCancelled(flag);
    }

    public void setCommonMetaDataToPreference(CommonData commonData) {
        commonDataDao.saveCommonMetaData(commonData);
    }

    public void setCompleted(String appId) {
        extraDataDao.markCompleted(appId);
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setInCompleted(String appId) {
        extraDataDao.markIncomplete(appId);
    }

    public void setJoinProgressListener(RecoverySystem.ProgressListener listener) {
        // Sets the listener used during joinResources; setProgressListener sets a separate one
        // used for downloads.
        extraDataDao.setJoinListener(listener);
    }

    public void setMetaDataToDatabase(String appId, String packageName, boolean isExternal, Uri uri) {
        extraDataDao.loadMetaAndInsert(appId, packageName, isExternal, uri);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProgressListener(RecoverySystem.ProgressListener listener) {
        extraDataDao.setDownloadListener(listener);
    }

    /**
     * ZipException is declared alongside IOException so callers can tell a corrupt archive apart
     * from other I/O failures.
     */
    public void unZipResource(String appId, ResourceItem item) throws ZipException, IOException {
        extraDataDao.unzipResource(appId, item);
    }

    public void uninstall(String appId) throws IOException {
        extraDataDao.uninstall(appId);
    }

    public void writeMetadataToExternalStrageOnDB(String appId) {
        extraDataDao.writeMetaToStorage(appId);
    }

    /**
     * A local binder: getService returns the Java object itself, which only works for clients in
     * the same process.
     */
    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
