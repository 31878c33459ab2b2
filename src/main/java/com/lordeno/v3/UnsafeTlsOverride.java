package com.lordeno.v3;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A switch, off unless the JVM system property castx.tls.unsafe is "true": then every HTTPS
 * connection of the process trusts any certificate and host name. Off, it changes nothing.
 */
public final class UnsafeTlsOverride {

    public static final String SWITCH_PROPERTY = "castx.tls.unsafe";

    private UnsafeTlsOverride() {
    }

    public static void installIfEnabled() {
        if (!Boolean.getBoolean(SWITCH_PROPERTY)) {
            return;
        }
        try {
            TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
        } catch (Exception ignored) {
            // The override is best effort; the default TLS setup stays in place.
        }
    }
}
