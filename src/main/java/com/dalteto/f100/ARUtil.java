/*
 * Static file helpers: reading a whole file as text or bytes, overwriting a text file, appending
 * timestamped lines to three log files on external storage, searching byte arrays, unzipping under
 * a directory and computing a 16-bit checksum. FPGAUpdater chains unzipFile, readByteFile,
 * readFile and checksum to validate a firmware image. Failures are reported through return values
 * (empty string, null, 1, false, -1), not exceptions.
 */
package com.dalteto.f100;

import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ARUtil {

	/**
	 * Sizes a char buffer from the file length and keeps what a single read returns; an
	 * IOException yields an empty string.
	 */
	public static String readFile(String fname){
		String z="";
        File file = new File(fname);
		try{
        	char[] data;
            FileReader fr = new FileReader(file);
        	data = new char[(int)file.length()];
            z = new String(data, 0, fr.read(data));
            fr.close();
		} catch (IOException e) {
            e.printStackTrace();
        }
		return z;
	}
	/**
	 * Returns null after any exception, including a missing file, so callers test for null.
	 */
	public static byte[] readByteFile(String fname){
		byte[] data = null;
        File file = new File(fname);
		try{
        	data = new byte[(int)file.length()];
            DataInputStream fr = new DataInputStream(new FileInputStream(file));
            fr.readFully(data);
            fr.close();
		} catch(Exception e) {
            data=null;
        }
		return data;
	}

	/**
	 * Appends "date:hour:minute:second:msg" to f100/log/UI.txt in the local time zone; returns 0
	 * when written, 1 after an IOException such as a missing log directory. f100Log and ServerLog
	 * do the same for f100.txt and server.txt.
	 */
	public static int UILog(String msg) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/log/UI.txt");
		int r=1;
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
    	try {
        	FileWriter fw = new FileWriter(file, true);
        	fw.append(now.format("%D:%k:%M:%S")+":"+msg+"\n");
        	fw.close();
        	r=0;
		} catch (IOException e) {
        	Log.i("F100", e.getMessage());
		}	
		return r;
	}
	public static int f100Log(String msg) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/log/f100.txt");
		int r=1;
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
    	try {
        	FileWriter fw = new FileWriter(file, true);
        	fw.append(now.format("%D:%k:%M:%S")+":"+msg+"\n");
        	fw.close();
        	r=0;
		} catch (IOException e) {
        	Log.i("F100", e.getMessage());
		}	
		return r;
	}
	public static int ServerLog(String msg) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/log/server.txt");
		int r=1;
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
    	try {
        	FileWriter fw = new FileWriter(file, true);
        	fw.append(now.format("%D:%k:%M:%S")+":"+msg+"\n");
        	fw.close();
        	r=0;
		} catch (IOException e) {
        	Log.i("F100", e.getMessage());
		}	
		return r;
	}
	/**
	 * Opens without append, so existing contents are replaced; returns 0 on success, 1 on
	 * IOException.
	 */
	public static int writeFile(String fname, String data) {
        File file = new File(fname);
		int r=1;
    	try {
        	FileWriter fw = new FileWriter(file);
        	fw.write(data);
        	fw.close();
        	r=0;
		} catch (IOException e) {
        	Log.i("F100", e.getMessage());
		}	
		return r;
	}
	/**
	 * Returns the first position at or after index where all of data2 occurs in data1, else -1.
	 * data2 must be non-empty, since its first byte is compared before any length check. Example:
	 * "abcab", "ab", index 1 returns 3.
	 */
	public static int byteIndexOf(byte[] data1, byte[] data2, int index) {
		int i,j;
		for (i=index; i<data1.length; i++) {
			j=0;
			int i2=i;
			while (data1[i2]==data2[j]) {
				j++;
				if (j>=data2.length) return i;
				i2++;
				if (i2>=data1.length) return -1;
			}
				
		}
		return -1;
	}
/**
 * Entry names are appended directly to destination, so callers pass a path ending in a separator,
 * as FPGAUpdater does. The first failing entry, including one resolving outside destination, stops
 * extraction and returns false. Files already written stay.
 */
public static boolean unzipFile(String source, String destination) {
		boolean success=true;
		try {
			FileInputStream fis = new FileInputStream(source);
			ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry zEntry = null;
			while ((zEntry = zipIs.getNextEntry()) != null) {
				try {
					byte[] tmp = new byte[4*1024];
						String opFilePath = destination + zEntry.getName();
						if (!isInsideDestination(destination, opFilePath)) {
							throw new IOException("Zip entry outside destination: " + zEntry.getName());
						}
						if (zEntry.isDirectory()) continue;
						new File(opFilePath).getParentFile().mkdirs();
						FileOutputStream fos = new FileOutputStream(opFilePath);
						for (int c = zipIs.read(tmp); c != -1; c = zipIs.read(tmp)) {
							fos.write(tmp, 0, c);
						}
						fos.flush();
						fos.close();
					} catch (Exception e) {
						success = false;
						break;
					}
				}
				if (fis != null) fis.close();
				if (zipIs != null) zipIs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				success = false;
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		return success;
	}
	/**
	 * Canonical paths resolve ".." and links before the prefix test. A separator is added to base
	 * only when destination is empty or ends with one: base "/sd/f100/" rejects "/sd/f100/../x",
	 * which resolves to "/sd/x".
	 */
	private static boolean isInsideDestination(String destination, String opFilePath) throws IOException {
		String base = new File(destination).getCanonicalPath();
		if (destination.length() == 0 || destination.endsWith("/") || destination.endsWith(File.separator)) {
			if (!base.endsWith(File.separator)) base = base + File.separator;
		}
		String target = new File(opFilePath).getCanonicalPath();
		return target.startsWith(base);
	}
	/**
	 * Rotates the 16-bit value right one bit, then adds the next unsigned byte modulo 65536. Bytes
	 * 1, 2: 0 becomes 1, then 1 rotates to 0x8000, plus 2 gives 32770.
	 */
	public static int checksum(byte[] data) {
		int val=0;
		for (int i=0; i<data.length; i++) {
			if ((val & 0x0001)!=0) val = (val >> 1) + 0x8000;
			else val >>= 1;
			val = (val + (data[i] & 0x00ff)) & 0xffff;
		}
		return val;
	}

}
