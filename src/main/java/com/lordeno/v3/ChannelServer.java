/*
 * Immutable description of one playback source for a channel, with its URL, request headers, DRM
 * scheme and license. The constructor trims every string, turns null into an empty string and
 * lower-cases the scheme, so every check below can use isEmpty and plain comparisons. The DRM
 * helpers classify the scheme by substring and also treat an inline license value as ClearKey.
 * buildPlaybackHeaders merges headers from an optional AppConfig with the server's own fields into
 * one ordered map, with server-level values replacing config-level ones.
 */
package com.lordeno.v3;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelServer implements Serializable {
    private final int channelId;
    private final String name;
    private final String url;
    private final String userAgent;
    private final String referer;
    private final String otherHeaders;
    private final String headersJson;
    private final String position;
    private final String scheme;
    private final String license;
    private final boolean web;

    public ChannelServer(
            int channelId,
            String name,
            String url,
            String userAgent,
            String referer,
            String otherHeaders,
            String headersJson,
            String position,
            String scheme,
            String license,
            boolean web
    ) {
        this.channelId = channelId;
        this.name = name == null ? "" : name.trim();
        this.url = url == null ? "" : url.trim();
        this.userAgent = userAgent == null ? "" : userAgent.trim();
        this.referer = referer == null ? "" : referer.trim();
        this.otherHeaders = otherHeaders == null ? "" : otherHeaders.trim();
        this.headersJson = headersJson == null ? "" : headersJson.trim();
        this.position = position == null ? "" : position.trim();
        this.scheme = scheme == null ? "" : scheme.trim().toLowerCase(Locale.ROOT);
        this.license = license == null ? "" : license.trim();
        this.web = web;
    }

    public ChannelServer(
            String name,
            String url,
            String userAgent,
            String referer,
            String otherHeaders,
            String headersJson,
            String position,
            String scheme,
            String license,
            boolean web
    ) {
        // Convenience constructor for servers not tied to a channel; channelId 0 is passed on.
        this(0, name, url, userAgent, referer, otherHeaders, headersJson, position, scheme, license, web);
    }

    public int getChannelId() {
        return channelId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getReferer() {
        return referer;
    }

    public String getOtherHeaders() {
        return otherHeaders;
    }

    public String getHeadersJson() {
        return headersJson;
    }

    public String getPosition() {
        return position;
    }

    public String getScheme() {
        return scheme;
    }

    public String getLicense() {
        return license;
    }

    public boolean isWeb() {
        return web;
    }

    public boolean hasUrl() {
        return !url.isEmpty();
    }

    public boolean hasDrm() {
        // DRM needs a non-empty license plus either a recognized scheme, an inline ClearKey
        // license, or any non-empty scheme at all.
        return !license.isEmpty() && (isClearKey() || isWidevine() || isPlayReady() || !scheme.isEmpty());
    }

    public boolean isClearKey() {
        // ClearKey is assumed either from the scheme or from the license format alone, even when
        // no scheme is set.
        return schemeMatches("clearkey", "clear_key", "clear-key")
                || hasInlineClearKeyLicense();
    }

    public boolean isWidevine() {
        return schemeMatches("widevine");
    }

    public boolean isPlayReady() {
        return schemeMatches("playready", "play_ready", "play-ready");
    }

    public boolean requiresWebPlayback() {
        // Web playback is needed when the flag is set or the URL points at a YouTube watch,
        // short-link or live page.
        String normalizedUrl = url.toLowerCase(Locale.ROOT);
        return web
                || normalizedUrl.contains("youtube.com/watch")
                || normalizedUrl.contains("youtu.be/")
                || normalizedUrl.contains("youtube.com/live/");
    }

    public boolean isFlussonicStreamReference() {
        // Case-insensitive test for an "id=" prefix followed by at least one more character, e.g.
        // "ID=abc" matches and "id=" alone does not.
        return url.regionMatches(true, 0, "id=", 0, 3) && url.length() > 3;
    }

    public String getFlussonicStreamId() {
        // Returns the text after the three-character prefix, trimmed, or an empty string when the
        // URL is not such a reference.
        return isFlussonicStreamReference() ? url.substring(3).trim() : "";
    }

    /**
     * Treats a JSON-looking license (leading "{") or a non-URL value containing ":" such as
     * "abc:def" as an inline ClearKey; an http or https license URL never counts.
     */
    public boolean hasInlineClearKeyLicense() {
        if (license.isEmpty()) {
            return false;
        }

        String candidate = license.trim();
        if (candidate.isEmpty()) {
            return false;
        }
        if (candidate.startsWith("{")) {
            return true;
        }

        String normalized = candidate.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            return false;
        }

        return candidate.contains(":");
    }

    /**
     * Precedence runs from weakest to strongest: config pattern headers, the per-channel
     * override's pattern headers, config or override Referer and User-Agent, the server's JSON
     * headers, its pattern headers, and finally its own referer and user agent. Each later put
     * replaces an earlier value for the same key, while the LinkedHashMap keeps the position of
     * the key's first insertion. Keys are compared exactly, so "referer" and "Referer" would both
     * be kept.
     */
    public Map<String, String> buildPlaybackHeaders(AppConfig config) {
        Map<String, String> headers = new LinkedHashMap<>();
        String effectiveUserAgent = "";
        String effectiveReferer = "";

        if (config != null) {
            appendPatternHeaders(headers, config.getPlayerHeaders());
            effectiveUserAgent = config.getPlayerUserAgent();
            effectiveReferer = config.getPlayerReferer();

            AppConfig.PlayerOverride override = config.getPlayerOverride(channelId);
            if (override != null) {
                appendPatternHeaders(headers, override.getHeaders());
                // Override values only replace the config defaults when they are non-empty.
                if (!override.getUserAgent().isEmpty()) {
                    effectiveUserAgent = override.getUserAgent();
                }
                if (!override.getReferer().isEmpty()) {
                    effectiveReferer = override.getReferer();
                }
            }
        }

        if (!effectiveReferer.isEmpty()) {
            headers.put("Referer", effectiveReferer);
        }
        if (!effectiveUserAgent.isEmpty()) {
            headers.put("User-Agent", effectiveUserAgent);
        }

        appendJsonHeaders(headers, headersJson);
        appendPatternHeaders(headers, otherHeaders);
        if (!referer.isEmpty()) {
            headers.put("Referer", referer);
        }
        if (!userAgent.isEmpty()) {
            headers.put("User-Agent", userAgent);
        }

        return headers;
    }

    /**
     * Adds each non-blank key with a non-empty value, converting non-string values with optString;
     * text that is not a valid JSON object is ignored and adds nothing.
     */
    private static void appendJsonHeaders(Map<String, String> target, String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }

        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = object.optString(key, "").trim();
                if (!key.trim().isEmpty() && !value.isEmpty()) {
                    target.put(key, value);
                }
            }
        } catch (JSONException ignored) {
        }
    }

    private static void appendPatternHeaders(Map<String, String> target, String pattern) {
        if (pattern == null || pattern.trim().isEmpty()) {
            return;
        }

        String[] parts = pattern.split("\\|");
        for (String part : parts) {
            String safePart = part == null ? "" : part.trim();
            if (safePart.isEmpty()) {
                continue;
            }

            int separatorIndex = safePart.indexOf('=');
            if (separatorIndex <= 0 || separatorIndex >= safePart.length() - 1) {
                continue;
            }

            String key = safePart.substring(0, separatorIndex).trim();
            String value = safePart.substring(separatorIndex + 1).trim();
            if (!key.isEmpty() && !value.isEmpty()) {
                target.put(key, value);
            }
        }
    }

    /**
     * Matching is by equality or substring, so a scheme such as "com.widevine.alpha" still counts
     * as widevine.
     */
    private boolean schemeMatches(String... accepted) {
        if (scheme.isEmpty()) {
            return false;
        }

        for (String value : accepted) {
            if (scheme.equals(value) || scheme.contains(value)) {
                return true;
            }
        }
        return false;
    }

}
