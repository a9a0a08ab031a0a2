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
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Serves as its own listener for the control buttons, where onClick dispatches on the view id, and
 * for the adapter's track clicks and per-track context menus.
 */
public class Audio564393 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private static boolean defaultFlag = true;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors only while it is still -1, and
     * both share paths pass it to AppColors.getAppName when no track text is available.
     */
    int accentColor = -1;
    /**
     * Tone type waiting for a permission answer: 1, 2 or 3, the values of
     * REQUEST_WRITE_SETTINGS_RINGTONE, _NOTIFICATION and _ALARM, or -1 when nothing is pending. It
     * doubles as the runtime permission request code, and each accept, deny and cancel path puts
     * it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode; the two are set and cleared together, and
     * onActivityResult resumes only when neither is -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast kept for showToast, so a new message replaces the text of the toast already
     * showing instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Starting icon colours. applyThemeColors overwrites both from onCreate; when it receives -1
     * and the theme has no toolbar_theme attribute, activeIconColor keeps this starting value and
     * inactiveIconColor is copied from it.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564393_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A primaryColor of -1 means no toolbar colour is offered: toolbarColor and the control bar
     * background then stay as they are, while the icon and text colours are still reapplied from
     * textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            // Set the background color of the music controls.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            // findViewById can come back null here; then only the toolbarColor field changes.
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Set various icon colors.
        applyThemeColors(textColor);
    }

    /**
     * Null until playerConnection connects and cleared again in onDestroy; each use checks it,
     * because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so onStart and playTrack don't issue a second bind
     * while the first is still pending; onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBindPending = false;
    /**
     * Handles the AudioService binding: it takes over the service instance, reconciles the
     * service's playlist with this activity's, and performs any playback the launching intent
     * asked for once the service is there.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through the binder's serviceReference; get() can yield null,
            // so the code below checks audioService again before using it.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;
            // Runs before the null check; with a null service it shows the idle no-track state.
            updatePlayerControls();

            if (audioService != null) {
                // Paused on this activity's playlist: the elapsed time blinks as the pause cue,
                // the same as in the Paused branch of AudioServiceReceiver.
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Blink the current time.
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            // Try to get the same playlist the service is using, but don't start playing from it.
            if (playlist != null && audioService != null) {
                // Three cases follow: the service has no playlist and takes this one; it holds one
                // that isSameAs this one, and the activity adopts the service's instance so both
                // sides share one current index and player state; or it holds a different list,
                // which the service keeps while these controls show the idle state.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Start index 0 and autostart off, so handing the list over does not start
                    // playback by itself.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // Update the current playlist, in case we returned from another activity.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Okay to use this playlist, but don't start playback.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Refresh the playlist view.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        // An adapter exists only once refreshPlaylistView has run; before that
                        // there is nothing to refresh.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested through the AutoPlayTrack extra is played once and then
                // cleared so a later reconnection does not restart it; it also supersedes
                // pendingRefresh, which would otherwise start track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are refreshed after binding because getShuffleMode and getRepeatMode can fall
            // back to the service's modes when no settings preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Set true in onStart right after bindService, before the connection arrives, and again by
     * onServiceConnected; onStop unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Context-menu actions that need it fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            // Start loading our cached files.
            cacheService.selectFile("audio_cache.dat");
            // Both calls are made before the sync task below starts reading cache entries through
            // hasItem and getCacheItem.
            cacheService.requestLoad("Audio564393_cache.dat");

            // Cancels a running sync so only the newest task updates the list; onPostExecute
            // checks isCancelled before touching the adapter.
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // The task reads playlist, audioService, cacheService and recyclerView through this
            // field, so it has to be set before execute.
            cacheSyncTask.activity = Audio564393.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheSync = null;
        }
    };
    /**
     * Each run flips the elapsed-time view between visible and invisible. Starting from
     * titleBlinkVisible false, the first run hides the view and sets the flag to true, the second
     * shows it again, and so on. Pausing starts the timer, and startTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without the view there is nothing to toggle and the flag keeps its value.
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Text last passed to setTrackTitle, kept even when the view is missing and saved across
     * recreation. Several paths compare it with R.string.no_track to decide whether the shown
     * title may be replaced.
     */
    private String statusText;
    /**
     * Feature switches, all true here: the first three and shareEnabled decide which context-menu
     * entries appear and are acted on, and shareAsAction pins the share item to the action bar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    // Options menu.
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu starts the
     * spinner when it sees it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it true for expandable
     * playlists, and it is saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the track resources go through the playlist
     * manager; it makes onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    // Toolbar color.
    private int toolbarColor;

    // Playlist stuff.
    private Playlist playlist;

    // Player controls and animations.
    private boolean titleBlinkVisible = false;
    /**
     * Views found lazily by the set-text helpers. titleView and seekBar are cleared in onStop, and
     * titleView also in playTrack, so the next use looks the current view up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it is playing and copies the position into the seek
     * bar and elapsed time; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar schedules the next poll only while the service
                    // is playing; once it stops, updatePlayerControls or a Playing broadcast
                    // starts polling again.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Found lazily and kept; updatePlayPauseButtons shows exactly one of the two when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Broadcast receivers and list.
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered in onStart, then unregistered and nulled in onStop, so a non-null receiver field
     * means it is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the PlaylistAdapter once refreshPlaylistView has run; several paths call
     * notifyDataSetChanged on it to redraw the rows' state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * At most one sync task is referenced; it is cancelled and replaced on each refresh or cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionTask pendingCacheSync;

    // Track info.
    private View trackInfoView;
    /**
     * Track-info dialog state. onPrepareDialog copies these fields into the dialog,
     * onSaveInstanceState stores them and onCreate restores them, so the dialog comes back with
     * its text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. onPrepareDialog for the wait dialog starts a fetch for it,
     * and it is saved as GettingTrackInfo so a recreated activity counts as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled when the wait dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a value written on another thread is seen by the UI thread.
     * isDifferentFromLastHtml compares a live stream's uri with it to decide whether the HTML
     * fetch runs again.
     */
    volatile String lastTrackInfoHtml;

    // Intent extras.
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 once a playlist and the service are available; onCreate starts it false and
     * each path that acts on it clears it.
     */
    private boolean pendingRefresh;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Set when the system retains state for a configuration change and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Build the "Listening to..." message for sharing from the playlist.
     * @param audioItem the {@link AudioItem} to build the message for.
     * @return the message.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Stays empty for a null item or one with neither title nor uri, which makes the method
        // return an empty string.
        String currentTitle = "";

        if (audioItem != null) {
            String baseTitle = audioItem.title;

            if (baseTitle != null && baseTitle.length() > 0) {
                currentTitle = baseTitle;

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Metadata goes in parentheses, comma-separated, in the order album, artist, year,
                // skipping empty parts. With title "Song", no album, artist "Band" and year "1999"
                // the text becomes "Song (Band, 1999)"; with only a year it is "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    currentTitle += " (";

                    if (hasAlbum) {
                        currentTitle += album;

                        if (hasArtist)
                            currentTitle += ", " + artist;

                        if (hasYear)
                            currentTitle += ", " + year;
                    }
                    else if (hasArtist) {
                        currentTitle += artist;

                        if (hasYear)
                            currentTitle += ", " + year;
                    }
                    else if (hasYear) {
                        currentTitle += year;
                    }

                    currentTitle += ")";
                }

                // Remote items also carry their address, so the text for a stream ends with a
                // space and the item's uri.
                if (audioItem.isRemote()) {
                    // Append the stream address.
                    if (currentTitle.length() > 0)
                        currentTitle += " ";

                    currentTitle += audioItem.uri;
                }
            }
            else {
                // No real title. Use the source if we have one.
                String src = audioItem.uri;
                // An untitled item falls back to its uri alone, with no metadata and no second
                // copy of the uri.
                if (src != null && src.length() > 0)
                    currentTitle = audioItem.uri;
            }
        }

        // An empty result lets callers substitute the app-name message; otherwise the text is
        // wrapped in the listening_to string.
        return currentTitle.length() > 0 ? getString(R.string.listening_to, currentTitle) : "";
    }

    /**
     * Checks permissions if needed, then sets the indicated track as the specified type
     * of ringtone.
     * @param setType  The ringtone type to which to set the indicated track
     * @param trackIndex The index of the track to set as a ringtone
     */
    private void setTrackAsTone(final int setType, final int trackIndex) {
        // Check to see if we have external storage permission.
        permissionRequestCode = setType;
        // Both values go into fields because the permission answer arrives later, in
        // onRequestPermissionsResult or through the rationale dialog.
        pendingTrackIndex = trackIndex;

        // Storage permission is needed before the ringtone service gets the track; setType doubles
        // as the request code, so onRequestPermissionsResult can tell the three tone types apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks first; only its OK button requests the permission,
                // with the stored code.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio564393.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel or any other button drops the pending request.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog drops the pending request the same way.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    setType);
            }
        }
        else {
            // Permission already held: the type maps to its RingtoneManager constant. A setType
            // other than 1, 2 or 3 does nothing but still clears the pending state below.
            switch (setType) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The work was done synchronously, so nothing is left pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the ringtone service to set the indicated track as the given ringtone type.
     * @param trackIndex The index of the track
     * @param ringtoneType The {@link RingtoneManager} ringtone type
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // Checks run in order, each failure showing a long toast and stopping: external storage
        // mounted, playlist present, index valid with an item, item not a live stream, and for
        // ringtones a phone radio. Only then does SetRingtoneService get the item, the playlist
        // folder and the type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex))
                    trackItem = playlist.getItem(trackIndex);

                if (trackItem != null) {
                    // Live streams can't become tones; the toast names the tone type through
                    // getRingtoneTypeName, which accepts the three RingtoneManager types passed
                    // here.
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Without telephony a ringtone is refused, while notification and alarm sounds
                    // are still allowed.
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", trackItem);
                    ringtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.LOAD", null,
                this, Audio564393_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564393_playlist.json");
        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives fetched track metadata. The fetch state is cleared at once, and the dialog work is
     * posted to the main-thread handler so it runs on the UI thread whichever thread calls this.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata md) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
           handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss our "Please wait..." progress dialog.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);

                    // Get the shoutcast info if any and add it to the description.
                    if (md != null && md != TrackMetadata.empty()) {
                        // Item title and song title are separated by one empty line: an item
                        // titled "Radio" whose metadata song title is "Tune" shows "Radio", an
                        // empty line, then "Tune".
                        String newline = System.getProperty("line.separator");
                        String separator = newline + newline;

                        String metadataTitle = md.getSongTitle();
                        if (metadataTitle.length() > 0)
                            trackInfoTitle = item.title + separator + md.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five rows joined by the line separator with none after the last: online
                        // or offline (status 0 counts as offline), current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        String shoutcastStats = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        shoutcastStats += getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + newline;
                        shoutcastStats += getString(R.string.metadata_peak_listeners, md.peakListeners) + newline;
                        shoutcastStats += getString(R.string.metadata_max_listeners, md.maxListeners) + newline;
                        shoutcastStats += getString(R.string.metadata_bitrate, md.bitrate);
                        trackInfoShoutcast = shoutcastStats;
                    }
                    else {
                        // No metadata, or the empty instance compared by reference: plain title
                        // and no statistics section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog once and calls onPrepareDialog before each
                    // showing, which is where these fields reach the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info fetch: no running task and no pending item are left to save.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null src that differs from lastTrackInfoHtml; a null uri returns false,
     * so onPrepareDialog opens the dialog without fetching anything.
     */
    private boolean isDifferentFromLastHtml(String src) {
        return src != null && !src.equals(lastTrackInfoHtml);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its display string; TYPE_RINGTONE keeps the default resource,
     * and any type other than the three listed throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = R.string.ringtone;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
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
     * statusText is recorded even when the view can't be found, so the title survives into the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // The view is looked up again after titleView has been cleared, which playTrack and onStop
        // do.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed-time text.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local current index moves first, even without a service. The item comes from the
     * adapter, so before refreshPlaylistView has created one nothing is sent; with a service, the
     * whole playlist is handed over with autostart off and the play action carries the index as
     * TRACK_INDEX.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                // The intent targets the action and class the service instance reports for itself.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
                startService(serviceIntent);

                titleView = null; // Updated asynchronously from updatePlayerControls().

                // Bind to the service if necessary.
                if (!serviceBound) {
                    // Binds with the same play intent; updatePlayerControls then runs from
                    // onServiceConnected.
                    serviceBindPending = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Plays the clicked track.
     * @param trackIndex the index of the track to play.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands a newly loaded playlist to the service, carrying over the service's current track
     * and player state.
     * @param newPlaylist the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to hand over. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service's list matches the list this activity showed before the swap
                // (isEqualTo), index reconciliation is skipped and only the player state is
                // carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some unrelated playlist keeps it; the method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is kept when the item there is the one the
                    // service reports as current. Otherwise the new list is searched for that
                    // item, first by indexOf and then by uri: a current item found only by uri at
                    // position 5 makes 5 the new current index, and no current item leaves -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index rejected by isValidIndex, such as -1, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list inherits the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }

            // Unlike playTrack, autostart is left as it is here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each entry's item id is the track index and its group id the action, which is how
     * onContextItemSelected recovers both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    contextMenu.setHeaderTitle(trackItem.title);
                    // Track info is offered only when the index yields an item; otherwise the
                    // header falls back to a generic title, while the remaining entries still
                    // appear.
                    contextMenu.add(GROUP_ID_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio; notification and alarm entries
                // don't.
                if (ringtoneEnabled && hasPhoneRadio()) {
                    contextMenu.add(GROUP_ID_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    contextMenu.add(GROUP_ID_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    contextMenu.add(GROUP_ID_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        // Test for write settings permission on API 23+ devices.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back or a touch outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The playlist goes into the manager's shared slot before the SAVE intent starts the service,
     * since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.SAVE", null,
                this, Audio564393_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564393_playlist.json");
        Audio564393_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a fresh expansion: a starting playlist with the same name, load mode, modes and id as
     * the one onCreate builds goes into the shared slot, and the intent names the four track
     * resource arrays and asks for a save afterwards. PLAYLIST_EXPANDED stops the spinner started
     * here, as does an ERROR broadcast with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio564393_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio564393/playlist_750107_698216_564393";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist startPlaylist = builder.build();
        Audio564393_PlaylistManager.setSharedPlaylist(startPlaylist);

        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564393_track_files);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564393_track_titles);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564393_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564393_track_types);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564393_playlist.json");
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the list, restarts the cache sync, restores the saved scroll
     * position and then, if the service is bound, carries out a pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The first call creates the adapter with this activity as its listener; later calls give
        // the existing adapter the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audio564393));
        }
        else {
            // Set the new playlist into the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        // Scroll position written by saveListState under listIndex in this activity's own
        // preferences, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a service the request stays in autoPlayTrack for onServiceConnected. With one,
        // the track plays only if the service is stopped, or paused on a different playlist.
        // Example: autoPlayTrack 2 with the service paused on this same playlist leaves playback
        // alone and still clears the request.
        if (playlist != null && audioService != null) {
            // Play the indicated track.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsPlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !servicePlaylistIsPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingRefresh) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean servicePlaylistIsPlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !servicePlaylistIsPlaylist) {
                    playTrack(0);
                }
            }

            // Cleared whenever the service was available, whether or not anything played.
            pendingRefresh = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getSettingsPreferences();
        // With preferences available the result is never null: a missing key yields OFF, and a
        // stored name that isn't a RepeatMode constant makes valueOf throw
        // IllegalArgumentException. The playlist, service and OFF fallbacks below apply only when
        // no preferences object is returned.
        Playlist.RepeatMode repeatMode = settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;

        if (repeatMode == null) {
            // Look for a playlist repeat mode.
            if (playlist != null) {
                return playlist.repeatMode;
            }

            // Look for a service repeat mode.
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            // Return a known default.
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences settings = getSettingsPreferences();
        // Same rules as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as default.
        Playlist.ShuffleMode shuffleMode = settings != null ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffleMode == null) {
            // Check the playlist.
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            // Check the service.
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            // Return a known default.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it; text
     * appears as a toast only when non-empty, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Save the change.
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }

        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * Local list first: choosing SHUFFLE reshuffles it, while SEQUENTIAL only changes the mode
     * field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // This local variable hides the field from here on; the field is reached as this.playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder says its order differs from
            // the local list's, so a service list already in the local order is left as is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Pick a new shuffled list unless we're already shuffling it.
                if (this.playlist == null || !playlist.hasSameOrder(this.playlist))
                    playlist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save the change.
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null) {
            if (text.length() > 0) {
                showToast(text);
            }
        }
    }

    /**
     * Indicate that we've begun the expanding and loading process.
     */
    private void startRefreshSpinner()
    {
        // Start the progress spinner, or remember to start it once the menu item exists.
        if (refreshItem != null) {
            // The refresh item's action view serves as the spinner; refreshSpinning is cleared
            // because nothing is left pending.
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Indicate the we've finished the expanding and loading process.
     */
    private void stopRefreshSpinner()
    {
        // Stop the progress spinner.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        // Cleared even without a menu item, so a later onCreateOptionsMenu won't restart the
        // spinner.
        refreshSpinning = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service, but only when the service
     * holds this activity's playlist; otherwise the controls reset to the idle no-track state.
     */
    private void updatePlayerControls() {
        // Looked up anew on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress values are positions
                    // in the same units getPosition returns.
                    seekBar.setMax(audioService.getDuration());

                    // Set the title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Set the position.
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00 with the bar at the start.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int currentDuration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(currentDuration != -1 ? TimeFormatter.format(currentDuration) : "0:00");

                    boolean isPlaying = audioService.isPlaying();
                    // Starts the once-a-second progress polling.
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Stopped
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Only drags by the user seek, and only while the service
                // still holds this playlist; the elapsed text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Don't report current progress for another media file.
                seekBar.setEnabled(false);
                // Idle state: the progress would belong to another playlist or to no track, so
                // none is shown and the title reads no_track.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and leaves the elapsed time visible.
                startTitleBlink();

                // Redraws the rows so their state matches the idle controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // SEQUENTIAL, like any other value, restores the normal shuffle icon in the inactive
            // colour; SHUFFLE only recolours, keeping the icon already set.
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            // OFF and unlisted values show the plain repeat icon in the inactive colour; ONE_TRACK
            // switches to the repeat-one icon and ALL_TRACKS to the plain icon, both in the active
            // colour.
            switch (repeatMode) {
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveIconColor,
                        android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeIconColor,
                            android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service is playing this activity's playlist; in
        // every other case the play button shows.
        boolean display = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (display) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (display) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this activity's, whatever the
     * playback state; false with no service or no local playlist. Broadcast handling, seeking and
     * the previous and next buttons all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSameAs(servicePlaylist);
            }
        }

        return false;
    }

    /**
     * Stops the blink timer and leaves the elapsed time visible. Does nothing while
     * currentTimeView has not been looked up, in which case the timer keeps running.
     */
    void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row, plus the player state name and current index, in this
     * activity's preferences; called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Save the most recent list position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, returned when no row is fully visible, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen, restores saved dialog and menu state, reads the autoplay extra and either
     * builds the playlist at once or leaves it to the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below are expected to exist once the superclass has run.
        super.onCreate(savedInstanceState);

        // Save a reference to the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title.
        setToolbarTitle(R.string.Audio564393_activity_title);

        // Inflate the music controls.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout.
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            playerControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = playerControlsStub.inflate();
            if (inflatedView == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Set the click listeners of the music controls.
        if (playButton == null) {
            // Every control routes to onClick, which dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up the RecyclerView and LayoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout has to provide R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color.
        if (accentColor == -1)
            accentColor = AppColors.getAccentColor(this);

        // True when the track-info dialog was showing or a fetch was pending; it makes the
        // playlist load below use a max age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // Key as written by onSaveInstanceState; both sides have to use the same strings.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // A pending fetch counts as restoring track info even when the dialog wasn't showing
            // yet.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0, the top, when the dialog was not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Menu-related flags. When the manager is already loading, the restored needRefresh
            // and playlistExpandable are kept as they are; otherwise playlistExpandable is
            // recomputed below.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Get values as the root activity from the intent extras.
        Intent mainIntent = getIntent();
        // AutoPlayTrack names a track to start once the service and playlist are ready; -1 means
        // none.
        if (mainIntent != null) {
            autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
            mainIntent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // Load an expandable playlist through the playlist manager, or build it here if not.
        if (!Audio564393_PlaylistManager.isLoading(this)) {
            // Manager idle: decide now whether the track resources go through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564393_track_types,
                R.array.Audio564393_track_files);

            // The manager loads in the background and broadcasts the result. Restoring track info
            // passes a max age of 0; otherwise 1000*60*60*24 = 86,400,000 ms, one day.
            if (playlistExpandable) {
                // The playlist manager loads the playlist in the background and broadcasts when done.
                needRefresh = true;

                // Reload the playlist right away while restoring track info; otherwise allow a day-old copy.
                if (showingTrackInfo || restoringTrackInfo)
                    loadPlaylist(0);
                else
                    loadPlaylist(1000 * 60 * 60 * 24);
            }
            else {
                // Build a playlist right now and show it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio564393/playlist_750107_698216_564393";
                // Built from the file, title, description and type arrays, with the modes from the
                // settings preferences and this class's name as its id; refreshPlaylistView then
                // shows it.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio564393_track_files,
                        R.array.Audio564393_track_titles,
                        R.array.Audio564393_track_descriptions,
                        R.array.Audio564393_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // Manager already busy: a fresh start recomputes whether the list is expandable, while
            // a restore keeps the bundle values; the playlist itself will arrive by broadcast.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564393_track_types,
                        R.array.Audio564393_track_files);
            if (Audio564393_PlaylistManager.isExpanding(this)) {
                // The expanding process is underway. Start the progress spinner.
                startRefreshSpinner();
            }
        }

        // Ensure that the volume controls affect the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        findViewById(R.id.contentAdLayout);
        AdManager.load();

        // Get the rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply the theme colors.
        applyThemeColors(-1);
    }

    /**
     * Sets the control colours. An argument other than -1 becomes the active colour; -1 takes it
     * from the toolbar theme's text colour, or keeps the current one when the theme has no
     * toolbar_theme attribute. The inactive colour is the theme's secondary colour when that
     * attribute exists, and equals the active one otherwise.
     */
    private void applyThemeColors(int defaultTextColor) {
        if (defaultTextColor == -1) {
            int toolbarThemeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyle != 0) {
                this.activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle));
            }
        }
        else {
            this.activeIconColor = defaultTextColor;
        }

        this.inactiveIconColor = this.activeIconColor;

        // Overwrite the colors if this activity also uses a toolbar theme.
        int toolbarThemeStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeStyle != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeStyle),
                    activeIconColor);
        }

        // Play, pause, previous, next, title and both times take the active colour; the shuffle
        // and repeat indicators start in the inactive colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.activeIconColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.activeIconColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(this.activeIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(this.inactiveIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.activeIconColor);
    }

    /**
     * Connects everything onStop disconnects: both service bindings and the three local receivers,
     * each guarded so a repeat call doesn't bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Manage the AudioService.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // bindService hands this intent to the service's onBind rather than onStartCommand, so
            // it only connects and, with BIND_AUTO_CREATE, creates the service; no playback is
            // requested.
            Intent serviceIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            // Marked bound at once, before the connection arrives, so a quick second onStart
            // doesn't bind again.
            cacheBound = true;
        }

        if (audioReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors.
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Playlist manager outcomes: loaded, not loaded, saved, expanded and errors.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // If the service connection hasn't arrived yet this shows the idle state;
        // onServiceConnected refreshes the controls again.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist if not done already.
        if (playlistExpandable && !Audio564393_PlaylistManager.isSaving(this)) {
            // Expandable playlists are written out unless the manager is already saving.
            savePlaylist();
        }

        // The sync task reads the service fields, so it is stopped before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is unbound too, since bindService has already registered the connection.
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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

        // Don't reference anything derived from the service.
        titleView = null;
        seekBar = null;

        // Stop the progress spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Kill running track info threads.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Stopped so its Runnable no longer touches this activity's views.
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the activity pauses, so refreshPlaylistView can
        // scroll back to it.
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background with a manager-built playlist: status EXPANDED starts
        // another expansion, SAVED reloads the file with a max age of 86,400,000 ms, one day, and
        // other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio564393_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction the share item is always in the action bar with its icon; without it
        // the item is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Set the icon.
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needRefresh is set; a spinner requested before the
        // menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            // A null refreshItem makes startRefreshSpinner only set its flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null)
        {
            // Checks the radio entry that matches the stored mode: SEQUENTIAL checks off, anything
            // else checks on.
            item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null)
                item.setChecked(true);
        }

        item = menu.findItem(R.id.repeat_mode);
        subMenu = item != null ? item.getSubMenu() : null;
        if (subMenu != null)
        {
            // OFF and any mode not listed check the off entry.
            int itemId = R.id.repeat_mode_off;

            switch (getRepeatMode()) {
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
            }

            item = subMenu.findItem(itemId);
            if (item != null)
                item.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The switch only records a chosen mode; modes are applied after it.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                break;
            case R.id.share:
                String nowPlaying = "";

                // Share text comes from the service when it has a track: its now-playing text
                // unless that is the no_track text, then the address of a remote item. Example:
                // text "Song" for a remote item gives the listening_to message for "Song", a space
                // and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    // Track.
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }

                    // Stream.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        // Append the stream address.
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";

                        nowPlaying += audioItem.uri;
                    }
                }
                else {
                    // Without a service track, the local playlist's current item is described by
                    // buildNowPlayingText; a current index of -1 leaves the text empty.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the app name inside the listening_to string.
                if (nowPlaying.length() == 0) {
                    // Fall back to the app name.
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }

                // ACTION_SEND with plain text is started directly, without a chooser.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The list position is saved first so refreshPlaylistView, run when PLAYLIST_EXPANDED
            // arrives, scrolls back to it.
            case R.id.refresh:
                // Save the list position.
                saveListState();

                // Expand and save the playlist, putting up the refresh spinner.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Changing the shuffle mode still lets the superclass handle the item.
        if (shuffleMode != null) {
            setShuffleMode(shuffleMode, null);
        }

        // A repeat choice is handled here only when a playlist exists; otherwise the item falls
        // through to the superclass.
        if (repeatMode != null && playlist != null) {
            setRepeatMode(repeatMode, null);
            handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /******************************************************************************/
    /* Dialogs                                                                    */
    /******************************************************************************/
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog; onCreateDialog passes any other id to the superclass.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Remember that we aren't showing track info.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Remember that we aren't showing track info.
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                // Indeterminate wait shown while track info is fetched; the fetch itself starts in
                // onPrepareDialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait cancels the fetch and removes the dialog, so the next
                // showDialog builds a fresh one; with no task running nothing is removed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Kill running track info threads.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Dismiss the dialog.
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog: it fills the track-info view from the fields,
     * or starts the fetch that the wait dialog stands for.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case DIALOG_TRACK_INFO:
                // Each section below shows its heading, divider and text only when the text is
                // non-empty and hides all three otherwise; a missing view is skipped.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (vArtistHeading != null) vArtistHeading.setVisibility(View.VISIBLE);
                        if (vArtistLine != null) vArtistLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vArtistHeading != null) vArtistHeading.setVisibility(View.GONE);
                        if (vArtistLine != null) vArtistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (vAlbumHeading != null) vAlbumHeading.setVisibility(View.VISIBLE);
                        if (vAlbumLine != null) vAlbumLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vAlbumHeading != null) vAlbumHeading.setVisibility(View.GONE);
                        if (vAlbumLine != null) vAlbumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View vYearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (vYearHeading != null) vYearHeading.setVisibility(View.VISIBLE);
                        if (vYearLine != null) vYearLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vYearHeading != null) vYearHeading.setVisibility(View.GONE);
                        if (vYearLine != null) vYearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (vShoutcastHeading != null) vShoutcastHeading.setVisibility(View.VISIBLE);
                        if (vShoutcastLine != null) vShoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vShoutcastHeading != null) vShoutcastHeading.setVisibility(View.GONE);
                        if (vShoutcastLine != null) vShoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (vDescriptionHeading != null) vDescriptionHeading.setVisibility(View.VISIBLE);
                        if (vDescriptionLine != null) vDescriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // only a visible description restores the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (vDescriptionHeading != null) vDescriptionHeading.setVisibility(View.GONE);
                        if (vDescriptionLine != null) vDescriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                // Fetch for the pending item. Live streams use the HTML task unless the uri equals
                // lastTrackInfoHtml, in which case the dialog opens with empty metadata; asset
                // items read an opened asset descriptor; other items use the remote metadata task.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        String lastSrc = trackItem.uri;

                        if (isDifferentFromLastHtml(lastSrc)) {
                            pendingTrackItem = trackItem;
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio564393$16(this, trackItem));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] { trackItem.uri });
                        }
                        else {
                            // Show the track info without fetching it again.
                            showTrackInfoDialog(trackItem, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        TrackInfoListener trackInfoTaskCallback = new Audio564393$17(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoTaskCallback);
                            trackInfoTask = assetTask;

                            try {
                                String src = trackItem.uri;
                                // Asset tracks are opened relative to the playlist's audio folder.
                                // With folder "audio" and src "a.mp3" the path is "audio/a.mp3"; a
                                // null playlist or a null or empty folder uses src as is.
                                String audioRoot = playlist != null ? playlist.folder : null;
                                if (audioRoot != null && !"".equals(audioRoot))
                                    src = audioRoot + "/" + src;
                                // openFd throws IOException for a missing asset; then the fetch
                                // state is cleared and a Runnable is posted to the handler.
                                AssetFileDescriptor afd = getAssets().openFd(src);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio564393$18(this, trackItem));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(trackInfoTaskCallback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else {
                    // No pending item: a Runnable is posted to the handler instead of starting a
                    // fetch.
                    if (handler != null) {
                        handler.post(new Audio564393$19(this));
                    }
                }
                break;
        }
    }

    /******************************************************************************/
    /* Clicks and Context Menu                                                    */
    /******************************************************************************/
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves itself; otherwise only the local
                // current index moves and the rows are redrawn, with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, announcing the new state with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch is saved so the recreated activity counts as restoring track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes are the tone types set by setTrackAsTone. A grant calls setTrackAs directly
     * with the stored track index, and a denial does nothing. Every path, including codes passed
     * to the superclass, ends with both pending values reset to -1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE: {
                // Only the first result is checked, since one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_SETTINGS_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_SETTINGS_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Stop waiting.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are the track indexes set in onCreateTrackContextMenu; -1 marks an item not
        // created there, which goes to the superclass.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Storing the item and showing the wait dialog makes onPrepareDialog start
                        // the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    }
                }
                break;
            case GROUP_ID_RINGTONE:
                if (ringtoneEnabled) {
                    // With write-settings access the storage check follows in setTrackAsTone;
                    // without it the user is first sent to the system screen, and onActivityResult
                    // resumes.
                    if (canWriteSettings()) {
                        setTrackAsTone(REQUEST_WRITE_SETTINGS_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_RINGTONE, index);
                    }
                }
                break;
            case GROUP_ID_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsTone(REQUEST_WRITE_SETTINGS_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_ID_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackAsTone(REQUEST_WRITE_SETTINGS_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_WRITE_SETTINGS_ALARM, index);
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if (shareEnabled) {

                    String nowPlaying = "";
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Per-track share text, falling back to the app-name message when the
                            // item has neither title nor uri.
                            nowPlaying = buildNowPlayingText(trackItem);
                            if (nowPlaying.length() == 0) {
                                // Fall back to the app name.
                                nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                            }

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Download and then play: the play request travels as a PendingIntent handed to the
            // cache service with the download, either through download() or as the AUTOPLAY_INTENT
            // extra with AUTOPLAY true; it carries the track index, playlist id, manager prefix,
            // title and a second PendingIntent that reloads the saved playlist file.
            case GROUP_ID_DOWNLOAD_NOW:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Intents that differ only in extras match when PendingIntents are looked
                        // up, and with flags 0 a match keeps its old extras, so the request code
                        // is what separates one track's play request from another's.
                        int tag = RequestCodes.next();
                        String title = item1.title;

                        // Build our intent.
                        Intent iPlay = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY", null, this, AudioService.class);
                        iPlay.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
                        iPlay.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            iPlay.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", playlist.id);
                        }

                        iPlay.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX", Audio564393_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            iPlay.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);

                        // Let the service reload the saved playlist when it starts playing.
                        Intent reloadIntent = Audio564393_PlaylistManager.createLoadIntent(this, "Audio564393_playlist.json");
                        iPlay.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        reloadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, tag, iPlay, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the request directly; otherwise
                            // AudioCacheService is started with the DOWNLOAD action.
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent iDown = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                iDown.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item1.uri);
                                iDown.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                                iDown.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(iDown);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, for cacheable, non-live items only.
            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        }
                        else {
                            Intent iDown = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            iDown.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                            iDown.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
                            startService(iDown);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item3 = playlist.getItem(index);
                    if (item3 != null) {
                        cacheService.cancelDownload(item3.uri);
                    }
                }
                break;
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_ALT:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track.
            case GROUP_ID_CACHE_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        // Pause it.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(iPause);
                    }
                }
                break;
            case GROUP_ID_CACHE_STOP:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        // Stop it.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(iStop);
                    }
                }
                break;
            // The current track is also rewound with seekTo(0); for any row the cache's stored
            // progress becomes 0 when the cache service is bound, and the rows are redrawn only if
            // something was reset.
            case GROUP_ID_CACHE_RESET:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playing) {
                        // Set its position to zero.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        reset = true;
                    }

                    if (reset) {
                        // Refresh the view.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_ID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        // Deletes through the bound service, or by starting AudioCacheService with
                        // the DELETE action.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                        }
                        else {
                            Intent iDel = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            iDel.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item2.uri);
                            startService(iDel);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Context-menu group ids; they are case labels in one switch, so duplicates would not compile.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_DOWNLOAD_NOW = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_CACHE_PAUSE = 16;
    private static final int GROUP_ID_CACHE_STOP = 17;
    private static final int GROUP_ID_CACHE_RESET = 18;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_ALT = 15;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 19;
    /**
     * Tone types and request codes at once: setTrackAsTone uses them for the runtime permission
     * request and onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM = 3;

    /**
     * Remembers the tone type and track, then asks through a confirm dialog before sending the
     * user to the system write-settings screen for this app.
     */
    private void requestWriteSettingsPermission(final int requestType, final int menuItemId) {
        permissionRequestCode = requestType;
        pendingTrackIndex = menuItemId;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                    // Request code 50 is what onActivityResult looks for.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining or cancelling drops the pending request.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, whatever the result code: access is checked again,
        // and if granted the stored request continues through setTrackAsTone, which performs the
        // storage permission step; without access the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Set the track as the indicated type.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsTone(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /******************************************************************************/
    /* Broadcast Receivers                                                        */
    /******************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies AudioService broadcasts to the controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Our track title and seek bar are only valid for this playlist.
            if (!isPlayingCurrentPlaylist()) {
                // Broadcasts about another playlist are ignored.
                return;
            }

            String message;
            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                // Stopped resets the controls and clears a shown title, leaving no_track alone;
                // Preparing shows the upcoming title and the pause button; Playing refreshes
                // everything and restarts position polling; Paused starts the blink.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    startTitleBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlayerControls();
                    updatePlayPauseButtons(true);
                    startTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null)
                        titleBlinker.start();
                    break;
                }

                // Refresh the track status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar can be null before updatePlayerControls has found it; the position is
                // then dropped.
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and something other than no_track is displayed, so an error message or
                // the cleared title is not overwritten.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't show "now playing" text while stopped with a title on display.
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
                // Errors take over the title; updatePlayerControls replaces such a title only when
                // titleView has been cleared or the text is missing or no_track.
                message = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists produced by the manager into the activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service takes the new list if it holds none or one
                // that isSameAs the list shown until now.
                boolean shouldPlay = false;

                // The service takes the new playlist if it has none or holds one with the same id.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    shouldPlay = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                // Modes are read before the swap so the new list takes the current settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio564393_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // Preserve the playlist state.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the service's current track and state onto the new
                    // list before the view and controls read it.
                    syncServicePlaylist(playlist);

                    // Refresh the view and update the player controls.
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // shouldPlay is true only when audioService was non-null, so the calls below
                    // have a service.
                    if (shouldPlay) {
                        // Set the service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls and the pause blink follow the new list, as in onServiceConnected.
                    updatePlayerControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                // Blink the current time.
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist file can't be loaded, so expand the playlist now.
                expandPlaylist();
            }
            else if ("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as PLAYLIST_LOADED without the save, since expandPlaylist asked the
                // manager to save after expanding. The spinner stops even when no playlist
                // arrives.
                boolean shouldPlay = false;

                // The service takes the new playlist if it has none or holds one with the same id.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    shouldPlay = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio564393_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    // Preserve the playlist state.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the view and update the player controls.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldPlay) {
                        // Set the service playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the progress spinner, now that it's made it this far.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore.
            }
            else if ("com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local hides the statusText field. The status names a PlaylistStatus
                // constant; only ERROR_EXPANDING needs action, stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do here.
        }
    }

    /******************************************************************************/
    /* Background Tasks                                                           */
    /******************************************************************************/
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; every read below goes through it from the background
         * thread.
         */
        Audio564393 activity;

        /**
         * Brings cache entries in line with the files on disk and with what the player is doing,
         * returning whether any entry changed; without a playlist or a bound cache service it does
         * nothing and returns false.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean somethingChanged = false;

            // Make sure that our cache and playlist are synchronized before doing anything.
            if (currentPlaylist != null && activity.cacheService != null) {
                // Read once per pass; queued downloads start only when it is true.
                boolean wifiOrHotspot = NetworkState.isWifi();

                // With the service the pass also corrects play states; without it only offline
                // copies are checked.
                if (activity.audioService != null) {
                    boolean thisPlaylistIsAudio = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are matched against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = thisPlaylistIsAudio ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Stops between items once cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String src = item.uri;
                            boolean itemIsPlaying = item.matches(currentItem);

                            // Only items known to the cache are corrected.
                            if (activity.cacheService.hasItem(src)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(src);

                                // Update its local cache state.
                                if (cacheItem.cached) {
                                    // A file counts as present only when the entry names a
                                    // non-empty file and that path exists. Example: a cached entry
                                    // with a null fileName gives available false, so it is marked
                                    // not downloaded.
                                    boolean available = false;
                                    if (cacheItem.fileName != null) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            available = file.exists();
                                        }
                                    }

                                    if (!available) {
                                        // Tell it that there's no offline copy.
                                        activity.cacheService.setDownloaded(src, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry is confirmed as downloaded when its file
                                    // exists and reset to NONE when it doesn't; either way the
                                    // list is redrawn.
                                    boolean available = false;
                                    if (cacheItem.fileName != null) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            available = file.exists();
                                        }
                                    }

                                    if (available) {
                                        // Tell it that there's an offline copy.
                                        activity.cacheService.setDownloaded(src, true);
                                    }
                                    else {
                                        // Tell it that there isn't an offline copy.
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                // Start any queued downloads.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only while
                                // NetworkState.isWifi() was true, and only for cacheable, non-live
                                // items; this does not mark the list as changed.
                                if (wifiOrHotspot && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                // Else stop any file marked as playing that isn't playing.
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this playlist becomes STOPPED.
                                    if (!thisPlaylistIsAudio || !itemIsPlaying) {
                                        // Tell it this file is now stopped.
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }

                            // The current item's mark is then set from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused; a stopped service leaves
                            // it.
                            if (thisPlaylistIsAudio && itemIsPlaying) {
                                // Tell the cache what the player is actually doing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.PLAYING);
                                    }
                                    somethingChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(src, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Only check the offline copies when the audio service isn't running.
                    int count = currentPlaylist.size();
                    // Same offline-copy checks as above, without play states.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String src = item.uri;
                            if (activity.cacheService.hasItem(src)) {
                                // Update its local cache state.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(src);
                                if (cacheItem.cached) {
                                    boolean available = false;
                                    if (cacheItem.fileName != null) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            available = file.exists();
                                        }
                                    }

                                    if (!available) {
                                        // Tell it that there's no offline copy.
                                        activity.cacheService.setDownloaded(src, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (cacheItem.fileName != null) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            available = file.exists();
                                        }
                                    }

                                    if (available) {
                                        // Tell it that there's an offline copy.
                                        activity.cacheService.setDownloaded(src, true);
                                        somethingChanged = true;
                                    }
                                    else {
                                        // Tell it that there isn't an offline copy.
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.NONE);
                                        somethingChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed result for onPostExecute.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean somethingChanged = (Boolean) result;

            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list alone.
            if (!isCancelled() && somethingChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Nothing to undo when cancelled.
         */
        @Override
        protected final void onCancelled() {}
    }
}
