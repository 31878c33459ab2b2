package app.ui;

import u.Z_2;

public final class TrackOption {
    public final boolean isDefault;
    public final String detail;
    public final Z_2 format;
    public final int groupId;
    public final int index;
    public final String label;
    public final int kind;
    public final String tag;

    /**
     * Same as the full constructor with an empty tag and no runnable.
     */
    public TrackOption(int n, int n2, String string, String string2, boolean bl, Z_2 trackGroup, int n3) {
        this(n, n2, string, string2, bl, trackGroup, n3, "", null);
    }

    /**
     * Null detail and tag become empty strings, and the label is stored as given. The tag is what
     * selection matching compares for groups -101 and -102.
     */
    public TrackOption(int n, int n2, String string, String string2, boolean bl, Z_2 trackGroup, int n3, String string3, Runnable runnable) {
        this.groupId = n;
        this.kind = n2;
        this.label = string;
        this.detail = string2 == null ? "" : string2;
        this.isDefault = bl;
        this.format = trackGroup;
        this.index = n3;
        this.tag = string3 == null ? "" : string3;
    }
}
