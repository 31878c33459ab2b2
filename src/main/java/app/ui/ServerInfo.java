/*
 * Holds one server's stream URL, DRM and request settings; id and name are fixed, while the other
 * fields are public and can be reassigned.
 */
package app.ui;

public final class ServerInfo {
    public String requestHeaders;
    public final int id;
    public String streamUrl;
    public final String name;
    public String referer;
    public String drmLicenseUrl;
    public String userAgent;
    public String drmScheme;

    public ServerInfo(int id, String name, String streamUrl, String drmScheme, String drmLicenseUrl, String userAgent, String referer, String requestHeaders) {
        this.id = id;
        // A null or blank name becomes "Server" and others are trimmed, so " HD " is stored as
        // "HD". Null strings below become empty.
        this.name = name != null && !name.trim().isEmpty() ? name.trim() : "Server";
        this.streamUrl = streamUrl == null ? "" : streamUrl.trim();
        this.drmScheme = drmScheme == null ? "" : drmScheme.trim();
        this.drmLicenseUrl = drmLicenseUrl == null ? "" : drmLicenseUrl.trim();
        this.userAgent = userAgent == null ? "" : userAgent.trim();
        this.referer = referer == null ? "" : referer.trim();
        this.requestHeaders = requestHeaders == null ? "" : requestHeaders.trim();
    }
}
