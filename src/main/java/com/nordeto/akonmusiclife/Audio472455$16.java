package com.nordeto.akonmusiclife;

final class Audio472455$16 implements ItemRequest.ItemCallback {
	final Audio472455 audio;
	final AudioItem item;
	
	Audio472455$16(Audio472455 audio, AudioItem item){
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void onResult(com.nordeto.akonmusiclife.OperationResult result) {
    	this.audio.onItemResult(item, result);
    }

	/**
	 * Only codes -3 and -1 store the message. Any other code is ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		if (code != -3 && code != -1) {
		   return;
		}
		audio.errorMessage = message;
	}
}
