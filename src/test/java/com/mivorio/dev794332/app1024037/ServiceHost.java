/*
 * Keeps one ServiceController per component in static maps that outlive any test instance. Every
 * entry point first clears these maps when RuntimeEnvironment's application has changed.
 * bindService passes through getServiceConnectionDataWrapper, which marks the component bound and
 * records the intent so that run skips it. run takes started intents in order, numbers them and
 * calls onStartCommand. It then destroys services whose stopSelf matches their latest start and
 * advances the main looper in 10 ms steps.
 */
package com.mivorio.dev794332.app1024037;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays the system's part for the app's services under Robolectric, which only records
 * startService and bindService: each started intent goes to one instance of its service, each
 * bind gets that instance's binder, and the loopers are idled in between. Installed for every
 * test by robolectric.properties (shadows=); each test, with its new application, starts with no
 * service running.
 */
@Implements(Instrumentation.class)
public class ServiceHost extends ShadowInstrumentation {
    /**
     * One controller per component, created on first use; it stays until its service stops itself
     * while unbound, or the application changes.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Matched by object identity; run drops each entry the first time it meets that intent in the
     * started-service queue.
     */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
    /**
     * Nothing removes a component from here before the next reset, so a service bound once is
     * never destroyed by destroyStoppedServices.
     */
    private static final Set<ComponentName> bound = new HashSet<>();
    /**
     * The start id of each component's latest intent, compared with the id its service gave
     * stopSelf.
     */
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared by all components and always increasing, like the system's start ids; reset to 0 with
     * each application.
     */
    private static int startId;
    private static Application application;

    @RealObject
    private Instrumentation realInstrumentation;

    /** A new test's application is created: the last test's services end before it starts. */
    @Implementation
    protected void callApplicationOnCreate(Application app) {
        // Old services are destroyed before the new application's onCreate can start any.
        resetForNewApplication();
        // @Direct calls Instrumentation's own method instead of this shadow again, which would
        // recurse.
        reflector(InstrumentationReflector.class, realInstrumentation).callApplicationOnCreate(app);
    }

    @ForType(Instrumentation.class)
    interface InstrumentationReflector {
        @Direct
        void callApplicationOnCreate(Application app);
    }

    /** Called by bindService: the connection gets the binder of the one instance of the service. */
    @Override
    protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
        // A test may bind before any other entry point runs, so the reset happens here too.
        resetForNewApplication();
        bindIntents.add(intent);
        bound.add(intent.getComponent());
        // Created here if needed, so the binder comes from the same instance that later started
        // intents reach.
        Service service = service(intent.getComponent());
        return new ServiceConnectionDataWrapper(intent.getComponent(), service.onBind(intent));
    }

    /** The one running instance of the service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> serviceClass) {
        // Lets a test reach the very instance that run and bindService use, keyed by a component
        // of the current application.
        return (T) service(new ComponentName(RuntimeEnvironment.getApplication(), serviceClass));
    }

    private static Service service(ComponentName component) {
        resetForNewApplication();
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                // create() runs onCreate once; while the entry stays in the map, the instance is
                // reused, not rebuilt.
                controller = Robolectric.buildService(
                        Class.forName(component.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                // An intent naming an unknown class fails loudly rather than being skipped.
                throw new IllegalStateException(e);
            }
            services.put(component, controller);
        }
        return controller.get();
    }

    /**
     * Hands every started service intent to its service and runs the main looper, over and over
     * for the given real time, its clock moving with the real one, so that work on other threads
     * comes back and is handled too. Work still running on other threads then gets up to three
     * more seconds, so that a slower machine gives the same result.
     */
    public static void run(long millis) {
        resetForNewApplication();
        long end = System.currentTimeMillis() + millis;
        // E.g. run(500) always loops for 500 ms, then keeps going up to 3.5 s in all only while
        // busy() still reports work.
        long latest = end + 3000;
        do {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Intents recorded by bindService and implicit intents with no component are not
                // started.
                if (bindIntents.remove(intent) || intent.getComponent() == null) {
                    continue;
                }
                Service service = service(intent.getComponent());
                // Recorded before onStartCommand, so a stopSelf made inside it is compared with
                // this very start.
                lastStartIds.put(intent.getComponent(), ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            // Runs after each batch of starts, so a service that stopped itself is gone before its
            // next intent arrives.
            destroyStoppedServices();
            // Moves the main looper's clock 10 ms, matching the real sleep below, so posted delays
            // pass at about real speed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops at once.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end || (System.currentTimeMillis() < latest && busy()));
    }

    /** True while an AsyncTask or a looper other than the main one is at work. */
    private static boolean busy() {
        // The cast reaches getActiveCount, which the Executor type of THREAD_POOL_EXECUTOR does
        // not expose.
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Any other looper with queued work, such as an IntentService worker, counts as busy.
            if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A service that stopped itself after its last start, and that nothing binds, is destroyed,
     * so that the next intent for it finds a new instance.
     */
    private static void destroyStoppedServices() {
        for (Iterator<Map.Entry<ComponentName, ServiceController<? extends Service>>> it =
                services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ComponentName, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            Integer last = lastStartIds.get(entry.getKey());
            // stopSelf() with no id gives 0 and always counts; stopSelf(id) or stopSelfResult(id)
            // counts only if it names the latest start. E.g. a service stopping with start 3 after
            // start 4 arrived keeps running.
            if (shadow.isStoppedBySelf() && !bound.contains(entry.getKey()) && last != null
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last
                    || shadow.getStopSelfResultId() == last)) {
                entry.getValue().destroy();
                // Removed from the map so the next intent makes service() build a new instance.
                it.remove();
            }
        }
    }

    private static void resetForNewApplication() {
        // Robolectric gives each test a new application object, so a change of identity marks a
        // new test.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            // The last test's services end with it, as with its process, and let go of what
            // outlives a test (the local broadcast manager).
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
            services.clear();
            bindIntents.clear();
            bound.clear();
            lastStartIds.clear();
            startId = 0;
        }
    }
}
