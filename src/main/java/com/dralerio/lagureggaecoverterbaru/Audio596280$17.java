package com.dralerio.lagureggaecoverterbaru;

final class Audio596280$17 implements TrackInfoCallback
{
	final Audio596280 outer;
	final AudioItem item;

	Audio596280$17(Audio596280 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		// Removes dialog 3 before showing dialog 2 at the end.
		outer.removeDialog(3);
		Audio596280.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// Without track info the fields are cleared so values from an earlier track do not show.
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
		// The title and description come from the item, not the track info.
		outer.trackInfoDescription = item.description;

		Audio596280.access$5100(outer);
		outer.trackInfoShown = true;
		Audio596280.access$5500(outer);
		outer.showDialog(2);
	}
}
