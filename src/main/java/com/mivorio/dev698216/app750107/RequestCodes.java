package com.mivorio.dev698216.app750107;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new PendingIntent request code on every call. The counter is seeded from the clock, so codes
 * also differ after a process restart and an old PendingIntent is never reused with stale extras.
 */
public final class RequestCodes
{
	private static final	AtomicInteger	counter	= new AtomicInteger ((int) System.currentTimeMillis ());

	public static int next ()
	{
		return counter.incrementAndGet ();
	}
}
