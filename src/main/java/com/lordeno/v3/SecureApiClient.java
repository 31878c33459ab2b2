/*
 * Sends signed HTTPS GET requests to the app API and opens the encrypted replies. get joins the
 * method, path, sorted query, Unix-second timestamp, a 16-byte hex nonce, client id, device id,
 * package, version code, certificate hash and device key id into one newline-separated base. It
 * signs that base with HMAC-SHA256 over the shared secret and with the device key, and sends every
 * value as an X-CastX header. A 2xx body must be a JSON envelope marked secure that echoes the
 * timestamp and nonce; keys derived from the shared secret and those values verify its MAC and
 * then AES-CBC decrypt the payload. The only persisted state is the device id.
 */
package com.lordeno.v3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureApiClient {

    /**
     * Holds the device id that resolveDeviceId creates once and reuses.
     */
    private static final String PREFS_NAME = "castx_secure_api_prefs";
    private static final String PREF_DEVICE_ID = "device_id";
    private static final String HMAC_SHA256 = "HmacSHA256";
    private static final String HMAC_SHA512 = "HmacSHA512";
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";
    /**
     * Shared by all calls; each request draws fresh bytes from it.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    private SecureApiClient() {
    }

    public static String get(Context context, String endpoint) throws IOException {
        return get(context, endpoint, null);
    }

    public static String get(
            Context context,
            String endpoint,
            Map<String, String> queryParams
    ) throws IOException {
        String normalizedEndpoint = normalizeEndpoint(endpoint);
        String queryString = buildQueryString(queryParams);
        // Seconds, not milliseconds; the response must echo this exact string.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        // 16 random bytes give a 32-character hex nonce.
        String nonce = randomHex(16);
        String clientId = ApiSecurityConfig.clientId();
        String deviceId = resolveDeviceId(context);
        String packageName;
        String versionCode;
        String certSha256;
        String signatureBase;
        String signature;
        DeviceKeyManager.DeviceIdentity deviceIdentity;
        String deviceSignature;
        // Any failure gathering package data, the certificate hash, the device identity or either
        // signature surfaces as one IOException.
        try {
            packageName = context.getPackageName();
            versionCode = resolveVersionCode(context);
            certSha256 = AppIntegrityGuard.currentSignatureSha256(context);
            deviceIdentity = DeviceKeyManager.resolve(context);
            // Both signatures cover exactly this string, so adding, dropping or reordering a field
            // changes them.
            signatureBase = requestSignatureBase(
                    "GET",
                    normalizedEndpoint,
                    queryString,
                    timestamp,
                    nonce,
                    clientId,
                    deviceId,
                    packageName,
                    versionCode,
                    certSha256,
                    deviceIdentity.keyId()
            );
            signature = signRequest(signatureBase);
            deviceSignature = deviceIdentity.sign(signatureBase);
        } catch (Exception exception) {
            throw new IOException("Failed to prepare secure API request.", exception);
        }

        // The URL carries the same sorted, encoded query that was signed, so the path and query
        // must not be altered after signing.
        URL url = new URL(HomeApiUtils.resolveApiBaseUrl(context) + normalizedEndpoint
                + (queryString.isEmpty() ? "" : "?" + queryString));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-CastX-App", clientId);
        connection.setRequestProperty("X-CastX-Device", deviceId);
        connection.setRequestProperty("X-CastX-Timestamp", timestamp);
        connection.setRequestProperty("X-CastX-Nonce", nonce);
        connection.setRequestProperty("X-CastX-Package", packageName);
        connection.setRequestProperty("X-CastX-Version-Code", versionCode);
        connection.setRequestProperty("X-CastX-App-Cert", certSha256);
        connection.setRequestProperty("X-CastX-Key-Id", deviceIdentity.keyId());
        connection.setRequestProperty("X-CastX-Key", deviceIdentity.publicKeyBase64());
        connection.setRequestProperty("X-CastX-Device-Signature", deviceSignature);
        connection.setRequestProperty("X-CastX-Signature", signature);
        // Pinning hooks run only on HTTPS connections; plain HTTP skips both configure and verify.
        if (connection instanceof HttpsURLConnection) {
            ApiCertificatePinning.configure((HttpsURLConnection) connection);
        }

        try {
            int responseCode = connection.getResponseCode();
            // getResponseCode has already connected, so verify inspects the completed handshake.
            if (connection instanceof HttpsURLConnection) {
                ApiCertificatePinning.verify((HttpsURLConnection) connection);
            }
            // The error stream can be null; that case is read as an empty body.
            InputStream stream = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String responseBody = stream == null ? "" : readStream(new BufferedInputStream(stream));
            // Error bodies still yield a message when they are plain, or when a secure envelope
            // passes all checks. Otherwise the text is, e.g., Secure API request failed (403).
            if (responseCode < 200 || responseCode >= 300) {
                String message = extractServerMessage(responseBody, timestamp, nonce, clientId, deviceId);
                if (message == null || message.trim().isEmpty()) {
                    message = "Secure API request failed (" + responseCode + ")";
                }
                throw new IOException(message);
            }
            return unwrapSecurePayload(responseBody, timestamp, nonce, clientId, deviceId);
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Only trims and turns backslashes into slashes, adding no leading slash; null becomes empty.
     */
    private static String normalizeEndpoint(String endpoint) {
        if (endpoint == null) {
            return "";
        }
        String normalized = endpoint.trim().replace("\\", "/");
        return normalized;
    }

    // Keys are sorted so the query string is stable for signing.
    private static String buildQueryString(Map<String, String> queryParams) {
        if (queryParams == null || queryParams.isEmpty()) {
            return "";
        }

        List<String> keys = new ArrayList<>(queryParams.keySet());
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            String value = queryParams.get(key);
            // Drops entries with a null value or blank key, and writes & only between kept pairs,
            // e.g. {b=2, a=1, c=null} gives a=1&b=2.
            if (key == null || key.trim().isEmpty() || value == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            // The signature covers the percent-encoded form, not the raw values.
            builder.append(Uri.encode(key));
            builder.append('=');
            builder.append(Uri.encode(value));
        }
        return builder.toString();
    }

    private static String requestSignatureBase(
            String method,
            String endpoint,
            String queryString,
            String timestamp,
            String nonce,
            String clientId,
            String deviceId,
            String packageName,
            String versionCode,
            String certSha256,
            String keyId
    ) {
        // Only the method is upper-cased; an empty query still leaves its own empty line.
        return method.toUpperCase()
                + "\n" + endpoint
                + "\n" + queryString
                + "\n" + timestamp
                + "\n" + nonce
                + "\n" + clientId
                + "\n" + deviceId
                + "\n" + packageName
                + "\n" + versionCode
                + "\n" + certSha256
                + "\n" + keyId;
    }

    /**
     * Yields 64 lowercase hex characters from the 32-byte HMAC-SHA256.
     */
    private static String signRequest(String signatureBase) throws IOException {
        byte[] secret = ApiSecurityConfig.sharedSecretBytes();
        byte[] signature = hmac(HMAC_SHA256, secret, signatureBase.getBytes(StandardCharsets.UTF_8));
        return hex(signature);
    }

    /**
     * Best effort: any parse, integrity or decryption failure yields an empty string, which get
     * replaces with its generic text. A secure error envelope's message is read only after it
     * passes the same checks as a success.
     */
    private static String extractServerMessage(
            String body,
            String expectedTimestamp,
            String expectedNonce,
            String clientId,
            String deviceId
    ) {
        try {
            JSONObject root = new JSONObject(extractJsonObject(body));
            if (!root.optBoolean("secure", false)) {
                return root.optString("message", "");
            }
            String decoded = unwrapSecurePayload(body, expectedTimestamp, expectedNonce, clientId, deviceId);
            JSONObject decodedObject = new JSONObject(decoded);
            return decodedObject.optString("message", "");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Checks run in order: the secure flag, the echoed timestamp and nonce, then a MAC over iv,
     * payload, timestamp and nonce. Decryption happens only after the MAC matches.
     */
    private static String unwrapSecurePayload(
            String body,
            String expectedTimestamp,
            String expectedNonce,
            String clientId,
            String deviceId
    ) throws IOException {
        try {
            JSONObject root = new JSONObject(extractJsonObject(body));
            if (!root.optBoolean("secure", false)) {
                throw new IOException("Secure API response was rejected.");
            }

            String timestamp = root.optString("timestamp", "");
            String nonce = root.optString("nonce", "");
            if (!expectedTimestamp.equals(timestamp) || !expectedNonce.equals(nonce)) {
                throw new IOException("Secure API response did not match the request.");
            }

            // Absent fields decode from empty strings; malformed Base64 throws
            // IllegalArgumentException, which is mapped to IOException below.
            byte[] iv = Base64.decode(root.optString("iv", ""), Base64.NO_WRAP);
            byte[] payload = Base64.decode(root.optString("payload", ""), Base64.NO_WRAP);
            String receivedMac = root.optString("mac", "");
            byte[][] responseKeys = deriveResponseKeys(clientId, deviceId, timestamp, nonce);
            byte[] macInput = concat(iv, payload, timestamp.getBytes(StandardCharsets.UTF_8), nonce.getBytes(StandardCharsets.UTF_8));
            String expectedMac = hex(hmac(HMAC_SHA256, responseKeys[1], macInput));
            // Compares the hex strings without stopping at the first differing character.
            if (!constantTimeEquals(receivedMac, expectedMac)) {
                throw new IOException("Secure API integrity validation failed.");
            }

            Cipher cipher = Cipher.getInstance(AES_CBC);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    new SecretKeySpec(responseKeys[0], "AES"),
                    new IvParameterSpec(iv)
            );
            byte[] decrypted = cipher.doFinal(payload);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (IOException ioe) {
            throw ioe;
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException exception) {
            throw new IOException("Failed to decode secure API payload.", exception);
        }
    }

    // The first 32 bytes become the AES key, the last 32 the MAC key.
    private static byte[][] deriveResponseKeys(
            String clientId,
            String deviceId,
            String timestamp,
            String nonce
    ) throws IOException {
        // Binding the keys to client, device, timestamp and nonce gives each request its own
        // response keys.
        String info = "response\n" + clientId + "\n" + deviceId + "\n" + timestamp + "\n" + nonce;
        // HMAC-SHA512 yields exactly 64 bytes, split into the two 32-byte halves below; a 32-byte
        // AES key means AES-256.
        byte[] prk = hmac(HMAC_SHA512, ApiSecurityConfig.sharedSecretBytes(), info.getBytes(StandardCharsets.UTF_8));
        byte[] encKey = new byte[32];
        byte[] macKey = new byte[32];
        System.arraycopy(prk, 0, encKey, 0, 32);
        System.arraycopy(prk, 32, macKey, 0, 32);
        return new byte[][]{encKey, macKey};
    }

    /**
     * Checked crypto errors are wrapped as IOException.
     */
    private static byte[] hmac(String algorithm, byte[] key, byte[] payload) throws IOException {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(payload);
        } catch (GeneralSecurityException exception) {
            throw new IOException("Failed to calculate secure API HMAC.", exception);
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine strips line breaks, so the returned text contains no newlines.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    // Cuts the outermost JSON object out of a body that may carry surrounding text.
    private static String extractJsonObject(String raw) throws IOException {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            throw new IOException("Empty secure API response.");
        }
        // Fast path for when the whole trimmed body is one object.
        if (value.startsWith("{") && value.endsWith("}")) {
            return value;
        }
        // Otherwise keeps the text from the first { to the last }, e.g. abc{...}xyz gives {...}.
        // With no { or no } after it, the envelope is rejected.
        int start = value.indexOf('{');
        int end = value.lastIndexOf('}');
        if (start < 0 || end <= start) {
            throw new IOException("Invalid secure API envelope.");
        }
        return value.substring(start, end + 1);
    }

    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        NONCE_RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    private static String resolveDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String existing = prefs.getString(PREF_DEVICE_ID, "");
        // Only exactly 32 lowercase hex characters are reused; anything else is replaced.
        if (existing != null && existing.matches("^[a-f0-9]{32}$")) {
            return existing;
        }
        // A dashless lowercase UUID is 32 hex characters, so it passes the check on later calls.
        String generated = UUID.randomUUID().toString().replace("-", "").toLowerCase();
        prefs.edit().putString(PREF_DEVICE_ID, generated).apply();
        return generated;
    }

    private static String resolveVersionCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // API 28 and later use the long version code; older releases read the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return String.valueOf(packageInfo.getLongVersionCode());
        }
        return String.valueOf(packageInfo.versionCode);
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking with 0xF keeps sign extension out, e.g. byte -1 gives ff.
            builder.append(Character.forDigit((item >> 4) & 0xF, 16));
            builder.append(Character.forDigit(item & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * Null or unequal lengths return false at once. Equal lengths always scan every character,
     * OR-ing the XOR of each pair.
     */
    private static boolean constantTimeEquals(String left, String right) {
        if (left == null || right == null || left.length() != right.length()) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < left.length(); i++) {
            result |= left.charAt(i) ^ right.charAt(i);
        }
        return result == 0;
    }

    /**
     * Copies the parts in argument order into one new array; each part must be non-null.
     */
    private static byte[] concat(byte[]... parts) {
        int size = 0;
        for (byte[] part : parts) {
            size += part.length;
        }
        byte[] combined = new byte[size];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, combined, offset, part.length);
            offset += part.length;
        }
        return combined;
    }
}
