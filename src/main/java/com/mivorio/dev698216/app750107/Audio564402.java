/*
 * Lists the tracks of one playlist, drives playback through a bound AudioService, and lets the
 * user cache tracks, set them as ringtone, notification or alarm sound, share them and view track
 * info. onCreate either builds the playlist straight from resource arrays or, when
 * Playlist.isExpandable says so, asks Audio564402_PlaylistManager to load it from a JSON file, and
 * PlaylistManagerReceiver installs the result. onStart binds AudioService and AudioCacheService
 * and registers three local broadcast receivers, and onStop unbinds and unregisters them, so those
 * bindings and registrations live between the two calls. The shared fields playlist, audioService
 * and audioCacheService may each be null at any moment, so most methods test them first. Shuffle
 * and repeat choices are kept in a named preferences file and pushed to both this screen's
 * playlist and the service's.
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

import java.io.File;
import java.io.IOException;

public class Audio564402 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * A single checker shared by every instance of the screen; isParentReachable hands it this
	 * activity and the key "material".
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	/**
	 * The track list; refreshList attaches a PlaylistAdapter to it, and the other handlers redraw
	 * the rows through that adapter.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Reports the first fully visible row, which savePlaybackState writes as listIndex and
	 * refreshList scrolls back to.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Obtained in onCreate; the receivers below are registered on it in onStart and removed in
	 * onStop, so service and manager broadcasts reach the screen only while it is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart registers
	 * only when the field is null, and onStop unregisters and nulls it, which keeps registration
	 * to one per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Found in onCreateOptionsMenu only when the refresh action is kept; while it is null,
	 * startRefreshProgress records the request in refreshProgressStart for the menu to replay.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Assigned by playerConnection once binding completes and cleared in onDestroy; it is null
	 * before the first connection, so callers test it before use.
	 */
	private AudioService audioService;
	/**
	 * Assigned by cacheConnection; when it is null, the download, queue and delete actions fall
	 * back to starting AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * cacheBound holds the result of bindService, serviceBound turns true in onServiceConnected,
	 * and bindRequested covers the gap between the bind call and the connection, so onStart does
	 * not bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean cacheBound;
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Rotation of the default display when onCreate ran; -1 if no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * The list shown on screen; playerConnection may swap it for the service's own instance when
	 * isSameAs says both describe the same playlist, after which screen and service share one
	 * object.
	 */
	private Playlist playlist;
	/**
	 * -1 means not read yet; onCreate fills it from AppColors, and it is passed to getAppName when
	 * share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Text of the track info dialog (id 2), filled by showTrackInfo, read by onPrepareDialog and
	 * saved in onSaveInstanceState so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent; whichever of refreshList
	 * and playerConnection first has both a playlist and the service consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item,
	 * playlistExpandable marks a playlist that comes through Audio564402_PlaylistManager, and
	 * refreshProgressStart remembers a progress start asked for before the menu existed; all three
	 * are saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean refreshProgressStart;
	/**
	 * While a sound change waits for a permission, pendingPermissionRequest holds the context-menu
	 * group 1, 2 or 3 (ringtone, notification, alarm) and pendingPermissionType holds the track
	 * position; both return to -1 once the request is settled or refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	/**
	 * When true, refreshList and playerConnection start track 0 the way they would start
	 * autoPlayTrack; onCreate resets it to false.
	 */
	private boolean reloadPending;
	/**
	 * At most one sync runs at a time: refreshList and cacheConnection cancel the old task before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheConnectionTask trackInfoLoader;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Live-stream URL for which isNewBadHtml returns false, so onPrepareDialog shows empty
	 * metadata for it instead of starting an HTML lookup; saved under LastBad7Html. The volatile
	 * modifier makes a write from any thread visible to readers on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTrackTitle; updatePlayerUi and the receiver compare it with the
	 * no_track string to decide whether a real title is already on screen.
	 */
	private String statusText;
	/**
	 * The track whose info is being fetched for progress dialog 3; parcelled into the saved state
	 * so the lookup restarts after recreation, and cleared when the lookup finishes or is
	 * cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * True while dialog 2 is meant to be up; its OK button and cancel listener clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Layout inflated in onCreateDialog(2); onPrepareDialog and onSaveInstanceState look up its
	 * child views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved while it shows and reapplied after layout in
	 * onPrepareDialog; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * One Toast reused by showToast, so each mode change puts its message on the same toast
	 * object.
	 */
	private Toast toast = null;

	/**
	 * Switches for the context-menu entries and the share action; the menu entries are checked
	 * both when the menu is built and when an item is selected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the looper of that thread, which for an activity is the main thread; lookup results reach
	 * the UI through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * primaryColor tints the play controls, the texts and an active indicator, secondaryColor an
	 * inactive indicator; applyToolbarTheme replaces these start values unless it is called with
	 * -1 and the theme has no toolbar_theme attribute.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Settings.System.canWrite exists from API 23, where writing system settings needs a separate
	 * user grant; older releases grant it with the install, so true is returned there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A null TelephonyManager counts as telephony present; only a device reporting
	 * PHONE_TYPE_NONE, such as one without a phone radio, gets false, which hides the ringtone
	 * entry and refuses ringtone changes.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu is not built yet, the
	 * request is kept in refreshProgressStart and onCreateOptionsMenu calls this again once
	 * refreshMenuItem exists.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressStart = false;
		} else {
			refreshProgressStart = true;
		}
	}

	/**
	 * Clearing the flag even without a menu item keeps onCreateOptionsMenu from restarting
	 * progress after the work has finished.
	 */
	void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressStart = false;
	}

	/**
	 * Writes to the activity's own preferences, not the named file from getPrefs.
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, for example
	 * with an empty list, and that is stored as 0. commit writes synchronously, so the values are
	 * on disk before the caller continues.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
	 * per-activity file used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Because getString supplies OFF's name as default, the stored value or OFF is returned
	 * whenever the preferences exist; the playlist, then the service, then OFF are consulted only
	 * when getPrefs yields null. valueOf throws IllegalArgumentException if the stored string
	 * names no mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode with SEQUENTIAL as default: a stored PLAYLIST_MODE wins, the
	 * fallbacks apply only without preferences, and an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Returns false for a null URL and for the URL held in lastBadHtml, true for any other. With
	 * lastBadHtml equal to U, isNewBadHtml(U) is false, so onPrepareDialog skips the HTML download
	 * for U.
	 */
	private boolean isNewBadHtml(String url) {
		if (url != null && url.equals(lastBadHtml)) {
			return false;
		}
		return url != null;
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path
	 * getCachedPath builds from it; CacheSyncTask uses this to test cache records against the
	 * disk.
	 */
	private boolean isCacheFileValid(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * statusText is updated even when the view is missing, and the view is looked up again on
	 * demand because onStop and playTrackAt set titleView to null.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looked up lazily like the title view; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate reads back. The scroll offset is refreshed from
	 * the live ScrollView only while the info dialog shows; otherwise TrackInfoScrollY is not
	 * written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressStart);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, saved state
	 * is restored before the playlist source is chosen, and the playlist is then built from
	 * resources or requested from Audio564402_PlaylistManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These locals decide the playlist age limit below; the first one shadows the field of the
		// same name.
		boolean showingTrackInfo = false;
		boolean gettingTrackInfo = false;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio564402_activity_title);

		// The buttons found below live inside music_controls, so they exist only after this
		// inflation; NO_ID keeps the id that the inflated layout gives its root. If inflate
		// returns null, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Every control routes its clicks to onClick, which tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
		// size, letting it skip a full relayout on item updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		// Restores from the same keys onSaveInstanceState wrote; a restored status text is put
		// back on the title at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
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
			refreshProgressStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, meaning no track is started automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		reloadPending = false;
		// Skipped while the manager is already loading, as after recreation in the middle of a
		// load; the result then arrives through PlaylistManagerReceiver.
		if (!Audio564402_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio564402_track_types, R.array.Audio564402_track_files);
			// An expandable playlist is read from Audio564402_playlist.json. The age limit is 0
			// when the info dialog was showing or being filled before recreation, otherwise
			// 86400000 ms, which is 24 hours.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the stored modes and this class name as its id, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio564402/playlist_750107_698216_564402";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio564402_track_files,
						R.array.Audio564402_track_titles, R.array.Audio564402_track_descriptions,
						R.array.Audio564402_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// A fresh start recomputes the flags; a recreated screen already restored them above.
			// Progress is shown again if the manager is still expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio564402_track_types, R.array.Audio564402_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio564402_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdManager.load();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind carries the START action and player type 0; bindRequested stays true until
		// onStop, so a second onStart before the connection does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev698216.app750107.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind leaves it false and onStop
			// does not try to unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Player broadcasts; AudioServiceReceiver acts on them only while the service plays this
		// playlist.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Result broadcasts from SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Results of the LOAD, EXPAND and SAVE requests sent to Audio564402_PlaylistManager.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the service connects, this shows the no-track state; playerConnection calls it
		// again once bound.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved only for an expandable playlist and only when the manager is neither saving nor
		// expanding, so this save does not overlap a running one.
		if (playlistExpandable && !Audio564402_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was made, connected or not, and resets both flags so the next
		// onStart binds afresh.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes the next setTrackTitle and updatePlayerUi look them up
		// again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the list scroll, the player state and the current index each time the screen
		// pauses.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from the background, an expandable playlist reacts to the manager's last
		// status: EXPANDED triggers a new expansion, SAVED reloads the file with a one-day age
		// limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio564402_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending metadata lookup before the screen goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
		// -1 means no swatch color; otherwise the toolbar color is stored and painted on the
		// controls bar before all controls are retinted.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(titleTextColor);
	}

	/**
	 * With -1 the primary color comes from the toolbar theme's text color; any other value is used
	 * as is. secondaryColor is derived from it through the theme, and the shuffle and repeat
	 * indicators take secondaryColor while the other controls take primaryColor, so both
	 * indicators start in the inactive tint.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in secondaryColor, SHUFFLE keeps the current drawable in
	 * primaryColor, and any other mode takes the inactive look and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
				case SHUFFLE: {
					color = primaryColor;
					break;
				}
				default: {
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
	 * ALL_TRACKS the repeat icon in primaryColor; other modes get the inactive look and return
	 * early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators follow the stored choice rather than
	 * the playlist's fields.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * A playlist carrying only name, modes and id is published to the manager through
	 * setLoadedPlaylist before the EXPAND service starts with the four resource ids and the JSON
	 * file name. SAVE_AFTER_EXPANDING asks for the result to be written too. The answer comes back
	 * as PLAYLIST_EXPANDED or ERROR, whose handlers stop the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio564402_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio564402/playlist_750107_698216_564402";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio564402_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564402_track_files);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564402_track_titles);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564402_track_descriptions);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564402_track_types);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564402_playlist.json");
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Asks the manager to read the JSON file, passing the age limit in milliseconds;
	 * PLAYLIST_LOADED installs the result and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.action.LOAD", null,
				this, Audio564402_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564402_playlist.json");
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName;
		switch (soundType) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return typeName;
	}

	/**
	 * Gate used by the receiver, the seek bar and prev/next: true only when both objects exist and
	 * the service's playlist isSameAs this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Codes 1, 2 and 3 are the ones setSoundWithPermission passes, one per sound type, and
	 * pendingPermissionType supplies the track position. A denied or empty result does nothing,
	 * and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.load();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio564402_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action as group id and the track position as item id, and
	 * onContextItemSelected reads them back the same way. The info entry appears only when the
	 * item exists, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts its play action at the list's
				// current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// If the service plays this list, it moves the track; otherwise only the list's own
			// current index changes and the rows are redrawn, with no playback started.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each change with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * The item id carries the track position and the group id the action. A case that breaks out
	 * still reaches the final return true, so only -1 and unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem trackItem;
		switch (item.getGroupId()) {
			// The sound entries first need the system write-settings grant, then storage
			// permission; requestWriteSettingsPermission resumes through onActivityResult.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;
			}
			case 3: {
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;
			}
			// Shares the text from describeTrack, or the listening_to string with the app name
			// when that is empty; toasts report a missing playlist or item.
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String infoText = describeTrack(track);
							if (infoText.length() == 0) {
								infoText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, infoText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			// Stores the track and shows progress dialog 3, whose onPrepareDialog starts the
			// lookup.
			case 6: {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				return true;
			}
			// Download and play: only cacheable, non-live tracks qualify. A PendingIntent that
			// plays this position in AudioService, carrying the playlist id, the manager prefix,
			// the title and a further PendingIntent that reloads the JSON playlist, is given to
			// the cache service as the download's autoplay action.
			case 11: {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) {
						break;
					}
					// Separate request codes from RequestCodes.next keep the two PendingIntents
					// from matching each other or earlier ones, since extras do not count when
					// PendingIntents are compared.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = trackItem.title;
					Intent playIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX", Audio564402_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
					}
					Intent intent = Audio564402_PlaylistManager.createLoadIntent(this, "Audio564402_playlist.json");
					playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
						RequestCodes.next(), intent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent != null) {
						// The bound service is called directly; when unbound, a DOWNLOAD intent
						// with AUTOPLAY true carries the same PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				break;
			}
			// Queues a cacheable, non-live track for download without autoplay.
			case 12: {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem == null || !trackItem.isCacheable() || trackItem.type.isLiveStream()) {
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.queueDownload(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", trackItem.uri);
						cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
					return true;
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the case falls to the final
			// return true.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			}
			case 18: { // Clear and pause
				// For the track the service currently holds on this playlist, autostart is turned
				// off and playback rewinds to 0; for any other track only its stored progress is
				// reset. The rows are redrawn when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Both ids start the track, as a tap on the row does.
			case 14: // Play
			case 15: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Pause and Stop act only on the track the service holds for this playlist; for
			// another track they fall to the final return true.
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}
			// Deletes the cached file, directly or through a DELETE intent when the cache service
			// is unbound.
			case 19: {
				if (playlist != null) {
					trackItem = playlist.getItem(position);
					if (trackItem == null) {
						return true;
					}
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(trackItem.uri);
					} else {
						Intent cacheIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", trackItem.uri);
						startService(cacheIntent);
					}
					return true;
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * 50 is the code requestWriteSettingsPermission uses for the system settings screen. The
	 * result code is not read: the grant is checked directly, the pending sound change resumes if
	 * allowed, and it is dropped otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					setSoundWithPermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Remembers the request and position, then asks the user; OK opens the system write-settings
	 * screen for this package with code 50, while Cancel, another button or dismissing the dialog
	 * clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = position;

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
	}

	/**
	 * Without storage permission the request goes to the system, after a rationale dialog when one
	 * should be shown, and continues in onRequestPermissionsResult with the same code. With
	 * permission the sound is set at once and the pending pair cleared. Example: group 2 on
	 * position 5 with permission granted calls setRingtoneFromTrack(5, TYPE_NOTIFICATION).
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored code because the dialog answers after this
								// method has returned.
								ActivityCompat.requestPermissions(Audio564402.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		switch (requestCode) {
			case 1: {
				setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * telephony for ringtones. Only then is SetRingtoneService started with the item, the playlist
	 * folder and the sound type; its results arrive as broadcasts for SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int position, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem track = null;
			if (playlist.isValidIndex(position)) {
				track = playlist.getItem(position);
			}
			if (track != null) {
				if (track.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneServiceIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", track);
					setRingtoneServiceIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneServiceIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(setRingtoneServiceIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote tracks
	 * get their URL appended, and an untitled track uses its URL alone. The result is wrapped in
	 * the listening_to string, or empty when there is no text.
	 */
	private String describeTrack(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (title != null && title.length() > 0) {
				trackTitle = title;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += artist;
						if (hasAlbum) {
							trackTitle += ", " + album;
						}
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasAlbum) {
						trackTitle += album;
						if (hasYear) {
							trackTitle += ", " + year;
						}
					} else if (hasYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				// An untitled track falls back to its URI, or to an empty result when that is
				// empty too.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		// An empty result lets callers substitute the app-name text.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed by id: 2 shows track info and 3 is the spinner shown while the info
		// is fetched.
		switch (id) {
			case 2: { // Show track info
				// Inflated without a parent because the AlertDialog supplies the container; the
				// reference is kept for onPrepareDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			case 3: { // Get track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so a later showDialog(3)
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Runs before each showing of a managed dialog, so dialog 2 gets the current field values and
	 * dialog 3 starts a new lookup each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: { // Show track info
				// Each optional section (artist, album, year, listener data, description) shows
				// its heading, divider and text only when its field is non-empty; the title alone
				// falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout has measured the
							// description; before that the view could not scroll that far.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: { // Get track info
				// Live streams use an HTML lookup unless their URL is the one held in lastBadHtml,
				// which gets empty metadata at once. Other tracks read their tags from the asset
				// or from the remote URI.
				if (pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;
					if (trackItem.type.isLiveStream()) {
						if (isNewBadHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							HtmlTrackInfoTask.DownloadListener callback = new Audio564402$16(this, trackItem);
							HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{trackItem.uri});
						} else {
							TrackMetadata metadata = TrackMetadata.empty();
							showTrackInfo(trackItem, metadata);
						}
					} else {
						pendingTrackItem = trackItem;
						TrackInfoListener callback = new Audio564402$17(this, trackItem);
						if (trackItem.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(callback);
							infoTask = task;
							try {
								String filename = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Assets in a playlist folder are opened under that folder: folder
								// sounds and uri a.mp3 open sounds/a.mp3.
								if (folder != null && !"".equals(folder)) {
									filename = folder + '/' + filename;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							} catch (IOException ioException) {
								ioException.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio564402$18(this, trackItem));
								}
							}
						} else {
							RemoteMetadataTask task = new RemoteMetadataTask(callback);
							infoTask = task;
							task.execute(new String[]{trackItem.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Audio564402$19(this));
				}
				break;
			}
		}
	}

	/**
	 * Attaches or updates the adapter, restarts the cache sync, restores the saved scroll row,
	 * then consumes autoPlayTrack or reloadPending.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		boolean isSame = false;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564402));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Playback starts only if the service is stopped, or paused on a different playlist;
			// the request is cleared either way. Example: autoPlayTrack 3 while paused on this
			// same playlist leaves the paused track alone and sets autoPlayTrack to -1.
			if (autoPlayTrack >= 0) {
				isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				reloadPending = false;
				return;
			} else if (reloadPending) {
				isSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
				reloadPending = false;
				return;
			}
		}
	}

	/**
	 * The current index is set before the item is read through the adapter; if the adapter yields
	 * no item, nothing is sent. Play needs the service; without it only the index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = (AudioItem) adapter.getItem(position);
		}
		if (trackItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces setTrackTitle to look the view up again. When not yet bound, the play intent
			// is also used to bind and playerConnection refreshes the UI; otherwise the UI is
			// refreshed here.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Applies the mode to this playlist, shuffling it for SHUFFLE, then to the service's playlist,
	 * which is reshuffled only when there is no own playlist or hasSameOrder reports a different
	 * order. The mode is stored as PLAYLIST_MODE and a non-empty message is toasted; the menu
	 * callers pass null for no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Service first, then this playlist, the indicator and the stored REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Creates the toast once with empty text and replaces its text on each call.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Installs newPlaylist into the service. When the service holds a playlist that differs from
	 * the playlist field (both callers have already set it to newPlaylist) but isSameAs
	 * newPlaylist, the current track carries over: the service's index is kept if its item matches
	 * the service's current item, otherwise that item is looked up in newPlaylist by item and then
	 * by URI. A service playlist that is not the same as newPlaylist is left in place.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state whenever the service already had
				// a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item stays pinned as an action with its icon when enabled and is removed
		// otherwise.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			int shareId = R.id.share;
			menu.removeItem(shareId);
		}
		// The refresh item is kept only when needRefreshAction is set; a progress start requested
		// before this point is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressStart) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			int refreshId = R.id.refresh;
			menu.removeItem(refreshId);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens; OFF and unmatched repeat modes check repeat_mode_off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subItem = item.getSubMenu();
			if (subItem != null) {
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subItem.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subItem = item.getSubMenu();
			if (subItem != null) {
				int repeatMode = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK: {
						repeatMode = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatMode = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem menuItem = subItem.findItem(repeatMode);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		// result true marks the item as handled here; the shuffle items leave it false, so super
		// also receives them.
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// The repeat items apply only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			// Saves the scroll state before asking the manager for a fresh expansion.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}
			// Prefers the service's now-playing text, skipped when it equals no_track, followed by
			// the URI of a remote current item; without a loaded track it describes this
			// playlist's current item. Empty text falls back to the listening_to string with the
			// app name.
			case R.id.share: {
				String infoText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						infoText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (infoText.length() > 0) {
							infoText += " ";
						}
						infoText += item1.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						infoText = describeTrack(item1);
					}
				}
				if (infoText.length() == 0) {
					infoText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, infoText);
				startActivity(intent);
				result = true;
				break;
			}
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Reconciles the cache records of every track with the files on disk and with the player. A
	 * cached entry stays cached only on mounted storage with its file present. The result is
	 * true when any record changed, so the list is redrawn. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio564402 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			// Nothing is checked without a playlist and a bound cache service, and the result then
			// stays false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = NetworkState.isStorageReady();
				boolean isOnline = NetworkState.canDownload();
				if (activity.audioService != null) {
					// When the service plays another list, AudioItem.empty() is used as the
					// comparison value for isCurrent.
					boolean isPlayingThisList = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = currentPlaylist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.matches(currentTrack);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A stale cached flag is dropped whenever storage is not
									// mounted or the file is gone.
									if (!(storageReady && activity.isCacheFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.isCacheFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued records are queued again when downloads are possible and
								// the track is cacheable and not live; a PLAYING or STREAMING
								// record on a track the service is not playing from this list is
								// marked STOPPED.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisList || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused, and it is skipped when neither. This
							// runs even if the track has no cache record.
							if (isPlayingThisList && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newState);
								result = true;
							}
						}
					}
				} else {
					// Without the player only file presence is reconciled; every record that is
					// not skipped counts as a change.
					int numTracks = currentPlaylist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (storageReady && activity.isCacheFileValid(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCacheFileValid(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			// AsyncTask is used with raw types here, so the flag is boxed and returned as an
			// Object.
			return new Boolean(result);
		}

		/**
		 * Redraws only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean newResult = (Boolean) result;
			if (!isCancelled() && newResult && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Cached views; titleView and seekBar are set to null in onStop and found again on demand.
	 */
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Updates the controls from AudioService broadcasts, ignoring each broadcast while the service
	 * is not playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
				intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
				// valueOf maps the STATE extra to a PlaybackState; each state sets the buttons,
				// the blink and the time text, and the rows are redrawn afterwards.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopped resets the seek bar and the time and clears a real track title,
					// leaving the no_track text as it is.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and starts the time display blinking; the other
					// handled states stop the blink.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates only an already found seek bar; the position extra defaults to 0.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the player is stopped and a real title shows,
				// the new text is blanked instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; its message, when present, replaces the title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Polls the service once a second through seekBar.postDelayed, rescheduling only while the
	 * service is playing; a position of -1 shows 0:00. The chain ends once the service or seek bar
	 * is missing or playback stops.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Leaves the time visible after blinking, which may have stopped on the invisible phase; it
	 * needs both the timer and the view.
	 */
	void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Makes new track info open at the top; onPrepareDialog(2) fills the views from the fields.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * blinkVisible holds the phase for the next tick of blinkTimer, whose runnable flips the time
	 * text between visible and invisible; the timer is started on Paused and stopped by
	 * stopBlinking and onDestroy.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Installs playlists produced by Audio564402_PlaylistManager and ends the refresh progress on
	 * expansion or its error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service exists and holds
				// either no playlist or one that isSameAs the old list, and only then is the new
				// list handed to it below.
				boolean isSamePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isSamePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The new list takes the stored modes, is synced into the service, shown, written
				// back to the file, and restarts the blink if the service is paused on it.
				Playlist newPlaylist = Audio564402_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();
					// isSamePlaylist can only be true with a non-null audioService, which guards
					// this call.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
				return;
			}
			// No usable file: the list is built by expansion instead.
			if ("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same as the loaded case without the save, since expandPlaylist already asked the
			// manager to save; progress stops even when no playlist came back.
			if ("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylistPlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylistPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio564402_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (samePlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshProgress();
				return;
			}

			if ("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if (!"com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.broadcast.ERROR".equals(action)) {
				return;
			}

			// Only ERROR_EXPANDING has an effect, stopping the progress; a missing status is
			// ignored and an unknown name makes valueOf throw.
			String statusString = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshProgress();
						return;
					}
					case ERROR_LOADING:
					case ERROR_SAVING: {
						return;
					}
					default: {
						return;
					}
				}
			}
		}
	}

	/**
	 * The playlist is published through setLoadedPlaylist before the SAVE action starts with the
	 * JSON file name; the answer arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.action.SAVE", null,
				this, Audio564402_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564402_playlist.json");
		Audio564402_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The seek bar is looked up on each call. Without the service, or while it plays another list,
	 * the controls show the no-track state. Otherwise the bar gets the duration as maximum and the
	 * current position, the title is replaced only when no real title shows, and polling starts
	 * while playing.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				String timeString;
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					timeString = TimeFormatter.format(currentPosition);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
				int totalTime = audioService.getDuration();
				// -1 marks an unknown duration and shows 0:00.
				if (totalTime != -1) {
					setTotalTimeText(TimeFormatter.format(totalTime));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each call; user drags seek the service only while it plays
			// this list, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On connection the service comes from the binder's serviceReference, a cache file is selected
	 * and a load requested, then a new CacheSyncTask reconciles the records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio564402_cache.dat");

			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio564402.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clears the bound flag so onStop does not unbind a lost connection; trackInfoLoader
			// is reset as well.
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Sets serviceBound, refreshes the controls and resumes the blink when the service is
			// paused on this playlist.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// A non-empty service playlist that isSameAs this one replaces it, so screen and
			// service share one object; when the service has no playlist or an empty one, this one
			// is handed over. A different non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				// Unlike refreshList, a pending autoplay or reload starts here without checking
				// the player state.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
				} else if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
			}
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Clears the lookup state at once, then does all dialog work inside a runnable posted to
	 * handler.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		infoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio564402.this.removeDialog(3);
					// Empty metadata shows only the track title. Otherwise the song title follows
					// two line separators, and the listener block has five lines: status, current
					// and unique listeners, peak, maximum and bitrate. Example: title Radio with
					// song Tune gives Radio, a blank line, then Tune.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						// A status of 0 reads as offline, any other value as online.
						boolean isOnline = metadata.status != 0;
						String lineSeparator = System.getProperty("line.separator");
						String description = metadata.getSongTitle();
						trackInfoTitle = description.length() > 0 ? trackItem.title + lineSeparator + lineSeparator + description : trackItem.title;
						trackInfoShoutcast = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are cleared for every lookup, the description comes
					// from the track, and the dialog opens scrolled to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio564402.this.showDialog(2);
					Audio564402.this.isNewBadHtml(trackItem.uri);
				}
			});
		}
	}
}
