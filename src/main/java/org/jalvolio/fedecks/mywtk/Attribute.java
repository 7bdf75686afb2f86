/*
 * Mutable name and value pair; both start as empty strings, and each setter stores whatever it is
 * given.
 */
package org.jalvolio.fedecks.mywtk;

public class Attribute
{
	private String name = "";
	private String value = "";
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}
}
