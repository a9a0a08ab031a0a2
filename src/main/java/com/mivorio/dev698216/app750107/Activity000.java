/*
 * Lists every activity this package declares, except this one, by its label, and starts the one
 * tapped. The activity records and their labels are filled in step, so a row position picks the
 * matching activity; if the package lookup fails, the list stays empty.
 */
package com.mivorio.dev698216.app750107;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and the screens' Up target: lists every other activity of the manifest by its
 * label and starts the one tapped.
 */
public class Activity000 extends MivorioActivity
{
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		final List<ActivityInfo> screens = new ArrayList<> ();
		List<String> labels = new ArrayList<> ();
		PackageManager pm = getPackageManager ();
		try
		{
			for (ActivityInfo info : pm.getPackageInfo (getPackageName (), PackageManager.GET_ACTIVITIES).activities)
			{
				// Names are compared with this class's full name, so the launcher never lists
				// itself.
				if (!info.name.equals (Activity000.class.getName ()))
				{
					screens.add (info);
					labels.add (info.loadLabel (pm).toString ());
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The own package is always installed.
		}

		// The layout must contain R.id.list, because it is used without a null check.
		ListView list = (ListView) findViewById (R.id.list);
		list.setAdapter (new ArrayAdapter<> (this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener (new AdapterView.OnItemClickListener ()
		{
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes screens directly, since screens and labels were filled
				// together.
				startActivity (new Intent ().setClassName (Activity000.this, screens.get (position).name));
			}
		});
	}

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.activity_000);
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}
}
