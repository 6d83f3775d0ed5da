package com.nordeto.akonmusiclife;

final class Audio472459$18 implements Runnable
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$18(final Audio472459 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Same result as the metadata callback with null track info. The difference is that
   * updateTrackInfoMenu runs before the fields are set rather than after showTrackInfo.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.removeInfoDialog();
    audio.updateTrackInfoMenu();
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoPath = item.path;
    audio.checkForStream();
    audio.showTrackInfo = true;
    audio.showDialog(2);
  }
}
