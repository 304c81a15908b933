package com.dralerio.lagureggaecoverterbaru;

final class Audio596280$16 implements MetadataTask.Listener
{
	final Audio596280 outer;
	final AudioItem item;
	
	Audio596280$16(Audio596280 audio, AudioItem item)
	{
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo result)
	{
		Audio596280.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String metaDataHandle, int httpStatusCode)
	{
		// Only codes -3 and -1 record the handle; other errors are ignored.
		if (httpStatusCode == -3 || httpStatusCode == -1)
			outer.lastBadHtml = metaDataHandle;
	}
}
