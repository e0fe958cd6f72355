/*
 * Drives the file menu of MainActivity through Robolectric: Open, Delete, Save and Save As, New,
 * the manual view and About. Each test picks a menu item with menu(), fetches the dialog it raised
 * with dialog(), and answers it by item or button. It then checks the files under the data folder
 * and the editor's text and title.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalteto.f100.host.F100Host;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileTest extends F100TestCase {
	static String data() {
		return f100() + "data/";
	}

	/**
	 * Runs the host first so the dialog raised by the last action exists when Robolectric is asked
	 * for the latest one.
	 */
	static AlertDialog dialog() {
		F100Host.run(50);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The 50 ms run after the click lets the button's handler finish its write or delete before
	 * the test asserts on the files.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		F100Host.run(50);
	}

	@Test
	public void openListsTheFrqFilesAndLoadsThePickedOne() {
		menu(R.id.menu_open);
		// Nothing is written yet, so the dialog lists no items.
		assertEquals(0, shadowOf(dialog()).getItems().length);
		ARUtil.writeFile(data() + "b.frq", "dwell 2\n2000");
		ARUtil.writeFile(data() + "a.frq", "dwell 1\n1000");
		// b.frq is written before a.frq to show that the list is sorted by name, not by creation
		// order; notes.txt lacks the .frq ending and is left out.
		ARUtil.writeFile(data() + "notes.txt", "x");
		menu(R.id.menu_open);
		assertArrayEquals(new CharSequence[] {"a.frq", "b.frq"}, shadowOf(dialog()).getItems());
		// After sorting, item 1 is b.frq. Loading it replaces the editor text and sets the window
		// title to the file name.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals("dwell 2\n2000", activity.progText.getText().toString());
		assertEquals("b.frq", activity.getTitle().toString());
	}

	@Test
	public void deleteAsksAndDeletesThePickedFile() {
		ARUtil.writeFile(data() + "a.frq", "1000");
		ARUtil.writeFile(data() + "b.frq", "2000");
		menu(R.id.menu_delete);
		// Item 0 is a.frq. Picking it only raises a confirmation dialog, and the file is removed
		// on the positive button, leaving b.frq in place.
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog confirm = dialog();
		assertEquals("Delete: a.frq?", shadowOf(confirm).getMessage().toString());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(data() + "a.frq").exists());
		assertTrue(new File(data() + "b.frq").exists());
	}

	@Test
	public void newSaveAndSaveAsWriteFilesAndTheLastOneComesBack() {
		activity.progText.setText("dwell 1\n1000");
		menu(R.id.menu_save);
		// no file yet: Save asks for a name, and .frq is added
		AlertDialog saveAs = dialog();
		((EditText) ((ViewGroup) saveAs.findViewById(android.R.id.custom)).getChildAt(0)).setText("prog1");
		press(saveAs, AlertDialog.BUTTON_POSITIVE);
		assertEquals("dwell 1\n1000", ARUtil.readFile(data() + "prog1.frq"));
		assertEquals("prog1.frq", activity.getTitle().toString());
		activity.progText.setText("dwell 1\n3000");
		// With prog1.frq now current, Save writes straight to it without raising a dialog, which
		// is why no press follows.
		menu(R.id.menu_save);
		assertEquals("dwell 1\n3000", ARUtil.readFile(data() + "prog1.frq"));
		menu(R.id.menu_new);
		assertEquals("", activity.progText.getText().toString());
		assertEquals("", activity.getTitle().toString());

		// A fresh activity, built after New cleared the editor, shows the last saved text and
		// title again. The pause, stop and destroy calls release it at the end.
		ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("dwell 1\n3000", again.get().progText.getText().toString());
		assertEquals("prog1.frq", again.get().getTitle().toString());
		again.pause().stop().destroy();
	}

	@Test
	public void manualAndBackToTheEditor() {
		menu(R.id.menu_view_manual);
		// While the manual is shown the editor view is not in the layout. The manual's first child
		// holds the command reference text.
		assertNull(activity.findViewById(R.id.progText));
		ViewGroup manual = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((TextView) manual.getChildAt(0)).getText().toString().contains("sweep START END STEP"));
		menu(R.id.menu_view_editor);
		activity.progText.setText("dwell 0.1\n1000");
		click(R.id.runButton);
		// Back in the editor, a one-step run must send exactly one channel line before going idle.
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE && device("F100: channel ").size() == 1, 3000));
	}

	@Test
	public void aboutShowsTheWebAddress() {
		menu(R.id.menu_help_about);
		String message = shadowOf(dialog()).getMessage().toString();
		String ip = MainActivity.getIPAddress(true);
		assertTrue(message.startsWith("F100 1.0.0"));
		// The expected ending depends on whether getIPAddress finds an address: with one, the
		// message ends with that address and port 8081; without one, it shows the no-network text.
		assertTrue(message, ip.length() > 0 ? message.endsWith("Web server address: " + ip + ":8081") : message.contains("No network connection!"));
	}
}
