/*
 * Plays looping background music through one shared MediaPlayer and short sound effects through a
 * SoundPool, with every request arriving as a broadcast. The static helpers at the end build
 * intents with action SOUND_ACTION and an int "sound" extra, and the inner receiver dispatches on
 * that code. Background music is picked by matching the current page URL and a clock value against
 * time-windowed Bgm entries from stored SerializableSoundData; the default effect is picked from
 * the Se entries by time alone. PortalPrefs holds the shared state between calls: last URL,
 * current BGM name, on/off flags and the stored server time.
 */
package net.dalrivik.portal.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.Bgm;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.Se;
import net.dalrivik.portal.model.SerializableSoundData;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.ViewDtoStorage;

public class PortalAudioService extends Service implements MediaPlayer.OnCompletionListener{

	/**
	 * Only broadcasts with this action reach the receiver registered in onCreate.
	 */
	public static final String INTENT_SOUND_ACTION = "SOUND_ACTION";

	/**
	 * Action codes carried in the "sound" extra; the receiver compares against BGM, SE, STOP_BGM,
	 * SETTING_SOUND, STOP_AND_PLAY_BGM_FROM_PATH, UPDATE_SOUND_SETTING, SET_SERVER_TIME and
	 * COMPLETE_DOWNLOAD_FILE.
	 */
	public static final int BGM = 0;
	public static final int SE = 1;
	public static final int STOP_BGM = 2;
	public static final int TOGGLE_BGM = 3;
	public static final int SETTING_BGM = 4;
	public static final int SETTING_SE = 5;
	public static final int BGM_ON = 7;
	public static final int CHECK_BGM = 8;
	public static final int SETTING_SOUND = 10;
	public static final int STOP_AND_PLAY_BGM_FROM_PATH = 12;
	public static final int UPDATE_SOUND_SETTING = 13;
	public static final int SET_SERVER_TIME = 14;
	public static final int COMPLETE_DOWNLOAD_FILE = 15;
	public static final String SOUND = "sound";
	public static final String SOUND_FLAG = "sound_flag";
	public static final String TIME = "time";
	public static final String NAME = "name";
	public static final String DEFAULT = "default";
	public static final String SILENT = "silent";

	private String default_se_name;

	/**
	 * SoundPool ids, one per stream; slot DEFAULT_SE_SOUND_ID (0) is swapped by setDefaultSE and
	 * slot SE (1) is what "mixse" plays.
	 */
	private int[] soundID;
	/**
	 * onCreate reads indexes 0 to maxStreams-1, so this array must hold at least maxStreams
	 * resource ids.
	 */
	private int[] se_array = ApiUrls.seResourceIds;
	private int maxStreams = ApiUrls.maxSoundStreams;
	/**
	 * Static, so it is shared by every instance of the service; null means no BGM is loaded.
	 */
	private static MediaPlayer mediaPlayer;
	private SoundPool soundPool;
	private boolean bgmON = true;
	private boolean seON = true;
	private Timer mTimer = null;
	/**
	 * Created with the service, so timer callbacks posted here run on the main thread rather than
	 * the timer thread.
	 */
	private Handler mHandler = new Handler();
	private PortalPrefs mAppShared;
	public static final int DEFAULT_SE_SOUND_ID = 0;

	ChangeBgmReceiver receiver;
	IntentFilter intentFilter;
	/**
	 * Time of the last accepted playBGM call, used for its one-second guard.
	 */
	private long bgm_start_time = 0;

	/**
	 * Both arrays stay null until stored sound data is loaded, and the lookups then fall back to
	 * DEFAULT.
	 */
	private Bgm bgms[] = null;

	private Se ses[] = null;

	/**
	 * 他アプリ起動時に、このアプリを停止するかのチェック
	 * @return true:このアプリのプロセスがフォアグラウンドで動作中
	 */
	private boolean checkRunningAppProcess() {
		// True only when a process named after this package reports foreground importance.
		boolean ret_flag = false;

		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> lstProcs = am.getRunningAppProcesses();

		for(int i = 0; i<lstProcs.size(); i++){
			ActivityManager.RunningAppProcessInfo info = lstProcs.get(i);

			if(info.processName.equals(this.getPackageName())){

				if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){

					ret_flag = true;
					break;
				}
			}
		}

		return ret_flag;
	}


	/**
	 * When the stored data is marked complete, BGM and SE lookups use virtual_timestamp instead of
	 * the server clock.
	 */
	private boolean virtual_user_flag = false;
	private long virtual_timestamp = 0;

	private String sound_setting_update_at = "";
	/**
	 * The virtual flag and timestamp are refreshed on every load, even when the entry arrays are
	 * kept unchanged.
	 */
	private void loadSerializableSoundData(){
		Logger.log("");

		SerializableSoundData ssd = (SerializableSoundData)ViewDtoStorage.loadViewDto(this);
		if(ssd==null){
			return;
		}

		Logger.log("ssd != null");
		String now_sound_setting_update_at = ssd.getDirName();

		virtual_user_flag = ssd.isComplete();
		virtual_timestamp = ssd.getTimestamp();

		// A directory name equal to sound_setting_update_at keeps the current arrays.
		if(sound_setting_update_at!=null && sound_setting_update_at.equals(now_sound_setting_update_at)){
			Logger.log("no update:"+now_sound_setting_update_at);
			return;
		}

		bgms = null;
		bgms = ssd.getBgms();

		ses = null;
		ses = ssd.getSes();
	}

	private boolean checkSilentBGM(String bgm_url){
		if(bgm_url.indexOf("/item/figureGacha")!=-1 ||
				bgm_url.indexOf("/item/gacha")!=-1 ||
				bgm_url.indexOf("bgm=none")!=-1 ||
				bgm_url.indexOf("/figureComposite/compositeDirection")!=-1){
			return true;
		}else{
			return false;
		}
	}

	private String getBgmNameFromUrl(String url_string){

		Logger.log("url_string:"+url_string);

		// The URL is saved before any check, so resume and later actions reuse the latest page
		// even when it is silent.
		mAppShared.putString("portal_bgm_url", url_string);

		if(checkSilentBGM(url_string)==true){
			return SILENT;
		}

		if(bgms==null){
			Logger.log("bgms == null");
			return DEFAULT;
		}

		// Stored server time, replaced by the virtual timestamp for complete data.
		long server_time = getCurrentTime();

		Logger.log("server_time:"+server_time);

		if(virtual_user_flag){
			server_time = virtual_timestamp;
		}

		String sound_name = DEFAULT;
		try {
			URL url = new URL(url_string);
			Logger.log(url.getFile());

			String url_file = url.getFile();

			int count = bgms.length;
			Logger.log("count:"+count);

			for(int i=0;i<count;i++){
				if(bgms[i]!=null){
					String local_http_url = bgms[i].getPath();
					Logger.log(local_http_url);

					// The first entry whose path is a prefix and whose window holds the time wins,
					// so entry order decides overlaps.
					if(local_http_url!=null && url_file.startsWith(local_http_url)){


						// Both bounds are exclusive: with start 100 and end 200, time 150 matches
						// but 100 and 200 fall back to DEFAULT.
						if(bgms[i].getStartPosition()<server_time &&
								bgms[i].getEndPosition()>server_time){

							sound_name = bgms[i].getName();
							break;
						}
					}
				}
			}
		} catch (MalformedURLException e1) {
		}
		// A malformed URL also ends here with DEFAULT.
		return sound_name;
	}


	private long getCurrentTime(){
		// Returns the last server time stored by a broadcast, else the device clock; the stored
		// value does not advance between updates.
		return mAppShared.getLong("portal_server_time_for_sound", System.currentTimeMillis());
	}

	/**
	 * Same exclusive window rule as the BGM lookup, without URL matching; DEFAULT when nothing
	 * matches or no data is loaded.
	 */
	private String getSeName(){
		long currenttime = getCurrentTime();

		Logger.log("currentTime:"+currenttime);
		if(virtual_user_flag){
			Logger.log("virtual_user_flag");
			currenttime = virtual_timestamp;
		}
		String temp_name = DEFAULT;
		if(ses!=null){
			int count = ses.length;

			for(int i=0;i<count;i++){
				Logger.log("name:"+ses[i].getName()+",start:"+ses[i].getStartPosition()+",end:"+ses[i].getEndPosition());
				Logger.log("currenttime:"+currenttime);

				if(ses[i].getStartPosition()<currenttime &&
						ses[i].getEndPosition()>currenttime){

					temp_name = ses[i].getName();
					Logger.log("default_se_name:"+temp_name);
					break;
				}
			}
		}
		return temp_name;
	}


	@Override
	public void onCreate() {

		// Preferences must exist before the flags are read and before any lookup runs.
		mAppShared = new PortalPrefs(this);

		// Stream count and the number of preloaded effects both come from maxSoundStreams.
		soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);

		soundID = new int[maxStreams];

		//SEをSoundPoolに読み込む
		for(int i=0;i<maxStreams;i++){
			soundID[i] = soundPool.load(this, se_array[i], 1);
		}

		//サウンド設定
		bgmON = mAppShared.getBoolean("portal_bgm_flag",true);
		seON = mAppShared.getBoolean("portal_se_flag",true);

		// The override applies to this instance only; the stored flags are left as they were.
		if(AppFlags.audioDisabled)
		{
			bgmON = false;
			seON = false;
		}

		// From Android 13 the receiver is registered as not exported, so only broadcasts from this
		// app reach it.
		receiver = new ChangeBgmReceiver();
		intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_SOUND_ACTION);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter,Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Before Android 13 the receiver is kept to senders holding the app's own signature permission.
			registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onDestroy() {
		Logger.log("onDestroy");

		// IllegalStateException is swallowed so the receiver is still unregistered and the timer
		// still cancelled.
		try{
			if(mediaPlayer!=null){
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				// Nulling the static player lets a later instance start from a fresh MediaPlayer.
				mediaPlayer = null;
			}
			if(soundPool!=null){
				soundPool.release();
			}
		}catch(IllegalStateException e){

		}

		unregisterReceiver(receiver);

		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Reloading first lets the URL lookup below see current entries.
		loadSerializableSoundData();

		// A sticky restart delivers a null intent, which skips music but still sets the effect and
		// the timer.
		if(intent!=null){
			boolean resume = intent.getBooleanExtra("resume", false);

			String _url = ApiUrls.defaultBgmUrl;

			if(resume){
				// With "resume", the last saved page URL replaces the default BGM URL.
				_url = mAppShared.getString("portal_bgm_url", _url);
			}

			//BGM再生
			playBGM(this, getBgmNameFromUrl(_url));
		}
		//SEリソースを登録
		setDefaultSE();

		// Checks every second, starting after 5 s, whether the process is still in the foreground.
		// Once it is not, the check stops; on API 24 and below the service also stops itself. A
		// repeated start replaces the previous check.
		if(mTimer!=null){
			mTimer.cancel();
		}
		mTimer = new Timer(true);

		mTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						//他アプリ起動時に、このアプリを停止するかのチェック
						if(!checkRunningAppProcess()){

							if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.N){
								stopSelf();
							}

							if(mTimer!=null){
								mTimer.cancel();
								mTimer = null;
							}
						}
					}
				});
			}

		}, 5000, 1000);

		// START_STICKY lets the system recreate the service after it is killed, arriving with the
		// null intent handled above.
		return START_STICKY;
	}

	private void setDefaultSE(){

		// Reloads into slot 0 only when the chosen name differs from the one already loaded.
		String tmp_se_name = getSeName();
		Logger.log("tmp_se_name:"+tmp_se_name);

		if(default_se_name!=null && default_se_name.equals(tmp_se_name)){
			return;
		}

		// An effect downloaded to the app's private files under its name wins; otherwise the first
		// bundled effect is used and the name becomes DEFAULT.
		boolean isExists = getFileStreamPath(tmp_se_name).exists();
		Logger.log("isExists:"+isExists);
		if(isExists){
			default_se_name = tmp_se_name;
			soundID[DEFAULT_SE_SOUND_ID] = soundPool.load(getFileStreamPath(tmp_se_name).getPath(), 1);
		}else{
			soundID[DEFAULT_SE_SOUND_ID] = soundPool.load(this, se_array[0], 1);
			default_se_name = DEFAULT;
		}
		// The chosen name is saved so other parts of the app can read which effect is active.
		mAppShared.putString("portal_se_name", default_se_name);
	}

	private class ChangeBgmReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.log("Sound onReceive");

			//他アプリ起動時に、このアプリを停止するかのチェック
			if(!checkRunningAppProcess() && Build.VERSION.SDK_INT<=Build.VERSION_CODES.N){
				stopSelf();
				return;
			}

			try{
				Bundle bundle = intent.getExtras();

				// A missing "sound" extra reads as 0, which is BGM; with no name it then reaches
				// playBGM as null and is ignored.
				int soundAction = bundle.getInt("sound");
				String sound_name = bundle.getString(NAME);
				boolean soundFlag = bundle.getBoolean(SOUND_FLAG);
				// A missing TIME reads as 0, which the branches below treat as no new server time.
				long server_time = bundle.getLong(TIME);
				Logger.log(sound_name);
				Logger.log(""+soundAction);

				if(soundAction == BGM){
					Logger.log("BGM");
					playBGM(sound_name);
				}else if(soundAction == SE){
					playSE(sound_name);
				}else if(soundAction == STOP_BGM){
					Logger.log("stop");
					if(mediaPlayer!=null && mediaPlayer.isPlaying()){
						Logger.log("stop");
						mediaPlayer.stop();
					}
				}else if(soundAction == SETTING_SOUND){
					// One flag drives both music and effects; bgmON is set before playBGM so
					// switching off releases the player at once.
					bgmON = soundFlag;
					mAppShared.putBoolean("portal_bgm_flag", bgmON);
					String url_string = mAppShared.getString("portal_bgm_url", ApiUrls.defaultBgmUrl);
					String tmp_sound_name = getBgmNameFromUrl(url_string);
					Logger.log("bgmON:"+bgmON);
					playBGM(tmp_sound_name);

					seON = soundFlag;
					mAppShared.putBoolean("portal_se_flag", seON);
				}else if(soundAction == STOP_AND_PLAY_BGM_FROM_PATH){


					Logger.log("STOP_AND_PLAY_BGM_FROM_PATH");

					Logger.log("server_time:"+server_time);
					// Only positive times are stored, so a helper call with 0 keeps the previous
					// server time.
					if(server_time>0){
						mAppShared.putLong("portal_server_time_for_sound",server_time);//再取得
					}


					if(bgms == null){
						//サウンドリロード
						loadSerializableSoundData();
					}

					String tmp_sound_name = getBgmNameFromUrl(sound_name);
					Logger.log("tmp_sound_name:"+tmp_sound_name);

					// The effect is refreshed before the name comparison, so the early return
					// below cannot skip it.
					setDefaultSE();

					if(mediaPlayer !=null ){
						String c_bgm = mAppShared.getString("portal_bgm_name", DEFAULT);
						Logger.log("c_bgm:"+c_bgm);
						Logger.log("tmp_sound_name:"+tmp_sound_name);
						// The same name keeps the current track running even if it was stopped by
						// STOP_BGM.
						if(c_bgm.equals(tmp_sound_name)){
							//同じであれば再生止めない
							return;
						}else{
							if(mediaPlayer!=null){
								if(mediaPlayer.isPlaying()){
									mediaPlayer.stop();
								}
								mediaPlayer.release();
								mediaPlayer = null;
							}
						}
					}

					Logger.log("tmp_sound_name:"+tmp_sound_name);
					// The new track starts one second later on the main thread, by a BGM broadcast
					// that again passes playBGM's guard.
					final Timer timer = new Timer(true);
					timer.schedule(new TimerTask(){
						@Override
						public void run() {
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Logger.log("STOP_AND_PLAY_BGM_FROM_PATH_mTimer");
									playBGM(PortalAudioService.this, tmp_sound_name);
									timer.cancel();
								}
							});
						}

					}, 1000);

				}else if(soundAction == UPDATE_SOUND_SETTING){

					Logger.log("UPDATE_SOUND_SETTING");
					loadSerializableSoundData();


					String url_string = mAppShared.getString("portal_bgm_url", ApiUrls.defaultBgmUrl);
					// Reloaded entries are applied by replaying the saved URL through
					// STOP_AND_PLAY_BGM_FROM_PATH; time 0 keeps the stored server time.
					stopAndPlayBGMfromPath(PortalAudioService.this, url_string, 0);

					setDefaultSE();
				}else if(soundAction == SET_SERVER_TIME){

					Logger.log("SET_SERVER_TIME");
					if(server_time>0){
						mAppShared.putLong("portal_server_time_for_sound",server_time);//再取得
					}
				}else if(soundAction == COMPLETE_DOWNLOAD_FILE){

					Logger.log("COMPLETE_DOWNLOAD_FILE:"+sound_name);

					String url_string = mAppShared.getString("portal_bgm_url", ApiUrls.defaultBgmUrl);
					String tmp2_sound_name = getBgmNameFromUrl(url_string);

					Logger.log("COMPLETE_DOWNLOAD_FILE:tmp2_sound_name:"+tmp2_sound_name);

					// Playback restarts only when the downloaded file is the BGM for the current
					// page; otherwise the effect is re-picked in case the download was an effect.
					if(tmp2_sound_name.equals(sound_name)){
						Logger.log("COMPLETE_DOWNLOAD_FILE:tmp2_sound_name:same");
						stopAndPlayBGMfromPath(PortalAudioService.this, url_string, 0);
					}else{
						setDefaultSE();
					}
				}

			}catch(IllegalStateException e){
				Logger.error(e);
			}
		}

		private void playSE(String name){

			// A null name or effects switched off plays nothing.
			if(!seON||name==null){
				return;
			}

			// "mixse" plays the second preloaded effect; every other name plays the current
			// default in slot 0.
			if(name.equals("mixse")){
				soundPool.play(soundID[SE], 1f, 1f, 0, 0, 1f);

			}else{
				soundPool.play(soundID[DEFAULT_SE_SOUND_ID], 1f, 1f, 0, 0, 1f);
			}
		}

	}

	/**
	 * Synchronized so the guard and player swap run as one step per call.
	 */
	private synchronized void playBGM(String sound_name) {

		long current_sound_time = System.currentTimeMillis();

		Logger.log(sound_name);
		// Checked before the guard so a null name does not use up the one-second slot.
		if(sound_name==null){
			return;
		}

		// Calls within one second are dropped: with bgm_start_time 10000, a call at 10500 returns
		// and one at 11000 is accepted.
		if((bgm_start_time+1000)<=current_sound_time){
			bgm_start_time = current_sound_time;
		}else{
			Logger.log("連続再生防止");
			return;
		}

		// Music off releases the player without saving a name, so the next enabled call compares
		// with the previous name.
		if(!bgmON){
			Logger.log("!bgmON");
			//音出さない
			if(mediaPlayer !=null ){
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			return;
		}

		if(sound_name.equals(SILENT)){
			//音出さない
			if(mediaPlayer !=null ){
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			// SILENT is saved as the current name, so a later call for SILENT again stays quiet.
			mAppShared.putString("portal_bgm_name", sound_name);
			return;
		}

		Logger.log("Sound start");
		if(mediaPlayer ==null){
			Logger.log("mediaPlayer == null");
			setMediaPlayer(sound_name);
			mAppShared.putString("portal_bgm_name", sound_name);

			mediaPlayer.start();
		}else{
			Logger.log("mediaPlayer != null");
			String c_bgm = mAppShared.getString("portal_bgm_name", DEFAULT);
			// A matching name that is stopped falls through and is recreated, restarting the track
			// from the beginning.
			if(c_bgm.equals(sound_name)){
				//同じであれば再生止めない
				if(mediaPlayer!=null && mediaPlayer.isPlaying()){
					return;
				}
			}

			// The old player is released before its static reference is replaced.
			mediaPlayer.release();
			setMediaPlayer(sound_name);
			mAppShared.putString("portal_bgm_name", sound_name);
			mediaPlayer.start();
		}
	}

	/**
	 * Loads a downloaded file from private storage by name, else the bundled resource mapped to
	 * that name, else the "default" entry.
	 */
	private void setMediaPlayer(String soundname){
		
		Logger.log(""+soundname);
		mediaPlayer = new MediaPlayer();
		
		boolean is_exist = getFileStreamPath(soundname).exists();

		try{

			if(is_exist){
				Logger.log("exists:"+soundname);
				mediaPlayer.setDataSource(openFileInput(soundname).getFD());
				mediaPlayer.prepare();
			}else{
				Logger.log("not exists"+soundname);
				Map<String, Integer> soundResources = ApiUrls.soundResources;
				Integer resId = soundResources.get(soundname);
				if(resId==null){
					resId = soundResources.get("default");
				}
				mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(this, resId);
			}

			mediaPlayer.setOnCompletionListener(this);
			// Looping keeps the track playing until it is stopped or replaced.
			mediaPlayer.setLooping(true);
		}catch(IOException e){
			Logger.log(""+e);
			Logger.error(e);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		Logger.log("onCompletion");

	}


	/**
	 * Each static helper below sends a broadcast carrying an action code in "sound"; none touch
	 * the player directly.
	 */
	public static void playBGM(Context context, String sound){

		Intent intent = new Intent();
		intent.putExtra("sound", BGM);
		intent.putExtra(NAME, sound);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}
	public static void playSE(Context context, String sound){

		Intent intent = new Intent();
		intent.putExtra("sound", SE);
		intent.putExtra(NAME, sound);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	/**
	 * Stops without releasing, so a later BGM request with the same name restarts that track.
	 */
	public static void bgmOFF(Context context){
		Intent intent = new Intent();

		intent.putExtra("sound", STOP_BGM);
		intent.putExtra(NAME, DEFAULT);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	public static void bgmON(Context context){
		Intent intent = new Intent();

		intent.putExtra("sound", BGM_ON);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	public static void settingBGM(Context context, boolean flag){
		Intent intent = new Intent();

		intent.putExtra("sound", SETTING_BGM);
		intent.putExtra(SOUND_FLAG, flag);

		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	public static void settingSE(Context context, boolean flag){
		Intent intent = new Intent();

		intent.putExtra("sound", SETTING_SE);
		intent.putExtra(SOUND_FLAG, flag);

		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	/**
	 * The single flag sets both music and effects in the receiver.
	 */
	public static void settingSOUND(Context context, boolean flag){
		Intent intent = new Intent();

		intent.putExtra("sound", SETTING_SOUND);
		intent.putExtra(SOUND_FLAG, flag);

		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	/**
	 *
	 * @param context
	 * @param path BGM url
	 */
	public static void stopAndPlayBGMfromPath(Context context, String path, long server_time){
		Logger.log("path:"+path);
		Intent intent = new Intent();

		intent.putExtra("sound", STOP_AND_PLAY_BGM_FROM_PATH);
		intent.putExtra(NAME, path);
		intent.putExtra(TIME, server_time);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	public static void updataSoundSetting(Context context){
		Intent intent = new Intent();

		intent.putExtra("sound", UPDATE_SOUND_SETTING);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	/**
	 * サーバー時間を更新
	 * @param context
	 * @param servertime
	 */
	public static void setServerTime(Context context, long servertime){
		Intent intent = new Intent();

		intent.putExtra("sound", SET_SERVER_TIME);
		intent.putExtra(TIME, servertime);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

	/**
	 * path is compared with a BGM name from the URL lookup, so it must be the file name under
	 * which the sound was stored.
	 */
	public static void completeDownloadFile(Context context, String path){
		Intent intent = new Intent();

		intent.putExtra("sound", COMPLETE_DOWNLOAD_FILE);
		intent.putExtra(NAME, path);
		intent.setAction(INTENT_SOUND_ACTION);

		context.sendBroadcast(intent);
	}

}
