package com.lordeno.v3;

/**
 * The home spotlight banner: text or image content with an optional action (external link,
 * category, channel or the matches screen). "display" and unknown types have no action.
 */
public final class HomeSpotlight {
    private final String contentType;
    private final String title;
    private final String subtitle;
    private final String imageUrl;
    private final String actionType;
    private final String actionValue;
    private final String actionLabel;
    private final String categoryTitle;
    private final String categoryKey;
    private final ChannelItem actionChannel;

    public HomeSpotlight(String contentType, String title, String subtitle, String imageUrl, String actionType,
                         String actionValue, String actionLabel, String categoryTitle, String categoryKey,
                         ChannelItem actionChannel) {
        this.contentType = contentType != null ? contentType : "text";
        this.title = title;
        this.subtitle = subtitle;
        this.imageUrl = imageUrl;
        this.actionType = actionType != null ? actionType : "display";
        this.actionValue = actionValue != null ? actionValue : "";
        this.actionLabel = actionLabel;
        this.categoryTitle = categoryTitle != null ? categoryTitle : "";
        this.categoryKey = categoryKey != null ? categoryKey : "";
        this.actionChannel = actionChannel;
    }

    public boolean isImageContent() {
        return "image".equalsIgnoreCase(contentType.trim());
    }

    public boolean hasAction() {
        switch (actionType) {
            case "external":
            case "category":
            case "channel":
            case "matches":
                return true;
            default:
                return false;
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getActionType() {
        return actionType;
    }

    public String getActionValue() {
        return actionValue;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public ChannelItem getActionChannel() {
        return actionChannel;
    }
}
