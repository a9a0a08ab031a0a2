/*
 * Hosts an audio playlist screen: a track list, transport controls and a seek bar, with playback
 * run by a bound AudioService and downloads tracked by a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or obtained from the Audio564399_PlaylistManager
 * service, which loads, expands and saves it, reports back by local broadcast and hands the
 * Playlist object over through its static shared-playlist slot. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters, so service calls are guarded
 * by null checks on the bound references. Whenever the playback service connects or a playlist
 * arrives, the activity's playlist and the service's are reconciled. Service broadcasts drive the
 * title, seek bar, time labels and play/pause buttons, while context menu groups lead to ringtone
 * setting, sharing, cache downloads and a track info dialog.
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
 * Acts as its own click listener for the control buttons and as both PlaylistAdapter callbacks;
 * refreshList passes this instance for all three roles when it builds the adapter, so row clicks
 * arrive in onTrackClick and row context menus in onCreateTrackContextMenu.
 */
public class Audio564399 extends MivorioActivity implements
    View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Dialog ids for showDialog and removeDialog: TRACK_INFO_DIALOG shows fetched details, and
     * MESSAGE_DIALOG is the indeterminate progress dialog shown while they are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int MESSAGE_DIALOG = 3;

    /**
     * Each value is both the runtime permission request code and the value kept in
     * pendingRequestType; onRequestPermissionsResult and requestRingtonePermission map 1, 2 and 3
     * back to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int
        ALARM_PERMISSION = 3,
        NOTIFICATION_SOUND_PERMISSION = 2,
        RINGTONE_PERMISSION = 1;

    /**
     * Request code for the system write-settings screen; onActivityResult continues a pending
     * ringtone request only when this code comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The same file name is passed to the manager's load, save and expand requests, so a playlist
     * saved in onStop is the one a later load reads back.
     */
    private static final String FILENAME = "Audio564399_playlist.json";

    private static boolean initialized = true;

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key each time.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last background color received in onToolbarSwatchReady, applied to the controls bar.
     */
    private int toolbarColor;

    private String statusText;

    /**
     * Taken from the binder in playbackConnection and cleared in onDestroy; stays null until the
     * bind completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return of bindService in onStart and again on connection; onStop unbinds the
     * cache connection only while it is true.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs: each new start cancels the previous task, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask syncTask;

    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog, saved with the instance state and restored when
     * the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Track info fields filled by fillTrackInfo, written to the saved state and read back in
     * onCreate, so the dialog can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending and is saved as a
     * Parcelable so onCreate can notice the interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream's uri by hasNewBadHtml to choose between starting an HTML
     * fetch and showing empty metadata at once.
     */
    volatile String lastBadHtml;

    /**
     * True when the tracks come from the playlist manager instead of directly from resources; it
     * turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0; both places clear it
     * once consumed.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu, null until the menu exists or when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh entry stays in the options menu; set only for manager-backed
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the info dialog is shown until it is dismissed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private CacheConnectionTask cacheWatcher;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Starts at -1 and is filled once in onCreate from AppColors.getAccentColor; it is then passed
     * to AppColors.getAppName for the fallback share text.
     */
    int trackingId = -1;

    /**
     * The ringtone request in flight, kept across the rationale dialog, the permission prompt and
     * the settings screen; -1 means none, and every exit path resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Both tint colors keep this default until applyToolbarColor overwrites them in onCreate.
     */
    private int accentColor = 0xdfffffff;

    private int iconColor = 0xdfffffff;

    /**
     * serviceBound means the connection callback has run; serviceBinding means bindService was
     * issued, which stops onStart from binding twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the row context menu; each gates both adding its entry and acting on it
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Track to start playing, read from the launch intent's AutoPlayTrack extra; whichever of
     * refreshList or the service connection first sees both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its reference dereferenced; the null checks
            // that follow cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the reconciliation below so the controls reflect the service at once,
            // even when the activity's playlist is still loading.
            refreshPlayerState();
            // A paused service playing this playlist is shown by blinking the elapsed time, the
            // same cue the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // With no playlist yet, reconciliation is left to PlaylistManagerReceiver, which runs
            // when the manager broadcasts the loaded playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist keeps it: the activity adopts the
                // service's copy only when both are the same playlist, so index and order then
                // live in one shared object; a different playlist playing is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist: adopt its copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and auto start off make handing over the playlist a passive
                        // update, so reconnecting never starts playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this activity's
                    // playlist, again without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit auto-play track wins over a pending refresh; both flags are cleared
                // here so refreshList will not start playback a second time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which setShuffleMode and
            // setRepeatMode keep up to date.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set, so later calls still reach the old
            // reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at its data file before the load is requested; the two
            // fixed names are used in that order on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio564399_cache.dat");

            // Now that the cache service exists, a sync can run: CacheSyncTask does nothing while
            // audioCacheService is null.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.audio = Audio564399.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the flag keeps onStop from unbinding a connection the system already
            // dropped.
            cacheWatcher = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick of the blinker flips the time label between visible and invisible;
            // stopBlinking stops the timer and forces it visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reads the service position and reposts itself every 1000 ms while the service is
            // playing; once playback stops the chain ends, and refreshPlayerState restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Examples, all wrapped in R.string.listening_to. Title "T", artist "A", album "B", year "Y"
     * gives "T (A, B, Y)". With only album and year it gives "T (B, Y)". With only a year it gives
     * "T (Y)". With the title alone it gives "T". A web-url item gets " " plus its uri appended.
     * An item with no title falls back to its uri. A null item yields an empty description, which
     * is returned as "" without going through the format string.
     */
    private String describeItem(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri, and the caller then
        // substitutes the app name.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only if at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // Remote items also carry their uri after a space, so the shared text points at
                // the stream itself.
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                // No title: the uri stands in for it; a null or empty uri leaves the description
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Only a non-empty description is wrapped, so callers can test for "" to detect "nothing
        // to describe".
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file; the answer comes
        // later as PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which falls back to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.LOAD", null,
                this, Audio564399_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", FILENAME);
        // Age limit handed to the manager with the request. onCreate passes 0 while a track info
        // dialog or fetch is in progress, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, the same
        // value onRestart uses.
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String status;
        // The empty-metadata check is by reference to the shared TrackMetadata.empty() instance; a
        // null or that instance gives only the item title and an empty status.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String newLine = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and the song
            // title, joined with the platform line separator.
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds a five-line status: online or offline from a non-zero status, then current
            // and unique listeners, peak, maximum and bitrate, each formatted by a string
            // resource.
            status = getString((metadata.status != 0) ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline) + newLine +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners),
                    Integer.valueOf(metadata.uniqueListeners)) + newLine +
                getString(R.string.metadata_peak_listeners, Integer
                    .valueOf(metadata.peakListeners)) + newLine +
                getString(R.string.metadata_max_listeners, Integer
                    .valueOf(metadata.maxListeners)) + newLine +
                getString(R.string.metadata_bitrate, Integer
                    .valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for any track info shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item,
        final TrackMetadata metadata)
    {
        // The fetch has finished, so its task and item are dropped before the dialog is shown; a
        // later cancel of the progress dialog then finds no task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting to the handler created with the activity runs the dialog work on the main
            // thread, whichever thread called in.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is created fresh
                    // and starts a new fetch the next time it is shown.
                    removeDialog(MESSAGE_DIALOG);
                    fillTrackInfo(item, metadata);

                    // A newly fetched info dialog always opens at the top; only a restored dialog
                    // keeps a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    void savePlaylistState() {
        // Saves the list position and player state into the activity's own preferences, separate
        // from the mode preferences in getPrefs; refreshList scrolls back to listIndex.
        if (layoutManager != null) {
            int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as 0 so the restore scrolls to the
            // top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle icon in the icon color; SHUFFLE keeps the current
        // drawable and tints it with the accent color; any other mode falls back to the plain icon
        // and returns early.
        ImageButton shuffleImage =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The activity's playlist is reshuffled only when shuffle is turned on; switching to
        // SEQUENTIAL just records the mode.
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
        // The service playlist gets the same mode; it is shuffled separately only when its order
        // differs from the activity's, which avoids shuffling a shared or already matching order a
        // second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean match = false;
                if (playlist != null) {
                    match = servicePlaylist.hasSameOrder(playlist);
                }
                if (!match) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is persisted under PLAYLIST_MODE, which getShuffleMode reads, so it
                // survives restarts and applies to newly built playlists.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and change the mode silently; the indicator button passes a
        // message to show.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the icon color, ONE_TRACK the repeat-one icon in the accent
        // color, ALL_TRACKS the repeat icon in the accent color, since the filter applied after
        // the switch replaces the primary-color filter set in that case.
        ImageView repeatImage =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service is told first, then the activity's playlist, and the mode is persisted under
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers back press and outside touch.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this activity's playlist; in every other
        // case play shows, so exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        // Button lookups are cached in the fields after the first successful find.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null service or an empty name answers false without touching storage; otherwise the
        // cache service's path for the name is checked on disk. CacheSyncTask calls this from its
        // background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    private boolean hasNewBadHtml(String url) {
        // A null lastBadHtml makes every non-null uri count as new; a null uri is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers have already set the activity's playlist to the loaded one, so when the
        // service's playlist equals it only the player state is copied. A service playing some
        // other playlist makes the method return with nothing changed.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if its item is still the one the
                    // service is playing; otherwise the playing item is looked up in the loaded
                    // playlist, first as an item and then by uri. Example: the service shows index
                    // 3, the reloaded list has that track at 5, so index 5 is chosen.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem loadItem = audioService.getCurrentItem();
                        if (loadItem != null) {
                            trackIndex = loadedPlaylist.indexOf(loadItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(loadItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is still -1 or outside the loaded list leaves the loaded
                    // playlist's own current index in place.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded playlist takes over the service's playback state before it replaces
                // the service's playlist.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestRingtonePermission(int mode, int trackIndex) {
        // The pending request is recorded before any prompt, because the permission result and
        // dialog callbacks only receive the mode or nothing at all.
        pendingRequestType = mode;
        pendingTrackIndex = trackIndex;
        // Without storage write permission, either a rationale dialog runs first or the permission
        // is requested directly; in both cases the mode is the request code and
        // onRequestPermissionsResult finishes the job.
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK requests the permission using the stored mode as request
                                // code; any other button or a cancel drops the pending request.
                                ActivityCompat.requestPermissions(
                                    Audio564399.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                mode);
            return;
        }
        // Permission already held: the mode maps straight to a RingtoneManager type; an unknown
        // mode does nothing, and the pending request is cleared either way.
        switch (mode) {
            case RINGTONE_PERMISSION: {
                setRingtone(trackIndex,
                    RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_SOUND_PERMISSION: {
                setRingtone(trackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_PERMISSION: {
                setRingtone(trackIndex,
                    RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int mode, int trackIndex) {
        // The request stays pending while the user visits the system settings screen;
        // onActivityResult resumes it if writing settings is then allowed.
        pendingRequestType = mode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
            new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system manage-write-settings page for this app's package
                        // and waits for REQUEST_WRITE_SETTINGS to come back.
                        Intent settingsIntent =
                            new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                        startActivityForResult(settingsIntent,
                                REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is kept and its text replaced before each show, so repeated mode
            // changes reuse one toast instead of queueing several; empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int primary) {
        // -1 means no color was supplied: the toolbar theme's text color becomes the accent when
        // the theme attribute exists, otherwise the previous accent stays. Any other value is used
        // as the accent directly.
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme));
                accentColor = primary;
            }
        } else {
            accentColor = primary;
        }

        // The icon color starts equal to the accent and is replaced by the theme's secondary color
        // derived from it when a toolbar theme exists.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                toolbarTheme), accentColor);
        }

        // Playback buttons, title and time labels get the accent color; the shuffle and repeat
        // indicators get the icon color, which the indicator updates later recolor by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // The checks run in order: external storage mounted, a playlist present, a valid index
        // with an item, not a live stream, and telephony present for the ringtone type. Each
        // failure shows a long toast and nothing is started.
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio564399.this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                            return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio564399.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                            return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the ringtone type;
                    // its result comes back as the RINGTONE_SET or ERROR broadcasts registered in
                    // onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio564399.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio564399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio564399.this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        // The view is looked up lazily and cached; unlike the title view and seek bar it is not
        // cleared in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index moves first so the service receives a playlist already pointing at
            // the chosen track.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so the index must be an adapter position; nothing is
        // played if the adapter returns no item or the service is not connected yet.
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // The playlist is handed over passively, and then the play intent with TRACK_INDEX
            // tells the service which track to start.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Tell service to start playing the clicked track
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If not yet bound, the play intent also serves to bind, and the connection callback
            // refreshes the controls; once bound the refresh happens here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int type) {
        // Only the alarm, notification and ringtone types are accepted; any other type throws
        // IllegalArgumentException, so callers must pass one of those three.
        String result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setTrackTitle(String text) {
        // statusText is stored even if the view is missing, because the saved state,
        // refreshPlayerState and the broadcast handlers compare against it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // A playlist skeleton with name, load mode, stored shuffle and repeat modes and the class
        // name as id is published through the manager's shared slot before the service starts, and
        // the resource arrays tell the manager which files, titles, descriptions and types to
        // expand.
        Intent intent = new Intent(
            "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio564399_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name =
            "Audio564399/playlist_750107_698216_564399";
        builder.loadMode =
            Playlist.PlaylistLoadMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId =
            getClass().getName();

        Audio564399_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio564399_track_files);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio564399_track_titles);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio564399_track_descriptions);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio564399_track_types);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", FILENAME);
        // The manager saves right after expanding, and the result returns as PLAYLIST_EXPANDED or
        // an ERROR broadcast.
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner, or defers it until the menu exists; stopRefreshProgress ends
        // it when the broadcast arrives.
        updateRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is built once, with this activity as its three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio564399));
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Any running sync is cancelled and a new one started, so cache states are rechecked
        // against the new playlist.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.audio = this;
        syncTask.execute();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row saved by savePlaylistState, or to the
            // top when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean equalPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist, or playing anything, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !equalPlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The auto-play request is used up even when the condition skips playback, so it
                // never fires on a later refresh.
                autoPlayIndex = -1;
            } else if (refreshPending) {
                boolean equalPlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !equalPlaylist) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play nor a pending refresh: nothing to start, and refreshPending is
                // already false.
                return;
            }
            refreshPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes; it is separate from the
        // activity-private file used for list position and player state.
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is the OFF name, so whenever preferences exist the result is non-null
            // and the fallbacks below are skipped; a stored name that is not a RepeatMode constant
            // makes valueOf throw IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Only when preferences are unavailable: the playlist's mode is tried, then the
            // service's, then OFF.
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rules as getRepeatMode: SEQUENTIAL is the default name, and an unknown stored
            // name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // False before the service connects, before a playlist exists, or while the service plays
        // a different playlist; UI updates and service commands are gated on it.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Android 6.0 and later check the write-settings grant; earlier versions always answer
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of
        // PHONE_TYPE_NONE makes this false, which hides the ringtone entry and refuses ringtones.
        return (telMgr == null ||
            (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void updateRefreshAction() {
        // Expanding the refresh item's action view starts the spinner; without the item, the
        // request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Menu not created yet: start the progress once it is
            refreshInProgress = true;
        }
    }

    private void resetProgress() {
        // The seek bar is cached on first lookup; onStop clears it, so it is found again after a
        // restart.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    void stopRefreshProgress() {
        // Collapses the action view started by updateRefreshAction and clears the deferred
        // request, so a later menu creation does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void refreshPlayerState() {
        // Looked up again each time because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Seek bar, labels and buttons show live values only while the service plays this
            // activity's playlist; any other case resets them to a disabled "no track" state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // "no track", so text already set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    String currentTime;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        currentTime = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second progress loop, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only changes made by the user count; seeks reach the service only while
                        // it still plays this playlist, but the time label follows the thumb
                        // either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Redraws the rows so none stays marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's shared slot before the SAVE request starts,
        // since the manager takes the playlist from there and not from the intent.
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.SAVE", null,
                this, Audio564399_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", FILENAME);
        Audio564399_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        // Starts the pause cue; the blinker's ticks toggle the time label.
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopBlinking() {
        // Stops the timer and forces the label visible so it never stays hidden mid-blink; without
        // a time view nothing is stopped.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the stored preferences, not from the playlist fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int position) {
        // A negative position, such as -1 for a row that no longer has one, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int startIndex) {
        // The group id encodes the action and the item id the track index, which
        // onContextItemSelected reads back. Track info is offered only for a non-null item, and
        // the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(startIndex)) {
            AudioItem item = playlist.getItem(startIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry; groups 1 to 4 are ringtone, notification sound,
                // alarm sound and share.
                menu.add(6, startIndex, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, startIndex, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, startIndex, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, startIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, startIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564399_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode,
        int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here: with the grant now present, the pending
        // request continues to the storage permission step; without it, the pending request is
        // dropped. super is always called.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and asks it to play the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);

                    serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as intents built from the service's own action names and
                // class, so they only go out while a service reference exists.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next are sent to it;
                // otherwise only the local current index moves and the rows are redrawn to show
                // the new current track.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio564399.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason =
                            Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio564399.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE, with a toast each way.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 means the item is not one
        // of these, and super handles it.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            // Group 6 shows the track info dialog; the others come from the playlist rows
            if (group != 6) {
                // Every group that breaks out of this switch still returns true below, so only the
                // default case passes an item on to super.
                switch (group) {
                    case 1:
                        // Example: on Android 6.0+ without the write-settings grant, choosing this
                        // on track 4 asks for that grant first; onActivityResult then calls
                        // requestRingtonePermission(1, 4), which may prompt for storage before
                        // setRingtone(4, TYPE_RINGTONE).
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(RINGTONE_PERMISSION, index);
                            } else {
                                requestWriteSettingsPermission(RINGTONE_PERMISSION, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(NOTIFICATION_SOUND_PERMISSION, index);
                            } else {
                                requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(ALARM_PERMISSION, index);
                            } else {
                                requestWriteSettingsPermission(ALARM_PERMISSION, index);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Share text comes from describeItem, falling back to "listening to"
                            // plus the app name when the item has nothing to describe.
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem loadItem =
                                    playlist.getItem(index);
                                if (loadItem != null) {
                                    String description =
                                        describeItem(loadItem);
                                    if (description.length() == 0) {
                                        description = getString(
                                            R.string.listening_to,
                                            AppColors.getAppName(this, trackingId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, description);
                                } else {
                                    Toast.makeText(Audio564399.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Audio564399.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        // Stream: download through the cache and play when ready
                        if (playlist != null) {
                            // Only cacheable, non-live items can be downloaded and played;
                            // otherwise the case falls through to the shared return.
                            AudioItem loadItem = playlist.getItem(index);
                            if (loadItem != null &&
                                loadItem.isCacheable() &&
                                !loadItem.type.isLiveStream())
                            {
                                // Two request codes are drawn from RequestCodes.next(): one for
                                // the pending play intent and one for the pending playlist load
                                // intent it carries.
                                int requestCode = RequestCodes.next();

                                Playlist streamPlaylist = playlist;

                                String title = loadItem.title;
                                // The play intent carries the track index, playlist id, manager
                                // action prefix, the title when present and a pending load intent,
                                // so the download can start playback later through the
                                // PendingIntent.
                                Intent serviceIntent = new Intent(
                                    "com.mivorio.dev698216.app750107.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev698216.app750107.extra.TRACK_INDEX",
                                    index);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev698216.app750107.extra.PLAYER_TYPE",
                                    0);

                                if (streamPlaylist != null) {
                                    serviceIntent.putExtra(
                                        "com.mivorio.dev698216.app750107.extra.PLAYLIST_ID",
                                        streamPlaylist.id);
                                }
                                serviceIntent.putExtra(
                                    "com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio564399_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra(
                                        "com.mivorio.dev698216.app750107.extra.TITLE", title);
                                }
                                Intent intent = Audio564399_PlaylistManager.
                                    createLoadIntent(this, FILENAME);
                                serviceIntent.putExtra(
                                    "com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        intent,
                                        0));
                                PendingIntent autoPlay =
                                    PendingIntent.getService(
                                        this,
                                        requestCode,
                                        serviceIntent,
                                        0);
                                if (autoPlay != null) {
                                    // A bound cache service downloads directly; otherwise the
                                    // cache service is started with a DOWNLOAD intent carrying the
                                    // same uri and pending play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(loadItem.uri,
                                            false, true,
                                            autoPlay);
                                    } else {
                                        Intent downloadIntent =
                                            new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                            "com.mivorio.dev698216.app750107.extra.FROM_URI",
                                            loadItem.uri);
                                        downloadIntent.putExtra(
                                            "com.mivorio.dev698216.app750107.extra.AUTOPLAY",
                                            true);
                                        downloadIntent.putExtra(
                                            "com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT",
                                            autoPlay);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(Audio564399.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        // Download selected file without playing
                        if (playlist != null) {
                            // Queues the download without playing: directly on a bound cache
                            // service, or through a DOWNLOAD intent with autoplay off.
                            AudioItem loadItem = playlist.getItem(index);
                            if (loadItem != null && loadItem.isCacheable() && !loadItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(loadItem.uri);
                                    return true;
                                }
                                Intent serviceIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", loadItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it the case does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem loadItem = playlist.getItem(index);
                            if (loadItem != null) {
                                audioCacheService.cancelDownload(loadItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen track.
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop act only when the index is the current track of the
                        // playlist the service is playing.
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                        break;
                    case 18:
                        // Reset the stored progress of the selected track
                        if (audioService != null && playlist != null) {
                            // For the current track the service also seeks to 0; for any track the
                            // stored progress in the cache service is zeroed, and the rows are
                            // redrawn when anything changed.
                            boolean adapterUpdateRequired = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.updateProgress(
                                            playlist.getUri(index),
                                            0);
                                }
                                adapterUpdateRequired = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.updateProgress(
                                        playlist.getUri(index),
                                        0);
                                adapterUpdateRequired = true;
                            }
                            if (adapterUpdateRequired) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        // Delete download for selected file
                        if (playlist != null) {
                            // Deletes the cached copy: directly on a bound cache service, or
                            // through a DELETE intent otherwise.
                            AudioItem loadItem = playlist.getItem(index);
                            if (loadItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(loadItem.uri);
                                    return true;
                                }
                                Intent serviceIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", loadItem.uri);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem loadItem = playlist.getItem(index);
                if (loadItem != null) {
                    loadItem.type.isLiveStream();

                    // Show requesting info dialog and then show metadata in dialog
                    pendingItem = loadItem;
                    // The progress dialog is shown first; onPrepareDialog then starts the fetch
                    // for pendingItem.
                    showDialog(MESSAGE_DIALOG);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564399_activity_title);

        // The controls layout is inflated into the stub; if inflation returns nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The recycler view must exist here: refreshList, playTrack and the receivers call into it
        // without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (trackingId == -1) {
            trackingId = AppColors.getAccentColor(this);
        }

        boolean refreshing = false;
        // Restores the track info dialog fields, the title and the refresh flags under the same
        // keys onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)
                savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation makes the playlist load below use a maximum age of
            // 0.
            refreshing = pendingItem != null;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play request from the launch intent; -1 means none.
            autoPlayIndex =
                intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // With the manager idle, an expandable playlist is requested from it, while a plain one is
        // built here from the resource arrays with the stored modes and then shown at once.
        if (!Audio564399_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564399_track_types,
                R.array.Audio564399_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || refreshing ? 0 : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio564399/playlist_750107_698216_564399";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio564399_track_files,
                    R.array.Audio564399_track_titles,
                    R.array.Audio564399_track_descriptions,
                    R.array.Audio564399_track_types);
                resourceBuilder.loadMode =
                    Playlist.PlaylistLoadMode.AUTOMATIC;

                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId =
                    getClass().getName();

                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; expandability is
            // recomputed only on a fresh start, since saved state restored it otherwise.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio564399_track_types,
                        R.array.Audio564399_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the refresh spinner right away.
            if (Audio564399_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 lets applyToolbarColor derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        // Each dialog is built once per id until removeDialog discards it, and onPrepareDialog
        // refreshes it before every showing.
        switch (id) {
            case MESSAGE_DIALOG: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));

                dlg.setIndeterminate(true);
                // Cancelling aborts the fetch only while a task is running, and removes the dialog
                // so it is rebuilt and starts a new fetch next time.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(MESSAGE_DIALOG);
                        }
                    }
                });
                result = dlg;
                break;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater =
                    LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so the dialog is not filled again or
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections shows its heading, divider and text only when its value is
        // non-empty; an empty title shows the no-title string instead of hiding.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll is applied only when a description is shown, and posted
                        // so it runs after the dialog has been laid out.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);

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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == MESSAGE_DIALOG) {
            // Starts the fetch for pendingItem: live streams use the HTML task unless their uri
            // matches lastBadHtml, in which case empty metadata is shown straight away.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        HtmlTrackInfoTask task =
                            new HtmlTrackInfoTask(
                                new Audio564399$16(this, item)
                            );
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                // Non-live items: assets are read locally through a file descriptor, and anything
                // else is fetched by uri. Both report to Audio564399$17.
                pendingItem = item;
                // Non-live items report to the same callback; assets are opened as file
                // descriptors, anything else is fetched by uri.
                TrackInfoListener callback =
                    new Audio564399$17(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask task =
                        new AssetMetadataTask(callback);
                    pendingTask = task;
                    try {
                        String fileName = item.uri;
                        // The playlist folder, when non-empty, prefixes the asset path; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        String root = (playlist != null) ? playlist.folder : null;
                        if (root != null && !"".equals(root)) {
                            fileName = root + "/" + fileName;
                        }
                        AssetFileDescriptor fd =
                            getAssets().openFd(fileName);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio564399$18(this, item));
                        }
                    }
                    return;
                }
                RemoteMetadataTask task = new RemoteMetadataTask(callback);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // No pending item to fetch: a posted callback handles the dialog instead.
            if (handler != null) {
                handler.post(new Audio564399$19(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the action bar with its icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry stays only for manager-backed playlists; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track info fetch and stops the blinker; the services themselves were already
        // unbound in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Cases that leave result false, including the shuffle items, are also offered to super,
        // and its answer is used when it handles them.
        boolean result = false;
        switch (itemId) {
            case R.id.goto_current_track: {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                result = true;
                // Saves the list position before asking the manager to expand the playlist again.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                result = true;
                Intent intent;
                String description = "";
                // The service's now playing text is preferred unless it is the "no track" string;
                // a remote current item then gets its uri appended after a space. Without a track,
                // the playlist's current item is described instead.
                if (audioService != null
                    && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(
                            getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem loadItem = audioService.getCurrentItem();
                    if (loadItem != null && loadItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += loadItem.uri;
                    }
                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    description =
                        describeItem(
                            playlist.getCurrentItem());
                }

                // Nothing to describe: the text falls back to "listening to" plus the app name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppColors.getAppName(this, trackingId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only when a playlist exists.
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
            case R.id.stop: {
                result = true;
                if (audioService != null) {
                   Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                   startService(serviceIntent);
                }
                break;
            }
            default:
                break;
        }

        if (!result) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                result = handled;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so returning to the screen scrolls back to it.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleModeItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode psm = getShuffleMode();
                int id;
                if (psm == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = submenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeId =
                            R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId =
                            R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeSubitem = submenu.findItem(modeId);
                if (repeatModeSubitem != null) {
                    repeatModeSubitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults) {
        // The request code is the pending mode; a grant in the first slot sets the ringtone for
        // pendingTrackIndex, and every path, including codes handed to super, clears the pending
        // request.
        switch (requestCode) {
            case RINGTONE_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed: an EXPANDED status expands again, SAVED
        // reloads with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status =
                Audio564399_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match the ones onCreate reads, including the "LastBad7Html" spelling.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll value is written.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound only when neither bound nor mid-bind; the START intent
        // carries player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev698216.app750107.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and its flag takes the return value, so a
        // failed bind leaves nothing for onStop to unbind.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current service state at once, without waiting for a broadcast.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A manager-backed playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio564399_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also while a bind is pending keeps that connection from leaking. Both flags
        // are reset so onStart() binds again.
        if (serviceBound || serviceBinding) {
            // Unbinds even while a bind is still pending, so onStart can bind again later.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 leaves the controls bar unchanged; the foreground goes to
        // applyToolbarColor, where -1 means use the theme colors.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreground);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares the action with the two ringtone service results registered in onStart.
            String action = intent.getAction();
            if (!"com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // syncOnAdd is decided before the playlist is replaced: true only when the service
                // exists and holds no playlist or the same one as before, so a service playing
                // another playlist is not disturbed.
                boolean syncOnAdd = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncOnAdd = false;
                }
                // The stored modes override whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                    Audio564399_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles with the service first, then redraws the list and indicators and
                    // saves the playlist back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (syncOnAdd) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // With the new playlist in place, the controls and pause cue are brought in
                    // line with the service.
                    refreshPlayerState();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the manager is asked to build it by
                // expanding the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as a load, except that nothing is saved and the refresh spinner is
                // stopped afterwards.
                boolean syncOnAdd = true;
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncOnAdd = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                    Audio564399_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (syncOnAdd) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String loaderState =
                    intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
                if (loaderState != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(loaderState);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                    intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets progress, Stopped shows play and blanks the
                // title unless it reads "no track", Playing does a full refresh that restarts the
                // progress loop, and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPos =
                        intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                    intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track"; non-empty text is blanked while the service is
                // stopped and the title does not already read "no track".
                if (titleText != null && titleText.length() != 0) {
                    if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    {
                        titleText = "";
                    }
                } else {
                    titleText = getString(R.string.no_track);
                }
                setTrackTitle(titleText);
            } else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A service error message replaces the track title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-track states with files on disk and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads this activity's playlist and services
         * from a background thread.
         */
        Audio564399 audio;

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist currentPlaylist = audio.playlist;
            boolean changed = false;
            // Does nothing without a playlist or a bound cache service, returning false.
            if (currentPlaylist != null && audio.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadEnabled = NetworkState.canDownload();
                if (audio.audioService != null) {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() is used for the match checks.
                    boolean playingCurrent =
                        currentPlaylist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentItem =
                        (playingCurrent) ?
                            audio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = currentPlaylist.size();

                    // isCancelled is checked on each pass, so a cancel from refreshList or onStop
                    // ends the scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean matchesCurrent = item.matches(currentItem);
                            if (audio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(fromUri);
                                // A file marked downloaded keeps that mark only while storage is
                                // mounted and the file is still on disk. Unmounted storage
                                // therefore clears every downloaded flag on the next sync.
                                if (cacheItem.cached) {
                                    // Storage mounted and file present keep the downloaded mark;
                                    // anything else removes it.
                                    if (!(storageReady && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued cacheable, non-live items are re-queued while downloading
                                // is allowed.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING)
                                            && (!playingCurrent || !matchesCurrent))
                                {
                                    audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left alone otherwise.
                            if (playingCurrent && matchesCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setStatus(
                                                fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded marks are reconciled;
                    // continue skips items that need no change, so only real updates set changed.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audio.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (storageReady && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        audio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed into the result handed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; rows are redrawn only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                    audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
