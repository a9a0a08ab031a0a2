package com.mivorio.dev698216.app750107;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens call these where ads were
 * loaded and refreshed, and nothing happens.
 */
public final class AdManager
{
	public static void load ()
	{
	}

	public static void refresh ()
	{
	}
}
