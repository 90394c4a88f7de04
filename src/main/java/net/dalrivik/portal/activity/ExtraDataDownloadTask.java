/*
 * Works out which UI step follows for the current app's extra data by reading database and storage
 * state through the download service, reconciling the two, and returning the chosen Runnable steps
 * as one RunnableLinkedList. A first probe checks remote versions and looks for metadata in
 * default and document storage. One of three branches then applies: database records are validated
 * and then refreshed, resumed or reported complete; metadata found only on storage is registered
 * and downloaded; otherwise server versions are stored for a new download. Results go into the
 * activity's static flags and versions. Each branch appends trace letters to the DPath buffer.
 */
package net.dalrivik.portal.activity;

import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getAppPackageName;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getAppid;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getDBs;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getDPath;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getDownloadService;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getNewestContentVersion;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.getNewestContentVersionSmall;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.hasResource;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.isDownloadSmall;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.isExternalSave;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.setDownloadSmall;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.setExternalSave;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.setNewestContentVersion;
import static net.dalrivik.portal.activity.ExtraDataDownloadActivity.setNewestContentVersionSmall;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.List;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.ResourceDb;
import net.dalrivik.portal.model.ResourceItem;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.RunnableLinkedList;
import net.dalrivik.portal.util.RunnableTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity whose static helpers, flags and dialogs the queued steps use.
 */
class ExtraDataDownloadTask extends RunnableTask<Void> {
    final ExtraDataDownloadActivity activity;
    /**
     * Passed unchanged to download, downloadNew and downloadResume by the queued steps and the
     * storage-error dialog's click handler.
     */
    final boolean skipNewConfirm;

    ExtraDataDownloadTask(ExtraDataDownloadActivity activity, boolean skipNewConfirm) {
        super();
        this.activity = activity;
        this.skipNewConfirm = skipNewConfirm;
    }

    /**
     * Works in two phases: the first try only logs its IO and JSON failures, which leaves the
     * existence flags as they were, while the second try branches on those flags and turns its own
     * failures into error steps.
     */
    @Override
    protected Runnable doInBackground(Void... args) {
        // Steps are added in order; the early returns still get DismissWaitStep because the
        // finally block appends to this same list object before it is handed back.
        RunnableLinkedList list = new RunnableLinkedList();

        boolean existInDatabase = false;
        // 該当appidのレコードがあるかを調べる
        existInDatabase = getDownloadService().hasMetaDataOnDatabase(getAppid());

        // Only the value 1 selects the small variant; any other value selects the normal one.
        int isSmall = getDownloadService()
                .getIsInstallSmall(getAppid());
        if (isSmall == 1) {
            setDownloadSmall(true);
        } else {
            setDownloadSmall(false);
        }

        // Supplies sd_card_flag, which decides whether metadata found only in document storage is
        // kept or treated as a recovered card.
        SharedPreferences preferences = activity.
                getSharedPreferences("sd_status_pref",
                        Context.MODE_PRIVATE);

        // existInStorage is the metadata check at the default location, existInStorageAnyway the
        // check with document storage enabled, and cardRecovered marks the case where only the
        // latter held while sd_card_flag is off.
        boolean existInStorage = false;
        boolean existInStorageAnyway = false;
        boolean cardRecovered = false;
        // An IO or JSON error before the storage checks leaves all three flags false, so control
        // goes to the database branch or the new-download path.
        try {
            // Here -3 and 0 fill the slots that the database branch fills with installVersion and
            // isSmall, and the trace gets Z before the call.
            JSONObject versions = getDownloadService()
                    .isNewestResources(getAppid(), -3, 0,
                            hasResource(activity), getDBs(activity),
                            getDPath(activity).append("Z").toString());

            JSONObject urlInfo = getDownloadService()
                    .getResourcesUrl(getAppid(), 0);
            String urlret = urlInfo.getString("url");
            String urlmin = "";
            // The small-variant URL is fetched only when isExtSmallFlg is "1"; otherwise urlmin
            // stays empty and is passed only if the small flag set above is true.
            if (versions.getString("isExtSmallFlg").equals("1")) {
                JSONObject smallUrlInfo = getDownloadService()
                        .getResourcesUrl(getAppid(), 1);
                urlmin = smallUrlInfo.getString("url");
            }

            // The returned ExtraDataFile serves only as the target of the metadata probes below;
            // external save is passed as false.
            ExtraDataFile edf = getDownloadService().downloadExtraData(
                    getAppid(), isDownloadSmall() ? urlmin : urlret,
                    getNewestContentVersion(activity), isDownloadSmall(),
                    false, snwExternalStorageManager.getPermittedUri());

            existInStorage = getDownloadService()
                    .hasMetaDataOnExternalStorage(edf, getAppPackageName(activity));
            // The same ExtraDataFile is switched to document storage and probed again, so
            // existInStorageAnyway can be true only when external storage is enabled.
            if (snwExternalStorageManager.isExternalStorageEnabled()) {
                edf.setDocumentStorage(true);
                existInStorageAnyway = getDownloadService()
                        .hasMetaDataOnExternalStorage(edf,
                                getAppPackageName(activity));
            }
            // Metadata in document storage is disregarded when sd_card_flag is off, and external
            // save is cleared. If default storage also has metadata nothing else changes;
            // otherwise the card counts as recovered, existInStorage is forced true and this app's
            // resource rows and extra-data item are deleted.
            if (preferences.getBoolean("sd_card_flag", false)
                                            == false
                                    && existInStorageAnyway) {
                existInStorageAnyway = false;
                setExternalSave(false);
                if (existInStorage) {
                    cardRecovered = false;
                } else {
                    cardRecovered = true;
                    existInStorage = true;
                    ResourceDb resourceDb = new ResourceDb(activity);
                    resourceDb.deleteByAppId(getAppid());
                    new ExtraDataManager(activity).deleteItem(getAppid());
                }
            }
        } catch (IOException e) {
            Logger.exception(e);
        } catch (JSONException e) {
            Logger.exception(e);
        }

        // cardRecovered true always comes with existInStorageAnyway cleared, so a recovered card
        // falls through to a new download.

        try {
            // Database branch. It is skipped on a recovered card because that case has just
            // deleted this app's records.
            if (existInDatabase && cardRecovered == false) {
                int installVersion = getDownloadService()
                        .getVersion(getAppid());
                // Only a stored value of 2 counts as saved externally.
                boolean savedExternal = getDownloadService()
                        .getIsSavedExternal(getAppPackageName(activity))
                        == 2;
                setExternalSave(savedExternal);
                Uri oldUri = getDownloadService()
                        .getExternalUri(getAppid());
                // E.g. external save on with a stored URI of null gives true; external save off
                // always gives false.
                boolean changedUri = isExternalSave() && (oldUri == null ||
                        !oldUri.equals(
                                snwExternalStorageManager.getPermittedUri()));
                List<ResourceItem> resourceList = getDownloadService()
                        .getResources(getAppid());

                JSONObject newestVersions = getDownloadService()
                        .isNewestResources(getAppid(), installVersion,
                                isSmall, hasResource(activity),
                                getDBs(activity), getDPath(activity)
                                                        .append("Y")
                                                        .toString());

                // Only the first resource is inspected, and the list must be non-empty; a size of
                // -1 means the size is unknown.
                boolean sizeKnown = (resourceList.get(0).getSize() != -1);
                if (sizeKnown) {
                    getDPath(activity).append("3");
                }

                // An unknown size or a changed URI ends validation here. A changed URI wipes local
                // records and shows the storage-error dialog; otherwise a new extra-data record is
                // created and a redownload step is queued.
                if (sizeKnown == false || changedUri) {
                    getDPath(activity).append("4");
                    Logger.debug("downloadExtraData(" + sizeKnown + ", "
                            + changedUri + "): "
                            + getDPath(activity).toString());
                    final String url = getDownloadService()
                            .getResourcesUrl(getAppid(), isSmall)
                            .getString("url");
                    if (changedUri) {
                        //コンテントテーブルのレコード削除
                        ResourceDb resourceDb = new ResourceDb(activity);
                        resourceDb.deleteByAppId(getAppid());
                        //エクストラテーブル削除
                        ExtraDataManager extraDataManager =
                                new ExtraDataManager(activity);
                        extraDataManager.deleteItem(getAppid());
                        // External save stays on only if a permitted URI is available now.
                        boolean writable = snwExternalStorageManager.getPermittedUri() != null;
                        setExternalSave(writable);
                        list.add(new NoSdDialogStep(this));
                        return list;
                    }

                    // The version passed matches the chosen variant: the small version for small
                    // downloads, otherwise the normal one.
                    getDownloadService()
                            .newExtraData(getAppid(), url,
                                    isDownloadSmall() ?
                                            getNewestContentVersionSmall(activity) :
                                            getNewestContentVersion(activity),
                                    isDownloadSmall(), isExternalSave(),
                                    snwExternalStorageManager.getPermittedUri());
                    list.add(new RedownloadStep(this));
                    return list;
                }

                getDPath(activity).append("5");

                ExtraDataManager extraDataManager =
                        new ExtraDataManager(activity);

                // Incomplete resources are CRC-checked one by one; valid ones are marked completed
                // both in ResourceDb and in memory, and the first invalid one stops the loop.
                boolean incomplete = !(getDownloadService()
                        .isCompleted(getAppid()));
                // CRCが不正なリソースがあれば完了扱いにしない
                boolean allValid = true;
                if (incomplete) {
                    getDPath(activity).append("6");
                    ResourceDb resourceDb = new ResourceDb(activity);
                    for (ResourceItem resourceItem : resourceList) {
                        if (!resourceItem.isCompleted()) {
                            if (extraDataManager
                                    .isCrcValid(getAppid(),
                                            resourceItem)) {
                                resourceDb.markCompleted(resourceItem);
                                resourceItem.setCompleted(true);
                            } else {
                                allValid = false;
                                break;
                            }
                        }
                    }
                }
                // allValid stays true when the app was already complete, so markCompleted runs in
                // that case too.
                if (allValid) {
                    getDPath(activity).append("7");
                    extraDataManager.markCompleted(getAppid());
                }

                // A mismatch between database and storage resets the app to incomplete, which the
                // isCompleted re-check below picks up.
                if (!getDownloadService().checkSyncDatabaseAndStorage(
                        getAppid(), resourceList)) {
                    getDPath(activity).append("8");
                    getDownloadService().setInCompleted(
                            getAppid());
                }

                boolean isNewest = newestVersions.getBoolean("is_newest");

                // When newest, the installed version is recorded for the current variant, metadata
                // is written if storage had none, and completion is re-checked to choose resume,
                // wait or launch.
                if (isNewest) {
                    getDPath(activity).append("9");
                    if (isDownloadSmall()) {
                        setNewestContentVersionSmall(activity,
                                installVersion);
                    } else {
                        setNewestContentVersion(activity,
                                installVersion);
                    }
                    if (!existInStorage) {
                        getDPath(activity).append("a");
                        getDownloadService().writeMetadataToExternalStrageOnDB(getAppid());
                    }

                    // Read again because the CRC pass and the sync check may have changed the
                    // completed state.
                    incomplete = !(getDownloadService()
                            .isCompleted(getAppid()));
                    if (incomplete) {
                        getDPath(activity).append("b");
                        // A download that is already running is left alone, and EmptyStep stands
                        // in for a new one.
                        if (getDownloadService().isDownloading()
                                == false) {
                            getDPath(activity).append("c");
                            list.add(new ResumeDownloadStep(this));
                        } else {
                            list.add(new EmptyStep(this));
                        }
                    } else {
                        getDPath(activity).append("d");
                        list.add(new ToAppStep(this));
                    }
                } else {
                    // Not newest: both server versions are stored and the completed-app dialog is
                    // shown.
                    getDPath(activity).append("e");
                    setNewestContentVersion(activity,
                            newestVersions
                                    .getInt("normal_version"));
                    setNewestContentVersionSmall(activity,
                            newestVersions
                                    .getInt("light_version"));

                    getDownloadService()
                            .getTitle(getAppid());

                    list.add(new ShowCompleteDialogStep(this));
                }
            } else {
                // Storage-only branch. The inner condition is false only when sd_card_flag is off,
                // cardRecovered is true and existInStorageAnyway is false, which is exactly the
                // recovered-card case, because recovery requires the flag off and clears
                // existInStorageAnyway.
                if (existInStorage || existInStorageAnyway) {

                    if (preferences
                            .getBoolean("sd_card_flag", false) == true ||
                            cardRecovered == false ||
                            existInStorageAnyway) {

                        getDPath(activity).append("2");
                        Logger.debug("downloadExtraData Database:" + existInDatabase +
                                ", Storage: " + existInStorage);
                        // The third argument is true only when metadata was found in document
                        // storage alone.
                        getDownloadService().setMetaDataToDatabase(getAppid(),
                                getAppPackageName(activity), !existInStorage && existInStorageAnyway,
                                snwExternalStorageManager.getPermittedUri());
                        list.add(new DownloadStep(this));
                        return list;
                    }
                }

                // New-download path: both server versions are stored before downloadNew runs.
                getDPath(activity).append("1");
                JSONObject res = getDownloadService()
                        .isNewestResources(getAppid(), -2,
                                0, hasResource(activity),
                                getDBs(activity),
                                getDPath(activity)
                                                .append("X")
                                                .toString());
                setNewestContentVersion(activity,
                        res.getInt("normal_version"));
                setNewestContentVersionSmall(activity,
                        res.getInt("light_version"));

                list.add(new DownloadNewStep(this));
            }
        } catch (IllegalStateException e) {
            // Each caught failure becomes an error step queued ahead of DismissWaitStep.
            getDPath(activity).append("f");
            list.add(new IllegalStateStep(this, e));
        } catch (JSONException e) {
            getDPath(activity).append("g");
            list.add(new ConfirmJsonErrorStep(this, e));
        } catch (IOException e) {
            // pass exception to UI
            getDPath(activity).append("h");
            list.add(new ConfirmIoErrorStep(this, e));
        } finally {
            // Runs after the early returns as well, so a returned list ends with DismissWaitStep.
            getDPath(activity).append("i");
            list.add(new DismissWaitStep(this));
        }
        return list;
    }

}
