/*
 * Runs plain-text programs through the editor and the Run, Stop, Skip, Pause and Hold buttons. It
 * checks what arrives at the F100 through its printed lines and its static frequency and enable
 * fields, plus the console, message, error and time lines on screen. waitFor polls while the host
 * runs, so each assertion waits for a state instead of a fixed delay.
 */
package com.dalteto.f100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalteto.f100.host.F100Device;
import com.dalteto.f100.host.F100Host;

import java.util.Arrays;

import org.junit.Test;

public class ProgramTest extends F100TestCase {
	@Test
	public void runSetsChannelAToEachFrequencyInTurn() {
		run("dwell 0.5\n1000\n2000");
		// The console shows the channel-A line for 1000 Hz while the first step runs.
		assertTrue(waitFor(() -> screen(R.id.consoleText).contains("A:   1000.000       50.000"), 2000));
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 3000));
		assertEquals(Arrays.asList("A 1000.000 Hz", "A 2000.000 Hz"), device("F100: channel "));
		// Once the run has ended, no output is left enabled.
		assertEquals(0, F100Device.enables);
	}

	@Test
	public void commandsDriveBothChannels() {
		// The steps in order: B at 500 Hz with a 25 % duty, the message lowercased to "hello
		// world", a sweep of 100, 200 and 300 Hz, then 50 and 60 twice from the repeat. The "#"
		// line is skipped, and "program b" sends the final 700 to channel B.
		run("dwell 0.1\nbackfreq b 500 25\nprint Hello World\nsweep 100 300 100\nrepeat 2\n50,60\nend repeat\n# channel b\nprogram b\n700");
		assertTrue(waitFor(() -> screen(R.id.msgText).equals("hello world"), 2000));
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 5000));
		assertEquals(Arrays.asList("B 500.000 Hz", "A 100.000 Hz", "A 200.000 Hz", "A 300.000 Hz",
				"A 50.000 Hz", "A 60.000 Hz", "A 50.000 Hz", "A 60.000 Hz", "B 700.000 Hz"), device("F100: channel "));
		assertTrue(device("F100: duty ").contains("B-F 25.0 %"));
		// The log holds a line "outputs B", so at some point channel B was the only output on.
		assertTrue(device("F100: outputs").contains(" B"));
		assertEquals("", screen(R.id.errorText));
	}

	@Test
	public void timeLineShowsElapsedAndEstimatedTotal() {
		// 2 frequencies + 3 sweep steps at 2 s, and a pause of 1 s
		run("dwell 2\n1000 2000\nsweep 100 300 100\npause 1");
		// Five steps at 2 s plus a 1 s pause gives 5 × 2 + 1 = 11 s total, shown one second into
		// the run.
		assertTrue(waitFor(() -> screen(R.id.timeText).equals("Elapsed time:0h:00m:01s\nTotaltime:0h:00m:11s"), 4000));
		click(R.id.stopButton);
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 2000));
		// a repeat leaves the total unknown
		run("dwell 2\nrepeat 2\n1000\nend repeat");
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_RUNNING, 2000));
		F100Host.run(1500);
		// After 1.5 s of the repeat program the time line carries no Totaltime part.
		assertFalse(screen(R.id.timeText).contains("Totaltime"));
	}

	@Test
	public void linearRulesKeepAZeroBackChannelOffAndTheDutyInRange() {
		// channel B's rule gives 0 Hz at every step; the duty's gives -10 %, 20 % and 260 %
		assertTrue(runToEnd("dwell 0.1\nvbackfreq b -1 500 50\nvduty 1000 20 2000 80\n500\n1000\n5000", 3000));
		assertFalse(device("F100: outputs").contains(" A B"));
		// The duty travels as a count of 64ths. 20 % arrives as 13, shown as 20.3 %, and the
		// out-of-range −10 % and 260 % arrive as 1 and 63, shown as 1.6 % and 98.4 %.
		assertTrue(device("F100: duty ").containsAll(Arrays.asList("A 1.6 %", "A 20.3 %", "A 98.4 %")));
	}

	@Test
	public void digitalInputsReachTheScreen() {
		run("dwell 5\n1000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		// Changing the F100's digital inputs mid-run makes the console start with the "Chan Freq*"
		// heading.
		F100Device.digInput = 0x81;
		assertTrue(waitFor(() -> screen(R.id.consoleText).startsWith("Chan Freq*"), 1500));
		click(R.id.stopButton);
	}

	@Test
	public void programErrorsShowTheirLineAndSendNoFrequency() {
		assertTrue(runToEnd("dwell 0.1\n1000\nbogus 5", 3000));
		assertEquals("Error on line 3: Invalid command:bogus", screen(R.id.errorText));
		assertTrue(runToEnd("dwell 0.1\n\ndwell x\n1000", 3000));
		assertEquals("Error on line 3: dwell : invalid number", screen(R.id.errorText));
		assertEquals(Arrays.asList(), device("F100: channel "));
		// an error found only while running: the label is looked up then
		assertTrue(runToEnd("dwell 0.1\n1000\ngoto nowhere", 3000));
		assertEquals("Error on line 3: goto : label does not exist", screen(R.id.errorText));
		assertEquals(Arrays.asList("A 1000.000 Hz"), device("F100: channel "));
	}

	@Test
	public void stopEndsTheRun() {
		run("dwell 10\n1000\n2000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		click(R.id.stopButton);
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 1500));
		// Stop turns every output off, and 2000 Hz is never sent.
		assertEquals(0, F100Device.enables);
		assertEquals(Arrays.asList("A 1000.000 Hz"), device("F100: channel "));
	}

	@Test
	public void skipGoesOnToTheNextStep() {
		run("dwell 10\n1000\n2000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		// Skip moves to 2000 Hz long before the 10 s dwell would end.
		click(R.id.skipButton);
		assertTrue(waitFor(() -> F100Device.freq[0] > 1999, 1500));
		click(R.id.stopButton);
	}

	@Test
	public void pauseTurnsOutputsOffUntilRun() {
		run("dwell 1\n1000\n2000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		click(R.id.pauseButton);
		assertTrue(waitFor(() -> screen(R.id.errorText).equals("Paused"), 1000));
		assertEquals(F100Data.STATE_PAUSE, fdata.state);
		// Pause turns the outputs off, and the frequency still reads 1000 Hz 1.5 s later, past the
		// 1 s dwell, so the step does not advance while paused.
		assertEquals(0, F100Device.enables);
		F100Host.run(1500);
		assertEquals(1000, F100Device.freq[0], 0.01);
		click(R.id.runButton);
		// Run turns channel A back on; 0x20 is the bit the F100 decodes as A. Then the run
		// continues to 2000 Hz.
		assertTrue(waitFor(() -> F100Device.enables == 0x20, 1000));
		assertTrue(waitFor(() -> F100Device.freq[0] > 1999, 2000));
	}

	@Test
	public void holdKeepsTheStepUntilRun() {
		run("dwell 1\n1000\n2000");
		assertTrue(waitFor(() -> F100Device.freq[0] > 999, 2000));
		click(R.id.holdButton);
		assertTrue(waitFor(() -> screen(R.id.errorText).equals("Hold"), 1000));
		F100Host.run(1500);
		assertEquals(F100Data.STATE_HOLD, fdata.state);
		// Unlike Pause, Hold leaves channel A on while the step is frozen.
		assertEquals(0x20, F100Device.enables);
		assertEquals(1000, F100Device.freq[0], 0.01);
		click(R.id.runButton);
		assertTrue(waitFor(() -> F100Device.freq[0] > 1999, 2000));
	}

	@Test
	public void pauseCommandOnlyPauses() {
		run("dwell 0.3\n1000\npause 1.5\n2000\n3000");
		// The program's own pause shows "SW Paused" and turns the outputs off. It goes back to
		// running by itself after 1.5 s, with no button pressed, and ends with no error.
		assertTrue(waitFor(() -> screen(R.id.errorText).equals("SW Paused"), 2000));
		F100Host.run(1000);
		assertEquals(F100Data.STATE_SWPAUSE, fdata.state);
		assertEquals(0, F100Device.enables);
		assertTrue(waitFor(() -> F100Device.freq[0] > 1999, 2000));
		assertEquals(F100Data.STATE_RUNNING, fdata.state);
		assertTrue(waitFor(() -> fdata.state == F100Data.STATE_IDLE, 2000));
		assertEquals(Arrays.asList("A 1000.000 Hz", "A 2000.000 Hz", "A 3000.000 Hz"), device("F100: channel "));
		assertEquals(0, fdata.error);
		assertEquals("", screen(R.id.errorText));
	}
}
