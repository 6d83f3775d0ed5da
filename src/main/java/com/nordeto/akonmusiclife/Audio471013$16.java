package com.nordeto.akonmusiclife;

final class Audio471013$16 implements ItemRequest.ItemCallback {
	final Audio471013 owner;
	final AudioItem item;
	
	Audio471013$16(Audio471013 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(OperationResult result) {
		this.owner.onItemResult(this.item, result);
	}

	@Override
	public final void onError(String errorMsg, int reason) {
		// Only reason codes -3 and -1 record the message on the owner; any other error leaves
		// errorMessage as it was.
		if ((reason == -3) || (reason == -1)) {
			this.owner.errorMessage = errorMsg;
		}
	}
}
