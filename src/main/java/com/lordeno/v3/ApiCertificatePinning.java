package com.lordeno.v3;

import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Public-key pinning for the API's HTTPS connections. The pins are Base64 SHA-256 digests of the
 * server certificate's public key (SubjectPublicKeyInfo DER), configured as a comma-separated list
 * in the JVM system property castx.api.pins. With no pins configured, pinning is off.
 */
public final class ApiCertificatePinning {

    public static final String PINS_PROPERTY = "castx.api.pins";

    private ApiCertificatePinning() {
    }

    /**
     * With pins configured, the handshake trusts only a server whose certificate carries a pinned
     * key.
     */
    public static void configure(HttpsURLConnection connection) throws IOException {
        if (pins().isEmpty()) {
            return;
        }
        TrustManager pinnedTrust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("Client certificates are not accepted.");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !isPinned(chain[0])) {
                    throw new CertificateException("Server certificate is not pinned.");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{pinnedTrust}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
        } catch (Exception exception) {
            throw new IOException("Failed to configure certificate pinning.", exception);
        }
    }

    /**
     * Runs after the handshake: the server's leaf certificate must carry a pinned key.
     */
    public static void verify(HttpsURLConnection connection) throws IOException {
        if (pins().isEmpty()) {
            return;
        }
        Certificate[] certificates = connection.getServerCertificates();
        if (certificates == null || certificates.length == 0 || !isPinned(certificates[0])) {
            throw new IOException("Server certificate does not match the pinned keys.");
        }
    }

    private static boolean isPinned(Certificate certificate) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded());
            return pins().contains(Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception exception) {
            return false;
        }
    }

    private static List<String> pins() {
        List<String> pins = new ArrayList<>();
        for (String pin : System.getProperty(PINS_PROPERTY, "").split(",")) {
            if (!pin.trim().isEmpty()) {
                pins.add(pin.trim());
            }
        }
        return pins;
    }
}
