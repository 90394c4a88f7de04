/*
 * Stand-in for the portal's server (see PortalServer): the APK API that ApkInstallTask asks for an
 * app's download URL (GAME_APK_API_URL and ANOTHER_APP_APK_API_URL, ?name=<package> -> {"url"}),
 * and the APK files themselves under /download/, the portal's own (apkDownloadUrl) among them.
 * The files are apk/<name> in the data folder; an app without a file gets an answer without url.
 */
package server;

import java.io.File;
import java.io.FileInputStream;

import net.dalrivik.portal.model.ApiUrls;

import org.json.JSONObject;

class ApkApi {

	static void register(final PortalServer server) {
		final String folder = ApiUrls.apkDownloadUrl.substring(0, ApiUrls.apkDownloadUrl.lastIndexOf('/') + 1);
		PortalServer.Handler urlApi = request -> {
			String name = request.param("name", "");
			JSONObject answer = new JSONObject();
			if (!name.isEmpty() && apk(server, name + ".apk").isFile())
				answer.put("url", folder + name + ".apk");
			return PortalServer.json(answer.toString());
		};
		server.route(ApiUrls.GAME_APK_API_URL, "", urlApi);
		server.route(ApiUrls.ANOTHER_APP_APK_API_URL, "", urlApi);
		server.route(folder, "", request -> {
			File file = apk(server, request.path.substring(request.path.lastIndexOf('/') + 1));
			if (!file.isFile())
				return PortalServer.text(404, "no such file");
			return new PortalServer.Response(200, "application/vnd.android.package-archive",
					PortalServer.readAll(new FileInputStream(file)));
		});
	}

	private static File apk(PortalServer server, String name) {
		return new File(new File(server.data, "apk"), name);
	}
}
