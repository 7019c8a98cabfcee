package com.mivorio.dev137436.app223581;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

	@Override
	public final void a(GlideBuilder builder)
	{
		// Apply options to the builder here.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

	
}
