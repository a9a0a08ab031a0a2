/*
 * Shows a playlist in a RecyclerView and drives playback through a bound AudioService, downloads
 * through a bound AudioCacheService, and ringtone, share and track-info actions from a context
 * menu. The playlist is either built from resource arrays or loaded and expanded by
 * Audio323969_PlaylistManager, which hands it back through a static slot and a local broadcast
 * that PlaylistManagerReceiver handles. The playlist, audioService and cacheService fields are
 * shared by the click handlers, receivers, service connections and CacheSyncTask. onStart binds
 * both services and registers the receivers; onStop saves the playlist, unbinds and unregisters.
 * Shuffle and repeat modes persist in shared preferences.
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

public class Audio323969 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Managed dialog ids for showDialog, removeDialog and onCreateDialog. The listener and
     * runnable classes at the end of the class pass the literals 2 and 3, which equal these
     * values, so a change here must be made there as well.
     */
    private static final int TRACK_INFO = 2;
    private static final int FETCHING_INFO = 3;

    /**
     * Storage-permission request codes, one per sound type. They are kept in pendingRequestCode
     * and mapped back to a RingtoneManager type in startRingtonePermissionFlow and
     * onRequestPermissionsResult. They share numbers with the dialog ids above, but the two sets
     * are used in separate calls and never compared.
     */
    private static final int RINGTONE_PERMISSION = 1;
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen that startWriteSettingsFlow opens;
     * onActivityResult matches it to resume the pending sound request.
     */
    private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * PLAYLIST_PATH is the name given to every playlist this activity builds; PLAYLIST_FILENAME is
     * the file the playlist manager loads, expands into and saves; CACHE_FILENAME is handed to the
     * cache service when it connects.
     */
    private static final String PLAYLIST_PATH = "Audio323969/playlist_750107_698216_323969";
    private static final String PLAYLIST_FILENAME = "Audio323969_playlist.json";
    private static final String CACHE_FILENAME = "Audio323969_cache.dat";

    /**
     * The first two keys live in the file returned by getPrefs(); the last three live in the
     * activity's own getPreferences() file, written by savePlaybackState, with listIndex read back
     * by setupAdapter.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_TRACK_INDEX = "currentTrack";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";

    private static boolean flagEnabled = true;

    /**
     * URL of the last live stream whose metadata download failed with reason -3 or -1, set by
     * MetadataListener.onError. hasNewMetadata compares against it so onPrepareDialog does not
     * download from that URL again; it survives recreation under the bundle key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * playlistExpandable decides whether the playlist goes through the playlist manager (load,
     * expand, save) or is built directly from resources. refreshAction keeps the refresh menu
     * item; refreshPending remembers a request to show refresh progress made before the menu
     * existed. All three are saved in the instance state.
     */
    private boolean playlistExpandable;
    private boolean refreshAction;
    private boolean refreshPending;
    /**
     * Set in onCreateOptionsMenu when refreshAction holds and null otherwise; showRefreshAction
     * and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the name "material".
     */
    private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();

    private boolean retainedForConfig;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of setupAdapter or the player connection first sees both a playlist and a service
     * uses it and resets it to -1, so the track is started once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Set in onCreate. Later code such as playTrack and the receivers calls
     * recyclerView.getAdapter() without a null check, so onCreate must have found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by the setters when null; onStop clears seekBar and titleView so they are
     * found again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing. refreshPlaybackUi
     * and AudioServiceReceiver compare it with R.string.no_track, and it is saved in the instance
     * state.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so repeated mode toggles update a single toast's text.
     */
    private Toast toast = null;
    /**
     * accentColor tints play, pause, prev, next and the time and title texts; iconTint tints the
     * shuffle and repeat indicators in their off state. applyToolbarTheme overwrites both.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * shareEnabled gates the share entry of the track context menu and its action;
     * shareMenuEnabled keeps or removes the share item of the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioService is set when the player connects and cleared only in onDestroy, so it keeps its
     * value across onStop and onStart; cacheService is set when the cache connection is made.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound turns true on connection; bindRequested turns true as soon as bindService is
     * called, so onStart and playTrack do not bind twice while a connection is pending. onStop
     * unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Each flag gates both the context-menu entry and the action for its sound type in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean blinkState = false;
    /**
     * At most one sync task is kept: every start cancels the previous task, and onStop cancels and
     * drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Created while the activity is constructed on the main thread, so posted work runs there; the
     * metadata callbacks use it for dialog and view work.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager broadcastManager;

    /**
     * Set in onCreate from AppColors.getAccentColor while still -1, then passed to
     * AppColors.getAppName to build the fallback share text.
     */
    int defaultSourceId = -1;

    /**
     * Contents of the TRACK_INFO dialog. onMetadataReady and the listener and runnable classes
     * fill them, onPrepareDialog copies them into the views, and they are saved and restored
     * across recreation; an empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item FETCHING_INFO must describe: set by the track-info menu entry before
     * showDialog, cleared when a result arrives or the fetch is cancelled, and saved so a
     * recreated activity knows a fetch was under way. metadataTask is the running fetch, cancelled
     * when the progress dialog is cancelled and in onDestroy.
     */
    AudioItem pendingItem;
    boolean showingTrackInfo;
    private View trackInfoView;
    TrackInfoTask metadataTask;

    /**
     * The permission request code and the track index waiting on a permission, with -1 meaning
     * nothing is pending. The two are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    private CacheConnectionTask pendingTask;

    private int displayRotation = -1;

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Remote items also get " " plus their uri. Without a title only the uri is used. The
     * result is wrapped in R.string.listening_to, or is empty when there is nothing to describe.
     */
    private String describeTrack(AudioItem audio) {
        String result = "";

        if (audio != null) {
            String title = audio.title;

            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // With the artist missing, album "B" and year "2001", the nested branches give
                // "Song (B, 2001)"; with only a year they give "Song (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    result = title + " (";

                    if (haveArtist) {
                        result += artist;

                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveAlbum) {
                        result += album;

                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // Only items with a title reach this point; a remote item's uri follows the title
                // part after one space.
                if (audio.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audio.uri;
                }
            } else {
                // Without a title the uri alone is used, remote or not; a null or empty uri leaves
                // the result empty.
                String uri = audio.uri;

                if (uri != null && uri.length() > 0) {
                    result = audio.uri;
                }
            }
        }

        // An empty result comes back as "" rather than wrapped, so callers can fall back to the
        // app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Runs a sound request that needs WRITE_EXTERNAL_STORAGE. With the permission granted it calls
     * setAsSound at once. Otherwise it requests the permission, first showing a rationale dialog
     * when Android recommends one, and the answer arrives in onRequestPermissionsResult, which
     * takes the track from pendingPermissionCode. A requestCode other than the three *_PERMISSION
     * values does nothing once the permission is held.
     */
    private void startRingtonePermissionFlow(int requestCode, int trackIndex) {
        // Stored before any dialog or request so the asynchronous callbacks can still find the
        // request and the track after this method returns.
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel, any other button and the cancel listener below all clear
                                // the pending request; only OK continues to the system permission
                                // prompt.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here unless
                                        // another flow replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio323969.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        }
                );
                // Returns without clearing the pending fields because the dialog and permission
                // callbacks still need them.
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Maps the request code to a RingtoneManager type; for example NOTIFICATION_PERMISSION (2)
        // selects TYPE_NOTIFICATION.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request finished synchronously, so nothing is left pending.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the
     * MAX_AGE_MILLISECS extra (onCreate passes 86400000 or 0, onRestart 86400000). The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver,
     * and the second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.action.LOAD", null,
                this, Audio323969_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Receives a live stream's metadata from MetadataListener and shows it. The task fields are
     * cleared at once; the dialog and field work is posted to the main-thread handler.
     */
    private void onMetadataReady(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(FETCHING_INFO);

                    String detail;
                    String newlineToken = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference. onPrepareDialog passes
                    // exactly that value for a URL that failed before, which gives the stream
                    // title with no detail section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes below the item title after two line
                            // separators, so "Radio" and "Song" show as "Radio", a blank line,
                            // then "Song".
                            trackInfoTitle = item.title + newlineToken + newlineToken + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line per figure, with status 0 shown as offline and any other status
                        // as online.
                        detail =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newlineToken
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + newlineToken
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newlineToken
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newlineToken
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        detail = "";
                    }

                    // Artist, album and year are set to empty strings so values left from an
                    // earlier dialog do not appear; onPrepareDialog hides their empty sections.
                    trackInfoShoutcast = detail;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * True when the path is non-null and differs from lastBadHtml. For example, after a failure on
     * "u", hasNewMetadata("u") is false and onPrepareDialog shows the title without downloading
     * again.
     */
    private boolean hasNewMetadata(String itemPath) {
        return (itemPath != null) && !itemPath.equals(lastBadHtml);
    }

    /**
     * Ends the track-info fetch: the finished task and its item are dropped, so
     * onSaveInstanceState does not save them.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * New track info opens at the top. onPrepareDialog copies the fields into the views.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under PREF_KEY_PLAYLIST_MODE, and shows toastText when it is
     * non-empty. The options menu passes null, so no toast appears from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it lacks the local playlist's order, so
                // a list shared with the activity, which was just shuffled above, is not shuffled
                // a second time.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // store the new shuffle state for persistence

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes before returning; getShuffleMode reads this key back for the next
                // toggle and for onPrepareOptionsMenu.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows the shuffle state: SEQUENTIAL restores the plain icon tinted with iconTint, SHUFFLE
     * keeps the current icon and tints it with accentColor. Without the indicator view nothing
     * happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain icon with iconTint, ONE_TRACK the repeat-one icon
     * with accentColor, ALL_TRACKS the plain icon with accentColor, so the icon shape tells one
     * track from all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the activity's playlist, then updates the
     * indicator, stores the mode under PREF_KEY_REPEAT_MODE, and shows toastText when it is
     * non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // store the new repeat state for persistence

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share clickListener, so it has to switch on which; cancelListener covers back
     * presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only while the service plays this activity's playlist; in every
     * other case the play button is shown. Each button is looked up when not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Used when canWriteSettings() is false. It records the pending request, then on OK opens the
     * system screen that grants WRITE_SETTINGS; onActivityResult checks the grant again and
     * continues with startRingtonePermissionFlow.
     */
    private void startWriteSettingsFlow(final int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // system settings it is!

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                                startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                }
        );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null or empty text is ignored; the single toast is created on first use and reused after
     * that.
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
     * Picks the colours for the playback controls. swatch -1 means no palette colour: the toolbar
     * theme's text colour is used when the theme attribute resolves, otherwise accentColor keeps
     * its previous value. iconTint comes from ThemeUtils.getSecondaryColor applied to accentColor,
     * or equals accentColor when there is no toolbar theme. Play, pause, prev, next and the time
     * and title texts get accentColor; the shuffle and repeat indicators get iconTint.
     */
    private void applyToolbarTheme(int swatch) {

        if (swatch == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));

                accentColor = swatch;
            }

        } else {
            accentColor = swatch;
        }

        iconTint = accentColor;

        // The theme is resolved again because the branch above looks it up only when swatch is -1.
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Hands a track to SetRingtoneService to become a ringtone, notification or alarm sound of the
     * given RingtoneManager type. It checks in order: external storage mounted, playlist present,
     * valid index, not a live stream, and for ringtones a phone radio; the first failure shows a
     * long toast and returns. The service gets the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        // external storage?
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        AudioItem audio;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();

            return;
        }

        if (playlist.isValidIndex(trackIndex)) {
            audio = playlist.getItem(trackIndex);
        } else {
            audio = null;
        }
        if (audio == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (audio.type.isLiveStream()) {
            // this is a live stream

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // can't set a ringtone if there is no phone
        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

        ringtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", audio);
        ringtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", type);

        startService(ringtoneIntent);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. When the adapter has no item at
     * that index or no service is connected, nothing is sent and only the playlist's current index
     * changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            audioServiceIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", trackIndex);
            startService(audioServiceIntent);

            // Clearing titleView makes refreshPlaybackUi treat the title as unset and write the
            // service's now-playing text.
            titleView = null;

            // If not yet bound, binds with the same intent and returns; onServiceConnected
            // refreshes the controls once the connection exists, and bindRequested keeps onStart
            // from binding again meanwhile.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        audioServiceIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound, so the seek bar, times and buttons are updated right away.
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives "audio_event": "Audio" in lower case followed by the suffix.
     */
    private static String getEventName() {
        // for analytics
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names a sound type for error toasts; any value other than the three RingtoneManager
     * constants throws IllegalArgumentException. setAsSound passes only those three.
     */
    private String getSoundTypeName(int type) {
        final int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void setTrackTitle(String title) {
        statusText = title; // update this to persist across callbacks

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays, save it to
     * PLAYLIST_FILENAME afterwards, and report with PLAYLIST_EXPANDED. An empty playlist carrying
     * the name, the stored shuffle and repeat modes and this class name as id is published through
     * setCurrentPlaylist before the service is started. The refresh progress stays visible until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio323969_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.name = PLAYLIST_PATH;
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        Audio323969_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio323969_track_files);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio323969_track_titles);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio323969_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio323969_track_types);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, restarts the cache sync, scrolls back to the saved
     * row, and runs a pending autoplay. Called once a playlist exists: from onCreate for a local
     * playlist, or from PlaylistManagerReceiver after a load or expansion.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls give the existing adapter the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio323969));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A new playlist needs its cache states checked again, so any running sync is cancelled
        // and replaced.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePlaybackState, or 0 when
            // nothing was saved.
            int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a connected service; if the service is not connected
        // yet the request stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // play unless the service is already running this playlist
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on a different
                // playlist; a playing service, or one paused on this same playlist, is left alone.
                // Either way autoPlayTrack is reset so the request is used once.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // no autoplay pending
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * getPreferences() file that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. valueOf does not return null, so the
     * fallback chain below (playlist, then service, then OFF) runs only when getPrefs() returns
     * null; an unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            PREF_KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with PREF_KEY_PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            PREF_KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row, 0 when there is none such as with an empty list, and,
     * when a playlist exists, its player state name and current index, all to the activity's own
     * preferences. Runs in onPause and before a refresh.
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
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist isSameAs this activity's. The seek bar, the
     * play and pause buttons, prev and next routing, and AudioServiceReceiver all depend on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M no runtime grant is checked and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; false comes only when the reported
     * phone type is PHONE_TYPE_NONE. Used to hide and refuse the ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has set
     * refreshMenuItem, refreshPending is set instead and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction() {
        boolean showPending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showPending = false;
        }

        // if the menu isn't ready yet, show the progress once it is
        refreshPending = showPending;
    }

    /**
     * Collapses the progress and drops any pending request, so a later menu creation does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. While the service
     * plays this playlist the seek bar is enabled and filled from it; otherwise every control
     * returns to the no-track state and the list is redrawn. Without a seek bar in the layout
     * nothing changes. Called from onStart, playTrack, the service connection and the receivers.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar uses getDuration as its maximum and getPosition as its progress, so
                    // a dragged progress value goes straight to seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it was never set, was cleared by playTrack,
                    // or still shows the no-track text, so a text set earlier by the receiver is
                    // kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;

                    // A position of -1 means none is known, so the bar and the current time start
                    // at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progressUpdater loop while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service plays this playlist;
                // setProgress calls from the updater and the receivers pass fromUser false and do
                // nothing here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not playing this playlist: disable seeking and reset every control.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Gives newPlaylist to the service, carrying over the service's position when it was playing
     * the same playlist held in another object. If the service's playlist is neither equal to the
     * activity's nor the same as newPlaylist, it returns without touching the service. A service
     * without a playlist simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service's list equals the activity's, no index has to be carried over;
                // only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // carry the service's current track over to the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when its item is the service's current item;
                    // otherwise the current item is looked up in newPlaylist, first as an item and
                    // then by uri. For example, index 3 holding the playing item sets
                    // newPlaylist's index to 3, while an index that isValidIndex rejects leaves
                    // newPlaylist's current index as it was.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state goes into newPlaylist.playerState, which
                // savePlaybackState stores.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 as in every other hand-over of a playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the cache service is bound, the local file name is non-empty, and a file exists at
     * the cache service's path for it. Called from CacheSyncTask's worker thread.
     */
    private boolean isCachedFileAvailable(String localFile) {
        return cacheService != null
                && localFile != null
                && localFile.length() > 0
                && new File(cacheService.getCachedPath(localFile)).exists();
    }

    /**
     * Player binding. On connect it refreshes the controls, starts blinking when paused on this
     * playlist, and reconciles playlists: the activity adopts the service's object when both
     * describe the same playlist, or hands its own over when the service has none or an empty one.
     * A pending autoplay then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a different non-empty playlist keeps it; only a missing or
                // empty one is replaced by the activity's.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // take over the service's copy of this playlist

                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Both fields now refer to one object, so the adapter is switched to it as
                        // well.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // player doesn't have a valid playlist
                    // start from this activity

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Unlike setupAdapter, this path starts the autoplay track without checking
                // whether the service is busy.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are read from the stored modes, not from the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache binding. On connect it selects the cache file, asks the service to load
     * CACHE_FILENAME, and restarts CacheSyncTask, whose work needs cacheService to be set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad(CACHE_FILENAME);

            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio323969.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // pendingTask is dropped together with the connection.
            cacheBound = false;
            pendingTask = null;
        }

    };
    /**
     * Each tick flips the current-time view between visible and invisible. It runs while the
     * player is paused and is stopped by stopBlink, which leaves the view visible; ticks before
     * currentTimeView is found do nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time, then reposts itself one second later while the
     * service is playing. The loop ends when playback stops or when onStop clears seekBar, because
     * the null check then skips the repost.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * When currentTimeView is still null nothing is stopped.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Context-menu actions for a track. The item id is the track index, since
     * onCreateTrackContextMenu passes the row position as item id, and the group id picks the
     * action; id -1 and unknown groups go to super. Every handled group returns true even when its
     * preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Groups 1 to 3: without the system write-settings grant the settings screen comes
            // first, then the storage permission, then setAsSound; both paths end in the same
            // chain.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        startRingtonePermissionFlow(RINGTONE_PERMISSION, trackIndex);
                    } else {
                        startWriteSettingsFlow(RINGTONE_PERMISSION, trackIndex);
                    }
                }
                return true;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtonePermissionFlow(NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        startWriteSettingsFlow(NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                return true;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtonePermissionFlow(ALARM_PERMISSION, trackIndex);
                    } else {
                        startWriteSettingsFlow(ALARM_PERMISSION, trackIndex);
                    }
                }
                return true;
            case 4: // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);

                        if (audio != null) {
                            String shareText = describeTrack(audio);

                            // describeTrack returns "" when the item has neither a title nor a
                            // uri, and the app name is used then.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppColors.getAppName(this, defaultSourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        audio.type.isLiveStream();

                        // onPrepareDialog for FETCHING_INFO reads pendingItem to start the fetch,
                        // so it must be set before showDialog.
                        pendingItem = audio;
                        showDialog(FETCHING_INFO);
                    }
                }

                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);

                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        // The system reuses a PendingIntent whose intent and request code match an
                        // existing one, so fresh request codes keep this play request and the load
                        // request below separate.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audio.title;

                        Intent playIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", trackIndex);
                        // The play intent, with the track index, playlist id, manager prefix,
                        // title and a PendingIntent for loading the playlist, is wrapped in a
                        // PendingIntent and handed to the cache service together with the
                        // download.
                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio323969_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio323969_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // A bound cache service receives the download directly; otherwise the
                        // service is started with a DOWNLOAD intent carrying the uri, AUTOPLAY
                        // true and the PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audio.uri, false, true, pendingIntent);
                        } else {
                            // the cache service isn't connected; have it started with the download request

                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;
            case 12: // add to cache
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);

                    // Same checks as download-and-play, but the download is only queued, and the
                    // started-service path sends AUTOPLAY false.
                    if (audio != null && audio.isCacheable() && !audio.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audio.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }

                return true;
            case 13: // cancel download
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }

                return true;
            case 14:
            case 15: // play now
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            case 16: // pause
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                return true;
            case 18: // start from the beginning
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;

                    // For the playing track it seeks to 0 and resets the stored progress; for
                    // another track only the cache service's stored progress is reset, which needs
                    // a bound cache service. The list is redrawn only if something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(trackIndex), 0);
                        }

                        doUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(trackIndex), 0);

                        doUpdate = true;
                    }

                    if (doUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19: // clear cached copy
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);

                    if (audio != null) {
                        // Deletion goes through the bound cache service, or starts the service
                        // with a DELETE intent carrying the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audio.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev698216.app750107.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", audio.uri);

                            startService(intent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Returning from the write-settings screen, the result code is not used and the grant is
     * checked again. With the grant the pending request goes on to the storage-permission step;
     * without it the request is dropped. Every request code also reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // continue with the request that needed the permission

                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    startRingtonePermissionFlow(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio323969_activity_title);
    }

    /**
     * A row tap plays the tapped track; negative positions are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry uses the row position as item id and a group id that
     * onContextItemSelected maps to an action: 6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share. An invalid position or a missing playlist gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audio = playlist.getItem(position);
            if (audio != null) {
                contextMenu.setHeaderTitle(audio.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same check setAsSound makes.
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control buttons. Play, pause and stop send intents to the service when it is connected. Prev
     * and next go through the service only while it plays this playlist; otherwise they move the
     * playlist's current index and redraw the list. Shuffle toggles between two modes; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts its current index,
                // or index 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                audioServiceIntent.putExtra(
                        "com.mivorio.dev698216.app750107.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                audioServiceIntent.putExtra(
                        "com.mivorio.dev698216.app750107.extra.PLAYER_TYPE",
                        0);

                startService(audioServiceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioServiceIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(audioServiceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServiceIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(audioServiceIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                Intent audioServiceIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(audioServiceIntent);
            } else if (playlist != null) {
                // Without the service playing this playlist, only the current index moves back;
                // nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                Intent audioServiceIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(audioServiceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // The stored mode, not the playlist field, decides which way the toggle goes.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // For example a stored ONE_TRACK becomes ALL_TRACKS and shows the repeating-all toast.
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

    /**
     * Builds the screen: inflates the controls stub, wires the buttons and the list, restores
     * track-info and menu state, then either starts a manager load or builds the playlist from
     * resources. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio323969_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML instead of
            // taking one from the stub.
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSourceId == -1) {
            defaultSourceId = AppColors.getAccentColor(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingItem means a fetch was running; it counts as restoring track info, so
            // the playlist load below is requested with a max age of 0.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                // The title shown before recreation is put back; refreshPlaybackUi keeps it unless
                // it is the no-track text.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is made and its
        // broadcast is left to deliver the playlist; otherwise this chooses between a manager load
        // and a local build.
        if (!Audio323969_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio323969_track_types,
                    R.array.Audio323969_track_files);

            if (playlistExpandable) {
                refreshAction = true;
                // a day-old playlist is fine unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // local playlist, built from the resources

                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.name = PLAYLIST_PATH;

                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio323969_track_files,
                        R.array.Audio323969_track_titles,
                        R.array.Audio323969_track_descriptions,
                        R.array.Audio323969_track_types);

                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.playlistId = getClass().getName();

                // A local playlist is complete at once, so the adapter is set up here instead of
                // in the receiver.
                playlist = playlistBuilder.build();

                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed; after recreation the values
            // restored above are kept.
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio323969_track_types,
                        R.array.Audio323969_track_files);
            }

            // An expansion still in progress shows the refresh progress again.
            if (Audio323969_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);

        AdManager.load();

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * TRACK_INFO inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it clears showingTrackInfo. FETCHING_INFO is an indeterminate
     * progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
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

            case FETCHING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task there is nothing to abort, and the dialog simply
                        // closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(FETCHING_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The share item becomes an always-visible action when
     * shareMenuEnabled holds and is removed otherwise. The refresh item is kept and remembered
     * only when refreshAction holds, and a progress request made earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshAction();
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

    /**
     * Cancels a running fetch and drops the service reference and the blinker before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        blinker.stop();

        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the list position, then expands the playlist again. Share
     * prefers the service's now-playing text plus a remote item's uri, then describeTrack of the
     * current item, then the app name. The shuffle items leave wasHandled false, so they are also
     * passed to super; the repeat items count as handled only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = false;

        int id = item.getItemId();

        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            wasHandled = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();

            wasHandled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioServiceIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(audioServiceIntent);
            }

            wasHandled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                wasHandled = true;
            }
        } else if (id == R.id.share) {
            String shareText = "";

            // For example, now-playing text "Song" for a remote item with uri "u" gives the
            // listening_to text for "Song" followed by " u".
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem audio = audioService.getCurrentItem();

                if (audio != null && audio.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audio.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppColors.getAppName(this, defaultSourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(shareIntent);

            wasHandled = true;
        }

        // Unhandled items fall through to super, whose answer becomes the return value.
        if (!wasHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * The list position and track state are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedForConfig = false;
    }

    /**
     * Fills the two managed dialogs each time they are shown. TRACK_INFO copies the trackInfo*
     * fields into the views, hiding a section's heading, line and text when its field is empty.
     * FETCHING_INFO starts the fetch for pendingItem, picking the task by the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO:
                // Views are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            // restore the scroll position once the text is laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height it has at that
                            // moment.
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
                return;
            case FETCHING_INFO:
                // Fetch chain: live streams use HtmlTrackInfoTask unless hasNewMetadata rejects
                // the URL, in which case onMetadataReady shows the title at once; assets use
                // AssetMetadataTask; anything else uses RemoteMetadataTask. Each task reports to a
                // listener that closes this dialog and shows TRACK_INFO.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewMetadata(item.uri)) {
                            pendingItem = item;

                            HtmlTrackInfoTask.DownloadListener tagListener = new MetadataListener(this, item);

                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(tagListener);
                            metadataTask = htmlTask;
                            htmlTask.execute(new String[] {item.uri});
                            return;
                        }

                        onMetadataReady(item, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = item;

                    TrackInfoListener tagsListener = new TrackInfoReadyListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(tagsListener);
                        metadataTask = assetTask;

                        try {
                            String reference = item.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String basePath = playlist != null ? playlist.folder : null;
                            String path = basePath != null && !"".equals(basePath) ? basePath + "/" + reference : reference;

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // An asset that cannot be opened still gets an info dialog, built from
                            // the item's own title and description.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                            return;
                        }
                    }

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(tagsListener);
                    metadataTask = remoteTask;
                    remoteTask.execute(new String[] {item.uri});
                    return;
                }

                // nothing to fetch any more
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }

                return;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;

                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage-permission answer. A grant runs setAsSound for the track in pendingPermissionCode
     * with the type matching the request code; a denial does nothing. The pending request is
     * cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Coming back to the activity, an expandable playlist follows the manager's last status:
     * EXPANDED starts a new expansion, SAVED a load with the same 86400000 max age onCreate uses;
     * other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio323969_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves track-info state and menu flags for recreation. The scroll offset is read from the
     * live dialog only while it is showing; otherwise the key is not written and onCreate restores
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless bound or already binding, binds the cache service, registers the
     * three local receivers, then refreshes the controls. On the first start audioService is still
     * null, so the controls show the no-track state until onServiceConnected updates them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioServiceIntent = new Intent(
                    "com.mivorio.dev698216.app750107.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // PLAYER_TYPE 0 matches the value the play intents in this class send.
            audioServiceIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

            bindService(
                    audioServiceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // cacheBound records whether bindService accepted the request, before any connection
        // exists; onStop unbinds according to this flag.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");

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
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, stops the sync
     * task, unbinds both services and unregisters the receivers. Clearing seekBar ends the
     * progressUpdater loop, and both cleared views are looked up again on the next refresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio323969_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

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

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A palette swatch colours the controls bar; the title colour, which may be -1, goes to
     * applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTitleColor) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes the playlist through the manager's static slot, then starts a SAVE for
     * PLAYLIST_FILENAME; the manager answers with PLAYLIST_SAVED or an ERROR status.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.action.SAVE", null,
                this, Audio323969_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio323969_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Reconciles the cache service's entries with the files on disk and with the player's state,
     * item by item, on a worker thread. It returns whether anything changed, and onPostExecute
     * redraws the list in that case. It reads the activity's playlist and service fields from that
     * thread, and the activity field must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask {
        Audio323969 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean downloadAllowed = NetworkState.canDownload();

                // With a player connected, the item the player holds gets PLAYING, STREAMING or
                // PAUSED, other items left in a playing state become STOPPED, and queued items are
                // queued again when downloads are allowed.
                if (activity.audioService != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(activity.audioService.getPlaylist());

                    // isPlayerItem is used only together with isCurrent, so when the service plays
                    // another playlist no item of this one is marked as the player's.
                    AudioItem playerAudio = isCurrent ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audio = currentPlaylist.getItem(i);

                        if (audio != null) {
                            String audioPath = audio.uri;
                            boolean isPlayerItem = audio.matches(playerAudio);

                            if (activity.cacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioPath);

                                // drop cache entries whose local file is gone
                                if (cacheItem.cached) {
                                    // For example, an entry flagged cached whose file is gone, or
                                    // whose storage is not ready, is flagged as not downloaded.
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(audioPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the cached flag is
                                    // flagged downloaded when its file exists, and reset to NONE
                                    // otherwise.
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(audioPath, true);
                                    } else {
                                        activity.cacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are queued again only for cacheable, non-live
                                // items and only when NetworkState allows downloads.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audio.isCacheable() && !audio.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audio.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayerItem)) {
                                    // stale playback state
                                    activity.cacheService.setStatus(audioPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isCurrent && isPlayerItem) {
                                CacheItem.CacheState playerState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(audioPath, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; playback states are left as they
                    // are.
                    int size = currentPlaylist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audio = currentPlaylist.getItem(i);

                        if (audio != null) {
                            String audioPath = audio.uri;

                            if (activity.cacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioPath);

                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(audioPath, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(audioPath, true);
                                    } else {
                                        activity.cacheService.setStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task, or one that changed nothing, does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Player broadcasts, ignored unless the service plays this activity's playlist. STATE_CHANGED
     * updates buttons, seek bar, blink and title per state and redraws the list; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title. TRACK_CHANGED passes the filter but changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrent()) {
                // updates aren't for the current playlist
                return;
            }

            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState name, which valueOf maps back to the enum.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // A stopped player blanks a real title; the no-track text stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlink();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlink();

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                return;
            }

            if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string; while the player is stopped, any other
                // current title is blanked.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
                String trackError = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if (trackError != null) {
                    setTrackTitle(trackError);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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

    /**
     * Playlist manager broadcasts. PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's
     * playlist, keep the stored shuffle and repeat modes, sync it into the service and rebuild the
     * list; LOADED also saves it back and refreshes the controls, while EXPANDED hides the refresh
     * progress. PLAYLIST_NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentService = true;

            if ("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service counts as playing this playlist unless it is missing or holds a
                // playlist that is not isSameAs the old one; a service without a playlist counts
                // as current.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentService = false;
                }

                // Modes are read before the switch so the new playlist takes the stored choice
                // rather than its own values.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio323969_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    // isCurrentService is true only with a non-null service, so this dereference
                    // is covered.
                    if (isCurrentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentService = false;
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio323969_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    if (isCurrentService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // For ERROR, an ERROR_EXPANDING status hides the refresh progress; other statuses and
            // PLAYLIST_SAVED change nothing.
            if (!"com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev698216.app750107.Audio323969.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Result bridge for HtmlTrackInfoTask: a result goes to onMetadataReady with the item the
     * listener was created for.
     */
    final class MetadataListener implements HtmlTrackInfoTask.DownloadListener {

        final Audio323969 owner;
        final AudioItem item;

        MetadataListener(Audio323969 audio323969, AudioItem item) {
            this.owner = audio323969;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata trackMetadata) {
            owner.onMetadataReady(item, trackMetadata);
        }

        /**
         * Only reasons -3 and -1 keep the failed URL in owner.lastBadHtml. All other reasons are
         * ignored.
         */
        @Override
        public final void onError(String url, int reason) {
            switch (reason) {
                default: {
                    break;
                }
                case -3:
                case -1: {
                    owner.lastBadHtml = url;
                    break;
                }
            }
        }
    }

    /**
     * Result bridge for the asset and remote tasks. It closes the progress dialog (3 is
     * FETCHING_INFO), fills the info fields from the tags, or with empty strings when trackInfo is
     * null, and shows TRACK_INFO (2).
     */
    final class TrackInfoReadyListener implements TrackInfoListener {

        final Audio323969 owner;
        final AudioItem item;

        TrackInfoReadyListener(Audio323969 audio323969, AudioItem item) {
            this.owner = audio323969;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.resetTrackInfoState();

            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.stopBlink();
            owner.showDialog(2);

        }
    }

    /**
     * Used when an asset cannot be opened: closes the progress dialog and shows the item's title
     * and description with empty tag fields.
     */
    final class TrackInfoFallbackRunnable implements Runnable {

        final Audio323969 owner;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio323969 audio323969, AudioItem item) {
            this.owner = audio323969;
            this.item = item;
        }

        @Override
        public final void run() {

            owner.removeDialog(3);
            owner.resetTrackInfoState();
            owner.stopBlink();

            // set up fallback values
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.updateTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

    }

    /**
     * Posted when FETCHING_INFO is prepared without a pendingItem: closes the progress dialog and
     * reports that no track info could be fetched.
     */
    final class TrackInfoErrorRunnable implements Runnable {
        final Audio323969 owner;

        TrackInfoErrorRunnable(Audio323969 audio323969) {
            this.owner = audio323969;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
