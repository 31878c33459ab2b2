package app.ui;

public final class ActionItem {
    public final Runnable action;
    public final String title;
    public final boolean active;
    public final String logoUrl;

    public ActionItem(String title, String logoUrl, boolean active, Runnable action) {
        this.title = title;
        // A null logo URL becomes empty and others are trimmed. The title is stored as given.
        this.logoUrl = logoUrl == null ? "" : logoUrl.trim();
        this.active = active;
        this.action = action;
    }

    /**
     * Same as the full constructor with an empty logo URL.
     */
    public ActionItem(String title, boolean active, Runnable action) {
        this(title, "", active, action);
    }
}
