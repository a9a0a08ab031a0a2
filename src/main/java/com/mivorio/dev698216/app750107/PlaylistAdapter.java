/*
 * Binds a Playlist to a RecyclerView and builds each row's context menu. Click and menu listeners
 * are attached once per holder in onCreateViewHolder and read the holder's adapter position when
 * they fire, so recycled rows report the row they show now. Binding and the menu both read the
 * playlist's current index and playerState, plus the cache map for the shared cache file. A null
 * playlist shows no rows; setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each: title, a play/pause/stop marker on the current
 * row and a mark on cached tracks. A long press opens the row's context menu: the screen adds its
 * entries, then the adapter adds the cache and playback groups 11 to 19, with the row position
 * as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	public interface OnTrackClickListener
	{
		void onTrackClick (int position);
	}

	public interface TrackContextMenuListener
	{
		void onCreateTrackContextMenu (ContextMenu menu, int position);
	}

	// The cache index file every screen selects
	private static final	String	CACHE_FILE	= "audio_cache.dat";

	private final	LayoutInflater				inflater;
	private final	OnTrackClickListener		clickListener;
	private final	TrackContextMenuListener	menuListener;
	private final	int							rowLayoutResId;
	/**
	 * May be null; getItemCount then returns 0, so RecyclerView never asks onBindViewHolder, which
	 * uses the playlist unchecked, to bind a row.
	 */
	private			Playlist					playlist;

	private static class RowHolder extends RecyclerView.ViewHolder
	{
		final	TextView	title;
		final	ImageView	state;
		final	ImageView	cached;

		RowHolder (View itemView)
		{
			super (itemView);
			title = (TextView) itemView.findViewById (R.id.row_title);
			state = (ImageView) itemView.findViewById (R.id.row_state);
			cached = (ImageView) itemView.findViewById (R.id.row_cached);
		}
	}

	public PlaylistAdapter (Context context, OnTrackClickListener clickListener, TrackContextMenuListener menuListener,
		Playlist playlist, int rowLayoutResId)
	{
		this.inflater = LayoutInflater.from (context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist (Playlist playlist)
	{
		this.playlist = playlist;
		// The whole list changes, so row count, current marker and cache marks are all redrawn.
		notifyDataSetChanged ();
	}

	/**
	 * The track at position, or null without a playlist or for an invalid position.
	 */
	public AudioItem getItem (int position)
	{
		return playlist != null ? playlist.getItem (position) : null;
	}

	@Override
	public int getItemCount ()
	{
		return playlist == null ? 0 : playlist.size ();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder (inflater.inflate (rowLayoutResId, parent, false));

		holder.itemView.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				// The position is read at click time, not at bind time; during a layout change
				// RecyclerView can report NO_POSITION (-1), and it is passed on as is.
				clickListener.onTrackClick (holder.getAdapterPosition ());
			}
		});

		holder.itemView.setOnCreateContextMenuListener (new View.OnCreateContextMenuListener ()
		{
			@Override
			public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = holder.getAdapterPosition ();
				AudioItem item = getItem (position);
				// An invalid position such as NO_POSITION gives a null item, so the menu stays
				// empty and the screen's listener is not called.
				if (item == null) return;

				// The screen's entries come first, so they appear above groups 11 to 19.
				menuListener.onCreateTrackContextMenu (menu, position);
				addTrackActions (menu, position, item);
			}
		});

		return holder;
	}

	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder viewHolder, int position)
	{
		RowHolder holder = (RowHolder) viewHolder;
		AudioItem item = playlist.getItem (position);
		boolean current = playlist.isCurrentIndex (position);

		holder.itemView.setActivated (current);

		// A missing or empty title shows the track's uri instead.
		holder.title.setText (item.title == null || item.title.isEmpty () ? item.uri : item.title);

		if (current)
		{
			// The marker follows playerState on the playlist, so a state change shows only after
			// the row is bound again; any state other than Paused or Stopped shows the play arrow.
			AudioService.PlaybackState state = playlist.playerState;
			if (state == AudioService.PlaybackState.Paused)
			{
				holder.state.setImageResource (R.drawable.ic_pause_black_24dp);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				holder.state.setImageResource (R.drawable.ic_stop_black_24dp);
			}
			else
			{
				holder.state.setImageResource (R.drawable.ic_play_arrow_black_24dp);
			}
			holder.state.setVisibility (View.VISIBLE);
		}
		else
		{
			holder.state.setVisibility (View.GONE);
		}

		// The cache map is looked up on every bind; without a map no row gets the cached mark.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap (CACHE_FILE);
		boolean cached = cacheMap != null && cacheMap.isCached (item.uri);
		holder.cached.setVisibility (cached ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds groups 11 to 19 under the conditions the screens' onContextItemSelected handlers check.
	 */
	private void addTrackActions (ContextMenu menu, int position, AudioItem item)
	{
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap (CACHE_FILE);
		boolean cached = cacheMap != null && cacheMap.isCached (item.uri);
		// Without a map the state counts as NONE, so the track is neither cached nor downloading.
		CacheItem.CacheState cacheState = cacheMap != null ? cacheMap.getState (item.uri) : CacheItem.CacheState.NONE;
		boolean downloading = cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;

		AudioService.PlaybackState state = playlist.playerState;
		boolean current = playlist.isCurrentIndex (position);
		// True only for the current row while it plays or is paused, not when stopped.
		boolean active = current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused);

		// A cacheable, non-live track with no copy and no queued or running download gets 11 and
		// 12; for example, a cached current track that is playing gets 15, 16, 17, 18 and 19 but
		// not 11 to 13.
		if (item.isCacheable () && !item.type.isLiveStream () && !cached && !downloading)
		{
			menu.add (11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add (12, position, 0, R.string.audio_context_menu_download);
		}

		if (downloading)
		{
			menu.add (13, position, 0, R.string.audio_context_menu_cancel_download);
		}

		// 14 plays the track, 15 plays its downloaded copy
		menu.add (cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);

		if (current && state == AudioService.PlaybackState.Playing)
		{
			menu.add (16, position, 0, R.string.audio_context_menu_pause);
		}

		if (active)
		{
			menu.add (17, position, 0, R.string.audio_context_menu_stop);
		}

		// Restart is offered for the active track or any downloaded copy, even when it is not
		// current.
		if (active || cached)
		{
			menu.add (18, position, 0, R.string.audio_context_menu_restart);
		}

		if (cached)
		{
			menu.add (19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}
}
