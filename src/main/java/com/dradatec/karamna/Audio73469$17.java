/*
 * Callback that runs when metadata for the held item arrives: it removes dialog 3, fills the
 * activity's track-info fields from the item and the metadata, marks track info as showing, shows
 * dialog 2 and logs an analytics event. The access$ calls on Audio73469 run between these steps in
 * a fixed order.
 */
package com.dradatec.karamna;

// Referenced classes of package com.dradatec.karamna:
//            Audio73469, AudioItem

final class Audio73469$17 implements MetadataCallback
{
	final Audio73469 audio;
	final AudioItem item;

    Audio73469$17(Audio73469 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
		this.audio.removeDialog(3);
		Audio73469.access$4900(this.audio);
		this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so that no
        // values from an earlier track remain.
        if (trackMetadata != null) {
	        this.audio.trackInfoArtist = trackMetadata.artist;
	        this.audio.trackInfoAlbum = trackMetadata.album;
	        this.audio.trackInfoYear = trackMetadata.year;
        } else {
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoYear = "";        	
        }
		// The Shoutcast field is cleared here whatever the metadata holds.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio73469.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		Audio73469.access$5100(this.audio);
		this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
