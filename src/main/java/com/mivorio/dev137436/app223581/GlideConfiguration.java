package com.mivorio.dev137436.app223581;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// Apply options to the builder here.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Required by GlideModule; the app registers no components of its own.
	 */
	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
