/*
 * Runs user Lua scripts that drive a two-channel frequency generator from a background thread.
 * run() polls the shared F100Data object for a start request, then runs the program through
 * evalLua. The script's print, backfreq, duty, dwell, freq, prog and sleep calls land in the Java
 * functions registered by the constructor. Those functions write device commands through fdata.dIO
 * and update fdata fields that the UI reads after sendMessageToUI. runSleep is the single wait
 * point; it polls the UI's pause, hold, run and stop requests and aborts the script on stop by
 * raising a Lua error.
 */
package com.dalteto.f100;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class f100RunLua extends Thread {
	/**
	 * Lua state created by the constructor and shared by every registered function, the module
	 * loader and evalLua.
	 */
	public LuaState L;
	/**
	 * Not set by the constructor, yet run() and every registered function except print dereference
	 * it, so it has to be assigned before start().
	 */
	public F100Data fdata;
	static final int MSG_RUN = 1;
	/**
	 * Collects text from the Lua print function until evalLua returns it and empties it.
	 */
	final StringBuilder output = new StringBuilder();
	
	/**
	 * Any exception during setup is only logged, so the state may be left with only some functions
	 * registered.
	 */
	public f100RunLua() {
        // Create a LuaState
		Log.i("F100","Run Lua constructor");
        this.L = LuaStateFactory.newLuaState();
        L.openLibs();
	    try {

        // Expose this object to Lua as "activity"
        L.pushJavaObject(this);
        L.setGlobal("activity");   

        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
            	// Arguments are read from stack index 2 up, because under LuaJava's convention
            	// index 1 holds the called function object.
            	for(int i=2;i<=L.getTop();i++) {
            		int type = L.type(i);
            		String stype = L.typeName(type);
        			String val = null;
        			// Userdata is shown through the wrapped Java object's toString, and booleans
        			// are spelled out explicitly.
        			if (stype.equals("userdata")) {
        				Object obj = L.toJavaObject(i);
        				if (obj!=null)
        					val = obj.toString();
        			}
        			else if(stype.equals("boolean")) {
        				val = L.toBoolean(i) ? "true" : "false";
        			}
        			else {
        				val = L.toString(i);
        			}
        			
        			// When no text could be obtained, the Lua type name is printed instead.
        			if (val==null)
        				val = stype;
        			
        			output.append(val);
            		output.append("\t");
        		}
            	// Each print call ends its tab-separated values with one newline, as Lua's own
            	// print does.
            	output.append("\n");
            
            	return 0;
            }
        }.register("print");

        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
            	int argCnt = L.getTop();
            	int type;
            	// backfreq takes a channel and a frequency, plus an optional duty; bad arguments
            	// record a message and then raise a Lua error.
            	if (argCnt<3) {
            		progError("backfreq:missing argument");
            		L.error();
            	}
            	else {
            		type = L.type(2);
            		if (!L.typeName(type).contentEquals("number")) {
            			progError("backfreq:invalid argument");
            			L.error();
            		}
            		else {
            			// Channels are 1-based in Lua, so backfreq(2, 1000) targets index 1; the
            			// channel currently chosen by prog is refused.
            			int chan = L.toInteger(2) - 1;
            			if (chan<0 || chan>=F100Data.MAXCHANNELS || chan==fdata.progChan) {
                			progError("backfreq:invalid channel");
                			L.error();
            			}
            			else {
                			type = L.type(3);
                			if (L.typeName(type).contentEquals("number")) {
                    			double freq = L.toInteger(3);
                    			double duty = 50.0;
                    			// The duty argument is only read when exactly four stack slots are
                    			// present; a non-numeric or out-of-range duty returns silently
                    			// without changing anything.
                    			if (argCnt==4) {
                        			type = L.type(4);
                        			if (!L.typeName(type).contentEquals("number"))
                        				return 0;
                        			duty = L.toInteger(4);
                        			if (duty<0.1 || duty>99.9)
                        				return 0;
                    			}
                    			// A frequency above the channel's maxFreq only records "backfreq :
                    			// range" and does not raise, so the script continues.
                    			if (freq>fdata.maxFreq[chan])
                    				fdata.errMsg = "backfreq : range";
                    			else {
                    				// In test mode the arguments are validated but no state or
                    				// hardware is changed.
                    				if (!fdata.testMode) {
                        				fdata.vGateM[chan] = 0;
                        				fdata.vGateB[chan] = 0;
                        				fdata.vGateDuty[chan] = duty;
                    					fdata.duty[chan] = duty;
                    					if (!constFreq(chan,freq,duty))
                    						return 0;
                    				}
                    			}
                			}
            			}
            		}
            	}
            	return 0;
            }
        }.register("backfreq");
        
        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
            	int argCnt = L.getTop();
            	if (argCnt>=2) {
                	int type = L.type(2);
                	if (L.typeName(type).contentEquals("number")) {
                		fdata.vDutyB = L.toNumber(2);
                		// The range check includes both ends, so 0 and 100 are accepted; vDutyB is
                		// stored even when it is out of range.
                		if (fdata.vDutyB<0 || fdata.vDutyB>100)
                			fdata.errMsg = "duty : range";
                		else {
                    		Log.i("F100","Duty=" + String.valueOf(fdata.vDutyB));
                    		fdata.vDutyM = 0;
                    		if (!fdata.testMode) {
                    			fdata.duty[fdata.progChan] = fdata.vDutyB;
                    			fdata.setDuty(fdata.progChan,fdata.vDutyB);
                    		}
                		}
                	}
            	}
            	return 0;
            }
        }.register("duty");
        
        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
            	int type = L.type(2);
            	String stype = L.typeName(type);
            	if (stype.contentEquals("number")) {
            		double d = L.toNumber(2);
            		// Values below 0.001, negatives included, leave the previous dwell in place.
            		if (!(d<0.001)) {
                		fdata.dwell = d;
                		Log.i("F100",stype + Double.toString(d));
            		}
            	}
            	return 0;
            }
        }.register("dwell");
        
        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
                // Each numeric argument is played in turn; the first non-number ends the list, so
                // freq(100, "x", 200) plays only 100.
                for(int i=2;i<=L.getTop();i++) {
                	int type = L.type(i);
                	String stype = L.typeName(type);
                	if (!stype.contentEquals("number"))
                		break;
                	double d = L.toNumber(i);
                    runSingle(d);
                    fdata.freq[fdata.progChan] = d;
                    fdata.sendMessageToUI();
                    // Each frequency is held for the current dwell, so pause, hold and stop are
                    // handled between steps.
                    runSleep(fdata.dwell);
                	Log.i("F100",stype + Double.toString(d));
            	}
                return 0;
            }
        }.register("freq");
        
        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
            	int argCnt =  L.getTop();
            
            	if (argCnt>=2) {
                	int type = L.type(2);
                	if (L.typeName(type).contentEquals("number")) {  
                		// Converts the 1-based channel to an index; values outside 1..MAXCHANNELS
                		// are ignored.
                		int p = L.toInteger(2);
                		if (p>=1 && p<=F100Data.MAXCHANNELS) 
                			fdata.progChan = p -1;
                	}
            	}
            	return 0;
            }
        }.register("prog");
           
        // Register new function to java plugin
        new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
            	int argCnt = L.getTop();
 
            	if (argCnt>=2) {
                	int type = L.type(2);
                	if (L.typeName(type).contentEquals("number")) {  
                		double t = L.toNumber(2);
                		// Negative times are ignored; zero still passes through runSleep and so
                		// still polls for stop.
                		if (!(t<0))
                			runSleep(t);
                	}
            	}
                return 0;
            }
        }.register("sleep");
        
        // Module searcher that loads name + ".lua" from the file system.
        JavaFunction assetLoader = new JavaFunction(L) {
            @Override
            public int execute() throws LuaException {
                // get module name
                String name = L.toString(-1);
                try {
                    // read file
                    InputStream stream = new FileInputStream(name+".lua");
                    // Reads the whole file before loading it, so the chunk is compiled from a
                    // single buffer.
                    byte [] bytes = f100RunLua.readAll(stream);
                    stream.close();
                    // load buffer
                    L.LloadBuffer(bytes, name);
                } catch (Exception e) {
                    // On failure it pushes an explanatory string instead of a chunk, which lets
                    // require go on to report it.
                    L.pushString("Cannot load module "+name+":\n"+e.toString());
                }
                // Exactly one value is returned, either the loaded chunk or the error string.
                return 1;
            }
        };

            // Stack after this call: package; after the next call: package, loaders.
            L.getGlobal("package");
            // get package.loaders
            L.getField(-1, "loaders");
        	// calculate size of package.loaders
            int nLoaders = L.objLen(-1);
            // append asset loader at the end of package.loaders
            L.pushJavaFunction(assetLoader);
            // Lua tables are 1-based, so length + 1 appends the searcher after the built-in ones
            // and it is tried last.
            L.rawSetI(-2, nLoaders+1);
            // remove package.loaders
            L.pop(1);
            // get path
            L.getField(-1, "path");
             // append the custom directory to package.path
            String customPath = "/sdcard/f100/data/?.lua";
            L.pushString(";"+customPath);
            // Joins the old path with ";" and the extra pattern, leaving package and the new path,
            // then stores it back into package.path.
            L.concat(2);
            L.setField(-2, "path");
            // remove package
            L.pop(1);
	    } catch	(Exception e) {
	    	Log.i("F100","Cannot setup Lua");
	    }
	}
	

	/**
	 * Only records the message; callers raise the Lua error themselves.
	 */
	void progError(String msg) {
		fdata.errMsg = msg;
	}
	
	/**
	 * Programs the currently selected channel to one frequency; values below zero or above that
	 * channel's maxFreq are skipped without any device write.
	 */
	boolean runSingle(double inFreq) {
    	fdata.skip = false;
    	fdata.hold = false;
		if (inFreq<0 || inFreq>fdata.maxFreq[fdata.progChan])
			return true;
		switch(fdata.progChan) {
		case 0:
			// A
			long N = (long) ((inFreq * fdata.freqFactor[0]) + 0.5);
			byte[] cmd =new byte[7];
			cmd[0] = 'p';
			cmd[1] = 5;
			cmd[2] = 1;	// Channel A
			Log.i("F100","N="+String.valueOf(N));
			// N is sent least significant byte first; for example, with freqFactor[0] at 2.0 and
			// inFreq 1000.2, N = (long)(2000.9) = 2000 = 0x7D0, giving bytes D0, 07, 00, 00.
			cmd[3] = (byte) (N & 0xff);
			Log.i("F100","N0="+Integer.toString(cmd[3]&0xff,16));
			N >>= 8;
			cmd[4] = (byte) (N & 0xff);
			Log.i("F100","N1="+Integer.toString(cmd[4]&0xff,16));
			N >>= 8;
			cmd[5] = (byte) (N & 0xff);
			Log.i("F100","N2="+Integer.toString(cmd[5]&0xff,16));
			N >>= 8;
			cmd[6] = (byte) (N & 0xff);
			Log.i("F100","N3="+Integer.toString(cmd[6]&0xff,16));
			fdata.dIO.write(cmd);
			// After the new value is written, bit 0x20 is set in the channel control byte, leaving
			// the other bits as they were.
			fdata.chanControl((byte) (fdata.chanCtrl | 0x20));
			break;
		case 1:
			// B
			N = (long) ((inFreq * fdata.freqFactor[0]) + 0.5);
			cmd =new byte[7];
			cmd[0] = 'p';
			cmd[1] = 5;
			cmd[2] = 2;	// Channel B
			Log.i("F100","N="+String.valueOf(N));
			cmd[3] = (byte) (N & 0xff);
			Log.i("F100","N0="+Integer.toString(cmd[3]&0xff,16));
			N >>= 8;
			cmd[4] = (byte) (N & 0xff);
			Log.i("F100","N1="+Integer.toString(cmd[4]&0xff,16));
			N >>= 8;
			cmd[5] = (byte) (N & 0xff);
			Log.i("F100","N2="+Integer.toString(cmd[5]&0xff,16));
			N >>= 8;
			cmd[6] = (byte) (N & 0xff);
			Log.i("F100","N3="+Integer.toString(cmd[6]&0xff,16));
			fdata.dIO.write(cmd);
			fdata.chanControl((byte) (fdata.chanCtrl | 0x10));
			break;
		}
		return true;
	}
	
	/**
	 * Like runSingle but for an explicit channel; it also stores the frequency and duty, applies
	 * the duty and notifies the UI.
	 */
	boolean constFreq(int chan, double freq, double duty) {
        fdata.freq[chan] = freq;
		switch(chan) {
		case 0:	// A
			fdata.duty[0] = duty;
	    	// A frequency of zero clears that channel's control bit instead of sending a count.
	    	if (freq==0) {
	    		fdata.chanControl((byte) (fdata.chanCtrl & ~0x20));
	    		break;
	    	}
			long N = (long) ((freq * fdata.freqFactor[0]) + 0.5);
			byte[] cmd =new byte[7];
			cmd[0] = 'p';
			cmd[1] = 5;
			cmd[2] = 1;
			cmd[3] = (byte) (N & 0xff);
			N >>= 8;
			cmd[4] = (byte) (N & 0xff);
			N >>= 8;
			cmd[5] = (byte) (N & 0xff);
			N >>= 8;
			cmd[6] = (byte) (N & 0xff);
			fdata.dIO.write(cmd);
			fdata.chanControl((byte) (fdata.chanCtrl | 0x20));
			break;
		case 1:	// B
			fdata.duty[1] = duty;
	    	if (freq==0) {
	    		fdata.chanControl((byte) (fdata.chanCtrl & ~0x10));
	    		break;
	    	}
			N = (long) ((freq * fdata.freqFactor[0]) + 0.5);
			cmd =new byte[7];
			cmd[0] = 'p';
			cmd[1] = 5;
			cmd[2] = 2;
			Log.i("F100","N="+String.valueOf(N));
			cmd[3] = (byte) (N & 0xff);
			N >>= 8;
			cmd[4] = (byte) (N & 0xff);
			N >>= 8;
			cmd[5] = (byte) (N & 0xff);
			N >>= 8;
			cmd[6] = (byte) (N & 0xff);
			fdata.dIO.write(cmd);
			fdata.chanControl((byte) (fdata.chanCtrl | 0x10));
			break;
		} 
		// Runs for both channels, including the zero-frequency case that breaks out early.
		fdata.setDuty(chan, duty);
		fdata.sendMessageToUI();
		return true;
	}

	/**
	 * Waits inDwell seconds while servicing UI requests; hold and pause keep it looping past
	 * wakeTime until a run request arrives.
	 */
	void runSleep(double inDwell) {
		long curTime = System.nanoTime();
		// inDwell is a double, so the product is computed in floating point; 0.5 s gives
		// 500,000,000 ns.
		long wakeTime = curTime + (long) (1000000000 * inDwell);
		byte saveChanCtrl = fdata.chanCtrl;
		// keep waiting while held (7) or paused (6)
		while ((curTime<wakeTime && fdata.state!=F100Data.STATE_STOP && fdata.state!=F100Data.STATE_SKIP) || fdata.state==F100Data.STATE_HOLD || fdata.state==F100Data.STATE_PAUSE) {
			try {
				// Sleeps in 200 ms steps while more than 200 ms remain or on hold, then sleeps the
				// remainder; with 0.5 s that is 200, 200 and then about 100 ms.
				if ((wakeTime-curTime)>200000000 || fdata.state==F100Data.STATE_HOLD )
					Thread.sleep(200);
				else {
					// finish off	
					long l = (wakeTime-curTime)/1000000;
					if (l>0)
						Thread.sleep(l);
				}
			} catch (Exception e) {
				;
			}
			
			// A pause request saves the control byte and switches output off; a repeated request
			// while already paused is only cleared.
			if (fdata.action==F100Data.ACTION_PAUSE) {
				// Pause requested
	    		if (fdata.state==F100Data.STATE_PAUSE)
	    			// resuming from pause
	    			fdata.action = 0;
				else {
					saveChanCtrl = fdata.chanCtrl;
					fdata.chanControl((byte) 0);	// turn frequency generators OFF while paused	
					fdata.action = 0;
					fdata.errMsg = "Paused";
					// we are PAUSED
					fdata.state = F100Data.STATE_PAUSE;
	                fdata.sendMessageToUI();
				}
			}
			// Hold drops the time estimate and keeps the loop running until ACTION_RUN.
			if (fdata.action==F100Data.ACTION_HOLD) {
				// hold requested
				fdata.action = 0;
				fdata.totalTime = 0;
				fdata.estimateTime = false;
				fdata.errMsg = "Hold";
				fdata.state = F100Data.STATE_HOLD;
                fdata.sendMessageToUI();
			}
			// Continuing from pause restores the control byte that was saved when the pause began.
			if (fdata.action==F100Data.ACTION_RUN) {
				// continue requested
	    		if (fdata.state==F100Data.STATE_PAUSE) 
					fdata.chanControl(saveChanCtrl);	// turn frequency generators back on
				fdata.action = 0;
				fdata.state = F100Data.STATE_RUNNING;
				fdata.errMsg = "";
                fdata.sendMessageToUI();
			}
			
			// curTime is frozen while paused, so elapsedTime also stops advancing.
			if (fdata.state!=F100Data.STATE_PAUSE)
				// Paused time does not count
				curTime = System.nanoTime();
			fdata.elapsedTime = curTime - fdata.startTime;
			// The digital input is polled on every pass, but the UI is notified only when the
			// value changes to one that is not negative.
			int oldin = fdata.digInput;
			fdata.digInput = fdata.dIO.readDigInput();
			if (oldin!=fdata.digInput && fdata.digInput>-1) {
				fdata.sendMessageToUI();
			}
		}	
		// After a skip, the script carries on with its next step and the time estimate is
		// discarded.
		if (fdata.state==F100Data.STATE_SKIP) {
			// We were in the middle of running Lua
			// We need to stop, not just reboot
			fdata.state = F100Data.STATE_RUNNING;
			fdata.totalTime = 0;
			fdata.estimateTime = false;
		}
		if (fdata.state==F100Data.STATE_RUNNING_LUA)
			fdata.state = F100Data.STATE_RUNNING;
		// Stop raises a Lua error to abort the script; error = 1 tells run() the reason is known.
		if (fdata.state==F100Data.STATE_STOP) {
			fdata.error = 1;
			L.error();
		}
	}

	// File IO utility
	private static byte[] readAll(InputStream input) throws Exception {
	    // Copies the stream in 4096-byte chunks until read returns -1; it does not close the
	    // stream.
	    ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
	    byte[] buffer = new byte[4096];
	    int n = 0;
	    while (-1 != (n = input.read(buffer))) {
	        output.write(buffer, 0, n);
	    }
	    return output.toByteArray();
	}
	
	// Periodically checks if there is a new program to execute
	public void run() {
		Log.i("F100","Run Lua running");
		// Polls every 250 ms; only STATE_START_LUA starts work, and the loop never exits.
		while (true) {
			try {
				Thread.sleep(250);
			} catch (Exception e) {
				// Interrupted
				Log.i("F100","Run Lua interrupted");
			}
			
			// STATE_START_LUA is the request to run fdata.prog; an empty program goes straight to
			// STATE_IDLE.
			if (fdata.state==F100Data.STATE_START_LUA) {
				// No program to run
				if (fdata.prog.length()<1) {
					fdata.state = F100Data.STATE_IDLE;
					continue;
				}
				Log.i("F100","Lua start running");
        		// The state is set before reInit and the timer start, so runSleep can switch it to
        		// STATE_RUNNING during the script.
        		fdata.state = F100Data.STATE_RUNNING_LUA;
        		fdata.reInit();
        		fdata.startTime = System.nanoTime();
        		
    	        try {
    	        	String res = evalLua(fdata.prog);
    	        	Log.i("F100","Lua result:"+res);
    	        } 
    	        catch (LuaException e) {
    	        	// An error other than the stop abort is recorded as 500; the stop abort resets
    	        	// the error to 0, and both append the Lua message to errMsg.
    	        	if (fdata.error!=1)
    	        		fdata.error=500;	// Unknown
    	        	else
    	        		fdata.error = 0;	// We know the reason for this one
    			    fdata.errMsg = fdata.errMsg + "\n\n" + e.getMessage();
    		    	Log.i("F100","Lua error:" + String.valueOf(fdata.error)+" "+fdata.errMsg);
    	        }
    			// Runs whether the script finished normally or failed.
    			fdata.windDown();
	    		fdata.sendMessageToUI();
			}
		}
	}
	

    /**
     * Maps Lua status codes to text: 1 yield, 2 runtime, 3 syntax, 4 memory; any other code is
     * reported with its number.
     */
    private String errorReason( int error ) {
    	String s="";
        switch( error ) {
        case 2:
          s = "Runtime error";
          break;
        case 4:
          s = "Out of memory";
          break;
        case 3:
          s = "Syntax error";
          break;
        case 1:
          s = "Yield error";
          break;
        default:
            s = "Unknown error " + error;
        	break;
        }
        return s;
    }  
	
    /**
     * Same as evalLua, but returns the error message followed by a newline instead of throwing.
     */
    String safeEvalLua( final String src ) {
    	String res="";
        try {
            res = evalLua(src);
        } catch (LuaException e) {
        	res = e.getMessage() + "\n" ;
        }
        return res;
    }

    String evalLua( final String src ) throws LuaException {
        int ok;

        // Starts from an empty stack so that the relative indices used below are predictable.
        L.setTop(0);    // clear stack

        // On success the compiled chunk is on top; otherwise the error message is.
        ok = L.LloadString(src);
        if( ok == 0 ) {
            L.getGlobal("debug");
            L.getField(-1, "traceback");
            L.remove(-2);
            // Moves debug.traceback below the chunk, so that at pcall time index -2 is the handler
            // and failures carry a stack trace.
            L.insert(-2);
            ok = L.pcall(0, 0, -2);
            if( ok == 0 ) {
            	// Returns everything printed during the run and resets the buffer for the next
            	// call.
            	String res = output.toString();
            	output.setLength(0);
                return res;
            }
        }
        // Non-zero codes from LloadString or pcall are turned into text by errorReason; the Lua
        // error message is then on top of the stack. Print output of the failed run is dropped.
        output.setLength(0);
        throw new LuaException(errorReason(ok) + ": " + L.toString(-1));
    }
}
