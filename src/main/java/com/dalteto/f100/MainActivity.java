/*
 * An Android activity that edits a text program, keeps it in files under external storage, and
 * drives a background service through Messenger messages. onCreate creates the storage folders,
 * asks to enable Bluetooth if it is off, starts f100Server2 only when it is not already running,
 * and builds the editor view. onStart binds to the service and registers myMessenger so the
 * service can reply, then starts a one-second timer. Buttons and menu items send run, stop, skip,
 * hold, pause, disconnect, update and test requests, and IncomingHandler writes the service's
 * status and time replies into the text views. The timer's MSG_GET_TIMER request and its reply
 * form a watchdog through lastWatchdogTime, which sets f100Connected.
 */
package com.dalteto.f100;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.conn.util.InetAddressUtils;

// This class represents the main F100 user interface
// state: holds all data needed for persistence in member fields
public class MainActivity extends Activity 
{

	/**
	 * Activity-private preferences from getPreferences; they hold curFile, curPath and curDir
	 * between launches and are written when a file is opened or saved with Save As.
	 */
	SharedPreferences prefs;							// Program persistence
	
	TextView batteryStat=null;							// Battery level
	TextView consoleText=null;
	TextView msgText=null;
	TextView errorText=null;
	TextView timeText = null;
	MultiAutoCompleteTextView progText;
	/**
	 * Set in onServiceConnected and cleared on disconnect, in onStop or after a failed
	 * registration; the button handlers send through it whenever isBound is true.
	 */
	Messenger myService=null;							// Messenger
	boolean isBound=false;								// Service connection state
	/**
	 * Written only by UpdateTimerTask: false once three seconds pass with no MSG_GET_TIMER reply,
	 * and true again when replies resume. It starts true so the first ticks log no change.
	 */
	boolean f100Connected = true;
	/**
	 * Created in onCreate before any bind, so it is non-null by the time onServiceConnected
	 * attaches it as replyTo.
	 */
	Messenger myMessenger = null;						// Messenger to allow service to update user interface
	Timer timerUpdater=null;			// Timer to check the connection to the F100 remote control
	String curFile = "";								// Current file name (e.g. f100.frq)
	String curPath = "";								// Current path of opened/saved file (e.g. /sdcard/f100/data/f100.frq)
	String curDir= ""; 									// Current directory of opened/saved file
	/**
	 * The path picked in the delete dialog, kept in a field so the later OK callback can reach it.
	 */
	String deletePath = "";
	/**
	 * Shown in the About dialog.
	 */
	String versionString = "F100 1.0.0";				
	/**
	 * System.nanoTime() of the last MSG_GET_TIMER reply, or of the last onStart. nanoTime is
	 * monotonic, so changes to the wall clock cannot shorten or stretch the timeout.
	 */
	long lastWatchdogTime = 0;
	
	/**
	 * A fresh task is built on each onStart, because a TimerTask that has been scheduled once
	 * cannot be scheduled again.
	 */
	UpdateTimerTask updateTimer=null;
	
	// Called when service is connected (onStart)
	private ServiceConnection myConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			// Wraps the binder so messages can be sent. isBound is set before the registration
			// attempt so that a failed send can undo both fields together.
			myService = new Messenger(service);
			ARUtil.f100Log("UI says: onServiceConnected");
			isBound=true;
			try
			{
				// Register our messenger with the service for replies
				Message msg = Message.obtain(null,f100Server2.MSG_REGISTER_UI);
				// The registration message carries myMessenger as replyTo, which gives the service
				// a Messenger back into IncomingHandler.
				msg.replyTo=myMessenger;
				myService.send(msg);
			}
			catch (RemoteException e)
			{
				// On failure both fields are reset, so the buttons report "not bound" instead of
				// sending through a dead Messenger.
				isBound=false;
				myService=null;
				Log.i("F100",e.toString());
				ARUtil.f100Log("UI says: onServiceConnected exception");
			}
			Log.i("F100","Messenger connected");	
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			// The system calls this when the service's process goes away unexpectedly. The binding
			// itself stays registered, and onServiceConnected may be called again when the service
			// is running again.
			Log.i("F100","Messenger disconnected");
			ARUtil.f100Log("UI says: onServicedisconnected");
			myService = null;
			isBound=false;
		}		
	};	

	
	// Called when user interface is created (e.g. new/launched)
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		boolean startServer = true; 

		// Creates three folders under external storage: the base folder, data (where .frq programs
		// are opened and saved) and log. mkdirs also creates missing parents, and its result is
		// not checked.
		File mPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100");
		if(!mPath.exists()) {
			Log.i("F100","Create dir");
			mPath.mkdirs();
		}

		File dataPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/data/");
		if(!dataPath.exists()) {
			Log.i("F100","Create dir");
			dataPath.mkdirs();
		}
		
		File logPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/log/");
		if(!logPath.exists()) {
			Log.i("F100","Create dir");
			logPath.mkdirs();
		}
		
		Log.i("F100", "Entered create");
		ARUtil.f100Log("UI says: onCreate ----------------------------------");
		f100Connected = true;
		// Created here on the UI thread, so IncomingHandler uses the main looper and its
		// handleMessage may update views.
		myMessenger = new Messenger( new IncomingHandler());

		// getDefaultAdapter returns null on devices without Bluetooth. When Bluetooth is off, the
		// system dialog that asks to enable it is shown, and this method continues without waiting
		// for the answer.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) 
		{
			Log.i("F100","No bluetooth adapter available");		
		}
		else if (!mBluetoothAdapter.isEnabled()) 
		{
		    Log.i("F100","BT not enabled");		
		    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableBluetooth, 0);
		}		

		final ActivityManager activityManager=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services)
		{
			// The class name is compared as a literal string, so it must stay equal to
			// f100Server2's fully qualified name. Any match clears startServer.
			if(service.service.getClassName().contentEquals("com.dalteto.f100.f100Server2"))
			{
				Log.i("F100","F100 server2 already runnning");
				ARUtil.f100Log("UI says: server2 already running");
				startServer=false;
			}
		}
		
		// The view is built before the service is started, so restoring text from the bundle or
		// from preferences does not depend on the service.
		setupMainActivityView(savedInstanceState);

		// startService makes this a started service, so it keeps running after onStop unbinds. A
		// service that was only bound would end with its last unbind.
		if(startServer)
		{			
			Intent i1 = new Intent(this,f100Server2.class);
			Log.i("F100","F100 calling f100server2");		
			ARUtil.f100Log("UI says: starting f100server2");
			startService(i1);
		}
		else
		{
			ARUtil.f100Log("UI says: NOT starting f100server2");
		}
	}

	
	// Called when user interface is started
	@Override
	protected void onStart() 
	{
		super.onStart();
		ARUtil.f100Log("UI says: onStart and call bindService");
		// Binds on every start and unbinds in onStop. BIND_AUTO_CREATE creates the service if it
		// is not running. The connection result arrives later through myConnection, not from this
		// call.
		if(!bindService(new Intent(this,f100Server2.class), myConnection, Context.BIND_AUTO_CREATE))
		{
			ARUtil.f100Log("UI says: bindService returned false");
		}
		updateTimer=new UpdateTimerTask();
		// The watchdog clock is reset before the timer starts. This way the first ticks after a
		// restart count as connected instead of timing out against an old reply time.
		lastWatchdogTime = System.nanoTime();
		timerUpdater=new Timer();  
		// The first tick runs at once, then every 1000 ms, on the Timer's own background thread.
		timerUpdater.scheduleAtFixedRate(updateTimer, 0, 1000);
		
		Log.i("F100","F100 started");		
	}
	
	// Called when user interface is stopped
	@Override
	protected void onStop()
	{
		super.onStop();
		
		ARUtil.f100Log("UI onStop");
		
		// A cancelled Timer cannot accept new tasks, so it is dropped here and onStart builds a
		// new one. purge clears the cancelled tasks from its queue.
		if(timerUpdater!=null)
		{
			timerUpdater.cancel();
			timerUpdater.purge();
			timerUpdater=null;
		}
		// unbindService throws IllegalArgumentException for a connection that is not bound, so the
		// call is guarded by isBound.
		if(isBound)
		{
			unbindService(myConnection);
			
		}
		isBound=false;
		myService = null;
		Log.i("F100","F100 stopped");
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.i("F100","F100 destroyed");
		ARUtil.f100Log("UI says: onDestroy");
		// Guarded the same way. onStop has normally already unbound and cleared isBound, so this
		// unbinds only if onDestroy arrives while still bound.
		if(isBound)
		{
			unbindService(myConnection);			
		}
		isBound=false;
		super.onDestroy();		
	}
	
	public void onServiceDisconnected(ComponentName className) 
	{
		myService = null;
		isBound=false;
		Log.i("F100","F100 server disconnected");	
		ARUtil.f100Log("UI says: onService Disconnected");
		Toast.makeText(this,"F100 server disconnected",Toast.LENGTH_SHORT).show();
	}		
	
	//Inflate the menu; this adds items to the action bar if it is present.
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	
	
	/**
	 * Sends a bare message with what set to imsg and replyTo set to myMessenger. It does nothing
	 * when unbound or when myService is null, and a RemoteException is only logged.
	 */
	public void sendMessage(int imsg)
	{
		if (isBound)
		{
			// Copying the field to a local first means the null check and the send see the same
			// reference, even if another thread clears myService in between.
			Messenger service = myService;
			if (service != null) 
			{
				Message msg = Message.obtain(null,imsg, 0, 0);
				msg.replyTo=myMessenger;
				try 
				{
					service.send(msg);
				} 
				catch (RemoteException e) 
				{
					Log.i("F100",e.toString());
				}
			}
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The program text, file name and path are kept across recreation.
		outState.putString("progText", progText.getText().toString());
		outState.putString("curFile", curFile);
		outState.putString("curPath", curPath);
	}	

	/**
	 * Restores the program text and the file fields from a bundle made by onSaveInstanceState.
	 * Missing file keys fall back to "", and the title shows the file name. A null bundle changes
	 * nothing.
	 */
	private void restoreMe(Bundle state) 
	{
		if (state!=null)
		{
			progText.setText(state.getString("progText"));
			curFile = state.getString("curFile", "");
			curPath = state.getString("curPath", "");
			setTitle(curFile);
		}
	}	
	
	// Initialize main screen
	private void setupMainActivityView(Bundle savedInstanceState)
	{
		// Rebuilds the whole editor with fresh views, listeners and cleared texts. It then loads
		// content from the bundle when one is given, otherwise from preferences. It is called from
		// onCreate and, with null, from the editor menu item.
		setContentView(R.layout.activity_main);
		setTitle("");
		progText = (MultiAutoCompleteTextView) findViewById(R.id.progText);
		// Get a list of possible command strings
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, F100Data.F100COMMANDS);
        progText.setAdapter(adapter);
        // The tokenizer tells the view where the word being completed begins and ends, so
        // suggestions apply to one token rather than to the whole text.
        progText.setTokenizer(new progTextTokenizer());

		batteryStat= (TextView) findViewById(R.id.batteryInfo);
		consoleText= (TextView) findViewById(R.id.consoleText);
		msgText=(TextView) findViewById(R.id.msgText);
		errorText=(TextView) findViewById(R.id.errorText);
		timeText=(TextView) findViewById(R.id.timeText);
		Button runButton = (Button) findViewById(R.id.runButton);
		Button stopButton = (Button) findViewById(R.id.stopButton);
		Button skipButton = (Button) findViewById(R.id.skipButton);
		Button holdButton = (Button) findViewById(R.id.holdButton);
		Button pauseButton = (Button) findViewById(R.id.pauseButton);
				
        // The views are cleared first so that text restored later in this method is what remains.
        consoleText.setText("");
        errorText.setText("");
        progText.setText(""); 
        msgText.setText("");
        
		runButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				// Every button checks isBound first and shows a toast when unbound; otherwise it
				// sends directly through myService, without a replyTo.
				if(!isBound)
				{
					Toast.makeText(MainActivity.this, "F100 server not bound",Toast.LENGTH_SHORT).show();
				}
				else
				{
			        // The keyboard is hidden before sending so the status views below it are
			        // visible.
			        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(progText.getWindowToken(), 0);	

			        // An empty program sends nothing and gives no feedback.
			        if (progText.getText().length()>=1)
					{					
						// Start program
						Message msg = Message.obtain(null,f100Server2.MSG_RUN, 0, 0);
						// The whole editor text travels in the Bundle under the key "progText".
						Bundle bundle = new Bundle();
						bundle.putString("progText", progText.getText().toString());
						msg.setData(bundle);

						Log.i("F100","Sending message");
						try
						{
							myService.send(msg);
						} 
						catch (RemoteException e) 
						{
							Log.i("F100",e.toString());
						}				
					}
				}

			}	
		});

		stopButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				if(!isBound)
				{
					Toast.makeText(MainActivity.this, "F100 server not bound",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Stop program
					Message msg = Message.obtain(null,f100Server2.MSG_STOP, 0, 0);
					Log.i("F100","Sending message");
					try
					{
						myService.send(msg);
					} 
					catch (RemoteException e) 
					{
						Log.i("F100",e.toString());
					}
				}
			}	
		});

		skipButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				if(!isBound)
				{
					Toast.makeText(MainActivity.this, "F100 server not bound",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Skip, hold and pause messages carry no payload.
					Message msg = Message.obtain(null,f100Server2.MSG_SKIP, 0, 0);
					Log.i("F100","Sending skip message");
					try
					{
						myService.send(msg);
					} 
					catch (RemoteException e) 
					{
						Log.i("F100",e.toString());
					}
				}
			}	
		});

		holdButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				if(!isBound)
				{
					Toast.makeText(MainActivity.this, "F100 server not bound",Toast.LENGTH_SHORT).show();
				}
				else
				{
					Message msg = Message.obtain(null,f100Server2.MSG_HOLD, 0, 0);
					Log.i("F100","Sending hold message");
					try
					{
						myService.send(msg);
					} 
					catch (RemoteException e) 
					{
						Log.i("F100",e.toString());
					}
				}
			}	
		});

		pauseButton.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View arg0) 
			{
				if(!isBound)
				{
					Toast.makeText(MainActivity.this, "F100 server not bound",Toast.LENGTH_SHORT).show();
				}
				else
				{
					Message msg = Message.obtain(null,f100Server2.MSG_PAUSE, 0, 0);
					Log.i("F100","Sending pause message");
					try
					{
						myService.send(msg);
					} 
					catch (RemoteException e) 
					{
						Log.i("F100",e.toString());
					}
				}
			}	
		});
		
		// Restore persisted program path data
		prefs = getPreferences(Context.MODE_PRIVATE);
		// A bundle means the activity is being recreated, so its possibly unsaved text wins. On a
		// fresh launch, the last opened or saved file is read again from disk through its stored
		// path.
		if(savedInstanceState!=null)
		{
			restoreMe(savedInstanceState);
		}
		else
		{
			curFile = prefs.getString("curFile",curFile);
			curPath = prefs.getString("curPath",curPath);
			curDir = prefs.getString("curDir",curDir);
			// An empty path (new or never saved) leaves the editor empty.
			if (curPath.length()>0)
			{	
				progText.setText(ARUtil.readFile(curPath));
				setTitle(curFile);
			}
		}		
	}

	// Handle menu selects
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for handled items. Only a failed connectivity check or an unknown id changes
		// it.
		boolean retVal = true;
		switch (item.getItemId())
		{
			case R.id.menu_new:	
				// New clears the fields but not the preferences, so a fresh launch still reopens
				// the last opened or saved file.
				progText.setText("");
				curFile="";
				curPath="";
				setTitle("");
				break;
			case R.id.menu_open:
			{
				// Create a new open file dialog with current directory and filter *.frq files
				File mPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/data");
				// Lists .frq files starting in the data folder. The listener runs once a file is
				// picked.
				ARFileDialog fileDialog = new ARFileDialog(this, mPath, ".frq");
				fileDialog.addFileListener(new ARFileDialog.FileSelectedListener() 
				{	// Call below method when file is selected
					public void fileSelected(File file) 
					{
						// Replaces the editor text with the file's contents and stores its name,
						// path and folder in preferences for the next launch.
						curFile = file.getName();
						curPath = file.getAbsolutePath();
						curDir = file.getParent();
						progText.setText(ARUtil.readFile(curPath));
						setTitle(curFile);
						SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
						editor.putString("curPath",curPath);
						editor.putString("curFile",curFile);
						editor.putString("curDir",curDir);
						editor.commit();
					}
				});
				fileDialog.showDialog();
				break;
			}
			case R.id.menu_save:
			{
				// Save overwrites the file at the current path. With no path yet, it falls back to
				// Save As.
				if (curPath.length()>0)
				{
					ARUtil.writeFile(curPath,progText.getText().toString());
				}
				else
				{
					saveAsDlg();
				}
				break;
			}
			case R.id.menu_saveas:
				saveAsDlg();
				break;
				
			case R.id.menu_delete:
			{
			    // Build delete dialog
			    File deleteDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/data");
				ARFileDialog fileDialog2 = new ARFileDialog(this, deleteDir, ".frq");
				fileDialog2.addFileListener(new ARFileDialog.FileSelectedListener() 
				{	// Call below method when file is selected
					public void fileSelected(File file) 
					{
						Log.i("F100",file.getAbsolutePath());
						deletePath = file.getAbsolutePath();
					    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					    alertDialog.setTitle("Delete file");
					    alertDialog.setMessage("Delete: " + file.getName() + "?");
					    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() 
					    {   // Callback for OK
					        public void onClick(DialogInterface dialog, int which)
					        {  
					        	try
					        	{
					        		// Any exception is swallowed and delete's boolean result is
					        		// ignored, so the user sees no outcome either way.
					        		new File(deletePath).delete();
					        	}
					        	catch (Exception e){}
		        			}
					    }); 
					    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() 
					    {  // Callback for cancel 
					        public void onClick(DialogInterface dialog, int which)
					        { 
					        }

					    });
					    // Show the dialog
					    alertDialog.show();
					}
				});
				fileDialog2.showDialog();	
				break;					
			}
			case R.id.menu_view_editor:
			{
				// Passing null skips the bundle and reloads from preferences. The editor therefore
				// shows the stored file's saved contents, not the text that was typed before
				// switching to the manual.
				setContentView(R.layout.activity_main);
				setupMainActivityView(null);
				break;
			}
			case R.id.menu_view_manual:
				// The manual layout replaces the editor; the menu_view_editor item builds the
				// editor again.
				setContentView(R.layout.manual);
				break;
			case R.id.menu_help_about:
			{
			    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			    alertDialog.setTitle("About F100");
			    String web=getIPAddress(true);
			    if(web.length()>0) web+=":8081";
			    else web="No network connection! Please enable wifi\n";
			    alertDialog.setMessage(versionString + "\nCopyright 2014\n\nWeb server address: " + web);
			    alertDialog.show();
			    break;
			}
			case R.id.menu_connect:	
				reConnect();
				break;
			case R.id.menu_disconnect:
				// Disconnect and Test BT go through sendMessage, like the update request below.
				sendMessage(f100Server2.MSG_DISCONNECT);
				break;
			case R.id.menu_update_fpga:	
			{
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(progText.getWindowToken(), 0);	
		        try
		        {
		            ConnectivityManager connec =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		            if (connec != null)
		            {
		            	boolean lconnected=false;
		            	// The mobile and wifi networks are checked, and either one being
		            	// CONNECTED is enough. The break inside the if leaves the switch before
		            	// the update request is sent.
		            	if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)!=null)
		            	{
			                if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) lconnected = true; 
		            	}
		            	if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)!=null)
		            	{
			                if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) lconnected = true; 
		            	}
		                if (!lconnected)
		                {
		    			    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		    			    alertDialog.setTitle("No Connection");
		    			    alertDialog.setMessage("Not connected to the Internet.\n\nPlease enable WIFI\n");
		    			    alertDialog.show();
		    			    break;
		                }
			    		// The update and Test BT requests go through sendMessage, so they are
			    		// dropped silently when unbound.
			    		sendMessage(f100Server2.MSG_UPDATE_FPGA);
		            }
		            else Log.i("F100","null");
		            }
		            catch (Exception e) 
		            	{
		            		Log.i("F100",e.toString());
						    // Any exception in the connectivity check is logged, and the item
						    // reports false to the framework.
						    retVal=false;
		            	}
		        break;
			}
			case R.id.menu_test_bt:	
				sendMessage(f100Server2.MSG_TEST_BT);
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}	

	
	/**
	 * Starts and binds the service only when no running f100Server2 is found. When one is running,
	 * it only shows a toast and does not bind. The result of bindService is not checked.
	 */
	void reConnect()
	{
		boolean startServer = true;
		final ActivityManager activityManager=(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services)
		{
			if(service.service.getClassName().contentEquals("com.dalteto.f100.f100Server2"))
			{
				Toast.makeText(MainActivity.this, "Server already running",Toast.LENGTH_SHORT).show();
				Log.i("F100","F100 server already running");
				startServer=false;
			}
		}
		if(startServer)
		{	
			Intent i = new Intent(this,f100Server2.class);
			Toast.makeText(MainActivity.this, "Calling f100 server",Toast.LENGTH_SHORT).show();
			startService(i);	
			Toast.makeText(MainActivity.this, "re-binding",Toast.LENGTH_SHORT).show();
			bindService(new Intent(this,f100Server2.class), myConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	
	// Builds and displays Save As dialog
	void saveAsDlg()
	{
		// The EditText is built here and read inside the OK callback, which is why it is final.
		final EditText input = new EditText(this);
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle("Save As");
	    alertDialog.setMessage("File Name:");
	    alertDialog.setView(input,10,10,10,10);
	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	String lfname=input.getText().toString();
				// An empty name closes the dialog without saving. For example, "test" becomes
				// "test.frq" and "scan.frq" is kept as is. The file always goes into the data
				// folder, whatever curDir held before.
				if (lfname.length()>=1)
				{
					if(!lfname.endsWith(".frq")) lfname=lfname.concat(".frq");
					curFile=lfname;
					curPath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/data/" + curFile;
					curDir=Environment.getExternalStorageDirectory().getAbsolutePath() + "/f100/data";
					ARUtil.writeFile(curPath,progText.getText().toString());
					setTitle(curFile);
					// Stored the same way as an opened file, so the next fresh launch reloads this
					// one.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("curPath",curPath);
					editor.putString("curFile",curFile);
					editor.putString("curDir",curDir);
					editor.commit();
				}     	
        	}
	    }); 
	    alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int which)
	        { 
	        }

	    });

	    alertDialog.show();
	}

	
	// Get the IP address (used for web interface)
    public static String getIPAddress(boolean useIPv4)
    {
        // Walks every interface and every address, skipping loopback, and returns the first
        // address of the requested family as an upper-cased string. Any exception, or no match,
        // gives "".
        try 
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) 
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) 
                {
                    if (!addr.isLoopbackAddress()) 
                    {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                        if (useIPv4) 
                        {
                            if (isIPv4)return sAddr;
                        } 
                        else 
                        {
                            if (!isIPv4) 
                            {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                // For example, "FE80::1%WLAN0" is returned as "FE80::1".
                                return delim<0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } 
        catch (Exception e)
        { 
        }
        return "";
    }	
	
    
    // Handle messages from the service
	class IncomingHandler extends Handler 
	{
	    /**
	     * Receives the service's replies on the UI thread. msg.what selects a status update or a
	     * timer update, and any other code goes to Handler's default handling.
	     */
	    @Override
	    public void handleMessage(Message msg) 
	    {
			Bundle b;	        
			// getData creates an empty Bundle if none was set, so absent keys read as 0, 0.0 or
			// null instead of failing on the bundle itself.
			b=msg.getData();	        
	        switch (msg.what) 
	        {
	            case f100Server2.MSG_UPDATEUI:
	            {
	    	        // This is the status update from the service. It fills the battery, console,
	    	        // error and message views all at once.
	    	        batteryStat.setText("Battery: " + String.valueOf(b.getInt("batCharge")) + "% " + b.getString("batStatus"));	        		            		
	            	String consoleStr="";
	        		// freq must hold at least six values, for channels A to F in order. Channels
	        		// C, D and E always show a duty of 50.0.
	        		double freq[]=b.getDoubleArray("freq");
	        		// Bit 0 of digInput only changes the header, adding an asterisk after Freq.
	        		// For example, digInput 5 (binary 101) shows "Freq*" and 4 does not.
	        		if((b.getInt("digInput")&1)==1)
	        		{	
		        		// Each row left-aligns the frequency in 14 columns and the duty in 6, with
		        		// three decimals each; for example, 1000.0 prints as "1000.000".
		        		consoleStr=String.format("Chan Freq*          Duty%nA:   %-14.3f %-6.3f%nB:   %-14.3f %-6.3f%nC:   %-14.3f %-6.3f%nD:   %-14.3f %-6.3f%nE:   %-14.3f %-6.3f%nF:   %-14.3f %-6.3f",
								freq[0],b.getDouble("aDuty"),
	        					freq[1],b.getDouble("bDuty"),
	        					freq[2],50.0,
	        					freq[3],50.0,
	        					freq[4],50.0,
	        					freq[5],b.getDouble("fDuty"));	        			
	        		}
	        		else
	        		{	        		
		        		consoleStr=String.format("Chan Freq           Duty%nA:   %-14.3f %-6.3f%nB:   %-14.3f %-6.3f%nC:   %-14.3f %-6.3f%nD:   %-14.3f %-6.3f%nE:   %-14.3f %-6.3f%nF:   %-14.3f %-6.3f",
	        					freq[0],b.getDouble("aDuty"),
	        					freq[1],b.getDouble("bDuty"),
	        					freq[2],50.0,
	        					freq[3],50.0,
	        					freq[4],50.0,
	        					freq[5],b.getDouble("fDuty"));
	        		}
	        		String errStr=""; 
	        		int err = b.getInt("error");
	        		Log.i("F100",String.valueOf(err));
					if(err>0 && err < 500)
					{	// Add line number to error text
						Log.i("F100","Some prog error");
						errStr = String.format("Error on line %d: %s",b.getInt("errorLine"),b.getString("errMsg"));
					}
					else if(err>=500)
					{	// Display long error messages in the console 
						consoleStr=b.getString("errMsg");
						Log.i("F100","Long error");
					}
					else
					{
						errStr = b.getString("errMsg");
					}
	        		consoleText.setText(consoleStr);
	        		errorText.setText(errStr);
	        		msgText.setText(b.getString("msg"));
	            	break;
	            }
	            case f100Server2.MSG_GET_TIMER:
	            {
	        		// elapsedTime is in nanoseconds and is cut to whole seconds, while totalTime
	        		// is already in seconds and is truncated to a long. For example,
	        		// 3,725,000,000,000 ns gives et 3725, shown as 1h:02m:05s.
	        		long elapsedTime=b.getLong("elapsedTime");
	        		double totalTime=b.getDouble("totalTime");
	        		long et=elapsedTime/1000000000L;
	        		long tt=(long) totalTime;
	        		String timeStr="";
	        		// A totalTime of 0 or below shows only the elapsed line.
	        		if(totalTime>0)
	        		{
	            		 timeStr=String.format
	        				("Elapsed time:%dh:%02dm:%02ds%nTotaltime:%dh:%02dm:%02ds",
	        				et/3600,(et%3600)/60,et%60,
	        				tt/3600,(tt%3600)/60,tt%60);	        			
	        		}
	        		else
	        		{
	            		 timeStr=String.format
	        				("Elapsed time:%dh:%02dm:%02ds",
	        				et/3600,(et%3600)/60,et%60);	        			        			
	        		}
	        		timeText.setText(timeStr);
	            	// Resetting the watchdog here is the only proof of life the timer task checks.
	            	// A service that stops answering MSG_GET_TIMER shows as disconnected within about
	            	// 3 s.
	            	lastWatchdogTime = System.nanoTime();
	            	break;
	            }
	            default:
	                super.handleMessage(msg);
	                break;
	        }
	    }
	}	
	
	
	// Timer update:
	// Check the last watchdog message time, and verify that the F100 controller is still connected
	// Also, send the service a message requesting an update.
	class UpdateTimerTask extends TimerTask
	{
		/**
		 * Each tick first updates f100Connected from the age of the last reply, then asks for the
		 * next timer reply.
		 */
		public void run()
		{
		    // Three seconds (3,000,000,000 ns) without a MSG_GET_TIMER reply marks the F100 as
		    // disconnected. Only the handler's MSG_GET_TIMER case resets lastWatchdogTime, so the flag
		    // goes false whenever that reply stops arriving, whatever the cause. A log line is
		    // written only when the state flips, not on every one-second tick.
		    if(System.nanoTime() - lastWatchdogTime > 3000000000L)
		    {
		    	if(f100Connected)
		    	{
		    		ARUtil.f100Log("UI says: f100 disconnected");
		    	}
		    	f100Connected = false;
		    }
		    else
		    {
		    	if(!f100Connected)
		    	{
		    		ARUtil.f100Log("UI says: f100 connected");
		    	}
		    	f100Connected = true;
		    }
		    // This request is sent on every tick, even while disconnected. Its reply is
		    // what keeps the watchdog fed. It runs on the Timer thread, not the UI thread, and
		    // reads isBound and myService without synchronisation.
		    sendMessage(f100Server2.MSG_GET_TIMER);
		}
	}	
	

}
