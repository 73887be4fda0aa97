/*
 * Removes dialog 3 and shows dialog 2 for one AudioItem using only its title and description.
 * Artist, album, year and the shoutcast field are set to empty strings, and an analytics event
 * with an error label is logged.
 */
package com.dradatec.karamna;

final class Audio73633$18 implements Runnable {
    final Audio73633 owner;
    final AudioItem item;

    Audio73633$18(Audio73633 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Audio73633.access$4900(owner);

        Audio73633.access$5100(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio73633.access$4700(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
