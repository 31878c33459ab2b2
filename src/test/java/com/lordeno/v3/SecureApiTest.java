/*
 * Robolectric tests of the signed and encrypted API client against the stub backend. They cover
 * SecureApiClient.get for home and category, HomeApiUtils for base URL resolution and parsed home
 * data, and ApiCertificatePinning.verify. failureOf runs a call and returns its exception message,
 * so most checks compare the exact text that the client or the server produced. The tamper test
 * places a local HttpServer relay between client and stub that alters one envelope field. The
 * refusal test starts extra stub backends with another secret or with a home file that answers
 * ok:false. tearDown closes the stub and clears the pin property.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import castxstub.StubBackend;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecureApiTest {

    private StubBackend backend;
    private Context context;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        context = TestHost.context();
    }

    @After
    public void tearDown() {
        backend.close();
        System.clearProperty(ApiCertificatePinning.PINS_PROPERTY);
    }

    private static String failureOf(Call call) {
        try {
            call.run();
        } catch (Exception exception) {
            // Returns the message of whatever exception the call throws; a call that completes
            // normally fails the test instead.
            return exception.getMessage();
        }
        throw new AssertionError("The call did not fail.");
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so API calls can be passed as
     * lambdas.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void signedRequestReturnsTheDecryptedHomePayload() throws Exception {
        JSONObject home = new JSONObject(SecureApiClient.get(context, "home.php"));
        assertTrue(home.getBoolean("ok"));
        // The decrypted config names the stub's own origin as the secure link host.
        assertEquals(backend.origin(), home.getJSONObject("app").getJSONObject("player")
                .getJSONObject("secureLink").getString("host"));
    }

    @Test
    public void tamperedEnvelopesAreRejected() throws Exception {
        // A one-element array lets the handler lambda see the field name the test sets between
        // calls.
        String[] field = {""};
        // Relays the stub's answer with one envelope field altered.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange repeats the request against the stub with the same path and query.
        relay.createContext("/", exchange -> {
            HttpURLConnection upstream = (HttpURLConnection) new URL(backend.origin() + exchange.getRequestURI()).openConnection();
            exchange.getRequestHeaders().forEach((name, values) -> {
                // Only headers whose names start with x-castx- are forwarded, with their first
                // value; the refusal test shows the stub rejects requests that lack a signature.
                if (name.toLowerCase().startsWith("x-castx-")) {
                    upstream.setRequestProperty(name, values.get(0));
                }
            });
            JSONObject envelope;
            try (InputStream in = upstream.getInputStream()) {
                envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                String value = envelope.getString(field[0]);
                // Changes the first character only: a leading '0' becomes '1' and anything else
                // becomes '0', so the value always differs and keeps its length. For example,
                // "7f3" becomes "0f3" and "0f3" becomes "1f3".
                envelope.put(field[0], (value.charAt(0) == '0' ? "1" : "0") + value.substring(1));
            } catch (JSONException exception) {
                // JSONException is not an IOException, so it is wrapped to fit the handler's
                // signature.
                throw new IOException(exception);
            }
            byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        try {
            System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, "http://127.0.0.1:" + relay.getAddress().getPort() + "/v3/api/");
            field[0] = "mac";
            // An altered mac is reported as an integrity failure.
            assertEquals("Secure API integrity validation failed.", failureOf(() -> SecureApiClient.get(context, "home.php")));
            field[0] = "timestamp";
            // Altered timestamp or nonce values are reported as a response that does not match the
            // request, not as an integrity failure.
            assertEquals("Secure API response did not match the request.", failureOf(() -> SecureApiClient.get(context, "home.php")));
            field[0] = "nonce";
            assertEquals("Secure API response did not match the request.", failureOf(() -> SecureApiClient.get(context, "home.php")));
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            relay.stop(0);
        }
    }

    @Test
    public void categoryIsAnsweredByItemKeyAndAnUnknownKeyGivesTheServersMessage() throws Exception {
        JSONObject news = new JSONObject(SecureApiClient.get(context, "category.php", Collections.singletonMap("itemKey", "news")));
        assertEquals("أخبار", news.getJSONObject("category").getString("title"));
        assertEquals(202, news.getJSONArray("channels").getJSONObject(1).getInt("id"));
        // The itemKey parameter travels in the query string of the first request the stub
        // recorded.
        assertTrue(backend.requests().get(0).path.endsWith("/category.php?itemKey=news"));

        // The server's text, which echoes the key, comes back unchanged as the exception message.
        assertEquals("Unknown category: no such", failureOf(() ->
                SecureApiClient.get(context, "category.php", Collections.singletonMap("itemKey", "no such"))));
    }

    @Test
    public void refusalsSurfaceTheServersMessage() throws Exception {
        // An unsigned request is refused by the backend.
        HttpURLConnection unsigned = (HttpURLConnection) new URL(backend.apiBaseUrl() + "home.php").openConnection();
        // A plain connection sends no signature headers, so the stub answers 401 and its message
        // is read from the error stream.
        assertEquals(401, unsigned.getResponseCode());
        assertTrue(new String(unsigned.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("Missing request signature."));

        // A backend with another secret refuses the client's signature, and the client reports why.
        try (StubBackend other = StubBackend.start(0, ApiSecurityConfig.clientId(),
                "another-secret".getBytes(StandardCharsets.UTF_8), Paths.get("stubs/data"))) {
            // The client still signs with its own secret, which this backend does not share.
            System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, other.apiBaseUrl());
            assertEquals("Invalid request signature.", failureOf(() -> SecureApiClient.get(context, "home.php")));
        }

        // ok:false in an accepted answer fails with the server's message.
        Path data = Files.createTempDirectory("castx-paused");
        // Only home.json is written, which is all that fetchHomeResponse requests.
        Files.writeString(data.resolve("home.json"), "{\"ok\":false,\"message\":\"Service paused\"}");
        try (StubBackend paused = StubBackend.start(0, ApiSecurityConfig.clientId(), ApiSecurityConfig.sharedSecretBytes(), data)) {
            System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, paused.apiBaseUrl());
            // This answer is accepted and decrypted; the failure comes from ok being false, with
            // the message field as the exception text.
            assertEquals("Service paused", failureOf(() -> HomeApiUtils.fetchHomeResponse(context)));
        }
    }

    @Test
    public void fetchHomeResponseGivesTheListsWithMatchesByStartTimeAndSavesTheConfig() throws Exception {
        HomeApiUtils.HomeResponse home = HomeApiUtils.fetchHomeResponse(context);
        assertEquals(2, home.featuredCategories.size());
        assertEquals(3, home.allCategories.size());
        assertEquals("kids", home.allCategories.get(2).getItemKey());
        // The stub lists matches 1..4; by start time they are 4 (4 h ago), 1, 2, 3 (in 5 h).
        List<MatchItem> matches = home.matches;
        assertEquals(4, matches.size());
        // Expected ids in start-time order.
        int[] order = {4, 1, 2, 3};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], matches.get(i).getId());
        }
        // fetchHomeResponse also stores the config, which is read back here.
        AppConfig saved = AppSettingsStore.read(context);
        assertEquals("stub-secure-link-key", saved.getSecureKey());
        assertEquals(backend.origin(), saved.getSecureHost());
    }

    @Test
    public void apiBaseUrlRefusesPlaceholdersAndEndsWithASlash() throws Exception {
        String notConfigured = context.getString(R.string.api_not_configured);
        // A blank value and two example URLs, one of them without a trailing slash, are all
        // refused with the same resource string.
        for (String placeholder : new String[]{" ", "https://your-domain.example/v3/api/", "https://api.example.com/v3/api"}) {
            System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, placeholder);
            assertEquals(notConfigured, failureOf(() -> HomeApiUtils.resolveApiBaseUrl(context)));
        }
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.origin() + "/v3/api");
        // A base without the trailing slash is accepted and returned with one appended, equal to
        // the stub's apiBaseUrl.
        assertEquals(backend.apiBaseUrl(), HomeApiUtils.resolveApiBaseUrl(context));
    }

    @Test
    public void pinningAcceptsOnlyAPinnedServerKey() throws Exception {
        Certificate certificate = selfSignedCertificate();
        // This connection never connects and reports the generated certificate as the server
        // chain, so verify runs without a TLS server.
        HttpsURLConnection connection = new HttpsURLConnection(new URL("https://127.0.0.1/")) {
            @Override public String getCipherSuite() { return "TLS_AES_128_GCM_SHA256"; }
            @Override public Certificate[] getLocalCertificates() { return null; }
            @Override public Certificate[] getServerCertificates() { return new Certificate[]{certificate}; }
            @Override public void disconnect() { }
            @Override public boolean usingProxy() { return false; }
            @Override public void connect() { }
        };
        // The pin is the Base64 of the SHA-256 digest of the certificate's encoded public key.
        String pin = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
        // A single pin that is not the certificate's makes verify throw.
        System.setProperty(ApiCertificatePinning.PINS_PROPERTY, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertEquals("Server certificate does not match the pinned keys.",
                failureOf(() -> ApiCertificatePinning.verify(connection)));
        // A comma-and-space separated list with the matching pin second shows that any listed pin
        // is enough and that surrounding spaces are tolerated.
        System.setProperty(ApiCertificatePinning.PINS_PROPERTY, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=, " + pin);
        // Passing means verify returns without throwing.
        ApiCertificatePinning.verify(connection);
    }

    private static Certificate selfSignedCertificate() throws Exception {
        Path store = Files.createTempDirectory("castx-pin").resolve("server.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A zero exit code is required before the store is read.
        assertEquals(0, keytool.waitFor());
        // Reads the certificate back by its alias, opening the store with the same password it was
        // created with.
        return KeyStore.getInstance(store.toFile(), "changeit".toCharArray()).getCertificate("server");
    }
}
