/*
 * Signs outgoing HTTP requests with an EC key on the secp256r1 curve, then sets the timestamp,
 * nonce and signature as request headers. Above API level N_MR1 the key pair lives in the Android
 * keystore under a fixed alias, and ensureSigningKey creates it on first use. On older levels, or
 * when any keystore step throws, fallbackKeyPair creates a software pair once and keeps it
 * Base64-encoded in private SharedPreferences. publicKeyBase64 and signRequest pick their key by
 * the same API-level and exception rule, so the exported public key matches the signing key
 * whenever both take the same branch.
 */
package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public abstract class RequestSigner {
    /**
     * Shared by signRequest for nonces and by fallbackKeyPair for key generation.
     */
    public static final SecureRandom random = new SecureRandom();

    public static void ensureSigningKey(KeyStore keyStore)
            throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
                   NoSuchProviderException {
        // The early return keeps one key pair under the alias across calls instead of generating a
        // new one each time.
        if (keyStore.containsAlias("lordeno_v300_api_signing")) return;
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore");
        // The key is limited to sign/verify with SHA-256 on secp256r1, which matches the
        // SHA256withECDSA signer in signRequest. No user authentication is required, so signing
        // needs no unlock prompt.
        generator.initialize(new KeyGenParameterSpec.Builder(
                "lordeno_v300_api_signing",
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build());
        generator.generateKeyPair();
    }

    public static KeyPair fallbackKeyPair(Context context)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeySpecException {
        // A null context fails fast with an unchecked exception, before any preference access.
        if (context == null) throw new IllegalStateException("Context required");
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("lordeno_request_signer", Context.MODE_PRIVATE);
        String privateEncoded = preferences.getString("fallback_private_key", "");
        String publicEncoded = preferences.getString("fallback_public_key", "");
        KeyFactory factory = KeyFactory.getInstance(KeyProperties.KEY_ALGORITHM_EC);
        // Both encodings must be present to reuse the pair. If either is empty, a new pair is
        // generated and both entries are overwritten. A stored value that fails to decode or parse
        // throws instead of regenerating.
        if (!privateEncoded.isEmpty() && !publicEncoded.isEmpty()) {
            PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateEncoded, Base64.NO_WRAP)));
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.decode(publicEncoded, Base64.NO_WRAP)));
            return new KeyPair(publicKey, privateKey);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);
        generator.initialize(new ECGenParameterSpec("secp256r1"), random);
        KeyPair keyPair = generator.generateKeyPair();
        // apply() persists asynchronously, so the new pair is returned before the write is
        // guaranteed on disk.
        preferences.edit()
                .putString("fallback_private_key", Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP))
                .putString("fallback_public_key", Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP))
                .apply();
        return keyPair;
    }

    public static String publicKeyBase64(Context context) {
        try {
            PublicKey publicKey;
            // API 25 and below skip the keystore entirely.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                publicKey = fallbackKeyPair(context).getPublic();
            } else {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    ensureSigningKey(keyStore);
                    // If getCertificate returns null, the resulting exception is caught and the
                    // software pair is used instead.
                    publicKey = keyStore.getCertificate("lordeno_v300_api_signing").getPublicKey();
                } catch (Exception error) {
                    publicKey = fallbackKeyPair(context).getPublic();
                }
            }
            return Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        } catch (Exception error) {
            return "";
        }
    }

    public static void signRequest(HttpURLConnection client, Context context,
                                   String method, String path, String body)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
                   SignatureException, InvalidKeySpecException {
        // The timestamp is in whole seconds, e.g. 12345678 ms becomes "12345".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
        byte[] nonceBytes = new byte[24];
        random.nextBytes(nonceBytes);
        // 24 bytes is a multiple of 3, so the nonce is exactly 32 URL-safe characters with no
        // padding to strip.
        String nonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        // Hex-encoded SHA-256 of the request body
        byte[] bodyDigest = MessageDigest.getInstance("SHA-256")
                .digest((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        StringBuilder hashBuilder = new StringBuilder(bodyDigest.length * 2);
        for (byte item : bodyDigest) {
            // Masking with 0xff turns the signed byte into 0–255, so byte -1 prints "ff" rather
            // than a sign-extended value.
            hashBuilder.append(String.format("%02x", item & 0xff));
        }
        String payloadHash = hashBuilder.toString();
        // Five newline-joined fields are signed. A null body hashes as the empty string and a null
        // path becomes "". A verifier has to rebuild this exact string byte for byte, including
        // the trimmed path.
        String payload = method + "\n" + timestamp + "\n" + nonce + "\n" + (path == null ? "" : path.trim()) + "\n" + payloadHash;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        PrivateKey privateKey;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            privateKey = fallbackKeyPair(context).getPrivate();
        } else {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                ensureSigningKey(keyStore);
                // The keystore key has no password, hence null. Any failure here, including a
                // failed cast, drops to the software key.
                privateKey = (PrivateKey) keyStore.getKey("lordeno_v300_api_signing", null);
            } catch (Exception error) {
                privateKey = fallbackKeyPair(context).getPrivate();
            }
        }
        signer.initSign(privateKey);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        // HttpURLConnection rejects setRequestProperty once connected, so signRequest must run
        // before the request is sent. If signing throws earlier, no headers are set.
        client.setRequestProperty("X-CastX-Timestamp", timestamp);
        client.setRequestProperty("X-CastX-Nonce", nonce);
        client.setRequestProperty("X-CastX-Signature", signature);
    }
}
