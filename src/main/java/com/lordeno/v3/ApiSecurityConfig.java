package com.lordeno.v3;

import java.nio.charset.StandardCharsets;

/**
 * The client id and shared secret that SecureApiClient signs requests with and derives the
 * response keys from. The backend is configured with the same two values.
 */
public final class ApiSecurityConfig {

    private static final String CLIENT_ID = "castx-android-v3";
    private static final String SHARED_SECRET = "castx-v3-shared-secret-2f8d41c7b9e0";

    private ApiSecurityConfig() {
    }

    public static String clientId() {
        return CLIENT_ID;
    }

    public static byte[] sharedSecretBytes() {
        return SHARED_SECRET.getBytes(StandardCharsets.UTF_8);
    }
}
