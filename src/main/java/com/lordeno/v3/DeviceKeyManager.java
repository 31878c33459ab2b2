/*
 * Gives the app one RSA signing identity backed by the Android Keystore, created on first use and
 * then cached for the life of the process. resolve uses double-checked locking on a volatile
 * field, so concurrent first callers share a single load. loadOrCreate makes the key pair under a
 * fixed alias if it is missing or incomplete. It then derives a Base64 public key and a hex
 * SHA-256 key id from the certificate. DeviceIdentity signs UTF-8 payloads with the keystore
 * private key.
 */
package com.lordeno.v3;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Locale;

public final class DeviceKeyManager {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "castx_device_signing_key";
    /**
     * Read without locking on the fast path; volatile ensures that read sees a fully built
     * identity.
     */
    private static volatile DeviceIdentity cachedIdentity;

    private DeviceKeyManager() {
    }

    public static DeviceIdentity resolve(Context context) throws Exception {
        DeviceIdentity current = cachedIdentity;
        if (current != null) {
            return current;
        }

        synchronized (DeviceKeyManager.class) {
            if (cachedIdentity == null) {
                // The null check is repeated under the lock so only one thread runs loadOrCreate;
                // if it throws, the cache stays null and the next call retries.
                cachedIdentity = loadOrCreate(context.getApplicationContext());
            }
            return cachedIdentity;
        }
    }

    private static DeviceIdentity loadOrCreate(Context context) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A keystore must be loaded before use; it is loaded again after generation so the new
        // alias is read back.
        keyStore.load(null);

        if (!keyStore.containsAlias(KEY_ALIAS)) {
            generateKeyPair(context);
            keyStore.load(null);
        }

        Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
        // An alias that exists but lacks a certificate or private key is deleted and regenerated
        // once; if that also fails, SecurityException is raised.
        if (certificate == null || privateKey == null) {
            keyStore.deleteEntry(KEY_ALIAS);
            generateKeyPair(context);
            keyStore.load(null);
            certificate = keyStore.getCertificate(KEY_ALIAS);
            privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
        }
        if (certificate == null || privateKey == null) {
            throw new SecurityException("Failed to initialize device identity.");
        }

        // The key id is the lowercase hex SHA-256 of the encoded public key, 64 characters, so it
        // changes only when the key pair is regenerated.
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        String publicKeyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP);
        String keyId = sha256(publicKey);
        return new DeviceIdentity(publicKeyBase64, keyId, privateKey);
    }

    private static void generateKeyPair(Context context) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
        // Signing is limited to SHA-256 or SHA-512 digests with PKCS#1 v1.5 padding; sign() uses
        // SHA256withRSA, so any change to that algorithm must still be allowed here.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
        )
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setKeySize(2048)
                .setUserAuthenticationRequired(false)
                .build();
        generator.initialize(spec);
        generator.generateKeyPair();
    }

    private static String sha256(byte[] input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(input);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            // Each byte becomes two hex digits, with negative bytes printed unsigned (for example
            // -1 gives "ff"); Locale.US keeps the digits ASCII.
            hex.append(String.format(Locale.US, "%02x", value));
        }
        return hex.toString();
    }

    public static final class DeviceIdentity {
        private final String publicKeyBase64;
        private final String keyId;
        private final PrivateKey privateKey;

        private DeviceIdentity(String publicKeyBase64, String keyId, PrivateKey privateKey) {
            this.publicKeyBase64 = publicKeyBase64;
            this.keyId = keyId;
            this.privateKey = privateKey;
        }

        public String publicKeyBase64() {
            return publicKeyBase64;
        }

        public String keyId() {
            return keyId;
        }

        public String sign(String payload) throws Exception {
            // A new Signature per call keeps concurrent sign calls from sharing state; the result
            // can be checked against publicKeyBase64.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        }
    }
}
