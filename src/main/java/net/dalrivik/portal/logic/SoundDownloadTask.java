/*
 * Downloads one sound file in the background into the app's private file storage and returns
 * "true" on success or null on failure. An existing file is left as it is. Otherwise up to three
 * download attempts are made, and the body is written only when its length equals the size the
 * SoundFile reports. PortalAudioService is notified once the attempts end, whatever their result.
 */
package net.dalrivik.portal.logic;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.service.PortalAudioService;
import net.dalrivik.portal.util.Logger;

public class SoundDownloadTask extends AsyncTask<SoundFile, Integer, String>{
    Context context;


    private static final String apiUrl = ApiUrls.soundDownloadApiUrl;
    private SoundFile soundFile;

    public SoundDownloadTask(Context context){
        this.context = context;
    }

    @Override
    protected String doInBackground(SoundFile... params){
        // Only the first SoundFile is handled; any further arguments are ignored.
        soundFile = params[0];

        File file = context.getFileStreamPath(soundFile.getFileName());
        if (file.exists()) {    // ファイルがあれば処理を行わない
            Logger.debug("fileexist:"+soundFile.getFileName());
            return "true";
        }

        int retry = 0;
        String result = null;
        // 失敗時に最大3回までリトライ
        while (result == null && retry++ < 3) {
            Logger.debug(apiUrl + "?file_name=" + soundFile.getFileName());
            result = downloadFile(apiUrl + "?file_name=" + soundFile.getFileName());
        }

        // Runs even when every attempt returned null.
        PortalAudioService.completeDownloadFile(context, soundFile.getFileName());
        return result;
    }

    @Override
    protected void onPostExecute(String result) {

    }

    protected String downloadFile(String path) {
        // Being offline counts as a failed attempt, and the next attempt follows at once with no
        // wait.
        if (!ConnectivityChecker.getInstance().isConnected()) {
            return null;
        }

        Logger.debug("executeApi:" + soundFile.getFileName());
        HttpFetcher fetcher = new HttpFetcher(path);
        fetcher.useGetMethod();

        UserAgentProvider uaProvider = UserAgentProvider.getInstance();
        uaProvider.loadUaKey(null);
        fetcher.setUserAgent(uaProvider.buildUserAgent());

        try {
            HttpResult result = fetcher.download();

            if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {      // ステータスコードがHTTP_OK(200)の場合
                Logger.debug("dl_file_size:" + result.getBody().length);    // ダウンロードしたファイル容量の表示
                Logger.debug("api_file_size:" + soundFile.getFileSize());   // APIから取得した容量の表示
                // On a size mismatch nothing is written and null is returned, so the caller's loop
                // tries again.
                if(result.getBody().length == soundFile.getFileSize()) {
                    // 容量が一致した場合のみファイルを作成する
                    FileOutputStream fos = context.openFileOutput(soundFile.getFileName(), Context.MODE_PRIVATE);
                    try {
                        fos.write(result.getBody());
                    } catch (IOException e) {
                        // A partial file would be taken for the downloaded sound.
                        context.deleteFile(soundFile.getFileName());
                        throw e;
                    } finally {
                        fos.close();
                    }
                    return "true";
                }
            }
        } catch (Exception e) {
            // Any failure, including the rethrown write error, is only logged and becomes null.
            Logger.debug(""+e);
        }
        return null;
    }
}
