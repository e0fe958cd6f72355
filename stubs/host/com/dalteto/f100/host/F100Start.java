/*
 * The start of the app on this machine, with Robolectric as the Android host (F100Host) and the
 * F100 stand-in (F100Device): opens MainActivity, prints where its f100 folder is, then prints the
 * screen's status lines whenever they change, while the web interface answers on port 8081. Runs
 * until stopped, or for -Df100.seconds=N seconds:
 *   mvn test -Dtest=F100Start -Df100.seconds=60
 */
package com.dalteto.f100.host;

import android.os.Environment;
import android.widget.TextView;

import com.dalteto.f100.MainActivity;
import com.dalteto.f100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class F100Start {
	static final int[] LINES = {R.id.batteryInfo, R.id.consoleText, R.id.msgText, R.id.errorText, R.id.timeText};

	@Test
	public void start() throws Exception {
		long seconds = Long.getLong("f100.seconds", 0);
		long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
		MainActivity activity = F100Host.start();
		System.out.println("f100 folder: " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100");
		System.out.println("web interface: http://127.0.0.1:8081/");
		String[] shown = new String[LINES.length];
		while (System.currentTimeMillis() < end) {
			F100Host.run(100);
			for (int i = 0; i < LINES.length; i++) {
				TextView view = (TextView) activity.findViewById(LINES[i]);
				String text = view == null ? "" : view.getText().toString();
				if (!text.equals(shown[i])) {
					shown[i] = text;
					System.out.println("screen " + activity.getResources().getResourceEntryName(LINES[i]) + ": " + text);
				}
			}
		}
		F100Host.stop();
	}
}
