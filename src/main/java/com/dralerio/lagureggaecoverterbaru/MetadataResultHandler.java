package com.dralerio.lagureggaecoverterbaru;

/**
 * Shows the track info for item once the Shoutcast lookup ends, whether it succeeded or not.
 */
final class MetadataResultHandler implements MetadataTask.Listener
{
	final Audio596280 outer;
	final AudioItem item;
	
	MetadataResultHandler(Audio596280 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String metaDataHandle, int httpStatusCode)
	{
		// Only codes -3 and -1 record the handle; every error then shows the info without Shoutcast data.
		if (httpStatusCode == -3 || httpStatusCode == -1)
			outer.lastBadHtml = metaDataHandle;
		outer.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
