/*
 * Sends JSON requests to a fixed backend and turns the replies into AppSettings, ActivationResult,
 * ContentSection or raw JSONObject values. Each network method first asks SecurityGuard whether to
 * proceed: fetchSettings checks only for a VPN, while the POST methods check for tampering and
 * then for a VPN. Each POST serializes its body once, so RequestSigner.signRequest signs exactly
 * the bytes that are later written. Replies with a non-2xx status are still read from the error
 * stream and parsed. Any exception yields a default or failure value instead of being thrown.
 * validate builds its body and hands it to postRequest, and fetchContent passes the reply arrays
 * through buildSection, addLiveMatches and parseChannel.
 */
package app.api;

import settings.AppSettings;
import app.security.RequestSigner;
import app.security.SecurityGuard;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiClient {
    public final int mode;
    public final Context context;
    public final String baseUrl;

    /**
     * Keeps the application context, which does not tie the client to an Activity's lifetime.
     * Outside mode 2 a null context is accepted, and it turns off request signing, the public key
     * field and the app info fields in every method.
     */
    public ApiClient(Context context, int mode) {
        this.mode = mode;
        // النمط 2 يتطلب سياقاً غير فارغ
        this.context = mode == 2 ? context.getApplicationContext()
                : (context == null ? null : context.getApplicationContext());
        // The trailing slash lets endpoint names such as "settings.php" be appended directly.
        this.baseUrl = "https://backend.example/api/";
    }

    public AppSettings fetchSettings() {
        // لا طلب عند وجود VPN أو بروكسي
        if (SecurityGuard.isVpnActive(context)) return AppSettings.defaults();
        // From here on, any failure returns AppSettings.defaults(): a connect or read timeout, an
        // I/O error, or a body that is not a JSON object.
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(baseUrl + "settings.php").openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(9000);
            con.setReadTimeout(12000);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "LordeNo/3.0.0");
            int code = con.getResponseCode();
            // getErrorStream may return null; readText turns that into "{}", so every field below
            // falls back to its default.
            InputStream stream = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            JSONObject root = new JSONObject(readText(stream));
            JSONObject socials = root.optJSONObject("socials");
            // Missing objects are replaced with empty ones so each optX call below returns its
            // default. For example, the reply {"app":{"force_update":true}} gives empty social
            // links, latest version "3.0.0", force update true and notice mode "disabled".
            if (socials == null) socials = new JSONObject();
            JSONObject app = root.optJSONObject("app");
            if (app == null) app = new JSONObject();
            JSONObject m = app.optJSONObject("maintenance");
            if (m == null) m = new JSONObject();
            JSONObject ln = app.optJSONObject("launch_notice");
            if (ln == null) ln = new JSONObject();
            String telegram = socials.optString("telegram", "");
            String instagram = socials.optString("instagram", "");
            String facebook = socials.optString("facebook", "");
            String youtube = socials.optString("youtube", "");
            String latestVersion = app.optString("latest_version", "3.0.0");
            boolean forceUpdate = app.optBoolean("force_update", false);
            String updateMessage = app.optString("update_message", "");
            String updateUrl = app.optString("update_url", "");
            m.optBoolean("enabled", false);
            m.optString("message", "");
            return new AppSettings(
                    telegram,
                    instagram,
                    facebook,
                    youtube,
                    latestVersion,
                    forceUpdate,
                    updateMessage,
                    updateUrl,
                    ln.optString("mode", "disabled"),
                    ln.optString("title", ""),
                    ln.optString("message", ""),
                    ln.optString("url", "")
            );
        } catch (Exception ignored) {
            return AppSettings.defaults();
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * All puts share one try, so if one throws, the later fields are skipped but the request is
     * still sent with what was added. The tampering and VPN checks run only inside postRequest,
     * after the body has been built.
     */
    public ActivationResult validate(String token, String deviceId) {
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("device_id", deviceId);
            body.put("app_version", "3.0.0");
            // المفتاح العام لهذا الجهاز يُرفق بطلب التفعيل
            if (context != null) {
                String pubB64 = RequestSigner.publicKeyBase64(context);
                // The key field is added only when the signer returns a non-empty string.
                if (!pubB64.isEmpty()) {
                    try { body.put("request_public_key", pubB64); } catch (Exception ignored) {}
                }
            }
            addAppInfo(body);
        } catch (Exception ignored) {}
        return postRequest("validate.php", body, deviceId);
    }



    /**
     * The two early refusals return a section with maintenance set, the reason in message, and no
     * categories or matches. Callers can tell a refusal from a server maintenance reply only by
     * the message text.
     */
    public ContentSection fetchContent(String section, String token, String deviceId) {
        // فحص الأمان قبل الطلب
        String threat = SecurityGuard.detectTampering(context);
        if (threat != null) {
            ContentSection cs = new ContentSection(section);
            cs.maintenance = true;
            cs.message = threat;
            return cs;
        }
        if (SecurityGuard.isVpnActive(context)) {
            ContentSection cs = new ContentSection(section);
            cs.maintenance = true;
            cs.message = "VPN or SSL proxy is not allowed";
            return cs;
        }
        HttpURLConnection con = null;
        try {
            JSONObject body = new JSONObject();
            body.put("section", section);
            // Null token and device id are sent as empty strings instead of JSON nulls.
            body.put("token", token == null ? "" : token);
            body.put("device_id", deviceId == null ? "" : deviceId);
            body.put("app_version", "3.0.0");
            // المفتاح العام لهذا الجهاز إن وُجد
            if (context != null) {
                String pubB64 = RequestSigner.publicKeyBase64(context);
                if (!pubB64.isEmpty()) {
                    try { body.put("request_public_key", pubB64); } catch (Exception ignored) {}
                }
            }
            // معلومات التطبيق: اسم الحزمة وبصمة الشهادة
            if (context != null) {
                // A failure here is swallowed, so package_name may be sent without
                // app_cert_sha256; the rest of the request goes ahead.
                try {
                    body.put("package_name", context.getPackageName());
                    body.put("app_cert_sha256", SecurityGuard.appSignatureHash(context));
                } catch (Exception ignored) {}
            }
            con = (HttpURLConnection) new URL(baseUrl + "content.php").openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(9000);
            con.setReadTimeout(14000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "LordeNo/3.0.0");
            // توقيع الطلب
            String payload = body.toString();
            if (context != null) {
                RequestSigner.signRequest(con, context, "content.php", deviceId, payload);
            }
            try (OutputStream os = con.getOutputStream()) {
                os.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            JSONObject response = new JSONObject(readBody(stream));
            // A missing "active" counts as inactive. On this path maintenance defaults to true,
            // unlike the active path below, where it defaults to false.
            if (!response.optBoolean("active", false)) {
                ContentSection denied = new ContentSection(section);
                denied.maintenance = response.optBoolean("maintenance", true);
                denied.message = response.optString("message", "");
                return denied;
            }
            // Null arrays are passed through as they are; buildSection copes with either one being
            // missing.
            ContentSection cs = buildSection(section, response.optJSONArray("categories"), response.optJSONArray("matches"));
            cs.maintenance = response.optBoolean("maintenance", false);
            cs.message = response.optString("message", "");
            return cs;
        } catch (Exception ignored) {
            // Any exception, including a malformed reply, becomes a maintenance section carrying a
            // fixed Arabic "content service unavailable" message.
            ContentSection error = new ContentSection(section);
            error.maintenance = true;
            error.message = "خدمة المحتوى غير متاحة";
            return error;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Shared by activation calls. Every failure result has an empty token and expiry and all flags
     * false. On success, absent fields take defaults: {"active":true} gives message "Activated",
     * token "", expiry "unlimited" and all flags false; {} gives "Activation failed".
     */
    public ActivationResult postRequest(String endpoint, JSONObject body, String deviceId) {
        // فحص الأمان قبل الطلب
        String threat = SecurityGuard.detectTampering(context);
        if (threat != null) {
            // The tampering description returned by SecurityGuard becomes the user-facing message.
            return new ActivationResult(false, threat, "", "", false, false, false, false, "");
        }
        if (SecurityGuard.isVpnActive(context)) {
            return new ActivationResult(false, "VPN or SSL proxy is not allowed", "", "", false, false, false, false, "");
        }
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(baseUrl + endpoint).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(9000);
            con.setReadTimeout(12000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "LordeNo/3.0.0");
            // توقيع الطلب
            String payload = body.toString();
            if (context != null) {
                // The endpoint name is passed to the signer, so the signature is bound to the path
                // being called.
                RequestSigner.signRequest(con, context, endpoint, deviceId, payload);
            }
            try (OutputStream os = con.getOutputStream()) {
                os.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            JSONObject response = new JSONObject(readText(stream));
            boolean active = response.optBoolean("active", false);
            return new ActivationResult(
                    active,
                    response.optString("message", active ? "Activated" : "Activation failed"),
                    response.optString("token", ""),
                    response.optString("expires_at", "unlimited"),
                    response.optBoolean("admin", false),
                    response.optBoolean("maintenance", false),
                    response.optBoolean("update_required", false),
                    response.optBoolean("force_update", false),
                    response.optString("update_url", "")
            );
        } catch (Exception ignored) {
            return new ActivationResult(false, "Server connection failed", "", "", false, false, false, false, "");
        } finally {
            if (con != null) con.disconnect();
        }
    }


    /**
     * Returns the parsed reply unchanged. A refusal, a network failure and a server reply of {}
     * all come back as an empty JSONObject, and callers cannot tell them apart.
     */
    public JSONObject postNotification(JSONObject body, String deviceId) {
        // فحص الأمان قبل الطلب
        String threat = SecurityGuard.detectTampering(context);
        if (threat != null) return new JSONObject();
        if (SecurityGuard.isVpnActive(context)) return new JSONObject();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(baseUrl + "notifications.php").openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(9000);
            con.setReadTimeout(12000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "LordeNo/3.0.0");
            // توقيع الطلب
            String payload = body.toString();
            if (context != null) {
                RequestSigner.signRequest(con, context, "notifications.php", deviceId, payload);
            }
            try (OutputStream os = con.getOutputStream()) {
                os.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? con.getInputStream() : con.getErrorStream();
            return new JSONObject(readContent(stream));
        } catch (Exception ignored) {
            return new JSONObject();
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Does nothing without a context. Errors are swallowed, possibly after package_name has
     * already been put.
     */
    public void addAppInfo(JSONObject body) {
        if (context == null) return;
        try {
            body.put("package_name", context.getPackageName());
            body.put("app_cert_sha256", SecurityGuard.appSignatureHash(context));
        } catch (Exception ignored) {}
    }

    /**
     * Pure parsing with no network access. Categories keep server order, null entries are skipped,
     * and every server category has header false. Channels for which parseChannel returns null are
     * dropped. A null categories array still gets the live match handling.
     */
    public static ContentSection buildSection(String section, JSONArray categories, JSONArray matches) {
        ContentSection cs = new ContentSection(section);
        if (categories == null) {
            addLiveMatches(cs, matches);
            return cs;
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject co = categories.optJSONObject(i);
            if (co == null) continue;
            int id = co.optInt("id", i + 1);
            String name = co.optString("name", "Category");
            ChannelCategory category = new ChannelCategory(name, false);
            JSONArray channels = co.optJSONArray("channels");
            if (channels != null) {
                for (int c = 0; c < channels.length(); c++) {
                    Channel channel = parseChannel(channels.optJSONObject(c), c);
                    if (channel != null) category.channels.add(channel);
                }
            }
            cs.categories.add(category);
        }
        addLiveMatches(cs, matches);
        return cs;
    }

    /**
     * Applies only when the section name is exactly "live". The schedule header goes in at index
     * 0, ahead of the server categories, and is inserted even when matches is null, so a live
     * section always has at least one category.
     */
    public static void addLiveMatches(ContentSection cs, JSONArray matches) {
        if (!"live".equals(cs.section)) return;
        ChannelCategory header = new ChannelCategory("جدول المباريات", true);
        cs.categories.add(0, header);
        if (matches == null) return;
        for (int i = 0; i < matches.length(); i++) {
            JSONObject mo = matches.optJSONObject(i);
            // Non-object entries are skipped. Each remaining entry becomes a Match built from the
            // team names and logos, and its playback_channels are parsed the same way as category
            // channels.
            if (mo == null) continue;
            int id = mo.optInt("id", i + 1);
            String championship = mo.optString("championship", "");
            String homeTeam = mo.optString("home_team", "");
            String awayTeam = mo.optString("away_team", "");
            String homeLogo = mo.optString("home_logo", "");
            String awayLogo = mo.optString("away_logo", "");
            String matchDate = mo.optString("match_date", "");
            long matchUtcTimestamp = mo.optLong("match_utc_timestamp", 0L);
            String matchTime = mo.optString("match_time", "");
            String status = mo.optString("status", "");
            String score = mo.optString("score", "");
            String tvChannelLegacy = mo.optString("tv_channel", "");
            String commentator = mo.optString("commentator", "");
            String stadium = mo.optString("stadium", "");
            Match match = new Match(homeTeam, awayTeam, homeLogo, awayLogo);
            JSONArray channels = mo.optJSONArray("playback_channels");
            if (channels != null) {
                for (int c = 0; c < channels.length(); c++) {
                    Channel channel = parseChannel(channels.optJSONObject(c), c);
                    if (channel != null) match.playbackChannels.add(channel);
                }
            }
            cs.matches.add(match);
        }
    }

    /**
     * Returns null for a non-object entry so callers can skip it. A missing id falls back to
     * position plus one: a channel at index 2 with no id gets 3.
     */
    public static Channel parseChannel(JSONObject co, int fallbackId) {
        if (co == null) return null;
        int id = co.optInt("id", fallbackId + 1);
        String name = co.optString("name", "Channel");
        String imageUrl = co.optString("image_url", "");
        Channel channel = new Channel(id, name, imageUrl);
        JSONArray servers = co.optJSONArray("servers");
        if (servers != null) {
            for (int s = 0; s < servers.length(); s++) {
                JSONObject so = servers.optJSONObject(s);
                // Null server entries are skipped, but fallback ids and names still use the
                // original index. A nameless server at index 1 becomes id 2, "Server 2", even if
                // index 0 was skipped.
                if (so == null) continue;
                int serverId = so.optInt("id", s + 1);
                String serverName = so.optString("name", "Server " + (s + 1));
                String streamUrl = so.optString("stream_url", "");
                String drmScheme = so.optString("drm_scheme", "");
                String drmLicenseUrl = so.optString("drm_license_url", "");
                String userAgent = so.optString("user_agent", "");
                String referer = so.optString("referer", "");
                String requestHeaders = so.optString("request_headers", "");
                channel.servers.add(new StreamServer(serverId, serverName, streamUrl, drmScheme, drmLicenseUrl, userAgent, referer, requestHeaders));
            }
        }
        return channel;
    }

    /**
     * Lines are joined without separators, which is harmless for JSON because line breaks only
     * occur as whitespace between tokens. A null stream gives "{}" so parsing yields an empty
     * object. try-with-resources closes the stream. readBody and readContent behave the same way.
     */
    public static String readText(InputStream stream) throws IOException {
        if (stream == null) return "{}";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    public static String readBody(InputStream stream) throws IOException {
        if (stream == null) return "{}";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    public static String readContent(InputStream stream) throws IOException {
        if (stream == null) return "{}";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Maps null to "" and trims otherwise; "  abc " becomes "abc".
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
