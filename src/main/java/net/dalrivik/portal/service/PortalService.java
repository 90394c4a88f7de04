/*
 * Bound service that sends byte messages to a fixed API URL and reads and writes shared values for
 * its clients through a binder. Messages wait in a queue ordered by seqId. send() adds a sync
 * message and keeps running foreground passes until its own message yields a response.
 * sendAndCallback() adds an async message and starts a background pass, which hands results to the
 * client's callback. While online a pass posts each message in order and maps the HTTP outcome to
 * OK, MAINTENANCE on 503 or NG; while offline sync messages get DISCONNECT and async ones stay
 * queued. A connectivity receiver, registered in onCreate and unregistered in onDestroy, starts
 * another background pass when the network returns.
 */
package net.dalrivik.portal.service;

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

public class PortalService extends Service {
	
	/**
	 * onCreate installs a DefaultHttpRequester here. setHttpClient can replace it, and the change
	 * takes effect from the next message a pass picks up.
	 */
	private HttpRequester mHttpClient;

	/**
	 * processMessages checks this once per message. onCreate sets the ConnectivityChecker
	 * singleton and setNetworkStatus can swap it, but the receiver below still asks the singleton
	 * directly.
	 */
	private NetworkStatus mNetworkStatus;
	
	/**
	 * アプリ共通の値を保持しておくためのオブジェクト
	 */
	private PortalPrefs mAppShared = new PortalPrefs(this);
	
	/**
	 * 接続状態の変化を受け取るレシーバー。
	 */
	private ConnectivityActionReceiver connReceiver = null;
	
	/**
	 * メッセージの送信キューです。
	 * seqIdの順に並びます。
	 */
	private SortedSet<Message> mMessages = Collections.synchronizedSortedSet(new TreeSet<Message>(new Comparator<Message>() {
		@Override
		public int compare(Message object1, Message object2) {
			// Messages are ordered by seqId difference, so two messages whose seqIds compare equal
			// count as one element and the TreeSet ignores the second add.
			return (int) (object1.getSeqId() - object2.getSeqId());
		}
	}));

    /**
     * onBind hands this binder to clients. send blocks the thread that made the binder call until
     * a pass returns its message's response, and the shared-value methods read and write straight
     * through mAppShared.
     */
    private final IPortalService.Stub mBinder = new IPortalService.Stub() {

    	/**
    	 * {@inheritDoc}
    	 * <br>
    	 * 保存されているtokenのbyte列を返します。
    	 */
    	@Override
		public byte[] getToken() throws RemoteException {
        	return mAppShared.getTokenBytes();
		}
        
        /**
         * {@inheritDoc}
	         * <br>
	         * 送信キューを処理して送信します。
	         */
		@Override
		public IResponse send(byte[] message) {
			return PortalService.this.send(message);
		}
		
		/**
		 * {@inheritDoc}
		 * 
		 * <br>
		 * 送信キューを処理して送信します。
		 */
		@Override
		public void sendAndCallback(byte[] message, ICallbackClient client) throws RemoteException {
			PortalService.this.sendAndCallback(message, client);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void resetMessages() {
			PortalService.this.resetMessages();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean getSharedBoolean(String key, boolean def) {
			return mAppShared.getBoolean(key, def);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int getSharedInt(String key, int def) {
			return mAppShared.getInt(key, def);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long getSharedLong(String key, long def) {
			return mAppShared.getLong(key, def);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getSharedString(String key, String def) {
			return mAppShared.getString(key, def);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean setSharedBoolean(String key, boolean value) {
			return mAppShared.putBoolean(key, value);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean setSharedInt(String key, int value) {
			return mAppShared.putInt(key, value);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean setSharedLong(String key, long value) {
			// boot_timeを登録したら、信頼フラグを立てる
			if(key.equals("boot_time")) {
				// The flag is written before the value, and the method's result reflects only the
				// putLong that follows.
				mAppShared.putBoolean("boot_time_trust_flag", true);
			}
			return mAppShared.putLong(key, value);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean setSharedString(String key, String value) {
			return mAppShared.putString(key, value);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getGameTransactionId(String sign) throws RemoteException {
			return mAppShared.getGameTransactionId(sign);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean setGameTransactionId(String sign) throws RemoteException {
			return mAppShared.putGameTransactionId(sign);
		}
	};

	/**
	 * Messageの処理を行います。
	 * 非同期・同期のSTATUSに合わせて処理を行います。
	 * 
	 * @param fromBackground バックグラウンドのスレッドから呼ばれたかどうかのフラグです。
	 * 未接続時にtrueなら非同期メッセージを残したまま処理を終えます。
	 * @return 同期メッセージの処理結果。なければnull。
	 */
	private IResponse processMessages(boolean fromBackground) {
		// This locks the synchronized wrapper itself, which is the lock its add and remove also
		// use, so enqueues from other threads wait while this pass posts over the network.
		synchronized (mMessages) {
			Iterator<Message> ite = mMessages.iterator();	// 未処理メッセージの処理
			while (ite.hasNext()) {
				Message message = ite.next();
				// A background pass runs on a new thread that never created a sync message, so it
				// stops at the first sync message it meets; a foreground pass stops only at
				// another caller's message, which that caller's own send loop will handle.
				if (message.isSync()) {
					if (message.getCreateThread() != Thread.currentThread()) {
						//→ 別のスレッドで同期メッセージが送信されているので保留
						//呼び出しスレッドとメッセージのスレッドが一致していなければ通信処理は行わない
						return null;
					}
				}

				Response response = null;
				byte[] result = null;
				if (mNetworkStatus.isConnected()) {
					// The client is copied once so that the post and the status-code query below
					// use the same instance even if setHttpClient runs meanwhile.
					HttpRequester client = mHttpClient;
					result = client.post(message.getSendTo(), message.getData(), UserAgentProvider.getInstance().buildUserAgent());
					// A null body counts as failure, and the last status code separates
					// maintenance from other errors: 503 gives status 7, while 500 gives STATUS_NG
					// (2).
					if (result != null) {
						response = new Response(Response.STATUS_OK, result);
					}
					else {
						//503受信
						if (client.getLastStatusCode() == 503) {
							response = new Response(Response.STATUS_MAINTENANCE, null);
						}
						else {
							response = new Response(Response.STATUS_NG, null);
						}
					}
				} else {
					//→ 通信処理を行わない場合
					if (!message.isSync()) {
						//→ 非同期メッセージ
						if (fromBackground) {
							// A background pass that is offline stops at the first async message,
							// leaving it and every later message queued for the receiver's next
							// pass.
							return null;
						} else {
							// A foreground pass while offline leaves async messages queued for the
							// next connectivity broadcast and goes on to its own sync message.
							continue;		//次の送信オブジェクトへ
						}
					}
					//→ 同期ならデータがnullでもレスポンス作って返す
					response = new Response(Response.STATUS_DISCONNECT, null);
				}
				
				// A message is removed only after it has a response, so an async message skipped
				// while offline stays queued; removing through the iterator keeps the iteration
				// valid.
				ite.remove();

				if (message.isSync()) {
					//→ 同期処理の場合は結果を返す
					return response;
				} else {
					//→ 非同期処理の場合は結果を返さずにコールバックを使って返す。
					try {
						// An async message without a client is sent and then dropped. A
						// RemoteException from a client that has gone is swallowed so the pass can
						// move on.
						if (message.getClient() != null) {
							message.getClient().returnOnSend(response);
						}
					} catch (RemoteException e) {
						//リモートに接続できなくなっている可能性があります。
					}
				}
			}
		}
		// Reached when the queue runs out. Background passes return null on every path, and send
		// simply loops again on this null.
		return null;
	}

	/**
	 * 送信キューを空にします。
	 * Sync messages stay: a send() is waiting for each of them.
	 */
	private void resetMessages() {
		// This takes the same lock as a pass, so it waits for any pass in progress to finish
		// before clearing.
		synchronized (mMessages) {
			Iterator<Message> ite = mMessages.iterator();
			while (ite.hasNext()) {
				if (!ite.next().isSync())
					ite.remove();
			}
		}
	}

	/**
	 * Messageオブジェクトを同期メッセージとして生成し、
	 * 送信キューの処理を（同期で）行います。
	 * 
	 * @param message 送信するデータをbyte列に指定します。
	 * @return Serviceの処理結果を返します。
	 */
	private IResponse send(byte[] message) {
		IResponse response = null;
		try {
			// The message is queued without a callback client; the sync flag makes processMessages
			// return its response instead of calling back.
			mMessages.add(new Message(message, ApiUrls.SERVICE_API_URL, null, true));
		} catch (InvalidMessageFormatException e) {
			// A message the Message constructor rejects is never queued, and the caller gets
			// status 3 immediately.
			return new Response(Response.STATUS_INVALID_MESSAGE_FORMAT, null);
		}
		// While online, each foreground pass also sends the async messages ahead of this one. The
		// loop repeats without pausing until a pass reaches this thread's message; offline, that
		// message gets STATUS_DISCONNECT.
		while (response == null) {
			response = processMessages(false);
		}
		return response;
	}

	/**
	 * This is the counterpart of send: its result, including a format error, reaches the client
	 * through returnOnSend rather than as a return value.
	 */
	private void sendAndCallback(byte[] message, ICallbackClient client) throws RemoteException {
		try {
			mMessages.add(new Message(message, ApiUrls.SERVICE_API_URL, client, false));
		} catch (InvalidMessageFormatException e) {
			client.returnOnSend(new Response(Response.STATUS_INVALID_MESSAGE_FORMAT, null));
			return;
		}
		// Each call starts a new thread for a single background pass. While offline that pass
		// leaves the queue untouched, and the connectivity receiver sends later.
		new Thread(new Runnable() {
			@Override
			public void run() {
				processMessages(true);
			}
		}).start();
	}
	
	/**
	 * http通信用のオブジェクトを返します。
	 * @return HttpRequesterオブジェクトを返します。
	 */
	public HttpRequester getHttpClient() {
		return mHttpClient;
	}

	/**
	 * メッセージを返します。
	 * @return 送信キューを返します。
	 */
	public Set<Message> getMessages() {
		// Returns the live synchronized queue, not a copy, so code that iterates it must hold its
		// lock the way processMessages does.
		return mMessages;
	}

	/**
	 * ネットワークステータスを返します。
	 * @return NetworkStatusオブジェクトを返します。
	 */
	public NetworkStatus getNetworkStatus() {
		return mNetworkStatus;
	}

	/**
	 * tokenを取得します。
	 * @return tokenのbyte列を返します。
	 */
	public byte[] getToken() {
		return mAppShared.getTokenBytes();
	}

	/** {@inheritDoc} */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

    /** {@inheritDoc} */
    @Override
    public void onCreate() {
        super.onCreate();
        mHttpClient = new DefaultHttpRequester();
        mNetworkStatus = ConnectivityChecker.getInstance();
        // 接続制御。
        connReceiver = new ConnectivityActionReceiver();
        // On Android 14 and later a context-registered receiver is given an explicit exported
        // flag; earlier releases use the two-argument form.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android14
			getApplicationContext().registerReceiver(connReceiver,
				intentFilter, Context.RECEIVER_EXPORTED);
		}
		else {
			getApplicationContext().registerReceiver(connReceiver, intentFilter);
		}
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the application context the receiver was registered on; clearing the
        // field stops a second onDestroy from unregistering twice.
        if (connReceiver != null) {
        	getApplicationContext().unregisterReceiver(connReceiver);
        	connReceiver = null;
        }
    }

    /**
     * ブロードキャストを受け取ったときの処理です。<br>
     * ネットワークの接続ステータスのチェックを行います。<br>
     * ネットワークに接続している場合は送信キューを再送信します。<br>
     * @param intent 受け取ったIntentが渡されます。<br>
     */
	public void onReceive(Intent intent) {
		// Works only between onCreate and onDestroy, the only span in which connReceiver is set,
		// and passes the service as the context.
		connReceiver.onReceive(this, intent);
	}

	/**
	 * 設定の削除処理です。
	 * 
	 * @param sign 削除する設定のキーを渡します。
	 * 
	 * @return 削除の結果を返します。
	 */
	public boolean removeConfig(String sign) {
		return mAppShared.removeKey(sign);
	}

	/**
	 * TransactionIDの削除処理です。
	 * 
	 * @return 削除の結果を返します。
	 */
	public boolean removeGameTransactionId() {
		return mAppShared.removeGameTransactionId();
	}

	/**
	 * http通信用のオブジェクトを渡します。
	 * <br>
	 * @param httpClient HttpRequesterを渡します。
	 */
	public void setHttpClient(HttpRequester httpClient) {
		mHttpClient = httpClient;
	}

	/**
	 * ネットワークステータスを渡します。
	 * <br>
	 * @param status NetworkStatusオブジェクトを渡します。
	 */
	public void setNetworkStatus(NetworkStatus status) {
		mNetworkStatus = status;
	}

	/**
	 * tokenを設定します。<br>
	 * 
	 * @param token tokenの文字列を渡します。
	 */
	public void setToken(String token) {
		mAppShared.setToken(token);
	}
	
	private class ConnectivityActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Starts a background pass only when the singleton reports a connection; that pass
			// resends queued async messages and stops at any sync message.
			if (ConnectivityChecker.getInstance().isConnected()) {
				// 接続が確立できた通知が来たので未送信分を送信してしまう
				new Thread(new Runnable() {
					@Override
					public void run() {
						processMessages(true);
					}
				}).start();
			}
		}
	}
}
