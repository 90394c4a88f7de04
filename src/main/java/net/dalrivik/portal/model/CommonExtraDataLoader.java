/*
 * Fetches a one-line CSV index (version, name, size, hex CRC) over HTTP, stores it AES-encrypted
 * in preferences, downloads the named file into a storage base directory and checks its CRC32.
 * fetchIndex parses the index line and calls saveCommonMetaData. loadCommonMetaData decrypts that
 * entry and hands it to parseMetaData, which overwrites the version, fileName, fileSize and crc
 * fields. downloadAndVerify builds the download URL from the metadata and compares the CRC that
 * downloadFile returns. getBaseDirectory supplies the location for downloads, for the "iv" file
 * that hasCommonData requires, and for the directory passed to the cipher's IV handling.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import net.dalrivik.portal.util.AesCipher;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.SdCardHelper;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.documentfile.provider.DocumentFile;

public class CommonExtraDataLoader {
	static List<ResourceItem> entries = new ArrayList<ResourceItem>();
	private final String prefName = "common_extradata";

	private final String dataKey = "common_data"; // commmon extra data key
	private final String ivKey = "common_iv";

	/**
	 * Overwritten on each successful parseMetaData call; nothing else in this class reads them.
	 */
	int version;
	String fileName;
	int fileSize;
	int crc;

	/**
	 * Created in the constructor under the "common_extradata" preference name and used for the
	 * encrypted metadata entry.
	 */
	PrefStore prefs = null;

	public CommonExtraDataLoader(Context context) {
		this.prefs = new PrefStore(prefName, context);
	}

	/**
	 * Returns the cookies the WebView cookie store holds for the portal URL, or null when it holds
	 * none.
	 */
	private String getCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(ApiUrls.PORTAL_URL);
	}

	/**
	 * Opens a GET stream with Referer, User-Agent, an optional Cookie header and 5-second connect
	 * and read timeouts, and hands the open stream to the caller to close. Any IOException is
	 * rethrown as ExtraDataNetworkException with the original as its cause.
	 */
	private InputStream openStream(String address, boolean attachCookie)
			throws IOException {
		InputStream is = null;
		try {
			URL url = new URL(address);
			URLConnection uc = (HttpURLConnection) url.openConnection();
			Logger.debug("1");
			uc.setRequestProperty("Referer", getReferer());
			Logger.debug("2");
			uc.setRequestProperty("User-Agent", getUserAgent());
			Logger.debug("3");
			if (attachCookie) {
				uc.setRequestProperty("Cookie", getCookies());
			}
			Logger.debug("4");
			uc.setConnectTimeout(5000);
			Logger.debug("5");
			uc.setReadTimeout(5000);
			Logger.debug("6");
			if (AppFlags.useHttpAuth) {
				Authenticator ba = new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(
								"BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD".toCharArray());
					}

				};
				// Authenticator.setDefault is process-wide, so these credentials apply to every
				// later connection in the app, not just this one.
				Authenticator.setDefault(ba);
			}
			Logger.debug("7");
			uc.connect();
			Logger.debug("8");
			is = uc.getInputStream();
			Logger.debug("9");
			return is;
		} catch (IOException e) {
			throw new ExtraDataNetworkException(e.getMessage(), e);
		}
	}

	public void clearCommonData() {
		if (prefs != null) {
			prefs.remove(dataKey);
		} else {
			Logger.warn("CommonMetaData Preference is null");
		}
	}

	/**
	 * Expects "version,name,size,crc" with the CRC in hex. It is parsed as a long and narrowed to
	 * int, so "ffffffff" gives -1, matching a CRC32 value cast to int. A null string, fewer than
	 * four fields or a bad number all clear the stored entry and return null.
	 */
	public CommonData parseMetaData(String commonDataStr) throws IOException {
		try {
			String[] fields = commonDataStr.split(",");
			version = Integer.valueOf(fields[0]);
			fileName = fields[1];
			fileSize = Integer.valueOf(fields[2]);
			crc = (int) Long.parseLong(fields[3], 16);
			return new CommonData(version, fileName, fileSize,
					crc);
		} catch (Exception eg) {
			this.clearCommonData();
			return null;
		}
	}

	/**
	 * @param attachCookie
	 *            : attach cookie or not
	 */
	long downloadFile(String address, String fileName, boolean attachCookie)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;
		long crc = -1;
		// CRC32 of the downloaded data
		CRC32 crc32 = new CRC32();
		crc32.reset();

		try {
			byte data[] = new byte[1024];
			in = new BufferedInputStream(openStream(address, attachCookie));
			out = new BufferedOutputStream(new FileOutputStream(fileName));
			int count;
			int retries = 0;
			long skipped = 0;
			while (true) {
				// retry流れ
				IOException error = null;
				// A retry closes the old stream first, and a failure to close counts as another
				// failed attempt.
				if (retries > 0) {
					if (in != null) {
						try {
							in.close();
							in = null;
						} catch (IOException e) {
							error = e;
						}
					}
					if (error == null) {
						// Reconnects from the start and skips the bytes already written, so output
						// resumes at the offset held in skipped.
						try {
							in = new BufferedInputStream(openStream(address,
									attachCookie));
							// skip
							in.skip(skipped);
						} catch (IOException e) {
							error = e;
						}
					}
				}
				if (error == null) {
					try {
						count = in.read(data, 0, 1024);
					} catch (IOException e) {
						error = e;
						count = 0;
					}
				} else {
					count = 0;
				}
				if (error != null) {
					// retries is 0 to 3 for the first four consecutive failures, so they are
					// retried, while the fifth, at retries 4, throws.
					if (retries > 3) {
						throw new ExtraDataNetworkException(
								error.getMessage(), error);
					}
					// Sleep and retry
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Logger.exception(e);
					}
					retries++;
				} else if (count < 0) {
					// A negative count is end of stream, the only normal exit from the loop.
					out.flush();
					out.close();
					break;
				} else {
					try {
						out.write(data, 0, count);
					} catch (IOException e) {
						// Free space decides which exception is raised: enough room for this block
						// means some other write error.
						if (SdCardHelper.getAvailableBytes() >= count) {
							throw new ExtraDataWriteFailException(
									e.getMessage(), e);
						} else {
							File file = new File(fileName);
							if (file.exists()) {
								DialogUtil.record("file", file.getAbsolutePath());
								file.delete();
							}
							throw new ExtraDataStrageFullException(
									e.getMessage(), e);
						}
					}
					// Bytes written so far, used as the skip offset when the connection is
					// reopened.
					skipped += count;
					crc32.update(data, 0, count);
					// the retry count starts over after every block read
					retries = 0;
				}
			}
			// getValue is between 0 and 2^32-1, and callers narrow it to int.
			crc = crc32.getValue();
		} finally {
			// On the normal path out is already closed, so a second close here is harmless, and
			// close errors are ignored.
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
		return crc;
	}

	/**
	 * Downloads baseURL + version + "/" + fileName into the base directory. It returns true only
	 * when the file's CRC32 equals the metadata CRC, and false for null metadata or an uncreatable
	 * directory.
	 */
	public boolean downloadAndVerify(String baseURL, CommonData commonData)
			throws IOException {
		if (commonData == null) {
			return false;
		}
		int version = commonData.getVersion();
		String fileName = commonData.getFileName();
		int size = commonData.getSize();
		int checkSum = commonData.getCrc();

		int cs = 0;
		File dir = new File(getBaseDirectory());
		if (!dir.exists() && !dir.mkdirs()) {
			Logger.error("Cannot mkdirs: " + dir.getPath());
			return false;
		}

		String basePath = dir.getCanonicalPath();
		String targetPath = new File(dir.getPath() + "/" + fileName)
				.getCanonicalPath();
		// Rejects file names that resolve outside the base directory, such as "../x". Adding the
		// separator also rejects a sibling like "/a/portal2" when the base is "/a/portal".
		if (!targetPath.startsWith(basePath + File.separator)) {
			Logger.error("Invalid file name: " + fileName);
			return false;
		}

		Logger.debug("baseUrl=" + baseURL + version + "/" + fileName + " dir="
				+ dir.getPath() + "/" + fileName);
		// For version 3 and file "a.zip" this fetches baseURL + "3/a.zip" with cookies into
		// base/a.zip. The long CRC is narrowed to int so it compares against the int parsed from
		// the hex metadata.
		cs = (int) downloadFile(baseURL + version + "/" + fileName, dir.getPath()
				+ "/" + fileName, true);
		Logger.debug("download crc=" + Integer.toHexString(cs) + ":meta crc="
				+ Integer.toHexString(checkSum));
		if (cs == checkSum) {
			return true;
		}
		return false;
	}

	/**
	 * downloadExtraDataJsonObject download ExtraDataJsonObject
	 * 
	 * @throws IOException
	 */
	public JSONObject fetchExtraDataInfo(int appVersion) throws IOException {
		// Appends "?v=" and the app version to the common JSON URL. It returns null unless "url",
		// "version" and "is_newest" are all present and non-null, and turns a JSON parse error
		// into CommonDataException.
		JSONObject jsonObject = null;
		try {

			String jsonUrlWithAppVersion =ApiUrls.COMMON_JSON_URL+"?v="+appVersion;
			String jsonStr = this.fetchText(jsonUrlWithAppVersion, true);
			jsonObject = new JSONObject(jsonStr);
			if (!jsonObject.isNull("url") && !jsonObject.isNull("version")
					&& !jsonObject.isNull("is_newest")) {
				Logger.debug("jsonObject =" + jsonObject.toString());
			} else {
				jsonObject = null;
			}
		} catch (JSONException e) {
			throw new CommonDataException();
		}

		return jsonObject;
	}

	/**
	 * Returns null when external storage is not mounted. Both returned paths end with a separator,
	 * so callers append file names directly.
	 */
	public String getBaseDirectory() {
		if (SdCardHelper.isExternalStorageMounted()) {
			if(AppFlags.USE_APP_FILES_DIR && AppFlags.SCOPED_STORAGE){
				return (SdCardHelper.getDocumentsDirectory() + File.separator
						+ "Android" + File.separator + "data" + File.separator
						+ "net.dalrivik.gp.portal" + File.separator + "files"
						+ File.separator);
			} else {
				return (SdCardHelper.getDocumentsDirectory() + File.separator
						+ "dalrivik" + File.separator + "portal"
						+ File.separator);
			}
		}
		return null;
	}
	
	public String getJsonUrl() throws IOException{
		return ApiUrls.COMMON_JSON_URL;
	}

	/* load common metadata from preferences */
	public CommonData loadCommonMetaData() throws IOException {
		// A missing entry or a decrypt failure is logged and leaves an empty string, which
		// parseMetaData rejects by clearing the entry and returning null.
		String dataStr = prefs.getString(dataKey, null);
		Logger.debug("getCommonMetaDataOnPreference dataStr=" + dataStr);
		String decryptDataStr = "";
		try {
			File iv = new File(getBaseDirectory());
			DocumentFile ivFile = DocumentFile.fromFile(iv);

			// The base directory is passed so the cipher can locate its IV there, the same
			// directory saveCommonMetaData encrypts with.
			decryptDataStr = AesCipher.decryptWithIv("AES_KEY_16_BYTES",
					dataStr.getBytes(), ivFile);
		} catch (Exception eg) {
			Logger.exception(eg);
		}
		Logger.debug("decryptDataStr=" + decryptDataStr);
		return parseMetaData(decryptDataStr);
	}

	/**
	 * Downloads with HttpFetcher using the app's user agent and decodes the body with the default
	 * charset. An IOException becomes CommonDataException without a cause.
	 */
	public String fetchText(String address, boolean attachCookie)
			throws IOException {
		HttpFetcher fetcher = null;
		HttpResult hr = null;
		String jsonStr = null;
		try {
			fetcher = new HttpFetcher(address);
			fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
			hr = fetcher.download();
			jsonStr = new String(hr.getBody());
		} catch (IOException e) {
			throw new CommonDataException();
		}
		Logger.debug("common jsonStr=" + jsonStr);
		return jsonStr;
	}

	public String getReferer() {
		return ApiUrls.PORTAL_URL;
	}

	public String getUserAgent() {
		return UserAgentProvider.getInstance().buildUserAgent();
	}

	public boolean isFileValid(CommonData commonData) {
		// getBaseDirectory ends with a separator, so the file name is appended without one.
		String filePath = this.getBaseDirectory() + commonData.fileName;
		File commonExtraDataFile = new File(filePath);
		if (!commonExtraDataFile.exists()) {
			return false;
		}
		// The file must exist and its computed CRC must equal the metadata value to be valid.
		long cs = FileHelper.computeCrc(commonExtraDataFile);
		if (cs != commonData.getCrc()) {// check crc
			return false;
		}
		return true;
	}

	/**
	 * True only when the store exists, the encrypted entry is non-empty and an "iv" file exists in
	 * the base directory.
	 */
	public boolean hasCommonData() {
		if (this.prefs != null) {
			Logger.debug("commonPref is not null");
		} else {
			Logger.debug("commonPref is null");
			return false;
		}
		boolean result = true;
		if (prefs.getString(dataKey, "").equals("")) {
			Logger.debug("COMMON_DATA  nothing");
			result = false;
		}

		// check iv
		String ivFileStr = this.getBaseDirectory() + "iv";
		File ivFile = new File(ivFileStr);

		if (!ivFile.exists()) {
			return false;
		}

		return result;

	}

	/**
	 * Reads only the first line of baseUrl + appVersion + "/index.txt", without cookies, and
	 * persists the parsed metadata. A missing line, too few fields, a bad number or a network
	 * error logs and returns null.
	 */
	public CommonData fetchIndex(String baseUrl, int appVersion) {
		CommonData commondataObj = null;

		Logger.debug("CommonExtraDataDownload Start");
		Logger.debug("baseUrl=" + baseUrl + appVersion + "/index.txt");
		BufferedReader br = null;
		try {
			InputStream inputStreamIs = this.openStream(baseUrl + appVersion
					+ "/index.txt", false);
			br = new BufferedReader(new InputStreamReader(inputStreamIs));

			Logger.debug("inputStreamIs OK");
			String commondata = br.readLine();
			Logger.debug("commonExtraDataLine = " + commondata);
			if (commondata == null) {
				return null;
			}
			// For example "3,a.zip,1024,1a2b3c4d" gives version 3, name "a.zip", size 1024 and CRC
			// 0x1a2b3c4d, the same layout parseMetaData reads.
			String commons[] = commondata.split(",");
			Logger.debug("commonExtraData version=" + commons[0] + " name="
					+ commons[1] + " size=" + commons[2] + " crc=" + commons[3]);
			int version = Integer.parseInt(commons[0]);
			String name = commons[1];
			int size = Integer.parseInt(commons[2]);
			int crc = (int) Long.parseLong(commons[3], 16);
			Logger.debug("commonExtraData version=" + version + " name=" + name
					+ " size=" + size + " crc=" + crc);
			commondataObj = new CommonData(version, name, size, crc);
			Logger.debug(commondataObj.toCsv());
			// メタデータを保存
			saveCommonMetaData(commondataObj);
		} catch (NumberFormatException e) {
			Logger.exception(e);
		} catch (ArrayIndexOutOfBoundsException e) {
			Logger.exception(e);
		} catch (IOException e) {
			Logger.exception(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}

		return commondataObj;
	}

	/**
	 * Encrypts the CSV form of the metadata and stores the ciphertext bytes as a String under the
	 * data key. Any exception logs and returns false.
	 */
	public boolean saveCommonMetaData(CommonData commonData) {
		String commonExtraDataMetData = commonData.toCsv();
		// 暗号化
		try {
			byte[] edata;
			
			// In app-files scoped-storage mode the base directory is created first, because
			// encryption is pointed at it, and the method returns false if it cannot be created.
			if(AppFlags.USE_APP_FILES_DIR && AppFlags.SCOPED_STORAGE){
				File baseDirectory = new File(this.getBaseDirectory());
				if (!baseDirectory.exists() && !baseDirectory.mkdirs()) {
					Logger.error("Cannot mkdirs: " + baseDirectory.getPath());
					return false;
				}
				edata = AesCipher.encryptWithIv(
						"AES_KEY_16_BYTES",
						commonExtraDataMetData,
						DocumentFile.fromFile(new File(baseDirectory.getPath()
								+ File.separator)));
			} else {
				edata = AesCipher.encryptWithIv("AES_KEY_16_BYTES",
						commonExtraDataMetData,
						DocumentFile.fromFile(new File(this.getBaseDirectory())));
			}
			
			prefs.putString(dataKey, new String(edata));
		} catch (Exception eg) {
			Logger.error("encrypt error", eg);
			return false;
		}
		return true;
	}

}
