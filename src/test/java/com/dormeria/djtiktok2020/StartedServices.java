package com.dormeria.djtiktok2020;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part in tests: runs the services that the app started, one intent each, and
 * delivers the local broadcasts that they send.
 */
final class StartedServices {

    private StartedServices() {
    }

    static void runAll() throws Exception {
        for (Intent intent = next(); intent != null; intent = next()) {
            run(intent);
        }
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static IntentServiceController<? extends IntentService> run(Intent intent) throws Exception {
        Class<? extends IntentService> serviceClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to five seconds for work on other threads, delivering what they post meanwhile.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
