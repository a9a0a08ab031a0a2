package com.mivorio.dev698216.app750107;

import android.content.Context;

/**
 * Player preferences of the screens. No screen stores one, so the player type is always STREAM.
 */
final class PodcastPreferences
{
	static PlayerType getPlayerType (Context context)
	{
		return PlayerType.STREAM;
	}
}
