/*
 * A listener bound to one item: loaded metadata is shown as that item's track info, and error
 * codes -3 and -1 store the failing HTML in the outer object's lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio73929$16 implements HtmlFetchTask.TrackLoadListener {
    final Audio73929 outer;
    final AudioItem item;

    Audio73929$16(Audio73929 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other codes are ignored, so lastBadHtml keeps its earlier value.
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBadHtml = html;
                break;
            default:
        }
    }
}
