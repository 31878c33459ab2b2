/*
 * Immutable channel entry carrying a title, logo URL, key, position, visibility flag and its
 * playback servers. The constructor turns a null title or key into an empty string and keeps an
 * unmodifiable copy of the server list, so isLive, the primary server name, the favorite key and
 * query matching never see a null list. A channel counts as live whenever it has at least one
 * server.
 */
package com.lordeno.v3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChannelItem implements Serializable {
    private final int id;
    private final String title;
    private final String logoUrl;
    private final String itemKey;
    private final int position;
    private final boolean showItem;
    private final List<ChannelServer> servers;

    public ChannelItem(
            int id,
            String title,
            String logoUrl,
            String itemKey,
            int position,
            boolean showItem,
            List<ChannelServer> servers
    ) {
        this.id = id;
        this.title = title != null ? title : "";
        this.logoUrl = logoUrl;
        this.itemKey = itemKey != null ? itemKey : "";
        this.position = position;
        this.showItem = showItem;
        this.servers = servers != null
                ? Collections.unmodifiableList(new ArrayList<>(servers))
                : Collections.emptyList();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getItemKey() {
        return itemKey;
    }

    public int getPosition() {
        return position;
    }

    public boolean isShowItem() {
        return showItem;
    }

    public List<ChannelServer> getServers() {
        return servers;
    }

    public int getServerCount() {
        return servers.size();
    }

    public boolean isLive() {
        return !servers.isEmpty();
    }

    public String getPrimaryServerName() {
        if (servers.isEmpty()) {
            return "";
        }
        // Only the first server is consulted; its name is trimmed and a null name becomes an empty
        // string.
        String name = servers.get(0).getName();
        return name != null ? name.trim() : "";
    }

    /**
     * Picks the most specific identity available: a positive id gives "channel:42"; otherwise the
     * first server's trimmed, lower-cased URL gives "url:..."; otherwise a non-blank key gives
     * e.g. "key:news|al jazeera" for key " News " and title "Al Jazeera"; otherwise only the title
     * is used.
     */
    public String getFavoriteKey() {
        if (id > 0) {
            return "channel:" + id;
        }

        String firstServerUrl = servers.isEmpty() ? "" : servers.get(0).getUrl();
        if (firstServerUrl != null && !firstServerUrl.trim().isEmpty()) {
            return "url:" + firstServerUrl.trim().toLowerCase(Locale.ROOT);
        }

        if (!itemKey.trim().isEmpty()) {
            return "key:" + itemKey.trim().toLowerCase(Locale.ROOT)
                    + "|" + title.trim().toLowerCase(Locale.ROOT);
        }

        return "title:" + title.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A null or blank query matches every item; otherwise it is a case-insensitive substring test
     * over the title and key joined by a space, so a query can span the end of the title and the
     * start of the key.
     */
    public boolean matchesQuery(String query) {
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return true;
        }

        String haystack = (title + " " + itemKey).toLowerCase(Locale.ROOT);
        return haystack.contains(normalized);
    }

}
