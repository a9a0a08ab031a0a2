package com.mivorio.dev698216.app750107;

import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start in its host: launches the launcher as a device would and prints what it shows; with
 * -Dscreen="Audio NNNNNN" taps that entry, with -Dtrack=N taps that track (1 = first row), and prints the screen.
 * Not part of the default test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start () throws Exception
	{
		Host host = new Host ();
		Activity000 home = Robolectric.buildActivity (Activity000.class).setup ().get ();
		ListView list = home.findViewById (R.id.list);
		System.out.println ("== " + home.getTitle ());
		for (int i = 0; i < list.getCount (); i++)
		{
			System.out.println ("  " + list.getItemAtPosition (i));
		}
		String name = System.getProperty ("screen");
		if (name == null || name.isEmpty ())
		{
			return;
		}
		Screen screen = new Screen (host, name.replaceAll ("\\D", ""));
		String track = System.getProperty ("track");
		if (track != null && !track.isEmpty ())
		{
			screen.tap (Integer.parseInt (track) - 1);
			host.run (2000);
		}
		System.out.println ("== " + ((Toolbar) screen.activity ().findViewById (R.id.toolbar)).getTitle ());
		for (int i = 0; i < screen.rows (); i++)
		{
			System.out.println ((screen.row (i).isActivated () ? "> " : "  ") + (i + 1) + ". " + screen.rowTitle (i));
		}
		System.out.println ("Now playing: " + screen.text (R.id.track_title) + "  " + screen.text (R.id.time_current)
				+ " / " + screen.text (R.id.time_total) + "  (" + screen.player ().getState () + ")");
	}
}
