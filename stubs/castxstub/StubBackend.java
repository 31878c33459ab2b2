// A stand-in for the real backend: a small HTTP server on 127.0.0.1 that does the server's side of
// SecureApiClient's protocol (signed requests, encrypted and MAC-protected envelopes), serves
// home.php and category.php from stubs/data, and serves logos, test streams and a Flussonic-style
// secure stream and an HLS playlist with its segment for the player.
package castxstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * handle adds every request to requests before choosing a route, so tests can inspect the headers
 * even of refused calls. API calls first pass checkSignature, which needs all eleven x-castx
 * headers, an HMAC-SHA256 under the shared secret of the newline-joined request fields, a key id
 * equal to the SHA-256 of the sent key, and an RSA signature by that key over the same fields; any
 * failure gives a 401 in plain JSON. Accepted calls get their data through envelope, whose AES key
 * and MAC key are the two halves of an HMAC-SHA512 tied to the request's app, device, timestamp
 * and nonce. An exception in a handler is printed, and the exchange is still closed.
 */
public final class StubBackend implements AutoCloseable {

    /** One request as received: path with its raw query, and headers with lower-cased names. */
    public static final class Recorded {
        public final String path;
        public final Map<String, String> headers;

        Recorded(String path, Map<String, String> headers) {
            this.path = path;
            this.headers = Collections.unmodifiableMap(headers);
        }

        @Override
        public String toString() {
            return path + " " + headers;
        }
    }

    private static final String API_PREFIX = "/v3/api/";
    private static final Pattern NOW_TOKEN = Pattern.compile("\\{\\{now([+-])(\\d+)([mh])\\}\\}");
    private static final Pattern SECURE_STREAM = Pattern.compile("/([^/]+)/mpegts");
    private static final DateTimeFormatter START_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] WAV = sineWav();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String clientId;
    private final byte[] secret;
    private final Path dataDir;
    private final List<Recorded> requests = new CopyOnWriteArrayList<>();

    private StubBackend(HttpServer server, String clientId, byte[] secret, Path dataDir) {
        this.server = server;
        this.clientId = clientId;
        this.secret = secret.clone();
        this.dataDir = dataDir;
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(true);
            return thread;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StubBackend start(int port, String clientId, byte[] sharedSecret, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StubBackend backend = new StubBackend(server, clientId, sharedSecret, dataDir);
        server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public String apiBaseUrl() {
        return origin() + API_PREFIX;
    }

    public List<Recorded> requests() {
        return Collections.unmodifiableList(requests);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubBackend backend = start(port, com.lordeno.v3.ApiSecurityConfig.clientId(),
                com.lordeno.v3.ApiSecurityConfig.sharedSecretBytes(), Paths.get("stubs", "data"));
        System.out.println(backend.apiBaseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((name, values) ->
                    headers.put(name.toLowerCase(Locale.ROOT), String.join(",", values)));
            requests.add(new Recorded(query == null ? path : path + "?" + query, headers));
            Matcher secure = SECURE_STREAM.matcher(path);
            if (path.startsWith(API_PREFIX)) {
                handleApi(exchange, path.substring(API_PREFIX.length()), query == null ? "" : query, headers);
            } else if (path.startsWith("/logos/") && path.endsWith(".png") && !path.endsWith("missing.png")) {
                send(exchange, 200, "image/png", png(path.substring(7, path.length() - 4)));
            } else if (path.startsWith("/streams/") && path.endsWith(".wav")) {
                sendWav(exchange, headers.get("range"));
            } else if (path.matches("/streams/[\\w.]+\\.(m3u8|ts)")
                    && Files.isRegularFile(dataDir.resolve(path.substring(9)))) {
                // An HLS media playlist and its MPEG-TS segment (AAC audio), from the data folder.
                send(exchange, 200, path.endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl",
                        Files.readAllBytes(dataDir.resolve(path.substring(9))));
            } else if (secure.matches() && validToken(secure.group(1), queryParam(query, "token"))) {
                sendWav(exchange, headers.get("range"));
            } else if (secure.matches()) {
                send(exchange, 403, "text/plain", "Forbidden".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void handleApi(HttpExchange exchange, String endpoint, String query, Map<String, String> h)
            throws Exception {
        String failure = checkSignature(exchange.getRequestMethod(), endpoint, query, h);
        if (failure != null) {
            sendJson(exchange, 401, "{\"secure\":false,\"ok\":false,\"message\":" + JSONObject.quote(failure) + "}");
            return;
        }
        String ts = h.get("x-castx-timestamp");
        String nonce = h.get("x-castx-nonce");
        String device = h.get("x-castx-device");
        String app = h.get("x-castx-app");
        if (endpoint.equals("home.php")) {
            sendJson(exchange, 200, envelope(secret, app, device, ts, nonce, randomIv(), readData("home.json")));
        } else if (endpoint.equals("category.php")) {
            String key = queryParam(query, "itemKey");
            JSONObject category = key == null ? null : new JSONObject(readData("categories.json")).optJSONObject(key);
            if (category == null) {
                String body = "{\"ok\":false,\"message\":" + JSONObject.quote("Unknown category: " + key) + "}";
                sendJson(exchange, 404, envelope(secret, app, device, ts, nonce, randomIv(), body));
            } else {
                sendJson(exchange, 200, envelope(secret, app, device, ts, nonce, randomIv(), category.toString()));
            }
        } else {
            sendJson(exchange, 404, "{\"secure\":false,\"message\":" + JSONObject.quote("Unknown endpoint: " + endpoint) + "}");
        }
    }

    /** Returns null when both signatures are valid, otherwise the reason. */
    private String checkSignature(String method, String endpoint, String query, Map<String, String> h) {
        String[] names = {"x-castx-timestamp", "x-castx-nonce", "x-castx-app", "x-castx-device", "x-castx-package",
                "x-castx-version-code", "x-castx-app-cert", "x-castx-key-id", "x-castx-key",
                "x-castx-device-signature", "x-castx-signature"};
        for (String name : names) {
            if (h.get(name) == null || h.get(name).isEmpty()) {
                return "Missing request signature.";
            }
        }
        if (!clientId.equals(h.get("x-castx-app"))) {
            return "Unknown client.";
        }
        String base = method.toUpperCase(Locale.ROOT) + "\n" + endpoint + "\n" + query
                + "\n" + h.get("x-castx-timestamp") + "\n" + h.get("x-castx-nonce") + "\n" + h.get("x-castx-app")
                + "\n" + h.get("x-castx-device") + "\n" + h.get("x-castx-package") + "\n" + h.get("x-castx-version-code")
                + "\n" + h.get("x-castx-app-cert") + "\n" + h.get("x-castx-key-id");
        byte[] baseBytes = base.getBytes(StandardCharsets.UTF_8);
        try {
            String expected = hex(hmac("HmacSHA256", secret, baseBytes));
            if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                    h.get("x-castx-signature").getBytes(StandardCharsets.US_ASCII))) {
                return "Invalid request signature.";
            }
            byte[] keyDer = Base64.getDecoder().decode(h.get("x-castx-key"));
            if (!hex(MessageDigest.getInstance("SHA-256").digest(keyDer)).equals(h.get("x-castx-key-id"))) {
                return "Invalid device key.";
            }
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyDer));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(baseBytes);
            if (!verifier.verify(Base64.getDecoder().decode(h.get("x-castx-device-signature")))) {
                return "Invalid device signature.";
            }
            return null;
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return "Invalid device signature.";
        }
    }

    /** The secure envelope of PROTOCOL.md 2.2 around a UTF-8 JSON plaintext. */
    static String envelope(byte[] secret, String clientId, String deviceId, String ts, String nonce, byte[] iv,
                           String plaintext) throws GeneralSecurityException {
        String info = "response\n" + clientId + "\n" + deviceId + "\n" + ts + "\n" + nonce;
        byte[] okm = hmac("HmacSHA512", secret, info.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(okm, 0, 32, "AES"), new IvParameterSpec(iv));
        byte[] payload = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream macInput = new ByteArrayOutputStream();
        macInput.writeBytes(iv);
        macInput.writeBytes(payload);
        macInput.writeBytes(ts.getBytes(StandardCharsets.UTF_8));
        macInput.writeBytes(nonce.getBytes(StandardCharsets.UTF_8));
        byte[] mac = hmac("HmacSHA256", Arrays.copyOfRange(okm, 32, 64), macInput.toByteArray());
        return "{\"secure\":true,\"timestamp\":" + JSONObject.quote(ts) + ",\"nonce\":" + JSONObject.quote(nonce)
                + ",\"iv\":\"" + Base64.getEncoder().encodeToString(iv)
                + "\",\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\",\"mac\":\"" + hex(mac) + "\"}";
    }

    /** A data file with {{base}} and {{now±Nm|h}} tokens replaced. */
    private String readData(String name) throws IOException {
        String text = new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8)
                .replace("{{base}}", origin());
        Matcher matcher = NOW_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        LocalDateTime now = LocalDateTime.now();
        while (matcher.find()) {
            long minutes = Long.parseLong(matcher.group(2)) * (matcher.group(3).equals("h") ? 60 : 1);
            LocalDateTime time = matcher.group(1).equals("+") ? now.plusMinutes(minutes) : now.minusMinutes(minutes);
            matcher.appendReplacement(out, time.format(START_TIME));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Flussonic token: sha1hex(name + ip + start + end + key + salt)-salt-end-start, ip empty. */
    private boolean validToken(String name, String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("-");
        if (parts.length != 4) {
            return false;
        }
        String key = new JSONObject(readData("home.json")).getJSONObject("app").getJSONObject("player")
                .getJSONObject("secureLink").optString("key", "");
        String hash = hex(MessageDigest.getInstance("SHA-1").digest(
                (name + "" + parts[3] + parts[2] + key + parts[1]).getBytes(StandardCharsets.UTF_8)));
        long now = System.currentTimeMillis() / 1000L;
        try {
            return MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII), parts[0].getBytes(StandardCharsets.US_ASCII))
                    && now >= Long.parseLong(parts[3]) && now <= Long.parseLong(parts[2]);
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void sendWav(HttpExchange exchange, String range) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (matcher == null || !matcher.matches()) {
            send(exchange, 200, "audio/wav", WAV);
            return;
        }
        long from = Long.parseLong(matcher.group(1));
        long to = matcher.group(2).isEmpty() ? WAV.length - 1 : Math.min(Long.parseLong(matcher.group(2)), WAV.length - 1);
        if (from >= WAV.length || from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + WAV.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + WAV.length);
        send(exchange, 206, "audio/wav", Arrays.copyOfRange(WAV, (int) from, (int) to + 1));
    }

    private static void sendJson(HttpExchange exchange, int code, String json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 32x32 solid PNG whose colour comes from the name's hash. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, name.hashCode() & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Two seconds of a 440 Hz sine, 8 kHz mono 16-bit PCM, as a WAV file. */
    private static byte[] sineWav() {
        int samples = 16000;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buffer.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000.0) * 8000));
        }
        return buffer.array();
    }

    private static byte[] randomIv() {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        return iv;
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value));
        }
        return builder.toString();
    }
}
