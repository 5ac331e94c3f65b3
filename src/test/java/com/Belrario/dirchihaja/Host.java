package com.Belrario.dirchihaja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services under Robolectric: it delivers the intents that the
 * code starts, to one instance per service class, and runs an IntentService's queue on its own
 * worker thread while the test waits.
 */
final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    private static int startId;

    private Host() {
    }

    /**
     * Starts a test as a new process would: no local receivers and no registered caches left by
     * an earlier test. Each test class calls it before each test.
     */
    static void reset() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field caches = AudioCacheService.class.getDeclaredField("cachesByName");
            caches.setAccessible(true);
            caches.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        services.clear();
        bound.clear();
    }

    /** Runs what the main looper has due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            if (service instanceof IntentService) {
                shadowOf(workerLooper(service)).pause();
            }
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Makes bindService for cls connect to the running instance's binder. */
    static void bind(Class<? extends Service> cls) {
        Service service = service(cls);
        bound.add(cls);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(new Intent()));
    }

    /**
     * Delivers every intent started so far, as Android would: onStartCommand on the main thread,
     * then an IntentService's queue on its worker, after which it stops. Repeats until nothing
     * is left.
     */
    static void drain() {
        idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            List<Intent> batch = new ArrayList<>();
            for (; intent != null; intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
                batch.add(intent);
            }
            List<Service> started = new ArrayList<>();
            for (Intent each : batch) {
                try {
                    Class<? extends Service> cls = Class.forName(each.getComponent().getClassName()).asSubclass(Service.class);
                    // Robolectric lists bindService's intent among the started ones too.
                    if (bound.contains(cls) && each.getAction() == null) continue;
                    Service service = service(cls);
                    service.onStartCommand(each, 0, ++startId);
                    if (!started.contains(service)) started.add(service);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Service service : started) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper(service)).idle();
                    services.remove(service.getClass());
                    service.onDestroy();
                }
            }
            idle();
        }
    }

    /** Drains and idles until done is true; fails after 10 s. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            drain();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records, from now on, the local broadcasts with these actions. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private static Looper workerLooper(Service service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
