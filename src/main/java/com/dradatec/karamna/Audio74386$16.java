/*
 * Receives an HtmlFetchTask result for one AudioItem: metadata goes to the owner's
 * updateTrackInfo, error codes -3 and -1 keep the HTML in owner.lastBadHtml, and other codes are
 * ignored.
 */
package com.dradatec.karamna;

final class Audio74386$16 implements HtmlFetchTask.TrackLoadListener {

	final Audio74386 owner;
	final AudioItem item;

	Audio74386$16(Audio74386 audio, AudioItem item) {
		owner = audio;
	    this.item =	item;
	}

	@Override
    public final void onResult(final TrackMetadata2 metadata) {
        owner.updateTrackInfo(item, metadata);
    }

	@Override
    public final void onError(final String html, final int errorCode) {
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
