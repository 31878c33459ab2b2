/*
 * Gathers device-integrity checks, stable identifiers and an encrypted key-value store backed by
 * one private SharedPreferences file. detectTampering runs debugger checks first, then hook checks
 * (known files, /proc entries and local ports), and returns a message for the first hit or null.
 * writeSecureValue and readSecureValue keep each value under its name plus a name+"_iv" entry.
 * Above N_MR1 values use AES-GCM with a keystore key; older levels use "legacy:"-prefixed Base64.
 * readSecureValue also routes "fallback:"-prefixed or old-device entries to CBC decryption with a
 * key derived by PBKDF2. validateSession reads the stored activation token and, if one exists,
 * hands it with the device fingerprint to a BackgroundTask on the caller's executor.
 */
package app.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.ui.BackgroundTask;

public abstract class SecurityGuard {
    private static final String PREF_SECURE_STORE = "castx_secure_store";
    /**
     * Keystore alias of the AES key used by writeSecureValue and readSecureValue.
     */
    private static final String KEY_AES_ALIAS = "lordeno_v300_store";
    /**
     * The result is always 64 lowercase hex characters. Locale.US keeps the digits ASCII whatever
     * the device locale.
     */
    public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] raw = digest.digest(bytes);
        StringBuilder out = new StringBuilder(raw.length * 2);
        for (byte item : raw) {
            out.append(String.format(Locale.US, "%02x", item & 0xFF));
        }
        return out.toString();
    }

    /**
     * Returns "" for a null context, missing signing info, no signatures or any exception.
     */
    public static String appSignatureHash(Context context) {
        if (context == null) return "";
        try {
            PackageManager packageManager = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (info.signingInfo == null) return "";
                // With several signers the current content signers are used; otherwise the
                // signing-certificate history.
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            } else {
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) return "";
            for (Signature signature : signatures) {
                String hash = sha256Hex(signature.toByteArray());
                // sha256Hex never returns an empty string, so the first signature in the chosen
                // array decides the result.
                if (!hash.isEmpty()) return hash;
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Requires a non-null context. A missing ANDROID_ID becomes "unknown". The 32-byte digest
     * encodes to 44 URL-safe characters ending in one "=", and stripping it leaves 43.
     */
    public static String deviceFingerprint(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String input = context.getPackageName() + ":" + (androidId == null ? "unknown" : androidId);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.URL_SAFE).replace("=", "");
        } catch (Exception error) {
            // If SHA-256 is unavailable, the hex of the input's String.hashCode is returned
            // instead, which is a much shorter value.
            return Integer.toHexString(input.hashCode());
        }
    }

    public static String detectTampering(Context context) {
        // Debugging is checked first, so a debuggable build reports that message even when hook
        // markers are also present.
        if (isDebuggingActive(context)) return "Debugging is not allowed";
        if (containsKnownRuntimeHook()) return "Runtime hook is not allowed";

        return null;
    }

    private static boolean isDebuggingActive(Context context) {
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
        if (context != null) {
            try {
                // A debuggable build counts as debugging even with no debugger attached.
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    return true;
            } catch (Exception ignore) {
            }
        }
        // A non-zero tracer PID means another process is tracing this one.
        if (tracerPid() > 0) return true;
        return false;
    }

    private static int tracerPid() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:"))
                    return Integer.parseInt(line.substring(10).trim());
            }
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Markers are matched as substrings of lowercased lines, so entries must stay lowercase to
     * ever match.
     */
    public static final String[] fridaNames = {
            "frida", "gum-js-loop", "gmain", "re.frida.server", "frida-agent", "frida-gadget",
            "xposed", "substrate", "zygisk"
    };
    public static final String[] fridaPaths = {
            "/data/local/tmp/frida-server",
            "/data/local/tmp/re.frida.server",
            "/data/local/tmp/frida",
            "/data/local/tmp/frida-gadget.so",
            "/sdcard/frida-server"
    };
    /**
     * Each listed port gets a short connect attempt to the loopback address.
     */
    public static final int[] debuggerPorts = {27042, 27043};

    private static boolean containsKnownRuntimeHook() {
        for (String path : fridaPaths) {
            try {
                if (new File(path).exists()) return true;
            } catch (Exception ignore) {
            }
        }
        // The maps file lists mapped libraries, and each thread's comm and status name the thread,
        // so any marker found there ends the check.
        if (containsHookMarker(new File("/proc/self/maps"))) return true;
        File[] tasks = new File("/proc/self/task").listFiles();
        if (tasks != null) {
            for (File task : tasks) {
                if (containsHookMarker(new File(task, "comm"))
                        || containsHookMarker(new File(task, "status"))) return true;
            }
        }
        // A successful local connection means a hooking server is listening
        for (int port : debuggerPorts) {
            try (Socket socket = new Socket()) {
                // The 90 ms timeout bounds the wait per port. Refusal or timeout is caught and the
                // next port is tried.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 90);
                return true;
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * Any read failure, including a missing file, yields false, so an unreadable file counts as
     * containing no marker.
     */
    public static boolean containsHookMarker(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.US);
                for (String marker : fridaNames) {
                    if (lower.contains(marker)) return true;
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Returns true as soon as any network reports VPN transport. A null context or manager, or any
     * exception, returns false.
     */
    public static boolean isVpnActive(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        try {
            Network[] networks = manager.getAllNetworks();
            if (networks == null) return false;
            for (Network network : networks) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public static SharedPreferences securePrefs(Context context) {
        return context.getSharedPreferences(PREF_SECURE_STORE, Context.MODE_PRIVATE);
    }

    /**
     * The key is created once under the alias and reused afterwards. Randomized encryption is
     * required, so the cipher picks each IV itself and callers must store it.
     */
    public static SecretKey getOrCreateStoreKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                   NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                   CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_AES_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_AES_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_AES_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * The salt is 16 random bytes, made once and persisted. PBKDF2 with 12000 iterations yields 32
     * bytes, and their SHA-256 is again 32 bytes, which copyOf keeps whole as an AES-256 key.
     * Because Build.FINGERPRINT is part of the input, a changed build fingerprint yields a
     * different key, and decryptFallback then returns null.
     */
    public static SecretKeySpec deriveFallbackKey(Context context)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SharedPreferences preferences = securePrefs(context);
        String saltValue = preferences.getString("fallback_salt", "");
        if (saltValue.isEmpty()) {
            byte[] saltBytes = new byte[16];
            new SecureRandom().nextBytes(saltBytes);
            saltValue = Base64.encodeToString(saltBytes, Base64.NO_WRAP);
            context.getSharedPreferences(PREF_SECURE_STORE, Context.MODE_PRIVATE)
                    .edit().putString("fallback_salt", saltValue).apply();
        }
        String material = context.getPackageName() + ":" + Build.FINGERPRINT;
        PBEKeySpec spec = new PBEKeySpec(material.toCharArray(),
                Base64.decode(saltValue, Base64.NO_WRAP),
                12000,
                256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] raw = factory.generateSecret(spec).getEncoded();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return new SecretKeySpec(Arrays.copyOf(digest.digest(raw), 32), "AES");
    }

    /**
     * Clearing also removes the fallback salt, so the next derived fallback key differs from any
     * earlier one.
     */
    public static void clearSecureStore(Context context) {
        securePrefs(context).edit().clear().apply();
    }

    public static void writeSecureValue(Context context, String name, String value) {
        // On old levels the value is only Base64-encoded. The "_iv" entry holds just the prefix,
        // so readSecureValue's null check still passes. commit() writes synchronously.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            securePrefs(context).edit()
                    .putString(name, "legacy:" + Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                    .putString(name + "_iv", "legacy:")
                    .commit();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates one and getIV() reads it back for
            // storage.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateStoreKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            securePrefs(context).edit()
                    .putString(name, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(name + "_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
        } catch (Exception error) {
            // On any failure both entries are removed, so an older value for the name can't be
            // read back as current.
            securePrefs(context).edit().remove(name).remove(name + "_iv").apply();
        }
    }

    public static String readSecureValue(Context context, String name) {
        SharedPreferences preferences = securePrefs(context);
        String encrypted = preferences.getString(name, null);
        String iv = context.getSharedPreferences(PREF_SECURE_STORE, Context.MODE_PRIVATE)
                .getString(name + "_iv", null);
        // Both entries must exist; a value without its IV entry reads as null.
        if (encrypted == null || iv == null) return null;
        if (encrypted.startsWith("legacy:")) {
            try {
                // substring(7) strips the 7-character "legacy:" prefix.
                return new String(Base64.decode(encrypted.substring(7), Base64.NO_WRAP),
                        StandardCharsets.UTF_8);
            } catch (Exception error) {
                return null;
            }
        }
        if (encrypted.startsWith("fallback:")) {
            return decryptFallback(context, encrypted, iv);
        }
        // On old levels an unprefixed value is also treated as CBC data under the derived key.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return decryptFallback(context, encrypted, iv);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    getOrCreateStoreKey(),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception error) {
            return null;
        }
    }

    public static String decryptFallback(Context context, String encrypted, String iv) {
        try {
            // substring(9) strips the 9-character "fallback:" prefix; unprefixed input is decoded
            // as is.
            String body = encrypted.startsWith("fallback:") ? encrypted.substring(9) : encrypted;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, deriveFallbackKey(context),
                    new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(body, Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * A missing or empty token reports failure at once on the calling thread. Otherwise the token,
     * fingerprint, callback and the value 5 go to a BackgroundTask run on the executor.
     */
    public static void validateSession(Activity activity, ExecutorService executor, SessionCallback callback) {
        String token = readSecureValue(activity, "activation_token");
        if (token == null || token.isEmpty()) {
            callback.onFailure("No active session");
            return;
        }
        String deviceId = deviceFingerprint(activity);
        executor.execute(new BackgroundTask(activity,
                token,
                deviceId,
                callback,
                5));
    }
}
