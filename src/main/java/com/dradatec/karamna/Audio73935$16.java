/*
 * Receives the result of a collection load for an AudioItem, passing a loaded item on to the
 * activity and keeping the HTML of some failures.
 */
package com.dradatec.karamna;

final class Audio73935$16 implements CollectionLoader.LoadListener {
    final Audio73935 audio;
    final AudioItem item;
    
    Audio73935$16(Audio73935 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void  onLoaded(CollectionItem collectionItem) {
        Audio73935.access$3100(audio, item, collectionItem);
    }
    
    @Override
    public final void  onError(String html, int errorCode) {
        // Codes -3 and -1 keep the HTML in lastBadHtml; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
