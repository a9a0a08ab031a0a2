package com.mivorio.dev698216.app750107;

/**
 * The styleables the views read, taken from the generated R.
 */
final class AppStyleables
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
