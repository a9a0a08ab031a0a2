package com.mivorio.dev698216.app750107;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens start it with the action strings below
 * and bind it; it reports its state through local broadcasts. Everything but the two static notices
 * runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }
	
	// Actions that can be fired to control the service
	private static final	String	ACTION_PLAY							= "com.mivorio.dev698216.app750107.audio.action.PLAY";
	private static final	String	ACTION_PAUSE						= "com.mivorio.dev698216.app750107.audio.action.PAUSE";
	private static final	String	ACTION_STOP							= "com.mivorio.dev698216.app750107.audio.action.STOP";
	private static final	String	ACTION_PREVIOUS						= "com.mivorio.dev698216.app750107.audio.action.PREVIOUS";
	private static final	String	ACTION_NEXT							= "com.mivorio.dev698216.app750107.audio.action.NEXT";
	
	// Actions this service broadcasts when its state changes
	private static final	String	BROADCAST_STATE_CHANGED				= "com.mivorio.dev698216.app750107.broadcast.STATE_CHANGED";
	private static final	String	BROADCAST_POSITION_CHANGED			= "com.mivorio.dev698216.app750107.broadcast.POSITION_CHANGED";
	private static final	String	BROADCAST_NOW_PLAYING_TEXT_CHANGED	= "com.mivorio.dev698216.app750107.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final	String	BROADCAST_TRACK_CHANGED				= "com.mivorio.dev698216.app750107.broadcast.TRACK_CHANGED";
	private static final	String	BROADCAST_ERROR						= "com.mivorio.dev698216.app750107.broadcast.ERROR";
	
	// Extras used in intents sent to and broadcast by the service
	private static final	String	EXTRA_TRACK_INDEX					= "com.mivorio.dev698216.app750107.extra.TRACK_INDEX";
	private static final	String	EXTRA_PLAYER_TYPE					= "com.mivorio.dev698216.app750107.extra.PLAYER_TYPE";
	private static final	String	EXTRA_PLAYLIST_ID					= "com.mivorio.dev698216.app750107.extra.PLAYLIST_ID";
	private static final	String	EXTRA_PLAYLIST_MANAGER_PREFIX		= "com.mivorio.dev698216.app750107.extra.PLAYLIST_MANAGER_PREFIX";
	private static final	String	EXTRA_TITLE							= "com.mivorio.dev698216.app750107.extra.TITLE";
	private static final	String	EXTRA_PLAYLIST_LOAD_INTENT			= "com.mivorio.dev698216.app750107.extra.PLAYLIST_LOAD_INTENT";
	private static final	String	EXTRA_STATE							= "com.mivorio.dev698216.app750107.extra.STATE";
	private static final	String	EXTRA_SEEK_POSITION					= "com.mivorio.dev698216.app750107.extra.SEEK_POSITION";
	private static final	String	EXTRA_NOW_PLAYING_TEXT				= "com.mivorio.dev698216.app750107.extra.NOW_PLAYING_TEXT";
	private static final	String	EXTRA_ERROR_MESSAGE					= "com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE";
	
	private static final	String	CACHE_FILE							= "audio_cache.dat";
	private static final	String	CHANNEL_ID							= "audio_player";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so the playlist managers' worker threads can reach
	 * the running service.
	 */
	private static volatile	AudioService	instance;
	private final			Handler			handler = new Handler (Looper.getMainLooper ());
	
	/**
	 * Track index a PLAY without TRACK_INDEX plays; the screens reset it on every hand-over.
	 */
	public int startIndex;
	
	private LocalBroadcastManager	broadcastManager;
	private NotificationManager		notificationManager;
	private AudioManager			audioManager;
	private WifiManager.WifiLock	wifiLock;
	private MediaPlayer				player;
	private boolean					streaming;
	private PlaybackState			state = PlaybackState.Stopped;
	private Playlist				playlist;
	private AudioItem				currentItem;
	private Playlist.RepeatMode		keptRepeatMode;
	private boolean					autoStart;
	private int						playerType;
	
	// A cache auto-play for a playlist the service does not hold waits here for its manager's load
	private String					pendingPlaylistId;
	private int						pendingTrackIndex;
	private String					pendingTitle;
	private BroadcastReceiver		pendingReceiver;
	
	private final BroadcastReceiver noisyReceiver = new BroadcastReceiver ()
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			pause ();
		}
	};
	
	@Override
	public void onCreate ()
	{
		NetworkState.init (this);
		super.onCreate ();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance (this);
		notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
		audioManager = (AudioManager) getSystemService (AUDIO_SERVICE);
		wifiLock = ((WifiManager) getApplicationContext ().getSystemService (WIFI_SERVICE)).createWifiLock (WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AudioService");
		wifiLock.setReferenceCounted (false);
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel (CHANNEL_ID, getString (R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel (channel);
		}
		registerReceiver (noisyReceiver, new IntentFilter (AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}
	
	@Override
	public void onDestroy ()
	{
		cancelPendingLoad ();
		releasePlayer ();
		audioManager.abandonAudioFocus (this);
		unregisterReceiver (noisyReceiver);
		instance = null;
		super.onDestroy ();
	}
	
	/**
	 * Binding only hands out the binder; the START action (or the PLAY action playTrack binds with)
	 * is not acted on.
	 */
	@Override
	public IBinder onBind (Intent intent)
	{
		playerType = intent.getIntExtra (EXTRA_PLAYER_TYPE, 0);
		return new ServiceBinder<AudioService> (this);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction () : null;
		if (ACTION_PLAY.equals (action))
		{
			playerType = intent.getIntExtra (EXTRA_PLAYER_TYPE, 0);
			// no index, or -1 (the playlists' "no current track"), resumes a paused track, else plays startIndex
			int index = intent.getIntExtra (EXTRA_TRACK_INDEX, -1);
			if (index == -1)
			{
				index = state == PlaybackState.Paused ? playlist.getCurrentIndex () : startIndex;
			}
			String playlistId = intent.getStringExtra (EXTRA_PLAYLIST_ID);
			if (playlistId != null && (playlist == null || !playlistId.equals (playlist.id)))
			{
				loadPlaylist (playlistId, index, intent);
			}
			else
			{
				play (index);
			}
		}
		else if (ACTION_PAUSE.equals (action))
		{
			pause ();
		}
		else if (ACTION_STOP.equals (action))
		{
			stop ();
			stopSelf ();
		}
		else if (ACTION_PREVIOUS.equals (action) && playlist != null)
		{
			playlist.previous ();
			moved ();
		}
		else if (ACTION_NEXT.equals (action) && playlist != null)
		{
			playlist.next (Playlist.AdvanceReason.MANUAL);
			moved ();
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Called by the playlist managers on their worker threads after a load. Only a load the
	 * service waits for (a cache auto-play of another playlist) is adopted and played.
	 */
	public static void onPlaylistLoaded (final Playlist loaded)
	{
		final AudioService service = instance;
		if (service != null)
		{
			service.handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					if (loaded != null && service.pendingPlaylistId != null && service.pendingPlaylistId.equals (loaded.id))
					{
						int index = service.pendingTrackIndex;
						service.cancelPendingLoad ();
						service.setPlaylist (loaded);
						service.play (index);
					}
				}
			});
		}
	}
	
	/**
	 * The managers pass the list before expansion; the expanded one reaches the service through the
	 * screens' setPlaylist, so there is nothing to do.
	 */
	public static void onPlaylistExpanded (Playlist expanded)
	{
	}
	
	public Playlist getPlaylist ()
	{
		return playlist;
	}
	
	/**
	 * The current track keeps playing: the screens set the new list's current index to it first.
	 * A null list keeps the current one.
	 */
	public void setPlaylist (Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			playlist = newPlaylist;
			if (keptRepeatMode != null)
			{
				playlist.repeatMode = keptRepeatMode;
				keptRepeatMode = null;
			}
			if (autoStart && state == PlaybackState.Stopped)
			{
				autoStart = false;
				int index = playlist.getCurrentIndex ();
				play (index != -1 ? index : startIndex);
			}
		}
	}
	
	public void setAutoStart (boolean autoStart)
	{
		this.autoStart = autoStart;
	}
	
	public PlaybackState getState ()
	{
		return state;
	}
	
	public boolean isPlaying ()
	{
		return state == PlaybackState.Playing;
	}
	
	public boolean isPaused ()
	{
		return state == PlaybackState.Paused;
	}
	
	public boolean isStopped ()
	{
		return state == PlaybackState.Stopped;
	}
	
	/**
	 * Duration, position and now-playing text are valid only while a track is prepared.
	 */
	public boolean hasTrack ()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}
	
	public boolean isStreaming ()
	{
		return player != null && streaming;
	}
	
	/**
	 * Milliseconds; -1 for a live stream or when no track is prepared.
	 */
	public int getDuration ()
	{
		return hasTrack () && !currentItem.type.isLiveStream () ? player.getDuration () : -1;
	}
	
	public int getPosition ()
	{
		return hasTrack () ? player.getCurrentPosition () : -1;
	}
	
	public void seekTo (int ms)
	{
		if (hasTrack ())
		{
			player.seekTo (ms);
		}
	}
	
	/**
	 * The item's title, else its uri; the TITLE extra while a playlist load is pending; "" with no
	 * track.
	 */
	public String getNowPlayingText ()
	{
		if (pendingPlaylistId != null)
		{
			return pendingTitle;
		}
		if (currentItem == null)
		{
			return "";
		}
		return !TextUtils.isEmpty (currentItem.title) ? currentItem.title : currentItem.uri;
	}
	
	public AudioItem getCurrentItem ()
	{
		return currentItem;
	}
	
	public Playlist.RepeatMode getRepeatMode ()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Without a playlist the mode is kept for the next one.
	 */
	public void setRepeatMode (Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		else
		{
			keptRepeatMode = repeatMode;
		}
	}
	
	public Playlist.ShuffleMode getShuffleMode ()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
	
	public String getPlayAction ()
	{
		return ACTION_PLAY;
	}
	
	public String getPauseAction ()
	{
		return ACTION_PAUSE;
	}
	
	public String getStopAction ()
	{
		return ACTION_STOP;
	}
	
	public String getPreviousAction ()
	{
		return ACTION_PREVIOUS;
	}
	
	public String getNextAction ()
	{
		return ACTION_NEXT;
	}
	
	/**
	 * A paused current track resumes; any other index is prepared from the start (or from its
	 * resume point) and plays when ready.
	 */
	private void play (int index)
	{
		if (pendingPlaylistId != null)
		{
			stop ();
		}
		if (playlist == null || !playlist.isValidIndex (index))
		{
			broadcastError (getString (R.string.error_no_playlist));
		}
		else if (state == PlaybackState.Paused && index == playlist.getCurrentIndex ())
		{
			start ();
		}
		else
		{
			playlist.setCurrentIndex (index);
			prepare ();
		}
	}
	
	/**
	 * After previous or next the new current item plays, unless the service was stopped.
	 */
	private void moved ()
	{
		if (state != PlaybackState.Stopped)
		{
			prepare ();
		}
	}
	
	/**
	 * Source: the asset, else the cached copy, else the uri itself (streaming, under a Wi-Fi lock).
	 */
	private void prepare ()
	{
		releasePlayer ();
		AudioItem item = playlist.getCurrentItem ();
		setCurrentItem (item);
		setState (PlaybackState.Preparing);
		player = new MediaPlayer ();
		player.setAudioAttributes (new AudioAttributes.Builder ().setUsage (AudioAttributes.USAGE_MEDIA).setContentType (AudioAttributes.CONTENT_TYPE_MUSIC).build ());
		player.setWakeMode (this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener (this);
		player.setOnCompletionListener (this);
		player.setOnErrorListener (this);
		player.setOnSeekCompleteListener (this);
		streaming = false;
		try
		{
			String cachedPath = getCachedPath (item.uri);
			if (item.isAsset ())
			{
				String folder = playlist.folder;
				AssetFileDescriptor afd = getAssets ().openFd (folder.isEmpty () ? item.uri : folder + "/" + item.uri);
				player.setDataSource (afd.getFileDescriptor (), afd.getStartOffset (), afd.getLength ());
				afd.close ();
			}
			else if (cachedPath != null)
			{
				player.setDataSource (cachedPath);
			}
			else
			{
				streaming = true;
				wifiLock.acquire ();
				player.setDataSource (item.uri);
			}
			player.prepareAsync ();
		}
		catch (IOException | IllegalArgumentException e)
		{
			fail ();
		}
	}
	
	/**
	 * A non-live track with a stored resume point starts there.
	 */
	@Override
	public void onPrepared (MediaPlayer mp)
	{
		int start = 0;
		AudioCacheMap map = AudioCacheService.getCacheMap (CACHE_FILE);
		if (map != null && !currentItem.type.isLiveStream ())
		{
			start = (int) ((long) mp.getDuration () * map.getItem (currentItem.uri).progress / 100);
		}
		if (start > 0)
		{
			mp.seekTo (start);
		}
		start ();
		broadcastPosition (start);
	}
	
	/**
	 * ONE_TRACK replays the item; otherwise the list moves on, and stops at its end when
	 * repeat is OFF.
	 */
	@Override
	public void onCompletion (MediaPlayer mp)
	{
		saveProgress (0);
		if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.next (Playlist.AdvanceReason.MANUAL))
		{
			prepare ();
		}
		else
		{
			stop ();
		}
	}
	
	@Override
	public boolean onError (MediaPlayer mp, int what, int extra)
	{
		fail ();
		return true;
	}
	
	@Override
	public void onSeekComplete (MediaPlayer mp)
	{
		broadcastPosition (mp.getCurrentPosition ());
	}
	
	/**
	 * Any loss of audio focus pauses.
	 */
	@Override
	public void onAudioFocusChange (int focusChange)
	{
		if (focusChange < 0)
		{
			pause ();
		}
	}
	
	private void start ()
	{
		audioManager.requestAudioFocus (this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player.start ();
		setState (PlaybackState.Playing);
	}
	
	private void pause ()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause ();
			saveProgress (percentPlayed ());
			setState (PlaybackState.Paused);
		}
	}
	
	private void stop ()
	{
		cancelPendingLoad ();
		if (hasTrack ())
		{
			saveProgress (percentPlayed ());
		}
		releasePlayer ();
		audioManager.abandonAudioFocus (this);
		setState (PlaybackState.Stopped);
		setCurrentItem (null);
	}
	
	/**
	 * The message comes after the Stopped state, so it stays as the screens' title.
	 */
	private void fail ()
	{
		stop ();
		broadcastError (getString (R.string.error_media_not_valid));
	}
	
	private void releasePlayer ()
	{
		if (player != null)
		{
			player.release ();
			player = null;
		}
		wifiLock.release ();
	}
	
	/**
	 * The path of a cached copy whose file exists, else null.
	 */
	private static String getCachedPath (String uri)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap (CACHE_FILE);
		if (map != null && map.isCached (uri))
		{
			String path = map.getCachedPath (uri);
			if (new File (path).exists ())
			{
				return path;
			}
		}
		return null;
	}
	
	private int percentPlayed ()
	{
		int duration = player.getDuration ();
		return duration > 0 ? (int) (player.getCurrentPosition () * 100L / duration) : 0;
	}
	
	/**
	 * The resume point (percent played) is kept in the cache map, keyed by uri, for non-live items.
	 */
	private void saveProgress (int percent)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap (CACHE_FILE);
		if (map != null && !currentItem.type.isLiveStream ())
		{
			map.updateProgress (currentItem.uri, percent);
		}
	}
	
	/**
	 * A cache auto-play of a playlist the service does not hold: show the title, start that
	 * playlist's manager loading it and wait for onPlaylistLoaded, or for its NOT_LOADED or ERROR.
	 */
	private void loadPlaylist (String playlistId, int index, Intent intent)
	{
		stop ();
		String title = intent.getStringExtra (EXTRA_TITLE);
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = title != null ? title : "";
		broadcastNowPlayingText ();
		setState (PlaybackState.Preparing);
		String prefix = intent.getStringExtra (EXTRA_PLAYLIST_MANAGER_PREFIX);
		IntentFilter filter = new IntentFilter (prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction (prefix + "broadcast.ERROR");
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		pendingReceiver = new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				loadFailed ();
			}
		};
		broadcastManager.registerReceiver (pendingReceiver, filter);
		try
		{
			((PendingIntent) intent.getParcelableExtra (EXTRA_PLAYLIST_LOAD_INTENT)).send ();
		}
		catch (PendingIntent.CanceledException e)
		{
			loadFailed ();
		}
	}
	
	private void loadFailed ()
	{
		stop ();
		broadcastError (getString (R.string.error_no_playlist));
	}
	
	private void cancelPendingLoad ()
	{
		if (pendingReceiver != null)
		{
			broadcastManager.unregisterReceiver (pendingReceiver);
			pendingReceiver = null;
		}
		pendingPlaylistId = null;
	}
	
	private void setCurrentItem (AudioItem item)
	{
		currentItem = item;
		broadcast (new Intent (BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText ();
	}
	
	/**
	 * The notification is in the foreground while preparing or playing, stays after a pause, and
	 * goes on stop.
	 */
	private void setState (PlaybackState newState)
	{
		state = newState;
		// the screens and the service share one playlist, so one player state
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		if (state == PlaybackState.Stopped)
		{
			stopForeground (true);
		}
		else if (state == PlaybackState.Paused)
		{
			stopForeground (false);
			notificationManager.notify (R.id.audio_player_notification, buildNotification ());
		}
		else
		{
			startForeground (R.id.audio_player_notification, buildNotification ());
		}
		Intent intent = new Intent (BROADCAST_STATE_CHANGED);
		intent.putExtra (EXTRA_STATE, state.name ());
		intent.putExtra (EXTRA_PLAYER_TYPE, playerType);
		broadcast (intent);
	}
	
	/**
	 * Tapping it opens the screen whose class name is the playlist's id.
	 */
	private Notification buildNotification ()
	{
		Intent activityIntent = new Intent ();
		activityIntent.setClassName (this, pendingPlaylistId != null ? pendingPlaylistId : playlist.id);
		activityIntent.putExtra ("fromNotification", true);
		PendingIntent contentIntent = PendingIntent.getActivity (this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		boolean playing = state != PlaybackState.Paused;
		return new NotificationCompat.Builder (this, CHANNEL_ID)
				.setSmallIcon (R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle (getString (R.string.app_name))
				.setContentText (getNowPlayingText ())
				.setContentIntent (contentIntent)
				.setOnlyAlertOnce (true)
				.setShowWhen (false)
				.addAction (R.drawable.ic_skip_previous_black_24dp, getString (R.string.previous), actionIntent (ACTION_PREVIOUS))
				.addAction (playing ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp,
						getString (playing ? R.string.audio_context_menu_pause : R.string.audio_context_menu_play),
						actionIntent (playing ? ACTION_PAUSE : ACTION_PLAY))
				.addAction (R.drawable.ic_skip_next_black_24dp, getString (R.string.next), actionIntent (ACTION_NEXT))
				.addAction (R.drawable.ic_stop_black_24dp, getString (R.string.menu_stop), actionIntent (ACTION_STOP))
				.build ();
	}
	
	private PendingIntent actionIntent (String action)
	{
		return PendingIntent.getService (this, 0, new Intent (action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
	}
	
	private void broadcastNowPlayingText ()
	{
		Intent intent = new Intent (BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra (EXTRA_NOW_PLAYING_TEXT, getNowPlayingText ());
		broadcast (intent);
	}
	
	private void broadcastPosition (int position)
	{
		Intent intent = new Intent (BROADCAST_POSITION_CHANGED);
		intent.putExtra (EXTRA_SEEK_POSITION, position);
		broadcast (intent);
	}
	
	private void broadcastError (String message)
	{
		Intent intent = new Intent (BROADCAST_ERROR);
		intent.putExtra (EXTRA_ERROR_MESSAGE, message);
		broadcast (intent);
	}
	
	private void broadcast (Intent intent)
	{
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast (intent);
	}
}
