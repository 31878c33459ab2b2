package app.ui;

public final class ActionItem {
    public final Runnable action;
    public final String label;
    public final boolean selected;
    public final String subtitle;

    public ActionItem(String string, String string2, boolean bl, Runnable runnable) {
        this.label = string;
        // A null subtitle becomes empty and others are trimmed. The label is stored as given.
        this.subtitle = string2 == null ? "" : string2.trim();
        this.selected = bl;
        this.action = runnable;
    }

    /**
     * Same as the full constructor with an empty subtitle.
     */
    public ActionItem(String string, boolean bl, Runnable runnable) {
        this(string, "", bl, runnable);
    }
}
