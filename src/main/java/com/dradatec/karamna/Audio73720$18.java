/*
 * Shows the track info dialog for one item with only its title and path, clearing artist, album,
 * genre and year.
 */
package com.dradatec.karamna;

final class Audio73720$18 implements Runnable
{
	final Audio73720 outer;
	final AudioItem item;

	Audio73720$18(Audio73720 audio, AudioItem audioitem)
	{
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio73720.access$4900(outer);
		Audio73720.access$5100(outer);
		outer.trackTitle = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.year = "";
		outer.path = item.path;
		Audio73720.access$4700(outer);
		outer.showingInfo = true;
		outer.showDialog(2);
		// This analytics label marks this path apart from the one that uses metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
