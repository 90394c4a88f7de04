/*
 * Robolectric check of snwLibsDialogFragment built with a title, message, both button texts, a
 * recording callback and setCancelable(false). The test shows it under tag "sd" and reads the
 * AlertDialog it creates. The dialog must show the two texts and stay up after back. A positive
 * click must close it, calling onPositiveClick and then onDismiss2, each with the tag. The
 * Recorder writes each callback into the static calls list, and the final assertion compares
 * against that list.
 */
package net.zaldetix.snwLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class snwLibsDialogFragmentTest {

	/**
	 * This list is static and never cleared, so it lasts across tests in this class. The single
	 * assertion expects only this test's two entries, so a new test here must clear it first.
	 */
	static final List<String> calls = new ArrayList<String>();

	/**
	 * Logs each callback as its event word and the tag, in the order the calls arrive.
	 */
	static class Recorder implements snwLibsDialogFragment.OnClickListener {
		public void onCancel2(String tag) { calls.add("cancel " + tag); }
		public void onDismiss2(String tag) { calls.add("dismiss " + tag); }
		public void onNegativeClick(String tag) { calls.add("negative " + tag); }
		public void onPositiveClick(String tag) { calls.add("positive " + tag); }
	}

	@Test
	public void aTextDialogShowsItsTextsStaysUpOnBackWhenNotCancelableAndReportsItsButton() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		snwLibsDialogFragment fragment = snwLibsDialogFragment.newInstance();
		fragment.setTitle("Storage");
		fragment.setMessage("Use the SD card?");
		fragment.setPositiveText("Yes");
		fragment.setNegativeText("No");
		fragment.setCallback(new Recorder());
		fragment.setCancelable(false);
		// Every callback receives this tag "sd", which is why the entries end in "sd".
		fragment.show(activity.getFragmentManager(), "sd");
		// Idling lets the fragment create and show its dialog before getDialog is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		assertEquals("Storage", shadowOf(dialog).getTitle());
		assertEquals("Use the SD card?", shadowOf(dialog).getMessage());
		// Because the fragment is not cancelable, back must neither close the dialog nor reach
		// onCancel2, and no "cancel sd" entry appears.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dismissal work the click posted, so the dismiss callback has been called before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The positive click comes before the dismiss, and there are no negative or cancel
		// entries.
		assertEquals("[positive sd, dismiss sd]", calls.toString());
	}
}
