package com.dradatec.karamna;

/** Passes the result of loading a track's metadata on to {@link Audio73721}. */
final class Audio73721$16
  implements HtmlFetchTask.TrackLoadListener
{
  /**
   * Keeps the outer activity and the item so the callbacks can pass them back.
   */
  Audio73721$16(final Audio73721 activity, final AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(final TrackMetadata2 meta)
  {
    // Passes the metadata on together with the item it was requested for.
    Audio73721.access$3100(this.outer, this.item, meta);
  }

  /**
   * Only statuses -3 and -1 store the html in lastBadHtml; other statuses leave the previous
   * value.
   */
  @Override
  public final void onLoadFinished(final String html, final int status)
  {
    /* no metadata could be retrieved
     */
    if (status == -3 || status == -1)
    {
      // keep the html of the failed load
      this.outer.lastBadHtml = html;
    }
  }

  private final AudioItem item;
  private final Audio73721 outer;
}
