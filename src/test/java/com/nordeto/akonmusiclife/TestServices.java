package com.nordeto.akonmusiclife;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Runs the service intents that the code under test starts, as Android would run them. */
final class TestServices {
    private TestServices() {
    }

    /**
     * Drops the LocalBroadcastManager of an earlier test: it is a process-wide singleton, so the
     * receivers that earlier tests' screens and services registered would still get broadcasts.
     */
    static void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Records the local broadcasts prefix + each name into broadcasts, and returns the receiver. */
    static BroadcastReceiver record(final List<Intent> broadcasts, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return receiver;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one intent: an IntentService's on its onHandleIntent, any other's through onStartCommand. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T run(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T service = Robolectric.buildService(type, intent).create().get();
        if (service instanceof IntentService) {
            handle((IntentService) service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        idle();
        return service;
    }

    static void handle(IntentService service, Intent intent) throws Exception {
        Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    /** Handles the intent on a thread of its own, as the service's worker would; returns the thread. */
    static Thread handleInBackground(final IntentService service, final Intent intent) {
        Thread worker = new Thread(() -> {
            try {
                handle(service, intent);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        return worker;
    }

    /**
     * Runs every started service intent, and those they start, until none is left; returns their
     * actions.
     */
    static List<String> runAll() throws Exception {
        idle();
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            run(intent);
        }
        return actions;
    }
}
