/*
 * Stand-in for the portal server's game message API (see PortalServer), which PortalService posts
 * to for the game apps: form field "data" is Base64 of the game's bytes. It answers those bytes
 * in reverse order, or 503 while portal.properties in the data folder sets maintenance.
 */
package server;

import java.io.File;
import java.util.Base64;

import net.dalrivik.portal.model.ApiUrls;

class SendApi {

	static void register(final PortalServer server) {
		server.route(ApiUrls.SERVICE_API_URL, "", request -> {
			if (Boolean.parseBoolean(Pages.properties(new File(server.data, "portal.properties")).getProperty("maintenance")))
				return PortalServer.text(503, "maintenance");
			String data = request.params.get("data");
			if (data == null)
				return PortalServer.text(400, "no data");
			byte[] message = Base64.getMimeDecoder().decode(data);
			byte[] answer = new byte[message.length];
			for (int i = 0; i < message.length; i++)
				answer[i] = message[message.length - 1 - i];
			return new PortalServer.Response(200, "application/octet-stream", answer);
		});
	}
}
