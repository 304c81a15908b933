/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dralerio.lagureggaecoverterbaru;

import android.widget.Toast;

final class MissingItemHandler implements Runnable
{
	final Audio596280 outer;

	MissingItemHandler(Audio596280 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
