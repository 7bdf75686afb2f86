/*
 * Holds one MIDlet's name, icon and class strings, all empty by default, which Wtk joins into one
 * numbered MIDlet- entry of the JAD.
 */
package org.jalvolio.fedecks.mywtk;

public class Midlet
{
	private String name = "";
	private String clss = "";
	private String icon = "";
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}

	public void setClass(String clss)
	{
		this.clss = clss;
	}
	
	public String getClss()
	{
		return clss;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}
	
	public String getIcon()
	{
		return icon;
	}	
}
