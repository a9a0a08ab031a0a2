/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService rather than playing
 * audio itself. The track list comes either straight from resource arrays or from
 * Audio564587_PlaylistManager, which loads, expands and saves a JSON playlist file and answers
 * through local broadcasts handled by PlaylistManagerReceiver. A second bound service,
 * AudioCacheService, tracks downloaded copies, and CacheSyncTask reconciles each row's cache state
 * with the files on storage and with what is playing. Long-pressing a row can set the track as a
 * ringtone, notification or alarm sound after a two-step permission flow, share it, or fetch its
 * details into a progress dialog followed by an info dialog. Both services are bound and all three
 * receivers registered in onStart and released in onStop, while the shuffle and repeat modes
 * persist in shared preferences.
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
 * Acts as its own click listener for the control buttons and receives row taps and context-menu
 * creation from PlaylistAdapter, so all three entry points end up in the same playlist and service
 * calls below.
 */
public class Audio564587 extends MivorioActivity implements View.OnClickListener,
      PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.TrackContextMenuListener {

   private static boolean enabled = true;

   /**
    * Starts at -1 and is filled once in onCreate from AppColors.getAccentColor; it is later passed
    * to AppColors.getAppName to build the fallback share text when a track gives no text of its
    * own.
    */
   int appNameId = -1;

   /**
    * Shared by every instance of this activity; isParentReachable asks it to check this activity
    * against the "material" key.
    */
   private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

   /**
    * Holds the light toolbar swatch once onToolbarSwatchReady delivers one, and is used as the
    * background of the music controls bar.
    */
   private int toolbarColor;

   /**
    * The playlist file name given to the playlist manager for loading, saving and expanding, and
    * to the load intent that a queued download carries.
    */
   static final String FILENAME = "Audio564587_playlist.json";

   /**
    * Mirrors whatever setTrackTitle last showed, even when the title view was not found. Several
    * checks compare it with the no_track string to decide whether the title may be overwritten,
    * and it is saved in the instance state so the title survives recreation.
    */
   private String statusText;

   /**
    * One Toast is created lazily and reused, so quickly toggling shuffle or repeat replaces the
    * visible message instead of queuing a new toast for every tap.
    */
   private Toast toast = null;

   /**
    * Both colors keep this starting value until applyTheme runs in onCreate. primaryColor tints
    * the transport buttons, times, title and the active shuffle or repeat icon; tintColor tints
    * those two icons when their mode is off.
    */
   private int primaryColor = -536870913;
   private int tintColor = -536870913;

   /**
    * A set-sound request waiting on a permission: the type is 1 for ringtone, 2 for notification,
    * 3 for alarm, and it doubles as the runtime permission request code. -1 in either field means
    * nothing is pending; every outcome of the permission flow resets both.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 50: // REQUEST_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
               // Both values must be set; they stay as they are until setSoundWithPermission
               // clears them after acting, so a grant with nothing pending changes nothing.
               if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                  setSoundWithPermission(pendingRequestType, pendingTrackIndex);
               }
            } else {
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }
      }
   	// The superclass sees every request code, including 50 after it has been handled here.
   	super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onDelayedAdLoad() {
      // Loads the ad after the superclass has finished its own delayed work, the same call
      // onCreate makes.
      super.onDelayedAdLoad();

      findViewById(R.id.contentAdLayout);
      AdManager.load();
   }

   /**
    * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
    */
   private boolean retainingInstance;

   /**
    * Created in onCreate and assumed non-null by every later adapter lookup; refreshTrackList
    * checks it before building the adapter.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * True when the track resource arrays describe a playlist that the playlist manager has to
    * expand. It selects loading over building in onCreate, saving in onStop and reloading in
    * onRestart, and it is kept in the instance state.
    */
   private boolean playlistExpandable;
   /**
    * Flipped on each blink tick; the current-time view is given the old value before the flip, so
    * the first tick hides it.
    */
   private boolean titleBlinkVisible = false;

   /**
    * When set, the first track is played once the service connects or the list is refreshed,
    * unless an autoplay index takes priority; every path that acts on it clears it.
    */
   private boolean needsRefresh;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
    * playlists and survives recreation through the instance state.
    */
   private boolean needRefreshAction;

   /**
    * The activity's own playlist. onServiceConnected may replace it with the service's instance
    * when both describe the same list, after which both sides share one current index and order.
    */
   private Playlist playlist;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar progressBar;

   private TextView totalTimeView;
   private TextView currentTimeView;
   private TextView titleView;

   /**
    * Remembers a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
    * can start it once the menu is built; it is also saved across recreation.
    */
   private boolean refreshSpinning;
   private MenuItem refreshItem;

   /**
    * Null until the player connection delivers the service, and cleared again in onDestroy; every
    * use below is guarded by a null check or by isPlayingPlaylist.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   /**
    * At most one sync task is kept here; each start cancels the previous one before replacing it,
    * and onStop cancels and drops it.
    */
   private CacheSyncTask cacheSyncTask;
   private CacheConnectionTask mediaCallback;

   /**
    * Each receiver is created and registered in onStart only when its field is null, and
    * unregistered and nulled in onStop, so it is registered at most once at a time.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * serviceBound turns true only when the connection arrives, while bindRequestedFlag is set as
    * soon as bindService is called; checking both keeps onStart and playTrackAt from binding twice
    * while a connection is pending, and onStop unbinds if either is set.
    */
   private boolean serviceBound = false;
   private boolean bindRequestedFlag = false;
   /**
    * Holds the result of bindService, so it is true as soon as binding starts, before cacheService
    * is delivered.
    */
   private boolean cacheBound;

   /**
    * Switches for the ringtone, notification, alarm and share entries of the row context menu; the
    * same flags are checked again when an entry is selected.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * When true the share action is pinned to the toolbar with its own icon; when false the share
    * item is removed from the menu.
    */
   private boolean shareIconEnabled = true;

   // Makes the current time blink while playback is paused
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      // Runs on each blinker tick. The null check covers the time view not having been looked up
      // yet, since setCurrentTime finds it lazily.
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   /**
    * Created with the activity, so posted runnables run on the thread that built the activity; the
    * info fetch callbacks post their dialog work through it.
    */
   private final Handler handler = new Handler();

   /**
    * The display rotation read in onCreate; -1 remains when no display is available.
    */
   private int rotation = -1;

   /**
    * The contents of the info dialog (id 2). fillTrackInfo writes them, onPrepareDialog reads
    * them, and they round-trip through the instance state so the dialog can be rebuilt after a
    * configuration change.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose details are being fetched; non-null means a fetch is in progress, which is
    * why it is saved in the instance state and cleared whenever the fetch ends or is cancelled.
    */
   AudioItem trackInfoItem;
   /**
    * The running fetch task, kept so that cancelling the progress dialog or destroying the
    * activity can cancel it.
    */
   TrackInfoTask infoTask;
   /**
    * Compared by isNewHtml with a live stream's uri: a matching uri skips the HTML fetch and shows
    * empty metadata at once. Declared volatile, so a write from any thread is visible to the
    * others.
    */
   volatile String lastBadHtml;

   /*
    * Track to play automatically once the service is bound. -1 (the default)
    * means no autoplay.
    */
   private int autoPlayTrack = -1;

   /**
    * Replaced in onStart by the value stored in PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Name of the shared preferences that hold the shuffle and repeat modes; this is a different
    * store from getPreferences, which holds the list position and player state.
    */
   private static final String PREF_NAME = "com.mivorio.dev698216.app750107.AudioActivity";

   /**
    * Keys in the activity's private preferences, written by savePlaybackState and read back by
    * refreshTrackList.
    */
   private static final String KEY_LIST_INDEX = "listIndex";
   private static final String KEY_PLAYER_STATE = "playerState";
   private static final String KEY_CURRENT_TRACK = "currentTrack";

   /**
    * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
    */
   private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
   private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

   private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String KEY_STATUS_TEXT = "StatusText";

   private ServiceConnection playerConnection = new ServiceConnection() {

      // The binder carries a reference to the service; get() can yield null, and the null checks
      // below cover that case.
      public void onServiceConnected(ComponentName className, IBinder service) {
         // we've bound to the service, cast the IBinder and get the service instance
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;

         // Refreshes the controls first, so they reflect the service's state before the playlists
         // are reconciled.
         updateControls();
         if (audioService != null) {
            // A service that is paused on this activity's playlist restarts the blinking time
            // display, matching what the Paused broadcast does.
            if ((isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
               startTitleBlink();
            }
         }

         // Keep the activity's playlist and the service's playlist in sync.
         if (playlist != null) {
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                  // When both lists describe the same playlist, the activity adopts the service's
                  // instance so index and order stay shared, and the adapter is rebound to it. A
                  // service holding a different non-empty playlist is left alone, so
                  // isPlayingPlaylist stays false and the controls show the idle state.
                  if (playlist.isSameAs(servicePlaylist)) {
                     playlist = servicePlaylist;

                     // Tell the service to start from the beginning of the list
                     audioService.startIndex = 0;

                     audioService.setAutoStart(false);

                     PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // The service doesn't have a playlist.
                  audioService.setPlaylist(playlist);

                  // Tell the service to start from the beginning of the list
                  audioService.startIndex = 0;

                  audioService.setAutoStart(false);
               }

               // An autoplay index taken from the launching intent wins over needsRefresh; each is
               // consumed once here, so a later reconnection does not start playback again.
               if (autoPlayTrack >= 0) {
                  playTrackAt(autoPlayTrack);
                  autoPlayTrack = -1;
                  needsRefresh = false;
               } else if (needsRefresh) {
                  playTrackAt(0);
                  needsRefresh = false;
               }
            }
         }

         // Shuffle and repeat icons are redrawn from the stored preferences, not from the
         // service's playlist.
         updateModeIcons();
      }

      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      public void onServiceDisconnected(ComponentName arg0) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {

      // Once the cache service arrives it is pointed at the cache file and asked to load it. The
      // sync task is restarted here because any earlier run found cacheService null and changed
      // nothing.
      public void onServiceConnected(ComponentName className, IBinder service) {
         // we've bound to the cache service, cast the IBinder and get the service instance
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;

         cacheService.selectFile("audio_cache.dat");
         cacheService.requestLoad("Audio564587_cache.dat");

         if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
         }
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio564587.this;
         cacheSyncTask.execute();
      }

      // Dropping the bound flag lets the next onStart bind the cache service again.
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         mediaCallback = null;
      }
   };

   private Runnable progressUpdater = new Runnable() {

      // Refreshes the seek bar and elapsed time from the service once, then schedules itself again
      // 1000 ms later only while the service reports playing, so the loop stops on its own after a
      // pause or stop. It also stops once onStop clears progressBar. A position of -1 means none
      // is known, and the label then reads 0:00.
      public void run() {
         if ((audioService != null) && (progressBar != null)) {
            int pos = audioService.getPosition();
            if (pos != -1) {
               progressBar.setProgress(pos);
               setCurrentTime(TimeFormatter.format(pos));
            } else {
               progressBar.setProgress(pos);
               setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
               progressBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   /**
    * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)". Title
    * only gives "Song". No title falls back to the uri. A shareable uri is appended after a space.
    * A non-empty result is wrapped in the listening_to string; empty text gives "". Never null.
    */
   private String buildListeningText(AudioItem track) {
      String s = "";
      if (track != null) {
         if ((track.title != null) && (track.title.length() > 0)) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // Parentheses are added only when at least one of album, artist and year is non-empty;
            // the parts that are present are joined with ", ".
            if (hasAlbum || hasArtist || hasYear) {
               s = track.title + " (";
               if (hasAlbum) {
                  s += album;
                  if (hasArtist) {
                     s += ", " + artist;
                  }
                  if (hasYear) {
                     s += ", " + year;
                  }
               } else {
                  // Without an album the artist leads: artist "B" with year "1999" gives "Song (B,
                  // 1999)", and year alone gives "Song (1999)".
                  if (hasArtist) {
                     s += artist;
                     if (hasYear) {
                        s += ", " + year;
                     }
                  } else if (hasYear) {
                     s += year;
                  }
               }
               s += ")";
            } else {
               s = track.title;
            }

            // For a remote track the uri is appended even when the title part is empty, so that
            // case gives just the uri.
            if (track.isRemote()) {
               s = ((s.length() > 0) ? s + " " : s) + track.uri;
            }

         } else if ((track.uri != null) && (track.uri.length() > 0)) {
            s = track.uri;
         }
      }
      return (s.length() > 0) ? getString(R.string.listening_to, s) : "";
   }

   /**
    * Second stage of setting a sound, reached once system settings are writable. The pending
    * fields are stored before anything else, so the asynchronous permission answer can find the
    * track again. With storage permission already granted, the type is mapped to a RingtoneManager
    * constant and acted on directly; a type outside 1 to 3 does nothing, and the pending fields
    * are cleared in both cases.
    */
   private void setSoundWithPermission(int type, int trackIndex) {
      pendingRequestType = type;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

         // When the system recommends a rationale, the request is made only after the user
         // confirms a dialog; declining or dismissing it clears the pending request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio564587.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestType);
                              break;
                           default:
                              pendingRequestType = -1;
                              pendingTrackIndex = -1;
                        }
                     }

            }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }

            });

         } else {
            // Without a rationale the request goes out at once, using the same
            // type-as-request-code rule.
            ActivityCompat.requestPermissions(this,
                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }

      } else {
         // Maps the menu type to the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
         // TYPE_NOTIFICATION and 3 to TYPE_ALARM.
         switch (type) {
            case 1:
               setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Asks the playlist manager service to load FILENAME, passing maxAge as the maximum age in
    * milliseconds; onCreate passes 0 while track info was showing and one day (86400000 ms)
    * otherwise. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
    * broadcasts, the latter by expanding the playlist.
    */
   private void loadPlaylist(long maxAge) {
      Intent manager = new Intent("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.LOAD", null,
            this, Audio564587_PlaylistManager.class);
      manager.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", FILENAME);
      manager.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(manager);
   }

   /**
    * Turns a track and its fetched metadata into the dialog fields. Metadata counts as present
    * only if it is non-null and not the TrackMetadata.empty() instance, compared by identity.
    * Artist, album and year are always cleared here, so onPrepareDialog hides those three
    * sections, and the description always comes from the track.
    */
   private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
      String shoutcast;
      if ((metadata != null) && (metadata != TrackMetadata.empty())) {
         String separator = System.getProperty("line.separator");
         // With a song title the dialog shows the track title, a blank line, then the song title;
         // with an empty song title only the track title is shown.
         trackInfoTitle = (metadata.getSongTitle().length() > 0) ? track.title + separator + separator
               + metadata.getSongTitle() : track.title;
         // Builds the stream section as five lines: online or offline status, current and unique
         // listeners, peak listeners, maximum listeners and bitrate, joined with the platform line
         // separator.
         shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online
               : R.string.metadata_status_offline)
               + separator
               + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
                     Integer.valueOf(metadata.uniqueListeners)) + separator
               + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
               + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
               + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
      } else {
         trackInfoTitle = track.title;
         shoutcast = "";
      }
      trackInfoShoutcast = shoutcast;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = track.description;
   }

   /**
    * Called when a fetch delivers its result. The fetch state is cleared at once, but the dialog
    * work is posted to the handler. There the progress dialog (id 3) is removed, the fields are
    * filled, scrolling resets to the top and the info dialog (id 2) is shown.
    */
   void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
      infoTask = null;
      trackInfoItem = null;

      if (handler != null) {
         handler.post(new Runnable() {

            @Override
            public void run() {
               removeDialog(3);

               fillTrackInfo(track, metadata);
               trackInfoScrollY = 0;
               // onPrepareDialog fills dialog 2 only while this flag is true, which is why it has
               // to be set before showDialog.
               showingTrackInfo = true; // Set the flag before calling showDialog
               showDialog(2);

               isNewHtml(track.uri);
            }
         });
      }
   }

   /**
    * Ends the track info fetch, so a later save or cancel no longer treats it as running.
    */
   void resetTrackInfoState() {
      infoTask = null;
      trackInfoItem = null;
   }

   /**
    * New track info opens at the top; onPrepareDialog(2) fills the views from the fields.
    */
   void updateTrackInfoViews() {
      trackInfoScrollY = 0;
   }

   /**
    * Shuffle mode keeps the current drawable and tints it with primaryColor; sequential and any
    * other mode reset the shuffle drawable and use the softer tintColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         switch (mode) {

            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageButton.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies the mode to the activity's playlist and, separately, to the service's. The service's
    * list is shuffled only when hasSameOrder reports that it differs from the local one, or when
    * there is no local list. The mode is then stored by enum name with a synchronous commit, and a
    * toast appears only for a non-empty description; the menu entries pass null and stay silent.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String desc) {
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
         // When there is no local playlist, the service's list is shuffled unconditionally.
         if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIcon(mode);

      // Save the Shuffle mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if ((desc != null) && (desc.length() > 0)) {
         showToast(desc);
      }
   }

   /**
    * Off and any unknown mode use the plain repeat drawable with tintColor; one-track switches to
    * the repeat-one drawable, and both active modes end tinted with primaryColor.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         switch (mode) {

            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageView.setImageDrawable(getResources().getDrawable(
                     R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Updates the service, then the local playlist, then the icon, and stores the mode under
    * "REPEAT_MODE", which getRepeatMode and onPrepareOptionsMenu read back. The toast follows the
    * same non-empty rule as setShuffleMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String desc) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);

      // Save the repeat mode
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if ((desc != null) && (desc.length() > 0)) {
         showToast(desc);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; back or an
    * outside touch calls the cancel listener instead of the click listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

      new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel,
                  listener).setOnCancelListener(cancelListener).create()

      .show();
   }

   /**
    * Shows exactly one of the play and pause buttons. Playing counts only if the service is
    * playing this activity's playlist, so another playlist playing in the service still shows play
    * here. Both buttons are looked up lazily.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
      isPlaying = isPlaying && isPlayingPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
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
    * True only when the cache service is bound, the name is non-empty and the path the service
    * gives for it exists on disk. CacheSyncTask calls this from its background thread.
    */
   private boolean isCachedFileAvailable(String fileName) {
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && new File(cacheService.getCachedPath(fileName)).exists();
   }

   /**
    * True for any non-null uri other than lastBadHtml, so with lastBadHtml still null every
    * non-null uri counts as new.
    */
   private boolean isNewHtml(final String url) {
      return ((url != null) && (!url.equals(lastBadHtml)));
   }

   /**
    * First stage of setting a sound when system settings are not writable, which canWriteSettings
    * can only report on API 23 and later. Confirming opens the system screen for this package with
    * request code 50, and onActivityResult continues from there; declining or dismissing clears
    * the pending request.
    */
   private void requestWriteSettings(int type, int trackIndex) {
      pendingRequestType = type;
      pendingTrackIndex = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev698216.app750107"));
                        startActivityForResult(intent, 50); // REQUEST_WRITE_SETTINGS_PERMISSION
                        break;
                     default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                  }
               }

      }, new DialogInterface.OnCancelListener() {

         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }

      });
   }

   /**
    * Ignores null or empty text; otherwise the single shared toast gets the new text and is shown
    * again.
    */
   private void showToast(final String desc) {
      if ((desc != null) && (desc.length() > 0)) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(desc);
            toast.show();
         }
      }
   }

   /**
    * A swatch of -1 means none was supplied: primaryColor then comes from the text color of the
    * toolbar theme, and stays unchanged if the theme attribute is missing. tintColor is derived
    * from primaryColor in the toolbar theme, or equals primaryColor without one. onCreate calls
    * this with -1 and onToolbarSwatchReady with the dark swatch.
    */
   private void applyTheme(int toolbarSwatch) {
      if (toolbarSwatch == -1) {
         int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (themeId != 0) {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
         }
      } else {
         primaryColor = toolbarSwatch;
      }

      tintColor = primaryColor;

      // Adjust tint color based on toolbar theme (which may be different from activity theme)
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
         tintColor = ThemeUtils.getSecondaryColor(
               ThemeUtils.getThemedContext(this, themeId), primaryColor);
      }

      // Transport buttons, title and both time labels take primaryColor; only the shuffle and
      // repeat indicators take tintColor.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(primaryColor);
      }
   }

   /**
    * Checks in order that external storage is mounted, that a playlist exists, that the index is
    * valid, that the track is not a live stream, and that a ringtone is only set on a device with
    * telephony; each failure shows a long toast. On success SetRingtoneService receives the track,
    * the playlist folder and the RingtoneManager type.
    */
   private void setSoundFromItem(int trackIndex, int soundType) {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         AudioItem track;

         if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
               track = playlist.getItem(trackIndex);
            } else {
               track = null;
            }

            if (track != null) {
               if (track.type.isLiveStream()) {
                  Toast.makeText(Audio564587.this,
                        getString(R.string.unable_to_set_live_stream,
                              getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                  return;
               }
               // hasTelephony treats a missing TelephonyManager as having telephony, so only a
               // device reporting PHONE_TYPE_NONE is refused a ringtone.
               if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(Audio564587.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent si = new Intent(Audio564587.this, SetRingtoneService.class);
               si.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", track);
               si.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               si.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", soundType);
               startService(si);

            } else {
               Toast.makeText(Audio564587.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(Audio564587.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }

      } else {
         Toast.makeText(Audio564587.this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
         .show();
      }
   }

   /**
    * The total-time view is looked up on first use and cached afterwards.
    */
   private void setTotalTime(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total); // Get the reference if the UI component isn't available...
      }
      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   /**
    * Sets the playlist's current index first, then takes the track from the adapter. The service
    * is told to play only when both the track and the service exist; otherwise just the index
    * changes. The play intent is started, then bound if no binding exists yet, so playback can
    * begin before the connection arrives.
    */
   private void playTrackAt(int listIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(listIndex); // Set the current track
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();   // Get the adapter
      AudioItem track = null;
      if (adapter != null) {
         track = (AudioItem)adapter.getItem(listIndex); // Get the track from the adapter
      }

      if (track != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist); // Update the playlist in the service
            audioService.startIndex = 0; // Tell the service to start from the beginning
            audioService.setAutoStart(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
            i.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", listIndex);

            startService(i);
            // A null titleView makes the next updateControls replace the title with the service's
            // now-playing text, because its check treats a missing view as stale.
            titleView = null; // Force it to see the new title before next UI update
            if (!serviceBound) {
               bindRequestedFlag = true;
               bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
               updateControls();
            }
         }
      }
   }

   private void setCurrentTime(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current); // Get the reference if the UI component isn't available...
      }
      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   @Override
   public void onTrackClick(int listIndex) {
      if (listIndex < 0) {
         return;
      }

      playTrackAt(listIndex);

      getAnalyticsEvent();
      getActivityTitleForAnalytics();
   }

   /**
    * Lower-cases "Audio" and appends "_event", giving "audio_event".
    */
   private static String getAnalyticsEvent() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Context menu items carry one of these codes as their group id and the list index as their
    * item id, so onContextItemSelected recovers both the action and the row from a single
    * MenuItem.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION = 2;
   private static final int CONTEXT_MENU_ALARM = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_INFO = 6;
   private static final int CONTEXT_MENU_QUEUE = 11;
   private static final int CONTEXT_MENU_REQUEUE = 12;
   private static final int CONTEXT_MENU_REMOVE_FROM_QUEUE = 13;
   private static final int CONTEXT_MENU_SET_CURRENT = 14;
   private static final int CONTEXT_MENU_PLAY_NEXT = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_RESTART = 18; // This track in memory with seek
   private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
      if ((playlist != null) && (playlist.isValidIndex(listIndex))) {
         AudioItem track = playlist.getItem(listIndex);
         if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(CONTEXT_MENU_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(CONTEXT_MENU_SHARE, listIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int listIndex = item.getItemId();

      if (listIndex != -1) {
         boolean trackStarted = false;
         switch (item.getGroupId()) {

            case CONTEXT_MENU_INFO:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(listIndex);
                  if (track != null) {
                     track.type.isLiveStream();
                     // Storing the track before showDialog(3) matters, because onPrepareDialog for
                     // that id starts the fetch for whatever trackInfoItem holds.
                     trackInfoItem = track;
                     showDialog(3);
                  }
               }
               break;

            // With settings already writable, the storage permission step runs directly; otherwise
            // the write-settings screen comes first and onActivityResult resumes the flow. The
            // notification and alarm cases below follow the same two-step route.
            case CONTEXT_MENU_RINGTONE:
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(1, listIndex);
                  } else {
                     requestWriteSettings(1, listIndex);
                  }
               }
               break;

            case CONTEXT_MENU_NOTIFICATION:
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(2, listIndex);
                  } else {
                     requestWriteSettings(2, listIndex);
                  }
               }
               break;

            case CONTEXT_MENU_ALARM:
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     setSoundWithPermission(3, listIndex);
                  } else {
                     requestWriteSettings(3, listIndex);
                  }
               }
               break;

            case CONTEXT_MENU_SHARE: {
               if (shareMenuEnabled) {
                  Intent i = null;
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(listIndex);
                     if (track != null) {
                        String text = buildListeningText(track);
                        // An empty listening text, from a track with neither title nor uri, falls
                        // back to the app name.
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppColors.getAppName(this, appNameId));
                        }

                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, text);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                              .show();
                     }
                  } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (i != null) {
                     startActivity(i);
                  }
               }
               break;
            }

            case CONTEXT_MENU_QUEUE:
               // Download the track and play it automatically once it is cached
               if (playlist != null) {
                  AudioItem track = playlist.getItem(listIndex);
                  if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                     // Two separate request codes from RequestCodes.next keep the play intent and
                     // the playlist reload intent from matching the same PendingIntent, since
                     // PendingIntents with the same request code and equal intents are treated as
                     // one.
                     int showNotificationRequestCode = RequestCodes.next();
                     Playlist currentPlaylist = playlist;
                     String title = track.title;

                     // This play intent travels inside the download request; it carries the row
                     // index, player type 0, the playlist id, the manager prefix, the title when
                     // non-empty and a PendingIntent that reloads FILENAME.
                     Intent loadIntent = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY", null, this,
                           AudioService.class);
                     loadIntent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", listIndex);
                     loadIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        loadIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID",
                              currentPlaylist.id);
                     }
                     loadIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
                           Audio564587_PlaylistManager.getPrefix());
                     if ((title != null) && !title.isEmpty()) {
                        loadIntent.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
                     }

                     Intent playlistIntent = Audio564587_PlaylistManager.createLoadIntent(this, FILENAME);
                     loadIntent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                           .getService(this, RequestCodes.next(), playlistIntent, 0));

                     PendingIntent notificationIntent = PendingIntent.getService(this, showNotificationRequestCode, loadIntent, 0);
                     // A bound cache service takes the download call directly; otherwise a
                     // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is started
                     // for the cache service.
                     if (notificationIntent != null) {
                        if (cacheService != null) {
                           cacheService.download(track.uri, false, true, notificationIntent);
                        } else {
                           Intent i = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null,
                                 getApplicationContext(), AudioCacheService.class);
                           i.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", track.uri);
                           i.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                           i.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", notificationIntent);
                           startService(i);
                        }
                        trackStarted = true;
                     } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                              Toast.LENGTH_LONG).show();
                     }
                  }
               }
               break;

            case CONTEXT_MENU_REQUEUE:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(listIndex);
                  // The same cacheable, non-live checks as above, but the download is only queued,
                  // with AUTOPLAY false when sent by intent.
                  if ((track != null) && track.isCacheable() && !track.type.isLiveStream()) {
                     if (cacheService != null) {
                        cacheService.queueDownload(track.uri);
                     } else {
                        Intent i = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", track.uri);
                        i.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
                        startService(i);
                     }
                  }
               }
               break;

            case CONTEXT_MENU_REMOVE_FROM_QUEUE:
               // Needs a bound cache service; there is no intent fallback for cancelling.
               if ((playlist != null) && (cacheService != null)) {
                  AudioItem track = playlist.getItem(listIndex);
                  if (track != null) {
                     cacheService.cancelDownload(track.uri);
                  }
               }
               break;

            case CONTEXT_MENU_SET_CURRENT:
            case CONTEXT_MENU_PLAY_NEXT:
               playTrackAt(listIndex);
               trackStarted = true;
               break;

            case CONTEXT_MENU_PAUSE:
               // Pause and stop act only when this row is the current track of the playlist the
               // service is playing, so a long-press on any other row does nothing.
               if ((audioService != null) && (playlist != null)
                     && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent i2 = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());      // Send PAUSE to the service
                  startService(i2);
               }
               break;

            case CONTEXT_MENU_STOP:
               if ((audioService != null) && (playlist != null)
                     && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  Intent i2 = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());      // Send STOP to the service
                  startService(i2);
               }
               break;

            case CONTEXT_MENU_RESTART:
               // Besides seeking the service to 0 when this row is playing, the cache service's
               // stored progress for the uri is reset to 0, so a later play starts from the
               // beginning. The rows are redrawn only when one of these updates ran.
               if ((audioService != null) && (playlist != null)) {
                  boolean updated = false;
                  if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                     // The selected track is the one in the service: seek to the beginning
                     audioService.startIndex = 0;
                     audioService.setAutoStart(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(listIndex), 0);
                     }
                     updated = true;
                  } else if (cacheService != null) {
                     cacheService.updateProgress(playlist.getUri(listIndex), 0);
                     updated = true;
                  }
                  if (updated) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case CONTEXT_MENU_DELETE_DOWNLOAD:
               // Deletes the cached copy through the bound service when available, otherwise
               // through a DELETE intent naming the uri.
               if (playlist != null) {
                  AudioItem track = playlist.getItem(listIndex);
                  if (track != null) {
                     if (cacheService != null) {
                        cacheService.deleteCachedFile(track.uri);
                     } else {
                        Intent i = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", track.uri);
                        startService(i);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }

         if (trackStarted) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio564587_activity_title);

      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 equals View.NO_ID, so the inflated view keeps the id given in its own layout instead
         // of taking a new one.
         stub.setInflatedId(-1);
         View view = stub.inflate();
         if (view == null) {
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

      ImageButton btn = (ImageButton)findViewById(R.id.prev);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)findViewById(R.id.next);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      btn = (ImageButton)findViewById(R.id.indicator_repeat);
      if (btn != null) {
         btn.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // Tells RecyclerView that adapter changes do not alter its own size, so it can skip relayout
      // when rows change.
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = AppColors.getAccentColor(this);
      }

      // True when the info dialog was showing or a fetch was pending before recreation; it makes
      // loadPlaylist accept a saved file of any age.
      boolean wasShowingTrackInfo = false;
      if (savedInstanceState != null) {
         wasShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         showingTrackInfo = wasShowingTrackInfo;
         lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

         // A restored pending item lets onPrepareDialog restart the fetch when the progress dialog
         // is brought back after recreation.
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         if (trackInfoItem != null) {
            wasShowingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
         needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      }

      Intent intent = getIntent();
      if (intent != null) {
         // -1 means the launching intent asked for no autoplay.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      needsRefresh = false;
      // With the manager idle, an expandable playlist is loaded from the saved file, while any
      // other playlist is built right away from the four resource arrays and shown. With the
      // manager busy, the activity waits for its broadcasts; on a fresh start it recomputes the
      // expandable flag and shows the spinner if an expansion is under way.
      if (!Audio564587_PlaylistManager.isLoading(this)) {
         // Manager not running - try to load or expand playlist
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio564587_track_types, R.array.Audio564587_track_files);
         if (playlistExpandable) {
            // Expandable playlist - try to load it
            needRefreshAction = true;
            // Example: a plain launch passes 86400000 ms (one day), while a recreation that had
            // the info dialog open passes 0.
            loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
         } else {
            // Not expandable - build it immediately
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.name = "Audio564587/playlist_750107_698216_564587";
            Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                  R.array.Audio564587_track_files, R.array.Audio564587_track_titles,
                  R.array.Audio564587_track_descriptions, R.array.Audio564587_track_types);
            resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.playlistId = this.getClass().getName();
            playlist = resourceBuilder.build();
            refreshTrackList();

         }
      } else {
         // Manager running
         if (savedInstanceState == null) {
            // The chained assignment sets both flags to the same computed value.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564587_track_types,
                  R.array.Audio564587_track_files);
         }
         if (Audio564587_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      findViewById(R.id.contentAdLayout);
      AdManager.load();

      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // Colors start from the toolbar theme; a swatch delivered later through onToolbarSwatchReady
      // may replace them.
      applyTheme(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {

         case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener() {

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

                  }).create();

         case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;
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
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareIconEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshSpinning) {
            startRefreshSpinner();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      // Cancel the info task and forget any pending track info request.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      trackInfoItem = null;

      titleBlinker.stop();
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;

      switch (item.getItemId()) {

         case R.id.refresh:
            // The current scroll position is saved first, since refreshTrackList scrolls back to
            // it once the expanded list arrives.
            savePlaybackState(); // Save the list position before expanding again
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            processed = true;
            break;

         case R.id.share: {
            String text = "";
            // Prefers the service's now-playing text, skipped when it equals no_track, plus the
            // uri of a remote current item. Without a loaded track it falls back to the local
            // current item, then to the app name.
            if ((audioService != null) && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0)
                     && !title.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, title);
               }

               AudioItem track = audioService.getCurrentItem();
               if ((track != null) && track.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + track.uri;
               }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               text = buildListeningText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppColors.getAppName(this, appNameId));
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(i);

            processed = true;
            break;
         }

         case R.id.stop:
            if (audioService != null) {
               Intent i = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());      // Send STOP to the service
               startService(i);
            }
            processed = true;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
      }

      if (!processed) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         return false;
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Remember the list position and playback state
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      TextView tv;

      super.onPrepareDialog(id, dialog);

      if (id == 2) {
         if (showingTrackInfo) {
            if (trackInfoView != null) {

               tv = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  // A null or empty title shows the track_has_no_title string instead.
                  tv.setText((trackInfoTitle == null) || (trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title)
                        : trackInfoTitle);
               }

               View vHeading;
               View vDivider;
               vHeading = trackInfoView.findViewById(R.id.artist_heading);
               vDivider = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.album_heading);
               vDivider = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView)trackInfoView.findViewById(R.id.album_text);
               if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.year_heading);
               vDivider = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView)trackInfoView.findViewById(R.id.year_text);
               if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               vDivider = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               } else {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               vHeading = trackInfoView.findViewById(R.id.description_heading);
               vDivider = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView)trackInfoView.findViewById(R.id.description_text);
               if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                  if (vHeading != null) {
                     vHeading.setVisibility(View.VISIBLE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     // The scroll position is applied in a posted runnable, so it runs after the
                     // dialog has been laid out and the content has its height. For example, a
                     // saved offset of 240 put back after rotation would otherwise be lost against
                     // an unmeasured view.
                     final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                  if (vHeading != null) {
                     vHeading.setVisibility(View.GONE);
                  }
                  if (vDivider != null) {
                     vDivider.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
         }
      } else if (id == 3) {
         final AudioItem track = trackInfoItem;
         if (track != null) {
            if (track.type.isLiveStream()) {
               // A live stream whose uri equals lastBadHtml skips the HTML fetch and goes straight
               // to the dialog with empty metadata.
               if (isNewHtml(track.uri)) {
                  trackInfoItem = track;
                  // The task gets a listener built from this activity and the track; infoTask is
                  // set before execute, so a cancel arriving at once can still find it.
                  HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio564587$16(this, track));
                  infoTask = htmlTask;
                  htmlTask.execute(new String[] { track.uri });
                  return;
               }
               showTrackInfo(track, TrackMetadata.empty());
               return;
            }

            trackInfoItem = track;
            TrackInfoListener cacheListener = new Audio564587$17(this, track);
            if (track.isAsset()) {
               AssetMetadataTask assetTask = new AssetMetadataTask(cacheListener);
               infoTask = assetTask;
               try {
                  String path = track.uri;
                  String folder = (playlist != null) ? playlist.folder : null;
                  // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                  // folder opens the uri as it is.
                  if ((folder != null) && (!"".equals(folder))) {
                     path = folder + "/" + path;
                  }
                  assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
               } catch (IOException e) {
                  // When the asset cannot be opened, the fetch state is cleared and a follow-up
                  // built from this activity and the track is posted to the handler.
                  e.printStackTrace();
                  infoTask = null;
                  trackInfoItem = null;
                  if (handler != null) {
                     handler.post(new Audio564587$18(this, track));
                  }
               }
               return;
            }
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(cacheListener);
            infoTask = remoteTask;
            remoteTask.execute(new String[] { track.uri });
            return;
         }
         // No pending item: drop the progress dialog and report that no track info could be had.
         if (handler != null) {
            handler.post(new Audio564587$19(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            MenuItem subItem = subMenu
            .findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }
      item = menu.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;

               default:
                  break;
            }
            MenuItem subItem = subMenu.findItem(id);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions,
         int[] grantResults) {
      switch (requestCode) {
         case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
               setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(
                  requestCode, permissions, grantResults);
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio564587_PlaylistManager.readStatus(this);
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
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (trackInfoItem != null) {
         outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
      }

      outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

      outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

      if (showingTrackInfo && (trackInfoView != null)) {
         View v = trackInfoView.findViewById(R.id.scrollview);
         if (v != null) {
            trackInfoScrollY = v.getScrollY();
            outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
      outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(KEY_STATUS_TEXT, statusText);
   }

   /**
    * Creates the adapter on first use or hands it the new playlist, restarts the cache sync task
    * and scrolls to the saved position. With the service bound it then acts on a pending autoplay
    * or refresh request, but only when the service is stopped, or paused on a different playlist;
    * a service paused on this playlist is left as it is.
    */
   private void refreshTrackList() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564587));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // The saved index defaults to 0, so the first refresh starts at the top.
         int index = prefs.getInt(KEY_LIST_INDEX, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null) {
         if (audioService != null) {
            if (autoPlayTrack >= 0) {
               boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
               boolean ourPlay = ((audioService.isStopped()) || (audioService.isPaused() && (!playlistSame)));
               if (ourPlay) {
                  playTrackAt(autoPlayTrack);
               }
               // The autoplay request is consumed even when the service was busy and nothing
               // played; without a bound service it stays for onServiceConnected to handle.
               autoPlayTrack = -1;
            } else if (needsRefresh) {
               boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
               boolean ourPlay = ((audioService.isStopped()) || (audioService.isPaused() && (!playlistSame)));
               if (ourPlay) {
                  playTrackAt(0);
               }
            } else {
               return;
            }
            needsRefresh = false;
         }
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
   }

   /**
    * The stored name defaults to OFF. Enum.valueOf never returns null and throws for an unknown
    * name, so the fallback chain below runs only when getPrefs returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    * Same scheme as getRepeatMode, stored under "PLAYLIST_MODE" with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    * Stores the first completely visible row, or 0 when none is (as with an empty list), together
    * with the playlist's player state and current index when a playlist exists; the commit is
    * synchronous.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }

         // Save the playlist index
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(KEY_LIST_INDEX, index);

               // Also save the player state
               if (playlist != null) {
                  editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                  editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Before API 23 no runtime permission is needed to write system settings, so true is returned.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   /**
    * Asks the TelephonyManager for its phone type; anything but PHONE_TYPE_NONE counts as
    * telephony.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequestedFlag) {
         bindRequestedFlag = true;
         Intent i = new Intent("com.mivorio.dev698216.app750107.audio.action.START", null, this,
               AudioService.class);
         i.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
         bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
      }

      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED");
         filter
         .addAction("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev698216.app750107.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         // Register to receive messages from the playlist manager.
         IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Make sure screen fully updated
      updateControls();
   }

   @Override
   protected void onStop() {
      super.onStop();

      if (playlistExpandable && !Audio564587_PlaylistManager.isSaving(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || bindRequestedFlag) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequestedFlag = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      // When the activity stops, we don't need the broadcast receivers anymore.
      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      titleView = null; // Clear the assigned reference
      progressBar = null;
      stopRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int lightSwatch, int darkSwatch) {
      if (lightSwatch != -1) {
         toolbarColor = lightSwatch;

         LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
         if (ll != null) {
            ll.setBackgroundColor(toolbarColor);
         }
      }

      applyTheme(darkSwatch);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /**
    * True from just before showDialog(2) until OK or cancel; saved so a recreated activity knows
    * whether to refill the dialog.
    */
   boolean showingTrackInfo;

   /**
    * The view inflated for dialog 2; onPrepareDialog and onSaveInstanceState look up its children.
    */
   private View trackInfoView;

   /**
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
    */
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
    * Every broadcast is ignored unless the service is playing this activity's playlist. A state
    * change updates the buttons, the blinking and the title, then redraws the rows so their
    * playing marks follow the new state.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingPlaylist()) {
            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
               intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);

               // The STATE extra has to name a PlaybackState constant, since valueOf throws for
               // null or for an unknown name.
               switch (AudioService.PlaybackState.valueOf(state)) {

                  case Playing:
                     updateControls();
                     updatePlayPauseButtons(true);
                     stopTitleBlink();
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     startTitleBlink();
                     break;

                  case Stopped:
                     resetProgress();
                     updatePlayPauseButtons(false);
                     stopTitleBlink();
                     // On stop, a real title is replaced with an empty string, while a title
                     // already showing no_track is kept.
                     if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  // Preparing already shows the pause button and resets the progress to 0:00
                  // before the first position broadcast arrives.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseButtons(true);
                     stopTitleBlink();

                     if (progressBar != null) {
                        progressBar.setProgress(0);
                     }

                     setCurrentTime("0:00");
                     break;

                  default:
                     break;
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }

            } else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
               if (progressBar != null) {
                  int seek = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                  progressBar.setProgress(seek);
                  setCurrentTime(TimeFormatter.format(seek));
               }

            } else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text becomes no_track. While the service is stopped and a real title is
            // showing, new text is replaced with an empty string, so a stopped player does not
            // show a fresh title.
            String info = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
            if ((info != null) && (info.length() != 0)) {
               if ((audioService != null)
                     && (audioService.getState() == AudioService.PlaybackState.Stopped)
                     && (statusText != null)
                     && (!statusText.equals(getString(R.string.no_track)))) {
                  info = "";
               }
            } else {
               info = getString(R.string.no_track);
            }
            setTrackTitle(info);
         } else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
            // An error message takes the title's place; a missing message leaves the title as it
            // was.
            String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
                  setTrackTitle(errorMessage);
            }
         }
         }
      }

   }

   /**
    * Reacts to the playlist manager. A load or an expansion installs the new list with the stored
    * modes and passes it to the service; a failed load starts an expansion; an expansion error
    * only stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, so it compares the service's list with the old
            // local one; it is true when the service has no playlist or holds that same list, and
            // only then does the service also receive the new list.
            boolean playlistSame = ((audioService != null) && // Started playing the saved playlist?
                  ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

            Playlist.RepeatMode rpt = getRepeatMode();
            Playlist.ShuffleMode shf = getShuffleMode();
            Playlist newPlaylist = Audio564587_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = rpt;
               playlist.shuffleMode = shf;

               syncPlaylistToService(playlist);

               refreshTrackList();
               updateModeIcons();
               // A freshly loaded list is saved back at once, through the manager's SAVE action.
               savePlaylist();
               if (playlistSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0; // Tell the service to start from the beginning of the list
               }

               updateControls();
               if (audioService != null) {
                  if ((isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                     startTitleBlink();
                  }
               }
            }
         } else if ("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, except that nothing is saved here and the refresh spinner
            // stops whether or not a playlist was delivered.
            boolean playlistSame = ((audioService != null) && // Started playing the saved playlist?
                  ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode rpt = getRepeatMode();
            Playlist.ShuffleMode shf = getShuffleMode();
            Playlist newPlaylist = Audio564587_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = rpt;
               playlist.shuffleMode = shf;

               syncPlaylistToService(playlist);

               refreshTrackList();
               updateModeIcons();
               if (playlistSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0; // Tell the service to start from the beginning of the list
               }
            }
            stopRefreshSpinner();
         } else if ("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }

   }

   /**
    * Callers pass the playlist field itself, which the isEqualTo check below also compares with.
    */
   private void syncPlaylistToService(Playlist playlist_arg) {
      // Brings the service's playlist in line with a newly loaded one, keeping the current track.
      if (audioService != null) {
         if (playlist_arg != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
               Playlist.checkConsistency();
               // A service playlist equal to the new one needs no index repair. One that is not
               // the same playlist at all is left in the service, and the method returns without
               // handing over the new list.
               if (!servicePlaylist.isEqualTo(playlist)) {
                  if (!servicePlaylist.isSameAs(playlist_arg)) {
                     return;
                  }
                  // The service's index is trusted while it still points at its current item.
                  // Otherwise the current item is looked up in the new list, first as an item and
                  // then by uri; for example, a playing "b.mp3" found at position 5 makes 5 the
                  // new current index, and an index that is still invalid is not applied.
                  int index = servicePlaylist.getCurrentIndex();
                  if ((index == -1)
                        || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                     AudioItem currentItem = audioService.getCurrentItem();
                     if (currentItem != null) {
                        // Look for an item match first, then for a uri match
                        index = playlist_arg.indexOf(currentItem);
                        if (index == -1) {
                           index = playlist_arg.indexOfUri(
                                 currentItem.uri);
                        }
                     } else {
                        index = -1;
                     }
                  }
                  if (playlist_arg.isValidIndex(index)) {
                     playlist_arg.setCurrentIndex(index);
                  }
               }
               // The new list takes over the service's playback state before the service receives
               // it.
               playlist_arg.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist_arg); // Update the playlist in the service
            audioService.startIndex = 0; // Tell the service to start from the beginning
         }
      }
   }

   /**
    * The seek bar is looked up if missing, then the bar and the elapsed time are zeroed.
    */
   private void resetProgress() {
      if (progressBar == null) {
         progressBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (progressBar != null) {
         progressBar.setProgress(0);
      }
      setCurrentTime("0:00");
   }

   private void updateModeIcons() {
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
   }

   /**
    * The seek bar is looked up again on every call. Without a service, or with the service playing
    * another playlist, the controls show an idle state and the method returns. Otherwise the bar
    * range, times and title follow the service, the progress loop starts while playing and a seek
    * listener is attached.
    */
   private void updateControls() {
      progressBar = (SeekBar)findViewById(R.id.seekbar);
      if (progressBar != null) {
         if ((audioService == null) || !isPlayingPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         progressBar.setEnabled(true);
         if (audioService.hasTrack()) {
            progressBar.setMax(audioService.getDuration());
            // The title is replaced only when it looks stale: the view is not cached, no text was
            // set yet, or it shows no_track.
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            String txt;
            if (pos != -1) {
               progressBar.setProgress(pos);
               txt = TimeFormatter.format(pos);
            } else {
               progressBar.setProgress(0);
               txt = "0:00";
            }
            setCurrentTime(txt);

            int dur = audioService.getDuration();
            // A duration of -1 shows 0:00.
            txt = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
            setTotalTime(txt);

            if (audioService.isPlaying()) {
               // Each call while playing posts another progressUpdater run.
               progressBar.postDelayed(progressUpdater, 1000);
            }
         } else {
            progressBar.setProgress(0);
         }

         progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                  boolean fromUser) {
               // Only drags by the user move playback, and only while this playlist is the one
               // playing; the label follows the drag in any case.
               if (fromUser && (audioService != null)) {
                  if (isPlayingPlaylist()) {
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

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Hands the playlist to the manager through setCurrentPlaylist before starting the SAVE action
    * with FILENAME.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.SAVE", null,
            this, Audio564587_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", FILENAME);
      Audio564587_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * The guard used throughout: the service is bound, a local playlist exists, and isSameAs
    * matches it to the service's playlist.
    */
   private boolean isPlayingPlaylist() {
      return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
   }

   private void startTitleBlink() {
      if (titleBlinker != null) {
         titleBlinker.start();
      }
   }

   /**
    * Stopping also forces the time view visible again, since a tick may have left it hidden;
    * without a looked-up view nothing is stopped.
    */
   private void stopTitleBlink() {
      if ((titleBlinker != null) && (currentTimeView != null)) {
         titleBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Runs on a background thread and reads the activity's fields directly through the activity
    * reference set before execute. It returns whether any cache state changed, and onPostExecute
    * redraws the rows only for a task that was not cancelled.
    */
   final class CacheSyncTask extends AsyncTask {

      Audio564587 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)(result);
         if (!isCancelled() && changed && (activity.recyclerView != null)) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         // The playlist reference is read once, so a replacement during the run does not switch
         // lists halfway.
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;

         if ((currentPlaylist != null) && (activity.cacheService != null)) {
            boolean storageReady = NetworkState.isStorageReady();
            boolean allowDownloads = NetworkState.canDownload();

            if (activity.audioService != null) {
               boolean playingPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
               // When another playlist is playing, each row is compared with an empty item instead
               // of the service's current one.
               AudioItem playingTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = currentPlaylist.size();
               for (int i = 0; (i < count) && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     // Bring each cached item's state in line with what the activity knows
                     String fromUri = track.uri;
                     boolean isPlaying = track.matches(playingTrack);
                     if (activity.cacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.cached) {
                           // A downloaded flag is dropped when storage is not mounted or the
                           // cached file is missing. Being offline does not clear it.
                           if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                              activity.cacheService.setDownloaded(fromUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.cacheService.setDownloaded(fromUri, true);
                           } else {
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items are queued again when downloads are currently allowed,
                        // subject to the same cacheable, non-live checks as the menu.
                        if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
                           if (track.isCacheable() && !track.type.isLiveStream()) {
                              activity.cacheService.queueDownload(track.uri);
                           }
                        } else if (((state == CacheItem.CacheState.PLAYING)
                              || (state == CacheItem.CacheState.STREAMING)) && (!playingPlaylist || !isPlaying)) {
                           // Clear a playing state left behind for a track that is no longer playing
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The row that is playing gets STREAMING or PLAYING while the service plays,
                     // and PAUSED while it is paused.
                     if (playingPlaylist && isPlaying) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }

            } else {
               // Without the audio service only broken cache states can be cleaned up.
               int count = currentPlaylist.size();
               for (int i = 0; (i < count) && !isCancelled(); i++) {
                  AudioItem track = currentPlaylist.getItem(i);
                  if (track != null) {
                     String fromUri = track.uri;
                     if (activity.cacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        if (cacheItem.cached) {
                           if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                              activity.cacheService.setDownloaded(fromUri, false);
                              changed = true;
                           }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                              activity.cacheService.setDownloaded(fromUri, true);
                           } else {
                              activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         // The Boolean is unboxed by onPostExecute.
         return new Boolean(changed);
      }

   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();

         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0; // Tell the service to start from the beginning
               Intent i = new Intent(audioService.getPlayAction(), null, this,
                     audioService.getClass());
               // getCurrentIndex may return -1 when no track is current, and that value is sent as
               // it is.
               int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               i.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", trackIndex);
               i.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
               startService(i);
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               Intent i2 = new Intent(audioService.getPauseAction(), null, this,
                     audioService.getClass());
               startService(i2);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               Intent i2 = new Intent(audioService.getStopAction(), null, this,
                     audioService.getClass());
               startService(i2);
            }
         } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
               Intent i2 = new Intent(audioService.getPreviousAction(), null, this,
                     audioService.getClass());
               startService(i2);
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
            if (isPlayingPlaylist()) {
               Intent i2 = new Intent(audioService.getNextAction(), null, this,
                     audioService.getClass());
               startService(i2);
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
            // the new mode in a toast.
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
    * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
    * setSoundFromItem passes only those.
    */
   private String getSoundTypeName(int ringtoneType) {
      int resId = 0;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(resId);
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when no title view is found, so later checks still see the
      // intended title.
      statusText = title;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * Collapses the refresh item's action view when the menu exists and clears any pending spinner
    * request.
    */
   void stopRefreshSpinner() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      refreshSpinning = false;
   }

   /**
    * With the menu item present the spinner starts at once; otherwise the request is remembered,
    * and onCreateOptionsMenu calls back here once the item exists.
    */
   private void startRefreshSpinner() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         refreshSpinning = false;
      } else {
         // Start the spinner once the menu item is available
         refreshSpinning = true;
      }
   }

   /**
    * Hands the manager a playlist built with the name, the stored modes and this class's name as
    * id, but with no tracks added here. It then sends EXPAND with the four resource array ids,
    * FILENAME and a request to save afterwards, and starts the spinner, which the EXPANDED or
    * expansion-error broadcast stops.
    */
   private void expandPlaylist() {
         Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio564587_PlaylistManager.class);
         Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
         builder.name = "Audio564587/playlist_750107_698216_564587";
         builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
         builder.shuffleMode = getShuffleMode();
         builder.repeatMode = getRepeatMode();
         builder.playlistId = this.getClass().getName();
         Audio564587_PlaylistManager.setCurrentPlaylist(builder.build());

         intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564587_track_files);
         intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564587_track_titles);
         intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564587_track_descriptions);
         intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564587_track_types);
         intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", FILENAME);
         intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

         startService(intent);

         startRefreshSpinner();
   }

   @Override
   public String[] getParentClassNamesArray() {
      // Parent activity class names come from the activity_000_classes string array.
      return (getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with this activity and the "material" key.
      return parentChecker.check(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio564587_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

}
