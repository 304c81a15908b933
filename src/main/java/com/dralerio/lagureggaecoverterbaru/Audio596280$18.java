package com.dralerio.lagureggaecoverterbaru;

final class Audio596280$18 implements Runnable
{
	final Audio596280 outer;
	final AudioItem item;

	Audio596280$18(Audio596280 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same end state as a lookup with no track info, but access$5500 runs before the fields
		// are set.
		outer.removeDialog(3);
		Audio596280.access$5300(outer);
		Audio596280.access$5500(outer);
		
		// Artist, album, year and Shoutcast text are cleared so older values do not show.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		Audio596280.access$5100(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
