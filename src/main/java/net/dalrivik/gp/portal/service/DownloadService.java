/*
 * Bound Android service that gives in-process clients one object for managing downloadable extra
 * data and common data. Clients bind, take the binder's getService, and then call methods on this
 * instance directly. Nearly every public method forwards to one of two helpers built in onCreate:
 * ExtraDataManager for per-id data and CommonExtraDataLoader for common data. Calls made before
 * onCreate would reach null helpers. Besides the helpers, the instance holds four pieces of
 * client-set state: appid, the game package name, and the volatile background and downloading
 * flags.
 */
package net.dalrivik.gp.portal.service;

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

import net.dalrivik.portal.model.HttpException;
import net.dalrivik.portal.model.CommonData;
import net.dalrivik.portal.model.CommonExtraDataLoader;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.ResourceItem;

import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * These action strings use the net.dalrivik.portal.service prefix, not this class's gp
     * package. onStart compares the intent action with equals, so senders must use these exact
     * constants.
     */
    public static final String ACTION_DOWNLOAD = "net.dalrivik.portal.service.ACTION_DOWNLOAD";
    public static final String ACTION_STARTED = "net.dalrivik.portal.service.ACTION_STARTED";
    public static final String ACTION_STOP = "net.dalrivik.portal.service.ACTION_STOP";
    public static final String ACTION_STOPED = "net.dalrivik.portal.service.ACTION_STOPED";
    public static final String ACTION_PAUSE = "net.dalrivik.portal.service.ACTION_PAUSE";
    /**
     * Created once in onCreate and used by most methods below. Any state it keeps, such as
     * listeners or the cancel flag, is shared by every client bound to this instance.
     */
    private ExtraDataManager extraDataDao;
    private CommonExtraDataLoader commonDataDao;
    /**
     * Volatile, so a write from one thread is seen by readers on other threads. There is no
     * further locking, so a check followed by a set is not atomic.
     */
    private volatile boolean background;
    private volatile boolean downloading;

    /**
     * Plain fields set only through setAppid and setPackageName. They stay null until those
     * setters run.
     */
    private String appid;
    private String packageName;

    /**
     * Works only in the same process, because getService returns the live service object rather
     * than an IPC proxy.
     */
    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a fresh binder on every bind and ignores the intent. Each binder resolves to
        // this same service instance.
        return new DownloadServiceBinder();
    }

    @Override
    public void onCreate() {
        // The application context is used so the helpers do not hold a reference to a short-lived
        // caller context.
        extraDataDao = new ExtraDataManager(getApplicationContext());
        commonDataDao = new CommonExtraDataLoader(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Calls stopSelf only on API level 24 (N) and below. On newer levels, destruction does
        // nothing here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            stopSelf();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Returning on a null intent keeps getAction from being called on null.
        if (intent == null) {
            return;
        }
        if (ACTION_DOWNLOAD.equals(intent.getAction())) {

        } else if (ACTION_PAUSE.equals(intent.getAction())) {

        } else if (ACTION_STOP.equals(intent.getAction())) {

        }
    }

    public ExtraDataFile get(String id) {
        return extraDataDao.getItem(id);
    }

    public void sendIsInstallSmallToServer(String id, String packageName) throws IOException, HttpException {
        extraDataDao.reportInstall(id, packageName);
    }

    public int getIsSavedExternal(String id) {
        return extraDataDao.getSavedExternalFlag(id);
    }

    public Uri getExternalUri(String id) {
        return extraDataDao.getExternalUri(id);
    }

    public int getIsInstallSmall(String id) {
        return extraDataDao.getSmallFlag(id);
    }

    /**
     * The call pairs with setInCompleted. Both record state in the manager for the given id, which
     * isCompleted then reads back.
     */
    public void setCompleted(String id) {
        extraDataDao.markCompleted(id);
    }

    /**
     * Forwards to hasEnoughSpace, so the result reflects the storage room the manager computes for
     * this id.
     */
    public boolean isWritable(String id) {
        return extraDataDao.hasEnoughSpace(id);
    }

    public void setInCompleted(String id) {
        extraDataDao.markIncomplete(id);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * Forwards to getColumnCount. The value is passed as dbCount to isNewestResources.
     */
    public int getDBCount() {
        return extraDataDao.getColumnCount();
    }

    /**
     * Uses queryTitle, while getAppTitle below uses the manager's getTitle. These are two separate
     * lookups.
     */
    public String getTitle(String id) {
        return extraDataDao.queryTitle(id);
    }

    public int getVersion(String id) {
        return extraDataDao.getVersion(id);
    }

    public long getNeededSize(String id) {
        return extraDataDao.getNeededSize(id);
    }

    public long getSize(String id) {
        return extraDataDao.getSize(id);
    }

    public String getNeededFreeSize(String id) {
        return extraDataDao.getNeededFreeSize(id);
    }

    /**
     * Forwards to fetchItemInfo with all arguments unchanged, and returns the resulting item. IO
     * failures propagate to the caller.
     */
    public ExtraDataFile downloadExtraData(String id, String url, int version, boolean small, boolean isExternal, Uri uri) throws IOException {
        return extraDataDao.fetchItemInfo(id, url, version, small, isExternal, uri);
    }

    public void newExtraData(String id, String url, int version, boolean small, boolean isExternal, Uri uri) throws IOException {
        // Always inserts with AppFlags.metaFileName, whatever the caller's other arguments are.
        extraDataDao.downloadMetaAndInsert(id, url, version, AppFlags.metaFileName, small, isExternal, uri);
    }

    public void writeMetadataToExternalStrageOnDB(String id) {
        extraDataDao.writeMetaToStorage(id);
    }

    public boolean isCompleted(String id) {
        return extraDataDao.isCompleted(id);
    }

    public boolean hasMetaDataOnExternalStorage(ExtraDataFile extraData, String packageName) {
        return extraDataDao.checkDownloaded(extraData, packageName);
    }

    public void joinResources(String id) throws IOException {
        extraDataDao.joinResources(id);
    }

    public boolean hasMetaDataOnDatabase(String id) {
        return extraDataDao.hasMetaData(id);
    }

    public void setMetaDataToDatabase(String id, String packageName, boolean isExternal, Uri extUri) {
        extraDataDao.loadMetaAndInsert(id, packageName, isExternal, extUri);
    }

    public String getCommonDataUrl() throws IOException {
        return commonDataDao.getJsonUrl();
    }

    public JSONObject getCommonDataInfo(int version) throws IOException {
        return commonDataDao.fetchExtraDataInfo(version);
    }

    /**
     * Goes to extraDataDao, not commonDataDao, even though the name refers to common data.
     */
    public JSONObject isNewestCommonData(String fileName, int version) throws IOException {
        return extraDataDao.fetchVersionInfo(fileName, version);
    }

    public void downloadFigure() throws IOException {
        extraDataDao.downloadFigureData();
    }

    public void downloadAvatar() throws IOException {
        extraDataDao.downloadAvatar();
    }

    public void uninstall(String id) throws IOException {
        extraDataDao.uninstall(id);
    }

    /**
     * The four common-metadata methods below all go through commonDataDao. Use has… before get… to
     * find out whether anything is stored.
     */
    public boolean hasCommonMetaDataOnPreference() {
        return commonDataDao.hasCommonData();
    }

    public CommonData getCommonMetaDataOnPreference() throws IOException {
        return commonDataDao.loadCommonMetaData();
    }

    public void setCommonMetaDataToPreference(CommonData commonMetaData) {
        commonDataDao.saveCommonMetaData(commonMetaData);
    }

    public boolean hasCommonDataOnExtraStorage(CommonData commonMetaData) {
        return commonDataDao.isFileValid(commonMetaData);
    }

    /**
     * Returns the helper's result from downloadAndVerify. IOException is thrown on failure rather
     * than being turned into false.
     */
    public boolean downloadCommonData(String url, CommonData commonMetaData) throws IOException {
        return commonDataDao.downloadAndVerify(url, commonMetaData);
    }

    public void downloadResource(String id, ResourceItem rs) throws IOException {
        extraDataDao.downloadResource(id, rs);
    }

    public CommonData newCommonExtraData(String fileName, int version) {
        return commonDataDao.fetchIndex(fileName, version);
    }

    public void deleteResource(String id, ResourceItem rs) {
        extraDataDao.deleteResourceFiles(id, rs);
    }

    public List<ResourceItem> getResources(String id) {
        return extraDataDao.getResources(id);
    }

    public boolean hasResource(String id) {
        return extraDataDao.hasCompletedResource(id);
    }

    /**
     * Returns getResourcesToDownload from the manager, meaning the list of resources that still
     * need downloading for this id.
     */
    public List<ResourceItem> checkResoucesCRC(String id) {
        return extraDataDao.getResourcesToDownload(id);
    }

    public JSONObject getResourcesUrl(String id, int isInstallSmall) throws IOException {
        return extraDataDao.fetchDownloadInfo(id, isInstallSmall);
    }

    /**
     * All six arguments pass straight to fetchJoinInfo. dbCount is usually taken from getDBCount
     * and hasResource from hasResource.
     */
    public JSONObject isNewestResources(String id, int version, int isInstallSmall, boolean hasResource, int dbCount, String path) throws IOException {
        return extraDataDao.fetchJoinInfo(id, version, isInstallSmall, hasResource, dbCount, path);
    }

    public void unZipResource(String id, ResourceItem rs) throws ZipException, IOException {
        extraDataDao.unzipResource(id, rs);
    }

    public boolean checkSyncDatabaseAndStorage(String id, List<ResourceItem> res) {
        return extraDataDao.syncDatabaseAndStorage(id, res);
    }

    public String getAppTitle(String id) {
        return extraDataDao.getTitle(id);
    }


    /**
     * RecoverySystem.ProgressListener is used only as an int-progress callback type. The listener
     * is stored in the manager, so the most recent setter call replaces any earlier one.
     */
    public void setProgressListener(RecoverySystem.ProgressListener listener) {
        extraDataDao.setDownloadListener(listener);
    }

    public void setJoinProgressListener(RecoverySystem.ProgressListener listener) {
        extraDataDao.setJoinListener(listener);
    }

    /**
     * The cancel flag lives in the manager, so setCanceled from any bound client affects every
     * operation that reads it.
     */
    public boolean isCanceled() {
        return extraDataDao.isCancelled();
    }

    public void setCanceled(boolean flag) {
        extraDataDao.setCancelled(flag);
    }

    /**
     * The game's package name from setPackageName, null until that setter is called. Context's own
     * getPackageName stays this app's for the framework.
     */
    public String getGamePackageName() {
        return packageName;
    }

    /**
     * Returns null until setAppid has been called.
     */
    public String getAppid() {
        return appid;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
