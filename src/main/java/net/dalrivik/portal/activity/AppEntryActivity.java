/*
 * Entry screen that checks the launching intent's app id, package name, transaction id and result
 * code, then picks one of three paths from the result code. A code other than 0 or 1 shows the
 * mismatch screen, and 1 resumes a download in the target package. A code of 0 first moves legacy
 * external folders into the new base path on an AsyncTask, handles missing document storage,
 * fetches extra data on a worker thread and may normalize old data folder names before starting
 * the download. Later results flow through onActivityResult across the ad, friend-select and
 * item-select screens to finishAppEntry. The static fields hold the current request and are set in
 * onInputValidateComplete before anything else reads them.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.ResourceDb;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.AesCipher;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;

import androidx.documentfile.provider.DocumentFile;

public class AppEntryActivity extends BasePortalActivity
{
	/**
	 * Extra keys paired with the launching intent in getInput for the base class's input
	 * validation.
	 */
	private static final String[] inputKeys = {
		"app_id", "package_name", "game_transaction_id", "result_code",
	};

	/**
	 * Static, so a later instance of this activity overwrites the values that an earlier one's
	 * callbacks read.
	 */
	static int mAppId;
	static String mGtid;
	static String mPackageName;
	/**
	 * True on the fresh-start path (result code 0) and false on the resume path (1); passed to
	 * AppLauncher.launchAppAndRecord in finishAppEntry.
	 */
	static boolean mInitFlag;
	int mErrorCode;
	
	private ExtraDataManager appDataStore;
	/**
	 * Set by the worker thread in onPostExecute; renameExistFolder falls back to it when the store
	 * has no item for mAppId.
	 */
	private ExtraDataFile extraData;

	int mResultCode;
	int mRequestCode;

	private static final String URL_API29 = ApiUrls.baseUrl + "/gameapp/hasDownloaderApp";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		cancelPermissionFlag = false;
		
		super.onCreate(savedInstanceState);
		appDataStore = new ExtraDataManager(getApplicationContext());
	}

	boolean cancelPermissionFlag;

	@Override
	@TargetApi(9)
	protected void onInputValidateComplete(int result)
	{
		// On failed validation nothing is read from the intent and no screen is started.
		if (result != RESULT_OK)
			return;
		
		Intent intent = getIntent();
		mGtid = intent.getStringExtra("game_transaction_id");
		mPackageName = intent.getStringExtra("package_name");
		// A missing app_id becomes -1 and is still passed on to later screens and URLs.
		mAppId = intent.getIntExtra("app_id",-1);

		mResultCode = intent.getIntExtra("result_code",0);
		Logger.info("result:=" + mResultCode);
		
		// Result code 0 runs the fresh-start path, 1 resumes the download, and any other value
		// goes to the mismatch screen.
		if(0 != mResultCode)
		{
			if( 1 != mResultCode)
			{
				Intent appIntent = new Intent(this,AppUnmatchActivity.class);
				appIntent.putExtra("app_id", mAppId);
				appIntent.putExtra("package_name",mPackageName);
				startActivity(appIntent);
				// finishAppEntry with RESULT_CANCELED only sets the result and finishes, because
				// neither the OK nor the 32 branch applies.
				finishAppEntry(RESULT_CANCELED);
				return;
			}
			else
			{
				mInitFlag = false;
				// run() is called directly, so resumeDownload executes synchronously on this
				// thread.
				new Runnable(){
					public void run(){resumeDownload();}
				} .run();
				return;
			}
		}
		else
		{
			// The last step of every branch that continues the fresh-start path: it clears
			// item_flag, marks the launch as initial and starts the download with request code 2.
			final Runnable onDone = new Runnable()
			{
				@Override
				public void run()
				{
					new PortalPrefs(getApplicationContext()).putBoolean("item_flag",false);
					mInitFlag = true;
					startDownload();
				}
			};
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setMessage("ファイルデータ移動中...");
			progress.setCancelable(false);
			final File externalRootDir = new File(ExtraDataManager.getExternalBasePath());
			final File newDir = new File(ExtraDataManager.getBasePath());
			final File portalDir = new File(externalRootDir, "portal");
			// The last six characters of the package name give the legacy per-app folder, so
			// "x.y.game01" maps to "game01"; a name shorter than six characters makes substring
			// throw.
			final String subStrPackageName = mPackageName.substring(mPackageName.length()-6);
			final File appDir = new File(externalRootDir,subStrPackageName);
			
			if (!newDir.exists())
			{
				newDir.mkdirs();
			}
			
			// Stops before moving anything when the legacy app folder is larger than the free
			// space at the new base path, so a 500 MB folder with 300 MB free ends at this dialog.
			if (appDir.exists() && (FileHelper.getDirectorySize(appDir) > newDir.getFreeSpace()))
			{
				DialogUtil.createDialog(this,getString(R.string.system_error),"端末の空き容量が不足しているためアプリを起動できません。アプリの追加データを削除するか、別のデータを削除して保存領域を確保してください。",
						"OK",new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
				}).show();
				
				return;
			}
			
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected void onPreExecute()
				{
					// The spinner is shown only when there is something to move.
					if (portalDir.exists()||appDir.exists())
					{
						progress.show();
					}
				}
				
				@Override
				protected Void doInBackground(Void... params)
				{
					// A failed move is only logged, and the flow continues as if the folder had
					// been moved.
					if (portalDir.exists())
					{
						try
						{
							FileHelper.moveFile(portalDir, new File(newDir, "portal"));
						}
						catch (IOException e)
						{
							Logger.error(e);
						}
					}
					
					if (appDir.exists())
					{
						try
						{
							FileHelper.moveFile(appDir, new File(newDir,subStrPackageName));
						}
						catch (IOException e)
						{
							Logger.error(e);
						}
					}
					return null;
				}
				
				protected void onPostExecute(Void result)
				{
					if (progress.isShowing())
					{
						progress.dismiss();
					}
					
					// This local shadows the appDataStore field.
					final ExtraDataManager appDataStore = new ExtraDataManager(AppEntryActivity.this);
					ExtraDataFile extraDataFile = appDataStore.getItem(String.valueOf(mAppId));
					// Storage type 2 is the document-tree storage also built by
					// readMetaDataOnExternalStrageEx. A null root document means that tree cannot
					// be reached, so the user's only option is to delete the records and continue.
					if ((extraDataFile!=null)&&(extraDataFile.getStorageType()==2)&&(extraDataFile.getRootDocument()==null))
					{
						final Dialog noSdErrorDialog = new Dialog(AppEntryActivity.this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
						noSdErrorDialog.setContentView(R.layout.activity_web_sd_message);
						noSdErrorDialog.findViewById(R.id.no_sd_delete_button).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// onDone still runs when deletion throws, so the download starts
								// either way.
								noSdErrorDialog.dismiss();
								try
								{
									new ResourceDb(AppEntryActivity.this).deleteByAppId(String.valueOf(mAppId));
									appDataStore.deleteItem(String.valueOf(mAppId));
								}
								catch (IOException e)
								{
									Logger.error(e);
								}
								onDone.run();
							}
						});
						noSdErrorDialog.show();
						return;
					}
					
					// Holder that carries the union check result out of the worker thread.
					final DialogUtil.Flag isContentUnion = new DialogUtil.Flag();
					Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							isContentUnion.set(ExtraDataManager.isUnion(mAppId));
							DownloadService downloadService = WebActivity.getDownloadService();
							String appId = String.valueOf(mAppId);
							try
							{
								// Looks up the URL of resource index 0 and downloads the extra
								// data from it; any failure is logged and leaves extraData
								// unchanged.
								String dataUrl = downloadService.getResourcesUrl(appId,0).getString("url");
								extraData = downloadService.downloadExtraData(appId,dataUrl,0,false,false,null);
							} catch (Exception e)
							{
								Logger.error(e);
							}
						}
					});
					// join blocks until the worker finishes, so isContentUnion and extraData are
					// set before they are read below.
					t.start();
					
					try
					{
						t.join();
					} catch (Exception e)
					{
						Logger.error(e);
					}
					
					if (isContentUnion.get())
					{
						// Union content asks for confirmation only when dialogs are enabled and
						// the stored key is not "data"; otherwise it renames silently, and Cancel
						// finishes without starting a download.
						if ((DialogUtil.isDialogEnabled(AppEntryActivity.this)&&getNeedRename()))
						{
							int contentId = AppFlags.isGooglePlay?R.string.content_union_cantinue_dialog_jp:R.string.content_union_cantinue_dialog_en;
							DialogUtil.createConfirmDialog(AppEntryActivity.this,R.string.system_error, contentId, R.string.dialog_text_Ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									renameExistFolder();
									onDone.run();
								}
							}, R.string.dialog_text_Cancel, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							}).show();
							return;
						}
						else
						{
							renameExistFolder();
						}
					}
					onDone.run();
				}
			}.execute();
		}
	}
	
	/**
	 * Returns true only when a stored item exists and its key differs from "data", so a key of
	 * "data_v1" gives true and a missing item gives false.
	 */
	private boolean getNeedRename() {
		ExtraDataFile oldDataFile = new ExtraDataManager(this).getItem(String.valueOf(mAppId));
		if (oldDataFile == null)
			return false;
		if (!oldDataFile.getKey().equals("data")) {
			return true;
		} else {
			return false;
		}
		
	}
	

	/**
	 * Renames the stored main folder to "data", or deletes it when "data" already exists, then
	 * rewrites the meta with key "data" and updates the database. It then copies the iv and index
	 * files between plain and _gp names so that the variant for the current build exists.
	 */
	private void renameExistFolder() {
		Logger.info("■□■□ Start Rename");
		ExtraDataManager appDataStore = new ExtraDataManager(this);
		ExtraDataFile oldDataFile = appDataStore.getItem(String.valueOf(mAppId));
		if (oldDataFile == null) {
			// With neither a stored item nor a downloaded one there is nothing to rename.
			if (extraData == null)
				return;
			else
				oldDataFile = extraData;
				
		}
		String key = oldDataFile.getKey();
		DocumentFile rootDocument = oldDataFile.getRootDocument();
		if (!key.equals("data")) {
			DocumentFile oldMainDataFile = oldDataFile.getDocumentFile();
			if (oldMainDataFile.exists()) {
				DocumentFile dataDocument = rootDocument.findFile("data");
				// When "data" already exists, the old folder's contents are discarded rather than
				// merged, and only the name of its first entry is recorded.
				if((dataDocument!=null)&&dataDocument.exists()){
					DocumentFile[] contents = oldMainDataFile.listFiles();
					if (contents.length > 0) {
						DialogUtil.record("file", contents[0].getName());
					}
					for(DocumentFile content:contents) {
						content.delete();
					}
					oldMainDataFile.delete();
				}
				else {
					oldMainDataFile.renameTo("data");
				}
				
				// Runs after either branch, so the meta and the database now point at the "data"
				// folder.
				appDataStore.writeMetaAndSetDone(oldDataFile, "data");
				setMetaDataToDatabase(oldDataFile);
			}
		}
		DocumentFile oldIndex = rootDocument.findFile("index.txt");
		DocumentFile oldIndexGp = rootDocument.findFile("index_gp.txt");
		DocumentFile oldIv = rootDocument.findFile("iv");
		DocumentFile oldIvGp = rootDocument.findFile("iv_gp");
		
		// Non-Google Play builds need iv and index.txt, so these are copied from the _gp files
		// only when missing; Google Play builds copy the other way. The database is updated only
		// after an index copy.
		if (!AppFlags.isGooglePlay) {
			if ((oldIvGp != null)&&(oldIvGp.exists())) {
				if ((oldIv == null)||!oldIv.exists()){
					FileHelper.copyTree(oldIvGp, rootDocument.createFile("application/x-iv", "iv"));
				}
			}
			if ((oldIndexGp!=null)&&oldIndexGp.exists()) {
				if ((oldIndex==null)||!oldIndex.exists()) {
					FileHelper.copyTree(oldIndexGp, rootDocument.createFile("application/x-unknown", "index.txt"));
					setMetaDataToDatabase(oldDataFile);
				}
			}
		} else {
			if ((oldIv!=null)&&oldIv.exists()) {
				if ((oldIvGp==null)||!oldIvGp.exists()) {
					FileHelper.copyTree(oldIv, rootDocument.createFile("aplication/x-iv", "iv_gp"));
				}
			}
			if ((oldIndex!=null)&&oldIndex.exists()) {
				if ((oldIndexGp==null)||!oldIndexGp.exists()) {
					FileHelper.copyTree(oldIndex, rootDocument.createFile("application/x-unknown", "index_gp.txt"));
					setMetaDataToDatabase(oldDataFile);
				}
			}		
		}
		Logger.info("■□■□ End Rename");
	}
	
	/**
	 * Runs the database write on a new thread and joins it, so the caller blocks until the write
	 * ends. Storage type 2 is passed as the boolean argument.
	 */
	private void setMetaDataToDatabase(final ExtraDataFile dataFile) {
		
		final Thread t = new Thread (new Runnable() {
			
			@Override
			public void run() {
				DownloadService ds = WebActivity.getDownloadService();
				ds.setMetaDataToDatabase(dataFile.getId(),dataFile.getFileName(),dataFile.getStorageType()==2,dataFile.getUri());
			}
		});
		
		t.start();
		try {
			t.join();
		} catch (Exception e) {
			Logger.error(e);
		}
		
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Intent intent = new Intent();
		// Request codes are 2 for the download activity, 3 for the ad screen, 7 for item select, 9
		// for a resumed download and 12 for friend select.
		switch (requestCode)
		{
			case 2:
				// -2 finishes without setting a result. RESULT_OK leads to the ad screen.
				if( resultCode == -2 )
				{
					finish();
					return;
				}
				else
				{
					if(resultCode==RESULT_OK)
					{
						intent.setClass(this, AdActivity.class);
						startActivityForResult(intent,3);
						return;
					}
					finishAppEntry(resultCode);
				}
				break;
			// RESULT_OK, or RESULT_CANCELED with tutorial_flag set, ends here. Any other result
			// falls through to the case 3 logic and reopens the next screen.
			case 7:
				if( resultCode == RESULT_OK )
				{
					finishAppEntry(resultCode);
					return;
				}
				else
				{
					boolean tutorialFlag = new PortalPrefs(getApplicationContext()).getBoolean("tutorial_flag", false);
					if( tutorialFlag && resultCode == RESULT_CANCELED )
					{
						finishAppEntry(resultCode);
						return;
					}
				}
				// otherwise continue as after the ad screen
			case 3:
				// 広告表示
				boolean trialWillBeFinished = new PortalPrefs(getApplicationContext()).getBoolean("trial_flag", false);
				boolean tutorialWillBeFinished = new PortalPrefs(getApplicationContext()).getBoolean("tutorial_flag",false);
				
				// trial_flag set ends with the received code. Otherwise tutorial_flag picks item
				// select (7) or friend select (12), and both forward the transaction id.
				if(trialWillBeFinished)
				{
					finishAppEntry(resultCode);
				}
				else
				{
					if (tutorialWillBeFinished)
					{
						intent.setClass(this, StartingSelectItemActivity.class);
						intent.putExtra("game_transaction_id",mGtid);
						startActivityForResult(intent, 7);
					}
					else
					{
						intent.setClass(this, SelectFriendActivity.class);
						intent.putExtra("game_transaction_id",mGtid);
						startActivityForResult(intent,12);
					}
				}
				break;
			case 9:
				// A resumed download's result goes straight to finishAppEntry.
				finishAppEntry(resultCode);
				break;
			case 12:
				// From friend select only RESULT_OK continues to item select; any other result
				// finishes without setting a result.
				if (resultCode == RESULT_OK)
				{
					intent.setClass(this, StartingSelectItemActivity.class);
					intent.putExtra("game_transaction_id", mGtid);
					startActivityForResult(intent, 7);
					break;
				}
				finish();
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	public void finishAppEntry(int resultCode)
	{
		// RESULT_OK needs a transaction id. Without one it shows an alert that opens the error
		// page and returns without setResult or finish.
		if( resultCode == RESULT_OK )
		{
			if( (mGtid == null) || (mGtid.length() == 0) )
			{
				DialogUtil.showAlertDialog(this, R.string.system_error, R.string.api_failure, R.string.dialog_text_Ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The error page gets the app id as machine_id and error_flg=3.
						Intent intent = makeIntentForWebActivity(ApiUrls.errorPageUrl + "?machine_id=" + mAppId + "&error_flg=3");
						startActivity(intent);
					}
				});
				return;
			}

			try
			{
				// ActivityNotFoundException is ignored, and the activity still sets its result and
				// finishes.
				new AppLauncher(this).launchAppAndRecord(mAppId, mPackageName, mInitFlag, false, null, mGtid);
			}
			catch( ActivityNotFoundException e )
			{
			}
		}
		else if( resultCode == 32 )
		{
			Intent intent = null;
			if(AppFlags.isGooglePlay)
			{
				intent = makeIntentForWebActivity(ApiUrls.inAppGuideUrl);
			}
			else
			{
				Uri uri = Uri.parse(ApiUrls.browserGuideUrl);
				intent = new Intent(Intent.ACTION_VIEW,uri);
			}
			startActivity(intent);
		}
		setResult(resultCode);
		finish();
	}

	@Override
	protected List<Tuple> getInput()
	{
		List<Tuple> inputs = new ArrayList<Tuple>();

		inputs.add(new Tuple(getIntent(), inputKeys));

		return inputs;
	}

	@Override
	protected void onOutputValidateComplete(int result)
	{
	}

	@Override
	protected List<Tuple> getOutput()
	{
		return null;
	}
	
	/**
	 * Same intent as startDownload, with request code 9 instead of 2, which decides how
	 * onActivityResult treats the result. The target is AppLauncher's download activity class
	 * inside mPackageName.
	 */
	public void resumeDownload()
	{
		Intent intent = new Intent();
		AppLauncher appLauncher = new AppLauncher(getApplicationContext());
		intent.setComponent(new ComponentName(mPackageName, appLauncher.getDownloadActivityClassName()));
		// Copies every launching extra, then adds the flag and the saved download state.
		intent.putExtras(getIntent());
		intent.putExtra("extra_in_dl_flag",true);
		putExPrefs(intent);
		startActivityForResult(intent, 9);
	}
	
	public void startDownload()
	{
		Intent intent = new Intent();
		AppLauncher appLauncher = new AppLauncher(getApplicationContext());
		intent.setComponent(new ComponentName(mPackageName, appLauncher.getDownloadActivityClassName()));
		intent.putExtras(getIntent());
		intent.putExtra("extra_in_dl_flag",true);
		putExPrefs(intent);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Copies each main and _tmp entry of ex_download_pref into extras with the same key names,
	 * using -1, "" or false for entries that are absent.
	 */
	private void putExPrefs(Intent intent)
	{
		Logger.debug("putExPrefs: Start");
		SharedPreferences sp = getSharedPreferences("ex_download_pref",MODE_PRIVATE);
		sp.getInt("extradata_download_appid", -1);
		
		intent.putExtra("extradata_download_flag",sp.getBoolean("extradata_download_flag", false));//main
		intent.putExtra("extradata_download_appid",sp.getInt("extradata_download_appid", -1));//main
		intent.putExtra("extradata_download_package",sp.getString("extradata_download_package", ""));//main
		intent.putExtra("extradata_download_gametransactionid",sp.getString("extradata_download_gametransactionid", ""));//main
		intent.putExtra("extradata_download_resultcode",sp.getInt("extradata_download_resultcode", -1));//main
		intent.putExtra("extradata_download_flagtrial",sp.getInt("extradata_download_flagtrial", -1));//main
		intent.putExtra("extradata_download_gamediv",sp.getInt("extradata_download_gamediv", -1));//main
		intent.putExtra("extradata_download_appid_tmp",sp.getInt("extradata_download_appid_tmp", -1));//temp
		intent.putExtra("extradata_download_package_tmp",sp.getString("extradata_download_package_tmp", ""));//temp
		intent.putExtra("extradata_download_gametransactionid_tmp",sp.getString("extradata_download_gametransactionid_tmp", ""));//temp
		intent.putExtra("extradata_download_resultcode_tmp",sp.getInt("extradata_download_resultcode_tmp", -1));//temp
		intent.putExtra("extradata_download_flagtrial_tmp",sp.getInt("extradata_download_flagtrial_tmp", -1));//temp
		intent.putExtra("extradata_download_gamediv_tmp",sp.getInt("extradata_download_gamediv_tmp", -1));//temp
	}
	
	/**
	 * Inverse of putExPrefs that writes the same keys from the intent into the preferences. Null
	 * strings are stored as "", and commit writes synchronously.
	 */
	private void exchangeExPref(Intent intent)
	{
		SharedPreferences sp = getSharedPreferences("ex_download_pref",MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("extradata_download_flag", intent.getBooleanExtra("extradata_download_flag", false));
		editor.putInt("extradata_download_appid", intent.getIntExtra("extradata_download_appid", -1));
		
		if (intent.getStringExtra("extradata_download_package") == null)
		{
			editor.putString("extradata_download_package", "");
		}
		else
		{
			editor.putString("extradata_download_package", intent.getStringExtra("extradata_download_package"));
		}
		
		if (intent.getStringExtra("extradata_download_gametransactionid") == null)
		{
			editor.putString("extradata_download_gametransactionid", "");
		}
		else
		{
			editor.putString("extradata_download_gametransactionid", intent.getStringExtra("extradata_download_gametransactionid"));
		}
		
		editor.putInt("extradata_download_resultcode", intent.getIntExtra("extradata_download_resultcode", -1));
		editor.putInt("extradata_download_flagtrial", intent.getIntExtra("extradata_download_flagtrial", -1));
		editor.putInt("extradata_download_gamediv", intent.getIntExtra("extradata_download_gamediv", -1));
		
		editor.putInt("extradata_download_appid_tmp", intent.getIntExtra("extradata_download_appid_tmp", -1));
		
		if (intent.getStringExtra("extradata_download_package_tmp") == null)
		{
			editor.putString("extradata_download_package_tmp", "");
		}
		else
		{
			editor.putString("extradata_download_package_tmp", intent.getStringExtra("extradata_download_package_tmp"));
		}
		
		if (intent.getStringExtra("extradata_download_gametransactionid_tmp") == null)
		{
			editor.putString("extradata_download_gametransactionid_tmp", "");
		}
		else
		{
			editor.putString("extradata_download_gametransactionid_tmp", intent.getStringExtra("extradata_download_gametransactionid_tmp"));
		}
		
		editor.putInt("extradata_download_resultcode_tmp", intent.getIntExtra("extradata_download_resultcode_tmp", -1));
		editor.putInt("extradata_download_flagtrial_tmp", intent.getIntExtra("extradata_download_flagtrial_tmp", -1));
		editor.putInt("extradata_download_gamediv_tmp", intent.getIntExtra("extradata_download_gamediv_tmp", -1));
		editor.commit();
	}

	/**
	 * Returns null when the root document has no meta file. A FileNotFoundException from opening
	 * the stream propagates, while crypto and IO errors are logged and also give null.
	 */
	public ExtraDataFile readMetaDataOnExternalStrageEx(DocumentFile rootDocument) throws FileNotFoundException
	{
		DocumentFile metafile = rootDocument.findFile(AppFlags.metaFileName);

		if( metafile == null )
		{
			return null;
		}

		BufferedInputStream is = new BufferedInputStream(
				getContentResolver().openInputStream(metafile.getUri()));

		byte[] data = null;
		try
		{
			data = new byte[is.available()];
			is.read(data);
		}
		catch( IOException e )
		{
			Logger.error(e);
		}

		try
		{
			// Decrypts the file with AesCipher and the root document, then keeps only the first
			// line and splits it on tabs.
			String[] info = AesCipher.decryptWithIv("REPLACE_WITH_KEY", data,rootDocument).split("\n")[0].split("\t", 0);

			// With eight or more fields, field 7 is the version, so a trailing "5" gives 5; seven
			// fields give 0. Non-numeric fields throw NumberFormatException to the caller.
			int version = info.length > 7 ? Integer.parseInt(info[7]) : 0;

			// Storage type is always 2, and the URI comes from
			// snwExternalStorageManager.getPermittedUri.
			return new ExtraDataFile(info[0], info[1], Integer.parseInt(info[2]), info[3],rootDocument.getName(), info[4], info[5], Long.parseLong(info[6]), version, 2, snwExternalStorageManager.getPermittedUri());
		}
		catch( InvalidKeyException e )
		{
			Logger.error(e);
		}
		catch( IllegalBlockSizeException e )
		{
			Logger.error(e);
		}
		catch( NoSuchAlgorithmException e )
		{
			Logger.error(e);
		}
		catch( BadPaddingException e )
		{
			Logger.error(e);
		}
		catch( NoSuchPaddingException e )
		{
			Logger.error(e);
		}
		catch( InvalidAlgorithmParameterException e )
		{
			Logger.error(e);
		}
		catch (IOException e)
		{
			Logger.error(e);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch( IOException e )
			{
			}
		}
		return null;
	}
	
}
