package com.mivorio.didikempotdoryambyar.ilyasmusik;

final class Audio602586$18 implements Runnable
{
	final Audio602586 outer;
	final AudioItem item;

	Audio602586$18(final Audio602586 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);

		Audio602586.access$5300(this.outer);
		Audio602586.access$5500(this.outer);

		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		Audio602586.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
