package app.state;

import runtime.MediaItem;

import media.MediaSource;

import java.util.Objects;

public final class StateSnapshot {

    public final long bufferedPosition;

    public final long durationMs;

    public final long bufferedMs;

    public final long timestampMs;

    public final int repeatMode;

    public final int shuffleMode;
    public final MediaItem mediaItem;
    public final MediaItem nextItem;

    public final MediaSource sourceTrack;
    public final MediaSource sourceQueue;

    /**
     * Argument order differs from field order.
     */
    public StateSnapshot(long timestampMs, MediaSource sourceTrack, int repeatMode, MediaItem mediaItem, long durationMs, MediaSource sourceQueue, int shuffleMode, MediaItem nextItem, long bufferedMs, long bufferedPosition) {
        this.timestampMs = timestampMs;
        this.sourceTrack = sourceTrack;
        this.repeatMode = repeatMode;
        this.mediaItem = mediaItem;
        this.durationMs = durationMs;
        this.sourceQueue = sourceQueue;
        this.shuffleMode = shuffleMode;
        this.nextItem = nextItem;
        this.bufferedMs = bufferedMs;
        this.bufferedPosition = bufferedPosition;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Requires the exact class, so only another StateSnapshot can be equal.
        if (other == null || StateSnapshot.class != other.getClass()) {
            return false;
        }
        StateSnapshot snapshot = (StateSnapshot) other;

        // All ten fields must match, timestampMs included, so two snapshots of the same state
        // taken at different times are unequal. Primitives are compared before the four object
        // fields, and Objects.equals treats two nulls as equal.
        return this.timestampMs != snapshot.timestampMs
                ? false
                : this.repeatMode != snapshot.repeatMode
                        ? false
                        : this.durationMs != snapshot.durationMs
                                ? false
                                : this.shuffleMode != snapshot.shuffleMode
                                        ? false
                                        : this.bufferedMs != snapshot.bufferedMs
                                                ? false
                                                : this.bufferedPosition != snapshot.bufferedPosition
                                                        ? false
                                                        : Objects.equals(this.sourceTrack, snapshot.sourceTrack)
                                                                ? Objects.equals(this.mediaItem, snapshot.mediaItem)
                                                                        ? Objects.equals(this.sourceQueue, snapshot.sourceQueue)
                                                                                ? Objects.equals(this.nextItem, snapshot.nextItem)
                                                                                : false
                                                                        : false
                                                                : false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same ten fields that equals compares, keeping equal snapshots at equal hash
        // codes. Null object fields are allowed.
        return Objects.hash(timestampMs, sourceTrack, repeatMode, mediaItem, durationMs, sourceQueue, shuffleMode, nextItem, bufferedMs, bufferedPosition);
    }
}
