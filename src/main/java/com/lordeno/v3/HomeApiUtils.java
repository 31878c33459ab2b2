package com.lordeno.v3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The API base URL, and home.php as the TV screens read it: the same payload that MainActivity
 * and MatchesActivity parse for the phone.
 */
public final class HomeApiUtils {

    /**
     * A JVM system property that points the app at another backend (runs and tests set it to the
     * stub backend on 127.0.0.1); without it BuildConfig.API_BASE_URL is used.
     */
    public static final String API_BASE_URL_PROPERTY = "castx.api.base.url";

    private HomeApiUtils() {
    }

    public static final class HomeResponse {
        public final List<MatchItem> matches = new ArrayList<>();
        public final List<HomeItem> featuredCategories = new ArrayList<>();
        public final List<HomeItem> allCategories = new ArrayList<>();
    }

    public static String resolveApiBaseUrl(Context context) throws IOException {
        String baseUrl = System.getProperty(API_BASE_URL_PROPERTY, BuildConfig.API_BASE_URL).trim();
        if (baseUrl.isEmpty() || baseUrl.contains("your-domain.example") || baseUrl.contains("api.example.com")) {
            throw new IOException(context.getString(R.string.api_not_configured));
        }
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Loads home.php; an explicit ok:false fails with the server's message. The app config is
     * saved on every accepted answer, and matches are sorted by start time, missing ones last.
     */
    public static HomeResponse fetchHomeResponse(Context context) throws IOException, JSONException {
        String body = SecureApiClient.get(context, "home.php");
        int firstBrace = body.indexOf('{');
        int lastBrace = body.lastIndexOf('}');
        if (firstBrace < 0 || lastBrace <= firstBrace) {
            throw new JSONException(context.getString(R.string.invalid_api_response));
        }
        JSONObject root = new JSONObject(body.substring(firstBrace, lastBrace + 1));
        if (!root.optBoolean("ok", true)) {
            throw new JSONException(root.optString("message", context.getString(R.string.home_connection_error)));
        }
        AppSettingsStore.save(context, AppConfig.fromJson(root.optJSONObject("app")));

        HomeResponse response = new HomeResponse();
        addCategories(root.optJSONArray("featuredCategories"), response.featuredCategories);
        addCategories(root.optJSONArray("allCategories"), response.allCategories);
        JSONArray matches = root.optJSONArray("matches");
        String unknown = context.getString(R.string.match_unknown_value);
        for (int index = 0; matches != null && index < matches.length(); index++) {
            JSONObject item = matches.optJSONObject(index);
            if (item == null) {
                continue;
            }
            JSONObject firstTeam = item.optJSONObject("firstTeam");
            JSONObject secondTeam = item.optJSONObject("secondTeam");
            String ids = item.optString("ids", "");
            response.matches.add(new MatchItem(
                    item.optInt("id", 0),
                    firstTeam == null ? "" : firstTeam.optString("name", ""),
                    secondTeam == null ? "" : secondTeam.optString("name", ""),
                    firstTeam == null ? "" : firstTeam.optString("logo", ""),
                    secondTeam == null ? "" : secondTeam.optString("logo", ""),
                    item.optString("champion", ""),
                    item.optString("startTime", ""),
                    item.optString("duration", "110"),
                    item.optString("matchTime", ""),
                    item.optString("matchDate", ""),
                    item.optString("channel", unknown),
                    item.optString("mic", unknown),
                    ids,
                    parseServers(context, item.optJSONArray("servers"),
                            ids.trim().matches("^\\d+$") ? Integer.parseInt(ids.trim()) : 0)));
        }
        response.matches.sort(Comparator.comparing(MatchItem::getStartDateTime,
                Comparator.nullsLast(Comparator.naturalOrder())));
        return response;
    }

    private static void addCategories(JSONArray array, List<HomeItem> target) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                target.add(HomeItem.category(
                        item.optInt("id", 0),
                        item.optString("title", ""),
                        item.optString("rawTitle", item.optString("title", "")),
                        item.isNull("logo") ? null : item.optString("logo"),
                        item.optString("itemKey", ""),
                        item.optString("itemUrl", "")));
            }
        }
    }

    private static List<ChannelServer> parseServers(Context context, JSONArray array, int channelId) {
        List<ChannelServer> servers = new ArrayList<>();
        for (int index = 0; array != null && index < array.length(); index++) {
            JSONObject server = array.optJSONObject(index);
            if (server == null) {
                continue;
            }
            String name = server.optString("name", "").trim();
            servers.add(new ChannelServer(
                    server.optInt("channelId", channelId),
                    name.isEmpty() ? context.getString(R.string.server_name_fallback, index + 1) : name,
                    server.optString("url", ""),
                    server.optString("userAgent", ""),
                    server.optString("Referer", ""),
                    server.optString("otherHeaders", ""),
                    server.optString("headers", ""),
                    server.optString("position", ""),
                    server.optString("scheme", ""),
                    server.optString("license", ""),
                    "true".equalsIgnoreCase(server.optString("isWeb", "false"))));
        }
        return servers;
    }
}
