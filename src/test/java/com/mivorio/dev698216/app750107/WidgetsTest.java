/*
 * Robolectric tests of three widget behaviours: an image view sized from a target view and its
 * image, a recycler view that lets go of its adapter when detached, and the decode format Glide
 * takes from the app's setup. Each test builds its own activity and views, so no state passes
 * between tests.
 */
package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	@Test
	public void aspectRatioImageViewScalesByTheTargetAndTheImage ()
	{
		Activity activity = Robolectric.setupActivity (Activity.class);
		AttributeSet attrs = Robolectric.buildAttributeSet ()
				.addAttribute (R.attr.aspectScale, "width")
				.addAttribute (R.attr.widthRatio, "0.5")
				.addAttribute (R.attr.targetViewId, "@id/list")
				.build ();
		FrameLayout parent = new FrameLayout (activity);
		// The parent carries the id that the targetViewId attribute names, so the width cap is
		// taken from it.
		parent.setId (R.id.list);
		AspectRatioImageView view = new AspectRatioImageView (activity, attrs);
		view.setImageDrawable (new BitmapDrawable (activity.getResources (), Bitmap.createBitmap (100, 50, Bitmap.Config.ARGB_8888)));
		parent.addView (view);
		parent.setLayoutParams (new FrameLayout.LayoutParams (400, 300));
		// Worked numbers: half of 400 px is 200 px of width, and a 100 by 50 image keeps a 2:1
		// ratio, giving 100 px of height.
		view.measure (View.MeasureSpec.makeMeasureSpec (400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec (300, View.MeasureSpec.AT_MOST));
		// width capped at half the target's 400 px, height follows the 2:1 image
		assertEquals (100, view.getMeasuredHeight ());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter ()
	{
		Activity activity = Robolectric.setupActivity (Activity.class);
		FrameLayout root = new FrameLayout (activity);
		activity.setContentView (root);
		DetachingRecyclerView recycler = new DetachingRecyclerView (activity);
		recycler.setLayoutManager (new LinearLayoutManager (activity));
		recycler.setAdapter (new PlaylistAdapter (activity, null, null, null, R.layout.audio_list_row));
		root.addView (recycler);
		// Removing the view detaches it at once, and the adapter is checked with no layout pass in
		// between.
		root.removeView (recycler);
		assertNull (recycler.getAdapter ());
	}

	@Test
	public void glideAppliesTheModulesDecodeFormat () throws Exception
	{
		Glide glide = Glide.get (RuntimeEnvironment.getApplication ());
		// getDecodeFormat is not public, so the test reads it by reflection; if Glide renames it,
		// getDeclaredMethod throws NoSuchMethodException.
		Method getDecodeFormat = Glide.class.getDeclaredMethod ("getDecodeFormat");
		getDecodeFormat.setAccessible (true);
		assertEquals (DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke (glide));
	}
}
