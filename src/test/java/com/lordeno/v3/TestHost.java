package com.lordeno.v3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import castxstub.StubAndroidKeyStore;
import castxstub.StubBackend;

import org.robolectric.shadow.api.Shadow;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the device keystore stand-in, a signing certificate that the
 * package manager reports (not one the integrity guard accepts), and the stub backend that the
 * app is pointed at.
 */
final class TestHost {

    private TestHost() {
    }

    static StubBackend start() throws Exception {
        StubAndroidKeyStore.install();
        // Robolectric creates no content provider by itself; Firebase starts from the one that
        // the manifest declares.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lordeno.v3.firebaseinitprovider");
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature("3082010a0282010100c0ffee")});
        info.signingInfo = signingInfo;
        StubBackend backend = StubBackend.start(0, ApiSecurityConfig.clientId(), ApiSecurityConfig.sharedSecretBytes(),
                Paths.get("stubs/data"));
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.apiBaseUrl());
        return backend;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while background work (network) goes on. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the app.");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
