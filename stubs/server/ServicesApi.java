/*
 * Stand-in for the portal's server (see PortalServer): the APIs of the services part. The Play
 * receipt notification (checked against the product list and Play public key in payment/ of the
 * data folder), sound downloads (from sounds/), the server clock for the play timer and the
 * install report of game apps.
 */
package server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import net.dalrivik.portal.model.ApiUrls;

import org.json.JSONObject;

class ServicesApi {

	static void register(final PortalServer server) {
		server.route(ApiUrls.baseUrl, "/payment/receiveNotification", request -> receipt(server.data, request));
		server.route(ApiUrls.soundDownloadApiUrl, "", request -> {
			String name = request.param("file_name", "");
			File file = new File(new File(server.data, "sounds"), name);
			if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.isFile())
				return PortalServer.text(404, "no sound " + name);
			return new PortalServer.Response(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		});
		server.route(ApiUrls.bootTimeUrl, "", request ->
				PortalServer.json(new JSONObject().put("server_time", System.currentTimeMillis() / 1000).toString()));
		server.route(ApiUrls.APP_REPORT_URL, "", request -> {
			String name = request.param("name", "");
			String version = request.param("version", "");
			if (!request.method.equals("POST") || name.isEmpty() || !version.matches("\\d+"))
				return PortalServer.text(400, "name and version required");
			return PortalServer.json(new JSONObject().put("name", name).put("version", Integer.parseInt(version)).toString());
		});
	}

	/**
	 * A purchase is credited when its product is sold here, the posted token is the nonce the
	 * purchase flow was given (its obfuscated account id), Play's signature over signedData verifies
	 * with the portal's public key and the purchase is completed (state 0).
	 */
	private static PortalServer.Response receipt(File data, PortalServer.Request request) throws Exception {
		String signedData = request.param("signedData", "");
		JSONObject purchase = new JSONObject(signedData);
		String product = purchase.has("productIds") ? purchase.getJSONArray("productIds").optString(0)
				: purchase.optString("productId");
		String token = request.param("token", "");
		String page = Pages.properties(new File(data, "payment/products.properties")).getProperty(product);
		String refused = page == null ? "product"
				: token.isEmpty() || !token.equals(purchase.optString("obfuscatedAccountId")) ? "token"
				: !verifies(data, signedData, request.param("signature", "")) ? "signature"
				: purchase.optInt("purchaseState", -1) != 0 ? "state" : null;
		JSONObject answer = new JSONObject();
		answer.put("resultFlag", refused == null);
		answer.put("purchaseState", purchase.optInt("purchaseState", -1));
		answer.put("redirect_url", refused == null ? page + "?order_id=" + purchase.optString("orderId")
				: "/payment/error?reason=" + refused);
		return PortalServer.json(answer.toString());
	}

	/** Play signs signedData with SHA1withRSA; the public key is Base64 X.509, as Play gives it. */
	private static boolean verifies(File data, String signedData, String signature) {
		try {
			String key = new String(Files.readAllBytes(new File(data, "payment/play_public_key.txt").toPath()),
					StandardCharsets.US_ASCII).trim();
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}
}
