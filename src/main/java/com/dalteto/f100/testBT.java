/*
 * Sends a byte array over the device link on its own thread: a first packet of one leading byte
 * plus the first 128 data bytes, then the rest in 128-byte chunks, reading and logging one
 * response byte after each packet.
 */
package com.dalteto.f100;

import android.util.Log;

public class testBT extends Thread {
	
	public byte[] data;
	public F100Data fdata;
	int runs=1;
	
	public void run() {
		byte[] d2;
		d2 = new byte[129];
		d2[0]=0x46;
		// data must hold at least 128 bytes or this copy throws.
		for(int k=0;k<128;k++) {
			d2[k+1]=data[k];
		}
		fdata.dIO.write(d2);
		
    	//
    	// read the result
    	//
    	try {
		Log.i("F100","waiting for response");
		int ret=fdata.dIO.mmInputStream.read();
    	Log.i("F100","Page 1: " + String.valueOf(ret));
    	} catch (Exception x) {
    		Log.i("F100",x.toString());
    	}
    	
    	int i=128; // we have already written the first 128 bytes
    	int ret;
    	d2 = new byte[128]; // possible full length of write in bytes
		int remain = data.length - 128;
		while(remain>0) {
			// The last chunk shrinks to what is left: for 300 bytes the chunks after the first are
			// 128 and 44.
			if(remain<128) d2 = new byte[remain];
			for(int k=0;k<d2.length;k++) {
				d2[k]=data[i+k];
			}
			fdata.dIO.write(d2);
			i=i+d2.length;
			remain=remain-d2.length;
        	//
        	// read the result
        	//
        	try {
        // A failed read is only logged, and sending goes on.
        ret=	fdata.dIO.mmInputStream.read();
        	Log.i("F100","Remain: " + String.valueOf(remain) + " Ret: " + String.valueOf(ret));
        	} catch (Exception x) {
        		Log.i("F100",x.toString());
        	}
    		
		}
		Log.i("F100","Wrote data");
	}

}
