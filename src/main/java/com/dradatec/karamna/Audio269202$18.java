package com.dradatec.karamna;

final class Audio269202$18 implements Runnable {
    final Audio269202 owner;
    final AudioItem resourceAudioItemForTrackInfo;

    Audio269202$18(Audio269202 owner, AudioItem resourceAudioItemForTrackInfo) {
        this.owner = owner;
        this.resourceAudioItemForTrackInfo = resourceAudioItemForTrackInfo;
    }

    @Override
    public void run() {
        // Unlike the metadata path, prepareTrackInfoDialog runs before the fields are set. Only
        // title and description come from the item; every other field is blanked.
        owner.removeDialog(3);
        owner.clearTrackInfoView();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = resourceAudioItemForTrackInfo.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = resourceAudioItemForTrackInfo.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
