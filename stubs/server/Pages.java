/*
 * Stand-in for the portal's server (see PortalServer): the portal status API, the APIs WebActivity
 * and its JS object call (header and footer, sound setting, login and account keys, member list),
 * and the web pages the WebViews load. A page is plain HTML naming its path. The status comes from
 * portal.properties, the members from web/members.properties (a member is known by the user agent
 * key of its device, its login hash code or its Google account), the sound setting from
 * sounds/sound.properties and the sound files beside it.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.dalrivik.portal.model.ApiUrls;

import org.json.JSONArray;
import org.json.JSONObject;

class Pages {

	static void register(final PortalServer server) {
		server.route(ApiUrls.STATUS_URL, "", request -> {
			Properties portal = properties(new File(server.data, "portal.properties"));
			if (Boolean.parseBoolean(portal.getProperty("maintenance")))
				return PortalServer.html("<html><body>現在メンテナンス中です</body></html>");
			int latest = Integer.parseInt(portal.getProperty("portal_version", "0"));
			int version = Integer.parseInt(request.param("portal_version", "0"));
			JSONObject status = new JSONObject();
			status.put("portal_is_newest", version >= latest);
			status.put("flash_is_newest", true);
			status.put("target_device", true);
			status.put("tablet", Boolean.parseBoolean(portal.getProperty("tablet")));
			status.put("k", portal.getProperty("ua_key", ""));
			status.put("js_updated_at", Long.parseLong(portal.getProperty("js_updated_at", "0")));
			return PortalServer.json(status.toString());
		});

		// The page path follows the API path; the member is the one whose device key is in the user agent.
		final String headerFooterPath = java.net.URI.create(ApiUrls.headerFooterApiUrl).getPath();
		server.route(ApiUrls.headerFooterApiUrl, "", request -> {
			Properties member = memberOfDevice(server, request);
			JSONObject data = new JSONObject();
			if (member != null) {
				data.put("member_id", Integer.parseInt(member.getProperty("id")));
				data.put("nickname", member.getProperty("nickname", ""));
				data.put("coin", Integer.parseInt(member.getProperty("coin", "0")));
			}
			JSONObject header = new JSONObject().put("data", data)
					.put("policy_agreement_flag", member != null && Boolean.parseBoolean(member.getProperty("policy_agreed")));
			JSONObject footer = new JSONObject().put("data", new JSONObject().put("page", request.path.substring(headerFooterPath.length())));
			return PortalServer.json(new JSONObject().put("header", header).put("footer", footer).toString());
		});

		// Each file named in sound.properties that is in the sounds folder is listed for download.
		server.route(ApiUrls.soundApiUrl, "", request -> {
			File folder = new File(server.data, "sounds");
			Properties sound = properties(new File(folder, "sound.properties"));
			JSONArray files = new JSONArray();
			JSONArray bgm = new JSONArray();
			JSONArray se = new JSONArray();
			for (String key : new java.util.TreeSet<String>(sound.stringPropertyNames())) {
				boolean isBgm = key.startsWith("bgm.");
				if (!isBgm && !key.startsWith("se."))
					continue;
				String[] fields = sound.getProperty(key).split(",", -1);
				JSONObject entry = new JSONObject().put("file_name", fields[0]);
				int at = 1;
				if (isBgm)
					entry.put("url", fields[at++]);
				if (fields.length > at + 1)
					entry.put("display_start_at", fields[at]).put("display_end_at", fields[at + 1]);
				(isBgm ? bgm : se).put(entry);
				File file = new File(folder, fields[0]);
				if (file.isFile())
					files.put(new JSONObject().put("file_name", fields[0]).put("file_size", file.length()).put("file_type", isBgm ? 1 : 2));
			}
			JSONObject setting = new JSONObject().put("file", files).put("updated_at", sound.getProperty("updated_at", ""))
					.put("bgm", bgm).put("se", se);
			Properties member = memberOfDevice(server, request);
			if (member != null && !member.getProperty("virtual_date", "").isEmpty())
				setting.put("virtual", new JSONObject().put("virtualFlag", true).put("date", member.getProperty("virtual_date")));
			return PortalServer.json(setting.toString());
		});

		// Login by hash code (also /session): a new game token for a known member, else the login page.
		server.route(ApiUrls.authApiUrl, "", request -> {
			// The app sends base64 unescaped: a '+' reads as a space.
			String hash = new String(Base64.getDecoder().decode(request.param("hash_code", "").replace(' ', '+')), StandardCharsets.UTF_8);
			Properties member = memberWith(server, "hash_code", hash);
			JSONObject answer = new JSONObject();
			if (member == null)
				return PortalServer.json(answer.put("status", false).put("data", ApiUrls.baseUrl + "/auth/login").put("token", "")
						.put("transactionId", "").put("isTakeover", false).toString());
			String token = Base64.getEncoder().encodeToString(sha256(hash + ":" + System.nanoTime()).getBytes(StandardCharsets.US_ASCII));
			return PortalServer.json(answer.put("status", true).put("data", ApiUrls.PORTAL_TOP_URL).put("token", token)
					.put("transactionId", member.getProperty("transaction_id", ""))
					.put("isTakeover", Boolean.parseBoolean(member.getProperty("takeover"))).toString());
		});

		// The hash code of the Google account that key_name starts with (base64); register_flag=0 only logs in.
		PortalServer.Handler accountKey = request -> {
			String key = request.param("key_name", "");
			Properties member = memberOfKey(server, key);
			JSONObject answer = new JSONObject();
			if (member != null)
				return PortalServer.json(answer.put("status", true).put("data", member.getProperty("hash_code")).toString());
			if ("0".equals(request.param("register_flag", "1")))
				return PortalServer.json(answer.put("status", false).put("data", ApiUrls.baseUrl + "/gpAuth/index").toString());
			return PortalServer.json(answer.put("status", true).put("data", sha256(key).substring(0, 16)).toString());
		};
		server.route(ApiUrls.accountApiUrl, "", accountKey);
		server.route(ApiUrls.createCodeApiUrl, "", accountKey);

		// Takeover to this device: the hash code of the account named in key_name.
		server.route(ApiUrls.takeoverCodeApiUrl, "", request -> {
			Properties member = memberOfKey(server, request.param("key_name", ""));
			JSONObject answer = new JSONObject().put("status", member != null);
			if (member == null)
				return PortalServer.json(answer.put("data", "").put("url", ApiUrls.baseUrl + "/gpAuth/takeoverInput").toString());
			return PortalServer.json(answer.put("data", member.getProperty("hash_code"))
					.put("url", ApiUrls.baseUrl + "/gpAuth/takeoverSuccess").toString());
		});

		// The members of the Google accounts asked for (account[]=...).
		server.route(ApiUrls.memberListApiUrl, "", request -> {
			JSONArray list = new JSONArray();
			for (String pair : String.valueOf(request.query).split("&")) {
				if (!pair.startsWith("account[]="))
					continue;
				Properties member = memberWith(server, "google_account", pair.substring("account[]=".length()));
				if (member != null)
					list.put(new JSONObject().put("google_account", member.getProperty("google_account"))
							.put("status", Integer.parseInt(member.getProperty("status", "1")))
							.put("nickname", member.getProperty("nickname", "")).put("updated_at", member.getProperty("updated_at", "")));
			}
			return PortalServer.json(new JSONObject().put("member_list", list).toString());
		});

		server.route("/", request -> PortalServer.html("<html><head><title>" + request.path
				+ "</title></head><body><h1>" + request.path + "</h1></body></html>"));
	}

	/** The members of web/members.properties (lines "<member id>.<field>=value"), each with its id. */
	static Map<String, Properties> members(PortalServer server) throws IOException {
		Properties all = properties(new File(server.data, "web/members.properties"));
		Map<String, Properties> members = new TreeMap<String, Properties>();
		for (String key : all.stringPropertyNames()) {
			String id = key.substring(0, key.indexOf('.'));
			members.computeIfAbsent(id, i -> new Properties()).setProperty(key.substring(id.length() + 1), all.getProperty(key));
			members.get(id).setProperty("id", id);
		}
		return members;
	}

	static Properties memberWith(PortalServer server, String field, String value) throws IOException {
		for (Properties member : members(server).values())
			if (!value.isEmpty() && value.equals(member.getProperty(field)))
				return member;
		return null;
	}

	/** The member whose device key the user agent carries (" spua_<key>" or " gpua_<key>"). */
	static Properties memberOfDevice(PortalServer server, PortalServer.Request request) throws IOException {
		String agent = request.headers.getOrDefault("user-agent", "");
		int at = agent.lastIndexOf("ua_");
		return at < 0 ? null : memberWith(server, "ua_key", agent.substring(at + 3));
	}

	/** The member whose Google account, base64-encoded without padding, key_name holds. */
	static Properties memberOfKey(PortalServer server, String key) throws IOException {
		for (Properties member : members(server).values()) {
			String account = Base64.getEncoder().withoutPadding()
					.encodeToString(member.getProperty("google_account", "").getBytes(StandardCharsets.UTF_8));
			if (!account.isEmpty() && key.replace(' ', '+').contains(account))
				return member;
		}
		return null;
	}

	static String sha256(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	static Properties properties(File file) throws IOException {
		Properties p = new Properties();
		if (file.exists()) {
			InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
			p.load(in);
			in.close();
		}
		return p;
	}
}
