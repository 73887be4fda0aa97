package com.dradatec.karamna;

// Passes the loaded track metadata of an item on to the activity.
final class TrackInfoLoadListener
  implements TrackInfoLoader.TrackLoadListener
{
  final Audio72236 owner;
  final AudioItem item;

  TrackInfoLoadListener(Audio72236 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata2 metadata)
  {
    Audio72236.access$3100(this.owner, this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml; every other error is dropped.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = message;
  }
}
