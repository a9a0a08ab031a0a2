package com.mivorio.dev698216.app750107;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks, so a screen keeps whichever one is running in one field
 * and can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
