package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the theme, for the toolbar, its title and the control
 * icons.
 */
public final class ThemeUtils
{
	/**
	 * The colour held by a theme attribute, or the colour of the resource it refers to; 0 when
	 * the attribute is not set.
	 */
	public static int resolveColor (Context context, int attr)
	{
		TypedValue value = new TypedValue ();
		if (!context.getTheme ().resolveAttribute (attr, value, true)) return 0;

		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
		{
			return value.data;
		}
		return value.resourceId != 0 ? ContextCompat.getColor (context, value.resourceId) : 0;
	}

	/**
	 * The resource id held by a theme attribute, 0 when the attribute is not set.
	 */
	public static int getAttrResourceId (Context context, int attr)
	{
		TypedValue value = new TypedValue ();
		return context.getTheme ().resolveAttribute (attr, value, true) ? value.resourceId : 0;
	}

	public static Context getThemedContext (Context context, int themeResId)
	{
		return new ContextThemeWrapper (context, themeResId);
	}

	/**
	 * The primary text colour of a themed context (the toolbar title colour).
	 */
	public static int getTextColor (Context themed)
	{
		ColorStateList colors = getColorStateList (themed, android.R.attr.textColorPrimary);
		return colors != null ? colors.getDefaultColor () : 0;
	}

	/**
	 * The secondary text colour of a themed context. Without one, it is derived from the primary
	 * colour at about 70 % alpha.
	 */
	public static int getSecondaryColor (Context themed, int primaryColor)
	{
		ColorStateList colors = getColorStateList (themed, android.R.attr.textColorSecondary);
		return colors != null ? colors.getDefaultColor () : ColorUtils.setAlphaComponent (primaryColor, 0xB3);
	}

	private static ColorStateList getColorStateList (Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes (new int[] { attr });
		try
		{
			return a.getColorStateList (0);
		}
		finally
		{
			a.recycle ();
		}
	}
}
