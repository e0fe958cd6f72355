/*
 * Stand-in for the host's part of Android, which Robolectric does not play itself: Bluetooth on
 * with a bonded device named F100 (the stand-in in F100Device), f100Server2 created and started
 * when MainActivity asks for it with startService and its binder handed to bindService, a battery
 * broadcast, and the main looper run in real time. Used by the start (F100Start) and the tests.
 */
package com.dalteto.f100.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.dalteto.f100.MainActivity;
import com.dalteto.f100.f100Server2;

import java.time.Duration;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

public class F100Host {
	public static ActivityController<MainActivity> activity;
	public static ServiceController<f100Server2> service;

	// Pairs the F100, opens MainActivity and starts the service it asks for.
	public static MainActivity start() {
		F100Device.clear();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice f100 = F100Device.newInstance("00:06:66:F1:00:01");
		((F100Device) Shadow.extract(f100)).setName("F100");
		shadowOf(adapter).setBondedDevices(Collections.singleton(f100));

		activity = Robolectric.buildActivity(MainActivity.class).create();
		// Only the first service MainActivity starts while being created is started here, and only
		// if it is f100Server2; on a device every startService call reaches its service.
		Intent started = shadowOf(app()).getNextStartedService();
		if (started != null && started.getComponent().getClassName().equals(f100Server2.class.getName())) {
			startService(started);
		}
		activity.start().resume().visible();
		battery(87, BatteryManager.BATTERY_STATUS_DISCHARGING);
		run(300);
		return activity.get();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// Creates and starts the service, lists it as running and makes bindService reach it.
	static void startService(Intent intent) {
		service = Robolectric.buildService(f100Server2.class, intent).create().startCommand(0, 1);
		ComponentName name = new ComponentName(app(), f100Server2.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = name;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	public static void battery(int level, int status) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_STATUS, status);
		app().sendStickyBroadcast(battery);
	}

	// Runs the main looper for ms milliseconds of real time.
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	// Closes the screen and ends the service, which stops its web server and any program running.
	public static void stop() throws Exception {
		if (activity != null) activity.pause().stop().destroy();
		if (service != null) service.destroy();
		activity = null;
		service = null;
	}
}
