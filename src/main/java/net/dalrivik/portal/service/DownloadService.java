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

/**
 * Bound service that delegates the download, metadata and resource work to ExtraDataManager and
 * CommonExtraDataLoader. Clients reach it through DownloadServiceBinder and call these methods
 * directly.
 */
public class DownloadService extends Service {
    public static final String ACTION_DOWNLOAD = "net.dalrivik.portal.service.ACTION_DOWNLOAD";
    public static final String ACTION_STARTED = "net.dalrivik.portal.service.ACTION_STARTED";
    public static final String ACTION_STOPED = "net.dalrivik.portal.service.ACTION_STOPED";
    public static final String ACTION_STOP = "net.dalrivik.portal.service.ACTION_STOP";
    public static final String ACTION_PAUSE = "net.dalrivik.portal.service.ACTION_PAUSE";
    private String appid;
    private String packageName;
    /**
     * These flags are volatile so a value set on one thread is seen by others without locking.
     * They are only ever read or written whole, never read-modify-write.
     */
    private volatile boolean background;
    private volatile boolean downloading;

    /**
     * Both managers are assigned in onCreate, so any delegating method called before onCreate
     * throws NullPointerException.
     */
    private ExtraDataManager extraDataDao;
    private CommonExtraDataLoader commonDataDao;

    public List<ResourceItem> checkResoucesCRC(String param) {
        return extraDataDao.getResourcesToDownload(param);
    }

    public boolean checkSyncDatabaseAndStorage(String param, List<ResourceItem> item) {
        return extraDataDao.syncDatabaseAndStorage(param, item);
    }

    public void deleteResource(String param, ResourceItem item) {
        extraDataDao.deleteResourceFiles(param, item);
    }

    public void downloadAvatar() throws IOException {
        extraDataDao.downloadAvatar();
    }

    public boolean downloadCommonData(String remote, CommonData meta) throws IOException {
        return commonDataDao.downloadAndVerify(remote, meta);
    }

    public ExtraDataFile downloadExtraData(String pName, String pUrl, int id, boolean isSmall, boolean persistent, Uri uri) throws IOException {
        return extraDataDao.fetchItemInfo(pName, pUrl, id, isSmall, persistent, uri);
    }

    public void downloadFigure() throws IOException {
        extraDataDao.downloadFigureData();
    }

    public void downloadResource(String param, ResourceItem item) throws IOException {
        extraDataDao.downloadResource(param, item);
    }

    public ExtraDataFile get(String param) {
        return extraDataDao.getItem(param);
    }

    public String getAppTitle(String param) {
        return extraDataDao.getTitle(param);
    }

    public String getAppid() {
        return appid;
    }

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

    public Uri getExternalUri(String param) {
        return extraDataDao.getExternalUri(param);
    }

    public int getIsInstallSmall(String param) {
        return extraDataDao.getSmallFlag(param);
    }

    public int getIsSavedExternal(String param) {
        return extraDataDao.getSavedExternalFlag(param);
    }

    public String getNeededFreeSize(String param) {
        return extraDataDao.getNeededFreeSize(param);
    }

    public long getNeededSize(String param) {
        return extraDataDao.getNeededSize(param);
    }

    /**
     * The game's package name from setPackageName, null until that setter runs. Context's own
     * getPackageName stays this app's for the framework.
     */
    public String getGamePackageName() {
        return packageName;
    }

    public List<ResourceItem> getResources(String param) {
        return extraDataDao.getResources(param);
    }

    public JSONObject getResourcesUrl(String remote, int id) throws IOException {
        return extraDataDao.fetchDownloadInfo(remote, id);
    }

    public long getSize(String param) {
        return extraDataDao.getSize(param);
    }

    public String getTitle(String param) {
        return extraDataDao.queryTitle(param);
    }

    public int getVersion(String param) {
        return extraDataDao.getVersion(param);
    }

    public boolean hasCommonDataOnExtraStorage(CommonData meta) {
        return commonDataDao.isFileValid(meta);
    }

    public boolean hasCommonMetaDataOnPreference() {
        return commonDataDao.hasCommonData();
    }

    public boolean hasMetaDataOnDatabase(String param) {
        return extraDataDao.hasMetaData(param);
    }

    public boolean hasMetaDataOnExternalStorage(ExtraDataFile file, String path) {
        return extraDataDao.checkDownloaded(file, path);
    }

    public boolean hasResource(String param) {
        return extraDataDao.hasCompletedResource(param);
    }

    public boolean isBackground() {
        return background;
    }

    /**
     * The cancel flag lives in extraDataDao rather than in a field here, so setCanceled and
     * isCanceled share that manager's state.
     */
    public boolean isCanceled() {
        return extraDataDao.isCancelled();
    }

    public boolean isCompleted(String param) {
        return extraDataDao.isCompleted(param);
    }

    public boolean isDownloading() {
        return downloading;
    }

    public JSONObject isNewestCommonData(String remote, int version) throws IOException {
        return extraDataDao.fetchVersionInfo(remote, version);
    }

    public JSONObject isNewestResources(String remote, int id, int size, boolean isSmall, int opt, String shaRes) throws IOException {
        return extraDataDao.fetchJoinInfo(remote, id, size, isSmall, opt, shaRes);
    }

    public boolean isWritable(String param) {
        return extraDataDao.hasEnoughSpace(param);
    }

    public void joinResources(String param) throws IOException {
        extraDataDao.joinResources(param);
    }

    public CommonData newCommonExtraData(String remote, int version) {
        return commonDataDao.fetchIndex(remote, version);
    }

    public void newExtraData(String remote, String local, int id, boolean isSmall, boolean persistent, Uri uri) throws IOException {
        // The meta file is written under AppFlags.metaFileName.
        extraDataDao.downloadMetaAndInsert(remote, local, id, AppFlags.metaFileName, isSmall, persistent, uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created per bind, but every binder returns this same service instance.
        return new DownloadServiceBinder();
    }

    @Override
    public void onCreate() {
        // The application context is used instead of the service, so the managers hold a context
        // that outlives this service.
        extraDataDao = new ExtraDataManager(getApplicationContext());
        commonDataDao = new CommonExtraDataLoader(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            stopSelf();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null && !ACTION_DOWNLOAD.equals(intent.getAction()) && !ACTION_PAUSE.equals(intent.getAction())) {
            // the result is not used
            ACTION_STOP.equals(intent.getAction());
        }
    }

    public void sendIsInstallSmallToServer(String shasum, String pkgName) throws IOException, HttpException {
        extraDataDao.reportInstall(shasum, pkgName);
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setCanceled(boolean flag) {
        extraDataDao.setCancelled(flag);
    }

    public void setCommonMetaDataToPreference(CommonData commonData) {
        commonDataDao.saveCommonMetaData(commonData);
    }

    public void setCompleted(String shasum) {
        extraDataDao.markCompleted(shasum);
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void setInCompleted(String shasum) {
        extraDataDao.markIncomplete(shasum);
    }

    /**
     * Join and download progress each keep their own listener slot. Setting one does not replace
     * the other.
     */
    public void setJoinProgressListener(RecoverySystem.ProgressListener listener) {
        extraDataDao.setJoinListener(listener);
    }

    public void setMetaDataToDatabase(String src, String dst, boolean persistent, Uri uri) {
        extraDataDao.loadMetaAndInsert(src, dst, persistent, uri);
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setProgressListener(RecoverySystem.ProgressListener listener) {
        extraDataDao.setDownloadListener(listener);
    }

    public void unZipResource(String param, ResourceItem item) throws ZipException, IOException {
        extraDataDao.unzipResource(param, item);
    }

    public void uninstall(String params) throws IOException {
        extraDataDao.uninstall(params);
    }

    public void writeMetadataToExternalStrageOnDB(String params) {
        extraDataDao.writeMetaToStorage(params);
    }

    /**
     * This is a plain Binder subclass, so getService hands back the object itself. That works only
     * for clients in the same process.
     */
    public class DownloadServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
