/*
 * Shows a list of tracks described by resource arrays, with a player panel, and drives playback
 * through a bound audio service, a bound cache service and a playlist manager service. onCreate
 * either asks the manager to load a saved playlist or builds one straight from the arrays. The
 * manager answers with local broadcasts that replace the playlist field and hand it to the audio
 * service. onStart binds both services and registers three receivers, and onStop undoes all of it,
 * so the service and receiver fields are only live between those two calls. isPlayingThisPlaylist
 * gates most controls: taps, seeks and state broadcasts act on playback only when the service
 * holds a playlist matching this one, while per-track context menu items set sounds, share text,
 * show a metadata dialog and manage cached downloads.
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

/**
 * This activity displays the audio playlist in a list view and allows playback to be controlled.
 */

public class Audio324004 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of the activity; isParentReachable hands it this
     * activity together with the "material" key and returns its answer unchanged.
     */
    private static MivorioActivity.ThemeChecker parentReachability = new MivorioActivity.ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks, as showTrackInfo and onPrepareDialog do, run on the UI thread where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * The list the adapter shows. It is replaced by the manager broadcasts and by
     * loadStoredPlaylist, and in onServiceConnected it can become the service's own object. Code
     * that keeps an older reference can therefore hold a different object from this field.
     */
    private Playlist playlist;
    boolean showingTrackInfo;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
     * completes, which is why nearly every use checks it before calling the service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart rather than on connection, so it means a
     * bind was issued; the cacheConnection callbacks then set it again or clear it.
     */
    private boolean cacheBound;
    private CacheConnectionTask cacheCallback;
    private TextView trackTitleView;
    private View trackInfoView;
    private boolean configChanging;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * -1 means the accent has not been read yet. onCreate fills it from the theme, and both share
     * fallbacks pass it to AppColors.getAppName.
     */
    int defaultAccentColor = -1;
    /**
     * -1 in both fields means no sound request is in flight. They carry the request code (1
     * ringtone, 2 notification, 3 alarm) and the track index across the permission prompt, the
     * explanation dialog and the system settings screen, and every exit path of that flow resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints. applyThemeColors replaces activeTint with the accent or with the toolbar
     * theme's text colour; if the toolbar theme attribute resolves to 0 and no accent is given,
     * this starting value stays and inactiveTint copies it.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Menu switches read by onCreateTrackContextMenu, onContextItemSelected and
     * onCreateOptionsMenu; here they are only assigned at declaration, so every item they guard is
     * offered.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Whether the resource arrays describe a playlist the manager service can expand. It chooses
     * between the manager path and loadStoredPlaylist in onCreate, and gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;

    private boolean blinkVisible = false;
    /**
     * When true, the next refreshList or player connection plays track 0 and clears the flag;
     * onCreate starts it as false.
     */
    private boolean reloadPending;
    /**
     * The toolbar refresh item, or null while the menu is not built or when the refresh action has
     * been removed; startRefreshAnimation and dismissRefreshProgress check it before touching the
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing.
     * updatePlaybackUi and the state receiver compare it with the no_track string to decide
     * whether to replace the title, and it is saved across recreation.
     */
    private String statusText;

    // Values shown in the track info dialog
    int trackInfoScrollY;
    /**
     * These fields are filled by showTrackInfo and read by onPrepareDialog when dialog 2 is shown.
     * onSaveInstanceState and onCreate carry them over so an open info dialog can be rebuilt with
     * the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched for dialog 3. It is saved as a parcelable, so after
     * recreation onCreate can tell a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, if any. The progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The uri compared with each live stream's uri in isNewBadHtml; a match makes dialog 3 skip
     * the HTML fetch. It is saved and restored with the instance state.
     */
    volatile String lastBad7Html;

    private int initialRotation = -1;

    // This is used to allow this activity to start the service playing a specific track.
    private int autoPlayTrack = -1;

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its serviceReference may give back null, which
            // the checks further down allow for by testing audioService again before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The panel is redrawn first, using whatever playlist the service held when the
            // connection was made; the reconciliation below may change it afterwards.
            updatePlaybackUi();

            // Mirrors the Paused branch of AudioServiceReceiver for a service that was already
            // paused on this playlist when the activity connected.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty list is left alone unless isSameAs matches, in
                // which case its object is adopted here. A missing or empty service list receives
                // this activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // If the service has a playlist that appears to match, make it the playlist.
                        // That way, repeat/shuffle modes are kept consistent.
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

                // A track asked for through the AutoPlayTrack intent extra wins over
                // reloadPending. Whichever of this callback and refreshList gets to it first
                // consumes the request, because both reset the field afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Reads both modes from the preferences file, so the indicators match what was last
            // chosen even if the service's playlist carries other modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio324004_cache.dat");

            // A sync pass started while the cache was unbound found syncCache null and did
            // nothing, so a fresh pass is started now that the cache service is reachable; any
            // pass still running is cancelled first.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio324004.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Toggles the visibility of the current time view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the flag after applying it: starting from false, the first tick
                // hides the time and the second shows it again, giving the paused blink.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Reposts itself only while the service reports playing, so the one-second
                    // loop ends on its own after pause or stop; updatePlaybackUi starts it again
                    // when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio324004.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds the share text. Example: title "Intro", no artist, album "Live", year "2001" gives
     * "Intro (Live, 2001)", and a shareable item adds a space and its uri. Without a title only
     * the uri is used, with no shareable check. A null item gives an empty message. A non-empty
     * result is wrapped in R.string.listening_to; an empty one is returned as "".
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;

                // Parts inside the parentheses go in artist, album, year order and are joined with
                // ", ". Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; with none of the three present the title stands alone.
                if (artistPresent || albumPresent || yearPresent) {
                    message = title + " (";

                    if (artistPresent) {
                        message += artist;
                        if (albumPresent) {
                            message += ", " + album;
                        }
                        if (yearPresent) {
                            message += ", " + year;
                        }
                    } else if (albumPresent) {
                        message += album;
                        if (yearPresent) {
                            message += ", " + year;
                        }
                    } else if (yearPresent) {
                        message += year;
                    }

                    message += ")";
                } else {
                    message = title;
                }

                // isRemote decides whether the uri is appended. Example: "Song (A)" for a remote
                // item with uri u becomes "Song (A) u".
                if (item.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        String title = "Audio";

        return title.toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for the error toasts in setRingtone. Any
     * value other than the three constants throws IllegalArgumentException, so callers pass only
     * those.
     */
    private String getSoundTypeName(int type) {
        String fmt;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                fmt = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                fmt = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                fmt = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return fmt;
    }

    /**
     * Second step of the sound-setting flow, reached once WRITE_SETTINGS is settled. The codes 1,
     * 2 and 3 stand for ringtone, notification and alarm and are reused as the permission request
     * code, so onRequestPermissionsResult can map the answer back. The pending fields are stored
     * first because the permission answer arrives later through a callback.
     */
    private void requestStorageAndSetAudio(
        final int requestCode,
        int itemIndex
    ) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After an earlier denial the explanation is shown first. Only OK goes on to the
                // system prompt; the other button or a cancel drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses pendingRequestCode, which was set from requestCode
                                        // at the top, because this click arrives after the method
                                        // has returned.
                                        ActivityCompat.requestPermissions(Audio324004.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once. A code outside 1 to 3
            // sets nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument; leaving the
        // dialog with back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Codes 1 to 3 are the ones requestStorageAndSetAudio issues. A denial, or an empty
            // result array, sets nothing, and the pending fields are cleared afterwards for every
            // code, including those passed on to super.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes are ignored, so the adapter can report a tap with no usable row without
        // starting anything.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current in the local playlist first. Playback starts only when the
     * adapter has an item at that index and the service is bound; otherwise the current index is
     * the only thing that changes.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The action and the class both come from the bound service instance, so the intent
            // targets the same service class that was bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // take the now-playing text from the service on the next redraw.
            trackTitleView = null;

            // Before the connection exists the same intent is also bound; onServiceConnected then
            // redraws the panel. When already connected the panel is redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each item's group id names the action and its item id carries the track index, which
        // onContextItemSelected decodes. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedTrack = playlist.getItem(index);

            if (selectedTrack != null) {
                menu.setHeaderTitle(selectedTrack.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is offered only when hasPhoneService is true; setRingtone repeats
            // the same check before starting the service.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named file shared by the repeat and shuffle settings, separate from the activity's own
        // getPreferences file that holds listIndex.
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE name wins and defaults to OFF. The playlist and service fallbacks run
     * only when getPrefs returns null. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default; an
     * unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and
     * findFirstCompletelyVisibleItemPosition gives -1. It also stores the playlist's player state
     * and current index. commit writes before returning; refreshList scrolls back to listIndex.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Get top list item position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();

                if (e != null) {
                    e.putInt("listIndex", index);

                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play always asks for the current index of this activity's playlist, or 0 without
                // one, and hands the playlist to the service first so the index refers to that
                // list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", trackIndex);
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
                // When the service holds this playlist it changes track itself. Otherwise only the
                // local current index moves and the list is redrawn, and no playback starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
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
            }
        }
    }

    /**
     * SHUFFLE only retints the button and keeps whatever drawable it has; SEQUENTIAL and any other
     * mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch(mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, redraws the indicator,
     * stores the mode under PLAYLIST_MODE for getShuffleMode, then shows the message if there is
     * one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is shuffled only when there is no local playlist or hasSameOrder
            // reports that its order differs from the local one, so a list that already matches
            // the freshly shuffled local order is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        // Options menu callers pass null, so a mode chosen from the menu changes silently, while
        // the indicator buttons show a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
        // differ only in tint, active for ALL_TRACKS and inactive for OFF.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch(mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int seedColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(seedColor);
                    view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist and the indicator, and finally persists
     * the mode under REPEAT_MODE so getRepeatMode returns it next time.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        // Both getters read the preferences file, so after a playlist change the indicators show
        // the stored modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // -1 marks an item that is not one of the track rows built by onCreateTrackContextMenu, so
        // it goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        Intent intent = null;
        switch (group) {
            // Groups 1 to 3 first make sure WRITE_SETTINGS is granted, through the system settings
            // screen when missing, then storage permission, then setRingtone. The request code
            // passed along equals the group number.
            case 1:
                if (ringtoneMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStorageAndSetAudio(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStorageAndSetAudio(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        requestStorageAndSetAudio(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                // Builds the same kind of text as describeItem; an empty result is replaced with
                // the app name so the share never carries an empty message.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);

                        if (selected != null) {
                            String message = describeItem(selected);

                            // Don't allow a generic message in case the ID gets omitted.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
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
                        return true;
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(index);

                    if (selectedTrack != null) {
                        selectedTrack.type.isLiveStream();

                        pendingTrackInfoItem = selectedTrack;
                        showDialog(3);
                    }
                }

                return true;
            // Downloads a cacheable, non-live track with autoplay. The play intent carries the
            // track index, player type, playlist id, manager prefix, optional title and a nested
            // pending load intent, and it is wrapped in a PendingIntent handed over with the
            // download request.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);

                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        int downloadRequestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String itemTitle = selected.title;

                        Intent playTrack =
                            new Intent(
                                "com.mivorio.dev698216.app750107.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );

                        playTrack.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
                        playTrack.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playTrack.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrack.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX", Audio324004_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playTrack.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", itemTitle);
                        }

                        Intent notifyIntent =
                            Audio324004_PlaylistManager.createLoadIntent(
                                this,
                                "Audio324004_playlist.json"
                            );

                        playTrack.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                notifyIntent,
                                0
                            ));

                        PendingIntent downloadService =
                            PendingIntent.getService(
                                this,
                                downloadRequestCode,
                                playTrack,
                                0
                            );

                        if (downloadService != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the FROM_URI, AUTOPLAY and
                            // AUTOPLAY_INTENT extras.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, downloadService);
                            } else {
                                Intent downloadAudio = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadAudio.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", selected.uri);
                                downloadAudio.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                                downloadAudio.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", downloadService);
                                startService(downloadAudio);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                return true;
            // Queues a cacheable, non-live track for download without autoplay, again by direct
            // call when bound or by DOWNLOAD intent with AUTOPLAY false otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);

                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selected.uri);
                        } else {
                            Intent downloadAudio = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadAudio.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", selected.uri);
                            downloadAudio.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
                            startService(downloadAudio);
                        }
                    }
                }

                return true;
            case 13:
                // Cancelling needs a bound cache service; without one the item is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(index);

                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }

                return true;
            // Both groups simply play the chosen row, the same as tapping it.
            case 14:
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so another row's menu cannot pause or stop what is
                // playing.
                if (audioService != null && playlist != null) {
                    boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPlay = matchesPlaylist && playlist.isCurrentIndex(index);

                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }

                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPlay = matchesPlaylist && playlist.isCurrentIndex(index);

                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }

                return true;
            case 18:
                // Resets the stored progress for the row to 0. The live seek to 0 happens only
                // when the row is the current track on this playlist; with no cache service and a
                // row that is not current, nothing changes and the list is not redrawn.
                if (audioService != null && playlist != null) {
                    boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean canPlay = matchesPlaylist && playlist.isCurrentIndex(index);
                    boolean updateNeeded = false;

                    if (canPlay) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUri(index), 0);
                        }
                        updateNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(index), 0);
                        updateNeeded = true;
                    }

                    if (updateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19:
                // Deletes the cached file through the bound cache service, or sends a DELETE
                // intent with FROM_URI when it is not bound.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);

                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selected.uri);
                        } else {
                            Intent deleteAudio = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteAudio.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", selected.uri);
                            startService(deleteAudio);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a group's enabled flag is off or the share intent was not built; the
        // selection still counts as handled.
        return true;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the pending sound request.
     */
    private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;

    /**
     * Before Android M (API 23) there is no runtime check for writing system settings, so the
     * result is true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * First step of the sound-setting flow when settings cannot be written. OK opens the system
     * screen for this package; the other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                            startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * Finds the view on first use and keeps it; a missing view is skipped quietly, and the next
     * call tries the lookup again.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the last title survives even when the view
     * is missing and can be saved and compared later.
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
     * Zeroes the seek bar, found on demand because onStop clears the field, and shows "0:00" as
     * the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the playlist through the manager service. The builder carries no tracks; it is
     * handed over through the static setCurrentPlaylist before the intent starts, and the resource
     * arrays travel as extras. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio324004_PlaylistManager.class
            );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio324004/playlist_750107_698216_324004";

        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is the class name, the same value loadStoredPlaylist uses, so both ways of
        // building give playlists with one id.
        builder.playlistId = getClass().getName();

        Audio324004_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio324004_track_files);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio324004_track_titles);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio324004_track_descriptions);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio324004_track_types);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324004_playlist.json");
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now if the refresh item exists; otherwise it is deferred until
        // onCreateOptionsMenu runs.
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its listeners and the row layout;
        // later calls only swap the playlist inside it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio324004
                )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every refresh restarts the cache sync pass against the new playlist, cancelling any pass
        // still working on the old one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackPosition, or to the top when nothing
            // was saved.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean synced = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. Example: paused on this same playlist gives canPlay false, so the
                // user's paused track is not replaced. autoPlayTrack is consumed either way.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !synced);
                if (canPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean synced = playlist.isSameAs(audioService.getPlaylist());

                // If the service is running (paused or active), play the first track.
                boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !synced);
                if (canPlay) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns without touching reloadPending, which
                // is already false.
                return;
            }

            reloadPending = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked radio item in each submenu from the stored modes every time the menu
        // opens. SEQUENTIAL maps to shuffle_mode_off and anything else to shuffle_mode_on; for
        // repeat, ONE_TRACK maps to single, ALL_TRACKS to all and anything else to off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = submenu.findItem(checkedId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem submenuItem = submenu.findItem(checkedId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Checks whether a cached file exists for the given local path.
    private boolean isCachedFilePresent(String localPath) {
        // A null or empty path, or an unbound cache service, gives false; otherwise the path is
        // resolved with getCachedPath and checked on disk.
        return cacheService != null && localPath != null && localPath.length() > 0
            && new File(cacheService.getCachedPath(localPath)).exists();
    }

    /**
     * Background pass that reconciles each track's cache entry with the current network and with
     * what the audio service is playing. There is no constructor, so the activity field must be
     * assigned before execute. The loop works on the playlist and services taken on the UI thread
     * when the task starts.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since onPreExecute reads the activity's fields through it at
         * once.
         */
        Audio324004 activity;

        private Playlist syncPlaylist;
        private AudioCacheService syncCache;
        private AudioService syncAudio;

        @Override
        protected final void onPreExecute() {
            // Taken on the UI thread, so the pass works on one consistent set of objects.
            syncPlaylist = activity.playlist;
            syncCache = activity.cacheService;
            syncAudio = activity.audioService;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Syncs the cache state of every playlist track with the network state and the
            // playback state of the audio service.

            boolean updateNeeded = false;

            if (syncPlaylist != null && syncCache != null) {
                // isMobile holds NetworkState.canDownload(); when it is true, queued entries are
                // handed to queueDownload again below.
                boolean storageReady = NetworkState.isStorageReady();
                boolean isMobile = NetworkState.canDownload();

                if (syncAudio != null) {
                    boolean matchesPlaylist = syncPlaylist.isSameAs(syncAudio.getPlaylist());
                    // When the service is on another playlist, tracks are compared against
                    // AudioItem.empty() instead of that playlist's current item.
                    AudioItem selectedTrack = matchesPlaylist ? syncAudio.getCurrentItem() : AudioItem.empty();

                    int trackCount = syncPlaylist.size();

                    // isCancelled is checked before each track, so cancel(true) from refreshList,
                    // onStop or a new cache connection stops the pass between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isSelectedTrack = item.matches(selectedTrack);

                            // Tracks with no cache entry skip the cache checks; they can still be
                            // marked by the playback block below.
                            if (syncCache.hasItem(trackUri)) {
                                CacheItem cacheItem = syncCache.getCacheItem(trackUri);
                                // A pinned entry stays marked downloaded only with storage mounted
                                // and its file on disk. Otherwise it is marked not downloaded.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        syncCache.setDownloaded(trackUri, false);
                                        updateNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state that is not marked cached
                                    // becomes cached when its file is present with storage ready,
                                    // and falls back to NONE otherwise; either way the list needs
                                    // a redraw.
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        syncCache.setDownloaded(trackUri, true);
                                    } else {
                                        syncCache.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    updateNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, cacheable, non-live entries are queued again when
                                // downloading is allowed. Otherwise a PLAYING or STREAMING entry
                                // that is not the service's current track on this playlist is set
                                // to STOPPED.
                                if (isMobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        syncCache.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matchesPlaylist || !isSelectedTrack)) {
                                    // The audio service isn't playing this track, so clear the stale state.
                                    syncCache.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the live service state. A stopped service leaves the entry as
                            // the checks above set it.
                            if (matchesPlaylist && isSelectedTrack) {
                                if (syncAudio.isPlaying()) {
                                    if (syncAudio.isStreaming()) {
                                        syncCache.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        syncCache.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateNeeded = true;
                                } else if (syncAudio.isPaused()) {
                                    syncCache.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the download state can be checked.
                    int trackCount = syncPlaylist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = syncPlaylist.getItem(i);

                        if (item != null) {
                            String trackUri = item.uri;

                            if (syncCache.hasItem(trackUri)) {
                                CacheItem cacheItem = syncCache.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Each continue skips setting updateNeeded, so entries
                                        // that are already consistent do not cause a redraw.
                                        continue;
                                    }
                                    syncCache.setDownloaded(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        syncCache.setDownloaded(trackUri, true);
                                    } else {
                                        syncCache.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask returns Object; onPostExecute casts it
            // back.
            return new Boolean(updateNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updateNeeded = (Boolean) obj;
            // The list is redrawn only when the pass changed something, was not cancelled, and the
            // activity still has its list view.
            if (!isCancelled() && updateNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Central guard for the controls: true only with a bound service, a playlist, and isSameAs
        // between them. A service busy with another playlist counts as not playing this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playVisible = false;
        // Exactly one of the two buttons is shown: pause while isPlaying is true and the service
        // is on this playlist, play in every other case.
        if (isPlaying && isPlayingThisPlaylist()) {
            playVisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is made visible as the timer stops, so a blink never leaves it hidden.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
            // Only user drags count. The service seeks only when it is on this playlist; otherwise
            // the drag just updates the time label.
            if (fromTouch && audioService != null) {
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                String timeString = TimeFormatter.format(progress);
                setCurrentTime(timeString);
            }
        }
    };

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
        // out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylist() {
        // The manager reads the playlist from the static setCurrentPlaylist slot, so that slot is
        // filled before the intent starts; only the file name travels in the intent.
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.action.SAVE", null, this, Audio324004_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324004_playlist.json");
        Audio324004_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        // maxAge goes to the manager as MAX_AGE_MILLISECS. onCreate passes 24*60*60*1000 =
        // 86,400,000 ms or 0, and onRestart passes 86,400,000. The answer returns as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent =
            new Intent(
                "com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.action.LOAD",
                null,
                this,
                Audio324004_PlaylistManager.class
            );

        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio324004_playlist.json");
        loadIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void startRefreshAnimation() {
        boolean deferred;
        // Expanding the action view shows the progress view in the toolbar. Without the item the
        // request is kept in progressWhenReady, and onCreateOptionsMenu calls back here once the
        // item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        } else {
            // The menu isn't ready yet; start once it is.
            deferred = true;
        }

        progressWhenReady = deferred;
    }

    void dismissRefreshProgress() {
        // Collapses the refresh action view if present and drops any deferred start, so a later
        // menu build does not start the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_CHANGE_WRITE_SETTINGS:
                // The permission is read again with canWriteSettings, ignoring resultCode. If
                // granted and a request is pending, it continues to the storage step; otherwise
                // the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestStorageAndSetAudio(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist, so this panel does
            // not reflect another playlist's playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing a track shows its now-playing text and the pause button
                        // straight away, and zeroes the position before the first position update
                        // arrives.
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows no_track, so a
                        // stopped panel does not keep the last track's name.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole panel, which also restarts the one-second
                        // progress loop and steadies the time display.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blink; the other states stop
                        // it.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track playing icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time label to the position the service reports, read from
                // SEEK_POSITION with 0 as default.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormatter.format(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text arriving while the service is
                // stopped shows "" unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; updatePlaybackUi leaves it in
                // place because it only overwrites an unset or no_track title.
                String message = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Receive broadcasts from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track if the
    // service is playing a matching playlist.
    private void expandFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds a playlist equal to the current one, no index
                // search is done and only the state is copied. A service list that does not match
                // the new one is left as it was, and the method returns without handing anything
                // over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's current track is located in the new list: its current index if
                    // the item there matches, otherwise indexOf, then indexOfUri as a last resort.
                    // Example: a track whose object changed but whose uri stayed is still found by
                    // uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that cannot be found, -1, leaves the new playlist's own current
                    // index unchanged.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service is bound and
                // holds either no playlist or one matching the old one.
                boolean matches = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio324004_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Modes from the preferences override whatever the loaded file carried, so the
                    // user's last choice wins.
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    expandFrom(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded playlist, with the overriding modes, is written straight
                    // back through the manager service.
                    savePlaylist();
                    // A service that was on the old playlist gets the new object, so the service
                    // and the activity work on the same list.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Paused on this playlist: the blink timer is started, as the Paused broadcast
                    // does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // through the manager service.
                expandPlaylist();
            } else if ("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                // This local shadows the field, so the field is assigned through Audio324004.this.
                Playlist playlist = Audio324004_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio324004.this.playlist = playlist;

                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;

                    expandFrom(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                dismissRefreshProgress();
            } else if ("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs action, stopping the spinner that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            dismissRefreshProgress();
                            break;
                        case ERROR_LOADING:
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

    private void showToast(String message) {
        // One Toast instance is reused and its text replaced on every call; null or empty messages
        // show nothing.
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
     * True for any non-null uri other than the last one recorded in lastBad7Html.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    void showTrackInfo(
        final AudioItem item,
        final TrackMetadata metadata
    ) {
        // Clearing the task and pending item first means a later cancel of dialog 3 finds no task
        // and a later save stores no pending fetch.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the handler's thread. Dialog 3, the progress dialog, is removed,
                        // so the next fetch creates it anew before dialog 2 opens.
                        removeDialog(3);

                        String message;
                        // Null metadata or the TrackMetadata.empty() instance gives just the item
                        // title and an empty status block, which onPrepareDialog hides.
                        if (metadata != null && metadata != TrackMetadata.empty()) {
                            String newline = System.getProperty("line.separator");

                            // A song title is put under the item title after a blank line.
                            // Example: item "Radio", song "Tune" gives "Radio", newline, newline,
                            // "Tune".
                            if (metadata.getSongTitle().length() > 0) {
                                trackTitle = item.title + newline + newline + metadata.getSongTitle();
                            } else {
                                trackTitle = item.title;
                            }

                            // Five lines: online or offline status, current and unique listeners,
                            // peak, maximum and bitrate, each from its format string and joined by
                            // the platform line separator.
                            message =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                        } else {
                            trackTitle = item.title;

                            message = "";
                        }

                        trackShoutcast = message;

                        // Artist, album and year are always cleared here, so onPrepareDialog hides
                        // those three sections for info shown this way.
                        trackArtist = "";

                        trackAlbum = "";

                        trackYear = "";

                        trackDescription = item.description;

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        // showingTrackInfo is set before the dialog so onPrepareDialog fills it
                        // and onSaveInstanceState records it as open.
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Called by the track info helpers before dialog 2 is shown, so new info opens at the top.
     */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    private void loadStoredPlaylist() {
        // Builds the playlist straight from the four resource arrays without the manager service,
        // then shows it; the modes come from the preferences as in expandPlaylist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio324004/playlist_750107_698216_324004";

        builder = builder.fromResources(
            this,
            R.array.Audio324004_track_files,
            R.array.Audio324004_track_titles,
            R.array.Audio324004_track_descriptions,
            R.array.Audio324004_track_types
        );

        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        playlist = builder.build();
        refreshList();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio324004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Activity lifecycle.
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Kept for the receiver registration in onStart and the unregistration in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio324004_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The control panel layout is inflated in place of the stub. Because the inflated id
            // is NO_ID, the panel keeps the id given in its own layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the tap handlers.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unread marker, so the theme accent is read only once per instance.
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppColors.getAccentColor(this);
        }

        // Restore state after an orientation change.
        boolean valueSet;
        if (savedState != null) {
            // valueSet ends true when the info dialog was open or a fetch was pending. Either case
            // makes the playlist load below accept a saved file of any age.
            valueSet = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = valueSet;

            lastBad7Html = savedState.getString("LastBad7Html");

            // See if a metadata task was running
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A pending fetch counts the same as an open dialog for the maxAge choice below.
            if (pendingTrackInfoItem != null) {
                valueSet = true;
            }

            trackTitle = savedState.getString("TrackInfoTitle");

            trackAlbum = savedState.getString("TrackInfoAlbum");

            trackArtist = savedState.getString("TrackInfoArtist");

            trackYear = savedState.getString("TrackInfoYear");

            trackShoutcast = savedState.getString("TrackInfoShoutcast");

            trackDescription = savedState.getString("TrackInfoDescription");

            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Restores the panel title at once, before any service state arrives.
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            valueSet = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Check whether we need to jump to a track
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // When the manager is not already loading, the activity starts its own load; otherwise it
        // only restores its flags and shows the spinner if an expansion is under way.
        if (!Audio324004_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio324004_track_types,
                    R.array.Audio324004_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // A fresh start with no dialog state accepts a saved playlist up to one day old,
                // 86,400,000 ms. A restored dialog passes 0.
                long maxAge = !showingTrackInfo && !valueSet ? 24 * 60 * 60 * 1000L : 0L;

                loadPlaylist(maxAge);
            } else {
                // We'll use the default playlist instead
                loadStoredPlaylist();
            }
        } else {
            // After a restart without saved state the flags are recomputed; with saved state they
            // were already restored above.
            if (savedState == null) {
                refreshNeeded =
                    playlistExpandable =
                        Playlist.isExpandable(
                            this,
                            R.array.Audio324004_track_types,
                            R.array.Audio324004_track_files
                        );
            }

            if (Audio324004_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.load();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes the tint come from the toolbar theme; onToolbarSwatchReady applies the accent
        // later.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.load();
    }

    /**
     * Picks the active tint from the accent, or from the toolbar theme's text colour when the
     * accent is -1, then derives the inactive tint. Player controls, title and times get the
     * active tint; the shuffle and repeat indicators start inactive until updateModeIndicators
     * retints the ones that are on.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeTint = accentColor;
        }

        this.inactiveTint = this.activeTint;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            // With no toolbar theme the inactive tint stays equal to the active one, so the
            // indicators cannot show on and off by colour.
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Redraws the player panel from the service. The seek bar is looked up on every call because
     * onStop clears it. Controls are live only when the service is on this playlist; otherwise
     * everything resets to 0:00, the no_track title and a steady time.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so the positions from the
                    // service map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no view is cached, nothing was
                    // set, or the title reads no_track; an error message set by the ERROR
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set time values
                    String timeString;
                    int position = audioService.getPosition();

                    // A position of -1 shows "0:00"; the same rule applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);

                        timeString = "0:00";
                    }

                    setCurrentTime(timeString);

                    position = audioService.getDuration();
                    if (position != -1) {
                        timeString = TimeFormatter.format(position);
                    } else {
                        timeString = "0:00";
                    }

                    setTotalTime(timeString);

                    if (audioService.isPlaying()) {
                        // Starts the one-second loop; progressUpdater keeps reposting itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached only when the service is on this playlist, so drags on
                // a disabled bar do nothing.
                seekBar.setOnSeekBarChangeListener(seekListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // A service on another playlist, or none at all, leaves a disabled bar at 0, both
                // times at "0:00", the no_track title and a steady time display.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Update the icon indicating whether the track is running
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(
        int toolbarColor,
        int accentColor
    )
    {
        // -1 leaves the panel background as it is; any other value colours the control panel like
        // the toolbar.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout panel = (LinearLayout) findViewById(
                R.id.music_controls
            );

            if (panel != null) {
                panel.setBackgroundColor(this.toolbarColor);
            }
        }

        // The accent, which may also be -1, sets the tints; -1 falls back to the toolbar theme.
        applyThemeColors(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action with the share icon when shareActionVisible
        // is true, and removed otherwise.
        if (shareActionVisible) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                );

                if (item != null) {
                    item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    );
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only when refreshNeeded is true; a spinner requested earlier
        // is started now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls an overload of the superclass with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // Always answers with a toast and does not scroll the list.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved first so refreshList can scroll back to it after the
                // expansion.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // The repeat items act only with a playlist; without one they are left to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null
                    );
                    handled = true;
                }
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
            case R.id.share:
            {
                String musicLine = "";
                // While the service has a track, the text comes from its now-playing text, skipped
                // when it equals no_track, and from the uri of a remote current item. Otherwise
                // the local current track is described with describeItem.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        musicLine = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem selected = audioService.getCurrentItem();
                    if (selected != null && selected.isRemote()) {
                        if (musicLine.length() > 0) {
                            musicLine += " ";
                        }
                        musicLine += selected.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    musicLine = describeItem(playlist.getCurrentItem());
                }

                // Don't allow a generic message in the unlikely case the URL gets omitted.
                if (musicLine.length() == 0) {
                    musicLine = getString(R.string.listening_to, AppColors.getAppName(this, defaultAccentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, musicLine);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // These two items leave handled false, so after the mode change they are also passed
            // to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }
            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its callback from showing a dialog on a destroyed activity;
        // the blink timer is stopped for the same reason.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list position is kept even when the activity is not
        // recreated through its saved state.
        savePlaybackPosition();

        configChanging = false;
    }

    private void setRingtone(int itemIndex, int type) {
        // Checks run in a fixed order: storage mounted, a valid item, not a live stream, and phone
        // support for ringtones. Each failure shows a toast naming the sound type and stops there.
        boolean writable = "mounted".equals(Environment.getExternalStorageState());

        if (!writable) {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (playlist != null) {
            AudioItem selected = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

            if (selected != null) {
                // Stop if the item is a stream.
                if (selected.type.isLiveStream()) {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)
                        ),
                        Toast.LENGTH_LONG
                    ).show();

                    return;
                }

                // Stop if this is a ringtone but the device doesn't support it.
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist folder and the RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", selected);
                intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every show of a managed dialog. Id 2 fills the info views from the fields, and
        // id 3 starts the metadata fetch.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View contentView = trackInfoView;

                TextView textView;
                View headingView, lineView;

                // The title always shows; a missing title is replaced by track_has_no_title. The
                // other four sections hide their heading, divider and text when their field is
                // empty.
                textView = (TextView) contentView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = null;

                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    textView.setText(text);
                }

                headingView = contentView.findViewById(R.id.artist_heading);
                lineView = contentView.findViewById(R.id.artist_line);
                textView = (TextView) contentView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = contentView.findViewById(R.id.album_heading);
                lineView = contentView.findViewById(R.id.album_line);
                textView = (TextView) contentView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = contentView.findViewById(R.id.year_heading);
                lineView = contentView.findViewById(R.id.year_line);
                textView = (TextView) contentView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = contentView.findViewById(R.id.shoutcast_heading);
                lineView = contentView.findViewById(R.id.shoutcast_line);
                textView = (TextView) contentView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = contentView.findViewById(R.id.description_heading);
                lineView = contentView.findViewById(R.id.description_line);
                textView = (TextView) contentView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text is laid out; an earlier
                        // scroll would be limited by the old content height.
                        final ScrollView s1 = (ScrollView) contentView.findViewById(R.id.scrollview);
                        if (s1 != null) {
                            // Restore the last scroll position once everything else has been filled in.
                            s1.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            s1.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no pending item, as after a cancel, the error runnable is posted instead of a
            // fetch.
            final AudioItem selected = pendingTrackInfoItem;

            if (selected != null) {
                // Live streams go to the HTML task unless their uri equals lastBad7Html. Assets
                // are read with AssetMetadataTask, and anything else with RemoteMetadataTask.
                if (selected.type.isLiveStream()) {
                    // A live stream whose uri equals lastBad7Html skips the HTML fetch and shows
                    // empty metadata.
                    if (isNewBadHtml(selected.uri)) {
                        pendingTrackInfoItem = selected;

                        HtmlTrackInfoTask.DownloadListener callback =
                            new TrackDownloadListener(this, selected);

                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{selected.uri});
                    } else {
                        showTrackInfo(selected, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = selected;

                    TrackInfoListener callback =
                        new TrackInfoLoadListener(this, selected);

                    if (selected.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            String assetName = selected.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when it has one.
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                            String filename =
                                folder != null && !"".equals(folder)
                                ? (folder + "/" + assetName)
                                : assetName;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                    new ShowTrackInfoRunnable(this, selected)
                                );
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[] { selected.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel mark the dialog closed, so it is not restored
                            // after recreation.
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
            {
                // An indeterminate progress dialog. Cancelling it stops the fetch and removes the
                // dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a
                // new fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is under way; onCreate treats the restored item as a sign that
        // the dialog state must be kept.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog's scroll view; otherwise the last
        // stored value is saved as it is.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only when the manager is neither saving nor expanding, so two jobs on the same
        // file do not overlap.
        if (playlistExpandable && !Audio324004_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from any running services.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind that was issued but has not connected yet, matching the
            // earlier bindService call.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again; updatePlaybackUi
        // looks the seek bar up on each call for this reason.
        trackTitleView = null;
        seekBar = null;

        dismissRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType =
            PodcastPreferences.getPlayerType(
                this
            );

        // Binds with the START action and player type 0; the connection callback sets serviceBound
        // and takes the playlist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                "com.mivorio.dev698216.app750107.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra(
                "com.mivorio.dev698216.app750107.extra.PLAYER_TYPE",
                0
            );
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
            // All three receivers go through LocalBroadcastManager, so they receive only
            // broadcasts sent inside this app.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver,
                    filter
                );
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver,
                    filter
                );
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistReceiver,
                    filter
                );
            }
        }

        // The service is usually not connected yet, so this shows the reset panel;
        // onServiceConnected redraws it with live values.
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. A manager status of EXPANDED triggers a
        // new expansion, and SAVED a load that accepts a file up to one day old.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio324004_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }
}
