/*
 * Runnable that shows the track-info dialog using only the item's title and description, with the
 * artist, album, year and Shoutcast fields blanked; its analytics event records the
 * AssetFileDescriptor error path.
 */
package com.dradatec.karamna;

// Referenced classes of package com.dradatec.karamna:
//            Audio73469, AudioItem

final class Audio73469$18 implements Runnable
{
	final Audio73469 audio;
	final AudioItem item;

    Audio73469$18(Audio73469 audio, AudioItem item)    {
    	this.audio = audio;
    	this.item = item;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Audio73469.access$4900(this.audio);
        // In the metadata callback access$5100 runs after the fields are filled; here it runs
        // before.
        Audio73469.access$5100(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio73469.access$4700(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
