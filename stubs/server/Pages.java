/*
 * Stand-in for the portal's server (see PortalServer): the portal status API and the web pages the
 * WebViews load. A page is plain HTML naming its path; the status comes from portal.properties in
 * the data folder.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import net.dalrivik.portal.model.ApiUrls;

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
		server.route("/", request -> PortalServer.html("<html><head><title>" + request.path
				+ "</title></head><body><h1>" + request.path + "</h1></body></html>"));
	}

	static Properties properties(File file) throws IOException {
		Properties p = new Properties();
		if (file.exists()) {
			FileInputStream in = new FileInputStream(file);
			p.load(in);
			in.close();
		}
		return p;
	}
}
