package com.lordeno.v3;

import java.util.Locale;

/**
 * One card of the home list: a category, the fixed matches card or the spotlight banner.
 */
public final class HomeItem {
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_MATCHES = 1;
    private static final int TYPE_SPOTLIGHT = 2;

    private final int type;
    private final int id;
    private final String title;
    private final String rawTitle;
    private final String logoUrl;
    private final String itemKey;
    private final String itemUrl;
    private final HomeSpotlight spotlight;

    private HomeItem(int type, int id, String title, String rawTitle, String logoUrl, String itemKey,
                     String itemUrl, HomeSpotlight spotlight) {
        this.type = type;
        this.id = id;
        this.title = title != null ? title : "";
        this.rawTitle = rawTitle != null ? rawTitle : this.title;
        this.logoUrl = logoUrl;
        this.itemKey = itemKey != null ? itemKey : "";
        this.itemUrl = itemUrl != null ? itemUrl : "";
        this.spotlight = spotlight;
    }

    /**
     * The local matches card; nothing in the response configures it, so its title is fixed.
     */
    public static HomeItem matchesCard() {
        return new HomeItem(TYPE_MATCHES, 0, "المباريات", "matches", null, "matches", "", null);
    }

    public static HomeItem category(int id, String title, String rawTitle, String logoUrl, String itemKey, String itemUrl) {
        return new HomeItem(TYPE_CATEGORY, id, title, rawTitle, logoUrl, itemKey, itemUrl, null);
    }

    public static HomeItem spotlight(HomeSpotlight spotlight) {
        return new HomeItem(TYPE_SPOTLIGHT, 0, spotlight == null ? "" : spotlight.getTitle(), null, null, "", "", spotlight);
    }

    public boolean isSpotlightCard() {
        return type == TYPE_SPOTLIGHT;
    }

    public boolean isMatchesCard() {
        return type == TYPE_MATCHES;
    }

    public HomeSpotlight getSpotlight() {
        return spotlight;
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

    /**
     * The query is already trimmed and lower-cased; it is a substring test over the title, the raw
     * title and the item key, as ChannelItem.matchesQuery does for channels.
     */
    public boolean matchesQuery(String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        return (title + " " + rawTitle + " " + itemKey).toLowerCase(Locale.ROOT).contains(query);
    }
}
