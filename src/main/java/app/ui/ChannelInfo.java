package app.ui;

import java.util.ArrayList;

public final class ChannelInfo {
    public final String imageUrl;
    public final ArrayList servers;
    public final int id;
    public final String name;

    public ChannelInfo(int id, String name, String imageUrl, ArrayList servers) {
        this.id = id;
        // A blank name becomes "Channel". Servers are copied, so later changes to the caller's
        // list do not show here.
        this.name = name == null || name.trim().isEmpty() ? "Channel" : name.trim();
        this.imageUrl = imageUrl == null ? "" : imageUrl.trim();
        this.servers = new ArrayList(servers);
    }
}
