package com.dalteto.f100;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.TextView;

import com.dalteto.f100.host.F100Device;
import com.dalteto.f100.host.F100Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each test starts the app as F100Start does: the host part, the real service, the F100 stand-in.
@RunWith(RobolectricTestRunner.class)
public abstract class F100TestCase {
	MainActivity activity;
	F100Data fdata;

	@Before
	public void startApp() {
		activity = F100Host.start();
		fdata = F100Host.service.get().fdata;
	}

	@After
	public void stopApp() throws Exception {
		F100Host.stop();
	}

	// The app's folder on external storage.
	static String f100() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/";
	}

	/**
	 * Gives false only once more than ms wall-clock milliseconds pass with the condition still
	 * false. Between checks the host runs 20 ms, so work posted to the main thread can make
	 * progress.
	 */
	static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			F100Host.run(20);
		}
		return true;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// The click's posted work only takes effect once the host has run for a while.
		F100Host.run(50);
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		F100Host.run(50);
	}

	// Types the program into the editor and presses Run.
	void run(String program) {
		activity.progText.setText(program);
		click(R.id.runButton);
	}

	// Runs the program, and then the main looper once more for the screen's last update.
	boolean runToEnd(String program, long ms) {
		run(program);
		// Even on a timeout the host runs 100 ms more. The caller then asserts the returned flag.
		boolean ended = waitFor(() -> fdata.state == F100Data.STATE_IDLE, ms);
		F100Host.run(100);
		return ended;
	}

	String screen(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// The lines the F100 printed that start with prefix, without it.
	static List<String> device(String prefix) {
		List<String> lines = new ArrayList<String>();
		synchronized (F100Device.log) {
			for (String line : F100Device.log) if (line.startsWith(prefix)) lines.add(line.substring(prefix.length()));
		}
		return lines;
	}
}
