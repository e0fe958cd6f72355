/*
 * Covers the Tools menu: disconnecting and reconnecting to the F100, and the FPGA update, which
 * downloads a zip through a local HTTP server set up as a proxy. The update checks the zip's
 * checksum and sends the firmware in acknowledged pages. Test BT sends a local firmware file the
 * same way. Each check reads the bytes the F100 kept and the message on the error line.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalteto.f100.host.F100Device;
import com.dalteto.f100.host.FirmwareServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ToolsTest extends F100TestCase {
	static final byte[] FIRMWARE = new byte[300];
	static {
		// 300 bytes make three 128-byte pages for the F100: 128, 128 and a short 44 that ends the
		// upload.
		for (int i = 0; i < FIRMWARE.length; i++) FIRMWARE[i] = (byte) (i * 7);
	}

	@Test
	public void disconnectThenConnectAndTheNextRunReconnects() {
		menu(R.id.menu_disconnect);
		assertFalse(fdata.dIO.connected);
		// The last line the F100 prints is "disconnected".
		assertEquals("disconnected", device("F100: ").get(device("F100: ").size() - 1));
		menu(R.id.menu_connect);
		assertEquals("Server already running", ShadowToast.getTextOfLatestToast());
		// After the "Server already running" toast, the next run still reconnects and sends its
		// frequency.
		assertTrue(runToEnd("dwell 0.1\n1000", 3000));
		assertTrue(fdata.dIO.connected);
		assertEquals(Arrays.asList("A 1000.000 Hz"), device("F100: channel "));
	}

	static byte[] zip(String sum) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip holds the firmware as fpga.bin and the given checksum text as fpga.sum, stored
		// exactly as passed.
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("fpga.bin"));
		zip.write(FIRMWARE);
		zip.putNextEntry(new ZipEntry("fpga.sum"));
		zip.write(sum.getBytes());
		zip.close();
		return bytes.toByteArray();
	}

	// Tools > Update FPGA with the firmware server stand-in behind the proxy settings.
	void updateFrom(byte[] zip) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		HttpServer server = FirmwareServer.start(0, zip);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// http.proxyHost and http.proxyPort send the app's HttpURLConnection requests through this
		// local server, whatever URL it asks for. They are cleared in finally so a failed
		// assertion does not leave the proxy set for later tests.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			menu(R.id.menu_update_fpga);
			assertTrue(waitFor(() -> screen(R.id.errorText).endsWith("updating firmware!"), 5000));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	@Test
	public void updateFpgaDownloadsChecksAndSendsTheFirmware() throws Exception {
		int sum = ARUtil.checksum(FIRMWARE);
		updateFrom(zip(sum + "|fpga.bin"));
		assertEquals("Done updating firmware!", screen(R.id.errorText));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The F100 receives the checksum's high byte, then its low byte, then 1, followed by the
		// firmware. For example, a sum of 0x1234 arrives as 0x12, 0x34, 1.
		expected.write(new byte[] {(byte) (sum >> 8), (byte) sum, 1});
		expected.write(FIRMWARE);
		assertArrayEquals(expected.toByteArray(), F100Device.firmware.toByteArray());
	}

	@Test
	public void updateFpgaWithAWrongChecksumSendsNothing() throws Exception {
		// With a sum one higher than the real one, the update fails before anything is sent.
		updateFrom(zip(String.valueOf(ARUtil.checksum(FIRMWARE) + 1)));
		assertEquals("Error updating firmware!", screen(R.id.errorText));
		assertEquals(0, F100Device.firmware.size());
	}

	@Test
	public void updateFpgaFailsWhenTheF100RejectsAPage() throws Exception {
		// The F100 answers 0 to the second page, and the update reports an error.
		F100Device.rejectPage = 2;
		updateFrom(zip(ARUtil.checksum(FIRMWARE) + "|fpga.bin"));
		assertEquals("Error updating firmware!", screen(R.id.errorText));
	}

	@Test
	public void testBtSendsTheFirmwareFileInPages() throws Exception {
		// Test BT reads fpga.bin from the app folder and sends it without the checksum header, so
		// the F100 keeps exactly FIRMWARE.
		FileOutputStream bin = new FileOutputStream(f100() + "fpga.bin");
		bin.write(FIRMWARE);
		bin.close();
		menu(R.id.menu_test_bt);
		assertTrue(waitFor(() -> device("F100: firmware ").size() == 1, 3000));
		assertEquals("300 bytes in 3 pages", device("F100: firmware ").get(0));
		assertArrayEquals(FIRMWARE, F100Device.firmware.toByteArray());
	}
}
