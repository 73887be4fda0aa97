package com.dradatec.karamna;

    final class Audio74393$17 implements MetadataCallback
    {
        final Audio74393               this$0;
        final com.dradatec.karamna.AudioItem val$item;

        @Override
        public final void onMetadataRetrieved(TrackMetadata metadata)
        {
            this$0.removeDialog(3);
            Audio74393.access$4900(this$0);
            this$0.trackInfoTitle = val$item.title;
            // Without metadata, artist, album and year are set to empty strings so values from an
            // earlier track are not shown.
            if (metadata != null)
            {
                this$0.trackInfoArtist = metadata.artist;
                this$0.trackInfoAlbum = metadata.album;
                this$0.trackInfoYear = metadata.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared on this path.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio74393.access$4700(this$0);
            this$0.showingTrackInfo = true;
            Audio74393.access$5100(this$0);
            // All track fields are set before showDialog(2) is called.
            this$0.showDialog(2);
            Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        Audio74393$17(Audio74393 audio74393, AudioItem item)
        {
            this$0 = audio74393;
            val$item = item;
        }
    }
