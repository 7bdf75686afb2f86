/*
 * Ant task that launches the toolkit emulator on a JAD: after checking that jad, emulator and
 * device are all set, it runs the emulator with -Xdescriptor and -Xdevice arguments.
 */
package org.jalvolio.fedecks.mywtk;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;

public class WtkRun extends Task
{
	private	String		jad;						// the jad file
	private	String		emulator;				// wtk toolkit emulator.exe
	private	String		device;					// emulator device name
  
	public void setJad(String jad)
	{
		this.jad = jad;
	}
	
	public void setEmulator(String emulator)
	{
		this.emulator = emulator;
	}
		
	public void setDevice(String device)
	{
		this.device = device;
	}
	
	public void execute() throws BuildException
	{
		//	Make sure the needed properties are defined
		
		if (jad == null)
			throw new BuildException("Jad must be specified.");
		
		if (emulator == null)
			throw new BuildException("emulator.exe must be specified.");
		
		if (device == null)
			throw new BuildException("Device must be specified.");		
		
		//	Run the emulator
		
		ExecTask	runner = new ExecTask();
	
		runner.setProject(getProject());
		runner.setExecutable(emulator);
		// setValue passes each option as a single argument, so a path or device name with spaces
		// is not split up.
		runner.createArg().setValue("-Xdescriptor:" + jad);
		runner.createArg().setValue("-Xdevice:" + device);
		runner.execute();
	}
}
