/*
 * Receives the result of an HtmlFetcher request for one AudioItem; a fetched page is passed on,
 * with that item, to the activity through Audio74393.access$3100.
 */
package com.dradatec.karamna;

    final class Audio74393$16 implements HtmlFetcher.Callback
    {
        final Audio74393               activity;
        final com.dradatec.karamna.AudioItem item;

        @Override
        public final void onResult(HtmlPage page)
        {
            Audio74393.access$3100(activity, item, page);
        }

        @Override
        public final void onError(String html, int errorCode)
        {
            // Only error codes -3 and -1 store the returned HTML in lastBadHtml; any other code
            // leaves the field unchanged.
            if (errorCode == -3 || errorCode == -1)
            {
                activity.lastBadHtml = html;
            }
        }

        Audio74393$16(Audio74393 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
