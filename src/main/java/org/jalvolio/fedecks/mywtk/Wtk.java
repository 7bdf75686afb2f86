/*
 * Ant task that builds a MIDlet suite: it writes a JAD descriptor from the nested attributes and
 * MIDlets, compiles the source tree against the J2ME libraries, optionally runs ProGuard and
 * preverify, then jars the result and appends the jar's name and size to the JAD. Ant fills the
 * fields through the setters and add methods before it calls execute. Three randomly named temp
 * directories carry classes from stage to stage. When a stage is skipped, its input and output
 * references are swapped so that the next stage still reads the newest classes. The JAD doubles as
 * the jar manifest, so it is written before jarring and appended to afterwards.
 */
package org.jalvolio.fedecks.mywtk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class Wtk extends Task
{
	private 	boolean 	debug;							//	debug MIDlet
	private		File			jad;							//	the jad file.  will be overwritten if exists
	private		File			jar;							//	the jar file.  will be overwritten if exists
	private		File			source;						//	root of source files.
	private		File			resource;					//	root of resources
	private		String		jsr;							//	location of j2me classlibs
	private		String		obfuscate;				//	location of proguard.jar
	private		String		preverify;				//	location of preverify.exe
	private		Vector<Attribute>	attributes; //	attributes of the jad file	
	private		Vector<Midlet>	midlet;					//	the main MIDlet classes

	public Wtk()
	{
		attributes 	= new Vector<Attribute>();
		midlet			= new Vector<Midlet>();
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	public void setJad(File jad)
	{
		this.jad = jad;
	}
	
	public void setJar(File jar)
	{
		this.jar = jar;
	}
	
	public void setSource(File source)
	{
		this.source = source;
	}
	
	public void setResource(File resource)
	{
		this.resource = resource;
	}
	
	public void setJsr(String jsr)
	{
		this.jsr = jsr;
	}
	
	public void setObfuscate(String obfuscate)
	{
		this.obfuscate = obfuscate;
	}
	
	public void setPreverify(String preverify)
	{
		this.preverify = preverify;
	}
	
	public void addAttribute(Attribute at)
	{
		attributes.add(at);
	}
		
	public void addMidlet(Midlet mi)
	{
		midlet.add(mi);
	}
		
	public void execute() throws BuildException
	{
		File	tempClasses;				//	root name of compiled classfiles
		File	tempPreverify; 			//	root name of preverified classfiles
		File	tempObfuscate; 			//	root name of obfuscated classfiles
		Java	proguard;						//	proguard
		
		
		//	Check that all the required settings have been set and convert to code
		Hashtable	atts = new Hashtable();

		for (int a = 0; a < attributes.size(); a++)
		{
			Attribute	at = attributes.elementAt(a);
			
			// Attributes with an empty name or value are dropped here, so an empty MicroEdition-
			// or MIDlet- value later falls back to its default.
			if (!at.getName().equals("") && !at.getValue().equals(""))
				atts.put(at.getName(), at.getValue());
		}
		
		String[]	midl = new String[midlet.size()];
		
		for (int m = 0; m < midlet.size(); ++m)
		{
			Midlet	mi = midlet.elementAt(m);

			// Numbering starts at 1, e.g. a second MIDlet named Game with icon /i.png and class
			// a.Game gives "MIDlet-2: Game, /i.png, a.Game".
			midl[m] = "MIDlet-" + (m + 1) + ": " + mi.getName() + ", " + mi.getIcon() + ", " + mi.getClss() + "\n";
		}

		// All checks run before any directory or file is created, so a missing setting leaves
		// nothing behind.
		if (jad == null)
			throw new BuildException("Jad file must be specified");
		
		if (jar == null)
			throw new BuildException("Jar file must be specified");
		
		if (source == null)
			throw new BuildException("Source directory must be specified");
		
		if (jsr == null)
			throw new BuildException("J2ME libraries must be specified");
		
		if (midl.length == 0)
			throw new BuildException("At least one MIDlet must be specified");	

		//	Set the MicroEdition attributes if they have not been specified
		if (atts.get("MicroEdition-Profile") == null)
		{
			atts.put("MicroEdition-Profile",	"MIDP-1.0");
			log("MicroEdition-Profile attribute not defined, seeting to default value \"MIDP-1.0\"");  
		}

		if (atts.get("MicroEdition-Configuration") == null)
		{
			atts.put("MicroEdition-Configuration",	"CLDC-1.1");
			log("MicroEdition-Configuration attribute not defined, seeting to default value \"CLDC-1.1\"");  
		}

		//	Set the MIDlet attributes if they have not been specified
		if (atts.get("MIDlet-Name") == null)
		{
			atts.put("MIDlet-Name",	"unknown");
			log("MIDlet-Name attribute not defined, seeting to default value \"unknown\"");  
		}

		if (atts.get("MIDlet-Version") == null)
		{
			atts.put("MIDlet-Version",	"1.0.0");
			log("MIDlet-Version attribute not defined, seeting to default value \"1.0.0\"");  
		}

		if (atts.get("MIDlet-Vendor") == null)
		{
			atts.put("MIDlet-Vendor",	"unknown");
			log("MIDlet-Vendor attribute not defined, seeting to default value \"unknown\"");  
		}

		//	Create the working directories 
		tempClasses 		= createWorkingDirectory();
		tempObfuscate 	= createWorkingDirectory();
		tempPreverify 	= createWorkingDirectory();

		//	Create the JAD file
		try
		{
			// Without the append flag an existing JAD is replaced; the platform default charset is
			// used.
			OutputStreamWriter	stream = new OutputStreamWriter(new FileOutputStream(jad));
		
			for (Enumeration a = atts.keys(); a.hasMoreElements(); )
			{
				String	key = (String)a.nextElement();
				
				stream.write(key + ": " + atts.get(key) + "\n");
			}
				
			// MIDlet entries follow all the attributes.
			for (int m = 0; m < midl.length; ++m)
				stream.write(midl[m]);
			
			stream.close();
		}
		catch (Exception e)
		{
			throw new BuildException(e);
		}		

		//	Compile files using javac
		Javac	javac = new Javac();
						
		javac.setProject(getProject());
		javac.setSrcdir((new Path(getProject(), source.getPath())));
		javac.setDestdir(tempClasses);
		// The J2ME libraries replace the JDK boot classes, so the code compiles only against the
		// device API.
		javac.setBootclasspath(new Path(getProject(), jsr));
		javac.setTarget("1.1");
		javac.setSource("1.2");
		javac.setDebug(debug);
		javac.execute();
		
		if (obfuscate != null)
		{	
			proguard = new Java();
			proguard.setProject(getProject());
			proguard.setFork(true);
			proguard.setJar(new File(obfuscate));
			proguard.createArg().setLine("-injars " + tempClasses.getName());
			proguard.createArg().setLine("-outjars " + tempObfuscate.getName());
			proguard.createArg().setLine("-libraryjars " + jsr);
			proguard.createArg().setLine("-keep \"public class * extends javax.microedition.midlet.MIDlet\" -dontusemixedcaseclassnames -overloadaggressively -defaultpackage");
			proguard.execute();
		}
		else
		{
			File	temp;

			temp 	= tempObfuscate;
			tempObfuscate	= tempClasses;
			tempClasses = temp;
			
			log("Location of proguard.jar not specified, skipping obfuscation step.");
		}

		if (preverify != null)
		{
			ExecTask	exec = new ExecTask();

			exec.setProject(getProject());
			exec.setExecutable(preverify);
			exec.createArg().setLine("-classpath " + jsr);
			exec.createArg().setLine("-d " + tempPreverify.getName());
			exec.createArg().setLine("-target CLDC1.1 -nofinalize -nonative " + tempObfuscate.getName());
			exec.execute();
		}
		else
		{
			File	temp;

			temp 					= tempPreverify;
			tempPreverify 	= tempObfuscate;
			tempObfuscate		= temp;

			log("Location of preverify.exe not specified, skipping preverification step.");
		}

		//	Create the JAR file
		Jar			jarTask;
		FileSet	classFiles;
		
		jarTask = new Jar();
		jarTask.setProject(getProject());
		// Using the JAD as manifest puts its attributes and MIDlet entries into the jar; the URL
		// and size lines added later are in the JAD only.
		jarTask.setManifest(jad);
		jarTask.setDestFile(jar);
		classFiles = new FileSet();
		classFiles.setDir(tempPreverify);
		jarTask.addFileset(classFiles);

		// The resource directory is optional; its tree is added at the jar root next to the
		// classes.
		if (resource != null)
		{
			FileSet	resourceFiles;
				
			resourceFiles = new FileSet();
			resourceFiles.setDir(resource);
			jarTask.addFileset(resourceFiles);
		}
		
		jarTask.execute();
		
		//	Append the size and name of the JAR file to the JAD file
		try
		{
			// Append mode keeps the lines written before; jar.length() is read after the Jar task
			// has run, so it is the finished jar's size, and the URL is the bare file name.
			OutputStreamWriter	stream = new OutputStreamWriter(new FileOutputStream(jad, true));
		
			stream.write("MIDlet-Jar-URL: " + jar.getName() + "\n");
			stream.write("MIDlet-Jar-Size: " + jar.length() + "\n");
			
			stream.close();
		}
		catch (Exception e)
		{
			throw new BuildException(e);
		}
					
		//	Delete the working directories
		deleteDirectory(tempClasses);
		deleteDirectory(tempObfuscate);
		deleteDirectory(tempPreverify);
				
		log("Success");
	}
	
	/**
	 * Tries up to ten names of the form temp plus four upper-case hex digits in the current
	 * directory, e.g. hex 3fa2c1b0 gives temp3FA2, and returns the first that does not yet exist.
	 */
	private File createWorkingDirectory() throws BuildException
	{
		Random		rand = new Random();
		
		for (int r = 0; r < 10; ++r)
		{
			String 	id = Integer.toHexString(rand.nextInt());
			File		root;
			
			root = new File("temp" + id.substring(0, 4).toUpperCase());
			if (!root.exists())
			{
				root.mkdir();
				return root;
			}
		}
		
		throw new BuildException("Could not create temporary directories, please delete all directories of the form tempXXXX.");
	}
	
	private void deleteDirectory(File root) throws BuildException
	{
		// Children are removed first because File.delete fails on a non-empty directory; any file
		// that cannot be removed stops the build with its name.
		if (root.isDirectory())
		{
			File[]	files = root.listFiles();
			
			for (int f = 0; f < files.length; f++)
				deleteDirectory(files[f]);
		}
		
		if (!root.delete())
			throw new BuildException("Could not delete " + root.getName());
	}
	
}
