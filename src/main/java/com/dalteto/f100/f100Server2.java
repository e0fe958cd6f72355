/*
 * Runs as a foreground Android service that owns one F100Data object and shares it with a
 * generator thread, a Lua thread and an embedded Jetty web server on port 8081, so all of them
 * read and write the same state and action fields. Bound clients send message codes through a
 * Messenger, and IncomingHandler turns them into state or action changes, as the web server does
 * for browser requests. onCreate builds and starts everything except the web server, which
 * onStartCommand starts along with a battery receiver that onDestroy unregisters.
 */
package com.dalteto.f100;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * This is the main service of the F100.
 * It runs as a foreground service, starts the generator and Lua threads and the web server,
 * and handles messages coming from the UI.
 */
public class f100Server2 extends Service {
	
	/**
	 * Passed by reference to the generator thread, the Lua thread, the web server and any updater
	 * or tester thread started later; the components signal each other only by writing its fields.
	 */
	public F100Data fdata;
	FGen3 fgenThread;
	f100RunLua luaThread;
	public f100WebServer server;
    private FPGAUpdater fpgaUpdater;

	/**
	 * Lets goForeground and leaveForeground post and remove the notification once each, even when
	 * onStartCommand runs several times.
	 */
	private boolean isForeground = false;
	
    public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
    public static final String EXTRA_SHUFFLE = "EXTRA_SHUFFLE";

    /**
     * Values of Message.what sent by bound clients; IncomingHandler acts on codes 1 to 5 and 7 to
     * 12, and anything else, including MSG_UPDATEUI, goes to the default Handler.
     */
    static final int MSG_RUN = 1;
    static final int MSG_STOP = 2;
    static final int MSG_DISCONNECT = 3;
    static final int MSG_REGISTER_UI = 4;
    static final int MSG_UNREGISTER_UI = 5;
    static final int MSG_UPDATEUI = 6;
    static final int MSG_SKIP = 7;
    static final int MSG_HOLD = 8;
    static final int MSG_PAUSE = 9;
    static final int MSG_GET_TIMER = 10;
    static final int MSG_UPDATE_FPGA = 11;
    static final int MSG_TEST_BT = 12;

    /**
     * Built with the service object, so the no-argument Handler binds to the looper of the thread
     * constructing the service and client messages are handled there one at a time.
     */
    final Messenger myMessenger = new Messenger(new IncomingHandler());

	@Override
	public void onCreate() {
		ARUtil.f100Log("Server says: " + " onCreate " + "---------------------------");
		Log.i("F100","Creating  f100 server");
		
		// Every component gets the same F100Data before either thread starts, so neither thread
		// sees a null fdata; the state starts as STATE_STOPPED.
		fdata = new F100Data();
		fdata.dIO = new DevIO();
		fgenThread = new FGen3();
		luaThread = new f100RunLua();
		fdata.state = F100Data.STATE_STOPPED;
		fgenThread.fdata = fdata;
		luaThread.fdata = fdata;
		fgenThread.start();
		luaThread.start();
		server = new f100WebServer(8081);
		server.fdata = fdata;
		server.init(); // deferred init of the server with the fdata available so main handler is called properly.
		

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i("F100","F100 server2 started");
		
		ARUtil.f100Log("Server says: " + "onStart");
		//
		// Set up as a foreground service
		//
		goForeground();
		
		server.setThreadPool(new QueuedThreadPool(20));
		if (server == null) {
			Log.i("F100","server is null");
			return START_NOT_STICKY;		
		}
		try {
		server.start();
		} catch (Exception x) {
			Log.i("F100","Error 101:" + x.getMessage() + x.getLocalizedMessage() + x.toString());
		}
		// The battery broadcast is sticky, so the receiver gets the current state right after
		// registering and again on each change.
		registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return START_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		ARUtil.f100Log("Server says: " + "onLowMemory");
		// Closing the link and requesting STATE_STOP winds down a running program; an idle state
		// is left as is, the same rule every stop request here follows.
		if (fdata.dIO != null) {
			fdata.dIO.close();
		}
		Log.i("F100","F100 server2 low memory");
		if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_STOP;
	}
	
	@Override
	public void onDestroy() {
		ARUtil.f100Log("Server says: " + "onDestroy");
		if (fdata.dIO != null) {
			fdata.dIO.close();
		}
		Log.i("F100","F100 server2 destroyed");
		if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_STOP;
		try {
			server.stop();
		} catch (Exception x) {
			Log.i("F100","Error stopping server:" + x.toString());
		}
		unregisterReceiver(myBatteryReceiver);
		leaveForeground();
	}
	@Override
	public IBinder onBind(Intent intent) {
        	ARUtil.f100Log("Server says: " + "onBind");
            Log.i("F100","inside on bind");

            return myMessenger.getBinder();
        }
	
    
    /**
     * triggered on incoming messages
     *
     */
    
    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RUN:
                {
                	ARUtil.f100Log("Server says: " + "handleMessage MSG_RUN");
                	// Opens the device link if needed; the result is not checked, so the state
                	// change below happens either way.
                	testConnect();
                	String progText=msg.getData().getString("progText");
                	
                	// Empty text is ignored. From STATE_IDLE the text is stored and the state set
                	// to start, taking the Lua path when the text contains luaprog; from pause or
                	// hold only the action becomes ACTION_RUN and the stored program is kept;
                	// other states ignore the message.
                	if(!progText.isEmpty()) {
                		switch(fdata.state) {
	                		case F100Data.STATE_IDLE:
	                    		fdata.prog=progText;
                				if(progText.contains("luaprog")) {
                					fdata.state=F100Data.STATE_START_LUA;
                				} else {
                					fdata.state=F100Data.STATE_START;
                				}
                    			Log.i("F100","start");
	                			break;
							case F100Data.STATE_PAUSE:
							case F100Data.STATE_HOLD:
                				fdata.action = F100Data.ACTION_RUN;
								break;
							default:
	                			break;
                		}
                	}
                }
                	break;
                case MSG_STOP:
					// Stop, skip, pause and hold do nothing while idle; stop and skip write state,
					// while pause and hold write action.
					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_STOP;
                	break;
                case MSG_DISCONNECT:
                	disconnect();
                	Log.i("F100","Disconnected");
                	break;
                case MSG_SKIP:
					if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_SKIP;
                	break;
                case MSG_PAUSE:
					if(fdata.state!=F100Data.STATE_IDLE) fdata.action=F100Data.ACTION_PAUSE;
                	break;
                case MSG_HOLD:
					if(fdata.state!=F100Data.STATE_IDLE) fdata.action=F100Data.ACTION_HOLD;
                	break;
                case MSG_UNREGISTER_UI:
                	fdata.UIMessenger = null;
                	break;
                case MSG_GET_TIMER:
					fdata.sendTimerToUI();
            		break;
                case MSG_REGISTER_UI:
                	ARUtil.f100Log("Server says: " + "handleMessage MSG_REGISTER_UI");
                	// replyTo becomes the UI target, and an update is sent right after storing it.
                	fdata.UIMessenger = msg.replyTo;

                	fdata.sendMessageToUI();
                	
                	break;
                case MSG_UPDATE_FPGA:
					// An FPGAUpdater thread starts only when idle and the link is up or can be
					// opened; otherwise the request is dropped with no reply.
					if(fdata.state==F100Data.STATE_IDLE) {
						if(testConnect()) {
							fpgaUpdater = new FPGAUpdater();
							fpgaUpdater.fdata = fdata;
							fpgaUpdater.start();
						}
					}
                	break;
                case MSG_TEST_BT:
                	testBT tester = new testBT();
                	tester.fdata = fdata;
                	// Reads fpga.bin from the f100 folder on external storage; the tester starts
                	// only if the read returned data.
                	tester.data = ARUtil.readByteFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/fpga.bin");
                	if(tester.data!=null) tester.start();
                	break;
                default: {
                	super.handleMessage(msg);
                }
                
            }
        }
    }
    
    
	//
	//****************************************************************************
	//   BROADCAST RECEIVER to get battery status
	//****************************************************************************

	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

				fdata.batCharge = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				fdata.batVolts = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				// The temperature extra is in tenths of a degree Celsius, so a raw 285 becomes
				// 28.5.
				fdata.batTemp = (float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE,0) / 10;
						
				// Any status code not listed, including a missing one, becomes unknown.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				
				if (status ==BatteryManager.BATTERY_STATUS_CHARGING)  fdata.batStatus = "charging";
				else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING ) fdata.batStatus ="dis-charging";
				else if (status ==BatteryManager.BATTERY_STATUS_NOT_CHARGING) fdata.batStatus = "not charging";
				else if (status ==BatteryManager.BATTERY_STATUS_FULL ) fdata.batStatus = "full";	
				else  fdata.batStatus = "unknown";
				
				 fdata.sendMessageToUI();
				 
			}
			
		}
	};

	
	/**
	 * The notification's tap brings MainActivity forward, reusing an existing instance because of
	 * CLEAR_TOP and SINGLE_TOP, and FLAG_NO_CLEAR keeps clear-all from removing it.
	 */
	private void goForeground() {
		if (!isForeground) {
			isForeground = true;
        
			Notification note = new Notification(R.drawable.ic_launcher, "Can you hear the music?",
				System.currentTimeMillis());
        
			Intent i = new Intent(this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
        
			note.setLatestEventInfo(this, "F100 Server", "Running", pi);
			note.flags |= Notification.FLAG_NO_CLEAR;
        
			startForeground(1337, note);
		}
	}

	private void leaveForeground() {
		if (isForeground) {
			isForeground = false;
			stopForeground(true);
		}
	}
	
    private void disconnect() {
    	if(fdata.state!=F100Data.STATE_IDLE) fdata.state=F100Data.STATE_STOP;
    	ARUtil.f100Log("Server says: " + "disconnect");
		fdata.dIO.close();
    }
    
    /**
     * Test if a connection exists. If not, try to connect.
     * @return true if connected
     */
    boolean testConnect() {
    	// Short-circuit: a zero from checkConnect counts as connected and connect is not called;
    	// otherwise connect is tried once and only its zero return counts as success.
    	return fdata.dIO.checkConnect()==0 || fdata.dIO.connect()==0;
    }
	
}
