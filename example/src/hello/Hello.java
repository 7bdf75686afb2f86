package hello;

import javax.microedition.midlet.MIDlet;

/**
 * Prints one line built from its JAD attributes, then ends.
 */
public class Hello extends MIDlet
{
	protected void startApp()
	{
		System.out.println(new Greeting(getAppProperty("Hello-Greeting")).to(getAppProperty("MIDlet-Version")));
		notifyDestroyed();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
