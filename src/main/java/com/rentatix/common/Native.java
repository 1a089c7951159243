/*
 * Passes messages from Java to native code through two JNI methods. The wrappers swallow every
 * Throwable, including UnsatisfiedLinkError when the native library is not loaded, so callers
 * never see a failure.
 */
package com.rentatix.common;

import org.json.JSONObject;

public class Native
{
	 
	public static native void nativePostNotification(String msg);
	public static native void nativePostNotificationArgs(String msg, String arg);

	public static void postNotification(String msg)
	{
		try
		{
			Native.nativePostNotification(msg);
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
		}
		catch (Throwable t)
		{
		}
	}
	
	public static void postNotification(String msg, String arg)
	{
		try
		{
			Native.nativePostNotificationArgs(msg, arg);
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
		}
		catch (Throwable t)
		{
		}
	}
	
	public static void postNotification(String msg, JSONObject args)
	{
		// A null args object drops the notification entirely rather than sending it without
		// arguments.
		if(args == null){
			return;
		}
		try
		{
			Native.nativePostNotificationArgs(msg, args.toString());
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
		}
		catch (Throwable t)
		{
		}
	}
}
