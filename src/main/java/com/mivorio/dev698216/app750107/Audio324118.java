/*
 * Drives a music player screen: a playlist in a RecyclerView, a control bar with seek bar and
 * play, pause, skip, shuffle and repeat buttons, and per-track context actions for track info,
 * sharing, downloads and setting a ringtone, notification or alarm sound. Playback runs in
 * AudioService and cache state in AudioCacheService. onStart binds both and registers local
 * broadcast receivers, onStop undoes all of it, and most UI updates wait for the binding callbacks
 * or those broadcasts. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio324118_PlaylistManager, whose broadcasts hand back a
 * Playlist that is then synced into the service. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the local and the service playlist, while track-info lookups run
 * behind dialog 3 and show their result in dialog 2.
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
 * Serves as click listener for the control bar and as the adapter's track-click and context-menu
 * listener; refreshPlaylistView passes this object for both adapter roles.
 */
public class Audio324118 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Builds the event key "audio_event" by lowercasing the word Audio and adding a suffix.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it to check this activity under the
     * "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors, and share text uses it to look
     * up the app name.
     */
    int accentColor = -1;
    private LocalBroadcastManager broadcastManager;
    private String statusText;
    /**
     * Last toolbar swatch color, used as the control bar background once onToolbarSwatchReady
     * delivers one.
     */
    private int swatchColor;
    /**
     * Set from bindService's return value in onStart and cleared on disconnect or in onStop, so a
     * failed bind is tried again on the next start.
     */
    private boolean cacheBound;
    private SeekBar seekBar;
    /**
     * serviceBound turns true only in onServiceConnected, while bindingInProgress is set as soon
     * as bindService is called so onStart does not bind a second time while the connection is
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private boolean retainingConfig;
    /**
     * The list shown on screen; after binding it may be replaced by the service's own instance
     * when isSameAs matches, so both then refer to the object the service returned.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * True when the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner then, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the playlist is built by the playlist manager (load or expand) rather than straight
     * from resources; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The refresh menu item is kept only while this is true.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Makes the elapsed time blink while the current track of this list is paused.
     */
    private BlinkTimer blinker;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2): filled by the lookup callbacks, copied into the
     * view in onPrepareDialog and saved in onSaveInstanceState so a recreated activity can show it
     * again.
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
     * Only one cache sync runs at a time: every start cancels the previous task first.
     */
    private CacheSyncTask cacheTask;
    /**
     * The track whose info lookup is running and its task; both are set while dialog 3 is up and
     * cleared when the lookup ends or is cancelled. pendingItem is saved so dialog 3 can start the
     * lookup again for the same item after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * When true, the first track is played once the service is available; onCreate resets it to
     * false.
     */
    private boolean resumePending;
    /**
     * URL of the last stream whose HTML lookup failed with code -1 or -3; a later lookup of the
     * same URL skips the download. It is saved across recreation.
     */
    private volatile String lastBadHtml;
    private AudioCacheService cacheService;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * step, or -1 when nothing waits; they carry the request through the system settings screen
     * and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private CacheConnectionTask pendingLoad;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Default ARGB tints; applyToolbarColors replaces them with theme colors. activeColor tints
     * the controls and shuffle or repeat when a mode is on, inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE counts as without. Ringtone entries are hidden, and ringtone requests
     * refused, when this is false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second step of setting a sound, after write-settings access. The request is stored so the
     * permission callbacks can finish it. With storage write already granted the sound is set at
     * once and the pending pair cleared; otherwise permission is requested, after an explaining
     * confirm dialog when the platform says a rationale should be shown, and
     * onRequestPermissionsResult finishes with the same code.
     */
    private void runWithStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Declining or cancelling the explanation drops the pending request, so a later
                // settings return or permission result does not act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di1, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio324118.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface p1) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the request goes out directly; its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing but still clear the pending pair.
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener buttonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Final step of setting a sound. Each check ends with a toast: external storage mounted, a
     * playlist present, a valid index with an item, not a live stream, and phone service for a
     * ringtone. SetRingtoneService then gets the item, the playlist folder and the RingtoneManager
     * type, and reports back by local broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Reads as: refuse only when the type is a ringtone and the device has no phone service;
        // notification and alarm sounds pass either way.
        if (!(hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324118_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only request code 50 is handled here. If write-settings access was granted on the system
     * screen, the stored request continues with the storage-permission step; if not, it is
     * dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: returning from the system "modify system settings" screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    runWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop only send intents to AudioService and do
     * nothing until it is bound; prev and next fall back to moving the local playlist when the
     * service plays another list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or at 0
            // when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another playlist or none, the buttons only move this list's
            // cursor and redraw the rows, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles from the saved preference, not the playlist: SEQUENTIAL becomes SHUFFLE and
            // any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            String message;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, message);
        } else if (id == R.id.indicator_repeat) {
            String message;
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a saved ONE_TRACK
            // becomes ALL_TRACKS with the repeating-all toast.
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                message = getString(R.string.repeating_current_song);
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                message = getString(R.string.repeating_all_songs);
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                message = getString(R.string.repeat_is_off);
                break;
            default:
                return;
            }
            setRepeatMode(repeatMode, message);
        }
    }

    /**
     * Sets up views and both service connections, restores saved track-info and menu state, then
     * starts getting a playlist. Binding waits for onStart, so the connection callbacks below run
     * after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Each tick flips the elapsed-time text between visible and invisible; it is started while
        // paused and ended by stopBlinking.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        setToolbarTitle(R.string.Audio324118_activity_title);
        // Inflates the control bar into the stub; NO_ID leaves the inflated view with the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Runs when the player binds: stores the service, redraws the controls and resumes
        // blinking for a paused track of this list. Then the playlists are reconciled: a service
        // with no or an empty list gets this one without autostart, while a matching service list
        // replaces this one so both fields refer to it and the adapter shows it.
        playerConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                ServiceBinder theBinder = (ServiceBinder) binder;
                audioService = (AudioService) theBinder.serviceReference.get();

                serviceBound = true;

                updatePlayerUi();
                if (blinker != null) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService
                                    .PlaybackState.Paused) {
                                blinker.start();
                            }
                        }
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist sourcePlaylist = audioService.getPlaylist();
                    if (sourcePlaylist == null || sourcePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(sourcePlaylist)) {
                        playlist = sourcePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // A track index from the launching intent wins over resumePending; either
                    // plays once and is then cleared, so a later rebind does not replay it.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        playTrackAt(0);
                        resumePending = false;
                    }

                }
                // Icons follow the saved preferences, which may differ from what the service
                // holds.
                updateShuffleIcon(getSavedShuffleMode());
                updateRepeatIcon(getSavedRepeatMode());
            }

            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }

        };
        // When the cache service binds, it is pointed at its data files and a fresh CacheSyncTask
        // replaces any running one, so row download states match the files on disk.
        cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name,
                                           IBinder binder) {
                ServiceBinder theBinder = (ServiceBinder) binder;
                cacheService = (AudioCacheService) theBinder.serviceReference
                        .get();
                cacheBound = true;
                cacheService.selectFile("audio_cache.dat");
                cacheService.requestLoad("Audio324118_cache.dat");

                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio324118.this;
                cacheTask.execute();
            }

            // A pending cache load is dropped with the connection.
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingLoad = null;
            }
        };

        // The buttons may already have been looked up by updatePlayPauseButtons; a listener is set
        // only on views present in this layout.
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
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // R.id.recycler is required: it is used right away and by many methods without null
        // checks.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }

        // Turns true when the track-info dialog was showing or a lookup was pending; the playlist
        // load below then passes 0 instead of a one-day max age.
        boolean readingSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            readingSavedState = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                readingSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the player binds.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1, meaning no track to start; refreshPlaylistView or the bind
        // callback uses it and resets it.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // If the playlist manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list. The flags are recomputed only on a fresh start, since
        // otherwise they were restored above, and an expand in progress starts the refresh
        // spinner, deferred until the menu exists.
        if (Audio324118_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio324118_track_types, R.array.Audio324118_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio324118_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            // With no manager job running, expandability is decided from the resource arrays: an
            // expandable list is loaded from its saved file and gets the refresh action, any other
            // list is built at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio324118_track_types, R.array.Audio324118_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a cached playlist only if it is less than a day old
                loadPlaylistFile(!showingTrackInfo && !readingSavedState ? 86400000L : 0L);
            } else {
                // Builds the list straight from the four resource arrays with the saved shuffle
                // and repeat modes; the class name serves as playlist id.
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio324118/playlist_750107_698216_324118";
                builder = builder.fromResources(this, R.array.Audio324118_track_files, R.array.Audio324118_track_titles, R.array.Audio324118_track_descriptions, R.array.Audio324118_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to derive colors from the toolbar theme rather than a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info, filled in onPrepareDialog each time it
     * is shown, and 3 is the spinner while a lookup runs. Closing dialog 2 clears showingTrackInfo
     * so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        case 2:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface di1, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface di1) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case 3:
            ProgressDialog trackInfoProgress = new ProgressDialog(this);
            trackInfoProgress.setMessage(getString(R.string.getting_track_info));
            trackInfoProgress.setIndeterminate(true);
            // Cancelling the spinner stops the lookup and removes the dialog so its next showing
            // is rebuilt; with no task pending the cancel only dismisses it.
            trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface di2) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return trackInfoProgress;
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed depending on shareMenuEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; if a spinner was requested before
        // the menu existed, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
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

    /**
     * Cancels any lookup and drops the service and item references; unbinding already happened in
     * onStop, which runs before this.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not handled here, and the ones that set result to false, are
     * passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for items handled here; shuffle submenu items, and repeat items with no
        // playlist, set it false so the base class also sees them.
        boolean result = true;
        switch (item.getItemId()) {
        // Refresh stores scroll position and playback state, then asks the playlist manager to
        // rebuild the list from resources.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // Share text: with a loaded track in the service, its now-playing text (unless it is the
        // no-track placeholder) plus the URI for remote items; otherwise describeTrack of this
        // list's current item; if still empty, a generic line with the app name. Now-playing
        // "Song" from a remote item gives the listening-to string for "Song", then a space and its
        // URI.
        case R.id.share:
            String playing = "";
            String title = null;
            if (audioService != null && audioService.hasTrack()) {
                title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    playing = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (playing.length() > 0) {
                            playing += " ";
                        }
                        playing += item2.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playing = describeTrack(playlist.getCurrentItem());
            }
            if (playing.length() == 0) {
                playing = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playing);
            startActivity(shareIntent);
            break;
        default:
            result = false;
            break;
        }
        if (result) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Saving here keeps the scroll position and current track even if the process is ended later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown: for 2 it copies the stored fields into the view,
     * for 3 it starts the lookup that will fill them.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider and text only when its value is non-empty, so blank values
                // leave no empty headings.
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
                        // The scroll is posted because the new text is not laid out yet; the
                        // stored offset is 0 for fresh info and restores the reader's place after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
        } else if (dialogId == 3) {
            // Live streams use the HTML status lookup unless their URL is null or matches the last
            // failed one, in which case empty metadata is shown at once. Other tracks read tag
            // data: assets through an asset file descriptor, anything else by URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!(isNewBadHtml(item.uri))) {
                        showTrackInfo(item, TrackMetadata.empty());
                    } else {
                        pendingItem = item;
                        HtmlTrackInfoTask.DownloadListener listener = new TrackMetadataListener(this, item);
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        pendingTask = task;
                        try {
                            String source = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path gets the playlist folder as prefix: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                source = folder + "/" + source;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(source);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // No item means nothing to look up: a posted runnable closes the spinner and shows
                // a toast.
                if (handler != null) {
                    handler.post(new ShowUnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * This runs for the HTML listener path only. It clears the pending state
     * first, so a later state save does not record a finished lookup as still in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String detail;
                    // Null metadata, or the object returned by TrackMetadata.empty() compared by
                    // reference, shows only the title. Otherwise the stream details are joined
                    // with line separators: status (0 offline, anything else online), current and
                    // unique listeners, peak, max and bitrate. A non-empty song title appears
                    // under the track title after a blank line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
                        detail = getString(metadata.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + lineSep;
                        detail += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSep;
                        detail += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSep;
                        detail += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSep;
                        detail += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = detail;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup: the pending task and item are dropped, so a later state save does not
     * record a finished lookup as still in progress.
     */
    void resetTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True when the URL is non-null and differs from the last one whose HTML lookup failed; after
     * a failure on URL X, X gives false and any other URL true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is bound, the name is non-empty and the
     * path the service maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Each time the menu opens, the submenu entries matching the saved modes are checked; repeat
     * falls back to the off entry for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int targetId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(targetId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    targetId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    targetId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkItem = subMenu.findItem(targetId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from runWithStoragePermission: a grant sets the sound
     * for the stored track, a denial stops there. The pending pair is cleared after every result,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Back from the background with an expandable list: the ad is refreshed and the manager's
     * status picks the next step. An expanded list is expanded again, a saved one is reloaded if
     * under a day old, any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio324118_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate. The dialog's scroll offset is taken from the
     * live view only while it is showing; otherwise no offset is written and onCreate reads it as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects to both services and registers the receivers each time the activity becomes
     * visible; onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!bindingInProgress)
            {
                bindingInProgress = true;
                // The START action with player type 0 is used for binding; BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent serviceIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound)
        {
            // A failed bind leaves cacheBound false, so the bind is tried again on the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Player broadcasts: state, now-playing text, position, track change and errors, all
            // through the local broadcast manager.
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
            theFilter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, theFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, theFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, theFilter);
            }
        }
        // Draws the controls from what is known now; before the bind completes this shows the idle
        // state.
        updatePlayerUi();
    }

    /**
     * An expandable list is saved on the way out unless the manager is already saving or expanding
     * it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio324118_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The connection is dropped if it was established or is still pending. bindingInProgress
        // is cleared too, so the next onStart binds again.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * -1 means no swatch color, and the control bar keeps its previous background.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Track info needs a non-null item, the ringtone entry also
     * needs phone service, and each option depends on its enabled flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on group id with the track index from the item id. Sound actions first need
     * write-settings access (system screen, result code 50) and then storage access, and each step
     * stores the request in pendingRequestCode and pendingItemIndex. An item id of -1 or an
     * unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            AudioItem clickedItem;
            Intent theIntent;
            boolean needRefresh;
            switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        // Dialog 3's prepare step reads pendingItem to start the lookup.
                        pendingItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    String message;
                    if (playlist != null) {
                        AudioItem theItem;
                        theItem = playlist.getItem(index);
                        if (theItem != null) {
                            message = describeTrack(theItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // download, then play
                if (playlist != null) {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                        // Builds a PendingIntent that plays this index from this playlist,
                        // carrying the playlist id, manager prefix, optional title and a nested
                        // PendingIntent that reloads the saved playlist. Fresh request codes keep
                        // each PendingIntent separate, since PendingIntents with equal intents and
                        // request codes are shared and extras are not part of that comparison.
                        int requestCode = RequestCodes.next();
                        Playlist thePlaylist = playlist;
                        String title = clickedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                        if (thePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", thePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio324118_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio324118_PlaylistManager.createLoadIntent(this, "Audio324118_playlist.json");
                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The download goes to the bound cache service, or by DOWNLOAD intent with
                        // the autoplay extras when it is not bound; a null PendingIntent is
                        // reported with a toast instead.
                        if (autoPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(clickedItem.uri, false, true, autoPlay);
                            } else {
                                theIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                theIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", clickedItem.uri);
                                theIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                                theIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(theIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues the download without playing; live streams and non-cacheable items are
            // skipped.
            case 12: // download without playing
                if (playlist != null) {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null && clickedItem.isCacheable() && !clickedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(clickedItem.uri);
                        } else {
                            theIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            theIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", clickedItem.uri);
                            theIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);

                            startService(theIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs a bound cache service; without one, this action is
                // silently skipped.
                if (playlist != null && cacheService != null) {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; otherwise nothing happens.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    theIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(theIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    theIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(theIntent);
                }
                break;
            case 18: // rewind to start
                // Rewind: for the current track of the active list, seek to 0 and reset its stored
                // progress; for any other track, only reset stored progress, which needs the bound
                // cache service. Rows redraw only when something changed.
                needRefresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        needRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete download
                // Deleting goes through the bound cache service or, if it is not bound, a DELETE
                // intent to it.
                if (playlist != null) {
                    clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            theIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            theIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", clickedItem.uri);
                            startService(theIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds share text: the title followed by the available artist, album and year in
     * parentheses, then the URI for remote items, wrapped in the listening-to string. Title
     * "Song", album "Live", year "2001" and no artist give "Song (Live, 2001)". With no title the
     * URI alone is used; with neither it returns an empty string so callers can apply their own
     * fallback.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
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
                trackInfo = trackTitle;
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
    }

    /**
     * Asks the playlist manager service to load the saved JSON file if it is no older than the
     * given age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to an expand.
     */
    private void loadPlaylistFile(long timeoutInMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.LOAD", null, this, Audio324118_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324118_playlist.json");
        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutInMilliseconds);
        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent theIntent = new Intent("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.SAVE", null, this, Audio324118_PlaylistManager.class);
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324118_playlist.json");
        Audio324118_PlaylistManager.setCurrentPlaylist(playlist);
        startService(theIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result.
     * The builder here gets only name, load mode, saved modes and id, without fromResources; track
     * data travels as resource ids. The refresh spinner runs until PLAYLIST_EXPANDED or an expand
     * error arrives.
     */
    private void expandPlaylist() {
        Intent theIntent = new Intent("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio324118_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio324118/playlist_750107_698216_324118";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();
        Audio324118_PlaylistManager.setCurrentPlaylist(builder.build());
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324118_track_files);
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324118_track_titles);
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324118_track_descriptions);
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324118_track_types);
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324118_playlist.json");
        theIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(theIntent);
        updateRefreshItem();
    }

    /**
     * Shows the current playlist: the adapter is created on first use and afterwards only given
     * the new list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio324118));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // A new CacheSyncTask updates the download states for the list just shown.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();

        // listIndex is written by savePlaybackState and is 0 if never saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play or resume runs only when the service is bound, and starts playback
        // only when the service is stopped or paused on a different playlist, so a track of this
        // list is not interrupted; either way the request is cleared.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    resumePending = false;
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity's own
     * preferences that hold scroll position and current track.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the mode name stored under REPEAT_MODE, defaulting to OFF. Enum valueOf never returns
     * null and throws for an unknown name, so the playlist and service fallback chain is reached
     * only when getModePreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getSavedRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row (0 if none) plus the playlist's player state and current
     * index; commit writes synchronously. Nothing is stored without a layout manager, and
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        // Hold the scroll position
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

    /**
     * True only when the service is bound and reports a playlist that isSameAs this one; most
     * control actions and every player broadcast depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Write-settings access needs a runtime check only from Android M on; earlier versions return
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * First step of setting a sound when write-settings access is missing. After confirmation it
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues with runWithStoragePermission; negative, cancel or any other button drops the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface di1, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                            startActivityForResult(i, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface p1) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Starts the refresh spinner by expanding the action view; if the menu is not built yet,
     * progressWhenReady lets onCreateOptionsMenu start it later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and clears any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. When the service plays this list it sets the seek
     * range to the duration, the position and both times, keeps the title unless it is unset or
     * the placeholder, starts the progress loop while playing and wires user seeks. Otherwise
     * everything returns to the idle, no-track state and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from getPosition or getDuration means unknown and shows as 0:00.
                    String time = "0:00";
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        time = TimeFormatter.format(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(time);
                    time = "0:00";
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        time = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // Each call can post another progressUpdater; the loop ends when the
                        // service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; progress set from code also fires this
                            // listener but is ignored.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }

    /**
     * Runs about once a second while playing, moving the seek bar and elapsed time and posting
     * itself again; once the service is not playing, or onStop has cleared the seek bar, it stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ends the blinking and leaves the time visible; does nothing before the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up on first use and reused afterwards; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause instead of play only when the flag is true and the service plays this list; a
     * true flag for another list still shows play.
     */
    private void updatePlayPauseButtons(boolean updatingPlay) {
        boolean playing = updatingPlay && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves this list's cursor to the index and, when the service is known and the adapter has an
     * item there, hands over the playlist and sends a play intent for that index. trackTitleView
     * is cleared so the title view is looked up again on the next update.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not bound, the play intent is also used to bind and the connection callback
            // redraws the UI; otherwise it is redrawn now.
            if (!serviceBound)
            {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Only the three RingtoneManager types used on this screen have names; any other type throws.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Picks the control tint: the given title color, or with -1 the toolbar theme's text color.
     * The inactive tint is the theme's secondary color for that active color, or equal to it when
     * the theme attribute is missing. Transport buttons and times get the active tint, shuffle and
     * repeat the inactive one until their icon updates change it.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other mode use inactiveColor
     * with the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor, and
     * ALL_TRACKS the plain icon whose final tint is activeColor, applied after the primary-color
     * filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this list and to the service's list, reshuffling for SHUFFLE, then
     * updates the icon, stores the mode and shows the optional message. The service's list is
     * reshuffled only when hasSameOrder reports it differs from this one, or when there is no
     * local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sourcePlaylist = null;
        if (audioService != null) {
            sourcePlaylist = audioService.getPlaylist();
        }
        if (sourcePlaylist != null) {
            sourcePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    shuffleNeeded = !sourcePlaylist.hasSameOrder(playlist);
                }
                if (shuffleNeeded) {
                    sourcePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to this list, then the icon and preference;
     * a null message, as from the menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist liveList) {
        // If the service's list isEqualTo this activity's, the index step is skipped; if it is not
        // isSameAs the new list, nothing is handed over. Otherwise the service's index is kept
        // while it still points at the playing item, else the playing item is found in the new
        // list by item, then by URI; a playing URI found at position 2 makes 2 current. The player
        // state is copied before the handover.
        if (audioService != null && liveList != null) {
            Playlist destinationPlaylist = audioService.getPlaylist();
            if (destinationPlaylist != null) {
                Playlist.checkConsistency();
                if (!destinationPlaylist.isEqualTo(playlist)) {
                    if (!destinationPlaylist.isSameAs(liveList)) {
                        return;
                    }
                    int trackIndex = destinationPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(destinationPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = liveList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = liveList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (liveList.isValidIndex(trackIndex)) {
                        liveList.setCurrentIndex(trackIndex);
                    }
                }
                liveList.playerState = audioService.getState();
            }
            audioService.setPlaylist(liveList);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace the text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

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
     * Switches for the context-menu entries and the share menu item; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent to start once the service is ready, or -1 for none.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives player broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this list, so another
            // list's state never changes this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                // The STATE extra carries the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Stopped:
                        // Stopped resets position and buttons and blanks the title, unless it
                        // already shows the no-track placeholder.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button at position 0 before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws everything, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the time blinking until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so their play states match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action))
            {
                // A seek position from the service moves the bar and elapsed time; nothing happens
                // while the seek bar has not been looked up.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no-track placeholder; non-empty text is blanked while the
                // service is stopped and the title is not the placeholder.
                String currentTitle = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
                if (currentTitle != null && currentTitle.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        currentTitle = "";
                    }
                } else {
                    currentTitle = getString(R.string.no_track);
                }
                setTrackTitle(currentTitle);
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action))
            {
                // A non-null error message replaces the title.
                String currentTitle = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if (currentTitle != null) {
                    setTrackTitle(currentTitle);
                }
            }
        }
    }

    /**
     * statusText keeps the last title even when the view is absent; it is saved with the instance
     * state and compared with the no-track placeholder.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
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
     * Handles playlist manager results: LOADED and EXPANDED adopt the manager's current playlist
     * with the saved modes, sync it into the service and redraw, while an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service has no list or was playing the old one, and the
                // new list is then handed to the service below.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist sourcePlaylist = Audio324118_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The freshly loaded list is written back to its file through the manager.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Paused playback of this list resumes the blinking time.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService
                                .PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file could not be loaded, the list is rebuilt from resources
                // instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist sourcePlaylist = Audio324118_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // No save call here: the expand request was sent with SAVE_AFTER_EXPANDING.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the manager had no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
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
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player, returning whether any record changed so onPostExecute redraws rows only then.
     * activity must be set before execute; the task is cancelled and replaced whenever the list or
     * the cache binding changes.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The owning activity, read from the background thread for its playlist and both services.
         */
        Audio324118 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean anyCacheChanges = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // manageCacheFlag: storage is usable; residentCacheFlag: downloads are allowed
                // now.
                boolean manageCacheFlag = NetworkState.isStorageReady();
                boolean residentCacheFlag = NetworkState.canDownload();
                if (activity.audioService != null) {
                    AudioItem currentItem;
                    boolean activePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only when this list is the service's list can a row be the playing one;
                    // otherwise every item is matched against AudioItem.empty().
                    if (activePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean currentMode = item.matches(currentItem);
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                // A record marked cached whose file is gone, or with storage not
                                // ready, is set back to not downloaded; a DOWNLOADED record not
                                // yet marked cached is marked cached if its file exists, else
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(manageCacheFlag && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(audioUrl, false);
                                        anyCacheChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (manageCacheFlag && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    anyCacheChanges = true;
                                }
                                CacheItem.CacheState resolvedMode = cacheItem.state;
                                // Queued items are queued again when downloads are allowed; rows
                                // left PLAYING or STREAMING that are not the current track of the
                                // active list become STOPPED.
                                if (residentCacheFlag && resolvedMode == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (((resolvedMode == CacheItem.CacheState.PLAYING) || (resolvedMode == CacheItem.CacheState.STREAMING))
                                        && (!activePlaylist || !currentMode)) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    anyCacheChanges = true;
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activePlaylist && currentMode) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(audioUrl, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    anyCacheChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    anyCacheChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (activity.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.cached) {
                                    if (manageCacheFlag && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(audioUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (manageCacheFlag && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                anyCacheChanges = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }
            return new Boolean(anyCacheChanges);
        }

        /**
         * Redraws rows only when the task was not cancelled, the recycler exists and some record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean anyChanges = (Boolean)obj;
            if (!isCancelled()) {
                boolean safeToUpdate = false;
                if (activity.recyclerView != null) {
                    safeToUpdate = true;
                }
                if (safeToUpdate && anyChanges) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

/**
 * Receives the HTML status result for a live stream; a result opens dialog 2 through
 * showTrackInfo.
 */
final class TrackMetadataListener implements HtmlTrackInfoTask.DownloadListener
{
    private final Audio324118 audio;
    private final AudioItem item;

    TrackMetadataListener(Audio324118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackData)
    {
        audio.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -1 and -3 keep the stream URL in lastBadHtml; other codes are
        // ignored.
        switch (errorCode)
        {
            case -3:
            case -1:
                // A later info request for the same URL then skips the download and shows empty
                // stream details.
                audio.lastBadHtml = url;
        }
    }
}

/**
 * Receives tag data for a file or asset track: closes the spinner, clears the pending lookup,
 * fills the dialog fields with title, description and artist, album and year (blank when no data),
 * and opens dialog 2 at the top.
 */
final class TrackInfoLoadedListener implements TrackInfoListener
{
    private final Audio324118 audio;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio324118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // 3: loading dialog, 2: track info dialog
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.stopBlinking();
        audio.showDialog(2);
    }
}

/**
 * Runs when an asset cannot be opened: shows the info dialog with only the title and description.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    private final Audio324118 audio;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio324118 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // 3: loading dialog, 2: track info dialog
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.stopBlinking();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/**
 * Runs when dialog 3 is prepared with no item: closes the spinner and reports that no info could
 * be fetched.
 */
final class ShowUnableToGetInfoRunnable implements Runnable
{
    private final Audio324118 audio;

    ShowUnableToGetInfoRunnable(Audio324118 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // 3: loading dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
}
