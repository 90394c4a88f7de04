/*
 * Stand-in for the conversion (CAMP) tracking server (see PortalServer): the conversion and LTV
 * URLs the stubs' CvUrlBuilder and LtvUrlBuilder form (/camp/cv, /camp/ltv), which accept a
 * request only for an application key listed in camp/apps.properties of the data folder and a
 * cv_id of 1..999, and the landing page that the asset camp_url.config names (/camp/lp), which
 * answers HEAD for the reachability check. Each request stays in PortalServer.requests.
 */
package server;

import java.io.File;
import java.util.Properties;

class CampApi {

	static void register(final PortalServer server) {
		PortalServer.Handler conversion = request -> {
			Properties apps = Pages.properties(new File(server.data, "camp/apps.properties"));
			if (apps.getProperty(request.param("apl_key", "")) == null)
				return PortalServer.text(403, "unknown application key");
			int cvId = Integer.parseInt(request.param("cv_id", "0"));
			if (cvId < 1 || cvId > 999)
				return PortalServer.text(400, "cv_id out of range");
			return PortalServer.text(200, "recorded " + request.path.substring(6) + " " + cvId + " for "
					+ apps.getProperty(request.param("apl_key", "")) + " i4sa=" + request.param("i4sa", ""));
		};
		server.route("/camp/cv", conversion);
		server.route("/camp/ltv", conversion);
		server.route("/camp/lp", request -> {
			if (request.param("i4sa", "").isEmpty())
				return PortalServer.text(400, "no i4sa");
			if (request.method.equals("HEAD"))
				return new PortalServer.Response(200, "text/html; charset=UTF-8", new byte[0]);
			return PortalServer.html("<html><body><h1>" + (request.params.containsKey("update") ? "update" : "install")
					+ "</h1><p>i4sa " + request.param("i4sa", "") + "</p></body></html>");
		});
	}
}
