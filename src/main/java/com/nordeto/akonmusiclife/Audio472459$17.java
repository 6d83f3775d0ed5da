package com.nordeto.akonmusiclife;

final class Audio472459$17 implements MetadataCallback
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$17(final Audio472459 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * Removes dialog 3, fills the info fields and shows dialog 2. Title and path always come from
   * the item. Artist, album and genre are blank when info is null, and the comment is
   * always cleared.
   */
  @Override
  public final void onMetadata(TrackInfo info)
  {
    audio.removeDialog(3);
    audio.removeInfoDialog();
    audio.infoTitle = item.title;
    
    if (info != null)
    {
      audio.infoArtist = info.artist;
      audio.infoAlbum = info.album;
      audio.infoGenre = info.genre;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
    }
    
    audio.infoComment = "";
    audio.infoPath = item.path;
    audio.checkForStream();
    audio.showTrackInfo = true;
    audio.updateTrackInfoMenu();
    audio.showDialog(2);
  }
}
