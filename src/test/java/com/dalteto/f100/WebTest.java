/*
 * Sends real HTTP requests to the app's web server on port 8081 and checks the answers against the
 * service state and the F100 lines. It covers running programs, the stop, skip, pause, hold and
 * continue controls, the status answer, disconnecting, and saving, opening, uploading and listing
 * files, plus serving pages from the www folder.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalteto.f100.host.F100Device;
import com.dalteto.f100.host.F100Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;

public class WebTest extends F100TestCase {
	// Sends a request to the app's web server; body null for a GET.
	static String web(String path, String body, String type) throws Exception {
		// Only the local loopback address is used, on the port the About text reports.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081" + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// Answers of 400 and above carry their body on the error stream. Either stream can be
		// null, hence the check below.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		if (in != null) in.transferTo(answer);
		// Trimming drops a trailing newline, so tests can compare against bare text like "ok".
		return answer.toString("UTF-8").trim();
	}

	static String form(String... pairs) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Only values are URL-encoded, and the first pair gets no "&". For example,
			// form("fname", "a b", "run", "1") gives "fname=a+b&run=1", and newlines become %0A.
			body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return body.toString();
	}

	static String webRun(String program) throws Exception {
		return web("/cgi/run", form("progtext", program, "run", "1"), "application/x-www-form-urlencoded");
	}

	@Test
	public void anEmptyRunLeavesTheNextRunWorking() throws Exception {
		// An empty program is accepted with "ok" and returns to idle. The next program must still
		// send both of its frequencies.
		assertEquals("ok", webRun(""));
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 1000));
		F100Host.run(500);
		assertEquals("ok", webRun("dwell 0.2\n1000\n2000"));
		assertTrue(waitFor(() -> device("F100: channel ").size() == 2, 3000));
		assertEquals(Arrays.asList("A 1000.000 Hz", "A 2000.000 Hz"), device("F100: channel "));
	}

	@Test
	public void controlsWhileIdleLeaveTheNextRunWorking() throws Exception {
		for (String control : new String[] {"stop", "skip", "pause", "hold", "continue"}) {
			assertEquals("ok", web("/cgi/" + control, null, null));
			// Each control sent while idle answers "ok" and leaves the state idle; the assertion
			// message names the control that failed.
			assertEquals(control, F100Data.STATE_IDLE, fdata.state);
		}
		assertEquals("ok", webRun("dwell 0.2\n1000"));
		assertTrue(waitFor(() -> device("F100: channel ").size() == 1, 3000));
	}

	@Test
	public void controlsDuringARun() throws Exception {
		webRun("dwell 10\n1000\n2000\n3000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		web("/cgi/skip", null, null);
		assertTrue(waitFor(() -> F100Device.freq[0] > 1999, 1500));
		web("/cgi/pause", null, null);
		// The state is checked right after the request returns, with no waiting, so pause and
		// continue set it before the answer is sent.
		assertEquals(F100Data.STATE_PAUSE, fdata.state);
		web("/cgi/continue", null, null);
		assertEquals(F100Data.STATE_CONTINUE, fdata.state);
		web("/cgi/stop", null, null);
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 1500));
		// Stop comes while 2000 Hz is running, so 3000 Hz never reaches the F100.
		assertEquals(Arrays.asList("A 1000.000 Hz", "A 2000.000 Hz"), device("F100: channel "));
	}

	@Test
	public void statusAnswersTheTimesAndTheError() throws Exception {
		webRun("dwell 1\n1000\n2000");
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_RUNNING, 2000));
		F100Host.run(1200);
		String status = web("/cgi/status", null, null);
		// The elapsed time may read 1 or 2 s depending on timing. The total is two 1 s steps, and
		// the error is empty while running.
		assertTrue(status, status.matches("\\{ error:'', elapsedtime:'0h:00m:0[12]s', totaltime:'0h:00m:02s' }"));
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 3000));
		webRun("dwell 1\nbogus");
		assertTrue(waitFor(() -> fdata.error == 1, 2000));
		assertTrue(web("/cgi/status", null, null).startsWith("{ error:'Error on line 2 : Invalid command:bogus'"));
	}

	@Test
	public void disconnectStopsTheRunAndClosesTheLink() throws Exception {
		webRun("dwell 10\n1000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		// Disconnect answers with an empty body and drops the link at once, before the run has
		// finished going idle.
		assertEquals("", web("/cgi/disconnect", null, null));
		assertFalse(fdata.dIO.connected);
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 1500));
		assertTrue(device("F100: ").contains("disconnected"));
	}

	@Test
	public void filesThroughTheWeb() throws Exception {
		String urlencoded = "application/x-www-form-urlencoded";
		// The "../" in the name does not take the file out of the data folder: it is saved as
		// data/web.frq.
		assertEquals("ok", web("/cgi/save", form("fname", "../web.frq", "progtext", "dwell 1\n1000"), urlencoded));
		assertEquals("dwell 1\n1000", ARUtil.readFile(f100() + "data/web.frq"));
		assertEquals("dwell 1\n1000", web("/cgi/openfile", form("fname", "web.frq"), urlencoded));
		// A multipart body with boundary XyZ and CRLF line ends. Its one part, named "file", has
		// filename up.frq and content "dwell 2\n500", which is saved under that name in the data
		// folder.
		String upload = "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.frq\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\ndwell 2\n500\r\n--XyZ--\r\n";
		assertEquals("ok", web("/cgi/upload", upload, "multipart/form-data; boundary=XyZ"));
		assertEquals("dwell 2\n500", ARUtil.readFile(f100() + "data/up.frq"));
		String list = web("/cgi/filelist", null, null);
		// Each list entry ends with a comma, so both names are matched with the comma that follows
		// them.
		assertTrue(list, list.startsWith("{ filelist:[") && list.contains("{name:'web.frq'},") && list.contains("{name:'up.frq'},"));

		new File(f100() + "www").mkdirs();
		ARUtil.writeFile(f100() + "www/index.html", "<html>F100</html>");
		// A request for "/" answers with f100/www/index.html.
		assertEquals("<html>F100</html>", web("/", null, null));
	}
}
