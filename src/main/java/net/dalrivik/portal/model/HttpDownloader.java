/*
 * Performs one blocking HTTP GET or POST with Apache HttpClient and returns an HttpResult holding
 * status, headers, Set-Cookie records, a charset and the whole body in memory. The constructor
 * copies parameters, headers and cookies. execute then builds the request and merges cookies from
 * the cookie map, the cookie string and the WebKit CookieManager. It sends the request, writes the
 * response cookies back into that CookieManager and reads the body in buffer-sized chunks. While
 * execute runs, other threads can poll progress through the synchronized getters. Interrupting the
 * running thread ends the read early.
 */
package net.dalrivik.portal.model;

import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.PsCodeUtils;

// ダウンロードクラス
public class HttpDownloader {
	// トラストオールフラグ
	private boolean trustAllHosts = AppFlags.trustAllHosts;

	protected synchronized void setSpeed(long speed) {
		this.speed = speed;
	}

	/**
	 * Set from the response entity before the body is read. HttpClient reports a negative length
	 * when the server sends none.
	 */
	protected synchronized void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 * ダウンロードURL
	 */
	private String url;

	/**
	 * Charset used to encode GET query values and the POST form body, taken from
	 * PsCodeUtils.getFileEncoding in the constructor.
	 */
	private String charset;

	/**
	 * ダウンロードサイズ
	 */
	private long downloadedBytes;

	/**
	 * 経過時間（ミリ秒）
	 */
	private long elapsedTime;
	/**
	 * 速度（byte/秒）
	 */
	private long speed;

	/**
	 * コンテントロングス
	 */
	private long contentLength;

	/**
	 * Running total kept by the read loop. execute never resets it, so a second call on the same
	 * instance adds to the earlier count.
	 */
	public synchronized long getDownloadedBytes() {
		return downloadedBytes;
	}

	protected synchronized void setDownloadedBytes(long downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
	}

	public enum Method {
		POST, GET,
	}

	/**
	 * Request parameters: sent as a URL-encoded form body for POST, or appended as a query string
	 * for GET.
	 */
	private final Map<String, String> params = new HashMap<String, String>();

	/**
	 * GET unless setMethod changes it before execute.
	 */
	private Method method = Method.GET;

	/**
	 * Turned into name=value pairs that open the Cookie header, ahead of cookieString and the
	 * WebKit cookies.
	 */
	private final Map<String, String> cookieMap = new HashMap<String, String>();

	/**
	 * クッキー文字列 "cookie1=value1; cookie2=value2" の様に複数のクッキーを指定可能。
	 */
	private String cookieString;

	private final Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Null maps count as empty. Entries are copied into this object's own maps, so later changes
	 * to the caller's maps do not reach it. Both timeouts default to 10 seconds and the read
	 * buffer to 4096 bytes.
	 */
	public HttpDownloader(String url, Map<String, String> params, Map<String, String> headers, Map<String, String> cookieMap) {
		charset = PsCodeUtils.getFileEncoding();
		bufferSize = 4096;
		connectTimeout = 10 * 1000;
		socketTimeout = 10 * 1000;
		aborted = false;
		this.url = url;

		if (params != null)
			this.params.putAll(params);
		if (headers != null)
			this.headers.putAll(headers);
		if (cookieMap != null)
			this.cookieMap.putAll(cookieMap);
	}

	/**
	 * Joins entries as name=value separated by "; ", so {a=1, b=2} gives "a=1; b=2" in HashMap
	 * order. Values are not encoded.
	 */
	private String buildCookieHeader(Map<String, String> cookies) {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> cookie : cookies.entrySet()) {
			if (sb.length() > 0)
				sb.append("; ");

			sb.append(cookie.getKey()).append("=").append(cookie.getValue());
		}

		return sb.toString();
	}

	/**
	 * Joins key=value pairs with "&", encoding only the values with getCharset(), so with UTF-8
	 * {q="a b"} gives "q=a+b". An unsupported charset surfaces as a RuntimeException.
	 */
	private String buildQueryString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> param : params.entrySet()) {
			if (sb.length() > 0)
				sb.append("&");

			try {
				sb.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), getCharset()));
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}

		return sb.toString();
	}

	public synchronized void setHeader(String name, String value) {
		// 大文字小文字を区別せず同名のヘッダを削除してから設定する
		Iterator<String> names = getHeaders().keySet().iterator();
		// Removing through the iterator lets the map be changed while it is scanned. Setting
		// "Content-Type" therefore replaces an existing "content-type".
		while (names.hasNext()) {
			if (names.next().equalsIgnoreCase(name)) {
				names.remove();
			}
		}
		getHeaders().put(name, value);
	}

	/**
	 * Runs on the caller's thread until the body is read. The start time is taken before the
	 * request is built, so elapsed time and speed include connecting and headers, not only body
	 * transfer.
	 */
	public HttpResult execute() throws SocketTimeoutException, ClientProtocolException, IOException {
		// use for setspeed(init)
		long start = System.currentTimeMillis();

		HttpUriRequest request = null;
		List<NameValuePair> clientParams = new ArrayList<NameValuePair>();

		// POST sends the parameters as a form-encoded entity in getCharset(). An empty map still
		// sets an empty entity.
		if (Method.POST == getMethod()) {
			HttpPost post = new HttpPost(getUrl());

			request = post;

			if (!getParams().isEmpty()) {
				for (Map.Entry<String, String> param : getParams().entrySet()) {
					clientParams.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
			}

			post.setEntity(new UrlEncodedFormEntity(clientParams, getCharset()));
		} else {
			StringBuilder url = new StringBuilder(getUrl());

			if (!getParams().isEmpty()) {
				if (url.indexOf("?") >= 0) {
					url.append('&');
				} else {
					url.append('?');
				}

				url.append(buildQueryString(getParams()));
			}
			String requestUrl = url.toString();
			Log.d("HttpResponse execute2", "start9:" + requestUrl);
			request = new HttpGet(requestUrl);
			Log.d("HttpResponse execute2", "start10");
		}

		// The Cookie header is built in order: cookieMap pairs, then cookieString, then what the
		// WebKit CookieManager holds for the URL, each separated by "; ". The header is added only
		// when the result is non-empty.
		StringBuilder sb = new StringBuilder();

		if (!getCookieMap().isEmpty()) {
			sb.append(buildCookieHeader(getCookieMap()));
		}

		String cookie = getCookieString();
		if (!PsCodeUtils.isEmpty(cookie)) {
			if (sb.length() > 0)
				sb.append("; ");

			sb.append(cookie);
		}
		// WebKitからクッキーを取得
		CookieManager cManager = CookieManager.getInstance();
		String webkitCookie = cManager.getCookie(getUrl());
		if (!PsCodeUtils.isEmpty(webkitCookie)) {
			if (sb.length() > 0)
				sb.append("; ");
			sb.append(webkitCookie);
		}

		if (sb.length() > 0) {
			request.addHeader("Cookie", sb.toString());
		}
		// Custom headers go on with addHeader after the Cookie header, so none of them replaces
		// it.
		if (!getHeaders().isEmpty()) {
			for (Map.Entry<String, String> header : getHeaders().entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}

		for (Header header : request.getAllHeaders()) {
		}

		HttpResponse response;
		InputStream is = null;
		// A plain client is created first and replaced when trustAllHosts is set. Timeouts are
		// applied afterwards, so they hold for either client.
		DefaultHttpClient client = new DefaultHttpClient();
		if (trustAllHosts) {
			// 独自SSLソケットファクトリを使うhttpClientの作成
			client = createHttpClient();
		}

		client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, getConnectTimeout());
		client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, getSocketTimeout());

		// When AppFlags.useHttpAuth is set, credentials are registered for the host and port of
		// the configured URL. Uri.getPort gives -1 for a URL without a port, which AuthScope
		// treats as any port.
		if (AppFlags.useHttpAuth) {
			Credentials credentials = new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD");
			AuthScope scope = new AuthScope(Uri.parse(url).getHost(), Uri.parse(url).getPort());
			client.getCredentialsProvider().setCredentials(scope, credentials);
		}

		HttpResult result = new HttpResult();

		// A fresh cookie store per call captures only the cookies this response sets, which are
		// copied into WebKit below.
		CookieStore cookieStore = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		response = client.execute(request, localContext);

		cManager.removeExpiredCookie();
		List<org.apache.http.cookie.Cookie> clientCookies = cookieStore.getCookies();

		// Each cookie the server set is stored in WebKit under an https URL built from its domain
		// and path, so later requests that read WebKit cookies can send it. sync then flushes the
		// CookieManager.
		for (org.apache.http.cookie.Cookie resCookie : clientCookies) {
			if(resCookie!= null){
				cManager.setCookie("https://" + resCookie.getDomain() + resCookie.getPath(), DialogUtil.cookieToString(resCookie));
			}
			
		}
		CookieSyncManager.getInstance().sync();

		// The status is recorded without being checked, so error responses still return normally
		// with their body.
		int statusCode = response.getStatusLine().getStatusCode();
		result.setStatusCode(statusCode);

		for (Header header : response.getAllHeaders()) {
			result.putHeader(header.getName(), header.getValue());
		}

		// Each Set-Cookie value is also parsed into an HttpRecord keyed by its name.
		Header[] headers = response.getHeaders("Set-Cookie");
		for (Header header : headers) {
			HttpRecord record = HttpRecord.parse(header.getValue(), null);

			result.addRecord(record.getName(), record);
		}

		// Without an entity the result has status and headers but no body, charset or length.
		if (response.getEntity() == null)
			return result;

		Header contentTypeHeader = response.getEntity().getContentType();

		if (contentTypeHeader != null) {
			String contentType = contentTypeHeader.getValue();
			if (contentType != null) {
				Pattern typeAndCharsetPattern = Pattern.compile("text/[^;]+(\\s*;\\s*charset\\s*=\\s*(.+))?", Pattern.CASE_INSENSITIVE);

				Matcher matcher = typeAndCharsetPattern.matcher(contentType);
				if (matcher.find()) {
					if (!PsCodeUtils.isBlank(matcher.group(2))) {
						contentType = matcher.group(2);
						result.setContentType(contentType);
					}
				}
			}
		}

		// Length is set before the body is read, so progress readers can compare downloaded bytes
		// against it.
		setContentLength(response.getEntity().getContentLength());
		result.setContentLength(response.getEntity().getContentLength());

		ByteArrayOutputStream baos = null;
		long now, elapsedSeconds;

		try {
			baos = new ByteArrayOutputStream();
			is = response.getEntity().getContent();
			byte[] buffer = new byte[getBufferSize()];

			// Abort and interrupt are checked only between reads. A read blocked on the socket
			// ends only through data, end of stream or the socket timeout.
			while (true) {
				if (isAborted()) {
					break;
				} else if (Thread.interrupted()) {
					Thread.currentThread().interrupt();
					synchronized (this) {
						aborted = true;
					}
					break;

				}

				int bytesRead = is.read(buffer);
				if (bytesRead < 0) {
					break;
				}

				// Bytes, elapsed time and speed change together under the instance lock, so
				// another thread reading them sees one consistent snapshot.
				synchronized (this) {
					setDownloadedBytes(getDownloadedBytes() + bytesRead);

					// use for setspeed
					now = System.currentTimeMillis();
					this.setElapsedTime(now - start);

					// use for setspeed2
					elapsedSeconds = this.getElapsedTime() / 1000;
					// Speed uses whole seconds: 250000 bytes after 2500 ms gives 250000 / 2 =
					// 125000 bytes per second. Under one second the byte count itself is used.
					if (elapsedSeconds == 0) {
						this.setSpeed(this.getDownloadedBytes());
					} else {
						this.setSpeed(this.getDownloadedBytes() / elapsedSeconds);
					}

				}

				baos.write(buffer, 0, bytesRead);
			}
			// On abort the part of the body read so far is still returned below.
			if (isAborted()) {
				request.abort();
			}

		} finally {
			// Close errors are ignored. Closing a ByteArrayOutputStream has no effect, so its
			// bytes stay readable for setBody.
			try {
				baos.close();
			} catch (Exception ex) {
			}

			try {
				is.close();
			} catch (Exception ex) {
			}
		}

		result.setBody(baos.toByteArray());

		return result;
	}

	public synchronized String getCookieString() {
		return cookieString;
	}

	private int bufferSize;

	private int connectTimeout;

	private boolean aborted;

	public synchronized int getBufferSize() {
		return bufferSize;
	}

	public synchronized int getConnectTimeout() {
		return connectTimeout;
	}

	public synchronized Map<String, String> getCookieMap() {
		return cookieMap;
	}

	public synchronized long getElapsedTime() {
		return elapsedTime;
	}

	public synchronized String getCharset() {
		return charset;
	}

	public synchronized Map<String, String> getHeaders() {
		return headers;
	}

	public synchronized Method getMethod() {
		return method;
	}

	public synchronized Map<String, String> getParams() {
		return params;
	}

	public synchronized int getSocketTimeout() {
		return socketTimeout;
	}

	/**
	 * SSLSocketFactory for the https scheme that makes sockets from its own TLS context rather
	 * than the superclass's. That context is initialised with the default trust managers a
	 * TrustManagerFactory gives for a null KeyStore.
	 */
	public static class TrustAllSslSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public TrustAllSslSocketFactory(KeyStore ks) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(ks);

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);

			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over the given socket and runs the configured hostname verifier, which
			// throws when the host does not match, before returning it.
			Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
			getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	// 独自SSLソケットファクトリを使うHTTPクライアント作成
	protected DefaultHttpClient createHttpClient() {
		// The KeyStore handed to the factory is empty after load(null, null). http on port 80 and
		// https on port 443 share a ThreadSafeClientConnManager with HTTP/1.1 and UTF-8 content
		// charset.
		DefaultHttpClient httpClient;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustAllSslSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

			httpClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// exceptionの内容に関わらず通常のクライアントを使う
			httpClient = new DefaultHttpClient();
		}

		return httpClient;
	}

	private int socketTimeout;

	public synchronized String getUrl() {
		return this.url;
	}

	/**
	 * Only execute sets this, and nothing sets it back to false, so after one abort a later
	 * execute on the same instance stops before reading any body.
	 */
	public synchronized boolean isAborted() {
		return this.aborted;
	}

	public synchronized void setElapsedTime(long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	/**
	 * Read by execute to choose between GET and POST, so it must be set before that call.
	 */
	public synchronized void setMethod(Method method) {
		this.method = method;
	}

}
