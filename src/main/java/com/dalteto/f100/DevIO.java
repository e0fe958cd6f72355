/*
 * Manages the Bluetooth serial link to a bonded device named "F100". findBT picks the device,
 * openBT opens an RFCOMM socket and its streams, and connect runs both with one retry, then sends
 * ten zero bytes. The public stream fields are also read directly by FPGAUpdater. Reads poll
 * available() with an iteration cap instead of blocking. close resets every field so connect can
 * run again.
 */
package com.dalteto.f100;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class DevIO{
	public static final int RET_OK=0;
	public static final int RET_NO_BT=-1;
	public static final int RET_BT_DISABLED=-2;
	public static final int RET_NO_F100=-3;
	public static final int RET_ERR_CONNECT=-4;

	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothDevice mmDevice=null;
	public OutputStream mmOutputStream=null;
	public InputStream mmInputStream=null;
	public BluetoothSocket mmSocket=null;
	public boolean connected=false;
	/**
	 * Construction already attempts the link, so check connected or call connect again.
	 */
	DevIO() {
		connect();
	}
	/**
	 * Returns RET_OK only if connected is true after at most two openBT attempts. The retry's
	 * result is ignored because connected records whether both streams were obtained. Other findBT
	 * codes pass through.
	 */
	public int connect() {
		int ret=findBT();
		if (ret==RET_OK) {
			if (!openBT()) {
				close();
				Log.i("F100","First Bluetooth connect attempt failed, trying again...");
				openBT();
			}
			if (connected) {
				byte[] cmd=new byte[10];
				for (int i=0; i<10; i++) cmd[i]=0;
				write(cmd);
				return RET_OK;
			} else return RET_ERR_CONNECT;
		}
		return ret;
	}
	public int findBT() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter == null) {
			Log.i("F100","No bluetooth adapter available");
			return RET_NO_BT; //no bluetooth adapter available
		}
		if(!mBluetoothAdapter.isEnabled()) {
			Log.i("F100","BT not enabled");
			return RET_BT_DISABLED; //try again later
		}		mBluetoothAdapter.cancelDiscovery();
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		if(pairedDevices.size() > 0) {
			for(BluetoothDevice dev : pairedDevices){
				Log.i("F100",String.valueOf(dev.getName()));
		        if("F100".equals(dev.getName())) {
		        	mmDevice = dev;
		    		Log.i("F100","Bluetooth Device Found");
		            return RET_OK;
		        }
		    }
		}
		return RET_NO_F100;
	}
	
	boolean openBT() {
		connected=false;
		if (mmDevice == null) return false; 
		UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
		try {
		    mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		    if (mmSocket == null) return false;
			Log.i("F100", "BT Socket created");
		    mmSocket.connect();
			Log.i("F100", "BT Socket connected");
	        mmOutputStream = null;
	        mmInputStream = null;
			mmOutputStream = mmSocket.getOutputStream();
		    mmInputStream = mmSocket.getInputStream();
			Log.i("F100", "BT Socket got streams");
		} catch (Exception e) {
		    Log.i("F100","Error connecting to BT: "+e.getMessage());
		    connected=false;
		    return false;
		}
		// openBT still returns true when a stream is null; connected carries that case.
		if (mmInputStream == null || mmOutputStream == null) connected=false;
		else connected=true;
		return true;
	}

	boolean write(byte[] data)
	{
		if (mmOutputStream==null) {
		    Log.i("F100","BT not connected");
			return false;
		}
		try {
		    mmOutputStream.write(data);
		    mmOutputStream.flush();
		} catch (Exception e) {
			Log.i("F100", "Write BT error: "+e.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Copies up to len bytes, polling available() at most 100000 times in total. Returns the count
	 * copied, below len on timeout, or 0 when not connected or on an exception.
	 */
	int read(byte[] data, int len)
	{
		int pos=0;
		int n;
		int i=0;
		
		if (mmInputStream==null) {
			Log.i("F100","BT not connected");
			return 0;
		}
		try {
			while((pos<len) && (i<100000)) {
				n=mmInputStream.available();
				if (n==0) {i++; continue;}
				if (n>len-pos) n=len-pos;
				mmInputStream.read(data,pos,n);
				pos=pos+n;
				i++;
			}
			return pos;
		} catch (Exception e) {
			Log.i("F100", "Read BT error: "+e.getMessage());
			return 0;
		}
	}
	/**
	 * Returns the byte as 0–255: -1 when not connected, -3 when 100000 polls find nothing, -2 on
	 * an exception.
	 */
	int readc()
	{
		int tries=0;
		byte theByte[] = new byte [1];
		if (mmInputStream==null) {
			Log.i("F100","BT not connected");
			return -1;
		}
		try {
			int n=0;
			while((n==0) && (tries < 100000)) {
				n=mmInputStream.available();
				tries=tries+1;
			}
			if (n==0) return -3;
			n=mmInputStream.read(theByte,0,1);
			return theByte[0] & 0xff;
		} catch (Exception e) {
			Log.i("F100", "Read BT error: "+e.getMessage());
			return -2;
		}
	}
	void close()
	{
		try {
			if (mmOutputStream != null) mmOutputStream.close();
			if (mmInputStream != null) mmInputStream.close();
			if (mmSocket != null) mmSocket.close();
		} catch (Exception e) {
			Log.i("F100",e.toString());
		}
		mmOutputStream=null;
		mmInputStream=null;
		mmSocket=null;
		connected=false;
		Log.i("F100","closed dIO");
		ARUtil.ServerLog("F100 Server closed dIO");
	}
	/**
	 * Sends 'D' and returns readc's result, with the same negative codes, or -5 if writing throws.
	 */
	int readDigInput()
	{
		if (mmInputStream==null) return -1;
		try {
			mmOutputStream.write('D');
			return readc();
		} catch (Exception e) {
			return -5;
		}
	}
	/**
	 * Sends 'k' and returns 0 only for the reply 'K'. Returns -1 without streams, -2 for any other
	 * reply or timeout, -5 on exception.
	 */
	int checkConnect()
	{
		if (mmInputStream==null || mmOutputStream == null) return -1;
		try {
			mmOutputStream.write('k');
			if (readc() != 'K') return -2;
			return 0;
		} catch (Exception e) {
			return -5;
		}
	}
}
