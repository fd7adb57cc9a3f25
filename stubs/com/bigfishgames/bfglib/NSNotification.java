package com.bigfishgames.bfglib;

/**
 * Stand-in for the publisher SDK bfglib (not rebuilt here): a posted notification, carrying its
 * name and object.
 */
public class NSNotification
{
	public final String name;
	public final Object object;

	public NSNotification(String name, Object object)
	{
		this.name = name;
		this.object = object;
	}
}
