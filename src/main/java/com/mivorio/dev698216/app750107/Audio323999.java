/*
 * Runs a music-player screen that lists a playlist in a RecyclerView, sends transport commands as
 * started intents to a bound AudioService, and mirrors the service's local broadcasts back into a
 * seek bar, time labels, title and play/pause buttons. An expandable playlist is loaded, expanded
 * and saved through Audio323999_PlaylistManager, whose replies arrive in PlaylistManagerReceiver;
 * otherwise onCreate builds the list from resource arrays. A bound AudioCacheService handles
 * downloads, and CacheSyncTask reconciles each item's cache state with storage and with the
 * player. Row context menus share a track, show its info through a progress dialog and then an
 * info dialog, or set it as a system sound after permission round trips held in
 * pendingPermissionCode and pendingTrackIndex.
 */
package com.mivorio.dev698216.app750107;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev698216.app750107.Playlist.RepeatMode;
import com.mivorio.dev698216.app750107.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click, track-click and track-context-menu listener for its own buttons and for
 * PlaylistAdapter, so all three callbacks come back into the shared playlist and audioService
 * fields of this activity.
 */
public class Audio323999
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Views looked up lazily by the setters further down; onStop nulls seekBar, which also ends
	 * the progressUpdater loop and makes updateControls look the view up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Routes the control-bar buttons. Play, pause and stop need a bound service and do nothing
	 * without one; previous and next fall back to moving the local playlist cursor when the
	 * service is not playing this list, and show a toast when there is no playlist at all.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch (v.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				// The service is handed this activity's playlist before play is sent, so playback
				// starts on this list even if the service held another one.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				Intent actionIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				// The start index is the playlist cursor, or 0 when there is no playlist; player
				// type 0 is sent with every play request made from this screen.
				actionIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				actionIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
				startService(actionIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent actionIntent = new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(actionIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent actionIntent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(actionIntent);
			}
			break;
		case R.id.prev:
			// Only when the service plays this same list does the command go to the service;
			// otherwise the cursor moves locally and the list redraws so the new current row is
			// shown.
			if (isPlayingThisPlaylist())
			{
				Intent actionIntent = new Intent(audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());
				startService(actionIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingThisPlaylist())
			{
				Intent actionIntent = new Intent(audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(actionIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// The toggle reads the mode stored in preferences, not the playlist field, so pressing it
		// twice returns to the stored starting mode even if the playlist was replaced in between.
		case R.id.indicator_shuffle:
			ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		// Cycles the stored repeat mode in the order OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
		// for example a stored ONE_TRACK becomes ALL_TRACKS with the repeating-all toast.
		case R.id.indicator_repeat:
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	/**
	 * Negative indexes are ignored; any other index goes to playTrackAt, which moves the cursor
	 * and starts the service on that track.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		if (index < 0)
			return;
		playTrackAt(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Every added item uses the row index as its item id,
	 * which onContextItemSelected reads back, and its group id picks the action. A missing
	 * playlist or invalid index adds nothing; track info appears only when the item exists, and
	 * the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CTXMENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (showRingtoneMenu && hasPhoneService())
			menu.add(CTXMENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationMenu)
			menu.add(CTXMENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(CTXMENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(CTXMENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Group ids that onContextItemSelected switches on. The ringtone, notification and alarm
	 * values also serve as permission request codes in setRingtoneWithPermission and
	 * onRequestPermissionsResult, so each must stay unique among request codes this activity uses.
	 */
	private static final int CTXMENU_GROUP_TRACK_INFO = 6;
	private static final int CTXMENU_GROUP_RINGTONE = 1;
	private static final int CTXMENU_GROUP_NOTIFICATION = 2;
	private static final int CTXMENU_GROUP_ALARM = 3;
	private static final int CTXMENU_GROUP_SHARE = 4;

	/**
	 * Groups handled in onContextItemSelected for downloading a track into the cache, playing it,
	 * and pausing, stopping, resetting or deleting its downloaded copy.
	 */
	private static final int CTXMENU_GROUP_DOWNLOAD = 11;
	private static final int CTXMENU_GROUP_DOWNLOAD_PLAY = 12;
	private static final int CTXMENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int CTXMENU_GROUP_PLAY = 14;
	private static final int CTXMENU_GROUP_DOWNLOADED_PLAY = 15;
	private static final int CTXMENU_GROUP_DOWNLOADED_PAUSE = 16;
	private static final int CTXMENU_GROUP_DOWNLOADED_STOP = 17;
	private static final int CTXMENU_GROUP_DOWNLOADED_MARKUNPLAYED = 18;
	private static final int CTXMENU_GROUP_DOWNLOADED_DELETE = 19;

	/**
	 * Dispatches on the group id and treats the item id as the playlist index. An item id of -1 or
	 * an unknown group goes to the superclass. A disabled or failed action breaks out of the
	 * switch and still returns true, so the event is consumed either way.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		Intent intent = null;
		switch (item.getGroupId())
		{
		case CTXMENU_GROUP_RINGTONE:
			if (!showRingtoneMenu)
				break;
			// Write-settings access is checked first and storage access later inside
			// setRingtoneWithPermission, so setting a sound can take two separate permission
			// prompts.
			if (canWriteSettings())
				setRingtoneWithPermission(CTXMENU_GROUP_RINGTONE, index);
			else
				requestWriteSettingsPermission(CTXMENU_GROUP_RINGTONE, index);
			return true;
		case CTXMENU_GROUP_NOTIFICATION:
			if (!showNotificationMenu)
				break;
			if (canWriteSettings())
				setRingtoneWithPermission(CTXMENU_GROUP_NOTIFICATION, index);
			else
				requestWriteSettingsPermission(CTXMENU_GROUP_NOTIFICATION, index);
			return true;
		case CTXMENU_GROUP_ALARM:
			if (!showAlarmMenu)
				break;
			if (canWriteSettings())
				setRingtoneWithPermission(CTXMENU_GROUP_ALARM, index);
			else
				requestWriteSettingsPermission(CTXMENU_GROUP_ALARM, index);
			return true;
		case CTXMENU_GROUP_SHARE:
			if (!showShareMenu)
				break;
			AudioItem shareItem = null;
			if (playlist != null)
			{
				shareItem = playlist.getItem(index);
				if (shareItem != null)
				{
					String shareText = getListeningToText(shareItem);
					// An empty text from getListeningToText, as for an item with neither title nor
					// uri, falls back to sharing the app name.
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultThemeColor));
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			if (intent != null)
			{
				startActivity(intent);
				return true;
			}
			break;
		// Remembers the item and opens the progress dialog; onPrepareDialog for
		// DIALOG_GETTING_TRACK_INFO picks trackInfoItem up and starts the metadata fetch.
		case CTXMENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null)
				{
					trackItem.type.isLiveStream();
					trackInfoItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		// Downloads a cacheable, non-live track and plays it when done. The play intent carries
		// the row index, the playlist id, the manager prefix, the title when present, and a nested
		// PendingIntent from createLoadIntent for PLAYLIST_FILENAME, all wrapped in a
		// PendingIntent handed to the cache.
		case CTXMENU_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem downloadItem = playlist.getItem(index);
				if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream())
				{
					// Extras take no part in PendingIntent matching, so a fresh request code from
					// RequestCodes.next keeps a second download's play intent, which differs only
					// in extras, from reusing the first one's extras.
					int requestCode = RequestCodes.next();
					Playlist localPlaylist = playlist;
					String trackTitle = downloadItem.title;

					Intent playCommand = new Intent(
							"com.mivorio.dev698216.app750107.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playCommand.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
					playCommand.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
					if (localPlaylist != null)
						playCommand.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", localPlaylist.id);
					playCommand.putExtra(
							"com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
							Audio323999_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty())
						playCommand.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", trackTitle);

					Intent loadIntent = Audio323999_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playCommand.putExtra(
							"com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					// A null PendingIntent means nothing could be scheduled, which is reported as
					// a failure to start the audio service.
					PendingIntent onDownloadSuccess = PendingIntent.getService(this, requestCode, playCommand, 0);
					if (onDownloadSuccess != null)
					{
						// With the cache service bound the download is requested directly;
						// otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY
						// true and the PendingIntent attached.
						if (audioCacheService != null)
						{
							audioCacheService.download(downloadItem.uri, false, true, onDownloadSuccess);
						}
						else
						{
							Intent cacheIntent = new Intent(
								"com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", downloadItem.uri);
							cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", onDownloadSuccess);
							startService(cacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		// Queues the download only: no play action is attached, and the intent path sends AUTOPLAY
		// false.
		case CTXMENU_GROUP_DOWNLOAD_PLAY:
			if (playlist != null)
			{
				AudioItem downloadPlayItem = playlist.getItem(index);
				if (downloadPlayItem != null && downloadPlayItem.isCacheable() && !downloadPlayItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.queueDownload(downloadPlayItem.uri);
					}
					else
					{
						Intent cacheIntent = new Intent(
							"com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", 
							null, 
							getApplicationContext(), 
							AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", downloadPlayItem.uri);
						cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			return true;
		// Cancelling needs both the playlist and the bound cache service; a missing one, or a
		// missing item, breaks to the final return true.
		case CTXMENU_GROUP_DOWNLOAD_CANCEL:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem downloadCancelItem = playlist.getItem(index);
				if (downloadCancelItem != null)
				{
					audioCacheService.cancelDownload(downloadCancelItem.uri);
					return true;
				}
			}
			break;
		case CTXMENU_GROUP_PLAY:
		case CTXMENU_GROUP_DOWNLOADED_PLAY:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only on the row the service is currently playing from this same list;
		// other rows change nothing but still consume the event. startIndex and auto-start are
		// reset before the command, as in playTrackAt.
		case CTXMENU_GROUP_DOWNLOADED_PAUSE:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				if (playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent actionIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(actionIntent);
				}
			}
			return true;
		case CTXMENU_GROUP_DOWNLOADED_STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				if (playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					Intent actionIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(actionIntent);
				}
			}
			return true;
		// Resets saved progress to 0. For the service's current track in this list it also seeks
		// the player to the start; for any other row only the cache record changes, which needs
		// the cache service. The list redraws only when one of these happened.
		case CTXMENU_GROUP_DOWNLOADED_MARKUNPLAYED:
			boolean downloadedDidChange = false;
			if (audioService != null && playlist != null)
			{
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.updateProgress(playlist.getUri(index), 0);
					downloadedDidChange = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.updateProgress(playlist.getUri(index), 0);
					downloadedDidChange = true;
				}
			}
			if (downloadedDidChange)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			return true;
		// Deletes the cached copy through the bound cache service, or through a DELETE intent to
		// AudioCacheService when unbound; a missing item breaks to the final return true.
		case CTXMENU_GROUP_DOWNLOADED_DELETE:
			AudioItem deleteItem = null;
			if (playlist != null)
				deleteItem = playlist.getItem(index);
			if (deleteItem != null)
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(deleteItem.uri);
				}
				else
				{
					Intent actionIntent = new Intent(
						"com.mivorio.dev698216.app750107.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					actionIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", deleteItem.uri);
					startService(actionIntent);
				}
				return true;
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the share line from an item: the title followed by the present parts among album,
	 * artist and year in brackets, then the uri for remote items. Example: title T, no album,
	 * artist A, year 1999 gives T (A, 1999). With no title only the uri is used.
	 */
	private String getListeningToText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					String t1 = title + " (";
					if (hasAlbum)
					{
						t1 += album;
						if (hasArtist)
							t1 += (", " + artist);
						if (hasYear)
							t1 += (", " + year);
					}
					else
					{
						if (hasArtist)
						{
							t1 += artist;
							if (hasYear)
								t1 += (", " + year);
						}
						else
						{
							if (hasYear)
								t1 += year;
						}
					}
					t1 += ")";
					title = t1;
				}

				// Remote items get their uri after a space, so listeners can open the same source;
				// a local item shares only its text.
				if (item.isRemote())
				{
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}

				text = title;
			}
			else
			{
				// With neither a title nor a uri the text stays empty and the method returns an
				// empty string, which callers replace with the app name.
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}

		// The text passes through the listening_to format only when it is not empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Records the request in the pending fields, then checks WRITE_EXTERNAL_STORAGE. When missing
	 * it asks for it, after a confirm dialog if Android says a rationale is due, with the menu
	 * group as request code so onRequestPermissionsResult knows the sound type. When granted it
	 * sets the sound at once and clears the pending fields.
	 */
	private void setRingtoneWithPermission(int ringtoneType, int index)
	{
		pendingPermissionCode = ringtoneType;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(
				this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// On OK the request is made with the stored group; any other button or a cancel clears
			// the pending request so nothing fires later.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio323999.this, 
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
										pendingPermissionCode);
									break;
								default:
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
		}
		else
		{
			switch (ringtoneType)
			{
			case CTXMENU_GROUP_RINGTONE:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case CTXMENU_GROUP_NOTIFICATION:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CTXMENU_GROUP_ALARM:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps the request code back to a RingtoneManager type and sets the sound for
	 * pendingTrackIndex when the first result is granted; other codes go to the superclass. The
	 * pending fields are cleared after the switch in every case, so a denied request leaves
	 * nothing behind.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case CTXMENU_GROUP_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case CTXMENU_GROUP_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CTXMENU_GROUP_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists and that the index
	 * gives an item; each failure shows a toast and stops. Live streams are refused, and without a
	 * phone radio only the ringtone type is; otherwise the item, the playlist folder and the type
	 * go to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int index, int ringtoneType)
	{
		// check for external storage
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(
				this, 
				getString(
					R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null)
		{
			// Example: a file track on a device without a phone radio with TYPE_NOTIFICATION
			// leaves cantDoIt false and proceeds; with TYPE_RINGTONE it becomes true.
			boolean cantDoIt = item.type.isLiveStream();
			if (!cantDoIt && !hasPhoneService())
				cantDoIt = (ringtoneType == RingtoneManager.TYPE_RINGTONE);

			if (cantDoIt)
			{
				// The default message covers the missing-radio case; a live stream replaces it
				// with a message naming the requested sound type.
				String cantDoMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
				if (item.type.isLiveStream())
				{
					cantDoMessage = getString(
										R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(ringtoneType));
				}
				Toast.makeText(this, cantDoMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtoneIntent);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); older versions have no runtime check for
	 * this, so they report true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				return false;
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; leaving
	 * the dialog without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Records the request, then on OK opens the system write-settings screen for this package with
	 * request code WRITE_SETTINGS; onActivityResult re-checks and resumes through
	 * setRingtoneWithPermission with the recorded values.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index)
	{
		pendingPermissionCode = ringtoneType;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent = 
								new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
							startActivityForResult(writeSettingsIntent, WRITE_SETTINGS);
							break;
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Takes a RingtoneManager type, not a menu group, and throws IllegalArgumentException for
	 * anything else, so callers convert groups first as setRingtoneWithPermission does.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId = 0;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Only WRITE_SETTINGS is handled here. Resuming needs both pending values, which a dismissed
	 * confirm dialog would have reset to -1; a still-missing permission clears them.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Moves the playlist cursor, then starts the service on that index when the adapter has an
	 * item there and a service reference exists. If the connection is not bound yet it binds with
	 * the same intent and returns; onServiceConnected then runs updateControls.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent actionIntent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			actionIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
			startService(actionIntent);

			// A null titleView is one of the triggers in updateControls for rewriting the title
			// from the service, so the new track's text replaces the old one.
			titleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(actionIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Syncs the control bar with the service. When the service plays this list it sets the seek
	 * range to the track duration, writes position and total (0:00 when the service reports -1),
	 * refreshes a stale title and starts the one-second progress loop while playing. Otherwise it
	 * disables the seek bar, resets times and title, stops the blink and redraws the list.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when it looks stale: no cached view, no status
					// text, or still the no-track text; otherwise text set by broadcasts is kept.
					if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					String timeText;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = formatTime(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					pos = audioService.getDuration();
					if (pos != -1)
						timeText = formatTime(pos);
					else
						timeText = "0:00";
					setTotalTimeText(timeText);

					// Starts progressUpdater, which re-posts itself every second for as long as
					// the service reports playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);

				// Only user drags seek, and only while this list is playing; the current-time
				// label follows the thumb whenever a service reference exists.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(formatTime(progress));
							}
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause shows only when isPlaying is true and the service
	 * plays this list, so a true flag for another list still shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static String formatTime(int interval)
	{
		return TimeFormatter.format(interval);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio323999_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The parent class names come from a string array resource rather than from code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Creates or updates the adapter with the current playlist, restarts CacheSyncTask, restores
	 * the saved scroll position, then handles auto-play. The launch track, or else track 0 when
	 * autoPlayPending is set, starts only if the service is stopped, or paused on a different
	 * list.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio323999));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// A running sync for an older list is cancelled first; its onPostExecute checks
		// isCancelled, so only the new task can redraw the list.
		if (syncTask != null)
			syncTask.cancel(true);
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();

		// Restore the scroll position when/if appropriate
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// These are the activity's own preferences from getPreferences(int), a different store
		// from the named file behind the no-argument getPreferences used for shuffle and repeat; a
		// missing listIndex scrolls to the top.
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			// Needs both a playlist and a service reference; without the service,
			// onServiceConnected handles auto-play instead.
			boolean restoreToAutoPlay = (autoPlayTrack >= 0);
			if (restoreToAutoPlay)
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				// Example: the service paused on another list means this list starts; paused on
				// this list leaves the user's paused track alone.
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
					playTrackAt(autoPlayTrack);
				// The launch track is consumed once whether or not it played, so a later refresh
				// does not jump back to it.
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
				return;
			else
			{
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Fills the track-info fields from metadata and shows the info dialog. Fetch state is cleared
	 * at once; the rest is posted to the handler, which closes the progress dialog first. A song
	 * title is placed under the item title, non-empty metadata adds a status, listener and bitrate
	 * block, and artist, album and year are set empty.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata m)
	{
		audioServiceTask = null;
		trackInfoItem = null;
		if (handler != null)
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);

						final String newLine = System.getProperty("line.separator");
						String shoutcast = "";
						// The != test compares references, so only null or the object that
						// TrackMetadata.empty() returns skips the metadata block.
						if (m != null && m != TrackMetadata.empty())
						{
							trackInfoTitle = (m.getSongTitle().length() > 0 
									? item.title + newLine + newLine + m.getSongTitle()
									: item.title);
							// A nonzero status reads as online and zero as offline; the listener
							// and bitrate lines take their numbers from the matching metadata
							// fields.
							shoutcast = 
								getString(m.status != 0 
											? R.string.metadata_status_online
											: R.string.metadata_status_offline)
								+ newLine
								+ getString(
									R.string.metadata_current_listeners,
									m.currentListeners,
									m.uniqueListeners)
								+ newLine
								+ getString(
									R.string.metadata_peak_listeners,
									m.peakListeners)
								+ newLine
								+ getString(
									R.string.metadata_max_listeners,
									m.maxListeners)
								+ newLine
								+ getString(
									R.string.metadata_bitrate,
									m.bitrate);
						}
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isDifferentHtml(item.uri);
					}
				});
	}

	/**
	 * A null url gives false; any other url gives true unless it equals lastBadHtml.
	 */
	private boolean isDifferentHtml(String url)
	{
		if (url == null)
			return false;

		// Compares against the last value kept by Audio323999$16. An equal value makes
		// onPrepareDialog skip the fetch and show empty info.
		return !url.equals(lastBadHtml);
	}

	/**
	 * File name shared by load, save and expand requests to the playlist manager and by the
	 * download auto-play intent.
	 */
	static final String PLAYLIST_FILENAME = "Audio323999_playlist.json";

	/**
	 * The list shown here. onServiceConnected swaps in the service's own instance when both
	 * describe the same list, and PlaylistManagerReceiver replaces it with loaded or expanded
	 * lists.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView titleView;

	/**
	 * Ids for the managed showDialog and onCreateDialog calls; showing DIALOG_GETTING_TRACK_INFO
	 * is what starts a metadata fetch, in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS = 50;

	// state information
	private View trackInfoView;

	/**
	 * Track-info dialog state, written in onSaveInstanceState and read back in onCreate so the
	 * dialog can be rebuilt after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * trackInfoItem is non-null while a fetch is pending and audioServiceTask holds that fetch for
	 * cancelling. lastBadHtml is volatile, so a write from any thread is seen by later reads in
	 * isDifferentHtml.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask audioServiceTask;
	volatile String lastBadHtml;

	/**
	 * playlistExpandable selects the manager-backed load and save path; autoPlayPending asks for
	 * track 0 to be played once both list and service are ready.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainedForConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean refreshProgressShown;

	// colors
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private int toolbarColor;

	/**
	 * -1 means unset; onCreate fills it with the accent color, which the share fallbacks pass to
	 * AppColors.getAppName.
	 */
	int defaultThemeColor = -1;

	/**
	 * refreshMenuItem is null before the menu is built or when the refresh action was removed;
	 * showRefreshProgress then only records the request in refreshProgressShown, and
	 * needRefreshAction decides whether the action is kept.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	/**
	 * Menu group and row waiting for a permission answer; -1 in either means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	// variables used when talking to the AudioService
	private int autoPlayTrack = -1;
	/**
	 * serviceBound is set by onServiceConnected; bindRequested marks a bindService call in flight,
	 * so onStart does not bind twice and onStop unbinds even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Last text given to setTrackTitle; compared with the no-track string to decide whether the
	 * shown title is stale or may be blanked.
	 */
	private String statusText;

	private boolean titleVisible = false;

	// blinks the current time while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each tick flips the current-time label between visible and invisible;
				// stopTitleBlink stops the timer and forces the label visible again.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Switches for the row context menu; onContextItemSelected checks them again, so a disabled
	 * action does nothing even if its item is selected.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;

	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned or removed.
	 */
	private boolean showShareAction = true;

	private static boolean enabled = true;

	/**
	 * Created on the thread that builds the activity, so posted runnables such as the track-info
	 * dialog work run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	// *************************************************************
	// Audio service stuff
	// *************************************************************
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a quick second mode change replaces the text rather than
	 * queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * Holds the return value of bindService, so a failed bind leaves it false, onStop skips
	 * unbinding and the next onStart tries again.
	 */
	private boolean cacheServiceBound = false;
	private AudioCacheService audioCacheService;

	/**
	 * The lookup is cached after the first hit; before the layout has the view, calls do nothing.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is stored even when the view is missing, so later staleness checks see the new
	 * text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Applies the mode to the local list and to the service's list, shuffling each when turning
	 * shuffle on, then redraws the icon, stores the mode name under PLAYLIST_MODE for
	 * getShuffleMode and shows the toast if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// update the audio service if there is one
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		// The service list is shuffled only when hasSameOrder reports it differs from the local
		// order, so a service list already in the local order is not reshuffled.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
			{
				// With no local playlist there is nothing to compare, so the service list is
				// shuffled.
				boolean shouldShuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true; 
				if (shouldShuffle)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// save to preferences
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// display the specified toast
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Unlike shuffle, the service receives the repeat mode through its setter rather than through
	 * a field on its playlist; the name is stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		// save to preferences
		SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// display the specified toast
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Named preference file for shuffle and repeat modes, separate from the activity-private
	 * preferences holding the list position and player state.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the mode stored under PLAYLIST_MODE, SEQUENTIAL when the key is missing; a stored
	 * name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPreferences();
		ShuffleMode mode = null;
		if (prefs != null)
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Returns the mode stored under REPEAT_MODE, OFF when the key is missing; a stored name that
	 * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPreferences();
		RepeatMode mode = null;
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Shuffle on tints the button with the active color and off with the inactive one; the off
	 * branch also resets the drawable to the plain shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		int color;
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SHUFFLE:
				color = activeColor;
				break;
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
	 * drawable and are told apart by the active or inactive tint applied at the end.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		int color;
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expanding the refresh action view shows progress. Before the menu exists the request is kept
	 * in refreshProgressShown, which onCreateOptionsMenu replays; once shown, the flag is cleared.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		}
		else
			refreshProgressShown = true;
	}

	/**
	 * Also drops any recorded request, so a later onCreateOptionsMenu does not show progress
	 * again.
	 */
	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		refreshProgressShown = false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.check(this, "material");
	}

	/**
	 * Builds an empty playlist with the stored shuffle and repeat modes, hands it to the manager's
	 * static slot and asks Audio323999_PlaylistManager to fill it from the four track resource
	 * arrays and save it to PLAYLIST_FILENAME. The reply is PLAYLIST_EXPANDED or an ERROR
	 * broadcast; both PLAYLIST_EXPANDED and an ERROR_EXPANDING status hide the progress shown
	 * here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
			"com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio323999_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio323999/playlist_750107_698216_323999";

		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// The class name is the playlist id, the same id the resource-built list gets in onCreate.
		builder.playlistId = getClass().getName();

		Playlist localPlaylist = builder.build();

		// The list object travels through this static setter; the intent carries only resource
		// ids, the file name and the save flag.
		Audio323999_PlaylistManager.setCurrentPlaylist(localPlaylist);

		expandIntent.putExtra(
			"com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio323999_track_files);
		expandIntent.putExtra(
			"com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio323999_track_titles);
		expandIntent.putExtra(
			"com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio323999_track_descriptions);
		expandIntent.putExtra(
			"com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio323999_track_types);
		expandIntent.putExtra(
			"com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		expandIntent.putExtra(
			"com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true);
		startService(expandIntent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given maximum age in milliseconds;
	 * onCreate passes 0 when a track-info dialog or fetch was in progress. A PLAYLIST_NOT_LOADED
	 * reply leads to expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		Intent intent = new Intent(
			"com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.LOAD",
			null,
			this,
			Audio323999_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list is placed in the manager's static slot before the save request is started.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent(
			"com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.SAVE",
			null,
			this,
			Audio323999_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio323999_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row as listIndex, plus the player state name and current
	 * index when a playlist exists. Nothing is stored without a layout manager.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
			// with an empty list; 0 is stored instead so the restore scrolls to the top.
			if (position == -1)
				position = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Hands a loaded playlist to the audio service, keeping the current track if the service plays the same list
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		// Without a service or a loaded list there is nothing to hand over.
		if (audioService == null || loadedPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.checkConsistency();
			// When the service list is not this activity's playlist, the loaded copy takes over
			// the service's position; but the method returns first if the service is on another
			// playlist altogether.
			if (!servicePlaylist.isEqualTo((Object)playlist))
			{
				if (!servicePlaylist.isSameAs(loadedPlaylist))
					return;

				// The service's index is trusted only while it still points at the playing item;
				// otherwise the playing item is looked up in the loaded list by identity, then by
				// uri.
				int lastIndex = servicePlaylist.getCurrentIndex();
				if (lastIndex == -1 ||
					!AudioItem.isSame(servicePlaylist.getItem(lastIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						lastIndex = loadedPlaylist.indexOf(currentItem);
						if (lastIndex == -1)
							lastIndex = loadedPlaylist.indexOfUri(currentItem.uri);
					}
					else
						lastIndex = -1;
				}
				// Example: service index 3 holding the playing item keeps 3; if that item sits at
				// 5 in the loaded list, indexOf gives 5; a result of -1 leaves the loaded cursor
				// unchanged.
				if (loadedPlaylist.isValidIndex(lastIndex))
					loadedPlaylist.setCurrentIndex(lastIndex);
			}
			// The player state is copied unless the method already returned because the service
			// was on another playlist.
			loadedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * True only with the cache service bound, a non-empty name, and a file present at the cache's
	 * path for that name.
	 */
	private boolean isCachedFileAvailable(String path)
	{
		return audioCacheService != null &&
			path != null &&
			path.length() > 0 &&
			new File(audioCacheService.getCachedPath(path)).exists();
	}

	// Synchronizes the cache state of the playlist items with the cached files and the player
	final class CacheSyncTask extends AsyncTask
	{		
		/**
		 * Set by the creator before execute; doInBackground reads the activity's playlist and both
		 * services from the worker thread.
		 */
		Audio323999 activity;
		/**
		 * Walks each playlist item the cache knows. Kept entries lose their downloaded mark when
		 * storage is not ready or the file is gone; queued entries are re-queued when downloads
		 * are possible; PLAYING or STREAMING entries become STOPPED unless they are the service's
		 * current item in this list. That item then gets PLAYING, STREAMING or PAUSED. Returns
		 * whether anything changed.
		 */
		@Override
		final protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean didChangeCachedState = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageReady = NetworkState.isStorageReady();
				boolean isOnline = NetworkState.canDownload();

				if (activity.audioService != null)
				{
					boolean isSame = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// isCurrentItem is acted on only together with isSame, so the empty item used
					// for another list never marks a row as current.
					AudioItem serviceItem = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount; i++)
					{
						// Checked per item so a task cancelled by a newer sync stops early.
						if (isCancelled())
							break;

						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;

						String fromUrl = item.uri;
						boolean isCurrentItem = item.matches(serviceItem);
						if (activity.audioCacheService.hasItem(fromUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
							// Kept items are marked not downloaded unless storage is mounted
							// and the cached file is present.
							if (cacheItem.cached)
							{
								if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(fromUrl, false);
									didChangeCachedState = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Non-kept DOWNLOADED items stay downloaded only on mounted storage
								// with the file present; otherwise they drop to NONE. The state
								// counts as changed either way.
								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(fromUrl, true);
								else
									activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
								didChangeCachedState = true;
							}

							CacheItem.CacheState cacheItemState = cacheItem.state;
							// Re-queueing needs a network that allows downloads and an item that
							// is cacheable and not a live stream.
							if (isOnline && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isCacheable() && !item.type.isLiveStream())
									activity.audioCacheService.queueDownload(item.uri);
							}
							else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
							{
								if (!isSame || !isCurrentItem)
								{
									activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
									didChangeCachedState = true;
								}
							}
						}
						if (isSame && isCurrentItem)
						{
							AudioCacheService cache;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									cache = activity.audioCacheService;
									newState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									cache = activity.audioCacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								// A current item that is neither playing nor paused keeps its
								// cache state and counts as no change.
								if (!activity.audioService.isPaused())
									continue;
								cache = activity.audioCacheService;
								newState = CacheItem.CacheState.PAUSED;
							}
							cache.setStatus(fromUrl, newState);
							didChangeCachedState = true;
						}
					}
				}
				else
				{
					// With no player bound only the storage checks run; play states are left as
					// they are.
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = currentPlaylist.getItem(i);
						if (item == null)
							continue;
						String fromUrl = item.uri;
						if (activity.audioCacheService.hasItem(fromUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUrl);
							if (cacheItem.cached)
							{
								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;
								activity.audioCacheService.setDownloaded(fromUrl, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(fromUrl, true);
								else
									activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
							}
							didChangeCachedState = true;
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				AudioCacheService cache = activity.audioCacheService;
			}

			return (new Boolean(didChangeCachedState));
		}
		@Override
		final protected void onCancelled()
		{
		}
		/**
		 * Runs on the main thread and redraws the list only for a run that was not cancelled and
		 * changed something.
		 */
		@Override
		final protected void onPostExecute(Object o)
		{
			Boolean didUpdate = (Boolean)o;
			if (!isCancelled() && didUpdate)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheConnectionTask serviceHolder;
	private CacheSyncTask syncTask;

	private int displayRotation = -1;

	/**
	 * Inflates the control-bar stub, wires buttons, sets up the list and restores dialog and
	 * refresh state. It then gets a playlist: while the manager is busy it waits for its
	 * broadcast, an expandable list is requested from file, and otherwise the list is built from
	 * resources and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio323999_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Add listeners to the buttons
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		// Add listeners to the next/prev track buttons
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultThemeColor == -1)
			defaultThemeColor = AppColors.getAccentColor(this);

		// isRestarting becomes true when a track-info dialog was showing or a fetch was pending;
		// the file load below then asks for a maximum age of 0.
		boolean isRestarting = false;
		if (savedInstanceState != null)
		{
			isRestarting = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isRestarting;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				isRestarting = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent starter = getIntent();
		if (starter != null)
		{
			// A track index from the starting intent to play once list and service are ready; -1
			// means none.
			autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
			starter.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already working, expandability is worked out only on a fresh start;
		// after recreation the saved value is used.
		if (Audio323999_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio323999_track_types,
					R.array.Audio323999_track_files);
				if (playlistExpandable)
					needRefreshAction = true;
			}
			if (Audio323999_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio323999_track_types,
				R.array.Audio323999_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge = 86400000l; // 24 hours
				if (showingTrackInfo || isRestarting)
					maxAge = 0l;
				loadPlaylistWithMaxAge(maxAge);
			}
			else
			{
				// A list that is not expandable is built straight from the four resource arrays
				// and shown at once, without the manager.
				Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
				plBuilder.name = "Audio323999/playlist_750107_698216_323999";
				plBuilder = plBuilder.fromResources(
					this,
					R.array.Audio323999_track_files,
					R.array.Audio323999_track_titles,
					R.array.Audio323999_track_descriptions,
					R.array.Audio323999_track_types);
				plBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				plBuilder.shuffleMode = getShuffleMode();
				plBuilder.repeatMode = getRepeatMode();
				plBuilder.playlistId = getClass().getName();
				playlist = plBuilder.build();
				refreshPlaylistView();
			}

		}

		// support controlling volume using hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Initialize the toolbar with the default coloring
		applyToolbarColor(-1);
	}

	/**
	 * A background of -1 keeps the control bar's color; the context color then recolors the
	 * controls, and -1 there falls back to the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int contextColor)
	{
		if (background != -1)
		{
			toolbarColor = background;

			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null)
				controlLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(contextColor);
	}

	/**
	 * The active color comes from the argument or, for -1, from the toolbar theme's text color;
	 * with no theme resource and -1 it keeps its previous value. Every control is tinted, then
	 * shuffle and repeat are redrawn for their stored modes so their tint matches.
	 */
	private void applyToolbarColor(int themeColor)
	{
		if (themeColor == -1)
		{
			int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resourceId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
				activeColor = themeColor;
			}
		}
		else
			activeColor = themeColor;
		// The shuffle and repeat indicators use the inactive color while off, which is derived
		// from the active one when the theme resource exists. All other controls use the active
		// color.
		inactiveColor = activeColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}
		// Set foreground colors for buttons
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel stops the fetch;
	 * DIALOG_TRACK_INFO inflates the layout into trackInfoView, which onPrepareDialog fills, and
	 * OK or cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// With no task running the cancel changes nothing and the dialog just
						// closes.
						if (audioServiceTask != null)
						{
							audioServiceTask.cancel(true);
							audioServiceTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			d = progressDialog;
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * Runs each time a managed dialog is shown. For track info it fills the title and shows or
	 * hides each optional section; for the progress dialog it starts the fetch that suits the
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView trackInfoText;
				View heading;
				View line;

				trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
				// An empty or missing title shows the track_has_no_title string.
				if (trackInfoText != null)
				{
					trackInfoText.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0 
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Each section follows one rule: with text, heading, divider and text are shown;
				// without, all three are hidden. showTrackInfo sets artist, album and year empty,
				// so those hide for info it builds.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoArtist);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoAlbum);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoYear);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoShoutcast);
						trackInfoText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (trackInfoText != null)
					{
						trackInfoText.setText(trackInfoDescription);
						trackInfoText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the scroll view knows
						// its content height; the offset comes from saved state, or 0 for new
						// info.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (trackInfoText != null)
						trackInfoText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// fetch the track info, then show the track info dialog
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams go through the HTML task unless their uri equals lastBadHtml, in
				// which case empty info is shown at once; other items read metadata from an asset
				// file or a remote uri.
				if (item.type.isLiveStream())
				{
					boolean hasChanged = isDifferentHtml(item.uri);
					if (hasChanged)
					{
						trackInfoItem = item;
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(
							new Audio323999$16(this, item));
						audioServiceTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else
				{
					trackInfoItem = item;

					final TrackInfoListener rl = new Audio323999$17(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(rl);
						audioServiceTask = task;
						try
						{
							String filename = item.uri;
							// Assets sit under the playlist folder when one is set; for example
							// folder music and uri a.mp3 open music/a.mp3.
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								filename = audioFolder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							// A failed asset open clears the fetch state so nothing stays pending,
							// then posts follow-up work built with the item to the handler.
							audioServiceTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(
									new Audio323999$18(this, item));
							}
						}
					}
					else
					{
						RemoteMetadataTask task = new RemoteMetadataTask(rl);
						audioServiceTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item nothing is fetched; follow-up work is posted to the handler
				// instead.
				if (handler != null)
				{
					handler.post(
						new Audio323999$19(this));
				}
			}
			break;
		}
	}

	/**
	 * Pins the share action when enabled and keeps the refresh action only when needRefreshAction
	 * is set; a progress request recorded before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes; repeat off is the
	 * default choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu actions and passes anything unhandled to the superclass. The repeat entries
	 * count as handled only with a playlist, and the shuffle entries apply their mode and then
	 * also pass the item on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll position is saved first because the expanded list comes back through
		// refreshPlaylistView, which scrolls to the stored listIndex.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			handled = (playlist != null);
			if (handled)
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			break;
		case R.id.repeat_mode_off:
			handled = (playlist != null);
			if (handled)
				setRepeatMode(RepeatMode.OFF, null);
			break;
		case R.id.repeat_mode_single:
			handled = (playlist != null);
			if (handled)
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			break;
		// Prefers the service's now-playing text, plus the uri for a remote current item; without
		// a service track it uses this list's current item; an empty result falls back to the app
		// name.
		case R.id.share:
		{
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
				shareText = getListeningToText(playlist.getCurrentItem());

			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultThemeColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	/**
	 * Cancels any metadata fetch and drops the service reference, and stops the blink timer so it
	 * no longer touches the views.
	 */
	@Override
	protected void onDestroy()
	{
		if (audioServiceTask != null)
		{
			audioServiceTask.cancel(true);
			audioServiceTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Saves the scroll position and current track; retainedForConfig is reset here and set again
	 * only by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainedForConfig = false;
	}

	/**
	 * Applies only to an expandable list: an EXPANDED status runs the expansion again, SAVED
	 * reloads the file with a 24-hour maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio323999_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistWithMaxAge(86400000l);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is torn down for recreation; it marks retainedForConfig, which
	 * onPause clears.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the pending fetch item, the track-info texts and scroll
	 * offset, the refresh flags and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live scroll view only while the dialog shows;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService with a START action and to AudioCacheService, and registers the three
	 * local receivers, each guarded so repeated starts do not bind or register twice; onStop
	 * undoes all of it. updateControls then paints the idle bar until the connection arrives.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(
				"com.mivorio.dev698216.app750107.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService returns false when the service cannot be bound, which leaves the flag false
		// so this is retried on the next start.
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updateControls();
	}

	/**
	 * Saves an expandable list unless a save is already running, cancels the sync task, unbinds
	 * both services, unregisters the receivers, drops cached views and hides refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio323999_PlaylistManager.isSaving(this))
			savePlaylistToFile();
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding when only bindRequested is set also releases a bind whose connection has not
		// arrived yet.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// *************************************************************
	// Audio service stuff
	// *************************************************************
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

		// Takes the service from the binder, marks it bound and refreshes the controls. A
		// non-empty service list describing the same playlist is adopted as this activity's list
		// so both share cursor and modes; an empty or missing one receives the local list. Pending
		// auto-play then runs.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingThisPlaylist())
			{
				// A paused service on this list starts the time blink on connect, as the Paused
				// broadcast handling does.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
						titleBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list for another playlist is left alone, so connecting does
				// not take over that playback.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// The launch track takes priority over autoPlayPending, and both are cleared once
				// used.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			serviceHolder = null;
		}

		// Points the cache service at its data files, then starts a fresh CacheSyncTask, since the
		// sync makes no changes until this service is bound.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio323999_cache.dat");

			if (syncTask != null)
				syncTask.cancel(true);
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio323999.this;
			syncTask.execute();
		}
	};

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Stops once the service or the seek bar is gone; onStop clears seekBar, which ends
			// the loop.
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int pos = audioService.getPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				String timeText = formatTime(pos);
				setCurrentTimeText(timeText);
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			// Re-posts itself only while playing, so a pause or stop ends the loop at the next
			// tick.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context localContext, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list becomes this activity's
	 * playlist with the stored shuffle and repeat modes, a failed load falls back to expansion,
	 * and an expanding error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the list is swapped, comparing the old list with the service's;
				// a service without a list counts as playing it and so receives the new list,
				// while no service at all gives false.
				boolean isPlaylistPlaying = (audioService == null 
											 ? false 
											 : (audioService.getPlaylist() != null 
											 	? audioService.getPlaylist().isSameAs(playlist)
											 	: true));

				// retrieve the shuffle and repeat mode from preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio323999_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// set the shuffle and repeat mode onto the loaded playlist
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshPlaylistView();

					// synchronize the new icon state with the changed values
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylistToFile();

					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
							titleBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is built and saved through expansion instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaylistPlaying = (audioService == null 
											 ? false 
											 : (audioService.getPlaylist() != null 
											 	? audioService.getPlaylist().isSameAs(playlist)
											 	: true));

				// retrieve the shuffle and repeat mode from preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio323999_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					// set the shuffle and repeat mode onto the loaded playlist
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	/**
	 * Applies player broadcasts to the control bar; every broadcast is dropped unless the service
	 * holds this same list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
				intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant; a missing extra makes
				// valueOf throw NullPointerException and an unknown name IllegalArgumentException.
				AudioService.PlaybackState state = 
						AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				// Pause is shown and the time reset as soon as preparation starts, so the bar
				// reflects the new track before playback begins.
				case Preparing:
				{
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayPauseButtons(true);						
					stopTitleBlink();
	
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					break;
				}
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);						
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (titleBlinker != null)
						titleBlinker.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();
					// The title is blanked on stop unless it already shows the no-track text.
					if (statusText != null &&  
									!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				default:
					break;
				}

				// Every state change redraws the list so the rows reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeText = formatTime(position);
					setCurrentTimeText(timeText);
				}
			}
			else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; while stopped, any other current title
				// makes the new text empty, matching the Stopped branch.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * True when the service holds a list that isSameAs this one; the play state is not checked.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = (audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
		return isThisPlaylist;
	}

	/**
	 * Empty or missing messages show nothing; the shared toast is created once and its text
	 * replaced on each call.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Does nothing before currentTimeView is cached, so the blink timer is stopped and the label
	 * forced visible only once the view exists.
	 */
	void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Ends the track-info fetch, so a later state save does not restart it
	void resetTrackInfoState()
	{
		audioServiceTask = null;
		trackInfoItem = null;
	}

	// New track info opens at the top of the dialog
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

}
