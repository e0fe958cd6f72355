/*
 * Runs programs whose first line is "-- luaprog" and checks what reaches the F100, the error code
 * and the screen. The cases cover the channel calls, switching to channel B with prog(2), turning
 * a channel off with a zero frequency, stopping during sleep, error reporting, and the elapsed
 * time.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalteto.f100.host.F100Device;
import com.dalteto.f100.host.F100Host;

import java.util.Arrays;

import org.junit.Test;

public class LuaTest extends F100TestCase {
	@Test
	public void luaProgramDrivesTheChannels() {
		// freq(1000, 2000) gives two channel-A steps and backfreq(2, 500) sets B to 500 Hz. After
		// prog(2), both duty(25) and freq(700) act on channel B, which is why the duty line reads
		// B-F.
		assertTrue(runToEnd("-- luaprog\ndwell(0.3)\nfreq(1000, 2000)\nbackfreq(2, 500)\nprog(2)\nduty(25)\nfreq(700)\nprint('done', 1)", 5000));
		assertEquals(Arrays.asList("A 1000.000 Hz", "A 2000.000 Hz", "B 500.000 Hz", "B 700.000 Hz"), device("F100: channel "));
		assertTrue(device("F100: duty ").contains("B-F 25.0 %"));
		assertEquals(0, fdata.error);
		assertEquals("", screen(R.id.errorText));
	}

	@Test
	public void backfreqAtZeroTurnsTheChannelOff() {
		// Each zero backfreq sends no channel line, so only A 1000 and B 500 appear, and A and B
		// are never enabled together.
		assertTrue(runToEnd("-- luaprog\ndwell(0.1)\nbackfreq(2, 0)\nfreq(1000)\nprog(2)\nbackfreq(1, 0)\nbackfreq(1, 0)\nfreq(500)", 3000));
		assertEquals(Arrays.asList("A 1000.000 Hz", "B 500.000 Hz"), device("F100: channel "));
		assertFalse(device("F100: outputs").contains(" A B"));
	}

	@Test
	public void stopEndsASleepingLuaProgram() {
		run("-- luaprog\ndwell(0.2)\nfreq(1000)\nsleep(30)\nfreq(2000)");
		// Waits until 1000 Hz is set, then 500 ms into the 30 s sleep presses Stop; the run ends
		// with no error and 2000 Hz is never sent.
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		F100Host.run(500);
		click(R.id.stopButton);
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 1500));
		assertEquals(0, fdata.error);
		assertEquals(Arrays.asList("A 1000.000 Hz"), device("F100: channel "));
	}

	@Test
	public void luaErrorsReachTheConsoleAndTheNextProgramRuns() {
		// The unclosed call sets error 500 and prints "Syntax error" to the console. The two
		// programs after it still run, and the last one clears the error back to 0.
		assertTrue(runToEnd("-- luaprog\nfreq(1000", 3000));
		assertEquals(500, fdata.error);
		assertTrue(screen(R.id.consoleText).contains("Syntax error"));
		assertTrue(runToEnd("-- luaprog\nbackfreq(2)", 3000));
		assertTrue(screen(R.id.consoleText).contains("backfreq:missing argument"));
		assertTrue(runToEnd("-- luaprog\ndwell(0.1)\nfreq(1500)", 3000));
		assertEquals(Arrays.asList("A 1500.000 Hz"), device("F100: channel "));
		assertEquals(0, fdata.error);
	}

	@Test
	public void luaElapsedTimeCountsFromItsOwnStart() {
		// A plain run and a 2 s wait come first. The Lua run's elapsedTime stays below 1000000000,
		// and the screen shows zero seconds, so that earlier time is not counted.
		assertTrue(runToEnd("dwell 0.2\n1000", 3000));
		F100Host.run(2000);
		assertTrue(runToEnd("-- luaprog\ndwell(0.3)\nfreq(700, 800)", 3000));
		assertTrue(fdata.elapsedTime < 1000000000L);
		assertEquals("Elapsed time:0h:00m:00s", screen(R.id.timeText));
	}
}
