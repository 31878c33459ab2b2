package app.ui;

import java.util.ArrayList;

public final class ChannelInfo {
    public final String description;
    public final ArrayList entries;
    public final int id;
    public final String name;

    public ChannelInfo(int n, String string, String string2, ArrayList arrayList) {
        this.id = n;
        // A blank name becomes "Channel". Entries are copied, so later changes to the caller's
        // list do not show here.
        this.name = string == null || string.trim().isEmpty() ? "Channel" : string.trim();
        this.description = string2 == null ? "" : string2.trim();
        this.entries = new ArrayList(arrayList);
    }
}
