/*
 * Runs as a thread that downloads a zipped FPGA image and unpacks it under f100 on external
 * storage. It checks fpga.bin against fpga.sum with ARUtil.checksum, then streams the image to the
 * generator through fdata.dIO. Progress goes to the UI through fdata.errMsg. error ends as 0 on
 * success, 1 if unzipping fails, 2 on a checksum mismatch, 3 if the image is unreadable, 4 for
 * other exceptions, 5 for a reply other than 1, and 6 or 7 for a failed reply read. done is then
 * set and state returns to STATE_IDLE.
 */
package com.dalteto.f100;

import android.os.Environment;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FPGAUpdater extends Thread {
	public F100Data fdata;
	public int sum;
	public String fpath=null;
	public String surl=null;
	public String unzipPath=null;
	public int error=0;
	public boolean done=false;
    int ret=0;
    public void run()
    {
    	try {
	    	fdata.state = F100Data.STATE_UPDATEFPGA;
	    	fdata.errMsg = "Downloading firmware...";
	    	fdata.sendMessageToUI();
	    	
	    	sum=0;
	      	surl = "http://firmware.example/sw/f101/fpga.zip";
			URL url = new URL(surl);
	        URLConnection connection = url.openConnection();
	        connection.connect();
	        fpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/fpga.zip";
	        unzipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/";
	        // download the file
	        InputStream input = connection.getInputStream();
	        // unzipPath ends in a separator because unzipFile appends entry names to it.
	        OutputStream output = new FileOutputStream(fpath);
	        byte data[] = new byte[1024];
	        int count;
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	        }
	        output.flush();
	        output.close();
	        input.close();
	        if (fpath.endsWith(".zip")) {
	        	if (!ARUtil.unzipFile(fpath, unzipPath)) {
	        		Log.i("F100","Error unzipping file");
	        		error=1;
	        	}
	        	else {
	        		data=ARUtil.readByteFile(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/f100/fpga.bin");
	        		if (data==null) {
	        			Log.i("F100","Error computing checksum");
	        			error=3;
	        		}
	        		else {
	        			sum=ARUtil.checksum(data);
	        			String[] prgInfo = ARUtil.readFile(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/f100/fpga.sum").split("\\|");
	        			// The decimal checksum must equal the text before the first "|"; a sum of
	        			// 32770 needs fpga.sum to begin "32770".
	        			if (!(String.valueOf(sum).equals(prgInfo[0]))) {
	        				Log.i("F100","Incorrect checksum");
	        		    	fdata.errMsg = "Incorrect firmware checksum!";
	        		    	fdata.sendMessageToUI();
	        				error=2;
	        			}
	        			else {
	        		    	fdata.errMsg = "Copying firmware to generator...";
	        		    	fdata.sendMessageToUI();
	        				Log.i("F100","Checksum ok");
	        				// first page: 'F', checksum, page flag and 128 data bytes
	        				byte data2[]=new byte[132];
	        				data2[0]='F';
	        				// The checksum is sent high byte first.
	        				data2[1]=(byte)((sum>>8) & 0xff);
	        				data2[2]=(byte)(sum & 0xff);
	        				data2[3]=1;
	        				// An image shorter than 128 bytes throws here, ending with error 4.
	        				for (int j=0; j<128; j++) data2[j+4]=data[j];
	        				fdata.dIO.write(data2);
	                    	try {
	                    		Log.i("F100","waiting for response");
	                    		// Every packet is acknowledged by one byte read straight from the
	                    		// stream, blocking until it arrives; 1 means accepted.
	                    		ret=fdata.dIO.mmInputStream.read();
	    	        			Log.i("F100","Page 1: "+String.valueOf(ret));
	    	        			if (ret != 1) error=5;
	                    	} catch(Exception e) {
	    	        			Log.i("F100",e.toString());
	        					error=6;	                		
	                    	}
	        				int j=128;
	        				int l,k;
	        				data2=new byte[128];
	        				l=data.length-128;
	        				// Sends the rest in 128-byte chunks, shrinking the last one. A
	        				// 300-byte image goes out as 128 in the first page, then 128 and 44.
	        				// Any error stops the loop.
	        				while (l>0 && error==0) {
	        					if (l<data2.length) data2=new byte[l];
	        					for (k=0; k<data2.length; k++) data2[k]=data[j+k];
	        					fdata.dIO.write(data2);
	        					j=j+data2.length;
	        					l=l-data2.length;
	                        	try {
	                        		ret=fdata.dIO.mmInputStream.read();
	        			        	fdata.errMsg = "Copying firmware. Remaining:"+String.valueOf(l);
	        			        	fdata.sendMessageToUI();
	            	    			Log.i("F100","Remain: "+String.valueOf(l)+" Ret: "+String.valueOf(ret));
	            	    			if (ret != 1) error=5;
	                        	} catch(Exception e) {
	        	        			Log.i("F100",e.toString());
	                				error=7;	                		
	                        	
	                        	}
	        				}
	                		// Rechecks the last acknowledgement, which covers the case where no
	                		// chunk followed the first page.
	                		if (ret != 1) error=5;
	        			}
	        		}
	        	}
	        }
    	} catch(Exception e) {
			Log.i("F100",e.toString());
	    	fdata.errMsg = "Error downloading firmware!";
	    	fdata.sendMessageToUI();
			error=4;
    	}
    	done=true;
    	if (error==0) fdata.errMsg = "Done updating firmware!";
    	else fdata.errMsg = "Error updating firmware!";
    	fdata.sendMessageToUI();
    	// Idle is set only after the final message has gone out.
    	fdata.state = F100Data.STATE_IDLE;
    }
}
