/*
 * Runs, for every launcher screen, the three sound entries of the row long-press menu on a
 * Robolectric GSM phone with mounted storage and a small content provider registered under the
 * media store's authority. setUp gives both grants. The tests take them back to drive the dialogs.
 * The write-settings dialog leads to the system settings screen, started for a result. The storage
 * rationale dialog or the system permission prompt comes next. Success is read back through
 * RingtoneManager's default for each type. A refusal is checked by replaying a settings result and
 * seeing that SetRingtoneService never received a start.
 */
package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The row menu's ringtone, notification-sound and alarm-sound entries of every screen: the sound set as the
 * device's default, the two grants asked for on the way, and the refusals.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneJobsTest
{
	/**
	 * Index i ties menu group GROUPS[i] to RingtoneManager type TYPES[i] and to store flag
	 * FLAGS[i]. The three arrays must keep the same order.
	 */
	private static final int[] GROUPS = {1, 2, 3};
	private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
	private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
			MediaStore.Audio.AudioColumns.IS_ALARM};

	/**
	 * One run per screen number in Host.SCREENS, named by that number in the report.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens ()
	{
		List<Object[]> screens = new ArrayList<> ();
		for (String number : Host.SCREENS)
		{
			screens.add (new Object[] {number});
		}
		return screens;
	}

	private final String number;
	private Host host;
	private Screen screen;

	public RingtoneJobsTest (String number)
	{
		this.number = number;
	}

	/** A phone with mounted storage and its media store; both grants given unless a test takes them back. */
	@Before
	public void setUp () throws Exception
	{
		host = new Host ();
		// A GSM phone. refusesLiveStreamsAndRingtonesWithoutPhone later switches this to no phone
		// and then expects the ringtone entry to be missing.
		shadowOf ((TelephonyManager) host.app.getSystemService (Context.TELEPHONY_SERVICE)).setPhoneType (TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY sends the app's inserts and the test's queries
		// and file reads to MediaStoreStandIn.
		Robolectric.setupContentProvider (MediaStoreStandIn.class, MediaStore.AUTHORITY);
		allowWriteSettings (true);
		shadowOf (host.app).grantPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen = new Screen (host, number);
	}

	@Test
	public void setsTheAssetTrackAsEachSound () throws Exception
	{
		// Row 0 is the asset track. Its title, and the bytes of tone.wav in that screen's asset
		// folder, are what each default sound must carry.
		String title = screen.rowTitle (0);
		byte[] tone = read (host.app.getAssets ().open ("Audio" + number + "/tone.wav"));
		for (int i = 0; i < GROUPS.length; i++)
		{
			int type = TYPES[i];
			assertTrue ("menu entry " + GROUPS[i], screen.contextItem (0, GROUPS[i]));
			// Setting the sound runs in the background, so the device runs until the default for
			// this type is set, or fails after 20 s.
			assertTrue ("default of type " + type, host.until (() -> defaultSound (type) != null));
			Uri uri = defaultSound (type);
			try (Cursor row = host.app.getContentResolver ().query (uri, new String[] {MediaStore.MediaColumns.TITLE, FLAGS[i]}, null, null, null))
			{
				assertTrue (row.moveToFirst ());
				assertEquals (title, row.getString (0));
				// The inserted row carries the flag of this type as 1, through the provider's
				// Boolean-to-number mapping in query.
				assertEquals (1, row.getInt (1));
			}
			// The provider's file for that row must hold exactly the asset's bytes.
			assertArrayEquals (tone, read (host.app.getContentResolver ().openInputStream (uri)));
		}
	}

	@Test
	public void asksForBothGrantsThenSetsTheSound ()
	{
		// With a rationale to show, the app's own storage dialog is expected before the system
		// prompt.
		shadowOf (host.app.getPackageManager ()).setShouldShowRequestPermissionRationale (Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		for (int i = 0; i < GROUPS.length; i++)
		{
			int type = TYPES[i];
			// Each round takes both grants back, so the whole path through both dialogs repeats
			// for every type.
			allowWriteSettings (false);
			shadowOf (host.app).denyPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
			screen.contextItem (0, GROUPS[i]);
			answer (R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
			// The positive answer starts the system write-settings screen for a result. The test
			// then allows the app-op itself and returns RESULT_OK.
			Intent settings = shadowOf (screen.activity ()).getNextStartedActivityForResult ().intent;
			assertEquals (Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction ());
			allowWriteSettings (true);
			shadowOf (screen.activity ()).receiveResult (settings, Activity.RESULT_OK, null);
			host.run (300);
			answer (R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
			answerStorage (PackageManager.PERMISSION_GRANTED);
			assertTrue ("default of type " + type, host.until (() -> defaultSound (type) != null));
		}
	}

	/** Each refusal drops the request: a settings result coming late, with both grants given, sets nothing. */
	@Test
	public void refusalsDropTheRequest ()
	{
		// First round: the settings screen comes back cancelled. Each later round refuses at a
		// different step, and after each, lateSettingsResult replays this same settings intent.
		allowWriteSettings (false);
		screen.contextItem (0, 1);
		answer (R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf (screen.activity ()).getNextStartedActivityForResult ().intent;
		shadowOf (screen.activity ()).receiveResult (settings, Activity.RESULT_CANCELED, null);
		lateSettingsResult (settings);
		// Second round: the write-settings dialog is refused, so no new settings screen starts.
		allowWriteSettings (false);
		screen.contextItem (0, 1);
		answer (R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
		lateSettingsResult (settings);
		// Third round: write-settings is still allowed from the last replay, so only storage is
		// asked. With no rationale set yet, the system prompt comes straight away and is denied.
		shadowOf (host.app).denyPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.contextItem (0, 2);
		answerStorage (PackageManager.PERMISSION_DENIED);
		lateSettingsResult (settings);
		shadowOf (host.app).denyPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Fourth round: with a rationale to show, the app's storage dialog comes first and is
		// refused.
		shadowOf (host.app.getPackageManager ()).setShouldShowRequestPermissionRationale (Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		screen.contextItem (0, 3);
		answer (R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
		lateSettingsResult (settings);
	}

	@Test
	public void refusesLiveStreamsAndRingtonesWithoutPhone ()
	{
		String[] names = {host.app.getString (R.string.ringtone), host.app.getString (R.string.notification_sound),
				host.app.getString (R.string.alarm_sound)};
		for (int i = 0; i < GROUPS.length; i++)
		{
			// Row 2 is the live stream. Each entry exists but ends in a toast naming the sound
			// type, and SetRingtoneService is never started.
			assertTrue (screen.contextItem (2, GROUPS[i]));
			assertEquals (host.app.getString (R.string.unable_to_set_live_stream, names[i]), ShadowToast.getTextOfLatestToast ());
		}
		assertFalse (host.startIds.containsKey (SetRingtoneService.class.getName ()));
		shadowOf ((TelephonyManager) host.app.getSystemService (Context.TELEPHONY_SERVICE)).setPhoneType (TelephonyManager.PHONE_TYPE_NONE);
		// With no phone, the menu of the asset row has no group 1 entry, so contextItem finds
		// nothing to pick.
		assertFalse (screen.contextItem (0, 1));
	}

	private Uri defaultSound (int type)
	{
		return RingtoneManager.getActualDefaultRingtoneUri (host.app, type);
	}

	/** Grants or takes back "modify system settings", as its system screen does, through the app-op. */
	private void allowWriteSettings (boolean allowed)
	{
		// MODE_ALLOWED gives the grant and MODE_ERRORED takes it back, for this app's uid and
		// package.
		shadowOf ((AppOpsManager) host.app.getSystemService (Context.APP_OPS_SERVICE)).setMode (AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid (), host.app.getPackageName (), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void lateSettingsResult (Intent settings)
	{
		// Both grants are given before the result arrives. A request still held by the app could
		// therefore finish here, and the check below shows that none did.
		allowWriteSettings (true);
		shadowOf (host.app).grantPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf (screen.activity ()).receiveResult (settings, Activity.RESULT_OK, null);
		host.run (300);
		// startIds gains a class only when Host.step hands that service a start intent.
		assertFalse (host.startIds.containsKey (SetRingtoneService.class.getName ()));
	}

	/** The person answers the dialog showing that message. */
	private void answer (int message, int button)
	{
		// The latest dialog must be an app-compat AlertDialog that is still showing with exactly
		// that message. The click then gets 300 ms of device time.
		Dialog dialog = ShadowDialog.getLatestDialog ();
		assertTrue (dialog instanceof AlertDialog && dialog.isShowing ());
		assertEquals (host.app.getString (message), ((TextView) dialog.findViewById (android.R.id.message)).getText ().toString ());
		((AlertDialog) dialog).getButton (button).performClick ();
		host.run (300);
	}

	/** The system's storage prompt, started by the screen's request, answers it. */
	private void answerStorage (int result)
	{
		// The app's permission request appears as an activity started for a result. Its intent
		// must name only external-storage write.
		Intent prompt = shadowOf (screen.activity ()).getNextStartedActivityForResult ().intent;
		String[] names = prompt.getStringArrayExtra (PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals (new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
		if (result == PackageManager.PERMISSION_GRANTED)
		{
			// The grant is given before the reply arrives, so the app's own permission check
			// agrees with the answer.
			shadowOf (host.app).grantPermissions (Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		// The reply carries the requested names and one result per name, the shape of the system's
		// answer.
		Intent answer = new Intent ().putExtra (PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra (PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
		shadowOf (screen.activity ()).receiveResult (prompt, Activity.RESULT_OK, answer);
		host.run (300);
	}

	private static byte[] read (InputStream in) throws Exception
	{
		try (InputStream stream = in)
		{
			return stream.readAllBytes ();
		}
	}

	/** The device's media store: keeps the inserted rows, and each row's file in the cache folder. */
	public static class MediaStoreStandIn extends ContentProvider
	{
		/**
		 * Rows in insert order. A row's id is its position plus one, so the first insert gets id 1
		 * and row(uri) subtracts one. Nothing is ever removed, since delete and update change
		 * nothing.
		 */
		private final List<ContentValues> rows = new ArrayList<> ();

		@Override
		public boolean onCreate ()
		{
			return true;
		}

		@Override
		public synchronized Uri insert (Uri uri, ContentValues values)
		{
			rows.add (new ContentValues (values));
			// For example, the second insert into a table uri returns that uri with /2 appended.
			return ContentUris.withAppendedId (uri, rows.size ());
		}

		private synchronized ContentValues row (Uri uri)
		{
			// An id this store never gave throws IndexOutOfBoundsException.
			return rows.get ((int) ContentUris.parseId (uri) - 1);
		}

		@Override
		public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			ContentValues row = row (uri);
			MatrixCursor cursor = new MatrixCursor (projection);
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
			{
				// the store keeps flags as numbers
				Object value = row.get (projection[i]);
				// Boolean flags put in by the app read back as 1 or 0, as getInt in
				// setsTheAssetTrackAsEachSound expects. Columns the row lacks come back as null.
				values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
			}
			cursor.addRow (values);
			return cursor;
		}

		@Override
		public String getType (Uri uri)
		{
			return row (uri).getAsString (MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile (Uri uri, String mode) throws FileNotFoundException
		{
			// Each row's file is media-<id> in the cache folder, for example media-1 for the first
			// insert. The mode string, such as "r" or "w", decides how it is opened.
			File file = new File (getContext ().getCacheDir (), "media-" + ContentUris.parseId (uri));
			return ParcelFileDescriptor.open (file, ParcelFileDescriptor.parseMode (mode));
		}

		@Override
		public int delete (Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
