/*
 * Runs a bound Android service that relays byte-array requests from other processes to the service
 * API over HTTP, and exposes a shared preference store through the same binder. Requests become
 * Message entries in a set ordered by sequence ID. send queues a synchronous entry and drains the
 * set on the caller's thread until its own response comes back. sendAndCallback queues an
 * asynchronous entry, drains the set on a new thread and answers through the client's callback. A
 * connectivity receiver, registered in onCreate and removed in onDestroy, starts another drain
 * when the network is connected.
 */
package net.dalrivik.gp.portal.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.dalrivik.portal.logic.ConnectivityChecker;
import net.dalrivik.portal.logic.DefaultHttpRequester;
import net.dalrivik.portal.logic.HttpRequester;
import net.dalrivik.portal.logic.NetworkStatus;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.util.Logger;

/**
 * @brief ゲーム向けの通信リクエストを処理するポータルサービス
 */
public class PortalService extends Service {

    /**
     * Built in the constructor, so every onBind returns this same instance; its methods forward to
     * the preference store or to the private queue methods below.
     */
    private final IPortalService.Stub mBinder;
    /**
     * Assigned in onCreate together with mNetworkStatus, so both are null until the service is
     * created; processMessages reads them for every message.
     */
    private HttpRequester mHttpClient;
    /**
     * Backs all shared getters and setters, the game transaction ID and the token.
     */
    private PortalPrefs mAppShared;
    private NetworkStatus mNetworkStatus;
    /**
     * Non-null only between onCreate and onDestroy, which onReceive(Intent) relies on.
     */
    private ConnectivityActionReceiver connReceiver = null;

    /**
     * Shared by binder threads and the worker threads started for asynchronous sends; every
     * iteration below holds the set's own lock, as Collections.synchronizedSortedSet requires for
     * iterators.
     */
    private SortedSet<Message> mMessages = Collections.synchronizedSortedSet(new TreeSet<Message>(
                                            new Comparator<Message>() {
                                                /**
                                                 * @override
                                                 * メッセージのシーケンスIDの大小で比較する。
                                                 */
                                                public int compare(Message a, Message b) {
                                                    // Drains the queue in ascending sequence ID order;
                                                    // two messages with the same ID compare as equal, so
                                                    // the TreeSet keeps only the first one added.
                                                    return (int)(a.getSeqId() - b.getSeqId());
                                                }
                                            }
                                        ));

    /**
     * 依存オブジェクトを初期化の後、バインダを初期化する。
     */
    public PortalService() {
        mAppShared = new PortalPrefs(this);
        mBinder = new IPortalService.Stub() {

                /**
                 * @override
                 * ゲーム向けトランザクションIDの取得
                 */
                public String getGameTransactionId(String psCode) throws RemoteException {
                    return mAppShared.getGameTransactionId(psCode);
                }

                @Override
                public boolean getSharedBoolean(String key, boolean defaultValue) {
                    return mAppShared.getBoolean(key, defaultValue);
                }

                @Override
                public int getSharedInt(String key, int defaultValue) {
                    return mAppShared.getInt(key, defaultValue);
                }

                @Override
                public long getSharedLong(String key, long defaultValue) {
                    return mAppShared.getLong(key, defaultValue);
                }

                @Override
                public String getSharedString(String key, String defaultValue) {
                    return mAppShared.getString(key, defaultValue);
                }

                @Override
                public byte[] getToken() throws RemoteException {
                    return mAppShared.getTokenBytes();
                }

                /**
                 * @override
                 * 送信キューをリセットする。
                 */
                public void resetMessages() {
                    PortalService.this.resetMessages();
                }

                /**
                 * @override
                 * 外部用同期通信を行う。
                 */
                public IResponse send(byte[] message) {
                    return PortalService.this.send(message);
                }

                /**
                 * @override
                 * 外部用非同期通信を行う。
                 */
                public void sendAndCallback(byte[] message, ICallbackClient callback)
                    throws RemoteException {
                    PortalService.this.sendAndCallback(message, callback);
                }

                /**
                 * @override
                 * ゲーム向けトランザクションIDの設定
                 */
                public boolean setGameTransactionId(String psCode) throws RemoteException {
                    return mAppShared.putGameTransactionId(psCode);
                }

                @Override
                public boolean setSharedBoolean(String key, boolean value) {
                    return mAppShared.putBoolean(key, value);
                }

                @Override
                public boolean setSharedInt(String key, int value) {
                    return mAppShared.putInt(key, value);
                }

                @Override
                public boolean setSharedLong(String key, long value) {
                    // Storing boot_time first sets boot_time_trust_flag to true; other keys are
                    // stored unchanged.
                    if (key.equals("boot_time")) {
                        mAppShared.putBoolean("boot_time_trust_flag", true);
                    }

                    return mAppShared.putLong(key, value);
                }

                @Override
                public boolean setSharedString(String key, String value) {
                    return mAppShared.putString(key, value);
                }
            };

    }

    /**
     * @brief 送信対象のメッセージリストをチェックし、配送を行う。
     *
     * 同期メッセージは応答を返し、非同期メッセージはコールバックで通知する。
     *
     * @return 同期メッセージのレスポンス。それ以外は null
     */
    private IResponse processMessages(boolean fromBackground) {
        // For asynchronous messages the result is handed to the callback and then replaced by the
        // next message's result.
        Response resp = null;

        // The lock is held for the whole pass, HTTP posts included, so other threads adding,
        // resetting or draining wait until this pass returns.
        synchronized(mMessages) {
            Iterator<Message> iterator = mMessages.iterator();
            while (iterator.hasNext()) {
                /**
                 * 同期メッセージは作成したスレッド以外からは処理しない。
                 */
                Message message = iterator.next();
                // A synchronous message is answered only by the thread that created it and is
                // waiting in send; any other thread ends the whole pass here, leaving that message
                // and every later one queued for the owner.
                if (message.isSync() &&
                        message.getCreateThread() != Thread.currentThread()) {
                    return null;
                }


                // Connectivity is checked per message, so a drop in the middle of a pass affects
                // only the messages after it.
                if (this.mNetworkStatus.isConnected()) {
                    /**
                     * 接続中なら送信する。応答が無ければ STATUS_NG とする。
                     */
                    byte[] body = this.mHttpClient.post(
                            message.getSendTo(), message.getData(), UserAgentProvider.getInstance().buildUserAgent());
                    Logger.log(message.getSendTo());
                    if (body != null) {
                        resp = new Response(Response.STATUS_OK, body);
                    } else if (this.mHttpClient.getLastStatusCode() == 503) {
                        // 503 はメンテナンス中として扱う
                        resp = new Response(Response.STATUS_MAINTENANCE, null);
                    } else {
                        resp = new Response(Response.STATUS_NG, null);
                    }
                    Logger.log("" + resp.getStatus());
                } else {
                    /**
                     * 未接続の場合、同期メッセージは切断エラーを返す。
                     * 非同期メッセージは fromBackground 時はキューに残して中断し、
                     * それ以外もキューに残して次へ進む。
                     */
                    if (message.isSync()) {
                        resp = new Response(Response.STATUS_DISCONNECT, null);
                    } else if (fromBackground) {
                        // Returning leaves this message and all later ones queued; the
                        // connectivity receiver starts a new background pass once the network is
                        // connected.
                        return null;
                    } else {
                        // The message stays queued and the loop moves on, so a later synchronous
                        // message can still be answered with STATUS_DISCONNECT in this pass.
                        continue;
                    }
                }
                // Removal comes before delivery, so a message is posted at most once even when its
                // callback fails below.
                iterator.remove();

                if (message.isSync()) {
                    // The owner gets its response straight back and stops draining; later messages
                    // wait for another pass.
                    return resp;
                }
                else {
                    try {
                        if (message.getClient() != null) {
                            // With no client the result is dropped, but the message has already
                            // been removed.
                            message.getClient().returnOnSend(resp);
                        }
                    } catch (RemoteException e) {
                        // コールバック先に届かない場合は破棄する。
                    }
                }
            }
        }

        // Reached when the set runs out without meeting this thread's synchronous message, for
        // example after a background pass that delivered every asynchronous entry.
        return null;
    }

    /**
     * @brief 送信キューをリセットする。同期メッセージは送信を待つスレッドがあるので残す。
     */
    private void resetMessages() {
        // Because it takes the same lock, a reset waits for any running pass to finish; the
        // removed asynchronous entries never get a callback.
        synchronized(mMessages) {
            Iterator<Message> iterator = mMessages.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().isSync())
                    iterator.remove();
            }
        }
    }

    /**
     * @brief 外部用同期通信を行う。
     *
     * レスポンスが得られるまで送信キューを処理する。
     *
     * @param message 送信データ
     * @return レスポンス
     */
    private IResponse send(byte[] message) {
        IResponse response = null;

        try {
            mMessages.add(new Message(message, ApiUrls.SERVICE_API_URL, null, true));
            // レスポンスが得られるまで繰り返す。
            while (response == null) {
                response = this.processMessages(false);
            }
        } catch (InvalidMessageFormatException e) {
            response = new Response(Response.STATUS_INVALID_MESSAGE_FORMAT, null);
        }

        return response;
    }

    /**
     * @brief 外部用非同期通信を行う。
     *
     * リクエストをキューに入れ、キューを処理するスレッドを起動する。
     *
     * @param message 送信データ
     * @param callback レスポンスを返すインタフェース
     */
    private void sendAndCallback(byte[] message, ICallbackClient callback)
        throws RemoteException {
        Message asyncMessage;

        try {
            // A malformed request is reported to the callback at once on the binder thread and
            // never queued; a RemoteException from that callback reaches the caller.
            asyncMessage = new Message(message, ApiUrls.SERVICE_API_URL, callback, false);
        } catch (InvalidMessageFormatException invalid) {
            Logger.log(""+invalid);
            callback.returnOnSend(new Response(Response.STATUS_INVALID_MESSAGE_FORMAT, null));
            return;
        }
        mMessages.add(asyncMessage);

        // Every asynchronous send starts its own thread; with fromBackground set, the pass stops
        // at the first asynchronous message it cannot send while offline instead of skipping it.
        new Thread(new Runnable() {
            public void run() {
                processMessages(true);
            }
        }).start();
    }

    /**
     * @return mHttpClient
     */
    public HttpRequester getHttpClient() {
        return mHttpClient;
    }

    /**
     * @return mMessages
     */
    public Set<Message> getMessages() {
        // Returns the live synchronized set; callers iterating it must synchronize on it.
        return mMessages;
    }

    /**
     * @return mNetworkStatus
     */
    public NetworkStatus getNetworkStatus() {
        return mNetworkStatus;
    }

    /**
     * @return 保存済みのトークン
     */
    public byte[] getToken() {
        return mAppShared.getTokenBytes();
    }

    /**
     * @brief バインド時は共通のバインダを返す。
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * @brief 通信部品を初期化し、接続状態の変化を受け取るレシーバを登録する。
     */
    @Override
    public void onCreate() {
        super.onCreate();

    		// Values set through setHttpClient or setNetworkStatus before onCreate are overwritten
    		// here.
    		this.mHttpClient = new DefaultHttpRequester();

    		this.mNetworkStatus = ConnectivityChecker.getInstance();

        this.connReceiver = new ConnectivityActionReceiver();
        IntentFilter connFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // From UPSIDE_DOWN_CAKE on, registerReceiver needs an explicit export flag; older versions
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Registered on the application context, so onDestroy unregisters from that same
            // context.
            getApplicationContext().registerReceiver(this.connReceiver, connFilter, Context.RECEIVER_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(this.connReceiver, connFilter);
        }

        Logger.log("");
    }

    /**
     * @brief サービスの終了時にNWの変更を受け取るためのBroadcastRecieverを削除する。
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

        // Clearing the field keeps a second onDestroy from unregistering again.
        if (this.connReceiver != null) {
            getApplicationContext().unregisterReceiver(this.connReceiver);
            this.connReceiver = null;
        }
    }

		/**
     * @brief 受け取ったインテントを接続状態のレシーバに渡す。
     */
    public void onReceive(Intent intent) {
        // Runs an intent through the same path as a system broadcast, with this service as
        // context.
        this.connReceiver.onReceive(this, intent);
    }

    /**
     * 設定値の消去
     * @return ActionResult
     */
    public boolean removeConfig(String key) {
        return mAppShared.removeKey(key);
    }

    /**
     * ゲーム向けトランザクションIDの消去
     * @return ActionResult
     */
    public boolean removeGameTransactionId() {
        return mAppShared.removeGameTransactionId();
    }

    /**
     * 通信処理の差し替え
     * @param httpClient 通信処理
     */
    public void setHttpClient(HttpRequester httpClient) {
    		// Takes effect from the next message processed, since processMessages reads the field
    		// per message.
    		this.mHttpClient = httpClient;
    }

    /**
     * ネットワーク状態取得の差し替え
     * @param status ネットワーク状態
     */
    public void setNetworkStatus(NetworkStatus status) {
    		this.mNetworkStatus = status;
    }

    public void setToken(String token) {
        mAppShared.setToken(token);
    }

    /**
     * @brief 接続時に送信処理を別スレッドで走らせるためのレシーバ
     *
     * onCreateでインスタンスを生成し、onDestroyで登録を解除する。
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the ConnectivityChecker singleton, not mNetworkStatus, so a status set through
            // setNetworkStatus does not gate this trigger; when not connected, nothing starts.
            if (ConnectivityChecker.getInstance().isConnected()) {
                new Thread(new Runnable() {
                    public void run() {
                        // Sends asynchronous messages left queued while offline; a synchronous
                        // message standing first still stops this pass, because this thread does
                        // not own it.
                        processMessages(true);
                    }
                }).start();
            }
        }
    }
}
