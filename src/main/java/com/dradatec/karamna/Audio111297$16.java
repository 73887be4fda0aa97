package com.dradatec.karamna;

final class Audio111297$16
  implements TrackInfoLoader.LoadListener
{
  final Audio111297 activity;
  final AudioItem item;
  
  Audio111297$16(Audio111297 paramAudio111297, AudioItem paramAudioItem)
  {
    this.activity = paramAudio111297;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackLoaded(TrackData paramTrackData)
  {
    Audio111297.showTrackInfo(this.activity, this.item, paramTrackData);
  }
  
  @Override
  public final void onErrorMessage(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message; any other code is dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.errorMessage = paramString;
    }
  }
}
