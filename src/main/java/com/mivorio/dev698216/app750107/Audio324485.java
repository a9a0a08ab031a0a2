/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * and routes playback through a bound AudioService while a bound AudioCacheService tracks
 * downloaded copies of tracks. onCreate either builds the playlist straight from resource arrays
 * or asks Audio324485_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs
 * what that service broadcasts back into the shared playlist field. onStart binds both services
 * and registers three local broadcast receivers, and onStop undoes all of it, so service
 * references are only usable between those calls. Playback UI follows AudioServiceReceiver
 * broadcasts and a one-second progress poll, while CacheSyncTask reconciles cache states off the
 * main thread. Context-menu entries set tracks as ringtone, notification or alarm sounds after a
 * two-step permission check, share them, or fetch track info shown in dialogs 2 and 3.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for every transport button and as the adapter's track-click and
 * context-menu callback, so taps from both the controls and the list rows end up in this class.
 */
public class Audio324485 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Shared by every instance; isParentReachable asks it whether this activity passes the
	 * "material" check.
	 */
	private static ThemeChecker themeChecker = new ThemeChecker();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and the share fallbacks pass it
	 * to AppColors.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Which sound slot is awaiting permission: 1 ringtone, 2 notification, 3 alarm, matching the
	 * context-menu group ids; -1 means no request is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index of the track awaiting permission, because callers pass the
	 * context-menu item id here; setRingtone later reads it as that index. -1 means none.
	 */
	private int pendingPermissionType = -1;
	/**
	 * True when Playlist.isExpandable reports that the resource track lists go through the
	 * playlist manager; it decides whether the playlist is loaded from and saved to
	 * Audio324485_playlist.json and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once both the service and the playlist exist;
	 * onServiceConnected and refreshPlaylistView clear it after acting, so it fires at most once.
	 */
	private boolean pendingAutoPlay;

	private static boolean enabled = true;

	/**
	 * Example: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio324485_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int toolbarColor;
	/**
	 * Tint for the transport buttons and for the active state of the shuffle and repeat
	 * indicators; applyToolbarColors replaces this default with a theme or toolbar color.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for inactive indicators; applyToolbarColors derives it from primaryColor through the
	 * toolbar theme, or copies primaryColor when no toolbar theme is set.
	 */
	private int secondaryColor = 0xdfffffff;
	/**
	 * True between onServiceConnected and onStop or a disconnect; onServiceDisconnected clears
	 * only this flag, not the audioService reference.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService from onStart and is set again on connection; onStop unbinds
	 * the cache connection only while it is true.
	 */
	private boolean cacheBound;

	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;

	/**
	 * The refresh action found in onCreateOptionsMenu; null until the menu exists or when the
	 * refresh action has been removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation was asked for before refreshItem existed, so
	 * onCreateOptionsMenu can start it later; it is also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Flipped on each titleBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the activity on the main thread, so Runnables posted from track-info callbacks
	 * run on the UI thread and may touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
	 * consumed once the service connects or the playlist view refreshes, then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The running cache reconciliation; each starter cancels the previous task first, and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True from bindService until onStop; onStop unbinds when either this or serviceBound is set,
	 * because a connection registered by bindService must be released even if it never connected.
	 */
	private boolean serviceBinding = false;
	private CacheConnectionTask cacheUpdaterRef;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Reused by showToast so a new message replaces the text of the toast on screen instead of
	 * queueing another one.
	 */
	private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	/**
	 * The last text given to setTrackTitle, kept even when the view is missing; it is compared
	 * with R.string.no_track to decide whether the title may be overwritten, and saved as
	 * "StatusText".
	 */
	private String statusText;
	/**
	 * The running track-info fetch; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo and resetTrackInfoState when results
	 * arrive.
	 */
	private TrackInfoTask pendingTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Binding callback for AudioService: it adopts the service, reconciles the activity's playlist
	 * with the one the service already holds, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The binder carries a reference to the service rather than the service
					// itself; get() can return null, which is why later uses check audioService.
					audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
					serviceBound = true;

					refreshPlaybackUi();

					// If the service is paused on this playlist, the current-time view starts
					// blinking to show the paused state.
					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}

					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						// A service with no playlist, or an empty one, is given the activity's
						// list with auto-start off, so binding alone does not begin playback.
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
						} else {
							// When the service already holds the same playlist, the activity
							// adopts the service's instance so current index and player state come
							// from the service, and the adapter is pointed at it.
							boolean changed = playlist.isSameAs(servicePlaylist);
							if (changed) {
								playlist = servicePlaylist;
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
								}
							}
						}

						// An explicit track from the intent wins over pendingAutoPlay; both are
						// cleared after the play so a later reconnect does not replay.
						if (autoPlayTrack >= 0) {
							playTrackAt(autoPlayTrack);
							autoPlayTrack = -1;
							pendingAutoPlay = false;
						} else if (pendingAutoPlay) {
							playTrackAt(0);
							pendingAutoPlay = false;
						}
					}

                    // Indicators are redrawn from saved preferences after the playlist exchange
                    // above.
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
				}
				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					serviceBound = false;
				}
			};

	/**
	 * Binding callback for AudioCacheService; once connected it selects and loads the cache data
	 * files and starts a fresh cache reconciliation.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheBound = true;

					// Selects "audio_cache.dat" and then asks for "Audio324485_cache.dat" to be
					// loaded, before the reconciliation below reads cache items.
					cacheService.selectFile("audio_cache.dat");
					cacheService.requestLoad("Audio324485_cache.dat");

					// CacheSyncTask does nothing while cacheService is null, so a sync started
					// earlier is cancelled and rerun now that the service is available.
					if (cacheTask != null) {
						cacheTask.cancel(true);
					}
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Audio324485.this;
					cacheTask.execute();
				}
				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					// Only the flag and the updater reference are cleared; cacheService keeps its
					// last reference.
					cacheBound = false;
					cacheUpdaterRef = null;
				}
			};

	/**
	 * Each tick toggles the current-time view, not the title view: with titleVisible false the
	 * view goes invisible and the flag becomes true, and the next tick makes it visible again.
	 * Started when playback pauses, stopped by stopTitleBlink.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once per second while playing and mirrors its position into the seek bar
	 * and the current-time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getPosition();
			// A position of -1 means the service reports none; the text then shows "0:00".
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// Re-posts itself only while the service is playing, so pausing or stopping ends
				// the loop; refreshPlaybackUi starts it again.
				seekBar.postDelayed(this, 1000);
			}
		}
	};
	/**
	 * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and reapplied
	 * by onPrepareDialog(2) after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These strings fill the sections of track-info dialog 2; they are saved and restored with the
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
	 * onCreate uses it to request the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 is fetching; it is parcelled as "GettingTrackInfo" so a recreated
	 * activity knows a fetch was running, and onPrepareDialog(3) reads it to choose the fetch
	 * method.
	 */
	AudioItem pendingItem;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; used to fill the sections and to read
	 * its scroll position on save.
	 */
	private View trackInfoView;
	/**
	 * URL whose HTML info lookup last failed with code -1 or -3; hasNewErrorHtml returns false for
	 * it, so that URL shows empty metadata without a new lookup. volatile makes a write from any
	 * thread visible to the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Looks up the title view lazily because onStop and playTrackAt drop the cached reference;
	 * statusText is updated even when the view cannot be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle; nothing is shown while the layout lacks time_total.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Builds the now-playing line for a track. Example: title "Song", artist "A", no album, year
	 * "2001" gives "Song (A, 2001)"; a remote item then gets a space and its uri appended. With no
	 * title the uri alone is used, without extras.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String titleWithExtras = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Parentheses are added only when at least one extra exists, and commas join only
				// the extras actually present.
				if (hasArtist || hasAlbum || hasYear) {
					titleWithExtras = title + " (";
					if (hasArtist) {
						titleWithExtras += artist;
						if (hasAlbum) {
							titleWithExtras += ", " + album;
						}
						if (hasYear) {
							titleWithExtras += ", " + year;
						}
					} else if (hasAlbum) {
						titleWithExtras += album;
						if (hasYear) {
							titleWithExtras += ", " + year;
						}
					} else if (hasYear) {
						titleWithExtras += year;
					}
					titleWithExtras += ")";
				} else {
					titleWithExtras = title;
				}
				// Remote tracks also carry their address, so shared text points at the stream.
				if (audioItem.isRemote()) {
					if (titleWithExtras.length() > 0) {
						titleWithExtras += " ";
					}
					titleWithExtras += audioItem.uri;
				}
			} else {
				// Missing title: fall back to the uri, or leave the text empty when the uri is
				// empty too.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					titleWithExtras = audioItem.uri;
				}
			}
		}

		// An empty argument gives an empty result, so callers fall back to the app name.
		return titleWithExtras.length() > 0 ? getString(R.string.listening_to, titleWithExtras) : "";
	}

	/**
	 * Broadcast receiver for player broadcasts from the AudioService.
	 * This class handles updates to the UI such as changing the button states or track info.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the broadcast action: state changes adjust buttons, seek bar and title,
		 * position changes move the seek bar, text changes replace the title, and errors show
		 * their message.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isServicePlayingPlaylist()) {
				// Ignore broadcasts from the service if we're not playing one of our playlists.
				return;
			}

			if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
				intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

				// The state extra must be the name of a PlaybackState constant; Enum.valueOf
				// throws for anything else, including null.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing: the new track's text is shown, the pause button appears, and the
					// seek bar and time restart from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused: the play button returns and the current time blinks until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					// Stopped: the seek bar may have been dropped by onStop, so it is looked up
					// again before resetting; a real track title is cleared, while the "no track"
					// text stays.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn on every state change so the adapter can show the new state of
				// the playing track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
				// The playback position has changed; update the UI to reflect the current position.
				if (seekBar != null) {
					// A missing extra reads as position 0.
					int position = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the "no track" string; while the service is
				// stopped, non-empty text is replaced by an empty title unless the title already
				// shows "no track".
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
				// An error occurred; show the error message in place of the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playlist manager results: installs loaded or expanded playlists, falls back to
	 * expansion when nothing could be loaded, and ends the refresh animation when expansion
	 * finishes or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service is resynced only when it has no
				// playlist or holds the one this activity showed until now.
				boolean sync = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						sync = true;
					}
				}
				// The saved modes override whatever the loaded playlist carried, so the user's
				// last choice survives a reload.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				// The manager hands the result over through a static accessor rather than the
				// broadcast intent; null leaves the current playlist in place.
				Playlist newPlaylist = Audio324485_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track and state into the new list before the
					// view shows it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// A loaded playlist is written back through the manager, which also sets the
					// manager's static current playlist to it.
					savePlaylist();

					// sync can only be true when audioService was non-null above, so this call has
					// a service to act on.
					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was loaded, so the track list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as PLAYLIST_LOADED but without saving, since expandPlaylist
				// already asked the manager to save after expanding.
				boolean sync = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						sync = true;
					}
				}
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = Audio324485_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist came back, so the refresh animation ends after every
				// expansion broadcast.
				hideRefreshAnimation();
			} else if ("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Ignore this
			} else if ("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error changes the UI, by ending the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAnimation();
							break;
						case ERROR_SAVING:

							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache state with the files on storage and with the service's
	 * playback, in the background; the caller must set activity before execute, and onPostExecute
	 * refreshes the list only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio324485 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Reads activity fields from the background thread, so it sees whatever playlist and
			// services are set when it runs.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				// canWrite gates every file-existence check, so without it cached items count as
				// missing; allowDownloading gates requeueing of QUEUED items.
				boolean canWrite = NetworkState.isStorageReady();
				boolean allowDownloading = NetworkState.canDownload();

				if (activity.audioService != null) {
					// The service's current item only counts when the service plays this playlist;
					// otherwise an empty item is used so no row matches as current.
					boolean sync = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem newAudioItem = sync ? (activity.audioService.getCurrentItem()) : AudioItem.empty();

					int count1 = currentPlaylist.size();
					for (int i = 0; i < count1; i++) {
						// Cancellation is checked per item so a replaced task stops early.
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;

							boolean isNewAudioItem = audioItem.matches(newAudioItem);

							boolean exists = activity.cacheService.hasItem(url);
							if (exists) {
								// If we have an item for it in the cache, reconcile states
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// An item flagged cached whose file is gone, or cannot be checked,
								// is marked not downloaded.
								if (cacheItem.cached) {
									// If file is manually marked cached, ensure the file exists and if not, reset it
									boolean cacheAvailable = false;
									if (canWrite && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
										cacheAvailable = f.exists();
									}
									if (!cacheAvailable) {
										activity.cacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									boolean cacheAvailable = false;
									if (canWrite && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
										cacheAvailable = f.exists();
									}
									if (cacheAvailable) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items are requeued only when downloading is allowed and
								// the item is cacheable and not a live stream.
								if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED) {

									boolean isProgressive = audioItem.isCacheable();
									boolean isPodcast = audioItem.type.isLiveStream();

									if (isProgressive && !isPodcast) {
										activity.cacheService.queueDownload(url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Reset the state of items that are no longer the playing one
									if (!sync || !isNewAudioItem) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets its live state even without a cache
							// entry: STREAMING or PLAYING while playing, PAUSED while paused,
							// unchanged otherwise.
							if (sync && isNewAudioItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}

				} else {
					// Without a bound player only file reconciliation runs; the continue
					// statements skip the changed flag for items whose state was left alone.
					int count1 = currentPlaylist.size();
					for (int i = 0; i < count1; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = currentPlaylist.getItem(i);

						if (audioItem != null) {
							String url = audioItem.uri;
							boolean exists = activity.cacheService.hasItem(url);

							if (exists) {
								// If we have an item for it in the cache, reconcile states
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.cached) {
									// If file is manually marked cached, ensure the file exists and if not, reset it
									boolean cacheAvailable = false;
									if (canWrite && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
										cacheAvailable = f.exists();
									}
									if (cacheAvailable) {
										continue;
									}
									activity.cacheService.setDownloaded(url, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheAvailable = false;
									if (canWrite && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File f = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
										cacheAvailable = f.exists();
									}
									if (cacheAvailable) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								// only reached when the item's state was changed
								changed = true;
							}
						}
					}
				}
			}

			// Boxed result; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean status = (Boolean) result;

			// A cancelled task skips the refresh because a newer task has replaced it or the
			// activity is stopping.
			if (!isCancelled()) {
				if (status && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds the controls and list, restores saved UI state, then either waits on, loads, or
	 * builds the playlist; service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio324485_activity_title);
		
		// The controls layout is inflated into the stub; setInflatedId(-1) keeps the id given in
		// the layout file instead of overriding it.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(-1);
			View v = viewStub.inflate();
			if (v == null) {
				viewStub.setVisibility(View.GONE);
			}
		}


		// Each transport button routes its click to onClick; buttons missing from the layout are
		// skipped.
		playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its content, letting RecyclerView skip a full
		// relayout when items change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

		// Restores dialog, title and refresh state written by onSaveInstanceState; the keys must
		// match those written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The animation request is restored now but only started once onCreateOptionsMenu has
			// the refresh item.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// Get this activity's intent
		Intent intent = getIntent();
		if (intent != null) {
			// Consumed later, once both playlist and service exist.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// While the manager is still loading or expanding, no new request is sent and its
		// broadcast delivers the playlist; expandability is computed here only on a fresh start,
		// since a restored state already carries it.
		if (Audio324485_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio324485_track_types, R.array.Audio324485_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio324485_PlaylistManager.isExpanding(this)) {
				showRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio324485_track_types, R.array.Audio324485_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// A shown or pending track-info dialog asks for max age 0; otherwise 24 * 60 * 60
				// * 1000 = 86,400,000 ms.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			} else {
				// Non-expandable playlists are built directly from the resource arrays with the
				// saved shuffle and repeat modes and shown at once.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio324485/playlist_750107_698216_324485";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio324485_track_files, R.array.Audio324485_track_titles, R.array.Audio324485_track_descriptions, R.array.Audio324485_track_types);
				playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				// The class name serves as the playlist id; expandPlaylist uses the same value.
				playlistBuilder.playlistId = ((Object) this).getClass().getName();
				playlist = playlistBuilder.build();
                refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			// Rotation at creation time is stored in displayRotation.
			displayRotation = display.getRotation();
		}

		// -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	/**
	 * Asks the manager service to load Audio324485_playlist.json with maxAgeMs as the accepted
	 * age; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent expandIntent = new Intent("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.action.LOAD", null, this, Audio324485_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324485_playlist.json");
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(expandIntent);
	}

	/**
	 * Persists the scroll position and current track whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * The group id picks the action and the item id carries the playlist index of the track;
	 * handled paths return true, and breaks out of the switch also end at the final return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items without an id are passed to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);
			// Groups 1 to 3 share one flow: the WRITE_SETTINGS grant is checked first and only
			// then the storage permission, with the group id travelling through both as the
			// request code.
			case 1:
				// Ringtone
				if (ringtoneAllowed) {
					boolean canWrite = canWriteSettings();
					if (!canWrite) {
						requestWriteSettingsPermission(1, itemId);
					} else {
						requestRingtonePermission(1, itemId);
					}
				}
				return true;
			case 2:
				// Notification sound
				if (notificationSoundAllowed) {
					boolean canWrite = canWriteSettings();
					if (!canWrite) {
						requestWriteSettingsPermission(2, itemId);
					} else {
						requestRingtonePermission(2, itemId);
					}
				}
				return true;
			case 3:
				// Alarm sound
				if (alarmSoundAllowed) {
					boolean canWrite = canWriteSettings();
					if (!canWrite) {
						requestWriteSettingsPermission(3, itemId);
					} else {
						requestRingtonePermission(3, itemId);
					}
				}
				return true;
			case 4:
				// Share
				if (shareAllowed) {
					// Builds share text from the track's title, extras and address, falling back
					// to the app name when the item has nothing to show.
					String shareText = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;

			// Remembers the item and shows progress dialog 3; onPrepareDialog(3) then starts the
			// fetch that fills dialog 2.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Downloads the track with playback to follow: the PLAY intent for the service is
			// wrapped in a PendingIntent and handed to the cache service along with the download;
			// live streams and non-cacheable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean isProgressive = audioItem.isCacheable();
						boolean isPodcast = audioItem.type.isLiveStream();
						if (!isProgressive || isPodcast) {
							return true;
						}

						int fallbackRequestCode = RequestCodes.next();

						Playlist result = playlist;
						String title = audioItem.title;

						Intent onSuccessService = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY", null, this, AudioService.class);
						onSuccessService.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", itemId);
						onSuccessService.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
						if (result != null) {
							onSuccessService.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", result.id);
						}
						onSuccessService.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX", Audio324485_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							onSuccessService.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
						}
						Intent loadIntent = Audio324485_PlaylistManager.createLoadIntent(this, "Audio324485_playlist.json");
						// The service also receives a PendingIntent that reloads the playlist file
						// through the manager.
						onSuccessService.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent fallbackIntent = PendingIntent.getService(this, fallbackRequestCode, onSuccessService, 0);
						// When bound, the cache service is called directly; otherwise the same
						// download is requested through a started-service intent with autoplay on.
						if (fallbackIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, fallbackIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", fallbackIntent);
								startService(cacheIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;

			case 12:
				// Save
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						boolean isProgressive = audioItem.isCacheable();
						boolean isPodcast = audioItem.type.isLiveStream();
						// Only cacheable, non-live items can be saved; the download is queued
						// without autoplay, directly or through a started intent when the cache
						// service is unbound.
						if (isProgressive && !isPodcast) {
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
				}
				break;
			case 13:
				// Cancel
				if (playlist != null) {
					// Cancelling needs the bound cache service; otherwise the switch ends at the
					// final return true.
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
				}
				break;

			// Both groups play the chosen track.
			case 14:
            case 15:
                playTrackAt(itemId);

                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;


			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service is playing; auto-start is turned off before the action is sent.
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						if (isServicePlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (isServicePlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
					}
				}
				break;
			// Restart needs the player service: the current track seeks to 0 and its stored
			// progress resets, while any other track only has its stored progress reset through
			// the cache service.
			case 18:
				boolean didSomething = false;
				if (audioService != null) {
					if (playlist != null) {
						if (isServicePlayingPlaylist() && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.updateProgress(playlist.getUri(itemId), 0);
							}
							didSomething = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(itemId), 0);
							didSomething = true;
						}
						if (didSomething) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				break;
			// Deletes the cached copy, directly or through a started AudioCacheService intent when
			// unbound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						} else {
							Intent intent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Builds the long-press menu for one row; every entry's item id is the row index and its group
	 * id selects the action in onContextItemSelected.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
		// Invalid indexes get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				// The ringtone entry only appears on devices with a phone radio.
				boolean isPhone = isPhoneAvailable();
				if (isPhone) {
					menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationSoundAllowed) {
				menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only written while a fetch is running, so otherwise a restored activity reads
		// pendingItem as null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// The key "LastBad7Html" must match the key read in onCreate.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is omitted and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onUserLeaveHint() {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Next and previous go through the service when it plays this playlist; otherwise they only
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
            return;
        }
        if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        // Hands the playlist to the service and starts it at the playlist's current index, or 0
        // without a playlist; nothing happens before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                startService(intent);


				analyticsEventName();
				getActivityTitleForAnalytics();
			}
        	return;
		}
        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the playlist's
        // field.
        if (id == R.id.indicator_shuffle) {
			if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
        if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			return;
		}
    }

	/**
	 * One private preferences file holds both modes, separate from getPreferences, which stores
	 * the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * The stored name must match a RepeatMode constant or valueOf throws; with no stored value the
     * default OFF is returned, so the playlist and service fallbacks below only apply if getPrefs
     * returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			return playlist.repeatMode;
		} else if (audioService != null) {
			return audioService.getRepeatMode();
		}
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Same lookup for the shuffle mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode != null) {
			return mode;
		}
		if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		}
		return Playlist.ShuffleMode.SEQUENTIAL;
	}

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds both services
     * and unregisters all receivers.
     */
    @Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio324485_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}


		// Cached views are dropped so lookups after a restart find the current layout.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAnimation();
	}

	/**
	 * The static current playlist is set before the intent is started, so the manager saves this
	 * activity's list.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.action.SAVE", null, this, Audio324485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324485_playlist.json");
        Audio324485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	/**
	 * Menu actions; unhandled items, including the shuffle entries, go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Audio324485.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saves scroll and track before expansion rebuilds the list.
				savePlaybackState();
				expandPlaylist();

				
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				// Share text prefers the service's now-playing text, ignoring the "no track"
				// string, plus the remote address of its current item.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(audioItem);
				}
				// With nothing to describe, the app's name is shared.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

		}
		if (!handled) {
			boolean result = super.onOptionsItemSelected(item);
			if (result) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator, then commits the
	 * preference synchronously; a toast is shown only for non-empty text, so menu paths pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
	}

	/**
	 * Shuffles the local playlist, and reshuffles the service's playlist only when there is no
	 * local playlist or hasSameOrder reports a different order from it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only applies the active tint; other modes reset the
	 * icon and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS keeps the plain icon with the active
	 * tint, so OFF and ALL_TRACKS differ only by color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Share is either pinned to the action bar or removed; the refresh action is kept only when
	 * needRefreshAction, and an animation requested earlier starts now that refreshItem exists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				MenuItem shuffleModeItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}

			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				int repeatModeItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatModeItem = repeatSubmenu.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * For expandable playlists, a restart re-expands when the manager status is EXPANDED, or
	 * reloads with a one-day age limit when it is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio324485_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMs);
			}
		}
	}

	/**
	 * Binds the player with a START action unless a binding exists or is pending, binds the cache
	 * service, and registers each receiver only if its field is null.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev698216.app750107.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Stores whether binding was accepted; onServiceConnected may arrive later.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while that info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogType) {
		switch (dialogType) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog gettingInfoDialog = new ProgressDialog(this);
				gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingInfoDialog.setIndeterminate(true);
				gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling ends the fetch and removes the dialog, so the next track-info
						// request builds it anew.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio324485.this.removeDialog(3);
						}
					}
				});
				return gettingInfoDialog;
		}
		return super.onCreateDialog(dialogType);
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch suited to the
	 * item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section (heading, divider, text) is hidden when its value is empty and
					// shown with the value otherwise; the same pattern repeats for album, year,
					// stream details and description.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll is applied after the dialog's layout,
								// reapplying trackInfoScrollY.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case 3:
				AudioItem requestedItem = pendingItem;
				if (requestedItem != null) {
					// Live streams use the HTML lookup unless the address is the last one that
					// failed, in which case empty metadata is shown at once.
					if (requestedItem.type.isLiveStream()) {
						if (hasNewErrorHtml(requestedItem.uri)) {
							pendingItem = requestedItem;
							MetadataResultListener htmlInfoCallback = new MetadataResultListener(this, requestedItem);
							HtmlTrackInfoTask task = new HtmlTrackInfoTask(htmlInfoCallback);
							pendingTask = task;
							task.execute(requestedItem.uri);
						} else {
							TrackMetadata parsedMetadata = TrackMetadata.empty();
							showTrackInfo(requestedItem, parsedMetadata);
						}
					} else {
						pendingItem = requestedItem;
						TrackInfoLoadedCallback metadataCallback = new TrackInfoLoadedCallback(this, requestedItem);
						if (requestedItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(metadataCallback);
							pendingTask = task;
							try {
								String audioFile = requestedItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets are opened by path, prefixed with the playlist folder
								// when set. Example: folder "music" and uri "a.mp3" give
								// "music/a.mp3".
								String fileName = folder != null && !"".equals(folder) ? folder + '/' + audioFile : audioFile;

								AssetFileDescriptor fileDesc = getAssets().openFd(fileName);
								task.execute(fileDesc);
							} catch (IOException e) {
								e.printStackTrace();

								pendingTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new TrackInfoFallbackRunnable(this, requestedItem));
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(metadataCallback);
							pendingTask = task;
							task.execute(requestedItem.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	/**
	 * Receives the toolbar's background and accent colors; a background of -1 leaves the controls'
	 * background alone, and the accent color becomes the control tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	/**
	 * -1 asks for the toolbar theme's text color, which leaves primaryColor unchanged when no
	 * toolbar theme is set; then every transport view is tinted, with the indicators using the
	 * secondary color.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context popupContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				primaryColor = ThemeUtils.getTextColor(popupContext);
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context popupContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			secondaryColor = ThemeUtils.getSecondaryColor(popupContext, primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * Cancels any track-info fetch and stops the blinker before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		titleBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onTrackClick(int itemId) {
		// Negative indexes from the adapter are ignored.
		if (itemId < 0) return;

		playTrackAt(itemId);

		
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index and starts playback at that index through the service;
	 * nothing plays while the service reference is null or the adapter has no item there.
	 */
	private void playTrackAt(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(itemId) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				int selectedIndex = itemId;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", selectedIndex);
				startService(intent);

				// Forces setTrackTitle to look up the view again.
				trackTitleView = null;

				// If not bound yet, the same intent binds the service so the UI can follow
				// playback.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Starts a fresh expansion: the manager receives a playlist built only with name, modes and
	 * id, plus the resource ids of the four track arrays, and saves the result to
	 * Audio324485_playlist.json.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324485_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio324485/playlist_750107_698216_324485";
		playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.playlistId = getClass().getName();
		Audio324485_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324485_track_files);
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324485_track_titles);
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324485_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324485_track_types);
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324485_playlist.json");
		expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The animation ends when PLAYLIST_EXPANDED or an expansion error arrives.
		showRefreshAnimation();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 returns from the system write-settings screen; if the grant now exists, the
		// stored request continues with the storage permission, otherwise it is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// We had a pending request
					if (pendingRequestCode != -1 && pendingPermissionType != -1) {
						requestRingtonePermission(pendingRequestCode, pendingPermissionType);
					}
				} else {
					// Permission was not granted, so clear out the pending request
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 map to ringtone, notification and alarm; on a grant,
		// pendingPermissionType supplies the track index.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Pass any others down to super
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Always clear it out so that we know we're done (whether granted or failed)
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Records the pending request, then explains the need; OK opens the system write-settings
	 * screen for this package with request 50, and any other choice or a cancel clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int value) {
		pendingRequestCode = requestCode;
		pendingPermissionType = value;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request the permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Did not get permission
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Did not get permission
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Always granted before API 23
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * Without storage permission, asks for it, first with an explanation when the system suggests
	 * one, and the answer arrives in onRequestPermissionsResult; with the permission already
	 * granted, sets the sound at once and clears the pending request.
	 */
	private void requestRingtonePermission(int requestCode, int value) {
		pendingRequestCode = requestCode;
		pendingPermissionType = value;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; the permission
				// is requested once the user confirms.
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								ActivityCompat.requestPermissions(Audio324485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Did not get permission
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// We've already been granted -- just do it and be done with it
			switch (requestCode) {
				case 1:
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Any device reporting a phone type other than none, or lacking a TelephonyManager, counts as
	 * a phone.
	 */
	private boolean isPhoneAvailable() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Used for user messages; any type other than the three sound types throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Checks mounted external storage, a playlist, a valid index, a non-live item and, for
	 * ringtones, a phone, each failure ending with a toast; only then does SetRingtoneService
	 * receive the item, folder and type.
	 */
	private void setRingtone(int itemId, int ringtoneType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			// Don't allow setting ring tone if no phone exists
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}


		Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		serviceIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", audioItem);
		serviceIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		serviceIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(serviceIntent);
	}

	/**
	 * Points the adapter at the current playlist, creating it on first use, restarts cache
	 * reconciliation, scrolls to the saved position, and runs a pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			playlistAdapter.setPlaylist(playlist);
		} else {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324485);

			recyclerView.setAdapter(playlistAdapter);
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isSyncedWithService = playlist.isSameAs(audioService.getPlaylist());
					// Auto-play only takes over when the service is stopped, or paused on a
					// different playlist; either way the request is consumed.
					if (audioService.isStopped() || (audioService.isPaused() && !isSyncedWithService)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					boolean isSyncedWithService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSyncedWithService)) {
						playTrackAt(0);
					}
					pendingAutoPlay = false;
				}
			}
		}

	}

	/**
	 * Stores the first fully visible row, 0 when none, plus the playlist's player state and
	 * current track in the activity's preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's list differs from the one shown so far, the new list is only
				// handed over if it is the same playlist as the service's; otherwise the service
				// keeps its own.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it still points at its current
					// item; otherwise the item is looked up in the new list, first as an object
					// and then by uri, so an item at index 4 of the old list found at 2 in the new
					// list gives index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * True only when both exist and the service holds the same playlist as this activity.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void updatePlayPauseButtons(boolean enabled) {
		// The pause button shows only when enabled is true and the service plays this playlist;
		// the play button shows in every other case.
		boolean complexAccess = enabled && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (complexAccess) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (complexAccess) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Re-reads the seek bar, then either mirrors the service's track into seek bar, times and
	 * title and installs the seek listener, or resets everything to "no track" when the service
	 * does not play this playlist.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isServicePlayingPlaylist()) {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only while no real title is shown yet.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String trackTime;
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					trackTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					trackTime = "0:00";
				}
				setCurrentTime(trackTime);

				int max = audioService.getDuration();
				// A duration of -1 shows as "0:00".
				trackTime = max == -1 ? "0:00" : TimeFormatter.format(max);
				setTotalTime(trackTime);
				if (audioService.isPlaying()) {
					// Starts the one-second poll; progressUpdater keeps itself going while
					// playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// While dragging
					if (fromUser && audioService != null) {
						// Only user drags seek, and only on this playlist's playback; the time
						// text follows the thumb either way.
						if (isServicePlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Needs the time view: the blinker is stopped and the view made visible only once it has been
	 * looked up.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False for a null address or the last failed one, so only other addresses trigger the HTML
	 * lookup.
	 */
	private boolean hasNewErrorHtml(String newAddress) {
		return newAddress != null && !newAddress.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves both buttons, so it must switch on the button id it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Builds and shows dialog 2 for a live stream; the work is posted to the handler so a fetch
	 * callback can call this method.
	 */
	private void showTrackInfo(AudioItem itemObserver, TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		final TrackMetadata itemToPoll = metadata;
		final AudioItem finalItemObserver = itemObserver;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String trackInfoText = "";

					// Identity comparison: only the exact object returned by TrackMetadata.empty()
					// counts as no metadata.
					if (itemToPoll != null && itemToPoll != TrackMetadata.empty()) {
						String lineFeed = System.getProperty("line.separator");

						// Example: item title "Radio" and song "Tune" give "Radio", two line
						// breaks, then "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = (itemToPoll.getSongTitle().length() > 0 ? (finalItemObserver.title + lineFeed + lineFeed + itemToPoll.getSongTitle()) : (finalItemObserver.title));

						// A non-zero status reads as online; listener counts and bitrate follow
						// one per line, and all of it fills the shoutcast section.
						trackInfoText = getString(itemToPoll.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoText += lineFeed;
						String text = getString(R.string.metadata_current_listeners, itemToPoll.currentListeners, itemToPoll.uniqueListeners);
						trackInfoText += text;
						trackInfoText += lineFeed;
						text = getString(R.string.metadata_peak_listeners, itemToPoll.peakListeners);
						trackInfoText += text;
						trackInfoText += lineFeed;
						text = getString(R.string.metadata_max_listeners, itemToPoll.maxListeners);
						trackInfoText += text;
						trackInfoText += lineFeed;
						text = getString(R.string.metadata_bitrate, itemToPoll.bitrate);
						trackInfoText += text;
					} else {
						trackInfoTitle = finalItemObserver.title;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = trackInfoText;
					trackInfoDescription = finalItemObserver.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
                    hasNewErrorHtml(finalItemObserver.uri);
				}
			});
		}
	}

	/**
	 * Uses the menu item's action view as the animation; with no item yet, sets refreshAnimating
	 * so onCreateOptionsMenu starts it later.
	 */
	private void showRefreshAnimation() {
		refreshAnimating = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Collapses the action view if present and clears any deferred request.
	 */
	private void hideRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Ends the track info fetch: the task and its item are dropped, so a later
	 * onSaveInstanceState does not save a finished fetch.
	 */
	void resetTrackInfoState() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * New track info opens scrolled to the top; onPrepareDialog(2) fills the views.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Receives the HTML lookup's result or error for one item and forwards results to
	 * showTrackInfo.
	 */
	final class MetadataResultListener implements HtmlTrackInfoTask.DownloadListener {
		final Audio324485 activity;
		final AudioItem item;

		MetadataResultListener(Audio324485 activity2, AudioItem item2) {
			activity = activity2;
			item = item2;
		}

		@Override
		public final void onResult(TrackMetadata trackData) {
			activity.showTrackInfo(item, trackData);
		}

		@Override
		public final void onError(String url, int errorCode) {
			// Codes -1 and -3 record the URL so later requests for it skip the lookup; -2 and
			// other codes are ignored.
			switch (errorCode) {
				case -3:
				case -1:
					activity.lastBadHtml = url;
					return;
				case -2:
				default:
					return;
			}
		}
	}

	/**
	 * Receives metadata for asset or remote tracks and shows dialog 2; null info leaves artist,
	 * album and year empty.
	 */
	final class TrackInfoLoadedCallback implements TrackInfoListener {
		final Audio324485 activity;
		final AudioItem item;

		TrackInfoLoadedCallback(Audio324485 activity2, AudioItem item2) {
			activity = activity2;
			item = item2;
		}

		@Override
		public final void onTrackInfo(TrackInfo track_info) {
			// The progress dialog goes first, then the fetch state is cleared so a later save no
			// longer records the finished fetch.
			activity.removeDialog(3);
			activity.resetTrackInfoState();
			activity.trackInfoTitle = item.title;
			if (track_info != null) {
				activity.trackInfoArtist = track_info.artist;
				activity.trackInfoAlbum = track_info.album;
				activity.trackInfoYear = track_info.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.stopTitleBlink();
			activity.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 with just the item's title and description when the asset could not be
	 * opened.
	 */
	final class TrackInfoFallbackRunnable implements Runnable {
		final Audio324485 activity;
		final AudioItem item;

		TrackInfoFallbackRunnable(Audio324485 activity2, AudioItem item2) {
			activity = activity2;
			item = item2;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.resetTrackInfoState();
			activity.stopTitleBlink();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and reports the failure; duration 1 is Toast.LENGTH_LONG.
	 */
	final class TrackInfoErrorRunnable implements Runnable {
		final Audio324485 activity;

		TrackInfoErrorRunnable(Audio324485 activity2) {
			activity = activity2;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
		}
	}
}
