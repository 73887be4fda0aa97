package com.dradatec.karamna;

/**
 * Load listener tied to one audio item.
 */
final class Audio73935$16 implements CollectionLoader.LoadListener {
    final Audio73935 audio;
    final AudioItem item;
    
    Audio73935$16(Audio73935 arg, AudioItem audioitem) {
        audio = arg;
        item = audioitem;
    }
    
    @Override
    public final void  onLoaded(CollectionItem collectionItem) {
        Audio73935.access$3100(audio, item, collectionItem);
    }
    
    @Override
    public final void  onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are dropped here.
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
