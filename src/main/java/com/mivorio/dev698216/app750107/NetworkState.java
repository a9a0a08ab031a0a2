package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the cache. init keeps the application context; before it the
 * checks return false.
 */
public final class NetworkState
{
	private static volatile Context context;
	
	private NetworkState ()
	{
	}
	
	public static void init (Context ctx)
	{
		context = ctx.getApplicationContext ();
	}
	
	// The context kept by init, also used for the cache folder
	static Context getContext ()
	{
		return context;
	}
	
	private static NetworkInfo getActiveNetwork ()
	{
		if (context == null) return null;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
		return cm != null ? cm.getActiveNetworkInfo () : null;
	}
	
	// An active network is connected
	public static boolean isConnected ()
	{
		NetworkInfo info = getActiveNetwork ();
		return info != null && info.isConnected ();
	}
	
	// The active network is connected and is Wi-Fi
	public static boolean isWifi ()
	{
		NetworkInfo info = getActiveNetwork ();
		return info != null && info.isConnected () && info.getType () == ConnectivityManager.TYPE_WIFI;
	}
	
	// External storage is mounted, so cached files can be read and written
	public static boolean isStorageReady ()
	{
		return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
	}
	
	// A download needs a network and a place to write
	public static boolean canDownload ()
	{
		return isConnected () && isStorageReady ();
	}
}
