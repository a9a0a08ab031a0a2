/*
 * Shows a fixed list of audio tracks, drives playback through a bound AudioService, and tracks
 * downloads through a bound AudioCacheService. The playlist is built straight from four resource
 * arrays, or, when it is expandable, it comes from Audio323983_PlaylistManager, which loads,
 * expands and saves a JSON file and reports back through local broadcasts. onStart binds both
 * services and registers the local-broadcast receivers, and onStop undoes all of it, so every
 * service callback and broadcast arrives only between those two calls. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the local playlist and the service's copy. A
 * track's context menu opens the track-info dialogs (ids 2 and 3), sets a ringtone after a
 * permission flow, shares, and runs cache actions.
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

import com.mivorio.dev698216.app750107.AudioService.PlaybackState;
import com.mivorio.dev698216.app750107.Playlist.AdvanceReason;
import com.mivorio.dev698216.app750107.Playlist.PlaylistBuilder;
import com.mivorio.dev698216.app750107.Playlist.PlaylistLoadMode;
import com.mivorio.dev698216.app750107.Playlist.RepeatMode;
import com.mivorio.dev698216.app750107.Playlist.ShuffleMode;
import com.mivorio.dev698216.app750107.PlaylistAdapter.OnTrackClickListener;
import com.mivorio.dev698216.app750107.PlaylistAdapter.TrackContextMenuListener;

import java.io.File;
import java.io.IOException;

public class Audio323983 extends MivorioActivity implements View.OnClickListener,
        OnTrackClickListener, TrackContextMenuListener {

    /**
     * Builds the event name by lower-casing the literal and adding a suffix: "Audio" becomes
     * "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Return a formatted string for the now-playing text item
     * from the specified item.
     */
    private String nowPlayingText(AudioItem item) {
        // A null item, or one with neither title nor URI, yields an empty string.
        String nowPlaying = "";
        // The label is only assembled when the item has a non-empty title. Otherwise the code
        // falls back to the URI, and a missing URI leaves the result empty.
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String label = item.title;
                // Artist, album and year are joined with ", " inside one pair of parentheses, and
                // empty parts are skipped. Title "Song" with artist "A", no album and year "1999"
                // gives "Song (A, 1999)". An album alone gives "Song (B)". With none of the three,
                // the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    label = label + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            label = label + album;
                            if (hasYear) {
                                label = label + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                label = label + year;
                            }
                        }
                    }
                    label = label + ")";
                }
                if (item.isRemote()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.uri;
                }
                nowPlaying = label;
            } else {
                // No title: fall back to the track URI
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to format. An empty result stays empty,
        // so callers such as the share handlers can test the length and substitute the app-name
        // fallback.
        return nowPlaying.length() > 0 ? getString(com.mivorio.dev698216.app750107.R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Call setAsSound() if permission has been granted.
     * If not, request permission to set sounds.
     */
    private void setRingtoneWithPermission(int soundType, int index) {
        // The sound type and track index are kept in fields because the permission answer arrives
        // later, in onRequestPermissionsResult or onActivityResult. The value -1 in both fields
        // means nothing is pending.
        pendingRequestCode = soundType;
        pendingRequestValue = index;
        // Setting a sound needs WRITE_EXTERNAL_STORAGE. Without it, the code either explains first
        // and then asks, or asks directly. With it, setAsSound runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog to explain why we need permission
                showPermissionDialog(getString(com.mivorio.dev698216.app750107.R.string.file_save_permission_request), new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRequestCode, which still
                                        // holds the sound type 1, 2 or 3 set above.
                                        // onRequestPermissionsResult switches on that same code to
                                        // pick the RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio323983.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through
                                    default:
                                        // Cancel, and any button other than OK, drops the pending
                                        // pair. This keeps a later onActivityResult from replaying
                                        // a request the user declined.
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside touch clears the
                            // pending pair in the same way that Cancel does.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else {
                // No rationale is needed, so permission is requested straight away, with the sound
                // type again doubling as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // The permission is already held, so the codes map directly to RingtoneManager types:
            // 1 is ringtone, 2 is notification and 3 is alarm. Any other code falls through the
            // switch and does nothing.
            switch (soundType) {
                case 1:         // ringtone
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:         // notification
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:         // alarm
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing both values here means a later onActivityResult check, which needs both to
            // differ from -1, will not start the same request twice.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * A single static checker is shared by every instance of this activity and is consulted by
     * isParentReachable.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Asks the playlist manager service to load the saved JSON playlist, provided it is no older
     * than maxAge milliseconds. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.action.LOAD", null, this,
                Audio323983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio323983_playlist.json");
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void applyTrackMetadata(AudioItem item, TrackMetadata metadata) {
        // Null metadata, or the shared empty metadata object, leaves only the item's own title and
        // description, and every other field is blanked. The dialog in onPrepareDialog hides each
        // row whose field is empty.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            // No data available
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
        else {
            // Extract into separate values if present
            String title = "";
            // Artist, album and year stay empty in this branch as well, so the dialog shows only
            // the title, the listener block and the description.
            String artist = "";
            String album = "";
            String year = "";
            String shoutcast = "";
            String description = item.description;
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line, for
            // example "Station", then two line separators, then "Current Song". Otherwise only the
            // item title is used.
            if (metadata.getSongTitle().length() > 0) {
                title = item.title + separator + separator + metadata.getSongTitle();
            } else {
                title = item.title;
            }
            // Any non-zero status selects the online label, and zero selects the offline label.
            String shoutcastLabel = getString(
                    metadata.status != 0 ?
                            com.mivorio.dev698216.app750107.R.string.metadata_status_online :
                            com.mivorio.dev698216.app750107.R.string.metadata_status_offline);
            // The listener block is five lines joined by the platform line separator: status, then
            // current and unique listeners, then peak, maximum and bitrate, each filled into its
            // own format string.
            shoutcast = shoutcastLabel + separator +
                    getString(com.mivorio.dev698216.app750107.R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    separator + getString(com.mivorio.dev698216.app750107.R.string.metadata_peak_listeners, metadata.peakListeners) +
                    separator + getString(com.mivorio.dev698216.app750107.R.string.metadata_max_listeners, metadata.maxListeners) +
                    separator + getString(com.mivorio.dev698216.app750107.R.string.metadata_bitrate, metadata.bitrate);

            // Assign back to fields
            trackInfoTitle = title;
            // Assigning the results to fields lets onPrepareDialog(2) read them and
            // onSaveInstanceState keep them across recreation.
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = shoutcast;
            trackInfoDescription = description;
        }
    }

    /**
     * Called when a metadata fetch finishes, or at once for a live stream. The running task and
     * pending item are cleared first, so onSaveInstanceState no longer stores a finished request
     * and the progress dialog's cancel listener finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // The dialog work is posted to mainHandler, which was created on the main thread along
            // with the activity, so removeDialog and showDialog run there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the task progress dialog
                    removeDialog(3);

                    // Take the title/description from the item,
                    // other fields from metadata (if present)
                    applyTrackMetadata(item, metadata);

                    // Show the metadata in new dialog (Dialog #2)
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog only
                    // fills the views while showingTrackInfo is true. The scroll offset was reset
                    // above so that new info opens at the top.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle indicator button for the specified mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        // SEQUENTIAL restores the shuffle icon and uses the control tint. SHUFFLE keeps whatever
        // icon is set and uses the accent color. Any other mode restores the icon, applies the
        // control tint and returns without the final tint.
        ImageButton indicatorButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.indicator_shuffle);
        if (indicatorButton != null) {
            int newColor;
            switch (mode) {
                case SEQUENTIAL: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_shuffle_black_24dp));
                    newColor = controlTintColor;
                }
                break;
                case SHUFFLE: {
                    newColor = accentColor;
                }
                break;
                default: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_shuffle_black_24dp));
                    indicatorButton.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode to the specified value.
     * Update Playlist and AudioService as appropriate.
     * Update the indicator on the screen.
     * Persist the value to the prefs.
     * Show a toast if message is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        // Changing to SHUFFLE reorders the local playlist immediately, while SEQUENTIAL only
        // records the mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold its own playlist object. It is reshuffled only when its order
        // differs from the local list. When both names refer to one object, which
        // onServiceConnected can arrange, the shuffle above already reordered it, and a second
        // shuffle would break the match with the rows on screen.
        Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !playingPlaylist.hasSameOrder(playlist)) {
                    playingPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads
                // back with valueOf. commit writes synchronously, so an immediate read sees the
                // new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update the repeat indicator button for the specified mode.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        // OFF shows the plain repeat icon with the control tint. ONE_TRACK shows the repeat-one
        // icon in the accent color. ALL_TRACKS shows the plain icon, and its final tint is the
        // accent color.
        ImageView indicatorButton = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.indicator_repeat);
        if (indicatorButton != null) {
            int newColor;
            switch (mode) {
                case OFF: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_black_24dp));
                    newColor = controlTintColor;
                }
                break;
                case ONE_TRACK: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_one_black_24dp));
                    newColor = accentColor;
                }
                break;
                case ALL_TRACKS: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, com.mivorio.dev698216.app750107.R.attr.colorPrimary);
                    indicatorButton.setColorFilter(colorPrimary);
                    newColor = accentColor;
                }
                break;
                default: {
                    indicatorButton.setImageDrawable(
                            getResources().getDrawable(com.mivorio.dev698216.app750107.R.drawable.ic_repeat_black_24dp));
                    indicatorButton.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicatorButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode to the specified value.
     * Update AudioService as appropriate.
     * Update the indicator on the screen.
     * Persist the value to the prefs.
     * Show a toast if message is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The service receives the mode through its setter, while the local playlist field is set
        // directly. The mode is then stored under REPEAT_MODE, where getRepeatMode reads it back.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a dialog to explain why we need a permission.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, so each caller switches on the button id. The
        // cancel listener covers back presses and outside touches, which fire neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when the caller reports playback and the service is
        // playing this activity's playlist. In every other case the play button is shown instead,
        // and exactly one of the two is visible.
        boolean useContains = false;
        if (isPlaying && isPlayingPlaylist()) {
            useContains = true;
        }
        // The buttons are looked up lazily and cached in fields, so the method also works when it
        // is called before onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.play);
        }
        if (playButton != null) {
            if (useContains) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.pause);
        }
        if (pauseButton != null) {
            if (useContains) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Nested types
    //
    //////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the playback broadcasts registered in onStart. Every action is ignored while the
         * service is unbound or is playing some other playlist, so a different screen's playback
         * never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Only react when the service plays this activity's playlist
                return;
            }
            // The STATE extra must hold the name of a PlaybackState constant. A missing or unknown
            // name makes valueOf throw.
            if ("com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateName)) {
                    // While a track is being prepared, the title comes from the service, the pause
                    // button is shown early, and the progress reads 0 and "0:00" until position
                    // broadcasts arrive.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;
                    }
                    // Pausing starts the blinking of the current-time text, and
                    // hideTrackTitleBlink stops it again on Preparing, Playing or Stopped.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    // Stopping resets the progress, shows play, and blanks the title unless it
                    // already shows the no-track text, so the text of a stopped track does not
                    // linger.
                    case Stopped: {
                        resetPlaybackProgress();
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null) {
                            // See if it is displaying something other than NO TRACK
                            if (!statusText.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;
                    }
                    default: {
                    }
                    break;
                }
                // The rows are redrawn after every state change, so per-row playing indicators
                // follow the service. This step expects recyclerView to be set, which onCreate
                // does.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as getDuration, which updatePlayerUi uses as
                // the seek bar maximum, so progress maps straight onto the bar. A missing extra
                // counts as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev698216.app750107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. With a real text, the
                // title is still blanked while the service is stopped and the label already shows
                // something other than no-track.
                String text = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(com.mivorio.dev698216.app750107.R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                // See if it is displaying something other than NO TRACK
                                if (!statusText.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitleText(text);
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev698216.app750107.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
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
     * Receives the results of the manager work started by startPlaylistLoad, startPlaylistExpand
     * and savePlaylist, and swaps the new playlist into the list, the service and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check must run before the playlist field is replaced. It is true when the
                // service has no playlist or holds one that isSameAs the old local list, and false
                // while the service is unbound.
                boolean playerHasList = (audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false);
                // The modes come from preferences and overwrite whatever the loaded playlist
                // holds, so the user's current shuffle and repeat settings survive a reload.
                RepeatMode origRepeatMode = getRepeatMode();
                ShuffleMode origPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio323983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origPlaylistMode;
                    // The new list goes to the service first, which may move its current index
                    // onto the track the service is playing. The adapter and indicators are then
                    // refreshed from it.
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved again through the manager. playerHasList then gives
                    // the service the new list when it held no list or the old one.
                    savePlaylist();
                    if (playerHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If this playlist is paused in the service, the time display resumes
                    // blinking, as it does after a fresh service connection.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt by expanding the
                // resource arrays, and the result arrives as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This follows the same swap as PLAYLIST_LOADED, except that it does not save
                // here, because the expand request asked the manager to save, and it does not call
                // updatePlayerUi.
                boolean playerHasList = (audioService != null ?
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false);
                RepeatMode origRepeatMode = getRepeatMode();
                ShuffleMode origPlaylistMode = getShuffleMode();
                Playlist newPlaylist = Audio323983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origPlaylistMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playerHasList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when no playlist came back, so the action
                // view never stays expanded.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, or valueOf throws. Only an
                // expansion error hides the refresh spinner, while load and save errors change
                // nothing on screen.
                String statusName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            // Fall through
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // MivorioActivity overrides
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return true to enable the Up button or false to disable it.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    /**
     * Class names of the parent activities for the Up button.
     */
    @Override
    public String[] getParentClassNamesArray() {
        java.lang.String[] classes = getResources().getStringArray(com.mivorio.dev698216.app750107.R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // A swatch of -1 means none was found, so the controls keep their background and the
        // stored swatch color is left unchanged.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev698216.app750107.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The toolbar theme is applied whether or not a swatch was found, so the control tints are
        // always set.
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev698216.app750107.R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev698216.app750107.R.string.Audio323983_activity_title);
    }

    /**
     * Sets accentColor and controlTintColor, then tints the controls. Play, pause, previous, next,
     * the title and both time labels get the accent color, while the shuffle and repeat indicators
     * get the control tint.
     */
    private void applyToolbarTheme(int primaryColor) {
        // A primary color of -1 means none was supplied. The accent is then taken from the text
        // color of the toolbar theme when that attribute exists, and otherwise the accent keeps
        // its current value.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev698216.app750107.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = primaryColor;
            }
        }
        else {
            accentColor = primaryColor;
        }
        // The control tint starts equal to the accent. When a toolbar theme exists, it becomes
        // that theme's secondary color, derived from the accent.
        controlTintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.mivorio.dev698216.app750107.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView buttonView = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.mivorio.dev698216.app750107.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(com.mivorio.dev698216.app750107.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        buttonView = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(com.mivorio.dev698216.app750107.R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(controlTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.mivorio.dev698216.app750107.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Public required methods
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A selected item that sets handled returns true at once. Any other item goes to the
        // superclass. The repeat items count as handled only while a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case com.mivorio.dev698216.app750107.R.id.refresh: {
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // scroll back to it once the PLAYLIST_EXPANDED broadcast installs the new list.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case com.mivorio.dev698216.app750107.R.id.goto_current_track: {
                Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case com.mivorio.dev698216.app750107.R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            case com.mivorio.dev698216.app750107.R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            case com.mivorio.dev698216.app750107.R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;
            // The shuffle items apply the mode directly. They leave handled false, so the
            // superclass still receives the item afterwards.
            case com.mivorio.dev698216.app750107.R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;
            case com.mivorio.dev698216.app750107.R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;
            // Stop is sent as a service intent, using the action name the service supplies, rather
            // than as a direct call.
            case com.mivorio.dev698216.app750107.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            case com.mivorio.dev698216.app750107.R.id.share: {
                // The share text prefers the service's now-playing text, unless that is the
                // no-track text, and appends the URI of a remote current item. Without a service
                // track it falls back to the local playlist's current item, and if the text is
                // still empty it uses the app name.
                String shareString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track))) {
                        shareString = getString(com.mivorio.dev698216.app750107.R.string.listening_to, trackName);
                    }

                    // If playing a URI, add that to the string as well
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int playingIndex = playlist.getCurrentIndex();
                        if (playingIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            shareString = nowPlayingText(currentItem);
                        }
                    }
                }
                if (shareString.length() == 0) {
                    shareString = getString(com.mivorio.dev698216.app750107.R.string.listening_to,
                            AppColors.getAppName(this, artworkColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            default: {
            }
            break;
        }
        // Handled items return true. Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted and a request is
        // pending, the flow continues to the storage-permission step. Otherwise the pending pair
        // is dropped.
        if (requestCode == SETTINGS_WRITE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the three receivers and before
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar text for this subclass
        setToolbarTitle(com.mivorio.dev698216.app750107.R.string.Audio323983_activity_title);

        // Inflate the music controls, hide if failure
        ViewStub controlStub = (ViewStub) findViewById(com.mivorio.dev698216.app750107.R.id.music_controls);
        // The control bar is inflated from a stub. If inflation yields no view, the stub is hidden
        // so no empty area remains.
        if (controlStub != null) {
            controlStub.setLayoutResource(com.mivorio.dev698216.app750107.R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it with the
            // stub's inflated id.
            controlStub.setInflatedId(View.NO_ID);
            View v = controlStub.inflate();
            if (v == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Hook up button clicks
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.play);
        }
        // This activity is the click listener for every control button, and onClick dispatches on
        // the view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(com.mivorio.dev698216.app750107.R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }


        // Standard setup stuff
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev698216.app750107.R.id.recycler);
        // The list uses a vertical LinearLayoutManager, kept in a field because saveListPosition
        // and refreshPlaylistAdapter read and set its scroll position.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The artwork color starts as -1, meaning unset, and takes the app accent color here. The
        // share fallback uses it to resolve the app name.
        if (artworkColor == -1) {
            artworkColor = AppColors.getAccentColor(this);
        }

        boolean showingTrackInfoFlag = false;
        // After recreation, the track-info state comes back. A pending item means a metadata fetch
        // was still running, so the dialog counts as showing for the playlist-age decision below.
        if (savedInstanceState != null) {
            showingTrackInfoFlag = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoFlag;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfoFlag = true;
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
                setTrackTitleText(statusText);
            }
            progressVisibleOnAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra names a track to start, and -1 means none. It is consumed by
            // refreshPlaylistAdapter or onServiceConnected, whichever first has both a playlist
            // and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // reloadPending always starts false here. If it becomes true, refreshPlaylistAdapter or
        // the service connection will play track 0.
        reloadPending = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously, while a plain
        // one is built right away from the resource arrays. When the manager is already busy, its
        // pending broadcast will deliver the list, so only the flags and the spinner are restored.
        if (!Audio323983_PlaylistManager.isLoading(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, com.mivorio.dev698216.app750107.R.array.Audio323983_track_types,
                            com.mivorio.dev698216.app750107.R.array.Audio323983_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Load the saved playlist, accepting one up to a day old
                long maxAge = 24 * 60 * 60 * 1000;
                // A day is 24 × 60 × 60 × 1000 = 86,400,000 ms. While the track-info dialog is
                // showing or was being fetched, the age limit is 0.
                if (showingTrackInfo || showingTrackInfoFlag) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The builder reads the file, title, description and type arrays, which the code
                // treats as parallel per-track arrays. The modes come from preferences, and the
                // class name serves as the playlist id.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.name = "Audio323983/playlist_750107_698216_323983";
                builder = builder.fromResources(this,
                        com.mivorio.dev698216.app750107.R.array.Audio323983_track_files,
                        com.mivorio.dev698216.app750107.R.array.Audio323983_track_titles,
                        com.mivorio.dev698216.app750107.R.array.Audio323983_track_descriptions,
                        com.mivorio.dev698216.app750107.R.array.Audio323983_track_types);
                builder.loadMode = PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here. After recreation the restored
            // value is kept, and the refresh action follows it.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this, com.mivorio.dev698216.app750107.R.array.Audio323983_track_types,
                                com.mivorio.dev698216.app750107.R.array.Audio323983_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // When the manager is still expanding, the spinner is shown again. Before the menu
            // exists this only sets progressVisibleOnAction for onCreateOptionsMenu.
            if (Audio323983_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Tell Android we want the VOLUME key to control music when playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(com.mivorio.dev698216.app750107.R.id.contentAdLayout);
        AdManager.load();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The value -1 makes applyToolbarTheme derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a real primary color.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info alert, whose inflated view is kept in trackInfoView for
        // onPrepareDialog to fill. Dialog 3 is the indeterminate progress dialog shown while
        // metadata is fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev698216.app750107.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev698216.app750107.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or on cancel stops onSaveInstanceState
                                // from saving a scroll offset and stops a recreated activity from
                                // reopening the dialog.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev698216.app750107.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // pending item, so no result dialog appears afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.mivorio.dev698216.app750107.R.menu.audio_list_options_menu, menu);
        // When the share action is enabled, it is always shown in the toolbar with the share icon.
        // Otherwise the item is removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev698216.app750107.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev698216.app750107.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev698216.app750107.R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set. If a spinner was requested
        // before the menu existed, it is shown now on the newly found item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivorio.dev698216.app750107.R.id.refresh);
            if (progressVisibleOnAction) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev698216.app750107.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Any metadata task is cancelled, and the service reference is dropped, so that late
        // callbacks find no task to complete and no service to use.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        blinkHandler.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.mivorio.dev698216.app750107.R.id.contentAdLayout);
        AdManager.load();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row is saved on every pause, so refreshPlaylistAdapter can
        // restore the scroll later.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true and its view exists. A missing
        // title is replaced by the no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // ---------------------------------------------
                // Title
                // ---------------------------------------------
                TextView text = (TextView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.title_text);
                if (text != null) {
                    String title = getString(com.mivorio.dev698216.app750107.R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    text.setText(title);
                }

                // ---------------------------------------------
                // Artist
                // ---------------------------------------------
                View label = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.artist_text);
                // Each optional field controls its heading, divider line and text as one group,
                // which is visible when the value is non-empty and gone otherwise. Album, year,
                // listener block and description repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // ---------------------------------------------
                // Album
                // ---------------------------------------------
                label = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // ---------------------------------------------
                // Year
                // ---------------------------------------------
                label = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // ---------------------------------------------
                // Shoutcast
                // ---------------------------------------------
                label = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // ---------------------------------------------
                // Description
                // ---------------------------------------------
                label = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.description_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout. It restores the
                            // offset saved in onSaveInstanceState, or 0 for new info.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start a task to fetch the metadata; it shows the track info dialog when done
            final AudioItem item = pendingTrackInfoItem;
            // Dialog 3 starts the fetch that fills dialog 2. Live streams use an HTML task unless
            // their URI is the last one that failed. Other items use an asset task for bundled
            // files and a remote task for URIs.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        HtmlTrackInfoTask.DownloadListener listener = new Audio323983$16(this, item);
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        // Display the track info dialog immediately
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio323983$17(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String trackURI = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileName = trackURI;
                            // Bundled files sit under the playlist folder. Folder "audio" with URI
                            // "a.mp3" opens "audio/a.mp3", and a null or empty folder opens the
                            // URI as given.
                            if (folder != null && ! "".equals(folder)) {
                                fileName = folder + "/" + trackURI;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the task and pending item are
                            // cleared, so neither state saving nor cancelling refers to them
                            // later.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio323983$18(this, item));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new Audio323983$19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode
        MenuItem item = menu.findItem(com.mivorio.dev698216.app750107.R.id.shuffle_mode);
        // The submenu item for the stored shuffle mode is checked. Any mode other than SEQUENTIAL
        // maps to the "on" item.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int id = (mode == ShuffleMode.SEQUENTIAL ?
                        com.mivorio.dev698216.app750107.R.id.shuffle_mode_off :
                        com.mivorio.dev698216.app750107.R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        item = menu.findItem(com.mivorio.dev698216.app750107.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                // The repeat submenu defaults to the "off" item and changes only for ONE_TRACK or
                // ALL_TRACKS.
                int id = com.mivorio.dev698216.app750107.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = com.mivorio.dev698216.app750107.R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = com.mivorio.dev698216.app750107.R.id.repeat_mode_all;
                    }
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the sound types passed by setRingtoneWithPermission. An
            // empty result array means the request was cancelled, and then nothing is set.
            case 1:
                // For a ringtone
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
                // For a notification sound
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
                // For an alarm sound
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        // The pending pair is cleared after every result, including codes passed to the
        // superclass, so a stale index cannot be reused.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status expands again,
        // and a SAVED status reloads a file up to one day old.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio323983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;      // for a day
                startPlaylistLoad(maxAge);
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
        // The flag marks a configuration change in progress. onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a fetch still in progress stores the item. onCreate then sees it and treats the
        // dialog as open. Each key here must match the one read in onCreate.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = (View) trackInfoView.findViewById(com.mivorio.dev698216.app750107.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressVisibleOnAction);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Both flags guard against binding twice. serviceStartRequested covers the gap before
        // onServiceConnected sets serviceBound, and onStop unbinds when either flag is set.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev698216.app750107.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers a fresh one.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698216.app750107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The UI is refreshed from whatever audioService currently holds. Before the first
        // connection that is null, and the idle state is shown.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistIsExpandable && !Audio323983_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The service is unbound when a bind was either completed or requested, and both flags are
        // cleared so the next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached title and seek-bar views are dropped, so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Public supporting methods
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and asks it to play the current index,
            // or 0 when no playlist exists.
            if (id == com.mivorio.dev698216.app750107.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int playlistIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev698216.app750107.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev698216.app750107.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.mivorio.dev698216.app750107.R.id.prev) {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // they only move the local current index, or warn when no playlist exists.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev698216.app750107.R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.mivorio.dev698216.app750107.R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // that names the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(com.mivorio.dev698216.app750107.R.string.audio_shuffle_is_on));
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(com.mivorio.dev698216.app750107.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev698216.app750107.R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each new mode.
                switch (mode) {
                    case OFF: {
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(com.mivorio.dev698216.app750107.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(com.mivorio.dev698216.app750107.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(com.mivorio.dev698216.app750107.R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as a click with no row position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackPosition) {
        // Each menu item encodes the action as its group id and the track position as its item id,
        // which onContextItemSelected decodes. Group 6 is track info, 1 ringtone, 2 notification,
        // 3 alarm and 4 share.
        if (playlist != null) {
            if (playlist.isValidIndex(trackPosition)) {
                AudioItem item = playlist.getItem(trackPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackPosition, Menu.NONE,
                            com.mivorio.dev698216.app750107.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev698216.app750107.R.string.audio_context_menu_title);
                }
                // The ringtone entry appears only on devices with a phone radio, as reported by
                // isPhoneSupported.
                if (ringtoneEnabled && isPhoneSupported()) {
                    menu.add(1, trackPosition, Menu.NONE,
                            com.mivorio.dev698216.app750107.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, trackPosition, Menu.NONE,
                            com.mivorio.dev698216.app750107.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackPosition, Menu.NONE,
                            com.mivorio.dev698216.app750107.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackPosition, Menu.NONE,
                            com.mivorio.dev698216.app750107.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // An item id of -1 carries no track position, so such items go straight to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {
                // The sound groups first need system write-settings permission on API 23 and
                // later. setRingtoneWithPermission then checks storage permission before
                // setAsSound runs.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
            }
            break;
            // Share builds the same text as nowPlayingText for the chosen item, with the app-name
            // fallback when that text is empty, and warns when the item or the playlist is
            // missing.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            String shareString = nowPlayingText(item);
                            if (shareString.length() == 0) {
                                shareString = getString(com.mivorio.dev698216.app750107.R.string.listening_to,
                                        AppColors.getAppName(this, artworkColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;
            // Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts
            // the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
            }
            break;
            // This group downloads with autoplay. A bound cache service is called directly.
            // Otherwise the download is started as a service intent carrying the same URI and the
            // autoplay intent. Live streams and non-cacheable items are skipped.
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        PendingIntent autoPlayIntent = createAutoPlayIntent(item, id);
                        // Without an autoplay intent the download is not started, and the user is
                        // told.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoPlayIntent);
                        } else {
                            // Autoplay = TRUE
                            Intent intent = new Intent("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;
            // This group queues a download without autoplay, through the bound service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            // Autoplay = FALSE
                            Intent intent = new Intent(
                                    "com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            case 13: {
                // Cancelling a download needs the bound cache service, and without it nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;
            // Groups 14 and 15 both play the track at the item id.
            case 14:
            case 15: {
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause acts only when the service is playing this playlist and the chosen track is
            // the current one.
            case 16: {
                // Pause the track if it is the one playing now
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case 17: {
                // Stop the track if it is the one playing now
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Rewind seeks the service to 0 when the track is the one playing, and resets the
            // stored progress in the cache service. For other tracks it resets only the stored
            // progress, which needs the cache service. The rows are redrawn when anything changed.
            case 18: {
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // The cached file is deleted through the bound service when available, otherwise with
            // a DELETE service intent for the URI.
            case 19: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev698216.app750107.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled above reports true, even when its conditions stopped it from acting.
        return true;
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Private types
    //
    //////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask {
        /**
         * This field must be set before execute, as refreshPlaylistAdapter and cacheConnection do.
         * The background work reads the activity's services and playlist through it.
         */
        Audio323983 activity;

        @Override
        protected Object doInBackground(Object[] arguments) {
            // Runs off the main thread and walks every track, reconciling each cache record with
            // the files on disk and with the player state. It returns whether any record changed,
            // so onPostExecute can redraw the rows.
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean allowDownloadCache = NetworkState.canDownload();
                AudioItem currentItem;
                boolean isPlaying;
                if (activity.audioService != null) {
                    // The current item is known only when the service plays this playlist.
                    // Otherwise isPlaying stays false and no track's status is set from the
                    // player.
                    boolean playingPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                        isPlaying = true;
                    } else {
                        currentItem = AudioItem.empty();
                        isPlaying = false;
                    }
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked before each track, so a newer sync started by
                        // refreshPlaylistAdapter ends this loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean sameTrack = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record flagged as cached whose file is gone loses the flag. A
                                // DOWNLOADED record becomes cached when its file exists and NONE
                                // when it does not.
                                if (cacheItem.cached) {
                                    // Drop the cached flag if the file is no longer usable
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        // Still usable
                                    } else {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Only downloads apply here
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are queued again when downloads are allowed and
                                // the item is cacheable and not live. Otherwise a PLAYING or
                                // STREAMING status left on a track that is not the current one
                                // becomes STOPPED.
                                if (allowDownloadCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else {
                                    // Clear a playing state left over from a track that is no longer playing
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaying || !sameTrack) {
                                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlaying && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState st;
                                    if (activity.audioService.isStreaming()) {
                                        st = CacheItem.CacheState.STREAMING;
                                    } else {
                                        st = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, st);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player: only check the cached files of the playlist's tracks
                    int count = currentPlaylist.size();
                    // With no player bound, only the cached-file checks run, and play statuses are
                    // left as they are.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    // Drop the cached flag if the file is no longer usable
                                    if (activity.isCachedFile(cacheItem.fileName)) {
                                        // Still usable
                                    } else {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // Only downloads apply here
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setDownloaded(fromUri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fromUri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread. A cancelled task never redraws, and an
            // unchanged result skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Private supporting methods
    //
    //////////////////////////////////////////////////////////////////////

    private void startPlaylistExpand() {
        // Starts a rebuild of the playlist from the resource arrays in the manager service. The
        // manager's current playlist is first replaced with an empty one carrying the name, modes
        // and id, and the service receives the resource ids and file name.
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio323983_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Audio323983/playlist_750107_698216_323983";
        builder.loadMode = PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio323983_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio323983_track_files);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio323983_track_titles);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio323983_track_descriptions);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev698216.app750107.R.array.Audio323983_track_types);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio323983_playlist.json");
        // The manager is asked to save once expansion finishes, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Installs the playlist in the list. The adapter is created once and afterwards only has its
     * playlist swapped, and any cache sync is restarted for the new list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, com.mivorio.dev698216.app750107.R.layout.audio_list_row_audio323983));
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

        // The scroll position saved by saveListPosition is restored. It lives in the activity's
        // own preferences file, not the mode file used by getPrefs.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play the auto-play track, or the first track after a reload
        if (playlist != null && audioService != null) {
            // A pending auto-play track starts only when the service is stopped, or paused on
            // another playlist, so a track this playlist is already playing is not interrupted.
            // The request is then dropped either way.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play and no reload pending there is nothing to start. reloadPending
                // is already false here.
                return;
            }
            reloadPending = false;
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE in a named file. The mode value 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev698216.app750107.AudioActivity", 0);
    }

    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text must be a RepeatMode name, or valueOf throws. The fallbacks below
            // apply only when no preferences object is returned.
            mode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }


    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION, as with an empty list,
            // becomes 0. The player state and current index are stored beside it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    private boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist
        // isSameAs the local one. Most controls use this to decide between driving the service and
        // changing only the local list.
        return (audioService != null && playlist != null ?
                playlist.isSameAs(audioService.getPlaylist()) : false);
    }

    private boolean canWriteSettings() {
        // The write-settings permission exists only from API 23 (M). Earlier versions always count
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) :
                true;
    }

    private boolean isPhoneSupported() {
        // A missing telephony manager counts as supported, and only PHONE_TYPE_NONE disables the
        // ringtone features.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress() {
        boolean showProgress = true;
        // With a refresh menu item the spinner is shown by expanding its action view. Before the
        // menu exists the request is remembered, and onCreateOptionsMenu shows it.
        if (refreshMenuItem != null) {
            showProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressVisibleOnAction = showProgress;
    }

    void hideRefreshProgress() {
        // Collapsing the action view and clearing the flag keeps a later onCreateOptionsMenu from
        // showing the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisibleOnAction = false;
    }


    private void updatePlayerUi() {
        // The seek bar is looked up on every call, because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(com.mivorio.dev698216.app750107.R.id.seekbar);
        if (seekBar != null) {
            // Live controls are shown only while the service plays this playlist. Otherwise
            // everything is reset to the idle no-track state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's title replaces the label only when no title view is cached
                    // yet, nothing has been shown, or the no-track text is showing. playTrack
                    // clears the cached view to force this.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(com.mivorio.dev698216.app750107.R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    // A position of -1 means none is known and shows as 0 and "0:00". The same -1
                    // convention applies to the duration shown in the total-time label.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    String durationString = "0:00";
                    if (length != -1) {
                        durationString = TimeFormatter.format(length);
                    }
                    setTotalTimeText(durationString);
                    // While playing, progressUpdater is scheduled one second (1 × 1000 ms) ahead
                    // and keeps rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls pass fromUser
                        // false, so broadcast updates do not loop back into the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(com.mivorio.dev698216.app750107.R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static current-playlist slot, so the slot must
        // be set before the service is started.
        Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio323983.PlaylistManager.action.SAVE", null,
                this, Audio323983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", "Audio323983_playlist.json");
        Audio323983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev698216.app750107.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev698216.app750107.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText mirrors the label. It is saved across recreation and compared with the
        // no-track string to decide whether incoming text may replace it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev698216.app750107.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types have names, and any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.mivorio.dev698216.app750107.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.mivorio.dev698216.app750107.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = com.mivorio.dev698216.app750107.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    void hideTrackTitleBlink() {
        // Stops the blink and leaves the time visible. This happens only when the time view has
        // been found, which setCurrentTimeText does lazily.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes new track info open at the top; onPrepareDialog(2) fills the views from the fields.
     */
    void updateTrackInfoViews() {
        // Only the scroll offset is reset here. The views are filled later from the fields by
        // onPrepareDialog(2).
        trackInfoScrollY = 0;
    }

    private boolean isCachedFile(String cacheFileName) {
        boolean isCached = false;
        if (audioCacheService != null) {
            if (cacheFileName != null && cacheFileName.length() > 0) {
                // The record's file name is turned into a path by the cache service. A missing
                // service or an empty name counts as not cached.
                File cacheFile = new File(audioCacheService.getCachedPath(cacheFileName));
                if (cacheFile.exists()) {
                    isCached = true;
                }
            }
        }
        return isCached;
    }

    /**
     * Return true if the URI is not the last one that failed to give metadata.
     */
    private boolean isNewBadHtml(String uri) {
        // A null URI is never treated as new, so a live stream without a URI skips the HTML fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds the intent that starts playing the given track once it is downloaded.
     */
    private PendingIntent createAutoPlayIntent(AudioItem item, int trackIndex) {
        // Builds the PLAY intent that runs after a download completes, carrying the track index,
        // player type 0, playlist id, manager prefix, a non-empty title, and a nested intent that
        // reloads the saved playlist.
        int requestCode = RequestCodes.next();
        Playlist currentPlaylist = playlist;
        String title = item.title;
        Intent intent = new Intent("com.mivorio.dev698216.app750107.audio.action.PLAY",
                null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYER_TYPE", 0);
        if (currentPlaylist != null) {
            intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX",
                Audio323983_PlaylistManager.getPrefsName());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev698216.app750107.extra.TITLE", title);
        }
        // Two RequestCodes.next() values are used. PendingIntents that differ only in extras count
        // as the same intent, so separate request codes keep the load and play intents apart.
        Intent loadIntent = Audio323983_PlaylistManager.createLoadIntent(this,
                "Audio323983_playlist.json");
        intent.putExtra("com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(this, requestCode, intent, 0);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves even when the service is absent, so the rows still
            // highlight the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter or a service nothing is played.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698216.app750107.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlayerUi replace the label with the
            // service's now-playing text.
            trackTitleView = null;
            // When the service is not bound yet, the play intent is also used to bind. The UI then
            // updates from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void resetPlaybackProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev698216.app750107.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        // The request is remembered so onActivityResult can resume it after the user returns from
        // the system settings screen.
        pendingRequestCode = requestCode;
        pendingRequestValue = index;
        showPermissionDialog(getString(com.mivorio.dev698216.app750107.R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings page for this package. Its
                                // result comes back to onActivityResult with
                                // SETTINGS_WRITE_REQUEST_CODE.
                                Intent permissionIntent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                permissionIntent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev698216.app750107"));
                                startActivityForResult(permissionIntent, SETTINGS_WRITE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Hand the given playlist to the service. If the service is playing an
     * equal playlist, keep its current track selected in the new one.
     */
    private void applyPlaylistToService(Playlist playlistToCopy) {
        // Nothing happens without both a service and a playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null &&
                playlistToCopy != null) {
            Playlist copiedPlaylist = audioService.getPlaylist();
            if (copiedPlaylist != null) {
                Playlist.checkConsistency();
                // The service copy is compared with the field playlist, which the callers here
                // have just set to the argument. When they are equal no re-indexing is needed.
                if (!copiedPlaylist.isEqualTo(playlist)) {
                    // A service playing a different playlist keeps it, and the new list is not
                    // handed over.
                    if (!copiedPlaylist.isSameAs(playlistToCopy)) {
                        return;
                    }
                    // The service index is trusted only when it is valid and points at the
                    // service's current item. Otherwise that item is searched for in the new list,
                    // first by item and then by URI, with -1 if not found.
                    int playServiceIndex = copiedPlaylist.getCurrentIndex();
                    if (playServiceIndex == -1
                            || !AudioItem.isSame(copiedPlaylist.getItem(playServiceIndex), audioService.getCurrentItem())) {
                        // Find the service's current track in the new list
                        AudioItem copiedItem = audioService.getCurrentItem();
                        if (copiedItem != null) {
                            playServiceIndex = playlistToCopy.indexOf(copiedItem);
                            if (playServiceIndex == -1) {
                                playServiceIndex = playlistToCopy.indexOfUri(copiedItem.uri);
                            }
                        } else {
                            playServiceIndex = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new list's own current
                    // index in place.
                    if (playlistToCopy.isValidIndex(playServiceIndex)) {
                        playlistToCopy.setCurrentIndex(playServiceIndex);
                    }
                }
                // The player state is copied so saveListPosition stores the service's real state
                // with the list.
                playlistToCopy.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistToCopy);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created once and reused, and each call replaces its text and shows it
            // again.
            if (toastView == null) {
                toastView = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastView != null) {
                toastView.setText(message);
                toastView.show();
            }
        }
    }

    /**
     * Ask SetRingtoneService to set the track at the given index as the
     * given RingtoneManager sound type.
     */
    private void setAsSound(int index, int type) {
        // Setting a sound needs mounted external storage. Otherwise the user is told which sound
        // type failed.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index gives a null item and the could-not-get-item toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item == null) {
                    Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    // Live streams cannot become sounds, and a ringtone is refused on devices
                    // without a phone radio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev698216.app750107.R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneSupported() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev698216.app750107.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, com.mivorio.dev698216.app750107.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
                Toast.makeText(this,
                        getString(com.mivorio.dev698216.app750107.R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    //////////////////////////////////////////////////////////////////////
    //
    // Data members
    //
    //////////////////////////////////////////////////////////////////////

    int artworkColor = -1;
    private int toolbarSwatchColor;

    /**
     * These fields hold the pending sound request. The code is the sound type 1 to 3 and the value
     * is the track index. -1 in both means nothing is pending, and both must be set for
     * onActivityResult to replay.
     */
    private int pendingRequestCode = -1;            // role = store info for request
    private int pendingRequestValue = -1;           // role = store info for request

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * This is the activity's own playlist. After a service connection it may be the very object
     * the service holds.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onServiceConnected, and cleared only in onDestroy.
     */
    private AudioService audioService;

    // Local broadcasts from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;               // have we bound to the media service?
    /**
     * Set when a bind has been requested but not yet connected, and cleared in onStop.
     */
    private boolean serviceStartRequested = false;

    private boolean retainingConfig;

    private PlayerType streamMode = PlayerType.STREAM;
    private int autoPlayTrack = -1;                 // track to play, from the launching intent
    /**
     * When true, the first track is played once both a playlist and a service exist, and the flag
     * is then cleared.
     */
    private boolean reloadPending;

    private Toast toastView = null;

    // Styles
    private int accentColor = -536870913;  // play button color
    private int controlTintColor = -536870913;

    /**
     * Flips on each blink tick between showing and hiding the current-time text.
     */
    private boolean blinkOn = false;          // toggle var for blinking the current time

    private MenuItem refreshMenuItem;
    /**
     * Records a spinner requested before the menu existed. It is saved across recreation.
     */
    private boolean progressVisibleOnAction;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;

    private AudioCacheService audioCacheService;            // access to the caching service will be here
    /**
     * Holds the return value of bindService, and onStop unbinds only when it is true.
     */
    private boolean cacheBound;             // binding to the caching service state
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheConnectionTask cacheConnectionTask;

    /**
     * At most one sync runs at a time, because every start cancels the previous task first.
     */
    private CacheSyncTask cacheSyncTask;    // sync the cache with the current playlist

    /**
     * True while dialog 2 should be filled and restored. The dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private boolean playlistIsExpandable;
    AudioItem pendingTrackInfoItem;         // for dialog #3, pass via save/restore instance state
    int trackInfoScrollY;                   // for the metadata dialog
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a metadata fetch runs. Both the progress dialog cancel and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;             // running track info task for dialog #3
    /**
     * volatile makes a write from any thread visible to later reads. isNewBadHtml compares URIs
     * against it.
     */
    volatile String lastBadHtml;
    /**
     * Static default for the ringtone, notification, alarm, share and share-action flags below.
     */
    private static boolean defaultEnabled = true;       // default enabled state for ringtone, notification, alarm, share

    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;
    private String statusText;

    /**
     * Request code for the system write-settings screen. It differs from the permission codes 1 to
     * 3 that onRequestPermissionsResult handles.
     */
    private static final int SETTINGS_WRITE_REQUEST_CODE = 50;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll.
     */
    private View trackInfoView;


    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is taken from the reference held by the binder. The UI is
            // refreshed at once, and a paused playlist resumes blinking.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // Update the service's copied playlist if necessary
                Playlist copiedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the local list without
                // starting to play.
                if (copiedPlaylist == null || copiedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // If the service already plays this list, the activity adopts the service's
                    // object as its own. Later index and shuffle changes then act on the same list
                    // the service uses, and the adapter is pointed at it.
                    if (playlist.isSameAs(copiedPlaylist)) {
                        playlist = copiedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(copiedPlaylist);
                        }
                    }
                }
                // A pending auto-play track has priority over a pending reload, and both flags are
                // cleared once either one plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else {
                    if (reloadPending) {
                        playTrack(0);
                        reloadPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the cache service is pointed at its data files and asked to load
            // them. A fresh sync then reconciles this playlist with the cache records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio323983_cache.dat");

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio323983.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnectionTask = null;
        }
    };


    // Blinks the current time while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the visibility of the current-time text. The BlinkTimer decides
            // the timing and is started on pause and stopped by hideTrackTitleBlink.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run on that
     * thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and time from the service position and reschedules itself every
            // second while playing. The chain ends once playback stops, or when onStop has nulled
            // the seek bar.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };
}
