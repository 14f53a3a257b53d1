package com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The app's start: plays Android's part, as `adb shell am startservice` does. It starts the
 * services named in -Dam, one instance per class, hands them every service start that the code
 * makes, runs the main looper, waits for the worker threads, and prints every local broadcast.
 * Tests drive the services through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    static final String PKG = "com.talvero.maheralmueaqly.souratlba9aramaherlm3i9li";

    static final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    static final Map<Class<?>, Service> services = new HashMap<>();
    static boolean print;
    private static int startId;

    /**
     * Records, and prints in a start, each broadcast that goes through LocalBroadcastManager.
     * robolectric.properties names it.
     */
    @Implements(LocalBroadcastManager.class)
    public static class LocalBroadcasts {
        @RealObject
        LocalBroadcastManager real;

        @Implementation
        public boolean sendBroadcast(Intent intent) {
            broadcasts.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder("BROADCAST ").append(intent.getAction().replace(PKG + ".", ""));
                if (intent.getExtras() != null)
                    for (String key : intent.getExtras().keySet())
                        line.append(' ').append(key.replace(PKG + ".", "")).append('=').append(intent.getExtras().get(key));
                System.out.println(line);
            }
            return Shadow.directlyOn(real, LocalBroadcastManager.class, "sendBroadcast", ClassParameter.from(Intent.class, intent));
        }
    }

    // Statics outlive a test: each test starts with no service, broadcast or receiver
    static void reset() {
        broadcasts.clear();
        services.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void run() throws Exception {
        print = true;
        for (String command : System.getProperty("am", "").split(";")) {
            if (command.trim().isEmpty())
                continue;
            start(parse(command.trim().split("\\s+")));
            runUntilIdle();
        }
    }

    // The am arguments -n, -a, --es, --ez, --ei (a number or @type/name) and --el; names without
    // the package get it
    static Intent parse(String[] args) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            String option = args[i], key = args[++i];
            String name = key.startsWith(PKG) ? key : PKG + "." + key;
            if (option.equals("-n"))
                intent.setClass(app, Class.forName(name));
            else if (option.equals("-a"))
                intent.setAction(name);
            else if (option.equals("--es"))
                intent.putExtra(name, args[++i]);
            else if (option.equals("--ez"))
                intent.putExtra(name, Boolean.parseBoolean(args[++i]));
            else if (option.equals("--el"))
                intent.putExtra(name, Long.parseLong(args[++i]));
            else if (option.equals("--ei") && args[++i].startsWith("@"))
                intent.putExtra(name, app.getResources().getIdentifier(args[i].substring(1), null, PKG));
            else if (option.equals("--ei"))
                intent.putExtra(name, Integer.parseInt(args[i]));
        }
        return intent;
    }

    // The local broadcasts sent so far with the action, given without the package
    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        synchronized (broadcasts) {
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(PKG + "." + action))
                    found.add(intent);
        }
        return found;
    }

    // The running instance of the class, created as Android creates it
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null)
            services.put(serviceClass, service = Robolectric.buildService(serviceClass).create().get());
        return (T) service;
    }

    static void start(Intent intent) throws ClassNotFoundException {
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
    }

    // Until no service start, main looper message, worker looper message or AsyncTask is left
    static void runUntilIdle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                start(intent);
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
                Thread.sleep(5);
            busy = !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
        }
    }
}
