/*
 * Checks what starting the app sets up: the editor and the five control buttons, the options menu,
 * and the data and log folders. It also checks the bound service with its link to the F100, the
 * foreground notification and the battery line. Two more tests cover the web port being freed when
 * the service stops, and the battery and time lines following the service.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BatteryManager;
import android.os.Environment;
import android.view.Menu;
import android.widget.Button;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;

import com.dalteto.f100.host.F100Host;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

public class StartTest extends F100TestCase {
	@Test
	public void startOpensEditorAndConnectsService() {
		assertTrue(activity.findViewById(R.id.progText) instanceof MultiAutoCompleteTextView);
		for (int id : new int[] {R.id.runButton, R.id.stopButton, R.id.pauseButton, R.id.skipButton, R.id.holdButton}) {
			assertTrue(activity.findViewById(id) instanceof Button);
		}
		// A PopupMenu provides an empty Menu to pass to onCreateOptionsMenu, so the items it adds
		// can be looked up.
		Menu menu = new PopupMenu(activity, activity.progText).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.menu_open));
		assertNotNull(menu.findItem(R.id.menu_test_bt));
		String f100 = Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100";
		assertTrue(new File(f100 + "/data").isDirectory());
		assertTrue(new File(f100 + "/log").isDirectory());

		assertTrue(activity.isBound);
		assertTrue(fdata.dIO.connected);
		assertEquals(F100Data.STATE_IDLE, fdata.state);
		// The first line the F100 prints on connecting is "connected".
		assertEquals("connected", device("F100: ").get(0));
		assertNotNull(shadowOf(F100Host.service.get()).getLastForegroundNotification());
		assertEquals("Battery: 87% dis-charging", screen(R.id.batteryInfo));
	}

	@Test
	public void destroyingTheServiceFreesTheWebPort() throws Exception {
		F100Host.stop();
		// Binding port 8081 throws if the web server still holds it, so this only passes once
		// stopping has released the port.
		new ServerSocket(8081).close();
	}

	@Test
	public void batteryAndTimeLinesFollowTheService() {
		F100Host.battery(42, BatteryManager.BATTERY_STATUS_CHARGING);
		// A battery change sent through the host must reach the battery line on screen.
		assertTrue(waitFor(() -> screen(R.id.batteryInfo).equals("Battery: 42% charging"), 2000));
		// the screen asks for the time every second; the answers keep the watchdog content
		F100Host.run(4000);
		// After four seconds of these time requests the app still counts the F100 as connected.
		assertTrue(activity.f100Connected);
		assertEquals("Elapsed time:0h:00m:00s", screen(R.id.timeText));
	}
}
