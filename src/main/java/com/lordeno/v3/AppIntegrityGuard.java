/*
 * Checks that the running package is signed by one of a fixed list of certificates. enforce gets
 * the lowercase hex SHA-256 of the first signing certificate from currentSignatureSha256 and
 * compares it with each EXPECTED_SHA256 entry. A mismatch or any failure along the way ends in a
 * SecurityException. After the first successful lookup, the digest is kept in a volatile static
 * field, so later calls skip PackageManager.
 */
package com.lordeno.v3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

public final class AppIntegrityGuard {

    private static volatile String cachedCurrentSignatureSha256;

    private static final String[] EXPECTED_SHA256 = new String[]{
            "194f1e819a329323abc7572fe3c6d27d2c9d4f8db54e25fa353867e53526b230",
            "0bc79bf0c16443e5af5dd9a829c0979491f8ac75427e21174bb2e506b500b235"
    };

    private AppIntegrityGuard() {
    }

    /**
     * The mismatch SecurityException thrown inside the try is caught by the same catch and
     * wrapped. Callers therefore always see the "integrity check failed" message, with the
     * specific reason as its cause.
     */
    public static void enforce(final Context context) {
        try {
            final String signature = currentSignatureSha256(context);
            if (!isAllowedSignature(signature)) {
                throw new SecurityException("Application signature verification failed.");
            }
        } catch (Exception exception) {
            throw new SecurityException("Application integrity check failed.", exception);
        }
    }

    /**
     * Returns only the first entry of the list, even though isAllowedSignature accepts any entry.
     */
    public static String expectedSignatureSha256() {
        return EXPECTED_SHA256[0];
    }

    /**
     * Double-checked caching: the volatile field is read once into a local for the lock-free path.
     * The value is checked again under the class lock, so threads racing on the first call resolve
     * the digest only once. context is used only on that first call.
     */
    public static String currentSignatureSha256(final Context context) throws Exception {
        final String cached = cachedCurrentSignatureSha256;
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        synchronized (AppIntegrityGuard.class) {
            if (cachedCurrentSignatureSha256 == null || cachedCurrentSignatureSha256.isEmpty()) {
                cachedCurrentSignatureSha256 = resolveCurrentSignatureSha256(context);
            }
            return cachedCurrentSignatureSha256;
        }
    }

    private static String resolveCurrentSignatureSha256(final Context context) throws Exception {
        final PackageManager packageManager = context.getPackageManager();
        // From API 28, signingInfo is used. When the package has several signers, the current APK
        // content signers are read; otherwise the signing certificate history is read. In both
        // cases only index 0 is hashed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES
            );
            if (packageInfo.signingInfo == null) {
                throw new SecurityException("Missing signing information.");
            }
            final Signature[] signatures = packageInfo.signingInfo.hasMultipleSigners()
                    ? packageInfo.signingInfo.getApkContentsSigners()
                    : packageInfo.signingInfo.getSigningCertificateHistory();
            if (signatures == null || signatures.length == 0) {
                throw new SecurityException("No package signatures found.");
            }
            return sha256(signatures[0].toByteArray());
        }
        //noinspection deprecation
        final PackageInfo packageInfo = packageManager.getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_SIGNATURES
        );
        //noinspection deprecation
        if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
            throw new SecurityException("No legacy package signatures found.");
        }
        //noinspection deprecation
        return sha256(packageInfo.signatures[0].toByteArray());
    }

    /**
     * Returns 64 lowercase hex characters for the 32-byte digest. Formatting a byte with %02x
     * gives its unsigned value, so the byte -1 becomes "ff" and the byte 10 becomes "0a".
     */
    private static String sha256(final byte[] data) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hashed = digest.digest(data);
        final StringBuilder builder = new StringBuilder(hashed.length * 2);
        for (byte value : hashed) {
            builder.append(String.format(Locale.US, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * Null or empty input is rejected outright. equalsIgnoreCase also accepts an uppercase hex
     * string for the same digest.
     */
    private static boolean isAllowedSignature(final String currentSignature) {
        if (currentSignature == null || currentSignature.isEmpty()) {
            return false;
        }
        for (String expectedSignature : EXPECTED_SHA256) {
            if (expectedSignature.equalsIgnoreCase(currentSignature)) {
                return true;
            }
        }
        return false;
    }
}
