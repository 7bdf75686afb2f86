package hello;

/**
 * The line that the MIDlet prints; a missing greeting becomes "Hello".
 */
public class Greeting
{
	private String	greeting;

	public Greeting(String greeting)
	{
		if (greeting == null)
			greeting = "Hello";

		this.greeting = greeting;
	}

	public String to(String version)
	{
		return greeting + ", version " + version;
	}
}
