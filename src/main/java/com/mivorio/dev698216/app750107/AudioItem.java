package com.mivorio.dev698216.app750107;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is either a file name inside the playlist's asset folder or
 * an http(s) URL, and is also the track's cache key. Parcelable, so screens can put it in
 * intents and saved state.
 */
public class AudioItem implements Parcelable
{
	private static final AudioItem EMPTY = new AudioItem (null, "", "", TrackType.FILE);
	
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	// Never null: screens call type.isLiveStream () without a check
	public TrackType type;
	
	public AudioItem (String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = (type != null ? type : TrackType.FILE);
	}
	
	private AudioItem (Parcel in)
	{
		uri = in.readString ();
		title = in.readString ();
		description = in.readString ();
		artist = in.readString ();
		album = in.readString ();
		year = in.readString ();
		type = TrackType.fromName (in.readString ());
	}
	
	// A shared placeholder that matches no track
	public static AudioItem empty ()
	{
		return EMPTY;
	}
	
	// Null-safe form of matches
	public static boolean isSame (AudioItem a, AudioItem b)
	{
		return a != null && a.matches (b);
	}
	
	// A relative name inside the APK assets: no scheme, not an absolute path
	public boolean isAsset ()
	{
		return uri != null && uri.length () > 0 && !uri.startsWith ("/")
			&& !uri.matches ("[A-Za-z][A-Za-z0-9+.-]*:.*");
	}
	
	// An http(s) URL, which the share text appends
	public boolean isRemote ()
	{
		return uri != null
			&& (uri.regionMatches (true, 0, "http://", 0, 7) || uri.regionMatches (true, 0, "https://", 0, 8));
	}
	
	// A remote file (not a live stream) that can be downloaded into the cache
	public boolean isCacheable ()
	{
		return isRemote () && !type.isLiveStream ();
	}
	
	// Same track: same non-null uri and same type
	public boolean matches (AudioItem other)
	{
		return other != null && uri != null && uri.equals (other.uri) && type == other.type;
	}
	
	@Override
	public int describeContents ()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		out.writeString (uri);
		out.writeString (title);
		out.writeString (description);
		out.writeString (artist);
		out.writeString (album);
		out.writeString (year);
		out.writeString (type.name ());
	}
	
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem> ()
	{
		@Override
		public AudioItem createFromParcel (Parcel in)
		{
			return new AudioItem (in);
		}
		
		@Override
		public AudioItem[] newArray (int size)
		{
			return new AudioItem[size];
		}
	};
}
