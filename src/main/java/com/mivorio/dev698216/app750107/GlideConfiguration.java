package com.mivorio.dev698216.app750107;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * This module only changes the builder's decode format.
 */
public class GlideConfiguration implements GlideModule
{
	@Override
	public final void a (GlideBuilder builder)
	{
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
