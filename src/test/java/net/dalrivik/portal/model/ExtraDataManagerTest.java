/*
 * Drives ExtraDataManager the way the portal does: it fetches a game's download info and index
 * from a local PortalServer, downloads and unzips each part, and joins the parts into files in the
 * game's Documents folder. Parts are also written and recorded in ResourceDb directly to check how
 * a join treats a leftover file and a joined CRC. Other cases cover a storage tree that can no
 * longer be opened, a missing or empty server answer, and a corrupt zip. A SELECT built by
 * ExtraDataDBUtil is run against its database.
 */
package net.dalrivik.portal.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import net.dalrivik.portal.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PortalServer;

/** The rules ExtraDataManager joins a game's downloaded parts by. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void partsAreJoinedInOrderIntoAFreshFileThatMustMatchItsJoinedCrcIfItHasOne() throws Exception {
		// 100L << 20 bytes is 100 MiB of shared storage.
		Host.sharedStorage(100L << 20);
		Context app = RuntimeEnvironment.getApplication();
		ExtraDataManager manager = new ExtraDataManager(app);
		manager.setDownloadListener(progress -> { });
		manager.setJoinListener(progress -> { });
		// as the portal sets them up at its start
		CookieSyncManager.createInstance(app);
		// The cookie sync and the WebView's user agent are set up here because the manager's
		// requests use them.
		UserAgentProvider.getInstance().setBaseAgent(new WebView(app).getSettings().getUserAgentString());

		// a file over the part size comes in two parts
		File data = folder.newFolder("data");
		File files = new File(data, "games/9/files");
		files.mkdirs();
		Files.write(new File(data, "games/9/game.properties").toPath(),
				"package_name=net.dalrivik.ps0009\ntitle=Big\ntitle_kana=big\nversion=1\nkey=data\n".getBytes());
		// 5 MiB + 1000 bytes is 5,243,880 bytes. The pattern i % 251 repeats every 251 bytes, a
		// period that does not divide the power-of-two sizes, so a part placed at the wrong offset
		// changes the bytes and fails the comparison.
		byte[] big = new byte[5 * 1024 * 1024 + 1000];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte) (i % 251);
		Files.write(new File(files, "big.dat").toPath(), big);
		PortalServer server = PortalServer.start(data);
		try {
			// The URL from the download info leads to the index, whose records list this file in
			// two parts.
			manager.downloadMetaAndInsert("9", manager.fetchDownloadInfo("9", 0).getString("url"), 1, AppFlags.metaFileName, false, false, null);
			List<ResourceItem> parts = manager.getResources("9");
			assertEquals(2, parts.size());
			// Every part is downloaded and unzipped before the join, which reads all of them.
			for (ResourceItem part : parts) {
				manager.downloadResource("9", part);
				manager.unzipResource("9", part);
			}
			manager.joinResources("9");
		} finally {
			server.stop();
		}
		assertArrayEquals(big, Files.readAllBytes(new File(folder("ps0009"), "big.dat").toPath()));

		// a join cut off earlier left part of a file whose index line gives no joined CRC
		manager.insertItem(new ExtraDataFile("8", "net.dalrivik.ps0008", 1, "data", "", "Small", "small", 11, 0, 1, null));
		manager.getItem("8").getDocumentFile();
		File dir = folder("ps0008");
		Files.write(new File(dir, "x_0").toPath(), "hello ".getBytes());
		Files.write(new File(dir, "x_1").toPath(), "world".getBytes());
		// A stale "hello" stands in place of the joined file, left by a join that was cut off.
		Files.write(new File(dir, "x").toPath(), "hello".getBytes());
		ResourceDb resources = new ResourceDb(app);
		// A joined CRC of -1 means no check. The two parts of 6 and 5 bytes make the 11 recorded.
		resources.insert(new ResourceItem("8", "x_0.zip", "x", 0, 6, 0, 1, 11, -1, true));
		resources.insert(new ResourceItem("8", "x_1.zip", "x", 1, 5, 0, 1, 11, -1, true));
		manager.joinResources("8");
		// The join rewrote x from the start instead of appending to the stale bytes.
		assertEquals("hello world", new String(Files.readAllBytes(new File(dir, "x").toPath())));

		// parts that don't join into the file the joined CRC names are refused
		Files.write(new File(dir, "y_0").toPath(), "hello ".getBytes());
		Files.write(new File(dir, "y_1").toPath(), "world".getBytes());
		// Here the joined CRC is 1, which "hello world" does not match.
		resources.insert(new ResourceItem("8", "y_0.zip", "y", 0, 6, 0, 1, 11, 1, true));
		resources.insert(new ResourceItem("8", "y_1.zip", "y", 1, 5, 0, 1, 11, 1, true));
		try {
			manager.joinResources("8");
			fail();
		} catch (ExtraDataBrokenException expected) {
		}
		// The refused join leaves no y file behind.
		assertFalse(new File(dir, "y").exists());
	}

	@Test
	public void queriesSelectSeveralColumnsUnderSeveralConditions() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		new ExtraDataManager(app).insertItem(new ExtraDataFile("8", "net.dalrivik.ps0008", 4, "data", "", "Small", "small", 11, 0, 1, null));
		SQLiteDatabase db = ExtraDataDBUtil.getInstance(app).getReadableDatabase();
		// Selects TITLE and VERSION where APP_ID and PACKAGE_NAME equal the given values, taken in
		// the same order.
		Cursor c = db.rawQuery(ExtraDataDBUtil.buildSelectSql(
				new ExtraDataDBUtil.COLUMNS[] {ExtraDataDBUtil.COLUMNS.TITLE, ExtraDataDBUtil.COLUMNS.VERSION},
				new ExtraDataDBUtil.COLUMNS[] {ExtraDataDBUtil.COLUMNS.APP_ID, ExtraDataDBUtil.COLUMNS.PACKAGE_NAME},
				new String[] {"8", "net.dalrivik.ps0008"}, null), null);
		assertTrue(c.moveToNext());
		assertEquals("Small", c.getString(0));
		// The 4 given at insert is read back as the version.
		assertEquals(4, c.getInt(1));
		c.close();
	}

	@Test
	public void missingOrBrokenDataFailsAsSuchInsteadOfCrashingOrPassing() throws Exception {
		Host.sharedStorage(100L << 20);
		Context app = RuntimeEnvironment.getApplication();
		ExtraDataManager manager = new ExtraDataManager(app);
		CookieSyncManager.createInstance(app);
		UserAgentProvider.getInstance().setBaseAgent(new WebView(app).getSettings().getUserAgentString());
		// a card folder that can't be opened any more, with a game's data recorded in it
		manager.insertItem(new ExtraDataFile("6", "net.dalrivik.ps0006", 1, "data", "", "Gone", "gone", 1, 0, 2,
				Uri.parse("content://com.android.externalstorage.documents/tree/0000-0000%3A")));
		// The tree URI no longer grants access, so there is no document file. Each operation below
		// reports that as false or as a FileNotFoundException instead of crashing.
		assertNull(manager.getItem("6").getDocumentFile());
		ResourceItem gone = new ResourceItem("6", "g_0.zip", "g", 0, 6, 0, 1, 6, 1, true);
		new ResourceDb(app).insert(gone);
		// The part is still listed as needing a download.
		assertEquals(1, manager.getResourcesToDownload("6").size());
		assertFalse(manager.isCrcValid("6", gone));
		assertFalse(manager.syncDatabaseAndStorage("6", manager.getResources("6")));
		assertFalse(manager.deleteResourceFiles("6", gone));
		assertThrows(FileNotFoundException.class, () -> manager.downloadResource("6", gone));
		assertThrows(FileNotFoundException.class, () -> manager.joinResources("6"));
		assertThrows(FileNotFoundException.class, () -> manager.unzipResource("6", manager.getResources("6").get(0)));
		// Uninstall still succeeds and removes the record.
		assertTrue(manager.uninstall("6"));
		assertNull(manager.getItem("6"));
		// no record, and the server can't say what the game's data is
		manager.loadMetaAndInsert("5", "5", false, null);
		// No server is running, so the meta cannot be loaded and nothing is recorded.
		assertNull(manager.getItem("5"));
		// an answer with no body
		PortalServer server = PortalServer.start(folder.newFolder("empty"));
		// A 204 with an empty body makes requestText throw ExtraDataNetworkException instead of
		// returning empty text.
		server.route("/empty", request -> new PortalServer.Response(204, "text/plain", new byte[0]));
		try {
			ExtraDataManager.requestText(ApiUrls.baseUrl + "/empty", false);
			fail();
		} catch (ExtraDataNetworkException expected) {
		} finally {
			server.stop();
		}

		manager.insertItem(new ExtraDataFile("7", "net.dalrivik.ps0007", 1, "data", "", "Seven", "seven", 11, 0, 1, null));
		// The part is inserted not yet completed, so getResourcesToDownload lists it.
		ResourceItem part = new ResourceItem("7", "z_0.zip", "z", 0, 6, 0, 1, 6, -1, false);
		new ResourceDb(app).insert(part);
		// not downloaded yet
		assertEquals(1, manager.getResourcesToDownload("7").size());
		// a part whose zip is corrupt
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("z"));
		out.write(new byte[4096]);
		out.close();
		byte[] bytes = zip.toByteArray();
		// A zip local header is 30 bytes plus the one-byte name "z", so offset 40 lies inside the
		// deflated data. The XOR with 0x55 flips bits there.
		bytes[40] ^= 0x55;
		Files.write(new File(folder("ps0007"), "z_0.zip").toPath(), bytes);
		try {
			manager.unzipResource("7", part);
			fail();
		} catch (ZipException expected) {
		}
		// A failed unzip leaves the part not completed.
		assertFalse(part.isCompleted());
	}

	/** A game's data folder on the device. */
	private static File folder(String code) {
		// The Documents folder under the public external storage, plus dalrivik/<code>/data; for
		// example, "ps0009" gives dalrivik/ps0009/data.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dalrivik/" + code + "/data");
	}
}
