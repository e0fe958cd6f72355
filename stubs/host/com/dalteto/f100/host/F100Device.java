/*
 * Stand-in for the F100 frequency generator at the far end of Bluetooth: a Robolectric shadow of
 * BluetoothDevice whose RFCOMM sockets (F100Socket) lead to it. It takes what DevIO, FGen3,
 * F100Data, FPGAUpdater and testBT write, in the writing thread, so that its answer is there at
 * once: 'k' is answered with 'K', 'D' with its digital inputs; it keeps what the 'p' packets set
 * (frequency word of channel A or B, channel enables, duty); after 'F' it keeps each firmware page
 * and acknowledges it with 1, or 0 for a page a test has it reject. It prints each command it
 * decodes as one line, except the digital-input reads that the app polls several times a second.
 */
package com.dalteto.f100.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class F100Device extends ShadowBluetoothDevice {
	// Steps of the frequency word per Hz: 2^40 / 1e9
	static final double STEPS_PER_HZ = 1099.511627776;
	static final int PAGE = 128;

	// The F100's state, kept across connections
	public static final double[] freq = new double[2];
	public static final double[] duty = new double[2];
	public static volatile int enables;
	public static volatile int digInput;
	// The page it answers 0 to instead of 1, counting from 1; 0 for none
	public static volatile int rejectPage;
	public static final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	// Each line printed, in order
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public static void clear() {
		freq[0] = freq[1] = 0;
		duty[0] = duty[1] = 0;
		enables = 0;
		digInput = 0;
		rejectPage = 0;
		firmware.reset();
		log.clear();
	}

	// A new socket for each connection, unlike Robolectric's one socket that stays closed.
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		// The uuid is ignored here. On Android it selects the service record the socket connects
		// to.
		return Shadow.newInstanceOf(BluetoothSocket.class);
	}

	static void print(String line) {
		log.add(line);
		System.out.println(line);
	}

	// What the F100 answers, for the app to read.
	static class Answers extends InputStream {
		private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

		public int available() {
			return bytes.size();
		}

		public int read() throws IOException {
			try {
				return bytes.take();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}

	// One connection: what the app writes reaches the F100 here.
	static class Link extends OutputStream {
		final Answers answers = new Answers();
		private ByteArrayOutputStream packet;
		private boolean upload;
		private long lastPage;
		private int pages;
		private int bytes;

		public void write(int b) {
			write(new byte[] {(byte) b}, 0, 1);
		}

		public synchronized void write(byte[] b, int off, int len) {
			// An upload ends with a short page; a pause of a second ends it too.
			if (upload && System.currentTimeMillis() - lastPage > 1000) endUpload();
			if (upload) {
				page(b, off, len);
				return;
			}
			for (int i = off; i < off + len; i++) {
				int c = b[i] & 0xff;
				if (packet != null) {
					packet.write(c);
					byte[] p = packet.toByteArray();
					if (p.length == 1 + (p[0] & 0xff)) {
						packet = null;
						decode(p);
					}
				} else if (c == 'p') {
					packet = new ByteArrayOutputStream();
				} else if (c == 'k') {
					answer('K');
					print("F100: check, answered K");
				} else if (c == 'D') {
					answer(digInput);
				} else if (c == 'F') {
					// the rest of this write is the first page
					upload = true;
					pages = 0;
					bytes = 0;
					lastPage = System.currentTimeMillis();
					if (i + 1 < off + len) page(b, i + 1, off + len - i - 1);
					return;
				}
				// any other byte: the zero bytes sent on connect
			}
		}

		private void answer(int b) {
			answers.bytes.add(b & 0xff);
		}

		// [count, register, payload...]
		private void decode(byte[] p) {
			int[] b = new int[6];
			for (int i = 1; i < p.length && i <= b.length; i++) b[i - 1] = p[i] & 0xff;
			switch (b[0]) {
				case 1:
				case 2:
					long word = b[1] | b[2] << 8 | b[3] << 16 | (long) b[4] << 24;
					freq[b[0] - 1] = word / STEPS_PER_HZ;
					print(String.format("F100: channel %c %.3f Hz", 'A' + b[0] - 1, freq[b[0] - 1]));
					break;
				case 8:
					enables = b[1];
					StringBuilder on = new StringBuilder();
					for (int i = 0; i < 6; i++) if ((enables & (0x20 >> i)) != 0) on.append(' ').append((char) ('A' + i));
					print("F100: outputs" + (on.length() == 0 ? " off" : on));
					break;
				case 7:
					int chan = b[1] == 4 ? 0 : 1;
					duty[chan] = b[2] / 0.64;
					print(String.format("F100: duty %s %.1f %%", chan == 0 ? "A" : "B-F", duty[chan]));
					break;
				default:
					print("F100: unknown register " + b[0]);
			}
		}

		private void page(byte[] b, int off, int len) {
			firmware.write(b, off, len);
			pages++;
			bytes += len;
			lastPage = System.currentTimeMillis();
			answer(pages == rejectPage ? 0 : 1);
			if (len < PAGE) endUpload();
		}

		private void endUpload() {
			upload = false;
			print("F100: firmware " + bytes + " bytes in " + pages + " pages");
		}
	}
}
