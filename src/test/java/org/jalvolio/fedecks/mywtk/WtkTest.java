package org.jalvolio.fedecks.mywtk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with the example folder as working directory, as its users run Ant.
 */
public class WtkTest
{
	private	static	String	jad;	//	the example's JAD after its build target

	/**
	 * Loads the example's build.xml as Ant does; the returned stream gets the log.
	 */
	static ByteArrayOutputStream load(Project project)
	{
		ByteArrayOutputStream	out = new ByteArrayOutputStream();
		DefaultLogger	logger = new DefaultLogger();

		logger.setOutputPrintStream(new PrintStream(out, true));
		logger.setErrorPrintStream(new PrintStream(out, true));
		// MSG_INFO keeps info, warning and error messages and drops verbose and debug ones.
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		// init must come before configureProject, since it loads the default task and type
		// definitions the build file refers to.
		project.init();
		//	Surefire hands on Maven's basedir as a system property; Ant takes the build file's folder.
		project.setBaseDir(new File("").getAbsoluteFile());
		// Parses build.xml and registers its targets; nothing runs until executeTarget is called.
		ProjectHelper.configureProject(project, new File("build.xml"));
		return out;
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so the text matches the file byte for byte.
	 */
	static String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(name).toPath()), "ISO-8859-1");
	}

	/**
	 * Reads the whole entry into an array sized from the jar's recorded entry size, then reports
	 * whether the text StackMap appears anywhere in it, as a class file's attribute name would.
	 */
	static boolean hasStackMap(JarFile jar, String name) throws Exception
	{
		byte[]	bytes = new byte[(int)jar.getEntry(name).getSize()];

		new DataInputStream(jar.getInputStream(jar.getEntry(name))).readFully(bytes);
		return new String(bytes, "ISO-8859-1").contains("StackMap");
	}

	/**
	 * Runs once before all tests; the first two tests read the hello.jad and hello.jar it leaves
	 * in the working directory.
	 */
	@BeforeClass
	public static void buildExample() throws Exception
	{
		Project	project = new Project();

		load(project);
		project.executeTarget("build");
		jad = read("hello.jad");
	}

	@Test
	public void buildWritesJadAndJar() throws Exception
	{
		assertTrue(jad.contains("MIDlet-Name: Hello\n"));
		assertTrue(jad.contains("Hello-Greeting: Hello from Ant\n"));
		assertTrue(jad.contains("MIDlet-Vendor: unknown\n"));
		assertTrue(jad.contains("MIDlet-1: Hello, /hello.png, hello.Hello\n"));
		// The jar URL and size must be the last two lines, and the size must equal hello.jar's
		// length on disk.
		assertTrue(jad.endsWith("MIDlet-Jar-URL: hello.jar\nMIDlet-Jar-Size: " + new File("hello.jar").length() + "\n"));

		try (JarFile jar = new JarFile("hello.jar"))
		{
			Attributes	manifest = jar.getManifest().getMainAttributes();

			assertEquals("Hello", manifest.getValue("MIDlet-Name"));
			assertEquals("Hello from Ant", manifest.getValue("Hello-Greeting"));
			assertEquals("Hello, /hello.png, hello.Hello", manifest.getValue("MIDlet-1"));
			assertNotNull(jar.getEntry("hello.png"));
		}

		// The build may leave no file whose name starts with temp in the example folder.
		for (String name : new File(".").list())
			assertFalse(name, name.startsWith("temp"));
	}

	@Test
	public void buildObfuscatesAndPreverifies() throws Exception
	{
		try (JarFile jar = new JarFile("hello.jar"))
		{
			// Every class entry except hello/Hello.class; with Hello and Greeting as the example's
			// only classes, exactly one must remain.
			List<String>	others = jar.stream().map(JarEntry::getName).filter(name -> name.endsWith(".class") && !name.equals("hello/Hello.class")).collect(Collectors.toList());

			assertNotNull(jar.getEntry("hello/Hello.class"));
			assertEquals(1, others.size());
			// That entry must not be hello/Greeting.class: Greeting's class sits in the jar under
			// another name while Hello keeps its own.
			assertFalse(others.get(0), others.get(0).equals("hello/Greeting.class"));
			//	Greeting's branch needs a stack map; Hello's methods have none.
			assertTrue(hasStackMap(jar, others.get(0)));
		}
	}

	/**
	 * Index leftOut picks the setting skipped: 0 jad, 1 jar, 2 source, 3 J2ME libraries, 4 the
	 * MIDlet; -1 keeps all five. eachRequiredSettingIsRefused relies on this order.
	 */
	static Wtk wtk(Project project, int leftOut)
	{
		Wtk	wtk = new Wtk();
		Midlet	mi = new Midlet();

		// One has a class but no icon, which gives the MIDlet-1 line checked later.
		mi.setName("One");
		mi.setClass("hello.Hello");
		wtk.setProject(project);
		if (leftOut != 0)
			wtk.setJad(new File("../target/rules.jad"));
		if (leftOut != 1)
			wtk.setJar(new File("../target/rules.jar"));
		if (leftOut != 2)
			wtk.setSource(new File("src"));
		// Both library jars go in one path-list string joined by the platform's path separator.
		if (leftOut != 3)
			wtk.setJsr("../target/lib/cldcapi11.jar" + File.pathSeparator + "../target/lib/midpapi20.jar");
		if (leftOut != 4)
			wtk.addMidlet(mi);
		return wtk;
	}

	static Attribute attribute(String name, String value)
	{
		Attribute	at = new Attribute();

		at.setName(name);
		at.setValue(value);
		return at;
	}

	@Test
	public void attributeRulesWithoutOptionalSteps() throws Exception
	{
		Project	project = new Project();
		Wtk	wtk;
		Midlet	two = new Midlet();

		load(project);
		// With -1 every required setting is present.
		wtk = wtk(project, -1);
		//	A nested source folder, resolved as Ant resolves the attribute
		wtk.setSource(project.resolveFile("src/hello"));
		two.setName("Two");
		wtk.addMidlet(two);
		// An empty name is dropped, an empty vendor becomes unknown, and the later MIDlet-Name
		// wins, as the asserts below check.
		wtk.addAttribute(attribute("", "no name"));
		wtk.addAttribute(attribute("MIDlet-Vendor", ""));
		wtk.addAttribute(attribute("MIDlet-Name", "First"));
		wtk.addAttribute(attribute("MIDlet-Name", "Last"));
		wtk.execute();

		String	rules = read("../target/rules.jad");

		assertTrue(rules.contains("MIDlet-Vendor: unknown\n"));
		// Profile and configuration lines appear though neither was added as an attribute.
		assertTrue(rules.contains("MicroEdition-Profile: MIDP-1.0\n"));
		assertTrue(rules.contains("MicroEdition-Configuration: CLDC-1.1\n"));
		assertTrue(rules.contains("MIDlet-Name: Last\n"));
		assertFalse(rules.contains("no name"));
		// Two has no class and no icon, so both fields stay empty between the commas.
		assertTrue(rules.contains("MIDlet-1: One, , hello.Hello\nMIDlet-2: Two, , \n"));

		//	Neither obfuscated nor preverified: the classes stay as compiled.
		try (JarFile jar = new JarFile("../target/rules.jar"))
		{
			assertFalse(hasStackMap(jar, "hello/Greeting.class"));
		}
	}

	@Test
	public void eachRequiredSettingIsRefused()
	{
		String[]	messages = { "Jad file must be specified", "Jar file must be specified", "Source directory must be specified", "J2ME libraries must be specified", "At least one MIDlet must be specified" };
		Project	project = new Project();

		load(project);
		// Each pass leaves out one setting and expects the message at the same index, so messages
		// follows wtk's index order.
		for (int leftOut = 0; leftOut < messages.length; leftOut++)
			assertEquals(messages[leftOut], assertThrows(BuildException.class, wtk(project, leftOut)::execute).getMessage());
	}
}
