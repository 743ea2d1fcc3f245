package com.bririvia.rajamziane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the app under Robolectric what the device does: each service the app starts is created
 * once and gets onStartCommand for every start; an IntentService's work runs on its own worker
 * thread and the service goes once it has stopped itself. Main-thread posts and local broadcasts
 * run in between.
 */
final class Device {
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /**
     * Runs started services and main-thread work until nothing is left to run.
     */
    void settle() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Settles until the condition holds, for work on other threads; fails after ten seconds.
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        for (settle(); !condition.getAsBoolean(); settle()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        Service service = controller.withIntent(intent).startCommand(0, ++startId).get();
        if (service instanceof IntentService) {
            Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).idle();
            if (shadowOf(service).getStopSelfId() == startId) {
                controller.destroy();
                running.remove(name);
            }
        }
    }
}
