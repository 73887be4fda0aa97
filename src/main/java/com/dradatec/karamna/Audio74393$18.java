package com.dradatec.karamna;

    final class Audio74393$18
        implements Runnable
    {

        final Audio74393               this$0;
        final com.dradatec.karamna.AudioItem val$item;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Audio74393.access$4900(this$0);
            // Unlike the metadata callback, access$5100 runs before the fields are filled and
            // before access$4700.
            Audio74393.access$5100(this$0);
            this$0.trackInfoTitle = val$item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            Audio74393.access$4700(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
            // The analytics label marks this as the error path.
            Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Audio74393$18(Audio74393 audio74393, AudioItem item)
        {
            this$0 = audio74393;
            val$item = item;
        }
    }
