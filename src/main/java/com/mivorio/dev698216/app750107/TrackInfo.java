package com.mivorio.dev698216.app750107;

/**
 * The artist, album and year tags of an audio file. A missing tag is "".
 */
final class TrackInfo
{
	String artist;
	String album;
	String year;
}
