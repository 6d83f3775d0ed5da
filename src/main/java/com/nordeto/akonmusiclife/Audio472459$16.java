package com.nordeto.akonmusiclife;

/**
 * Hands fetch results for item to Audio472459.access$3300 and records some resolved paths on
 * audio.
 */
final class Audio472459$16 implements ItemRequest.ItemCallback
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$16(final Audio472459 paramAudio, final AudioItem paramAudioItem) {
    audio = paramAudio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(OperationResult paramOperationResult)
  {
    Audio472459.access$3300(audio, item, paramOperationResult);
  }
  
  @Override
  public final void onError(String path, int type)
  {
    // Only path types -3 and -1 update resolvedPath; every other type is ignored.
    if ((type == -3) || (type == -1)) {
      audio.resolvedPath = path;
    }
  }
}
