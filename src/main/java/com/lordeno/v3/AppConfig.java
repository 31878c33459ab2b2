/*
 * Holds one immutable set of remote app settings: ads identifiers, update and maintenance flags,
 * news, social and legal links, a dialog, a launch notice, player request defaults and per-channel
 * player overrides. fromJson reads each nested section with opt lookups, so absent sections or
 * keys become empty strings or false instead of errors. The constructor trims every string and
 * turns null into "", so getters never return null. toJson writes the same nested layout that
 * fromJson reads, which lets AppSettingsStore save an instance as text and rebuild it later.
 */
package com.lordeno.v3;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppConfig {

    /**
     * Shared fallback for a null JSON object and for unreadable stored settings. Every flag is
     * false, every string is empty and the override map is empty, and isEmpty recognises this
     * instance by identity. The arguments follow the constructor's order, which starts with
     * adsEnabled and the three ad ids, not the field order below.
     */
    public static final AppConfig EMPTY = new AppConfig(
            false,
            "",
            "",
            "",
            false,
            false,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            Collections.emptyMap(),
            false,
            "",
            "",
            ""
    );

    private final String appVersion;
    private final boolean adsEnabled;
    private final String updateMessage;
    private final String downloadUrl;
    private final boolean forceUpdate;
    private final boolean maintenance;
    private final String news;
    private final String newsUrl;
    private final String facebook;
    private final String telegram;
    private final String instagram;
    private final String youtube;
    private final String whatsapp;
    private final String tiktok;
    private final String email;
    private final String privacy;
    private final String terms;
    private final String dmca;
    private final String dialogTitle;
    private final String dialogMessage;
    private final String dialogUrl;
    private final String playerUserAgent;
    private final String playerReferer;
    private final String playerHeaders;
    private final String secureHost;
    private final String secureKey;
    private final String accessCode;
    /**
     * Keyed by channel id, and only positive ids are ever stored. Iteration follows first
     * appearance in the source array, and toJson relies on that order when it writes the
     * exceptions array.
     */
    private final Map<Integer, PlayerOverride> playerOverrides;
    private final boolean launchNoticeEnabled;
    private final String launchNoticeTitle;
    private final String launchNoticeMessage;
    private final String launchNoticeUrl;
    private final String admobAppId;
    private final String admobBanner;
    private final String admobInterstitial;

    /**
     * Every argument is positional, and most of them are Strings, so swapping two of them still
     * compiles but puts values in the wrong fields. The parameter order differs from the field
     * declaration order. The callers in this file are EMPTY and fromJson, and both must keep this
     * exact sequence.
     */
    public AppConfig(
            final boolean adsEnabled,
            final String admobAppId,
            final String admobBanner,
            final String admobInterstitial,
            final boolean forceUpdate,
            final boolean maintenance,
            final String appVersion,
            final String updateMessage,
            final String downloadUrl,
            final String news,
            final String newsUrl,
            final String facebook,
            final String telegram,
            final String instagram,
            final String youtube,
            final String whatsapp,
            final String tiktok,
            final String email,
            final String privacy,
            final String terms,
            final String dmca,
            final String dialogTitle,
            final String dialogMessage,
            final String dialogUrl,
            final String playerUserAgent,
            final String playerReferer,
            final String playerHeaders,
            final String secureHost,
            final String secureKey,
            final String accessCode,
            final Map<Integer, PlayerOverride> playerOverrides,
            final boolean launchNoticeEnabled,
            final String launchNoticeTitle,
            final String launchNoticeMessage,
            final String launchNoticeUrl
    ) {
        this.adsEnabled = adsEnabled;
        this.admobAppId = normalize(admobAppId);
        this.admobBanner = normalize(admobBanner);
        this.admobInterstitial = normalize(admobInterstitial);
        this.forceUpdate = forceUpdate;
        this.maintenance = maintenance;
        this.appVersion = normalize(appVersion);
        this.updateMessage = normalize(updateMessage);
        this.downloadUrl = normalize(downloadUrl);
        this.news = normalize(news);
        this.newsUrl = normalize(newsUrl);
        this.facebook = normalize(facebook);
        this.telegram = normalize(telegram);
        this.instagram = normalize(instagram);
        this.youtube = normalize(youtube);
        this.whatsapp = normalize(whatsapp);
        this.tiktok = normalize(tiktok);
        this.email = normalize(email);
        this.privacy = normalize(privacy);
        this.terms = normalize(terms);
        this.dmca = normalize(dmca);
        this.dialogTitle = normalize(dialogTitle);
        this.dialogMessage = normalize(dialogMessage);
        this.dialogUrl = normalize(dialogUrl);
        this.playerUserAgent = normalize(playerUserAgent);
        this.playerReferer = normalize(playerReferer);
        this.playerHeaders = normalize(playerHeaders);
        this.secureHost = normalize(secureHost);
        this.secureKey = normalize(secureKey);
        this.accessCode = normalize(accessCode);
        // A null map becomes the shared empty map. Any other map is copied into a new
        // LinkedHashMap, so later changes to the caller's map do not reach this object and
        // insertion order is kept. The copy is then wrapped as unmodifiable, so readers cannot
        // change it.
        this.playerOverrides = playerOverrides == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(playerOverrides));
        this.launchNoticeEnabled = launchNoticeEnabled;
        this.launchNoticeTitle = normalize(launchNoticeTitle);
        this.launchNoticeMessage = normalize(launchNoticeMessage);
        this.launchNoticeUrl = normalize(launchNoticeUrl);
    }

    /**
     * Uses opt lookups throughout, so a missing key or a value of the wrong type falls back to a
     * default instead of throwing. A null argument returns the shared EMPTY instance, not a new
     * object.
     */
    public static AppConfig fromJson(final JSONObject json) {
        if (json == null) {
            return EMPTY;
        }
        final JSONObject ads = json.optJSONObject("ads");
        final JSONObject social = json.optJSONObject("social");
        final JSONObject links = json.optJSONObject("links");
        final JSONObject dialog = json.optJSONObject("dialog");
        final JSONObject launchNotice = json.optJSONObject("launchNotice");
        final JSONObject player = json.optJSONObject("player");
        // secureLink is looked up inside player whenever player exists. The top-level secureLink
        // is read only when player is absent. If player exists but has no secureLink, the host and
        // key come out empty even when a top-level secureLink is present.
        final JSONObject secureLink = player == null ? json.optJSONObject("secureLink") : player.optJSONObject("secureLink");
        // The player section's accessCode wins, and the top-level accessCode is used only when
        // this value is empty. The emptiness test runs before trimming. For example, a player
        // accessCode of "  " blocks the top-level fallback and is then normalized to "".
        final String secureLinkAccessCode = optNestedString(player, "accessCode");
        // Arguments follow the constructor order exactly. adsEnabled and launchNoticeEnabled are
        // false when their section is absent. maintenance reads the "maintenance" key and falls
        // back to "appPrepare" only when "maintenance" is missing, so {"appPrepare":true} yields
        // true but {"maintenance":false,"appPrepare":true} yields false.
        return new AppConfig(
                ads != null && ads.optBoolean("adsEnabled", false),
                optNestedString(ads, "admobAppId"),
                optNestedString(ads, "admobBanner"),
                optNestedString(ads, "admobInterstitial"),
                json.optBoolean("forceUpdate", false),
                json.optBoolean("maintenance", json.optBoolean("appPrepare", false)),
                json.optString("appVersion", ""),
                json.optString("updateMessage", ""),
                json.optString("downloadUrl", ""),
                json.optString("news", ""),
                json.optString("newsUrl", ""),
                optNestedString(social, "facebook"),
                optNestedString(social, "telegram"),
                optNestedString(social, "instagram"),
                optNestedString(social, "youtube"),
                optNestedString(social, "whatsapp"),
                optNestedString(social, "tiktok"),
                optNestedString(social, "email"),
                optNestedString(links, "privacy"),
                optNestedString(links, "terms"),
                optNestedString(links, "dmca"),
                optNestedString(dialog, "title"),
                optNestedString(dialog, "message"),
                optNestedString(dialog, "url"),
                optNestedString(player, "defaultUserAgent"),
                optNestedString(player, "defaultReferer"),
                optNestedString(player, "defaultHeaders"),
                optNestedString(secureLink, "host"),
                optNestedString(secureLink, "key"),
                secureLinkAccessCode.isEmpty() ? json.optString("accessCode", "") : secureLinkAccessCode,
                parsePlayerOverrides(player == null ? null : player.optJSONArray("exceptions")),
                launchNotice != null && launchNotice.optBoolean("enabled", false),
                optNestedString(launchNotice, "title"),
                optNestedString(launchNotice, "message"),
                optNestedString(launchNotice, "url")
        );
    }

    /**
     * Builds fresh JSON objects on every call, so the result shares nothing with this instance. If
     * any put throws JSONException, an empty JSONObject is returned instead. fromJson turns that
     * empty object into a config whose isEmpty is true, though it is not the EMPTY instance
     * itself.
     */
    public JSONObject toJson() {
        final JSONObject root = new JSONObject();
        final JSONObject ads = new JSONObject();
        final JSONObject social = new JSONObject();
        final JSONObject links = new JSONObject();
        final JSONObject dialog = new JSONObject();
        final JSONObject player = new JSONObject();
        final JSONObject secureLink = new JSONObject();
        final JSONObject launchNotice = new JSONObject();
        final JSONArray playerExceptions = new JSONArray();
        try {
            ads.put("adsEnabled", adsEnabled);
            ads.put("admobAppId", admobAppId);
            ads.put("admobBanner", admobBanner);
            ads.put("admobInterstitial", admobInterstitial);
            social.put("facebook", facebook);
            social.put("telegram", telegram);
            social.put("instagram", instagram);
            social.put("youtube", youtube);
            social.put("whatsapp", whatsapp);
            social.put("tiktok", tiktok);
            social.put("email", email);
            links.put("privacy", privacy);
            links.put("terms", terms);
            links.put("dmca", dmca);
            dialog.put("title", dialogTitle);
            dialog.put("message", dialogMessage);
            dialog.put("url", dialogUrl);
            secureLink.put("host", secureHost);
            secureLink.put("key", secureKey);
            launchNotice.put("enabled", launchNoticeEnabled);
            launchNotice.put("title", launchNoticeTitle);
            launchNotice.put("message", launchNoticeMessage);
            launchNotice.put("url", launchNoticeUrl);
            player.put("defaultUserAgent", playerUserAgent);
            player.put("defaultReferer", playerReferer);
            player.put("defaultHeaders", playerHeaders);
            // The same secureLink object, and the same accessCode, is written both under player
            // and at the root. A reader that takes either location gets identical values. fromJson
            // itself prefers the player copy.
            player.put("secureLink", secureLink);
            player.put("accessCode", accessCode);
            // Each override becomes one exceptions entry with the keys that parsePlayerOverrides
            // reads back, written in map insertion order.
            for (PlayerOverride playerOverride : playerOverrides.values()) {
                final JSONObject exception = new JSONObject();
                exception.put("channelId", playerOverride.getChannelId());
                exception.put("userAgent", playerOverride.getUserAgent());
                exception.put("referer", playerOverride.getReferer());
                exception.put("headers", playerOverride.getHeaders());
                playerExceptions.put(exception);
            }
            player.put("exceptions", playerExceptions);

            root.put("ads", ads);
            root.put("forceUpdate", forceUpdate);
            root.put("maintenance", maintenance);
            root.put("appVersion", appVersion);
            root.put("updateMessage", updateMessage);
            root.put("downloadUrl", downloadUrl);
            root.put("news", news);
            root.put("newsUrl", newsUrl);
            root.put("social", social);
            root.put("links", links);
            root.put("dialog", dialog);
            root.put("player", player);
            root.put("secureLink", secureLink);
            root.put("accessCode", accessCode);
            root.put("launchNotice", launchNotice);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
        return root;
    }

    /**
     * Skips entries that are not objects, and entries whose channelId is missing, zero or
     * negative, because optInt defaults to 0. A repeated id replaces the earlier value but keeps
     * the first position. For example,
     * [{"channelId":5,"referer":"a"},"x",{"channelId":0},{"channelId":5,"referer":"b"}] gives one
     * entry, 5, with referer "b". A null array gives an empty map.
     */
    private static Map<Integer, PlayerOverride> parsePlayerOverrides(final JSONArray array) {
        final LinkedHashMap<Integer, PlayerOverride> playerOverrides = new LinkedHashMap<>();
        if (array == null) {
            return playerOverrides;
        }
        for (int index = 0; index < array.length(); index++) {
            final JSONObject item = array.optJSONObject(index);
            if (item == null) {
                continue;
            }
            final int channelId = item.optInt("channelId", 0);
            if (channelId <= 0) {
                continue;
            }
            playerOverrides.put(
                    channelId,
                    new PlayerOverride(
                            channelId,
                            item.optString("userAgent", ""),
                            item.optString("referer", ""),
                            item.optString("headers", "")
                    )
            );
        }
        return playerOverrides;
    }

    /**
     * Lets fromJson pass a section that may be absent: a null section yields "" for every key,
     * which removes a null check per field.
     */
    private static String optNestedString(final JSONObject object, final String key) {
        return object == null ? "" : object.optString(key, "");
    }

    /**
     * Maps null to "" and trims surrounding whitespace, so " abc " becomes "abc". This is why
     * getters never return null and why emptiness checks elsewhere can use isEmpty directly.
     * PlayerOverride uses it too.
     */
    private static String normalize(final String value) {
        return value == null ? "" : value.trim();
    }

    public String getAppVersion() {
        return appVersion;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public String getNews() {
        return news;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getYoutube() {
        return youtube;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getTiktok() {
        return tiktok;
    }

    public String getEmail() {
        return email;
    }

    public String getPrivacy() {
        return privacy;
    }

    public String getTerms() {
        return terms;
    }

    public String getDmca() {
        return dmca;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public String getDialogMessage() {
        return dialogMessage;
    }

    public String getDialogUrl() {
        return dialogUrl;
    }

    public String getPlayerUserAgent() {
        return playerUserAgent;
    }

    public String getPlayerReferer() {
        return playerReferer;
    }

    public String getPlayerHeaders() {
        return playerHeaders;
    }

    /**
     * The int is boxed to an Integer key. The result is null when no override was parsed for that
     * id, which always happens for ids of zero or below because they are never stored.
     */
    public PlayerOverride getPlayerOverride(final int channelId) {
        return playerOverrides.get(channelId);
    }

    public String getSecureHost() {
        return secureHost;
    }

    public String getSecureKey() {
        return secureKey;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public boolean isLaunchNoticeEnabled() {
        return launchNoticeEnabled;
    }

    public String getLaunchNoticeTitle() {
        return launchNoticeTitle;
    }

    public String getLaunchNoticeMessage() {
        return launchNoticeMessage;
    }

    public String getLaunchNoticeUrl() {
        return launchNoticeUrl;
    }

    public String getAdmobAppId() {
        return admobAppId;
    }

    public String getAdmobBanner() {
        return admobBanner;
    }

    public String getAdmobInterstitial() {
        return admobInterstitial;
    }

    /**
     * True only when both host and key are non-empty after trimming. A host without a key, or a
     * key without a host, gives false.
     */
    public boolean hasSecureLink() {
        return !secureHost.isEmpty() && !secureKey.isEmpty();
    }

    /**
     * Returns true at once for the EMPTY instance. For any other instance it checks only the
     * fields listed here. news, newsUrl, the dialog fields, accessCode, the ad ids and every
     * boolean are not consulted, so a config whose only setting is maintenance set to true still
     * reports empty.
     */
    public boolean isEmpty() {
        return this == EMPTY || (
                appVersion.isEmpty()
                        && updateMessage.isEmpty()
                        && downloadUrl.isEmpty()
                        && secureHost.isEmpty()
                        && secureKey.isEmpty()
                        && playerUserAgent.isEmpty()
                        && playerReferer.isEmpty()
                        && playerHeaders.isEmpty()
                        && playerOverrides.isEmpty()
                        && privacy.isEmpty()
                        && terms.isEmpty()
                        && dmca.isEmpty()
                        && facebook.isEmpty()
                        && telegram.isEmpty()
                        && instagram.isEmpty()
                        && youtube.isEmpty()
                        && whatsapp.isEmpty()
                        && tiktok.isEmpty()
                        && email.isEmpty()
                        && launchNoticeTitle.isEmpty()
                        && launchNoticeMessage.isEmpty()
                        && launchNoticeUrl.isEmpty()
        );
    }

    /**
     * Replacement player values for one channel. The constructor is package-private, so instances
     * come from this package, in practice parsePlayerOverrides. The constructor does not check
     * channelId; the positive-id rule is applied by the parser before construction.
     */
    public static final class PlayerOverride {
        private final int channelId;
        private final String userAgent;
        private final String referer;
        private final String headers;

        PlayerOverride(final int channelId, final String userAgent, final String referer, final String headers) {
            this.channelId = channelId;
            this.userAgent = normalize(userAgent);
            this.referer = normalize(referer);
            this.headers = normalize(headers);
        }

        public int getChannelId() {
            return channelId;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public String getReferer() {
            return referer;
        }

        public String getHeaders() {
            return headers;
        }
    }
}
