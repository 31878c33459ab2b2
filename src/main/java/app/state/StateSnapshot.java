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
     * Argument order differs from field order. status fills repeatMode, index fills shuffleMode,
     * range fills bufferedMs and totalBytes fills bufferedPosition.
     */
    public StateSnapshot(long timestamp, MediaSource sourceTrack, int status, MediaItem mediaItem, long duration, MediaSource sourceQueue, int index, MediaItem nextItem, long range, long totalBytes) {
        this.timestampMs = timestamp;
        this.sourceTrack = sourceTrack;
        this.repeatMode = status;
        this.mediaItem = mediaItem;
        this.durationMs = duration;
        this.sourceQueue = sourceQueue;
        this.shuffleMode = index;
        this.nextItem = nextItem;
        this.bufferedMs = range;
        this.bufferedPosition = totalBytes;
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
        Long timestamp = this.timestampMs;
        Integer status = this.repeatMode;
        Long duration = this.durationMs;
        Integer index = this.shuffleMode;
        Long range = this.bufferedMs;
        Long totalBytes = this.bufferedPosition;

        // Hashes the same ten fields that equals compares, keeping equal snapshots at equal hash
        // codes. Null object fields are allowed.
        return Objects.hash(new Object[]{timestamp, this.sourceTrack, status, this.mediaItem, duration, this.sourceQueue, index, this.nextItem, range, totalBytes});
    }
}
