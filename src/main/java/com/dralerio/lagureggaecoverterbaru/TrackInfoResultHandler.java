/*
 * Receives a track lookup result, copies artist, album and year into the activity's track-info
 * fields, or blanks them when none came, then shows the info dialog.
 */
package com.dralerio.lagureggaecoverterbaru;

final class TrackInfoResultHandler implements TrackInfoCallback
{
	final Audio596280 outer;
	final AudioItem item;

	TrackInfoResultHandler(Audio596280 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		// The progress dialog is removed and the task cleared first, so a new lookup can start
		// once this info is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (track != null)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
