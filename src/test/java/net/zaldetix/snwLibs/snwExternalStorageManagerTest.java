/*
 * Robolectric run of ExternalStorageOptionActivity choosing an SD card root, followed by opening a
 * card file by path. Host.sdCard is given the volume id 1A2B-3C4D, the temporary folder and a
 * size. The test then turns the switch on, taps the title and confirms the dialog. It answers the
 * folder picker first with a subfolder, which keeps the activity open and shows another dialog. It
 * then answers with the volume root and persistable read and write grants. Only after that does
 * the activity finish and snwExternalStorageManager report the root as its permitted URI. snwFile
 * then resolves "external:" paths against that root into raw descriptors. The main looper is idled
 * after each step, so posted dialogs and result handling run before the next assertion.
 */
package net.zaldetix.snwLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SwitchCompat;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.activity.ExternalStorageOptionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class snwExternalStorageManagerTest {

	/**
	 * Holds the card's files. Its root is handed to Host.sdCard as the card's directory.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	@Test
	public void theSdCardRootPickedIsKeptAndItsFilesOpenByPathAndAMissingOneGivesMinusOne() throws Exception {
		// newFolder creates Documents/dalrivik. The ten bytes of "extra data" are what must come
		// back through the descriptor opened by path below.
		Files.write(new File(sd.newFolder("Documents", "dalrivik"), "ps0003.dat").toPath(), "extra data".getBytes("UTF-8"));
		// 200L << 20 is 200 × 1,048,576 = 209,715,200 bytes.
		Host.sdCard("1A2B-3C4D", sd.getRoot(), 200L << 20);
		// setup() runs create, start, resume and the first layout, so findViewById finds the
		// switch and the title.
		Activity activity = Robolectric.buildActivity(ExternalStorageOptionActivity.class).setup().get();
		((SwitchCompat) activity.findViewById(R.id.external_storage_option_enable_switch_button)).setChecked(true);
		activity.findViewById(R.id.external_storage_option_title).performClick();
		// Runs the work the click posted, so the dialog exists before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// button returns null when no "OK" is found, and the test then fails with a
		// NullPointerException.
		button(dialog.getWindow().getDecorView(), "OK").performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The OK must have started an activity for result. Its intent is kept so that
		// receiveResult answers that same request.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
				.setData(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1A2B-3C4D:Documents")));
		shadowOf(Looper.getMainLooper()).idle();
		// A subfolder does not end the activity. The latest dialog's OK then opens the picker a
		// second time.
		assertFalse(activity.isFinishing());
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// The empty path after the colon names the root of volume 1A2B-3C4D.
		Uri root = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1A2B-3C4D:");
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(root)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		// The activity finishes only after the root is chosen, and getPermittedUri returns that
		// exact tree uri.
		assertTrue(activity.isFinishing());
		assertEquals(root, snwExternalStorageManager.getPermittedUri());

		// snwFile needs a context set before getNativeFileDescriptor can resolve a path.
		snwFile.setContext(activity);
		// "external:" marks a path relative to the permitted tree. The result is a raw descriptor
		// number, and -1 means the file was not found.
		int fd = snwFile.getNativeFileDescriptor("external:Documents/dalrivik/ps0003.dat");
		// Reading /proc/self/fd/<fd> goes through that descriptor, which shows it is open on
		// ps0003.dat and not on some other file.
		assertEquals("extra data", new String(Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)), "UTF-8"));
		snwFile.closeFileDescriptor(fd);
		// a name that no file has, and one that only ends another file's name, open nothing
		assertEquals(-1, snwFile.getNativeFileDescriptor("external:Documents/dalrivik/ps9999.dat"));
		assertEquals(-1, snwFile.getNativeFileDescriptor("external:Documents/dalrivik/s0003.dat"));
	}

	/**
	 * Searches the view tree depth first in child order and returns the first Button whose text
	 * equals text, or null. A view that is not a ViewGroup fails the loop condition at once, so a
	 * leaf ends its branch.
	 */
	private static Button button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return (Button) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
