package com.mivorio.dev698216.app750107;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base class of the audio screens and the launcher. It sets the content view through a hook,
 * installs the toolbar as the action bar and offers Up to the first parent class that loads.
 * The analytics and ad hooks are stand-ins: those services are not rebuilt.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Tells whether the theme in effect is a given one: true when its resource entry name
	 * contains themeName, ignoring case. Any lookup failure gives false.
	 */
	public static class ThemeChecker
	{
		public ThemeChecker ()
		{
		}

		public boolean check (Context context, String themeName)
		{
			try
			{
				int theme;
				if (context instanceof Activity)
				{
					Activity activity = (Activity) context;
					// Falls back to the application theme when the activity sets none.
					theme = activity.getPackageManager ().getActivityInfo (activity.getComponentName (), 0).getThemeResource ();
				}
				else
				{
					theme = context.getApplicationInfo ().theme;
				}
				String name = context.getResources ().getResourceEntryName (theme);
				return name.toLowerCase (Locale.ROOT).contains (themeName.toLowerCase (Locale.ROOT));
			}
			catch (PackageManager.NameNotFoundException | Resources.NotFoundException e)
			{
				return false;
			}
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		NetworkState.init (getApplicationContext ());

		setContentView ();

		if (isToolbarEnabled ())
		{
			Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar (toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled (isParentReachable () && parentClass () != null);
		}
	}

	/**
	 * Subclasses set their layout here. It is called once, from onCreate.
	 */
	protected void setContentView ()
	{
	}

	/**
	 * True makes onCreate install R.id.toolbar as the support action bar.
	 */
	protected boolean isToolbarEnabled ()
	{
		return false;
	}

	/**
	 * Fully qualified names of the possible Up targets; the first that loads is used.
	 */
	public String[] getParentClassNamesArray ()
	{
		return new String[0];
	}

	/**
	 * True to enable the Up button. It is shown only when a parent class also loads.
	 */
	protected boolean isParentReachable ()
	{
		return false;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		if (item.getItemId () == android.R.id.home)
		{
			Class<?> parent = parentClass ();
			if (parent != null)
			{
				startActivity (new Intent (this, parent).addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish ();
				return true;
			}
		}
		return super.onOptionsItemSelected (item);
	}

	protected void setToolbarTitle (int resId)
	{
		ActionBar actionBar = getSupportActionBar ();
		if (actionBar != null)
		{
			actionBar.setTitle (resId);
		}
		else
		{
			setTitle (resId);
		}
	}

	/**
	 * There are no common items to add, so this only lets the menu show.
	 */
	protected boolean onCreateOptionsMenu (MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return true;
	}

	/**
	 * Never called by the base: there is no toolbar image to take a swatch from.
	 */
	protected void onToolbarSwatchReady (int swatchColor, int titleColor)
	{
	}

	// Stand-in: window colours come from the theme.
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	// Stand-in for analytics.
	protected boolean isDetailActivity ()
	{
		return false;
	}

	// Stand-in for analytics.
	protected String getActivityTypeForAnalytics ()
	{
		return null;
	}

	// Stand-in for analytics.
	protected String getActivityTitleForAnalytics ()
	{
		return null;
	}

	// Stand-in for the ad service; the base never schedules it.
	public void onDelayedAdLoad ()
	{
	}

	private Class<?> parentClass ()
	{
		for (String name : getParentClassNamesArray ())
		{
			try
			{
				return Class.forName (name);
			}
			catch (ClassNotFoundException e)
			{
				// try the next name
			}
		}
		return null;
	}
}
