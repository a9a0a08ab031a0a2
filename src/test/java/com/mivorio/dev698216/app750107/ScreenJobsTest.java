/*
 * Runs each screen's playback, list and menu behaviour through Host and Screen. Every test starts
 * a new Host, sets the stub server's stream title to First Song, and opens the screen from the
 * launcher, which waits for three rows. Row 0 is the local tone, row 1 the remote tone, and row 2
 * the live stream, whose title comes from the server. Tests reach the audio service through
 * Screen.player and drive time with host.run and host.until. They check views, toasts,
 * notification actions and the saved playlist file.
 */
package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist, playback and menu jobs of every screen, run from the launcher as a person uses the app.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens ()
	{
		List<Object[]> screens = new ArrayList<> ();
		for (String screen : Host.SCREENS)
		{
			screens.add (new Object[] {screen});
		}
		return screens;
	}

	private final String number;
	private Host host;
	private Screen screen;

	public ScreenJobsTest (String number)
	{
		this.number = number;
	}

	@Before
	public void open () throws Exception
	{
		host = new Host ();
		// Tests that later change the title show whether a list came from the saved file or from a
		// new fetch.
		host.server.setTitle ("First Song");
		screen = new Screen (host, number);
	}

	@Test
	public void listIsLoadedExpandedAndSaved ()
	{
		assertEquals ("Tone", screen.rowTitle (0));
		assertEquals ("First Song", screen.rowTitle (2));
		// The list file is written in the background, so the device runs until a file naming both
		// the screen number and "playlist" appears.
		assertTrue (host.until (() -> savedList () != null));
	}

	private String savedList ()
	{
		// Returns the first app file whose name has both the number and "playlist", or null before
		// any such file is written.
		for (String file : host.app.fileList ())
		{
			if (file.contains (number) && file.contains ("playlist"))
			{
				return file;
			}
		}
		return null;
	}

	@Test
	public void reopenedScreenLoadsTheSavedList ()
	{
		// The server now reports Second Song, yet the reopened screen shows First Song. The list
		// is therefore read from the saved file, not fetched again.
		host.server.setTitle ("Second Song");
		screen.controller.pause ().stop ().destroy ();
		Screen again = new Screen (host, number);
		assertEquals ("First Song", again.rowTitle (2));
	}

	@Test
	public void aDamagedSavedListDoesNotBlockReopening () throws Exception
	{
		// The file name is read at once. The device runs before and after the screen closes, so
		// earlier work settles before the file is overwritten with bytes that are no playlist.
		String file = savedList ();
		host.run (500);
		screen.controller.pause ().stop ().destroy ();
		host.run (300);
		try (OutputStream out = host.app.openFileOutput (file, Context.MODE_PRIVATE))
		{
			out.write ("not a playlist".getBytes ("UTF-8"));
		}
		// as the audio service has a playlist loaded for a cache auto-play while no screen is open
		host.app.startService ((Intent) Class.forName ("com.mivorio.dev698216.app750107.Audio" + number + "_PlaylistManager")
				.getDeclaredMethod ("createLoadIntent", Context.class, String.class).invoke (null, host.app, file));
		// One second of device time lets the audio service take the load intent made by that
		// screen's own playlist manager class for the damaged file.
		host.run (1000);
		// Despite the damaged file, a newly opened screen must still reach its three rows.
		assertEquals (3, new Screen (host, number).rows ());
	}

	@Test
	public void refreshExpandsTheListAgain ()
	{
		host.server.setTitle ("Second Song");
		// Refresh fetches the stream's title again, so row 2 turns to Second Song once the device
		// has run.
		screen.menu (R.id.refresh);
		assertTrue (host.until (() -> screen.rowTitle (2).equals ("Second Song")));
	}

	@Test
	public void tappingATrackPlaysIt ()
	{
		screen.tap (0);
		host.run (1500);
		assertEquals (AudioService.PlaybackState.Playing, screen.player ().getState ());
		assertEquals ("Tone", screen.text (R.id.track_title));
		assertEquals (View.VISIBLE, screen.activity ().findViewById (R.id.pause).getVisibility ());
		// The tap's 300 ms plus 1500 ms puts the position near 1800 ms, which shows as 0:01.
		assertEquals ("0:01", screen.text (R.id.time_current));
		assertTrue (((SeekBar) screen.activity ().findViewById (R.id.seekbar)).getProgress () > 0);
	}

	@Test
	public void pauseAndPlayAgain ()
	{
		screen.tap (0);
		screen.click (R.id.pause);
		assertEquals (AudioService.PlaybackState.Paused, screen.player ().getState ());
		assertEquals (View.VISIBLE, screen.activity ().findViewById (R.id.play).getVisibility ());
		View time = screen.activity ().findViewById (R.id.time_current);
		// While paused, the time view blinks: over ten 100 ms steps it must be hidden at least
		// once. After play it must be visible again once a second has run.
		boolean blinked = false;
		for (int i = 0; i < 10; i++)
		{
			host.run (100);
			blinked |= time.getVisibility () != View.VISIBLE;
		}
		assertTrue (blinked);
		screen.click (R.id.play);
		assertEquals (AudioService.PlaybackState.Playing, screen.player ().getState ());
		host.run (1000);
		assertEquals (View.VISIBLE, time.getVisibility ());
	}

	@Test
	public void stopFromTheMenu ()
	{
		screen.tap (0);
		screen.menu (R.id.stop);
		assertEquals (AudioService.PlaybackState.Stopped, screen.player ().getState ());
	}

	@Test
	public void nextAndPrevious ()
	{
		screen.tap (0);
		screen.click (R.id.next);
		// The next track has to load before it plays, so the device runs until it is playing.
		assertTrue (host.until (() -> screen.player ().isPlaying ()));
		assertEquals ("Remote tone", screen.player ().getCurrentItem ().title);
		screen.click (R.id.prev);
		assertTrue (host.until (() -> screen.player ().isPlaying ()));
		assertEquals ("Tone", screen.player ().getCurrentItem ().title);
	}

	@Test
	public void theLiveStreamPlaysUntilStopped ()
	{
		// Host gives the stream no length and no completion, so it keeps playing and its time
		// moves off 0:00. Prev from row 2 goes to row 1, the remote tone.
		screen.tap (2);
		host.run (2000);
		assertEquals (AudioService.PlaybackState.Playing, screen.player ().getState ());
		assertTrue (screen.player ().isStreaming ());
		assertNotEquals ("0:00", screen.text (R.id.time_current));
		screen.click (R.id.pause);
		assertEquals (AudioService.PlaybackState.Paused, screen.player ().getState ());
		screen.click (R.id.play);
		assertEquals (AudioService.PlaybackState.Playing, screen.player ().getState ());
		screen.click (R.id.prev);
		assertTrue (host.until (() -> screen.player ().isPlaying ()));
		assertEquals ("Remote tone", screen.player ().getCurrentItem ().title);
	}

	/** Presses the playback notification's button of that title. */
	private void notificationAction (int title) throws Exception
	{
		NotificationManager manager = (NotificationManager) host.app.getSystemService (Context.NOTIFICATION_SERVICE);
		// Finds the action by title in the notification posted under audio_player_notification.
		// Sending its pending intent queues a service start, which Host.step passes to the service
		// during the run.
		for (Notification.Action action : shadowOf (manager).getNotification (R.id.audio_player_notification).actions)
		{
			if (action.title.toString ().equals (host.app.getString (title)))
			{
				action.actionIntent.send ();
			}
		}
		host.run (300);
	}

	@Test
	public void notificationPausesResumesAndSkips () throws Exception
	{
		screen.tap (1);
		// The position passes 1000 ms before the pause, so resuming can be checked not to go back.
		assertTrue (host.until (() -> screen.player ().getPosition () >= 1000));
		notificationAction (R.string.audio_context_menu_pause);
		assertEquals (AudioService.PlaybackState.Paused, screen.player ().getState ());
		int position = screen.player ().getPosition ();
		notificationAction (R.string.audio_context_menu_play);
		assertEquals (AudioService.PlaybackState.Playing, screen.player ().getState ());
		assertEquals ("Remote tone", screen.player ().getCurrentItem ().title);
		assertTrue (screen.player ().getPosition () >= position);
		notificationAction (R.string.next);
		assertTrue (host.until (() -> screen.player ().isPlaying ()));
		// Next from the remote tone at index 1 moves to index 2.
		assertEquals (2, screen.player ().getPlaylist ().getCurrentIndex ());
	}

	@Test
	public void seekMovesThePlayer ()
	{
		screen.tap (0);
		SeekBar bar = screen.activity ().findViewById (R.id.seekbar);
		// Calls the listener directly with fromUser true. 3000 ms then shows as 0:03.
		shadowOf (bar).getOnSeekBarChangeListener ().onProgressChanged (bar, 3000, true);
		host.run (100);
		assertTrue (screen.player ().getPosition () >= 3000);
		assertEquals ("0:03", screen.text (R.id.time_current));
	}

	@Test
	public void shuffleIsKeptAcrossARestart ()
	{
		// The mode must outlive the screen. The shuffle indicator then turns it off with a toast.
		screen.menu (R.id.shuffle_mode_on);
		screen.controller.pause ().stop ().destroy ();
		Screen again = new Screen (host, number);
		again.tap (0);
		assertEquals (Playlist.ShuffleMode.SHUFFLE, again.player ().getShuffleMode ());
		again.click (R.id.indicator_shuffle);
		assertEquals (host.app.getString (R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast ());
		assertEquals (Playlist.ShuffleMode.SEQUENTIAL, again.player ().getShuffleMode ());
	}

	@Test
	public void repeatModesAreKeptAcrossARestart ()
	{
		// Single repeat must outlive the screen. The menu then switches to all tracks and to off.
		screen.menu (R.id.repeat_mode_single);
		screen.controller.pause ().stop ().destroy ();
		Screen again = new Screen (host, number);
		again.tap (0);
		assertEquals (Playlist.RepeatMode.ONE_TRACK, again.player ().getRepeatMode ());
		again.menu (R.id.repeat_mode_all);
		assertEquals (Playlist.RepeatMode.ALL_TRACKS, again.player ().getRepeatMode ());
		again.menu (R.id.repeat_mode_off);
		assertEquals (Playlist.RepeatMode.OFF, again.player ().getRepeatMode ());
	}

	@Test
	public void goToCurrentTrack ()
	{
		// Nothing has been tapped, so there is no current track and only a toast appears.
		screen.menu (R.id.goto_current_track);
		assertEquals (host.app.getString (R.string.no_current_track), ShadowToast.getTextOfLatestToast ());
	}

	@Test
	public void shareTheCurrentTrack ()
	{
		screen.tap (0);
		screen.menu (R.id.share);
		Intent send = shadowOf (screen.activity ()).getNextStartedActivity ();
		// The send intent may arrive wrapped in a chooser, so it is unwrapped first.
		if (Intent.ACTION_CHOOSER.equals (send.getAction ()))
		{
			send = send.getParcelableExtra (Intent.EXTRA_INTENT);
		}
		assertEquals (Intent.ACTION_SEND, send.getAction ());
		assertEquals (host.app.getString (R.string.listening_to, "Tone"), send.getStringExtra (Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheLauncher ()
	{
		screen.menu (android.R.id.home);
		// Up starts the launcher activity and finishes this screen.
		Intent up = shadowOf (screen.activity ()).getNextStartedActivity ();
		assertEquals (Activity000.class.getName (), up.getComponent ().getClassName ());
		assertTrue (screen.activity ().isFinishing ());
	}

	@Test
	public void rotationKeepsTheState ()
	{
		screen.tap (0);
		screen.rotate ();
		// After recreation the title comes back asynchronously. Row 0 being activated marks it as
		// the current track.
		assertTrue (host.until (() -> screen.text (R.id.track_title).equals ("Tone")));
		assertEquals (View.VISIBLE, screen.activity ().findViewById (R.id.pause).getVisibility ());
		assertTrue (screen.row (0).isActivated ());
	}
}
