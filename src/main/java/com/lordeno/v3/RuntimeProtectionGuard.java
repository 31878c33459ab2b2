/*
 * Checks whether the app is marked debuggable, has a debugger attached or pending, can load a
 * class of known hooking frameworks, or has an instrumentation library mapped into its memory.
 * enforce evaluates these in that order, stops at the first hit and throws SecurityException. It
 * returns normally only when all four are false. The file scan runs last, so it is skipped when a
 * cheaper check already matched.
 */
package com.lordeno.v3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class RuntimeProtectionGuard {

    private static final String[] HOOK_CLASS_NAMES = new String[]{
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XC_MethodHook",
            "com.saurik.substrate.MS",
            "org.lsposed.hiddenapibypass.HiddenApiBypass"
    };

    private static final String[] SUSPICIOUS_MAP_MARKERS = new String[]{
            "frida",
            "gum-js-loop",
            "gmain",
            "linjector",
            "xposed",
            "lsposed",
            "substrate",
            "edxp"
    };

    private RuntimeProtectionGuard() {
    }

    public static void enforce(Context context) {
        if (isDebuggable(context) || isDebuggerAttached() || hasHookingClasses() || hasSuspiciousMaps()) {
            throw new SecurityException("Security policy violation detected.");
        }
    }

    private static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static boolean isDebuggerAttached() {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    private static boolean hasHookingClasses() {
        ClassLoader classLoader = RuntimeProtectionGuard.class.getClassLoader();
        for (String className : HOOK_CLASS_NAMES) {
            try {
                // Loads the class without running its static initialisers; ClassNotFoundException
                // just means that name is absent.
                Class.forName(className, false, classLoader);
                return true;
            } catch (ClassNotFoundException ignore) {
            }
        }
        return false;
    }

    // Scans the process memory map for libraries of known instrumentation tools.
    private static boolean hasSuspiciousMaps() {
        File mapsFile = new File("/proc/self/maps");
        // A missing file or a read error counts as no match.
        if (!mapsFile.exists()) {
            return false;
        }

        try (BufferedReader reader = new BufferedReader(new FileReader(mapsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The markers are lowercase, so lowercasing each line makes the match
                // case-insensitive.
                String normalized = line.toLowerCase();
                for (String marker : SUSPICIOUS_MAP_MARKERS) {
                    if (normalized.contains(marker)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignore) {
            return false;
        }
        return false;
    }
}
