/*
 * Exercises PortalService across Binder as a separate game app would. bind() binds it by component
 * name and wraps the binder in Host.remote before Stub.asInterface, so calls go through the
 * generated Proxy; callbacks and responses are wrapped the same way. The local PortalServer
 * answers messages, and the asserts show it returns the payload reversed. The tests cover token
 * and shared-value access, synchronous and callback sends, the statuses for bad input, offline,
 * maintenance and an unreachable server, and a reset while a send waits in the queue.
 */
package net.dalrivik.portal.service;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.PortalServer;

/** PortalService as a game app uses it: bound by its component name and called through Binder. */
@RunWith(RobolectricTestRunner.class)
public class PortalServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PortalServer server;
	/**
	 * Kept from bind() so that tests can reach the service's message queue and network check
	 * directly.
	 */
	private PortalService service;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/** Binds the service as the manifest declares it and holds it as another app does: through the Proxy. */
	private IPortalService bind() {
		service = Host.bindable(PortalService.class);
		// The connection callback writes into an array because an anonymous class can capture only
		// effectively final locals.
		final IBinder[] bound = new IBinder[1];
		RuntimeEnvironment.getApplication().bindService(new Intent().setComponent(
				new ComponentName("net.dalrivik.portal", PortalService.class.getName())), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the queued bind so that onServiceConnected has set bound[0] before it is read.
		ShadowLooper.idleMainLooper();
		return IPortalService.Stub.asInterface(Host.remote(bound[0]));
	}

	/** The game's callback, called through its Proxy; each answer is read through the IResponse Proxy. */
	private static ICallbackClient callback(final BlockingQueue<IResponse> answers) {
		return ICallbackClient.Stub.asInterface(Host.remote(new ICallbackClient.Stub() {
			@Override
			public void returnOnSend(IResponse res) {
				// The incoming response is wrapped again as a Proxy, so the test reads it through
				// Binder as the game would.
				answers.add(IResponse.Stub.asInterface(Host.remote(res.asBinder())));
			}
		}));
	}

	private static IResponse next(BlockingQueue<IResponse> answers) throws InterruptedException {
		// Waits up to about five seconds for a callback and returns null if none came, which makes
		// the caller's getStatus throw.
		for (int i = 0; i < 50 && answers.isEmpty(); i++) {
			ShadowLooper.idleMainLooper(100, MILLISECONDS);
			Thread.sleep(100);
		}
		return answers.poll();
	}

	@Test
	public void aGameAppSendsAndSharesThroughTheService() throws Exception {
		// the portal stores the token it got at login, Base64
		new PortalPrefs(RuntimeEnvironment.getApplication()).setToken(Base64.encodeToString("game-token".getBytes(), Base64.DEFAULT));
		IPortalService portal = bind();
		assertEquals("game-token", new String(portal.getToken()));

		IResponse response = portal.send("hello".getBytes());
		assertEquals(Response.STATUS_OK, response.getStatus());
		// The server reverses the payload: "hello" comes back as "olleh".
		assertEquals("olleh", new String(response.getData()));

		BlockingQueue<IResponse> answers = new LinkedBlockingQueue<IResponse>();
		portal.sendAndCallback("later".getBytes(), callback(answers));
		IResponse answer = next(answers);
		assertEquals(Response.STATUS_OK, answer.getStatus());
		assertEquals("retal", new String(answer.getData()));

		assertTrue(portal.setSharedInt("coin", 120));
		assertEquals(120, portal.getSharedInt("coin", 0));
		assertTrue(portal.setSharedString("name", "reel"));
		assertEquals("reel", portal.getSharedString("name", ""));
		assertTrue(portal.setSharedLong("boot_time", 5000L));
		assertEquals(5000L, portal.getSharedLong("boot_time", 0L));
		// Setting boot_time also makes boot_time_trust_flag read true.
		assertTrue(portal.getSharedBoolean("boot_time_trust_flag", false));
		// A key outside the shared set is refused and never stored, so reading it returns the
		// default.
		assertFalse(portal.setSharedBoolean("not_shared", true));
		assertFalse(portal.getSharedBoolean("not_shared", false));

		assertTrue(portal.setGameTransactionId("tx-42"));
		assertEquals("tx-42", portal.getGameTransactionId(""));
		// The id written through the service is the same one PortalPrefs reads.
		assertEquals("tx-42", new PortalPrefs(RuntimeEnvironment.getApplication()).getGameTransactionId(""));
	}

	@Test
	public void failuresComeBackAsStatuses() throws Exception {
		IPortalService portal = bind();
		BlockingQueue<IResponse> answers = new LinkedBlockingQueue<IResponse>();

		// An empty message is rejected as INVALID_MESSAGE_FORMAT, both synchronously and through
		// the callback.
		assertEquals(Response.STATUS_INVALID_MESSAGE_FORMAT, portal.send(new byte[0]).getStatus());
		portal.sendAndCallback(new byte[0], callback(answers));
		assertEquals(Response.STATUS_INVALID_MESSAGE_FORMAT, next(answers).getStatus());

		// offline: send answers DISCONNECT; callback messages wait (resetMessages drops them) until
		// the connection comes back
		service.setNetworkStatus(() -> false);
		portal.sendAndCallback("dropped".getBytes(), callback(answers));
		// resetMessages drops the waiting "dropped" message, so only "queued" remains.
		portal.resetMessages();
		portal.sendAndCallback("queued".getBytes(), callback(answers));
		assertEquals(Response.STATUS_DISCONNECT, portal.send("now".getBytes()).getStatus());
		// The synchronous send is not queued: it answers DISCONNECT at once and leaves one message
		// waiting.
		assertEquals(1, service.getMessages().size());
		assertTrue(answers.isEmpty());
		service.setNetworkStatus(() -> true);
		// Once the network check returns true, the connectivity broadcast makes the service send
		// its waiting message.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Only "queued" arrives, reversed.
		assertEquals("deueuq", new String(next(answers).getData()));

		server.stop();
		File data = tmp.newFolder();
		try (FileWriter w = new FileWriter(new File(data, "portal.properties"))) {
			w.write("maintenance=true\n");
		}
		// A server started from a folder with maintenance=true answers as maintenance, with no
		// data.
		server = PortalServer.start(data);
		IResponse maintenance = portal.send("now".getBytes());
		assertEquals(Response.STATUS_MAINTENANCE, maintenance.getStatus());
		assertNull(maintenance.getData());

		server.stop();
		// Set to null so that tearDown does not stop it a second time.
		server = null;
		// With no server running, send returns NG.
		assertEquals(Response.STATUS_NG, portal.send("now".getBytes()).getStatus());
	}

	@Test
	public void aResetLeavesASendThatWaitsItsTurn() throws Exception {
		IPortalService portal = bind();
		// another thread's send is ahead in the queue
		Message first = new Message("first".getBytes(), ApiUrls.SERVICE_API_URL, null, true);
		service.getMessages().add(first);
		BlockingQueue<IResponse> answers = new LinkedBlockingQueue<IResponse>();
		new Thread(() -> {
			try {
				answers.add(portal.send("next".getBytes()));
			} catch (RemoteException e) {
				throw new RuntimeException(e);
			}
		}).start();
		// Gives the thread time to enter send and wait behind first.
		Thread.sleep(300);
		// The reset must not drop the waiting send: after first is removed, "next" goes through
		// and comes back as "txen".
		portal.resetMessages();
		service.getMessages().remove(first);
		assertEquals("txen", new String(next(answers).getData()));
	}
}
