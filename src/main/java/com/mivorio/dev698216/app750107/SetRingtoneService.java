package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track (an asset, or a download of its URL) into the public ringtone, notification or
 * alarm folder, adds it to the media store and makes it the default sound of that type. The
 * result is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	// Extras of the intent that starts the service
	public static final	String	EXTRA_AUDIO_ITEM		= "com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM";
	public static final	String	EXTRA_AUDIO_FOLDER		= "com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER";
	public static final	String	EXTRA_RINGTONE_TYPE		= "com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE";

	// Actions this service broadcasts
	public static final	String	BROADCAST_RINGTONE_SET	= "com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET";
	public static final	String	BROADCAST_ERROR			= "com.mivorio.dev698216.app750107.SetRingtoneService.ERROR";

	public SetRingtoneService ()
	{
		super (SetRingtoneService.class.getSimpleName ());
	}

	@Override
	public void onCreate ()
	{
		NetworkState.init (this);
		super.onCreate ();
	}

	@Override
	protected void onHandleIntent (final Intent intent)
	{
		final AudioItem item = intent.getParcelableExtra (EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra (EXTRA_AUDIO_FOLDER);
		final int type = intent.getIntExtra (EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		boolean done = false;
		try
		{
			done = setRingtone (item, folder, type);
		}
		catch (IOException | RuntimeException ex)
		{
			ex.printStackTrace ();
		}

		Intent resultIntent = new Intent (done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		resultIntent.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (this).sendBroadcast (resultIntent);
	}

	private boolean setRingtone (AudioItem item, String folder, int type) throws IOException
	{
		String directory = Environment.DIRECTORY_RINGTONES;
		String flagColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION)
		{
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		}
		else if (type == RingtoneManager.TYPE_ALARM)
		{
			directory = Environment.DIRECTORY_ALARMS;
			flagColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
		}

		// The file name is the title plus the extension of the source, e.g. "Tone.ogg"
		String title = item.title != null && item.title.length () > 0 ? item.title : "Ringtone";
		String lastSegment = Uri.parse (item.uri).getLastPathSegment ();
		int dot = lastSegment != null ? lastSegment.lastIndexOf ('.') : -1;
		String extension = dot >= 0 ? lastSegment.substring (dot + 1).toLowerCase (Locale.US) : "";
		String mimeType = MimeTypeMap.getSingleton ().getMimeTypeFromExtension (extension);
		// The media store takes only audio/* types into its audio table
		if (mimeType == null || !mimeType.startsWith ("audio/")) mimeType = extension.length () > 0 ? "audio/" + extension : "audio/mpeg";
		String fileName = title.replaceAll ("[\\\\/:*?\"<>|]", "_") + (extension.length () > 0 ? "." + extension : "");

		ContentValues values = new ContentValues ();
		values.put (MediaStore.MediaColumns.TITLE, title);
		values.put (MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put (MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put (flagColumn, true);

		File tempFile = null;
		InputStream in = null;
		try
		{
			if (item.isAsset ())
			{
				in = getAssets ().open (folder == null || folder.length () == 0 ? item.uri : folder + "/" + item.uri);
			}
			else
			{
				tempFile = File.createTempFile ("ringtone", null, getCacheDir ());
				UrlDownloader.download (item.uri, tempFile, null, null, new UrlDownloader.ProgressListener ()
				{
					@Override
					public int getUpdateInterval ()
					{
						return Integer.MAX_VALUE;
					}

					@Override
					public boolean onProgress (long progressBytes)
					{
						return false;
					}

					@Override
					public void setTotalBytes (long totalBytes)
					{
					}
				});
				in = new FileInputStream (tempFile);
			}

			ContentResolver resolver = getContentResolver ();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The media store owns the file; it is written through the row's uri
				values.put (MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) return false;
				OutputStream out = resolver.openOutputStream (uri);
				if (out == null) return false;
				copy (in, out);
			}
			else
			{
				File directoryFile = Environment.getExternalStoragePublicDirectory (directory);
				directoryFile.mkdirs ();
				File file = new File (directoryFile, fileName);
				copy (in, new FileOutputStream (file));
				values.put (MediaStore.MediaColumns.DATA, file.getAbsolutePath ());
				// A row left by an earlier copy to the same path would block the insert
				resolver.delete (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
					new String[] { file.getAbsolutePath () });
				uri = resolver.insert (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) return false;
			}

			RingtoneManager.setActualDefaultRingtoneUri (this, type, uri);
			return true;
		}
		finally
		{
			if (in != null) in.close ();
			if (tempFile != null) tempFile.delete ();
		}
	}

	// Copy all of in to out, then close out
	private static void copy (InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[16384];
			int count;
			while ((count = in.read (buffer)) > 0)
			{
				out.write (buffer, 0, count);
			}
		}
		finally
		{
			out.close ();
		}
	}
}
