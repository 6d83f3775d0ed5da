package com.nordeto.akonmusiclife;

/** The outcome of an ItemRequest: failed, a stream (no tags read), or read with its TrackInfo. */
public final class OperationResult {
    enum Kind { FAILED, STREAM, READ }

    final Kind kind;
    /** The tags read; null unless the kind is READ and the source had tags. */
    final TrackInfo info;

    OperationResult(Kind kind, TrackInfo info) {
        this.kind = kind;
        this.info = info;
    }

    boolean isFailed() {
        return kind == Kind.FAILED;
    }

    boolean isStream() {
        return kind == Kind.STREAM;
    }
}
