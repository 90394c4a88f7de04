/*
 * Drives BillingActivity, the screen a page's Portal interface starts to buy an item through Play
 * Billing. The tests check what receipts the local PortalServer gets and which page WebActivity
 * loads afterwards. Purchases are JSON strings, signed with a test key and queued on BillingClient
 * either for the next purchase flow or as already owned. order() and recovery() call the Portal
 * interface on a running WebActivity and take the intent it starts. run() plays BillingActivity to
 * its end, and open() hands the resulting intent back to WebActivity and returns the URL it loads.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.service.DownloadService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.PortalServer;

/** Play purchases a page orders through WebActivity, and the recovery WebActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

	/**
	 * The server path BillingActivity posts each purchase to; tests count requests to it to see
	 * what was posted and how often.
	 */
	private static final String RECEIPT = "/payment/receiveNotification";

	private PortalServer server;
	/**
	 * One WebActivity runs for the whole test, so newIntent reaches the same instance and its
	 * WebView.
	 */
	private ActivityController<WebActivity> web;
	/**
	 * The recovery intent WebActivity started at launch, kept so a test can run it after queuing
	 * owned purchases.
	 */
	private Intent recovery;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		// Empties BillingClient's queued and owned purchases so no earlier test leaves any behind.
		BillingClient.clearTestPurchases();
		Host.bindable(DownloadService.class);
		// Launched as the launcher would launch it, so WebActivity runs its start-up steps,
		// including starting the recovery.
		web = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Waits until the page has begun loading; the Portal interface is looked up on this
		// WebView.
		Host.runUntil(() -> webView() != null && webView().getUrl() != null);
		// Taken now, so the later getNextStartedActivity calls in order() and recovery() see only
		// their own intents.
		recovery = shadowOf(web.get()).getNextStartedActivity();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void withoutAPaymentThePurchaseEndsAndReturnsToThePage() throws Exception {
		// Nothing is queued for the flow, so no purchase arrives: nothing is posted and
		// WebActivity returns to /shop/coin, the path given to purchaseOrderToGoogle.
		assertEquals(ApiUrls.baseUrl + "/shop/coin", open(run(order("coin100", "inapp", "n-1"))));
		assertTrue(server.requestsTo(RECEIPT).isEmpty());
	}

	@Test
	public void aPaymentIsPostedConsumedAndItsRedirectOpened() throws Exception {
		String purchase = purchase("coin100", "n-2", "GPA.2", 0);
		BillingClient.buyInNextFlow("inapp", purchase, sign(purchase));
		// The completion page named after order GPA.2 is opened once the purchase is posted.
		assertEquals(ApiUrls.baseUrl + "/shop/coin/complete?order_id=GPA.2", open(run(order("coin100", "inapp", "n-2"))));
		PortalServer.Request receipt = server.requestsTo(RECEIPT).get(0);
		assertEquals(purchase, receipt.param("signedData", null));
		assertEquals("n-2", receipt.param("token", null));
		assertEquals(sign(purchase), receipt.param("signature", null));
		// A later recovery starts nothing and posts nothing more, so the purchase was consumed
		// after its post.
		assertNull(run(recovery()));
		assertEquals(1, server.requestsTo(RECEIPT).size());
	}

	@Test
	public void aPendingPaymentShowsItsDialogThenReturnsToThePage() throws Exception {
		// purchaseState 4 makes this the purchase the test treats as pending.
		String purchase = purchase("coin100", "n-3", "GPA.3", 4);
		BillingClient.buyInNextFlow("inapp", purchase, sign(purchase));
		ActivityController<BillingActivity> billing = Robolectric.buildActivity(BillingActivity.class, order("coin100", "inapp", "n-3")).setup();
		// Built directly rather than through run(), so the pending dialog can be read and answered
		// before the activity finishes.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(billing.get().getString(R.string.dialog_payment_pending_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(billing.get().isFinishing());
		billing.destroy();
		// After the dialog, WebActivity goes back to the return path, and nothing is posted.
		assertEquals(ApiUrls.baseUrl + "/shop/coin", open(shadowOf(web.get()).getNextStartedActivity()));
		assertTrue(server.requestsTo(RECEIPT).isEmpty());
	}

	@Test
	public void recoveryPostsEveryUnconsumedPaymentOnceAndFinishes() throws Exception {
		String coins = purchase("coin100", "n-4", "GPA.4", 0);
		String pass = purchase("monthly_pass", "n-5", "GPA.5", 0);
		String acknowledged = new JSONObject(purchase("monthly_pass", "n-6", "GPA.6", 0)).put("acknowledged", true).toString();
		String pending = purchase("coin400", "n-7", "GPA.7", 4);
		// Four owned purchases: an inapp and a subs purchase still to be handled, a pending inapp
		// one, and a subs one already acknowledged.
		BillingClient.addTestPurchase("inapp", coins, sign(coins));
		BillingClient.addTestPurchase("inapp", pending, sign(pending));
		BillingClient.addTestPurchase("subs", pass, sign(pass));
		BillingClient.addTestPurchase("subs", acknowledged, sign(acknowledged));
		// Recovery starts no WebActivity but posts the two that are neither pending nor
		// acknowledged, inapp first.
		assertNull(run(recovery));
		List<PortalServer.Request> receipts = server.requestsTo(RECEIPT);
		assertEquals(2, receipts.size());
		assertEquals(coins, receipts.get(0).param("signedData", null));
		// recoverPurchaseOrder numbers the posted receipts 0 and 1 in the order they were sent.
		assertEquals("0", receipts.get(0).param("recoverPurchaseOrder", null));
		assertEquals(pass, receipts.get(1).param("signedData", null));
		assertEquals("n-5", receipts.get(1).param("token", null));
		assertEquals("1", receipts.get(1).param("recoverPurchaseOrder", null));
		// A second recovery posts nothing, so both purchases were consumed or acknowledged after
		// posting.
		assertNull(run(recovery()));
		assertEquals(2, server.requestsTo(RECEIPT).size());
	}

	@Test
	public void anUnconsumedPaymentForTheItemIsPostedInsteadOfANewPurchaseAndASubscriptionAcknowledged() throws Exception {
		String pass = purchase("monthly_pass", "n-8", "GPA.8", 0);
		BillingClient.addTestPurchase("subs", pass, sign(pass));
		// An owned monthly_pass subscription exists, so the order with nonce n-9 posts that
		// purchase, with its own nonce n-8, and opens its completion page for GPA.8.
		assertEquals(ApiUrls.baseUrl + "/pass/complete?order_id=GPA.8", open(run(order("monthly_pass", "subs", "n-9"))));
		assertEquals("n-8", server.requestsTo(RECEIPT).get(0).param("token", null));
		// A later recovery posts nothing, so the subscription was acknowledged.
		assertNull(run(recovery()));
		assertEquals(1, server.requestsTo(RECEIPT).size());
	}

	@Test
	public void theServerRefusesWhatDoesNotVerifyAndAFailedPostOpensTheErrorPage() throws Exception {
		String purchase = purchase("coin100", "n-10", "GPA.10", 0);
		BillingClient.buyInNextFlow("inapp", purchase, sign(purchase));
		// The purchase carries nonce n-10 while the order asked for n-11, so the server refuses it
		// with reason=token.
		assertEquals(ApiUrls.baseUrl + "/payment/error?reason=token", open(run(order("coin100", "inapp", "n-11"))));
		purchase = purchase("coin100", "n-12", "GPA.12", 0);
		// The signature covers a purchase with a different order id, so it does not match the data
		// sent: reason=signature.
		BillingClient.buyInNextFlow("inapp", purchase, sign(purchase("coin100", "n-12", "GPA.13", 0)));
		assertEquals(ApiUrls.baseUrl + "/payment/error?reason=signature", open(run(order("coin100", "inapp", "n-12"))));
		purchase = purchase("coin999", "n-14", "GPA.14", 0);
		BillingClient.buyInNextFlow("inapp", purchase, sign(purchase));
		// The server refuses the product coin999 with reason=product.
		assertEquals(ApiUrls.baseUrl + "/payment/error?reason=product", open(run(order("coin999", "inapp", "n-14"))));
		// A null product type ends BillingActivity without starting WebActivity.
		assertNull(run(order("coin100", null, "n-15")));
		// With the server stopped, the post fails and WebActivity opens the bundled page.
		server.stop();
		purchase = purchase("coin100", "n-16", "GPA.16", 0);
		BillingClient.buyInNextFlow("inapp", purchase, sign(purchase));
		assertEquals("file:///android_asset/0-0-0.html", open(run(order("coin100", "inapp", "n-16"))));
		// Restarted so tearDown has a running server to stop.
		server = PortalServer.start(PortalServer.defaultData());
	}

	/** What the page's Portal.purchaseOrderToGoogle starts. */
	private Intent order(String item, String type, String nonce) {
		// The last argument is the page WebActivity returns to when no purchase is made or it is
		// pending.
		portal().purchaseOrderToGoogle(item, type, nonce, "/shop/coin");
		return shadowOf(web.get()).getNextStartedActivity();
	}

	/** What the page's Portal.purchaseOrderRecoveryData starts, as WebActivity does when it starts. */
	private Intent recovery() {
		portal().purchaseOrderRecoveryData();
		return shadowOf(web.get()).getNextStartedActivity();
	}

	private WebJSInterface portal() {
		// The object the WebView exposes to its page under the name Portal.
		return (WebJSInterface) shadowOf(webView()).getJavascriptInterface("Portal");
	}

	/** Runs BillingActivity until it finishes; returns the WebActivity intent it started, if any. */
	private Intent run(Intent intent) throws InterruptedException {
		// setup() starts BillingActivity and Host.runUntil waits for it to finish. The final idle
		// then runs what finishing posted to the main looper before destroy.
		ActivityController<BillingActivity> billing = Robolectric.buildActivity(BillingActivity.class, intent).setup();
		try {
			Host.runUntil(() -> billing.get().isFinishing());
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			billing.destroy();
		}
		// Started intents without a component are skipped, and any other must be WebActivity; null
		// means BillingActivity sent nothing back.
		Intent next = shadowOf(web.get()).getNextStartedActivity();
		while (next != null && next.getComponent() == null) // the conversion tracker's browser page
			next = shadowOf(web.get()).getNextStartedActivity();
		assertTrue(next == null || next.getComponent().getClassName().equals(WebActivity.class.getName()));
		return next;
	}

	/** Hands the intent to the running WebActivity, as the system does; returns the URL it loads. */
	private String open(Intent intent) {
		// WebActivity is reached only with FLAG_ACTIVITY_CLEAR_TOP, which brings back the running
		// instance; newIntent delivers the intent to that instance.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		web.newIntent(intent);
		return shadowOf(webView()).getLastLoadedUrl();
	}

	private WebView webView() {
		return web.get().findViewById(R.id.WebView);
	}

	private static String purchase(String product, String nonce, String order, int state) throws Exception {
		return new JSONObject().put("orderId", order).put("packageName", "net.dalrivik.portal").put("productId", product)
				.put("purchaseTime", 1700000000000L).put("purchaseState", state).put("purchaseToken", "token-" + order)
				.put("obfuscatedAccountId", nonce).toString();
	}

	/** Play's signature over the purchase, with the key whose public half the server stand-in holds. */
	private static String sign(String purchase) throws Exception {
		// The Base64 text of a PKCS#8 RSA private key, read from a test resource; the SHA1withRSA
		// signature over the purchase's UTF-8 bytes is returned Base64-encoded.
		String key = new String(BillingActivityTest.class.getResourceAsStream("play_test_key.txt").readAllBytes(), StandardCharsets.US_ASCII).trim();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
		signer.update(purchase.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signer.sign());
	}

}
