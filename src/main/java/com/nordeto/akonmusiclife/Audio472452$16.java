package com.nordeto.akonmusiclife;

final class Audio472452$16 implements ItemRequest.ItemCallback {
	final Audio472452 owner;
	final AudioItem item;
	
	Audio472452$16(Audio472452 owner, AudioItem item) {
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
