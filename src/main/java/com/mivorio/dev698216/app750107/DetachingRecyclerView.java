/*
 * A RecyclerView that drops its adapter whenever it leaves the window; the three constructors only
 * pass through to RecyclerView.
 */
package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView (Context context)
	{
		super (context);
	}
	
	public DetachingRecyclerView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}
	
	public DetachingRecyclerView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow ()
	{
		super.onDetachedFromWindow ();
		// Passing null with true removes and recycles the existing views, so the list no longer
		// holds its adapter after detach.
		swapAdapter (null, true);
	}
}
