package com.nordeto.akonmusiclife;

final class Audio472459$17 implements MetadataCallback
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$17(final Audio472459 paramAudio, final AudioItem paramAudioItem) {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  /**
   * Removes dialog 3, fills the info fields and shows dialog 2. Title and path always come from
   * the item. Artist, album and genre are blank when paramTrackInfo is null, and the comment is
   * always cleared.
   */
  @Override
  public final void onMetadata(TrackInfo paramTrackInfo)
  {
    audio.removeDialog(3);
    Audio472459.access$5300(audio);
    audio.infoTitle = item.title;
    
    if (paramTrackInfo != null)
    {
      audio.infoArtist = paramTrackInfo.artist;
      audio.infoAlbum = paramTrackInfo.album;
      audio.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
    }
    
    audio.infoComment = "";
    audio.infoPath = item.path;
    Audio472459.access$5100(audio);
    audio.showTrackInfo = true;
    Audio472459.access$5500(audio);
    audio.showDialog(2);
  }
}
