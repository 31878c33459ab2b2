/*
 * A named list of channels; header marks a heading entry, such as the live schedule header, rather
 * than a server category.
 */
package app.api;

import java.util.ArrayList;

public final class ChannelCategory {
    public final String name;
    public final boolean header;
    public final ArrayList<Channel> channels = new ArrayList<Channel>();

    public ChannelCategory(String name, boolean header) {
        this.name = name;
        this.header = header;
    }
}
