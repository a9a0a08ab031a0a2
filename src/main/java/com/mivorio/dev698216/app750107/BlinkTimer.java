package com.mivorio.dev698216.app750107;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms while started; the screens blink the current time
 * with it while paused.
 */
public class BlinkTimer
{
	private static final	long	INTERVAL	= 500L;

	private final	Handler		handler		= new Handler (Looper.getMainLooper ());
	private final	Runnable	tick;
	private			boolean		running;

	private final Runnable loop = new Runnable ()
	{
		@Override
		public void run ()
		{
			tick.run ();
			handler.postDelayed (this, INTERVAL);
		}
	};

	public BlinkTimer (Runnable tick)
	{
		this.tick = tick;
	}

	// Called on every pause, so a running timer is left as it is.
	public void start ()
	{
		if (running) return;
		running = true;
		handler.post (loop);
	}

	public void stop ()
	{
		running = false;
		handler.removeCallbacks (loop);
	}
}
