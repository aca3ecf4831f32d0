package com.mivorio.didikempotdoryambyar.ilyasmusik;

final class Audio602586$16 implements StreamInfoTask.Listener {
	
	final Audio602586 outer;
	final AudioItem item;

	Audio602586$16(final Audio602586 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info)
	{
		Audio602586.access$3300(this.outer, this.item, info);
	}

	/**
	 * Only codes -3 and -1 record errorStr in lastBadHtml. Every other code is ignored.
	 */
	@Override
	public final void onError(final String errorStr, final int errorCode) {
		switch( errorCode )
		{
		case -3:
		case -1:
			this.outer.lastBadHtml = errorStr;
			break;
		}
	}
}
