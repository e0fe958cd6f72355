/*
 * Interprets a line-based text program from fdata.prog and drives a frequency generator with
 * channels 0 and 1 by writing byte commands through fdata.dIO. run polls the shared F100Data
 * state. When the state asks for a start, runprog cleans up the lines and calls parseProg twice: a
 * test pass that checks syntax, collects labels and estimates the total time, then a run pass that
 * sends frequency words, duty bytes and enable masks and waits between steps. runSleep does each
 * wait and watches fdata.action and fdata.state for pause, hold, skip and stop requests from other
 * threads. reinit resets the per-run fields before each pass.
 */
package com.dalteto.f100;

import android.os.Messenger;
import android.util.Log;

import java.util.Hashtable;
import java.util.Locale;

public class FGen3 extends Thread {
    int                 fDwell;
    int                 iDwell;
    /**
     * Seconds to hold each frequency step. runSleep multiplies it by 1e9 to get a nanosecond
     * deadline. reinit sets it to 180.
     */
    double              dwell;
    /**
     * Cycle-count dwell. Above 1, runSleep ignores the requested seconds and waits cdwell divided
     * by the program channel's frequency. For example, 1000 cycles at 250 Hz is a 4 s wait. A
     * value of 0 turns it off, and the dwell command sets it back to 0.
     */
    double              cdwell;
    /**
     * Last frequency runSingle sent while channel 1 was the program channel.
     */
    double              bFreq;
    /**
     * While true, the test pass adds each step's predicted time to totalTime. The cdwell, end,
     * goto, hold and skip paths clear it and zero the running total, so a program using them
     * finishes the test pass with a total of 0.
     */
    boolean             estimateTime;
    String              buf;
    String              timeMsg;
    /**
     * Highest frequency accepted per channel, filled by setXtal from fdata.features. A features
     * value setXtal does not handle leaves the previous values, which are 0 on a new object.
     */
    double[]            maxFreq = new double[F100Data.MAXCHANNELS];
    /**
     * Smallest step for sweep, fuzz and converge. Requested steps below it are raised to it.
     */
    double[]            minStep = new double[F100Data.MAXCHANNELS];
    /**
     * Hz-to-frequency-word multiplier: N = freq*freqFactor rounded. For example, 1000 Hz gives
     * 1099511.63, so N = 1099512.
     */
    double[]            freqFactor = new double[F100Data.MAXCHANNELS];
    /**
     * Slope for a back channel that follows the program frequency. When vGateM[i] is non-zero,
     * runSingle sets channel i to vGateM[i]*f + vGateB[i], clamped to 0..maxFreq[i]. For example,
     * slope 2 and offset 100 at f = 1000 give 2100 Hz.
     */
    double[]            vGateM=new double[F100Data.MAXCHANNELS];
    /**
     * Offset of the back-channel line. When vGateM is 0, it is the fixed frequency sent at once by
     * backfreq, vbackfreq, pulse or vgate.
     */
    double[]            vGateB=new double[F100Data.MAXCHANNELS];
    /**
     * Duty percentage used whenever the tracked or fixed back channel is written.
     */
    double[]            vGateDuty=new double[F100Data.MAXCHANNELS];
    /**
     * Program-channel duty is vDutyM*f + vDutyB. With vDutyM 0, vDutyB is a fixed duty that is set
     * once and not recomputed per step.
     */
    double              vDutyM;
    double              vDutyB;
    /**
     * Half-width of the fuzz scan around each listed frequency. Positive values are Hz. In the run
     * pass, a percentage is stored negated, so -2 means 2% of each frequency. 0 turns fuzz off.
     */
    double              fuzz;
    /**
     * Spacing of the fuzz scan points, never below minStep of the program channel in the run pass.
     */
    double              fuzzStep;
    /**
     * Half-width for converging on each listed frequency, with the same sign convention as fuzz.
     * In the run pass, a non-zero fuzz clears it and a non-zero converge clears fuzz, so only one
     * is active.
     */
    double              converge;
    double              convergeStep;
    int                 FPGAVer;
    char                ctrlReg2;
    short               portCtrl;
    /**
     * Index of the innermost open repeat in repeatStack, or -1 when none is open. The repeat
     * command stops at 24, which keeps the index inside the 25 entries.
     */
    int                 repeatStkPtr;
    /**
     * Set by the offset command: 1 for "-" or 50, 0 for "+" or any other number.
     */
    byte                offset;
    double              maxOffset =1000;
    boolean             pause;
    boolean             paused;
    double              curFreq;
    boolean             debug;
    boolean             syntaxErr;
    String[]            lines;
    int                 nLines;
    /**
     * Frames for nested repeat blocks. run creates all 25 entries once, so repeat only overwrites
     * count and line and never allocates.
     */
    repeatStkEntry[]    repeatStack = new repeatStkEntry[25];
    String              line;
    /**
     * Zero-based index into lines of the line being interpreted. Each command advances it, and
     * goto and end repeat move it backwards or forwards.
     */
    int                 lc;
    int                 N;
    String              msg;
    double              totalTime;
    long                elapsedTime;
    int                 nextLapse;
    int                 nextTime;
    String              prog;
    int                 error;
    boolean             skip;
    boolean             holding;
    boolean             hold;
    boolean             runStandAlone;
    int                 errLine;
    double              freq;
    double              amplitude;
    byte                chanCtrl;
    int                 progChan;
    boolean             standAlone;
    long                ldwell;
    int                 displayDelay;
    int                 lapseTimeMSB;
    int                 lapseTimeLSB;
    /**
     * Shared with the UI and the IO layer. It must be assigned before the thread starts, because
     * run writes fdata.state at once.
     */
    public F100Data     fdata;
    int                 DACRun=0;
    int                 stop=0;

    int                 state;
    static final int    MSG_RUN = 1;

    // For command
    static final int    MAXLABELLENGTH = 20;
    /**
     * Label name to zero-based line index. Only the test pass fills it, so a goto in the run pass
     * can reach a label defined further down. runprog clears it for each program.
     */
    Hashtable<String, Integer> labels = new Hashtable<String, Integer>();

    // Server interface
    Messenger            f100ToServer = null;
    boolean              f100ToServerBound = false;

    public FGen3() {
        freqFactor[0]=1099.511627776; // 2^40 / 1e9
        freqFactor[1]=freqFactor[0];
    }

    /**
     * Polls fdata.state every 250 ms. State 1 starts a run, and the thread marks itself busy (2)
     * while the run lasts and idle (3) once it ends. An empty program in state 1 goes back to
     * idle.
     */
    public void run() {
        ARUtil.ServerLog("FGen3 thread run");
        for (int i = 0; i < 25; i++) {
            repeatStack[i] = new repeatStkEntry();
        }

        // Announces idle once the repeat frames exist, so a start request is only acted on after
        // setup.
        fdata.state=F100Data.STATE_IDLE;
        while (true) {
            try {
                sleep(250);
            } catch (Exception e) {
                Log.i("F100", "FGen interrupted");
            }
            // Only the start state is acted on. Any other state is left alone, so a request made
            // while idle just waits for the next poll.
            switch (fdata.state) {
                case F100Data.STATE_START:
                    // An empty program goes back to idle, and the thread keeps polling.
                    if ( fdata.prog.length()<1) {
                        fdata.state=F100Data.STATE_IDLE;
                        break;
                    }
                    Log.i("F100","FGen start running");
                    fdata.state=F100Data.STATE_RUNNING;
                    // Java strings are immutable, so the text being run is not affected by a later
                    // assignment to fdata.prog.
                    prog=fdata.prog;
                    // Blocks this thread until the program ends, errors or is stopped. Polling
                    // resumes afterwards.
                    runprog();
                    fdata.state=F100Data.STATE_IDLE;
                    break;
            }
        }
    }
    void updateStatus() {
    }

    /**
     * Sets per-channel limits from fdata.features: 0 gives 1.6 MHz, 2 gives just under 3.90625
     * MHz, both with a 1e-4 Hz minimum step. reinit calls it, so the limits follow the features
     * value current at each run.
     */
    void setXtal() {
        switch(fdata.features) {
            case 0:
                maxFreq[0] = 1.6e6;
                maxFreq[1] = 1.6e6;
                minStep[0] = 1e-4;
                minStep[1] = 1e-4;
                break;
            case 1:
                break;
            case 2:
                maxFreq[0] = 3.906249999e6;
                maxFreq[1] = 3.906249999e6;
                minStep[0] = 1e-4;
                minStep[1] = 1e-4;
                break;
        }
    }

    /**
     * Accepts only channel numbers of 1 or less. Channels 0 and 1 pass for every features value,
     * and any higher channel index returns false.
     */
    boolean validChannel(int chan) {
        if ( chan<=1 ) {
            switch(chan) {
                case 50:
                    switch (fdata.features) {
                        case 0:
                            return false;
                        case 1:
                        case 2:
                            break;
                    }
                    break;
                case 51:
                case 52:
                case 53:
                    switch (fdata.features) {
                        case 0:
                            return false;
                        case 1:
                        case 2:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Sets a fixed frequency and duty on channel 0 or 1 and enables its output bit. A frequency of
     * 0 clears the channel's enable bit instead of sending a frequency word, so that channel's
     * previous frequency word stays loaded. The duty is written for every channel
     * number, including ones this switch does not handle.
     */
    boolean constFreq(int chan,double freq, double duty) {
        byte[]  cmd;
        long    N;

        // Stored before the switch, so fdata.freq also shows 0 for a channel that is being
        // switched off.
        fdata.freq[chan]=freq;
        switch (chan) {
            case 0:
                fdata.duty[0]=duty;
                // A zero frequency only clears bit 32 of the shadow mask and writes it. The other
                // channel's bit stays as it was.
                if ( freq==0.0 ) {
                    chanControl((byte)(chanCtrl & ~32)); // Disable
                    break;
                }
                N=(long)(freq*freqFactor[0]+0.5);
                cmd=new byte[7];
                // The seven bytes are a command header, a target byte (1 for channel 0, 2 for
                // channel 1) and the low 32 bits of N, lowest byte first. For example, N = 1099512
                // (0x10C6F8) goes out as F8 C6 10 00.
                cmd[0]=0x70;
                cmd[1]=5;
                cmd[2]=1;
                cmd[3]=(byte)(N&0xff);
                N=N>>8;
                cmd[4]=(byte)(N&0xff);
                N=N>>8;
                cmd[5]=(byte)(N&0xff);
                N=N>>8;
                cmd[6]=(byte)(N&0xff);
                fdata.dIO.write(cmd);
                // ORs bit 32 into the shadow chanCtrl, so an enabled channel 1 stays enabled.
                chanControl((byte)(chanCtrl | 32));
                break;
            case 1:
                fdata.duty[1]=duty;
                if ( freq==0.0 ) {
                    chanControl((byte)(chanCtrl & ~16)); // Disable
                    break;
                }
                N=(long)(freq*freqFactor[0]+0.5);
                cmd=new byte[7];
                cmd[0]=0x70;
                cmd[1]=5;
                cmd[2]=2;
                Log.i("F100","N="+String.valueOf(N));
                cmd[3]=(byte)(N&0xff);
                N=N>>8;
                cmd[4]=(byte)(N&0xff);
                N=N>>8;
                cmd[5]=(byte)(N&0xff);
                N=N>>8;
                cmd[6]=(byte)(N&0xff);
                fdata.dIO.write(cmd);
                // Bit 16 is channel 1's enable bit. It is cleared above when the frequency is 0.
                chanControl((byte)(chanCtrl | 16));
                break;
            default:
        }
        setDuty(chan,duty);
        fdata.sendMessageToUI();
        return true;
    }

    /**
     * Keeps chanCtrl as a copy of the last mask written. constFreq, runSingle, pause and runSleep
     * build new masks from it by setting or clearing single bits, so every mask write must go
     * through here. Always returns true.
     */
    boolean chanControl(byte ctrl) {
        chanCtrl=ctrl;
        byte[] cmd={0x70,2,8,ctrl};
        fdata.dIO.write(cmd);
        return true;
    }

    boolean setDuty(int chan, double duty) {
        byte[] cmd;
        int    duty_b;
        int    i;

        // Maps a percentage to a 6-bit count rounded to the nearest step and clamped to 1..63. For
        // example, 50% gives 32.5, which becomes 32. 100% gives 64, which becomes 63. 0% becomes
        // 1.
        duty_b=(int)(0.64*duty+0.5);
        if (duty_b<=0) {
            duty_b=1;
        }
        if ( duty_b>=64 ) {
            duty_b=63;
        }
        cmd=new byte[5];
        cmd[0]=0x70;
        cmd[1]=3;
        cmd[2]=7;
        // Channel 0 uses target 4. Every other channel number, including 5 from the program
        // command, uses target 8.
        if ( chan==0) {
            i=4;
        }
        else {
            i=8;
        }
        cmd[3]=(byte)i;
        cmd[4]=(byte)duty_b;
        fdata.dIO.write(cmd);
        Log.i("F100","Chan ="+String.valueOf(i));
        Log.i("F100","duty = "+String.valueOf(duty_b));
        return true;
    }

    /**
     * Sends one step at frequency inFreq on the program channel. First it updates any tracking
     * back channel and the sloped duty, then it sends the frequency word and sets the enable bit.
     * A negative or too-high inFreq returns true without sending anything, so the caller still
     * waits that step's dwell on the old output. Returns false only if constFreq does.
     */
    boolean runSingle(double inFreq) {
        double  f,duty;
        byte[]  cmd;
        long    N;
        int     i;

        skip=false;
        hold=false;
        if (( inFreq<0 ) || (inFreq>maxFreq[progChan]) ) {
            return true;
        }
        // Only channels 0 and 1 are checked for tracking. The program channel is skipped because
        // it is written below.
        for(i=0;i<2;i++) {
            if ( i==progChan ) {
                // Ignore for now
            }
            else if ( vGateM[i]!=0 ) {
                // For example, with vGateM 0.5 and vGateB -100, a 1000 Hz step puts the back
                // channel at 400 Hz. A result below 0 is sent as 0, which disables that channel.
                f=vGateM[i]*inFreq+vGateB[i];
                if ( f<0 ) {
                    f=0;
                }
                if ( f>maxFreq[i]) {
                    f=maxFreq[i];
                }
                if (!constFreq(i,f,vGateDuty[i])) {
                    return false;
                }
            }
        }
        // The raw duty may go outside 0..100. setDuty clamps only the byte it sends, while
        // fdata.duty keeps the unclamped value.
        if ( vDutyM!=0) {
            duty=vDutyM*inFreq+vDutyB;
            setDuty(progChan,duty);
            fdata.duty[progChan]=duty;
        }
        // Same byte layout as constFreq. Target 1 with bit 32 is channel 0, and target 2 with bit
        // 16 is channel 1. Other program channels send nothing.
        switch (progChan) {
            case 0:
                N= (long)(inFreq*freqFactor[0]+0.5);
                cmd=new byte[7];
                cmd[0]=0x70;
                cmd[1]=5;
                cmd[2]=1;
                Log.i("F100","N="+String.valueOf(N));
                cmd[3]=(byte)(N&0xff);
                Log.i("F100","N0="+Integer.toString(cmd[3]&0xff,16));
                N=N>>8;
                cmd[4]=(byte)(N&0xff);
                Log.i("F100","N1="+Integer.toString(cmd[4]&0xff,16));
                N=N>>8;
                cmd[5]=(byte)(N&0xff);
                Log.i("F100","N2="+Integer.toString(cmd[5]&0xff,16));
                N=N>>8;
                cmd[6]=(byte)(N&0xff);
                Log.i("F100","N3="+Integer.toString(cmd[6]&0xff,16));
                fdata.dIO.write(cmd);
                chanControl((byte)(chanCtrl | 32));
                break;
            case 1:
                bFreq=inFreq;

                N=(long)(inFreq*freqFactor[0]+0.5);
                cmd=new byte[7];
                cmd[0]=0x70;
                cmd[1]=5;
                cmd[2]=2;
                Log.i("F100","N="+String.valueOf(N));
                cmd[3]=(byte)(N&0xff);
                Log.i("F100","N0="+Integer.toString(cmd[3]&0xff,16));
                N=N>>8;
                cmd[4]=(byte)(N&0xff);
                Log.i("F100","N1="+Integer.toString(cmd[4]&0xff,16));
                N=N>>8;
                cmd[5]=(byte)(N&0xff);
                Log.i("F100","N2="+Integer.toString(cmd[5]&0xff,16));
                N=N>>8;
                cmd[6]=(byte)(N&0xff);
                Log.i("F100","N3="+Integer.toString(cmd[6]&0xff,16));
                fdata.dIO.write(cmd);
                chanControl((byte)(chanCtrl | 16));
                break;
        }
        return true;
    }

    /**
     * Interprets lines from index 0 until the end, an exit, STATE_STOP or the first error. With
     * testMode true it only checks arguments, records labels, tracks repeat nesting without
     * looping and adds up the expected time. With testMode false it drives the hardware and
     * sleeps. It returns false with fdata.errMsg set, and fdata.lc holds the 1-based number of the
     * failing line.
     */
    boolean parseProg(boolean testMode) {
        double  tmpFreq;
        double  tmpDuty;
        double  tmpStart;
        double  tmpEnd;
        double  tmpStep;
        int     chan;
        double  p;
        char    tmpChannel;
        double  f;
        double  pd;
        double  tmpx1;
        double  tmpy1;
        double  tmpx2;
        double  tmpy2;
        int     steps;
        boolean percent;
        int     tmpChan=0;
        int     i;

        if (!testMode) {
            // Base for fdata.elapsedTime, which runSleep recomputes on every wait slice.
            fdata.startTime = System.nanoTime();
        }
        if ( lines.length==0 ) {
            return true;
        }
        if (!testMode) {
            fdata.lines=lines.length;
        }

        lc=0;
        while ( (lc<lines.length) && (fdata.state!=F100Data.STATE_STOP) ) {
            // 1-based line number for the UI and for runprog's error report, updated before the
            // line runs.
            fdata.lc=lc+1;
            // Splits on commas and whitespace. A comma followed by a space gives an empty token
            // between them, and that empty token counts in tokens.length.
            String[] tokens=lines[lc].split("[, \t\n\f\r]");
            // Skip empty lines
            if ( (tokens.length<1) ||
                    ((tokens.length==1) && (tokens[0].length()==0))
                  ) {
                lc++;
                continue;
            }

            // backfreq <channel> <Hz> <duty>: a fixed frequency on a channel other than the
            // program channel. Setting vGateM to 0 stops any tracking set earlier by vbackfreq or
            // vgate.
            if ( tokens[0].contentEquals("backfreq")) {
                if ( tokens.length!=4) {
                    fdata.errMsg="backfreq : missing argument";
                    return false;
                }
                try {
                    tmpFreq=Double.parseDouble(tokens[2]);
                    tmpDuty=Double.parseDouble(tokens[3]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="backfreq : invalid argument";
                    return false;
                }
                if ( tokens[1].length()!=1 ) {
                    fdata.errMsg="backfreq : invalid channel";
                    return false;
                }
                if ( (tmpDuty<0) || (tmpDuty>100)) {
                    fdata.errMsg="backfreq : invalid duty";
                    return false;
                }
                // Channels are named '1'..'6' or 'a'..'f' for indexes 0..5. 255 marks an unknown
                // name.
                tmpChannel=tokens[1].charAt(0);
                chan=255;
                switch(tmpChannel) {
                    case '1':
                    case 'a':
                        chan=0;
                        break;
                    case '2':
                    case 'b':
                        chan=1;
                        break;
                    case '3':
                    case 'c':
                        chan=2;
                        break;
                    case '4':
                    case 'd':
                        chan=3;
                        break;
                    case '5':
                    case 'e':
                        chan=4;
                        break;
                    case '6':
                    case 'f':
                        chan=5;
                        break;
                }
                // progChan is updated by program commands in both passes, so the test pass checks
                // against the channel that will be active on this line.
                if ( (chan==255) || (chan==progChan) || !validChannel(chan) ) {
                    fdata.errMsg="backfreq : invalid channel";
                    return false;
                }
                if ( tmpFreq>maxFreq[chan]) {
                    fdata.errMsg="backfreq : range";
                    return false;
                }
                if (!testMode) {
                    vGateM[chan]=0;
                    vGateB[chan]=0;
                    vGateDuty[chan]=tmpDuty;
                    fdata.duty[chan]=tmpDuty;
                    if (!constFreq(chan,tmpFreq,tmpDuty)) {
                        return false;
                    }
                }
                lc++;
            }
            else if ( tokens[0].contentEquals("cdwell")) {
                // cdwell <cycles>: from here on, each wait lasts that many periods of the current
                // program frequency. Values of 1 or less are rejected because runSleep only
                // applies cdwell above 1. Because the duration depends on the frequencies, the
                // time estimate is abandoned.
                if ( tokens.length!=2 ) {
                    fdata.errMsg="cdwell : missing parameter";
                    return false;
                }
                try {
                    cdwell=Double.parseDouble(tokens[1]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="cdwell : invalid number";
                    return false;
                }
                if ( cdwell<=1) {
                    fdata.errMsg="cdwell : invalid number, must be greater than 1";
                    return false;
                }
                estimateTime=false;
                fdata.totalTime=0;
                totalTime=0;
                Log.i("F100","CDwell="+String.valueOf(cdwell));
                lc++;
            }
            else if ( tokens[0].contentEquals("converge")) {
                // converge <width>[%] <step>. Without %, a step larger than twice the width is
                // rejected. With %, only negative values are rejected. Only the run pass applies
                // the % sign convention and minStep, and reinit between the passes drops the
                // test-pass values.
                percent=false;
                if ( tokens.length!=3 ) {
                    fdata.errMsg="converge: invalid parameters";
                    return false;
                }
                if ( tokens[1].endsWith("%")) {
                    tokens[1]=tokens[1].substring(0,tokens[1].length()-1);
                    percent=true;
                }
                try {
                    converge=Double.parseDouble(tokens[1]);
                    convergeStep=Double.parseDouble(tokens[2]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="converge : invalid number";
                    return false;
                }
                if ( !percent && ((converge<0) || (convergeStep<0) || (convergeStep>converge*2))) {
                    fdata.errMsg="converge : range";
                    return false;
                }
                if ( percent && ((converge<0) || (convergeStep<0)) ) {
                    fdata.errMsg="converge : range";
                    return false;
                }
                if (!testMode) {
                    if ( converge!=0 ) {
                        fuzz=0;
                    }
                    if (percent) {
                        converge=-converge;
                    }
                    if ( convergeStep<minStep[progChan] ) {
                        convergeStep=minStep[progChan];
                    }
                }
                lc++;
                Log.i("F100","Converge="+String.valueOf(converge));
                Log.i("F100","ConvergeStep="+String.valueOf(convergeStep));
            }
            else if ( tokens[0].contentEquals("duty")) {
                // duty <percent>: a fixed duty on the program channel. Setting vDutyM to 0 cancels
                // any vduty slope.
                if ( tokens.length!=2 ) {
                    fdata.errMsg="duty : number of parameters";
                    return false;
                }
                try {
                    vDutyB=Double.parseDouble(tokens[1]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="duty : invalid number";
                    return false;
                }
                if ( (vDutyB<0) || (vDutyB>100)) {
                    fdata.errMsg="duty : range";
                    return false;
                }
                Log.i("F100","Duty="+String.valueOf(vDutyB));
                vDutyM=0;
                if (!testMode) {
                    fdata.duty[progChan]=vDutyB;
                    setDuty(progChan,vDutyB);
                }
                lc++;
            }
            else if ( tokens[0].contentEquals("dwell")) {
                // dwell <seconds>: later steps wait this long, and cdwell is cleared. No range
                // check is made, so a zero or negative value makes runSleep return at once unless
                // a pause or hold is active.
                if ( tokens.length!=2 ) {
                    fdata.errMsg="dwell : number of parameters";
                    return false;
                }
                try {
                    dwell=Double.parseDouble(tokens[1]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="dwell : invalid number";
                    return false;
                }
                Log.i("F100","Dwell="+String.valueOf(dwell));
                lc++;
                cdwell=0;
            }
            else if ( tokens[0].contentEquals("end")) {
                // end repeat. In the run pass, with more than one pass left, lc goes back to the
                // repeat line and the lc++ below resumes at the line after it. For example, repeat
                // 3 runs the body with counts 3, 2 and 1 and pops at 1. The test pass always pops,
                // so each body is checked once and an unmatched end is caught before running.
                if ( tokens.length<2 ) {
                    fdata.errMsg="end : missing parameter";
                    return false;
                }
                if ( !tokens[1].contentEquals("repeat")) {
                    fdata.errMsg="end : missing repeat";
                    return false;
                }
                if ( repeatStkPtr<0 ) {
                    fdata.errMsg="end : no repeat";
                    return false;
                }
                if (!testMode) {
                    if ( repeatStack[repeatStkPtr].count>1) {
                        repeatStack[repeatStkPtr].count--;
                        lc=repeatStack[repeatStkPtr].line;
                    }
                    else {
                        repeatStkPtr--;
                    }
                }
                else {
                    repeatStkPtr--;
                }
                estimateTime=false;
                fdata.totalTime=0;
                totalTime=0;
                lc++;
            }
            else if ( tokens[0].contentEquals("exit")) {
                // exit ends the program with success. Lines after it are never parsed, in either
                // pass.
                if ( tokens.length!=1 ) {
                    fdata.errMsg="exit : too many parameters";
                    return false;
                }
                lc++;
                return true;
            }
            else if ( tokens[0].contentEquals("fuzz")) {
                // fuzz <width>[%] <step>: each listed frequency becomes a rising scan across
                // f±width. The checks mirror converge. In the run pass, a non-zero fuzz clears
                // converge, a % width is stored negated, and a step below minStep is raised.
                percent=false;
                if ( tokens.length!=3 ) {
                    fdata.errMsg="fuzz : number of parameters";
                    return false;
                }
                if ( tokens[1].endsWith("%")) {
                    tokens[1]=tokens[1].substring(0,tokens[1].length()-1);
                    percent=true;
                }
                try {
                    fuzz=Double.parseDouble(tokens[1]);
                    fuzzStep=Double.parseDouble(tokens[2]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="fuzz : invalid number";
                    return false;
                }
                if ( !percent && ((fuzz<0) || (fuzzStep<0) || (fuzzStep>fuzz*2))) {
                    fdata.errMsg="fuzz : range";
                    return false;
                }
                if ( percent && ((fuzz<0) || (fuzzStep<0)) ) {
                    fdata.errMsg="fuzz : range";
                    return false;
                }
                if (!testMode) {
                    if ( fuzz!=0 ) {
                        converge=0;
                    }
                    if (percent) {
                        fuzz=-fuzz;
                    }
                    if ( fuzzStep<minStep[progChan] ) {
                        fuzzStep=minStep[progChan];
                    }
                }
                lc++;
                Log.i("F100","Fuzz="+String.valueOf(fuzz));
                Log.i("F100","Fuzzstep="+String.valueOf(fuzzStep));
            }

            else if (tokens[0].contentEquals("goto")) {
                // goto <label>. The test pass only checks that a name is present, because labels
                // further down are not known yet. The run pass jumps to the label's line and the
                // lc++ below continues after it. A loop built from goto makes the time
                // unpredictable, so the estimate is abandoned.
                if ( tokens.length<2 ) {
                    fdata.errMsg="goto : missing parameter";
                    return false;
                }
                if ( tokens[1].length()<1 ) {
                    fdata.errMsg="goto : invalid label";
                    return false;
                }
                estimateTime=false;
                fdata.totalTime=0;
                totalTime=0;
                if (!testMode) {
                    Integer l;
                    l=labels.get(tokens[1]);
                    if ( l==null ) {
                        fdata.errMsg="goto : label does not exist";
                        return false;
                    }
                    else {
                        if (( l<0 ) || ( l>=lines.length)) {
                            fdata.errMsg="goto : invalid line number";
                            return false;
                        }
                        lc=l;
                    }
                }
                lc++;
            }

            else if (tokens[0].contentEquals("label")) {
                // label <name>: recorded only in the test pass, with its zero-based line index and
                // a length of 1..20. A repeated name overwrites the earlier entry, so the last one
                // wins. The run pass just steps over it.
                if ( tokens.length<2 ) {
                    fdata.errMsg="label : missing parameter";
                    return false;
                }

                if (testMode) {
                    if ((tokens[1].length() < 1 ) || ( tokens[1].length()>MAXLABELLENGTH )) {
                        fdata.errMsg = "label : label too long ";
                        return false;
                    }
                    labels.put(tokens[1], lc);
                }
                Log.i("F100","label="+tokens[1]+" "+String.valueOf(lc));
                lc++;
            }

            else if (tokens[0].contentEquals("offset")) {
                // offset accepts "+", "-" or a number. Only the number 50 gives the same result as
                // "-".
                if ( tokens.length!=2 ) {
                    fdata.errMsg="offset : parameter";
                    return false;
                }
                if (tokens[1].contentEquals("+")) {
                    offset=0;
                }
                else if ( tokens[1].contentEquals("-")) {
                    offset=1;
                }
                else {
                    try {
                        p=Double.parseDouble(tokens[1]);
                    }
                    catch (NumberFormatException e) {
                        fdata.errMsg="offset : invalid number";
                        return false;
                    }
                    if ( p==50 ) {
                        offset=1;
                    }
                    else {
                        offset=0;
                    }
                }

                Log.i("F100","Offset="+String.valueOf(offset));
                lc++;
            }

            else if ( tokens[0].contentEquals("output") ) {
                if (tokens.length < 3) {
                    fdata.errMsg = "output : missing parameter";
                    return false;
                }
                if (tokens[1].length() != 6) {
                    fdata.errMsg = "output : invalid parameter, must be 6 digits";
                    return false;
                }
                if (tokens[2].length() != 6) {
                    fdata.errMsg = "output : invalid parameter, must be 6 digits";
                    return false;
                }
                lc++;
            }

            else if ( tokens[0].contentEquals("pause")) {
                // pause <seconds>: its time is added to the estimate only when cdwell is off,
                // because cdwell waits depend on the frequency.
                if ( tokens.length!=2) {
                    fdata.errMsg="pause : invalid parameter";
                    return false;
                }
                try {
                    p=Double.parseDouble(tokens[1]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg = "pause : invalid number";
                    return false;
                }
                if ( p<0 ) {
                    fdata.errMsg="pause : must be greater than 0";
                    return false;
                }
                if (cdwell==0) {
                    if ( testMode ) {
                        if (estimateTime) {
                            totalTime+=p;
                        }
                    }
                }
                // STATE_SWPAUSE makes runSleep use p as seconds even when cdwell is active. All
                // outputs are turned off for the pause and the saved enable bits are restored
                // afterwards.
                if (!testMode) {
                    fdata.lc=lc+1;
                    fdata.state=F100Data.STATE_SWPAUSE;
                    byte tmp = chanCtrl;
                    chanControl((byte)(0));
                    fdata.errMsg="SW Paused";
                    fdata.sendMessageToUI();
                    runSleep(p);
                    chanControl(tmp);
                    fdata.errMsg="";
                }
                fdata.sendMessageToUI();
                Log.i("F100","Pause="+String.valueOf(p));
                lc++;
            }

            else if ( tokens[0].contentEquals("print")) {
                // Uses the text after the first six characters ("print" and its separator) of the
                // cleaned line, so the message appears lower-case with single spaces.
                if (tokens.length==1 ) {
                    fdata.errMsg="print : missing parameter";
                    return false;
                }
                if (!testMode) {
                    fdata.msg=lines[lc].substring(6);
                    fdata.sendMessageToUI();
                }
                lc++;
            }

            else if ( tokens[0].contentEquals("program")) {
                // program <channel>: selects the channel that later frequencies go to. In the run
                // pass the whole enable mask is replaced by that channel's single bit, which
                // switches off every other output, including back channels set earlier.
                if (tokens.length != 2) {
                    fdata.errMsg = "program : missing parameter";
                    return false;
                }
                if (tokens[1].length() != 1) {
                    fdata.errMsg = "program : invalid channel";
                    return false;
                }

                switch (tokens[1].charAt(0)) {
                    case '1':
                    case 'a':
                        tmpChan = 0;
                        break;
                    case '2':
                    case 'b':
                        tmpChan = 1;
                        break;
                    case '3':
                    case 'c':
                        tmpChan = 2;
                        break;
                    case '4':
                    case 'd':
                        tmpChan = 3;
                        break;
                    case '5':
                    case 'e':
                        tmpChan = 4;
                        break;
                    case '6':
                    case 'f':
                        tmpChan = 5;
                        break;
                    default:
                        fdata.errMsg = "program : invalid channel";
                        return false;
                }
                if (!validChannel(tmpChan)) {
                    fdata.errMsg="program : invalid channel";
                    return false;
                }
                // Zeroes the displayed frequency of the previous program channel before switching.
                fdata.freq[progChan]=0;
                progChan=tmpChan;
                if (!testMode) {
                    switch (progChan) {
                        case 0:
                            setDuty(0,50);
                            chanControl((byte)32);
                            break;
                        case 1:
                            setDuty(1,50);
                            chanControl((byte)16);
                            break;
                        case 2:
                            chanControl((byte)8);
                            break;
                        case 3:
                            chanControl((byte)4);
                            break;
                        case 4:
                            chanControl((byte)2);
                            break;
                        case 5:
                            setDuty(5,50);
                            chanControl((byte)1);
                            break;
                    }
                }
                lc++;
            }

            else if ( tokens[0].contentEquals("pulse")) {
                // pulse <Hz> <duty>: a fixed frequency on the other of channels 0 and 1. Program
                // channel 0 uses channel 1; any other program channel uses channel 0. The tracking
                // slope is cleared.
                if ( tokens.length!=3) {
                    fdata.errMsg="pulse : invalid parameter";
                    return false;
                }
                try {
                    p=Double.parseDouble(tokens[1]);
                    pd=Double.parseDouble(tokens[2]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg = "pulse : invalid number";
                    return false;
                }
                if ( (pd>100) || (pd<0) || (p<0) ) {
                    fdata.errMsg="pulse : duty range";
                    return false;
                }
                switch (progChan) {
                    case 0:
                        if ( p>maxFreq[1]) {
                            fdata.errMsg="pulse : too high";
                            return false;
                        }
                        vGateM[1]=0;
                        vGateB[1]=0;
                        vGateDuty[1]=pd;
                        if (!testMode) {
                            if (!constFreq(1,p,pd)) {
                                return false;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if ( p>maxFreq[0]) {
                            fdata.errMsg="pulse : too high";
                            return false;
                        }
                        vGateM[0]=0;
                        vGateB[0]=0;
                        vGateDuty[0]=pd;
                        if (!testMode) {
                            if (!constFreq(0,p,pd)) {
                                return false;
                            }
                        }
                        break;
                }
                Log.i("F100","Pulse="+String.valueOf(p));
                lc++;
            }

            else if ( tokens[0].contentEquals("repeat")) {
                // repeat <count>: count is 1..65535. At most 25 levels can be open, because the
                // pointer starts at -1 and may be pushed while it is below 24. The frame stores
                // the repeat line itself, which end jumps back to.
                if ( tokens.length<2 ) {
                    fdata.errMsg="repeat : missing parameter";
                    return false;
                }
                try {
                    i=Integer.parseInt(tokens[1]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="repeat : invalid number";
                    return false;
                }
                if ( (i<1) || (i>65535) ) {
                    fdata.errMsg="repeat : range";
                    return false;
                }
                if ( repeatStkPtr>=24 ) {
                    fdata.errMsg="repeat : too many nested levels";
                    return false;
                }
                Log.i("F100","Repeat line="+String.valueOf(lc));
                repeatStkPtr++;
                repeatStack[repeatStkPtr].count=i;
                repeatStack[repeatStkPtr].line=lc;
                lc++;
            }

            else if ( tokens[0].contentEquals("sweep")) {
                // sweep <start> <end> <step>: steps from start to end in either direction, holding
                // each frequency for the dwell time.
                if ( tokens.length!=4 ) {
                    fdata.errMsg="sweep : parameter count";
                    return false;
                }
                try {
                    tmpStart=Double.parseDouble(tokens[1]);
                    tmpEnd=Double.parseDouble(tokens[2]);
                    tmpStep=Double.parseDouble(tokens[3]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="sweep : invalid number";
                    return false;
                }
                if ( (tmpStart<0) || (tmpEnd<0) || (tmpStep<=0) ||
                        (tmpStart>maxFreq[progChan]) || (tmpEnd>maxFreq[progChan]) ) {
                    fdata.errMsg="sweep : range";
                    return false;
                }
                if ( tmpStep<minStep[progChan]) {
                    tmpStep=minStep[progChan];
                }
                if ( cdwell==0 ) {
                    if (testMode) {
                        if  (estimateTime) {
                            if ( tmpStart<=tmpEnd ) {
                                // Number of points times dwell. For example, 100 to 200 in steps
                                // of 10 with dwell 2 gives (10+1)*2 = 22 s.
                                totalTime+=((tmpEnd-tmpStart)/tmpStep+1)*dwell;
                            }
                            else {
                                totalTime+=((tmpStart-tmpEnd)/tmpStep+1)*dwell;
                            }
                        }
                    }
                }
                if (!testMode) {
                    tmpFreq = tmpStart;

                    if (tmpStart <= tmpEnd) {
                        // The 0.001 Hz margin keeps the last point when the repeated additions
                        // drift slightly past end. For example, 100 to 200 step 10 still sends
                        // 200.
                        while (((tmpFreq <= tmpEnd + .001) && (fdata.state != F100Data.STATE_STOP))) {
                            if (!runSingle(tmpFreq)) {
                                return false;
                            }
                            Log.i("F100", "Sweep: " + tmpFreq);
                            fdata.freq[progChan] = tmpFreq;
                            fdata.sendMessageToUI();
                            runSleep(dwell);
                            tmpFreq += tmpStep;
                        }
                    }
                    else {
                        while (((tmpFreq >= tmpEnd - .001) && (fdata.state != F100Data.STATE_STOP))) {
                            if (!runSingle(tmpFreq)) {
                                return false;
                            }
                            // STATE_SKIP only ends the current wait, and the loop goes on to the
                            // next frequency. Only STATE_STOP leaves the sweep early.
                            fdata.freq[progChan] = tmpFreq;
                            fdata.sendMessageToUI();
                            runSleep(dwell);
                            tmpFreq -= tmpStep;
                        }
                    }
                }
                lc++;
            }

            else if ( tokens[0].contentEquals("vbackfreq")) {
                 /* Back channel frequency follows the program frequency linearly */
                 if ( tokens.length!=5 ) {
                     fdata.errMsg="vbackfreq : parameter count";
                     return false;
                 }
                 try {
                     tmpx1=Double.parseDouble(tokens[2]);
                     tmpx2=Double.parseDouble(tokens[3]);
                     tmpy1=Double.parseDouble(tokens[4]);
                 }
                 catch (NumberFormatException e) {
                     fdata.errMsg="vbackfreq : invalid number";
                     return false;
                 }
                 if ( tokens[1].length()!=1 ) {
                     fdata.errMsg="vbackfreq : invalid channel";
                     return false;
                 }
                 if ( (tmpy1>100) || (tmpy1<0) || ((tmpx1==0) && (tmpx2<0) )) {
                     fdata.errMsg="vbackfreq : parameter range";
                     return false;
                 }
                 tmpChan = 255;
                 switch (tokens[1].charAt(0)) {
                     case '1':
                     case 'a':
                         tmpChan = 0;
                         break;
                     case '2':
                     case 'b':
                         tmpChan = 1;
                         break;
                     case '3':
                     case 'c':
                         tmpChan = 2;
                         break;
                     case '4':
                     case 'd':
                         tmpChan = 3;
                         break;
                     case '5':
                     case 'e':
                         tmpChan = 4;
                         break;
                     case '6':
                     case 'f':
                         tmpChan = 5;
                         break;
                 }
                 if ( (tmpChan==progChan) || (tmpChan==255) || (!validChannel(tmpChan)) ) {
                     fdata.errMsg="vbackfreq : invalid channel";
                     return false;
                 }
                 vGateM[tmpChan]=tmpx1;
                 vGateB[tmpChan]=tmpx2;
                 vGateDuty[tmpChan]=tmpy1;
                 if ( vGateM[tmpChan]==0  ) {
                     if ( vGateB[tmpChan]>maxFreq[tmpChan]) {
                         fdata.errMsg="vbackfreq : frequency range";
                         return false;
                     }
                     if (!testMode) {
                         if (!constFreq(tmpChan,vGateB[tmpChan],vGateDuty[tmpChan])) {
                             return false;
                         }
                     }
                 }
                 lc++;
            }

            else if ( tokens[0].contentEquals("vduty")) {
                // vduty <x1> <y1> <x2> <y2>: the duty follows the line through the two (Hz, %)
                // points. For example, (100,20) and (1100,70) give M = 0.05 and B = 15, so 500 Hz
                // gets 40%. The test pass only rejects x1 = x2, which would divide by zero.
                if ( tokens.length!=5 ) {
                    fdata.errMsg="vduty : parameter count";
                    return false;
                }
                try {
                    tmpx1=Double.parseDouble(tokens[1]);
                    tmpy1=Double.parseDouble(tokens[2]);
                    tmpx2=Double.parseDouble(tokens[3]);
                    tmpy2=Double.parseDouble(tokens[4]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="vduty : invalid number";
                    return false;
                }
                if ( tmpx1==tmpx2 ) {
                    fdata.errMsg="vduty : x1=x2";
                    return false;
                }
                if (!testMode) {
                    vDutyM=(tmpy2-tmpy1)/(tmpx2-tmpx1);
                    vDutyB=tmpy1-vDutyM*tmpx1;
                    if ( vDutyM==0 ) {
                        setDuty(progChan,vDutyB);
                        fdata.duty[progChan]=vDutyB;
                    }
                }
                Log.i("F100","vDutyM="+String.valueOf(vDutyM));
                lc++;
            }

            else if ( tokens[0].contentEquals("vgate") || tokens[0].contentEquals("vpulse")) {
                // vgate/vpulse <slope> <offset> <duty>: like vbackfreq, but the target is the
                // other of channels 0 and 1, chosen as in pulse.
                if ( tokens.length!=4 ) {
                    fdata.errMsg="vpulse : parameter count";
                    return false;
                }
                try {
                    tmpx1 =Double.parseDouble(tokens[1]);
                    tmpx2 =Double.parseDouble(tokens[2]);
                    tmpy1 =Double.parseDouble(tokens[3]);
                }
                catch (NumberFormatException e) {
                    fdata.errMsg="vpulse : invalid number";
                    return false;
                }
                if (( tmpy1>100) || ( tmpy1<0)  || ((tmpx1==0) && (tmpx2<0) ) ) {
                    fdata.errMsg="vpulse : range";
                    return false;
                }
                switch (progChan) {
                    case 0:
                        if ( (tmpx1==0) && ( tmpx2>maxFreq[1])) {
                            fdata.errMsg="vpulse : range";
                            return false;
                        }
                        vGateM[1]=tmpx1;
                        vGateB[1]=tmpx2;
                        vGateDuty[1]= tmpy1;
                        if (!testMode) {
                            if ( vGateM[1] == 0) {
                                if (!constFreq(1, vGateB[1], vGateDuty[1])) {
                                    return false;
                                }
                            }
                        }
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if ( (tmpx1==0) && ( tmpx2>maxFreq[0])) {
                            fdata.errMsg="vpulse : range";
                            return false;
                        }
                        vGateM[0]=tmpx1;
                        vGateB[0]=tmpx2;
                        vGateDuty[0]= tmpy1;
                        if (!testMode) {
                            if (vGateM[0] == 0) {
                                if (!constFreq(0, vGateB[0], vGateDuty[0])) {
                                    return false;
                                }
                            }
                        }
                        break;
                }
                lc++;
            }

            else {
                // Any other line must be a list of frequencies. Each one is run in turn, and the
                // first non-numeric token, such as a misspelled command, is the error.
                for ( i=0;i<tokens.length;i++) {
                    try {
                        f = Double.parseDouble(tokens[i]);
                    } catch (NumberFormatException e) {
                        fdata.errMsg = "Invalid command:" + tokens[i];
                        return false;
                    }
                    if (cdwell == 0) {
                        if (testMode) {
                            if (estimateTime) {
                                totalTime += dwell;
                            }
                        }
                    }

                    if (!testMode) {
                        if ((fuzz == 0) && (converge == 0)) {
                            fdata.freq[progChan] = f;
                            if (!runSingle(f)) {
                                return false;
                            }
                            fdata.sendMessageToUI();
                            runSleep(dwell);
                        }
                        else {
                            // Fuzz is used
                            if (fuzz != 0) {
                                if (fuzz < 0) {
                                    // A negative fuzz is a percentage. For example, -2 at 1000 Hz
                                    // is a half-width of 20 Hz.
                                    tmpDuty = f * (fuzz / -100);
                                }
                                else {
                                    tmpDuty = fuzz;
                                }
                                double origFreq = f;
                                tmpFreq = origFreq - tmpDuty;
                                if (tmpFreq < 0) {
                                    tmpFreq = 0;
                                }
                                // Points run from f-w (not below 0) up to f+w. For example, f =
                                // 1000 with w = 10 and step 5 gives steps = 4 and j = 5 points
                                // (990, 995, 1000, 1005, 1010), each held for dwell/5, so the scan
                                // takes one dwell in total.
                                steps = (int) ((origFreq + tmpDuty - tmpFreq) / fuzzStep + 0.5);
                                int j = steps + 1;
                                double dwellTime = 0;
                                if (j != 0) {
                                    dwellTime = dwell / (j);
                                }
                                while ((j != 0) && (fdata.state != F100Data.STATE_STOP)) {
                                    // Rounding of steps can carry the last point past f+w, so it
                                    // is clamped back.
                                    if (tmpFreq > origFreq + tmpDuty) {
                                        tmpFreq = origFreq + tmpDuty;
                                    }
                                    fdata.freq[progChan] = tmpFreq;
                                    if (!runSingle(tmpFreq)) {
                                        return false;
                                    }
                                    fdata.sendMessageToUI();
                                    runSleep(dwellTime);
                                    tmpFreq += fuzzStep;
                                    j--;
                                }
                            }
                            else {
                                // In this case have fuzz=0 and converge!=0 so converge on f from both sides
                                if (converge < 0) {
                                    tmpDuty = f * (converge / -100);
                                }
                                else {
                                    tmpDuty = converge;
                                }
                                int j=0;
                                // Alternates a low point rising and a high point falling, then
                                // ends on f, using 2*steps+1 slots of dwell/(2*steps+1). For
                                // example, f = 1000 with w = 10 and step 5 sends 990, 1010, 995,
                                // 1005, 1000. When steps rounds to 0, only f is sent, with a wait
                                // of 0.
                                steps = (int) ( tmpDuty/ convergeStep + 0.5);
                                double dwellTime = 0;
                                if (steps != 0) {
                                    dwellTime = dwell / (steps*2+1);
                                }
                                double minF=f - tmpDuty;
                                double maxF=f + tmpDuty;
                                while ((j < steps) && (fdata.state != F100Data.STATE_STOP)) {
                                    // The low side is not clamped at 0. runSingle ignores negative
                                    // points, so those slots keep the previous output.
                                    tmpFreq=minF+j*convergeStep;
                                    if (!runSingle(tmpFreq)) {
                                        return false;
                                    }
                                    fdata.freq[progChan] = tmpFreq;
                                    fdata.sendMessageToUI();
                                    runSleep(dwellTime);
                                    tmpFreq=maxF-j*convergeStep;
                                    if (!runSingle(tmpFreq)) {
                                        return false;
                                    }
                                    fdata.freq[progChan] = tmpFreq;
                                    fdata.sendMessageToUI();
                                    runSleep(dwellTime);
                                    j++;
                                }
                                if (!runSingle(f)) {
                                    return false;
                                }
                                fdata.freq[progChan] = f;
                                fdata.sendMessageToUI();
                                runSleep(dwellTime);
                            }
                        }
                    }
                }
                lc++;
            }
        }
        return true;
    }

    /**
     * Waits inDwell seconds, or cdwell cycles, while serving requests from fdata.action. It checks
     * about every 200 ms or less. The loop also keeps going past the deadline for as long as the
     * state is hold or pause, and it ends early on stop or skip.
     */
    void runSleep(double inDwell) {
        long    tmpMSTime;
        int     oldin;
        byte    saveChanCtrl;

        long curTime=System.nanoTime();
        if (( cdwell>1 ) && ( fdata.state!=F100Data.STATE_SWPAUSE)) {
            // Uses the frequency just stored in fdata.freq, so callers must set it before calling.
            // STATE_SWPAUSE is excluded so that a pause command always waits its own seconds.
            inDwell=cdwell/fdata.freq[progChan];
            Log.i("F100",String.valueOf(inDwell));
        }
        long wakeTime=curTime+(long)(inDwell*1e9);

        // Mask to restore when a pause ends. It is refreshed when a pause starts, so outputs come
        // back as they were at that moment.
        saveChanCtrl=chanCtrl;
        while (((curTime<wakeTime) && ((fdata.state!=F100Data.STATE_STOP) && (fdata.state!=F100Data.STATE_SKIP)  ) ) || (fdata.state==F100Data.STATE_HOLD) || (fdata.state==F100Data.STATE_PAUSE)   ){
            try {
                // Convert to ms
                if ((wakeTime-curTime)>200000000L || (fdata.state==F100Data.STATE_HOLD)) {
                    sleep(200);
                } else {
                    tmpMSTime=(wakeTime-curTime)/1000000L;
                    if ( tmpMSTime>0 ) {
                        sleep(tmpMSTime);
                    }
                }
            }
            catch (Exception e) {
                // Ignored
            }
            // A pause request while already paused is just cleared. Otherwise the mask is saved
            // and all outputs are switched off until a run request.
            if ( fdata.action==F100Data.ACTION_PAUSE ) {
                if ( fdata.state==F100Data.STATE_PAUSE ) {
                    fdata.action=0;
                }
                else {
                    saveChanCtrl = chanCtrl;
                    chanControl((byte) (0));
                    fdata.action = 0;
                    fdata.errMsg = "Paused";
                    fdata.state = F100Data.STATE_PAUSE;
                    fdata.sendMessageToUI();
                }
            }
            // Hold keeps the outputs on and only keeps the wait going past its deadline. The time
            // estimate is dropped because the step now lasts an unknown time.
            if ( fdata.action==F100Data.ACTION_HOLD ) {
                fdata.action=0;
                fdata.totalTime=0;
                estimateTime=false;
                fdata.errMsg="Hold";
                fdata.state=F100Data.STATE_HOLD;
                fdata.sendMessageToUI();
            }
            if ( fdata.action==F100Data.ACTION_RUN ) {
                // The mask is restored only when leaving a pause, because hold never switched the
                // outputs off.
                if (fdata.state==F100Data.STATE_PAUSE) {
                    chanControl(saveChanCtrl);
                }
                fdata.action=0;
                fdata.state=F100Data.STATE_RUNNING;
                fdata.errMsg="";    // Unpause
                fdata.sendMessageToUI();
            }
            // While paused, curTime is not refreshed, so fdata.elapsedTime stops advancing.
            // wakeTime is not moved, so time spent paused still counts against this wait once it
            // resumes.
            if ( fdata.state!=F100Data.STATE_PAUSE ) {
                curTime=System.nanoTime();
            }
            fdata.elapsedTime=curTime-fdata.startTime;

            // Read digital input
            oldin=fdata.digInput;
            // The digital input is polled every slice, and the UI is told only when it changes to
            // a non-negative value.
            fdata.digInput=fdata.dIO.readDigInput();
            if (oldin!=fdata.digInput) {
                if ( fdata.digInput>-1 ) {
                    fdata.sendMessageToUI();
                }
            }
        }
        // A skip ends just this wait and returns to running, so the program goes on with its next
        // step. The estimate is dropped because the total no longer holds.
        if ( fdata.state==F100Data.STATE_SKIP ) {
            fdata.state=F100Data.STATE_RUNNING;
            fdata.totalTime=0;
            estimateTime=false;
        }
        if ( fdata.state==F100Data.STATE_SWPAUSE ) {
            fdata.state=F100Data.STATE_RUNNING;
        }
    }

    /**
     * Runs a whole program: cleans up the lines, validates them with a test pass, resets, then
     * runs them. On any error it sets fdata.error and fdata.errorLine from fdata.lc.
     * fdata.windDown is called on every path.
     */
    void runprog() {
        reinit();
        // The -1 limit keeps trailing empty lines, so array indexes match the text lines used in
        // error line numbers.
        lines = prog.split("\n",-1);
        labels.clear();

        fdata.totalTime=0;
        totalTime=0;
        nLines = lines.length;
        for (int i = 0; i < lines.length; i++) {
            // Drops everything from '#' onwards. A line that is only a comment becomes blank and
            // is skipped by parseProg.
            int offset=lines[i].indexOf('#');
            if ( offset>0 ) {
                lines[i] = lines[i].substring(0,offset);
            }
            else if ( offset==0 ) {
                lines[i]=" ";
            }

            // Locale.US makes lower-casing the same on every device, so command words and labels
            // match regardless of the user's locale.
            lines[i] = lines[i].toLowerCase(Locale.US);
            lines[i] = lines[i].trim();
            // Collapses runs of spaces, so print text has single spaces.
            lines[i] = lines[i].replaceAll(" +", " ");
            Log.i("F100", lines[i]);
        }
        if ( parseProg(true)) {
            // Clears what the test pass left behind (program channel, repeat pointer, slopes, fuzz
            // and converge values). Labels and the totalTime field are kept, because reinit does
            // not touch them.
            reinit();
            setDuty(progChan, 50);
            fdata.totalTime=totalTime;
            if ( !parseProg(false)) {
                fdata.error=1;
                fdata.errorLine=fdata.lc;
            }
            // Switches every output off after the run pass, whether it ended normally, with an
            // error or by stop.
            chanControl((byte)(0));
        }
        else {
            fdata.errorLine=fdata.lc;
            fdata.error=1;
        }
        fdata.windDown();
    }

    /**
     * One open repeat block: count is the number of passes left, including the current one, and
     * line is the zero-based index of the repeat line.
     */
    class repeatStkEntry {
        int count;
        int line;
    }

    /**
     * Resets per-run interpreter state and the shared display fields, and writes a zero enable
     * mask to the hardware. vGateB and vGateDuty are left as they were, but runSingle reads them
     * only when a slope is non-zero, and each command that sets a slope sets all three values.
     */
    public void reinit() {
        state=F100Data.STATE_RUNNING;
        fdata.elapsedTime=0;

        for ( int i=0;i<F100Data.MAXCHANNELS;i++) {
            fdata.freq[i]=0.0;
            vGateM[i]=0.0;
            fdata.duty[i]=50;
        }

        vDutyM=0;
        vDutyB=0.0;
        fdata.errMsg="";
        fdata.msg="";
        fdata.lc=0;
        fdata.error=0;
        // -1 means no repeat block is open. The first repeat pushes to index 0.
        repeatStkPtr=-1;
        progChan=0;
        stop=0;
        ctrlReg2=2;
        estimateTime=true;
        FPGAVer=3;
        DACRun=0;
        dwell=180.0;
        cdwell=0.0;
        iDwell=180;
        fDwell=0;
        curFreq=0.0;
        amplitude=100.0;

        converge=0;
        convergeStep=0;
        fuzz=0;
        fuzzStep=0;

        portCtrl=0x1ffe;
        chanCtrl=0;
        offset=0;
        // Writes the cleared mask to the hardware so every output is off before the pass begins.
        chanControl(chanCtrl);
        debug=false;
        displayDelay=500;
        lc=0;
        standAlone=true;
        runStandAlone=false;
        hold=false;
        setXtal();
    }
}
