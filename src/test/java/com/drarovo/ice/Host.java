package com.drarovo.ice;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests and the start: the backend stand-in on a free loopback port, and
 * Retrofit's callbacks on the main looper as on a phone (Retrofit looks for Dalvik by java.vm.name).
 */
public final class Host {

    private static BackendServer backend;

    private Host() {
    }

    public static synchronized BackendServer backend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("ice.api.url", backend.baseUrl());
            System.setProperty("java.vm.name", "Dalvik");
        }
        return backend;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds or 10 s pass;
     * answers come from OkHttp's threads.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
