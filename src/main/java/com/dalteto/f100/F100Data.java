/*
 * Holds one generator session's shared state: per-channel frequency and duty, run state, error
 * text, battery readings and timing. Some changes become command packets written through dIO. dIO
 * and UIMessenger start null and are assigned elsewhere; chanControl, setDuty, windDown and reInit
 * all write to dIO, so it must be set first. sendMessageToUI and sendTimerToUI copy selected
 * fields into Messenger messages for the UI.
 */
package com.dalteto.f100;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class F100Data {
	public static final String[] F100COMMANDS = {"backfreq","dwell","duty","vbackfreq","pause","pulse","vpulse","program","fuzz","converge","prog(","sleep(","sweep","freq("};

	static final int LIC_F101=0;
	static final int LIC_F130=1;
	static final int LIC_F135=2;
	static final int LIC_F137=3;
	public static final int MAXCHANNELS=6;
	public static final int NUMCHANNELS=2;
	
	public static final int ACTION_PAUSE = 1;
	public static final int ACTION_HOLD  = 2;
	public static final int ACTION_RUN   = 3;
	
	public static final int STATE_STOPPED= 0;
	public static final int STATE_START = 1;
	public static final int STATE_RUNNING= 2;
	public static final int STATE_IDLE = 3;
	public static final int STATE_STOP = 4;
	public static final int STATE_SKIP = 5;
	public static final int STATE_PAUSE = 6;
	public static final int STATE_HOLD = 7;
	public static final int STATE_CONTINUE = 8;
	public static final int STATE_UPDATEFPGA = 9;
	public static final int STATE_SWPAUSE = 10;
	public static final int STATE_START_LUA = 11;
	public static final int STATE_RUNNING_LUA = 10;

	public static final boolean TRUERIFE=true;
	/**
	 * Selects the limits setXtal applies, compared against the LIC_ constants. The default 0
	 * equals LIC_F101.
	 */
	public int features=0;

	//general variables
	public int state = STATE_STOPPED;
	public int action = 0;
	public int lc = 0;
	public int lines = 0;
	public String errMsg="";
	public String msg="";
	public int error=0;
	public int errorLine=-1;
	public String fname="";
	public int batCharge=0;
	public int batVolts=0;
	public float batTemp=0;
	public int digInput=0;
	public String batStatus="unknown";
	public String batHealth="unknown";
	public boolean skip = false;
	public boolean hold = false;	
	public boolean estimateTime = true;
	public boolean testMode = false;
	public int progChan = 0;
	public long startTime;
	public long elapsedTime;
	public double totalTime;
	
	double freq[] = new double[MAXCHANNELS];
	byte chanCtrl;
	public double duty[] = new double[MAXCHANNELS];
	public String prog = "";
	public double dwell;
	double maxFreq[] = new double[MAXCHANNELS];
	double minStep[] = new double[MAXCHANNELS];
	double freqFactor[] = new double[MAXCHANNELS];
	double vDutyM = 0;
	double vDutyB = 0;
	double vGateM[] = new double[MAXCHANNELS];
	double vGateB[] = new double[MAXCHANNELS];
	double vGateDuty[] = new double[MAXCHANNELS];
	
	/**
	 * Holds 25 slots; reInit sets repeatStkPtr to -1, before the first slot.
	 */
	FGen3.repeatStkEntry repeatStack[] = new FGen3.repeatStkEntry[25];
	int repeatStkPtr;
	DevIO dIO=null;
	/**
	 * features is still 0 here, so setXtal applies the LIC_F101 limits. freqFactor is
	 * 2^30·1024/10^9 = 2^40/10^9 ≈ 1099.5117 for channels 0 and 1; the other channels stay 0.
	 */
	F100Data() {
		setXtal();
		freqFactor[0]=((long)1073741824)*1024/1000000000.0;
		freqFactor[1]=freqFactor[0];
	}
	/**
	 * Only LIC_F101 and LIC_F135 have cases, and only channels 0 and 1 are set. Any other features
	 * value leaves maxFreq and minStep unchanged.
	 */
	void setXtal() {
		switch (features) {
			case LIC_F101:
				maxFreq[0]=1600000;
				maxFreq[1]=1600000;
				minStep[0]=0.0001;
				minStep[1]=0.0001;
				break;
			case LIC_F135:
				maxFreq[0]=3906249.999;
				maxFreq[1]=3906249.999;
				minStep[0]=0.0001;
				minStep[1]=0.0001;
				break;
		}
	}
	/**
	 * Sends a zero channel-control byte, clears frequencies and counters, resets duty to 50,
	 * enters STATE_IDLE and notifies the UI. errMsg is cleared only when error is 0, so a failure
	 * message survives until reInit.
	 */
	public void windDown() {
		chanControl((byte)0);
		chanCtrl=0;
		freq[0] = 0;
		freq[1] = 0;
		freq[2] = 0;
		freq[3] = 0;
		freq[4] = 0;
		freq[5] = 0;
		duty[0] = 50;
		duty[1] = 50;
		totalTime = 0;
		lc = 0;
		digInput = 0;
		msg = "";
		if (error==0) errMsg = "";
		state = STATE_IDLE;
		sendMessageToUI();
	}
	/**
	 * Unlike windDown, this also clears error, sets dwell to 180 and empties the repeat stack. It
	 * neither changes state nor notifies the UI.
	 */
	public void reInit() {
		dwell = 180;
	    vDutyM=0;
	    vDutyB=0;
		freq[0] = 0;
		freq[1] = 0;
		freq[2] = 0;
		freq[3] = 0;
		freq[4] = 0;
		freq[5] = 0;
		duty[0] = 50;
		duty[1] = 50;
		errMsg = "";
		msg = "";
		lc = 0;
		error = 0;
		repeatStkPtr = -1;
		progChan = 0;
		chanCtrl = 0;
		chanControl(chanCtrl);
		lc=0;
		hold = false;
	}
	/**
	 * Sends the packet 'p', 2, 8, ctrl and returns true whatever the write returns.
	 */
	boolean chanControl(byte ctrl) {
		chanCtrl=ctrl;
		byte[] cmd = {'p',2,8,ctrl};
		dIO.write(cmd);
		return true;
	}
	/**
	 * Scales percent duty to round(0.64·duty), clamped to 1–63. So 50 gives 32, 100 gives 64 then
	 * 63, and 0 gives 1. Channel 0 uses selector 4 and every other channel 8, in the packet 'p',
	 * 3, 7, selector, value.
	 */
	boolean setDuty(int chan, double duty) {
		int i;
		byte dutyb = (byte)((int)(0.64*duty+0.5));
		if (dutyb == 0) dutyb=1;
		if (dutyb > 63) dutyb = 63;
		byte[] cmd = new byte[5];
		cmd[0]='p';
		cmd[1]=3;
		cmd[2]=7;
		if (chan==0) i=4; else i=8;
		cmd[3]=(byte)i;
		cmd[4]=dutyb;
		dIO.write(cmd);
		Log.i("F100","Chan ="+String.valueOf(i));
		Log.i("F100","duty = "+String.valueOf(dutyb));
		return true;
	}
    Messenger UIMessenger = null;

    /**
     * Of the duty values, only duty[0], duty[1] and duty[5] are sent. A RemoteException clears
     * UIMessenger, so later updates are dropped until it is reassigned.
     */
    public void sendMessageToUI() {
    	if (UIMessenger!=null) {
            try {
            	Bundle b = new Bundle();
            	b.putInt("batCharge", batCharge);
            	b.putInt("batVolts", batVolts);
            	b.putString("batStatus", batStatus);
            	b.putString("errMsg", errMsg);
            	b.putString("msg", msg);
            	b.putInt("error", error);
            	b.putInt("errorLine", errorLine);
            	b.putDoubleArray("freq", freq);
            	b.putDouble("aDuty", duty[0]);
            	b.putDouble("bDuty", duty[1]);
            	b.putDouble("fDuty", duty[5]);
            	b.putDouble("totalTime", totalTime);
            	b.putLong("elapsedTime", elapsedTime);
            	b.putInt("digInput", digInput);
            	Message msg = Message.obtain(null,f100Server2.MSG_UPDATEUI);
                msg.setData(b);
                UIMessenger.send(msg);
            } catch (RemoteException e) {
                UIMessenger = null;	
            }
    	}
    }

    /**
     * Carries only totalTime and elapsedTime, under MSG_GET_TIMER.
     */
    public void sendTimerToUI() {
    	if (UIMessenger!=null) {
            try {
            	Bundle b = new Bundle();
            	b.putDouble("totalTime", totalTime);
            	b.putLong("elapsedTime", elapsedTime);
            	Message msg = Message.obtain(null,f100Server2.MSG_GET_TIMER);
                msg.setData(b);
                UIMessenger.send(msg);
            } catch (RemoteException e) {
                UIMessenger = null;	
            }
    	}
    }

}
