package com.bigfishgames.bfglib;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the publisher SDK bfglib (not rebuilt here): one shared notification centre.
 * An observer is called on the posting thread through its public method named by the selector,
 * which takes an NSNotification.
 */
public class NSNotificationCenter
{
	private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

	private static class Entry
	{
		Object observer;
		Method method;
		String name;
		Object object;
	}

	private final List<Entry> mEntries = new CopyOnWriteArrayList<Entry>();

	public static NSNotificationCenter defaultCenter()
	{
		return sDefaultCenter;
	}

	public void addObserver(Object observer, String selector, String name, Object object)
	{
		Entry entry = new Entry();
		try
		{
			entry.method = observer.getClass().getMethod(selector, NSNotification.class);
		}
		catch (NoSuchMethodException e)
		{
			throw new IllegalArgumentException("No public method " + selector + "(NSNotification)", e);
		}
		entry.observer = observer;
		entry.name = name;
		entry.object = object;
		mEntries.add(entry);
	}

	public void removeObserver(Object observer)
	{
		for (Entry entry : mEntries)
		{
			if (entry.observer == observer)
				mEntries.remove(entry);
		}
	}

	/** Calls every observer of the name whose object is null or the posted one. */
	public void postNotification(String name, Object object)
	{
		Log.d(bfgManager.TAG, "post " + name);
		NSNotification notification = new NSNotification(name, object);
		for (Entry entry : mEntries)
		{
			if (entry.name.equals(name) && (entry.object == null || entry.object == object))
			{
				try
				{
					entry.method.invoke(entry.observer, notification);
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException(e.getCause());
				}
			}
		}
	}
}
