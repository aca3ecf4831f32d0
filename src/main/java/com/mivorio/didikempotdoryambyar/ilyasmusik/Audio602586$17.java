package com.mivorio.didikempotdoryambyar.ilyasmusik;

final class Audio602586$17 implements TrackMetadataListener
{

	final Audio602586 outer;
	final AudioItem item;

	Audio602586$17(final Audio602586 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(final TrackMetadata meta)
	{
		this.outer.removeDialog(3);

		Audio602586.access$5300(this.outer);

		this.outer.trackInfoTitle = this.item.title;
		if (meta != null)
		{
			this.outer.trackInfoArtist = meta.artist;
			this.outer.trackInfoAlbum = meta.album;
			this.outer.trackInfoYear = meta.year;
		} 
		else 
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		Audio602586.access$5100(this.outer);
		this.outer.showingTrackInfo = true;

		Audio602586.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
