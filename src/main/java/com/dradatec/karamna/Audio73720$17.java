/*
 * Fills the owning activity's track info fields from metadata for one item, then shows dialog 2
 * and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73720$17 implements MetadataListener
{
	final Audio73720 outer;
	final AudioItem item;

	Audio73720$17(Audio73720 audio, AudioItem audioitem)
	{
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		outer.removeDialog(3);
		Audio73720.access$4900(outer);
		outer.trackTitle = item.title;
		// Null metadata still shows the dialog, but artist, album and genre are blanked so they
		// don't carry over from an earlier track.
		if (trackmetadata != null)
		{
			outer.artist = trackmetadata.artist;
			outer.album = trackmetadata.album;
			outer.genre = trackmetadata.genre;
		} else
		{
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		// Year is cleared in both cases.
		outer.year = "";
		outer.path = item.path;
		Audio73720.access$4700(outer);
		outer.showingInfo = true;
		Audio73720.access$5100(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
