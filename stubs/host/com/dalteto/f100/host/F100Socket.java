/*
 * Stand-in for an RFCOMM socket to the F100: a Robolectric shadow of BluetoothSocket whose streams
 * lead to the F100 stand-in (F100Device) rather than to Robolectric's pipes.
 */
package com.dalteto.f100.host;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothSocket.class)
public class F100Socket extends ShadowBluetoothSocket {
	private final F100Device.Link link = new F100Device.Link();

	@Implementation
	protected void connect() throws IOException {
		super.connect();
		F100Device.print("F100: connected");
	}

	@Implementation
	protected InputStream getInputStream() {
		return link.answers;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return link;
	}

	@Implementation
	protected void close() throws IOException {
		super.close();
		F100Device.print("F100: disconnected");
	}
}
