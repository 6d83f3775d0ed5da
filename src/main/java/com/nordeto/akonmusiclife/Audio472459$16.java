package com.nordeto.akonmusiclife;

/**
 * Hands fetch results for item to Audio472459.onItemResult and records error messages on
 * audio.
 */
final class Audio472459$16 implements ItemRequest.ItemCallback
{
  final Audio472459 audio;
  final AudioItem item;
  
  Audio472459$16(final Audio472459 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(OperationResult result)
  {
    audio.onItemResult(item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update errorMessage; every other code is ignored.
    if ((code == -3) || (code == -1)) {
      audio.errorMessage = message;
    }
  }
}
