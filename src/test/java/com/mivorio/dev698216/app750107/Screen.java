package com.mivorio.dev698216.app750107;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What a person does with a screen: opens it from the launcher, reads and taps its rows, its menus and its
 * buttons, while the host runs the device.
 */
final class Screen
{
	final Host host;
	final String number;
	ActivityController<? extends Activity> controller;

	/** Opens the screen from the launcher, as a tap on its entry does, and waits for its list. */
	Screen (Host host, String number)
	{
		this.host = host;
		this.number = number;
		Activity000 home = Robolectric.buildActivity (Activity000.class).setup ().get ();
		ListView list = home.findViewById (R.id.list);
		for (int i = 0; i < list.getCount (); i++)
		{
			if (list.getItemAtPosition (i).toString ().equals ("Audio " + number))
			{
				list.performItemClick (null, i, i);
			}
		}
		open (shadowOf (home).getNextStartedActivity ());
	}

	void open (Intent intent)
	{
		try
		{
			controller = Robolectric.buildActivity (Class.forName (intent.getComponent ().getClassName ()).asSubclass (Activity.class), intent).setup ();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException (e);
		}
		host.until (() -> rows () == 3);
		host.run (200);
	}

	Activity activity ()
	{
		return controller.get ();
	}

	RecyclerView recycler ()
	{
		return activity ().findViewById (R.id.recycler);
	}

	int rows ()
	{
		RecyclerView recycler = recycler ();
		return recycler.getAdapter () == null ? 0 : recycler.getAdapter ().getItemCount ();
	}

	View row (int position)
	{
		RecyclerView recycler = recycler ();
		recycler.measure (View.MeasureSpec.makeMeasureSpec (480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec (800, View.MeasureSpec.EXACTLY));
		recycler.layout (0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition (position).itemView;
	}

	String rowTitle (int position)
	{
		return ((TextView) row (position).findViewById (R.id.row_title)).getText ().toString ();
	}

	void tap (int position)
	{
		row (position).performClick ();
		host.run (300);
	}

	void click (int viewId)
	{
		activity ().findViewById (viewId).performClick ();
		host.run (300);
	}

	String text (int viewId)
	{
		return ((TextView) activity ().findViewById (viewId)).getText ().toString ();
	}

	void menu (int itemId)
	{
		shadowOf (activity ()).clickMenuItem (itemId);
		host.run (300);
	}

	/** The row's long-press menu: what the screen and the list put in it. */
	ContextMenuBuilder contextMenu (int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder (activity ());
		row (position).createContextMenu (menu);
		return menu;
	}

	/** Picks the entry of that group in the row's long-press menu; false when the menu has none. */
	boolean contextItem (int position, int group)
	{
		ContextMenuBuilder menu = contextMenu (position);
		for (int i = 0; i < menu.size (); i++)
		{
			MenuItem item = menu.getItem (i);
			if (item.getGroupId () == group)
			{
				activity ().onContextItemSelected (item);
				host.run (300);
				return true;
			}
		}
		return false;
	}

	AudioService player ()
	{
		return (AudioService) host.service (AudioService.class.getName ());
	}

	/** Turns the device, as a rotation does. */
	void rotate ()
	{
		controller.recreate ();
		host.run (500);
	}
}
