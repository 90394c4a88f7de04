package net.dalrivik.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.dalrivik.portal.model.AppFlags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The file, cipher and code helpers the extra data jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StorageHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aMovedFolderLeavesNoFileOpen() throws Exception {
		File from = tmp.newFolder("from");
		for (int i = 0; i < 20; i++)
			Files.write(new File(from, "part" + i).toPath(), new byte[] {(byte) i});
		int open = new File("/proc/self/fd").list().length;
		FileHelper.moveFile(from, new File(tmp.getRoot(), "to"));
		assertEquals(open, new File("/proc/self/fd").list().length);
		assertEquals(20, new File(tmp.getRoot(), "to").list().length);
	}

	@Test
	public void dataWhoseIvCantBeSavedIsNotEncrypted() throws Exception {
		File dir = tmp.newFolder();
		assertTrue(new File(dir, AppFlags.isGooglePlay ? "iv_gp" : "iv").mkdir());
		try {
			AesCipher.encryptWithIv("AES_KEY_16_BYTES", "meta", DocumentFile.fromFile(dir));
			fail("ciphertext without its IV");
		} catch (IOException expected) {
		}
	}

	@Test
	public void aCodeWhoseDigitsAreNotHexIsNoCode() {
		assertEquals(16400, PsCodeUtils.parsePsCode("pc0010"));
		assertEquals(0, PsCodeUtils.parsePsCode("ps00zz"));
	}
}
