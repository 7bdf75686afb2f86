/*
 * Tests the WtkRun task on the example project. One test runs the example's build and run targets
 * from its build.xml and searches the captured Ant log for the emulated device and the MIDlet's
 * printed line. The other leaves out each required WtkRun setting in turn and checks the refusal
 * message.
 */
package org.jalvolio.fedecks.mywtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Test;

public class WtkRunTest
{
	@Test
	public void runPrintsTheMidletsLine() throws Exception
	{
		Project	project = new Project();
		ByteArrayOutputStream	out = WtkTest.load(project);
		// One worker thread runs the targets in submission order, and get bounds each one so a
		// hung target fails the test.
		ExecutorService	runner = Executors.newSingleThreadExecutor();

		//	The emulator never exits when the MIDlet cannot start, so the run is bounded.
		runner.submit(() -> project.executeTarget("build")).get(60, TimeUnit.SECONDS);
		// This starts only after build has finished, because the get above blocks until then or
		// throws TimeoutException.
		runner.submit(() -> project.executeTarget("run")).get(60, TimeUnit.SECONDS);
		runner.shutdown();

		String	log = out.toString();

		// The second line is the one Greeting builds from the example's Hello-Greeting and
		// MIDlet-Version attributes.
		assertTrue(log, log.contains("Device: DefaultColorPhone"));
		assertTrue(log, log.contains("Hello from Ant, version 1.0.0"));
	}

	@Test
	public void eachRequiredSettingIsRefused()
	{
		String[]	messages = { "Jad must be specified.", "emulator.exe must be specified.", "Device must be specified." };
		Project	project = new Project();

		WtkTest.load(project);
		// leftOut is the index of the one setting skipped in this pass.
		for (int leftOut = 0; leftOut < messages.length; leftOut++)
		{
			WtkRun	run = new WtkRun();

			run.setProject(project);
			if (leftOut != 0)
				run.setJad("hello.jad");
			if (leftOut != 1)
				run.setEmulator("../stubs/emulator");
			if (leftOut != 2)
				run.setDevice("DefaultColorPhone");
			// The expected message is found by leftOut, so messages must stay in the order of the
			// three if tests above.
			assertEquals(messages[leftOut], assertThrows(BuildException.class, run::execute).getMessage());
		}
	}
}
