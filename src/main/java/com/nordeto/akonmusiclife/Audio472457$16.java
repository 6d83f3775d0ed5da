package com.nordeto.akonmusiclife;

/**
 * Forwards item request results to the activity, together with the item this callback was created
 * for.
 */
final class Audio472457$16 implements ItemRequest.ItemCallback{
	final Audio472457 activity;
	final AudioItem item;
	
	Audio472457$16(Audio472457 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	//-------------------------------------------------------------------------------
	// ItemCallback
	//-------------------------------------------------------------------------------
	
	@Override
	public final void onResult(OperationResult result) {
		activity.onItemResult(item, result);
	}
	
	@Override
	public final void onError(String content, int errorType) {
		// only error types -3 and -1 keep the message
		if (errorType != -3 && errorType != -1) {
			// Other error types leave errorMessage unchanged.
			return;
		}
		activity.errorMessage = content;
	}
}
