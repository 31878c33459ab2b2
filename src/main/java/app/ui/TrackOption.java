package app.ui;

import u.Z_2;

public final class TrackOption {
    public final boolean selected;
    public final String detail;
    public final Z_2 group;
    public final int trackType;
    public final int trackIndex;
    public final String label;
    public final int kind;
    public final String tag;

    /**
     * Same as the full constructor with an empty tag and no runnable.
     */
    public TrackOption(int trackType, int kind, String label, String detail, boolean selected, Z_2 group, int trackIndex) {
        this(trackType, kind, label, detail, selected, group, trackIndex, "", null);
    }

    /**
     * Null detail and tag become empty strings, and the label is stored as given. The tag is what
     * selection matching compares for track types -101 and -102.
     */
    public TrackOption(int trackType, int kind, String label, String detail, boolean selected, Z_2 group, int trackIndex, String tag, Runnable runnable) {
        this.trackType = trackType;
        this.kind = kind;
        this.label = label;
        this.detail = detail == null ? "" : detail;
        this.selected = selected;
        this.group = group;
        this.trackIndex = trackIndex;
        this.tag = tag == null ? "" : tag;
    }
}
