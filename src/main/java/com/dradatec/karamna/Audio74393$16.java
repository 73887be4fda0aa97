package com.dradatec.karamna;

    final class Audio74393$16 implements HtmlFetcher.Callback
    {
        final Audio74393               this$0;
        final com.dradatec.karamna.AudioItem val$item;

        @Override
        public final void onResult(HtmlPage page)
        {
            Audio74393.access$3100(this$0, val$item, page);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the text in lastBadHtml; every other error code is dropped
            // silently.
            if (i == -3 || i == -1)
            {
                this$0.lastBadHtml = s;
            }
        }

        Audio74393$16(Audio74393 audio74393, AudioItem item)
        {
            this$0 = audio74393;
            val$item = item;
        }
    }
