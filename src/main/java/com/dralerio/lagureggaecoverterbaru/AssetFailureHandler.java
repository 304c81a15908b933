package com.dralerio.lagureggaecoverterbaru;

/**
 * Shows the track-info dialog (2) for item with only its title and description, after closing
 * dialog 3 and dropping the lookup task.
 */
final class AssetFailureHandler implements Runnable
{
	final Audio596280 outer;
	final AudioItem item;

	AssetFailureHandler(Audio596280 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same end state as a lookup with no track info, but pendingTrackItem is cleared before
		// the fields are set.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackItem = null;
		
		// Artist, album, year and Shoutcast text are cleared so older values do not show.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// Each new info dialog starts scrolled to the top.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
