/*
 * Shows one audio playlist with a player bar, plays it through a bound AudioService, and uses an
 * AudioCacheService to track downloaded copies. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it. The manager replies by local
 * broadcast to PlaylistManagerReceiver, which installs the list, hands it to the player service
 * and redraws the RecyclerView. onStart binds both services and registers the receivers, and
 * onStop undoes all of it. Player broadcasts drive the seek bar, title, buttons and blinking time
 * label, while track context menus set system sounds, share, manage the cache and show track info
 * through two managed dialogs.
 */
package com.mivorio.dev698216.app750107;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Handles its own player bar clicks, and is passed to PlaylistAdapter three times to receive row
 * taps and row context menus. Shuffle and repeat choices are kept in a named SharedPreferences
 * file, while list scroll and player state go to the activity's own preferences.
 */
public class Audio564584 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean enableControls = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();
    /**
     * Background colour from onToolbarSwatchReady, painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * onSaveInstanceState and compared with the no_track placeholder before a title is
     * overwritten.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use has to tolerate null, because
     * clicks, menus and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService for the cache service succeeds or its connection arrives. onStop
     * unbinds only while it is true, and a false value lets the next onStart try again.
     */
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. CacheSyncTask and the cache menu groups then either
     * skip their work or fall back to sending intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks keep each one registered at most once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcasts;
    /**
     * At most one sync runs at a time: each new start cancels the previous task first, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2) and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for new info, saved on rotation, and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog shows. Each path in this class that opens dialog
     * 2 fills them first, and an empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read in onPrepareDialog(3)
     * to start the fetch, and parcelled into saved state so a rotation during a fetch starts it
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose HTML metadata fetch failed with code -3 or -1; onPrepareDialog does not fetch that
     * URL again. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the playlist manager. It picks the load,
     * refresh, save-on-stop and reload-on-restart behaviour, and it survives rotation.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of onServiceConnected or refreshPlaylistView first sees both a playlist
     * and the service plays track 0, then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when that item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is found. The flag is saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. The dialog's OK and cancel handlers clear it, and the
     * value survives rotation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen displays. onServiceConnected swaps in the service's own instance when
     * both describe the same playlist, so their current index and state stay shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionTask cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it once from AppColors, and sharing uses it to
     * build the fallback text.
     */
    int accentColor = -1;
    /**
     * Sound request pending across the permission round trips: code 1, 2 or 3 (ringtone,
     * notification, alarm) and the track index, with -1 meaning none. Each exit of the flow resets
     * both.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused so that a new message replaces the text on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors replaces them from the theme or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBindPending marks a bindService call still waiting for onServiceConnected. It keeps
     * onStart from binding twice and makes onStop unbind it anyway.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which actions onCreateTrackContextMenu adds and onContextItemSelected
     * honours, and whether share appears in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink tick applies; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotationIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none.
     * onServiceConnected or refreshPlaylistView consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service. On connect it reconciles this screen's playlist with the
     * service's and performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder, so the service has to run in this process. Every
            // later use checks audioService for null before touching it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            // Marked bound before the refresh, so playTrack no longer binds again.
            serviceBound = true;
            // Refreshes the bar now that position, duration and title can be read from the
            // service.
            updatePlaybackUi();
            isDebugEnabled();
            // A paused player brings back the blinking time label for this playlist.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSameAs this one, this
                // screen adopts the service's instance. If the service has none or an empty one,
                // it receives this screen's list. A different non-empty service playlist is left
                // untouched.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        // Adopting the service's object keeps its current index, shuffle order and
                        // player state. The adapter is pointed at the same instance so highlighted
                        // rows match.
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 whenever a playlist is handed to the service,
                        // as elsewhere in this class.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // An explicit track from the launch intent wins over autoPlayPending, and both
                // requests are dropped once one has played.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Mode icons read preferences first and fall back to the playlist or the service, so
            // they are refreshed once the service is reachable.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it selects and loads the cache data and starts a
     * sync of the items' cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache file is selected before the load request for this screen's cache data is
            // issued.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio564584_cache.dat");
            isAutoPlayEnabled();
            // The sync is restarted now that the service exists, because a run started earlier
            // found no cache service and changed nothing. Any such run is cancelled first.
            if(cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            // activity is set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheSyncTask.activity = Audio564584.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheMonitor is dropped together with the connection.
            cacheServiceBound = false;
            cacheMonitor = null;
            isAutoPlayEnabled();
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                TextView view;
                int visibility;
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the label's space, so
                // the row does not shift while it blinks.
                if(blinkVisible)
                {
                    view = currentTimeView;
                    visibility = 0;
                } else
                {
                    view = currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                // Flipped for the next tick, so successive ticks alternate between shown and
                // hidden.
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time label to the service's position and reschedules itself every
     * second while the service reports playing. Once playback stops, or the seek bar or service is
     * missing, the chain ends. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and the label then shows 0:00. Any
                    // other value, such as 65000, is formatted by TimeFormatter.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar only while playing, so a pause stops
                    // the loop after the current tick.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(Audio564584.this.progressUpdater, 1000L);
                    return;
                }
                isDebugEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item. The details present go in parentheses after the title,
     * in the order artist, album, year. Examples: "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)"; with only album "B" it gives "Song (B)"; with no details it is just
     * "Song". With no title the URL alone is used, and a null item gives empty text. Non-empty
     * text is passed through the listening_to format string; empty text is returned as is.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // The flags are kept as ints. A detail counts only when it is non-null and
                // non-empty, so "" behaves like a missing detail.
                int hasArtist;
                if(artist != null && artist.length() > 0)
                    hasArtist = 1;
                else
                    hasArtist = 0;
                int hasAlbum;
                if(album != null && album.length() > 0)
                    hasAlbum = 1;
                else
                    hasAlbum = 0;
                int hasYear;
                if(year != null && year.length() > 0)
                    hasYear = 1;
                else
                    hasYear = 0;
                if(hasArtist != 0 || hasAlbum != 0 || hasYear != 0)
                {
                    String details = title + " (";
                    StringBuilder builder;
                    if(hasArtist != 0)
                    {
                        String withArtist = details + artist;
                        details = hasAlbum != 0 ? withArtist + ", " + album : withArtist;
                        if(hasYear != 0)
                        {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    } else
                    if(hasAlbum == 0)
                    {
                        if(hasYear != 0)
                        {
                            builder = new StringBuilder();
                            details = builder.append(details).append(year).toString();
                        }
                    } else
                    {
                        details = details + album;
                        if(hasYear != 0)
                        {
                            builder = new StringBuilder();
                            builder.append(details);
                            details = ", ";
                            details = builder.append(details).append(year).toString();
                        }
                    }
                    title = details + ")";
                }
                // Remote items also carry their URL after a space, so "Song (A)" with URI "u"
                // becomes "Song (A) u"; local items use the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                // Without a title the URI is the whole text, and an empty URI leaves the text
                // empty.
                String url = item.uri;
                if(url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // Empty text is returned unformatted so callers can detect it and substitute the app name.
        return text.length() > 0 ? getString(com.mivorio.dev698216.app750107.R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a system sound: it makes sure external storage can be written, then
     * calls setSound. Code 1, 2 or 3 becomes sound type 1, 2 or 4, the values getSoundTypeName
     * accepts. The code doubles as the permission request code, so onRequestPermissionsResult can
     * finish the same request.
     */
    private void setSoundWithPermission(int code, int index)
    {
        // Stored first so the rationale dialog and the permission result can still find the
        // request after this method returns.
        this.pendingPermissionCode = code;
        this.pendingTrackIndex = index;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is still missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            // When the platform asks for a rationale, the permission is requested only after the
            // user confirms the dialog; otherwise it is requested straight away.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(com.mivorio.dev698216.app750107.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // -2 is the negative button and -1 the positive one. Only OK goes on to
                        // the system prompt, keeping the pending values for
                        // onRequestPermissionsResult.
                        switch(which)
                        {
                        case -2:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        case -1:
                            ActivityCompat.requestPermissions(Audio564584.this,
                                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                            return;
                        default:
                            pendingPermissionCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            return;
        }
        // With the permission already held, the sound is set at once. For example, code 3 becomes
        // type 4, the alarm sound, and unknown codes do nothing.
        int type;
        switch(code)
        {
        case 1:
            setSound(index, 1);
            break;
        case 2:
            type = 2;
            setSound(index, type);
            break;
        case 3:
            type = 4;
            setSound(index, type);
            break;
        default:
            break;
        }
        // The request is complete, so the pending slot is freed.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge through in
     * milliseconds. onCreate and onRestart pass one day (86,400,000 ms), and onCreate passes 0
     * while track info is showing or being fetched. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.LOAD", null,
                this, Audio564584_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564584_playlist.json");
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream from downloaded metadata. The title gets the
     * current song appended after two line separators, so item "Radio" and song "News" give
     * "Radio", a blank line, then "News". The stats text has five lines: online or offline (by
     * status being non-zero), current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // The comparison is by reference with the shared empty instance, which showTrackInfo
        // receives when a URL already failed; in that case only the item title is shown.
        if(metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? com.mivorio.dev698216.app750107.R.string.metadata_status_online
                    : com.mivorio.dev698216.app750107.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev698216.app750107.R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev698216.app750107.R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev698216.app750107.R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev698216.app750107.R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // This metadata carries no artist, album or year, so those fields are cleared and
        // onPrepareDialog hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the metadata listener or directly from onPrepareDialog. It marks the fetch as
     * finished at once, then posts the dialog swap to the main-thread handler. There the progress
     * dialog is removed, the fields are filled, the scroll is reset and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing dialog 3, rather than only dismissing it, makes the next
                    // showDialog(3) build a new progress dialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info fetch: no running task and no pending item are left for cancelling or
     * saving state.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info opens at the top of the dialog.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, and SHUFFLE tints the current
     * drawable with the active colour. Any other value is tinted inactive. The button lives in the
     * inflated controls bar, so nothing happens before it exists.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.indicator_shuffle);
        if(button != null)
        {
            int color;
            switch(shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's list, the service's list and preferences, then shows
     * message if it is non-empty. Options-menu callers pass null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
        {
            // Switching to SHUFFLE reorders the local list at once.
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the local one, or
            // when there is no local list. When both already have the same order it is left alone,
            // so the two lists keep matching.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                // Stored by enum name under PLAYLIST_MODE, which getShuffleMode turns back with
                // valueOf. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in the inactive colour. ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, and both end with the active colour as their filter. Any
     * other value falls back to the plain icon in the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.indicator_repeat);
        if(view != null)
        {
            int color;
            switch(repeatMode)
            {
            case OFF:
                view.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev698216.app750107.R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources()
                        .getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service, local list, icon, the REPEAT_MODE preference, then
     * an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument (-1 OK,
     * -2 Cancel). cancelListener covers back presses and outside taps, so callers can clear
     * pending state in every case.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the service is playing this
     * screen's playlist, otherwise play shows. 8 is View.GONE and 0 is View.VISIBLE, and both
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        int showPause;
        if(playing && isPlayingCurrentPlaylist())
            showPause = 1;
        else
            showPause = 0;
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.play);
        if(playButton != null)
        {
            if(showPause != 0)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.pause);
        if(pauseButton != null)
        {
            if(showPause != 0)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isUiRefreshEnabled()
    {
        return true;
    }

    /**
     * Maps a cache file name to its full path through the cache service and tests whether that
     * file exists. It returns false without a service or for a null or empty name.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose metadata fetch failed; a null URL
     * gives false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int millis)
    {
        return TimeFormatter.format(millis);
    }

    /**
     * First step of setting a system sound when the app may not write system settings. After
     * confirmation it opens the platform's manage-write-settings screen for this package with
     * request code 50. onActivityResult then checks the permission again and continues with
     * setSoundWithPermission, using the pending values kept here; cancel or dismissal clears them.
     */
    private void requestWriteSettings(int code, int index)
    {
        this.pendingPermissionCode = code;
        this.pendingTrackIndex = index;
        showConfirmDialog(getString(com.mivorio.dev698216.app750107.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case -2:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    return;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                    startActivityForResult(intent, 50);
                    return;
                default:
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both a service and a new list are needed; with no service the list is only kept locally.
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            // When the service has no playlist, the new list is handed over as it is.
            if(current != null)
            {
                Playlist.checkConsistency();
                // If the service's list does not equal this screen's current one (both callers
                // have already set that to newPlaylist), it must at least be the same playlist. A
                // different playlist is left playing and nothing is handed over.
                if(!current.isEqualTo(playlist))
                {
                    if(!current.isSameAs(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    // The service list's own index is trusted only while its item is still the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. For example, current item X at index
                    // 3 in the old list and at 5 in the new one selects 5; with no current item
                    // the index is -1.
                    if(index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the player state, so row highlighting agrees with the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    /**
     * Works out the active and inactive control colours and paints the player bar. A color of -1
     * means the active colour is derived from the text colour of the theme's toolbar_theme; if
     * that attribute is absent, the previous activeColor stays. The inactive colour is a secondary
     * colour derived from the active one in that theme, or the active colour itself when there is
     * no such theme.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev698216.app750107.R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = color;
            }
        } else
        {
            this.activeColor = color;
        }
        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev698216.app750107.R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        // Playback buttons, title and both time labels use the active colour. Shuffle and repeat
        // start inactive until updateShuffleIcon or updateRepeatIcon recolours them.
        ImageView playView = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.play);
        if(playView != null)
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(com.mivorio.dev698216.app750107.R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(this.activeColor);
        TextView timeCurrent = (TextView)findViewById(com.mivorio.dev698216.app750107.R.id.time_current);
        if(timeCurrent != null)
            timeCurrent.setTextColor(this.activeColor);
        ImageView prevView = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.next);
        if(nextView != null)
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(com.mivorio.dev698216.app750107.R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView)findViewById(com.mivorio.dev698216.app750107.R.id.time_total);
        if(timeTotal != null)
            timeTotal.setTextColor(this.activeColor);
    }

    /**
     * Sends one playlist item to SetRingtoneService as the sound of the given type. Each failed
     * check ends with a long toast (1 is Toast.LENGTH_LONG): external storage must be mounted, the
     * playlist and item must exist, live streams are refused, and a ringtone needs telephony. The
     * service reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setSound(int index, int type)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(com.mivorio.dev698216.app750107.R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1)
                                .show();
                        return;
                    }
                    if(!isTelephonyAvailable() && type == 1)
                    {
                        Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.unable_to_set_ringtone_on_wifi, 1)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item and the sound type.
                    intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_could_not_get_selected_item, 1)
                        .show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this,
                getString(com.mivorio.dev698216.app750107.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(com.mivorio.dev698216.app750107.R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private static boolean isTextUpdateEnabled()
    {
        return true;
    }

    /**
     * Starts the track at index through the service. The local list moves to that index first. The
     * row must exist in the adapter and the service must be connected, otherwise only the local
     * index changes. The list is handed to the service with auto start off, and a play intent
     * names the track.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi, which tests titleView for
            // null, take the new title from the service.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind it, and the
            // UI updates once it connects.
            if(!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.mivorio.dev698216.app750107.R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification, 4 alarm. Any other value
     * throws IllegalArgumentException; for example, 3 is a request code and has to become 4 first.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if(type != 4)
        {
            switch(type)
            {
            case 1:
                resId = com.mivorio.dev698216.app750107.R.string.ringtone;
                break;
            case 2:
                resId = com.mivorio.dev698216.app750107.R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = com.mivorio.dev698216.app750107.R.string.alarm_sound;
        }
        return getString(resId);
    }

    private void setTrackTitle(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(com.mivorio.dev698216.app750107.R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Re-expands the playlist from the resource arrays. A fresh playlist is handed to the manager
     * through its static setter before the EXPAND intent starts. It carries this screen's name,
     * automatic loading, the current modes and the class name as id. The manager is also told to
     * save the result. The refresh animation runs until a PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast arrives.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio564584_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio564584/playlist_750107_698216_564584";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio564584_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio564584_track_files);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio564584_track_titles);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio564584_track_descriptions);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio564584_track_types);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564584_playlist.json");
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and performs any pending autoplay. The adapter is created on the
     * first call and only repointed afterwards. A cache sync restarts for the new items, and the
     * list scrolls to the row savePlaybackState stored under listIndex, or row 0 when none is
     * stored.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev698216.app750107.R.layout.audio_list_row_audio564584));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        if(cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        SharedPreferences preferences = getPreferences(0);
        if(preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(index);
        }
        // Autoplay needs both a playlist and the service. It starts only when the service is
        // stopped, or paused on a different playlist, so a playing service is not interrupted; &&
        // binds tighter than ||. autoPlayTrack is dropped even when nothing plays.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // With neither an autoPlayTrack nor autoPlayPending there is nothing to do.
                if(!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private getPreferences(0) used for list
     * position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", 0);
    }

    /**
     * Reads the repeat mode from preferences by enum name, defaulting to OFF; an unknown stored
     * name makes valueOf throw. Only when there is no preferences object does it fall back to the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;
        if(preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;
        if(repeatMode == null)
        {
            if(playlist != null)
                return playlist.repeatMode;
            if(audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if(preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;
        if(shuffleMode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row under listIndex, using 0 when none is fully visible
     * (reported as -1). It also saves the playlist's player state name and current index in the
     * activity's private preferences. refreshPlaylistView reads listIndex back, and nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(0);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The one test for whether service events concern this screen: the service must be connected
     * and must hold a playlist that isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate grant; earlier releases allow it
     * without one.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony manager counts as available, while PHONE_TYPE_NONE (0) does not. A false
     * result hides the ringtone action and blocks setting a ringtone.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    // If the refresh menu item is not there yet, remember to start once it is
    private void startRefreshAnimation()
    {
        boolean pending;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(com.mivorio.dev698216.app750107.R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing the flag keeps a later onCreateOptionsMenu from restarting the animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player bar from the service, finding the seek bar again on each call. When the
     * service plays this screen's playlist, the bar is enabled, duration and position are copied,
     * the progress loop starts if playing, and the seek listener is attached. Otherwise both times
     * reset to 0:00, the no_track title is shown and the rows redraw.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(com.mivorio.dev698216.app750107.R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no view is cached, no text is
                    // known or the placeholder is showing. Text set by broadcasts is therefore not
                    // overwritten on each refresh.
                    if(titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String positionText;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this screen's list is playing; the
                        // time label follows the thumb in either case.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(com.mivorio.dev698216.app750107.R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * intent for the same file name that loads use.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.SAVE", null,
                this, Audio564584_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio564584_playlist.json");
        Audio564584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinkTask != null)
            blinkTask.start();
    }

    /**
     * Visibility is restored after stopping so the label is not left hidden on an off tick.
     */
    private void stopBlinking()
    {
        if(blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(0);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices from the adapter are ignored.
        if(index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id the row index,
     * which onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm, 4 share. The ringtone action also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if(playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, com.mivorio.dev698216.app750107.R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(com.mivorio.dev698216.app750107.R.string.audio_context_menu_title);
            }
            if(ringtoneMenuEnabled && isTelephonyAvailable())
                menu.add(1, index, 0, com.mivorio.dev698216.app750107.R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                menu.add(2, index, 0, com.mivorio.dev698216.app750107.R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                menu.add(3, index, 0, com.mivorio.dev698216.app750107.R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                menu.add(4, index, 0, com.mivorio.dev698216.app750107.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev698216.app750107.R.string.Audio564584_activity_title);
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

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev698216.app750107.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * 50 is the request code requestWriteSettings uses. If the grant is now present and both
     * pending values are set, the flow continues at the storage permission step; otherwise the
     * pending request is dropped. super still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
            } else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Player bar clicks. Play, pause and stop need a connected service and otherwise do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();
            if(id == com.mivorio.dev698216.app750107.R.id.play)
            {
                if(audioService != null)
                {
                    // The list is handed over before the play intent, which names the local
                    // current index (0 without a list) and player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else
            if(id == com.mivorio.dev698216.app750107.R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            if(id == com.mivorio.dev698216.app750107.R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else
            {
                if(id == com.mivorio.dev698216.app750107.R.id.prev)
                {
                    // Previous and next go to the service only when it plays this list. Otherwise
                    // only the local cursor moves and the rows redraw, and without a list a toast
                    // appears.
                    if(isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    }
                    Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, 1).show();
                    return;
                }
                if(id == com.mivorio.dev698216.app750107.R.id.next)
                {
                    if(isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                        return;
                    }
                    Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, 1).show();
                    return;
                }
                if(id == com.mivorio.dev698216.app750107.R.id.indicator_shuffle)
                {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev698216.app750107.R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev698216.app750107.R.string.audio_shuffle_is_off));
                    return;
                }
                if(id == com.mivorio.dev698216.app750107.R.id.indicator_repeat)
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For
                    // example, a tap in ONE_TRACK switches to ALL_TRACKS and shows
                    // repeating_all_songs.
                    switch(repeatMode)
                    {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivorio.dev698216.app750107.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivorio.dev698216.app750107.R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev698216.app750107.R.string.repeat_is_off));
                        return;
                    default:
                        return;
                    }
                }
            }
        }
    }

    /**
     * The menu item's id carries the track index and its group the action, as set in
     * onCreateTrackContextMenu. Any id other than -1 in groups 1 to 4, 6 or 11 to 19 returns true
     * even when nothing was done; every other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if(itemId != -1)
        {
            int groupId = menuItem.getGroupId();
            if(groupId != 6)
            {
                Intent intent = null;
                int handled = 0;
                groups:
                switch(groupId)
                {
                // Sound actions: with the write-settings grant the flow goes straight to the
                // storage permission step. Without it, the settings screen is shown first and
                // onActivityResult resumes the flow. A disabled action falls through to the final
                // return true.
                case 1:
                    if(ringtoneMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(1, itemId);
                            return true;
                        }
                        requestWriteSettings(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if(notificationMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(2, itemId);
                            return true;
                        }
                        requestWriteSettings(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if(alarmMenuEnabled)
                    {
                        if(canWriteSettings())
                        {
                            setSoundWithPermission(3, itemId);
                            return true;
                        }
                        requestWriteSettings(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if(shareMenuEnabled)
                    {
                        int messageId;
                        if(this.playlist != null)
                        {
                            AudioItem item = this.playlist.getItem(itemId);
                            if(item != null)
                            {
                                // Share text for the row. Empty text, meaning no title and no URI,
                                // falls back to listening_to with the app name.
                                String text = buildNowPlayingText(item);
                                String shareText = text.length() == 0
                                        ? getString(com.mivorio.dev698216.app750107.R.string.listening_to,
                                        AppColors.getAppName(this, accentColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                            {
                                messageId = com.mivorio.dev698216.app750107.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, 1).show();
                            }
                        } else
                        {
                            messageId = com.mivorio.dev698216.app750107.R.string.error_no_playlist;
                            Toast.makeText(this, messageId, 1).show();
                        }
                        if(intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    {
                        Intent cacheIntent;
                        Intent serviceIntent;
                        switch(groupId)
                        {
                        // Group 11 downloads a cacheable, non-live item and plays it when done.
                        // The play request is wrapped in a PendingIntent for AudioService. It
                        // carries the row index, playlist id, manager prefix and title, plus a
                        // second PendingIntent that reloads this playlist file. Each PendingIntent
                        // gets its own code from RequestCodes.next(), so a later one does not
                        // match and reuse an earlier one.
                        case 11:
                            if(this.playlist != null)
                            {
                                AudioItem item = this.playlist.getItem(itemId);
                                if(item != null && item.isCacheable() && !item.type.isLiveStream())
                                {
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = item.title;
                                    Intent playIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                                    if(currentPlaylist != null)
                                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", currentPlaylist.id);
                                    playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio564584_PlaylistManager.getPrefix());
                                    if(title != null && !title.isEmpty())
                                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
                                    Intent loadIntent = Audio564584_PlaylistManager.createLoadIntent(this,
                                            "Audio564584_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if(pendingIntent != null)
                                    {
                                        // With the cache service bound, the download is requested
                                        // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                        // starts the service with the same PendingIntent.
                                        if(audioCacheService != null)
                                        {
                                            audioCacheService.download(item.uri, false, true, pendingIntent);
                                            // These plain breaks leave only the inner switch and
                                            // reach the tail that returns true.
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this,
                                            com.mivorio.dev698216.app750107.R.string.error_unable_to_start_audio_service,
                                            1).show();
                                    return true;
                                }
                            }
                            // Labelled breaks leave the outer switch and reach the final return
                            // true.
                            break groups;
                        // Group 12 queues a download without autoplay, either directly or through
                        // a DOWNLOAD intent with AUTOPLAY false.
                        case 12:
                            if(this.playlist != null)
                            {
                                AudioItem item = this.playlist.getItem(itemId);
                                if(item != null && item.isCacheable() && !item.type.isLiveStream())
                                {
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.queueDownload(item.uri);
                                        return true;
                                    }
                                    cacheIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                            break groups;
                        // Group 13 cancels a download and needs the cache service to be bound.
                        case 13:
                            if(this.playlist != null && audioCacheService != null)
                            {
                                AudioItem item = this.playlist.getItem(itemId);
                                if(item != null)
                                {
                                    audioCacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            break groups;
                        // Groups 14 and 15 both play the row.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            break;
                        // Group 16 pauses and group 17 stops, but only when the row is the current
                        // track of the playlist the service is playing; otherwise nothing is sent.
                        case 16:
                            if(audioService != null && this.playlist != null
                                    && (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                            break groups;
                        case 17:
                            if(audioService != null && this.playlist != null
                                    && (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0)
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                            break groups;
                        // Group 18 restarts a track. For the current track it seeks to 0 and
                        // zeroes the stored progress; for another row it only zeroes the stored
                        // progress, which needs the cache service. The rows redraw when something
                        // changed.
                        case 18:
                            if(audioService != null && this.playlist != null)
                            {
                                if((this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId) ? 1 : 0) != 0)
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoStart(false);
                                    audioService.seekTo(0);
                                    if(audioCacheService != null)
                                        audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                    handled = 1;
                                } else
                                if(audioCacheService != null)
                                {
                                    audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                    handled = 1;
                                }
                                if(handled != 0)
                                {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if(adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        // Group 19 deletes the cached file, either directly or through a DELETE
                        // intent.
                        case 19:
                            if(this.playlist != null)
                            {
                                AudioItem item = this.playlist.getItem(itemId);
                                if(item != null)
                                {
                                    if(audioCacheService != null)
                                    {
                                        audioCacheService.deleteCachedFile(item.uri);
                                        return true;
                                    }
                                    cacheIntent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                            break groups;
                        // Any other group goes to super.
                        default:
                            return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else
            if(this.playlist != null)
            {
                // Group 6 stores the item for onPrepareDialog(3), which starts the matching fetch
                // when the progress dialog is shown.
                AudioItem item = this.playlist.getItem(itemId);
                if(item != null)
                {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev698216.app750107.R.string.Audio564584_activity_title);
        // The controls layout is inflated into the stub. -1 (View.NO_ID) keeps the inflated root's
        // own id instead of giving it one from the stub. A null result hides the stub (8 is
        // View.GONE).
        ViewStub stub = (ViewStub)findViewById(com.mivorio.dev698216.app750107.R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(com.mivorio.dev698216.app750107.R.layout.music_controls);
            stub.setInflatedId(-1);
            if(stub.inflate() == null)
                stub.setVisibility(8);
        }
        // Each control present in the layout is wired to onClick.
        if(playButton == null)
            playButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(com.mivorio.dev698216.app750107.R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The recycler view is required, since later code uses it without null checks.
        recyclerView = (RecyclerView)findViewById(com.mivorio.dev698216.app750107.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1)
            accentColor = AppColors.getAccentColor(this);
        boolean trackInfoPending;
        // Restoring from state. A parcelled pendingTrackItem means a fetch was in progress, and
        // that counts as pending track info for the load age below.
        if(bundle != null)
        {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack picks a track to play once both the playlist and the service are ready.
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, this screen decides how to get its list. When the manager is
        // already loading or expanding, the result broadcast will deliver the list.
        if(!Audio564584_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev698216.app750107.R.array.Audio564584_track_types,
                    com.mivorio.dev698216.app750107.R.array.Audio564584_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Loads with a maximum age of one day, or 0 when the info dialog is showing or its
                // fetch is pending.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                // A non-expandable playlist is built at once from the four resource arrays with
                // the stored modes and shown without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio564584/playlist_750107_698216_564584";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, com.mivorio.dev698216.app750107.R.array.Audio564584_track_files,
                        com.mivorio.dev698216.app750107.R.array.Audio564584_track_titles,
                        com.mivorio.dev698216.app750107.R.array.Audio564584_track_descriptions,
                        com.mivorio.dev698216.app750107.R.array.Audio564584_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else
        {
            // On a fresh start the expandable flag is computed so the refresh action appears;
            // after rotation it comes from the bundle. An expansion already under way shows the
            // refresh animation.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev698216.app750107.R.array.Audio564584_track_types,
                        com.mivorio.dev698216.app750107.R.array.Audio564584_track_files);
            if(Audio564584_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        findViewById(com.mivorio.dev698216.app750107.R.id.contentAdLayout);
        AdManager.load();
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotationIndex = display.getRotation();
        // -1 means colours are derived from the theme until onToolbarSwatchReady supplies them.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
            // shown.
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev698216.app750107.R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(com.mivorio.dev698216.app750107.R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
        case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev698216.app750107.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so a
                // later request builds a new one and triggers onPrepareDialog again. With no task
                // running it is only dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev698216.app750107.R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar with its icon (2 is SHOW_AS_ACTION_ALWAYS),
        // or removed when shareMenuVisible is false.
        if(shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev698216.app750107.R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.mivorio.dev698216.app750107.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev698216.app750107.R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. An animation requested
        // earlier starts now that the item is known.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev698216.app750107.R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev698216.app750107.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        findViewById(com.mivorio.dev698216.app750107.R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any fetch and drops the service reference so late callbacks find no service; the
        // blink timer stops as well.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch(menuItem.getItemId())
        {
        case com.mivorio.dev698216.app750107.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.no_current_track, 1).show();
            handled = 1;
            break;
        case com.mivorio.dev698216.app750107.R.id.refresh:
            // Refresh saves scroll position and player state before re-expanding the playlist.
            savePlaybackState();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = 1;
            break;
        case com.mivorio.dev698216.app750107.R.id.repeat_mode_all:
            // The repeat items need a playlist; without one they go to super.
            if(playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = 1;
                break;
            }
            handled = 0;
            break;
        case com.mivorio.dev698216.app750107.R.id.repeat_mode_off:
            if(playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = 1;
                break;
            }
            handled = 0;
            break;
        case com.mivorio.dev698216.app750107.R.id.repeat_mode_single:
            if(playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = 1;
                break;
            }
            handled = 0;
            break;
        case com.mivorio.dev698216.app750107.R.id.share:
            {
                String text = "";
                // Sharing prefers the service's now-playing text, ignores the no_track
                // placeholder, and appends the URI for remote items. For example, title "Song" and
                // URI "u" give listening_to("Song") followed by " u". Without a track it uses the
                // local current item, and empty text falls back to the app name.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0
                            && !title.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track)))
                        text = getString(com.mivorio.dev698216.app750107.R.string.listening_to, title);
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.isRemote())
                    {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + item.uri;
                    }
                } else
                if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(com.mivorio.dev698216.app750107.R.string.listening_to,
                        AppColors.getAppName(this, accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = 1;
                break;
            }
        case com.mivorio.dev698216.app750107.R.id.shuffle_mode_off:
            // The shuffle items change the mode but leave handled at 0, so super also sees them.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = 0;
            break;
        case com.mivorio.dev698216.app750107.R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = 0;
            break;
        case com.mivorio.dev698216.app750107.R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = 1;
            break;
        default:
            handled = 0;
            break;
        }
        if(handled == 0)
        {
            if(super.onOptionsItemSelected(menuItem))
                return true;
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // State is written on every pause, so refreshPlaylistView can restore the scroll position
        // later.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2 it fills the view from the trackInfo fields; for dialog 3 it starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Each section is a heading, a divider and a text view. A non-empty value shows all
            // three (0, View.VISIBLE), and an empty or null one hides them (8, View.GONE). A
            // missing title shows track_has_no_title.
            if(this.showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.mivorio.dev698216.app750107.R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(0);
                    if(artistLine != null)
                        artistLine.setVisibility(0);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(8);
                    if(artistLine != null)
                        artistLine.setVisibility(8);
                    if(artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(0);
                    if(albumLine != null)
                        albumLine.setVisibility(0);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(8);
                    if(albumLine != null)
                        albumLine.setVisibility(8);
                    if(albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(0);
                    if(yearLine != null)
                        yearLine.setVisibility(0);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(8);
                    if(yearLine != null)
                        yearLine.setVisibility(8);
                    if(yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The stored scroll offset is applied in a post, so it runs after the
                            // new text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if(descriptionText != null)
                        descriptionText.setVisibility(8);
                }
                return;
            }
        } else
        if(id == 3)
        {
            final AudioItem item = this.pendingTrackItem;
            if(item != null)
            {
                // Live streams use HTML metadata unless this URL already failed, in which case the
                // dialog opens at once with empty metadata.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        this.pendingTrackItem = item;
                        HtmlTrackInfoTask.DownloadListener callback = new TrackMetadataDownloadListener(this, item);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener callback = new TrackInfoLoadedListener(this, item);
                // Asset items are read from the app's assets, with the playlist folder as a prefix
                // when it is non-empty. For example, folder "music" and URI "a.mp3" give
                // "music/a.mp3".
                if(item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // If the asset cannot be opened, the fetch ends and a posted runnable
                        // shows the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if(handler != null)
                        {
                            handler.post(new ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Other items have their metadata fetched from the URI.
                RemoteMetadataTask urlTask = new RemoteMetadataTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] {item.uri});
                return;
            }
            // With no item to fetch, the posted runnable removes the progress dialog and shows an
            // error toast.
            if(handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, the radio items matching the stored modes are checked; repeat
     * defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev698216.app750107.R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev698216.app750107.R.id.shuffle_mode_off
                        : com.mivorio.dev698216.app750107.R.id.shuffle_mode_on);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev698216.app750107.R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = com.mivorio.dev698216.app750107.R.id.repeat_mode_off;
                switch(repeatMode)
                {
                case ONE_TRACK:
                    checkedId = com.mivorio.dev698216.app750107.R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = com.mivorio.dev698216.app750107.R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4.
     * A granted result (0) sets the sound for pendingTrackIndex, and a denial or an empty result
     * does nothing. The pending request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int index;
        int type;
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
            {
                index = this.pendingTrackIndex;
                type = 1;
                setSound(index, type);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
            {
                index = this.pendingTrackIndex;
                type = 2;
                setSound(index, type);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
            {
                index = this.pendingTrackIndex;
                type = 4;
                setSound(index, type);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed. A manager status of EXPANDED triggers a new
        // expansion, SAVED triggers a load with a one-day maximum age, and any other status leaves
        // the list as it is.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio564584_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is saved and onCreate restores 0. These keys must match the ones read in onCreate.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player service with a START intent unless it is bound or a bind is already
        // pending; the UI refreshes when it connects.
        if(!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev698216.app750107.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The result of the cache bind is kept, so a failed bind is retried on the next start.
        if(!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receivers go through LocalBroadcastManager, so they only see broadcasts sent inside
        // this process.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcasts.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcasts.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                localBroadcasts.registerReceiver(playlistReceiver, filter);
        }
        // Until the service connects this shows the idle state, because isPlayingCurrentPlaylist
        // needs the service.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Expandable playlists are saved unless the manager is already saving or expanding.
        if(playlistExpandable && !Audio564584_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbound once connected or while the bind is pending. The receivers are dropped as well
        // so that onStart can register them again.
        if(serviceBound || serviceBindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcasts.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            localBroadcasts.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            localBroadcasts.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the refresh
        // animation stops.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background colour was supplied. The foreground goes to applyThemeColors,
        // where -1 again means derive from the theme.
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(com.mivorio.dev698216.app750107.R.id.music_controls);
            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev698216.app750107.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion from the resources, and an ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            int updateService = 1;
            if(loaded)
            {
                // Decided before the playlist is replaced: the service gets the new list again
                // below only if it is connected and holds either no playlist or the same one as
                // this screen.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = 0;
                // The stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio564584_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved back at once. The expanded branch does not save,
                    // because the expand request already asked the manager to save.
                    savePlaylist();
                    if(updateService != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isUiRefreshEnabled();
                    updatePlaybackUi();
                    isDebugEnabled();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isAutoPlayEnabled();
                }
                return;
            }
            if("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                requestPlaylistExpand();
                return;
            }
            if("com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as in the loaded branch, made before the list is replaced.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio564584_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if(updateService != 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                // The refresh animation stops after an expansion whether or not a playlist
                // arrived.
                stopRefreshAnimation();
                return;
            }
            if(!"com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus, and valueOf throws on any other string.
                String statusName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
                if(statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;
                    default:
                        return;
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
            isAutoPlayEnabled();
        }
    }

    /**
     * Ignores every player broadcast unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;
            if("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed position. Stopped
                // resets the bar and blanks a real title, and Playing does a full refresh that
                // restarts the progress loop. Paused shows play and starts blinking, and the rows
                // redraw after every state change.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null
                            && !statusText.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    isUiRefreshEnabled();
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // Position broadcasts carry the new position in SEEK_POSITION.
                    int position = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isDebugEnabled();
                return;
            }
            if("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTextUpdateEnabled();
                // Empty or missing text shows the no_track placeholder. Text that arrives while
                // the service is stopped and a real title is showing is blanked instead.
                String text = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(com.mivorio.dev698216.app750107.R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if(!"com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action))
            {
                // An error replaces the title with its message.
                String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it, off
         * the main thread.
         */
        Audio564584 activity;

        /**
         * Walks each playlist item that has a cache record and corrects that record. A record
         * marked cached whose file is missing, or whose storage is unavailable, is marked not
         * downloaded. An uncached record in DOWNLOADED becomes downloaded when its file exists and
         * NONE otherwise. It returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageReady();
                boolean canDownload = NetworkState.canDownload();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, no item counts as current here,
                    // because both uses of isCurrent also require samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    if((storageAvailable && activity.cachedFileExists(cacheItem.fileName) ? 1 : 0) == 0)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if((storageAvailable && activity.cachedFileExists(cacheItem.fileName) ? 1 : 0) != 0)
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is queued again when downloading is allowed and
                                // the item is cacheable and not live. A PLAYING or STREAMING
                                // record on any item other than the service's current one becomes
                                // STOPPED.
                                if(canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isCacheable() && !item.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(item.uri);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it is left alone.
                            if(samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the player service, only the file checks run.
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached)
                                {
                                    if((storageAvailable && activity.cachedFileExists(cacheItem.fileName) ? 1 : 0) != 0)
                                        continue;
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if((storageAvailable && activity.cachedFileExists(cacheItem.fileName) ? 1 : 0) != 0)
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The rows redraw only when the run finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callback of the HTML metadata task for live streams. A result goes to showTrackInfo, which
     * swaps the progress dialog for the info dialog on the handler.
     */
    final class TrackMetadataDownloadListener implements HtmlTrackInfoTask.DownloadListener {
        Audio564584 owner;
        AudioItem item;

        TrackMetadataDownloadListener(Audio564584 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only codes -3 and -1 keep the URL in lastBadHtml. All other errors are ignored.
            if ((errorCode == -3) || (errorCode == -1)) {
                owner.lastBadHtml = url;
            }
        }
    }

    /**
     * Callback for asset and remote metadata. It closes the progress dialog and fills the dialog
     * fields, with artist, album and year blank when trackInfo is null and title and description
     * taken from the item. It then opens the info dialog scrolled to the top.
     */
    final class TrackInfoLoadedListener implements TrackInfoListener {
        Audio564584 owner;
        AudioItem item;

        TrackInfoLoadedListener(Audio564584 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.resetTrackInfoState();

            owner.trackInfoTitle = item.title;

            if (null != trackInfo) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";

            owner.trackInfoDescription = item.description;

            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.invalidateOptionsMenu();
            owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the info dialog with only the item's title
     * and description.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        AudioItem item;
        Audio564584 owner;

        ShowTrackInfoRunnable(Audio564584 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.invalidateOptionsMenu();

            owner.trackInfoTitle = item.title;

            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when there is no item to fetch for; it closes the progress dialog and shows a long
     * error toast.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        Audio564584 owner;

        TrackInfoErrorRunnable(Audio564584 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
