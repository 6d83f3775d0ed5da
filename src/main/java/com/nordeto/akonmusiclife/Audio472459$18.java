package com.nordeto.akonmusiclife;

final class Audio472459$18 implements Runnable
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$18(final Audio472459 paramAudio, final AudioItem paramAudioItem) {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  /**
   * Same result as the metadata callback with null track info. The difference is that access$5500
   * runs before the fields are set rather than after showTrackInfo.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio472459.access$5300(audio);
    Audio472459.access$5500(audio);
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoPath = item.path;
    Audio472459.access$5100(audio);
    audio.showTrackInfo = true;
    audio.showDialog(2);
  }
}
