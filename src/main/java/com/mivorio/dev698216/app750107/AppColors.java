package com.mivorio.dev698216.app750107;

import android.content.Context;

/**
 * What the share text falls back to when nothing else can be shared: the application's name.
 * The accent colour is only kept and handed back by the screens.
 */
public final class AppColors
{
	// The theme's accent colour
	public static int getAccentColor (Context context)
	{
		return ThemeUtils.resolveColor (context, R.attr.colorAccent);
	}

	// The application label; the colour is not needed for it
	public static String getAppName (Context context, int accentColor)
	{
		return context.getApplicationInfo ().loadLabel (context.getPackageManager ()).toString ();
	}
}
