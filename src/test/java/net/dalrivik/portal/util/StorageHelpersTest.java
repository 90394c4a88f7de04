/*
 * Robolectric checks of three helpers. FileHelper.moveFile must carry a folder of twenty files to
 * its new name and leave the process's count of open descriptors as it was.
 * FileHelper.computeDocumentCrc must cover every byte of a document whose stream reports nothing
 * available. AesCipher.encryptWithIv must throw IOException when its IV entry cannot be created.
 * PsCodeUtils.parsePsCode must turn a code with hex digits into a number and give 0 for one
 * without them. Each test works in its own TemporaryFolder, so the tests share no state.
 */
package net.dalrivik.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.CRC32;

import net.dalrivik.portal.model.AppFlags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file, cipher and code helpers the extra data jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelpersTest {

	/**
	 * JUnit gives each test a new empty directory here and deletes it once the test ends.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMovedFolderLeavesNoFileOpen() throws Exception {
		File from = tmp.newFolder("from");
		// Twenty one-byte files, so a move that left one descriptor open per file would change the
		// count by twenty.
		for (int i = 0; i < 20; i++)
			Files.write(new File(from, "part" + i).toPath(), new byte[] {(byte) i});
		// /proc/self/fd holds one entry per descriptor this process has open, so this check runs
		// only on Linux. The count is taken after the writes above, so they are not counted.
		int open = new File("/proc/self/fd").list().length;
		FileHelper.moveFile(from, new File(tmp.getRoot(), "to"));
		assertEquals(open, new File("/proc/self/fd").list().length);
		// This requires all twenty files to arrive, so a move that does nothing cannot keep the
		// descriptor count equal and pass.
		assertEquals(20, new File(tmp.getRoot(), "to").list().length);
	}

	@Test
	public void aDocumentsCrcCoversAllOfAStreamThatReportsNothingAvailable() {
		byte[] data = "extra data".getBytes();
		Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/1A2B-3C4D%3Ax");
		// The shadow content resolver returns this stream for the uri. Because available() is
		// fixed at 0, code that sized its reads by available() would read nothing and get the CRC
		// of no bytes.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data) {
			@Override
			public synchronized int available() {
				return 0;
			}
		});
		// The expected value is the CRC32 of all ten bytes. The int cast keeps its 32 bits, so a
		// value of 2^31 or more is compared as a negative int.
		CRC32 crc = new CRC32();
		crc.update(data);
		assertEquals((int) crc.getValue(), FileHelper.computeDocumentCrc(DocumentFile.fromSingleUri(RuntimeEnvironment.getApplication(), uri)));
	}

	@Test
	public void dataWhoseIvCantBeSavedIsNotEncrypted() throws Exception {
		File dir = tmp.newFolder();
		// A directory already holding the IV's name makes writing the IV fail. That name depends
		// on AppFlags.isGooglePlay. mkdir must return true, or the case under test is never set
		// up.
		assertTrue(new File(dir, AppFlags.isGooglePlay ? "iv_gp" : "iv").mkdir());
		try {
			AesCipher.encryptWithIv("AES_KEY_16_BYTES", "meta", DocumentFile.fromFile(dir));
			// This line is reached only when encryptWithIv returns normally, and that counts as
			// failure: ciphertext would be left with no IV to decrypt it.
			fail("ciphertext without its IV");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aCodeWhoseDigitsAreNotHexIsNoCode() {
		assertEquals(16400, PsCodeUtils.parsePsCode("pc0010"));
		// The letters 'zz' are not hex digits, so the whole code gives 0, which is what any input
		// that is not a code gives.
		assertEquals(0, PsCodeUtils.parsePsCode("ps00zz"));
	}
}
