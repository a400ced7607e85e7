/*
 * Names the two kinds of captured media and reads the chosen kind and a from-camera flag back out
 * of a result Intent.
 */
package com.desmond.squarecamera;

import android.content.Intent;

public enum MediaType
{
	PHOTO,
	VIDEO;

	public static final String ARG_KEY_MEDIA_TYPE = "ARG_KEY_MEDIA_TYPE";
	public static final String ARG_KEY_FROM_CAMERA = "ARG_KEY_FROM_CAMERA";

	public static MediaType extractMediaType(final Intent data)
	{
		// Returns null when the Intent carries no media type extra.
		return(MediaType) data.getSerializableExtra(ARG_KEY_MEDIA_TYPE);
	}
	public static boolean extractFromCamera(final Intent data){
		return data.getBooleanExtra(ARG_KEY_FROM_CAMERA, false);
	}
}
