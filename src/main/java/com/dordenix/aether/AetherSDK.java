/*
 * Keeps one process-wide instance that listens to the Application's activity lifecycle and, on the
 * first activity creation, builds the plugin system. It starts a shared Volley request queue,
 * finds plugin classes through a master registry and per-package registries, creates service and
 * service-plugin instances, runs their initializer methods, and attaches each plugin to its
 * service. After that, every lifecycle callback is passed on to each registered service's
 * listener. getService throws until bootstrap has run and the first activity has been created.
 */
package com.dordenix.aether;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.AetherServicePlugin;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherSDKRoot;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings({"all", "TryFinallyCanBeTryWithResources", "Guava", "WrongConstant", "ForLoopReplaceableByForEach"})
@AetherSDKRoot
public class AetherSDK implements ActivityLifecycleCallbacks {

    public static final String VERSION = "1.2.0";

    private static final String LOG_TAG = "aether";

    // Created once by bootstrap; while it is null, getService throws for every name.
    private static AetherSDK _instance;

    // Services keyed by the id from their annotation, filled by registerService and kept for the
    // life of the process.
    private HashMap<String, AetherServicePlugin> mServices = new HashMap<>();
    // Staging area for service plugins, keyed "service:.:plugin", holding each plugin's class and
    // instance; injectDependencies empties it.
    private HashMap<String, SimpleEntry<Class<?>, Object>> mServicePlugins = new HashMap<>();

    private RequestQueue mRequestQueue;

    // Set after the first setup even when plugin loading only logged an error, so loading is not
    // retried on later activities.
    private boolean initialized = false;

    private AetherSDK() {
    }

    public static AetherServicePlugin getService(String name) throws ServiceNotFoundException {
        if (_instance != null && _instance.mServices.containsKey(name)) {
            return _instance.mServices.get(name);
        }
        throw new ServiceNotFoundException(name + " not found.");
    }

    // The context is cast to Application, so passing an Activity or other context throws
    // ClassCastException; calls after the first do nothing.
    public static void bootstrap(Context context) {
        if (_instance == null) {
            _instance = new AetherSDK();
            ((Application) context).registerActivityLifecycleCallbacks(_instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        // Setup runs before the loop below, so services loaded here also receive this first
        // onActivityCreated.
        if (!initialized) {
            // Must precede plugin loading because registerService hands mRequestQueue to each new
            // service.
            initNetwork(activity);
            loadPluginsFromRegistry(activity);
            initialized = true;
        }

        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivityCreated(activity, savedInstanceState);
            }
        }

    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivityStarted(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivityPaused(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivityStopped(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivitySaveInstanceState(activity, outState);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (AetherServicePlugin svc : mServices.values()) {
            ActivityLifecycleCallbacks l = svc.getActivityListener();
            if (l != null) {
                l.onActivityDestroyed(activity);
            }
        }
    }

    private void initNetwork(Context context) {
        // Caps the disk cache in the app's cache directory at 1 MiB (1024 * 1024 bytes).
        int MAX_CACHE_SIZE = 1024 * 1024;
        Cache cache = new DiskBasedCache(context.getCacheDir(), MAX_CACHE_SIZE);

        HttpStack stack = new HurlStack();
        Network network = new BasicNetwork(stack);

        mRequestQueue = new RequestQueue(cache, network);
        // Starting the queue here lets services send requests as soon as they are registered.
        mRequestQueue.start();
    }

    private void loadPluginsFromRegistry(Context context) {

        Log.i(LOG_TAG, "Aether SDK is loading plugins...");

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {

            Class<?> masterRegistry = loader.loadClass("com.dordenix.aether.registry.MasterRegistry");
            // The master registry is created with its no-arg constructor; its list is used as
            // package names, each expected to hold a PluginRegistry class.
            List<String> packages = (List<String>) masterRegistry.getMethod("getPluginClasses").invoke(masterRegistry.newInstance());

            for (String pack : packages) {

                try {
                    Class<?> someRegistry = loader.loadClass(pack + ".PluginRegistry");
                    List<String> pluginClasses = (List<String>) someRegistry.getMethod("getPluginClasses").invoke(someRegistry.newInstance());

                    for (String pluginClassName : pluginClasses) {
                        try {

                            Class<?> pluginClass = loader.loadClass(pluginClassName);
                            for (Annotation annotation : pluginClass.getAnnotations()) {

                                Class<? extends Annotation> annotationType = annotation.annotationType();

                                // The annotation is matched by canonical name and its type, id and
                                // svc members are read reflectively rather than through a typed
                                // reference.
                                if (annotationType.getCanonicalName() != null &&
                                        annotationType.getCanonicalName()
                                                .equals("com.dordenix.aether.discovery.AetherPlugin")) {

                                    Method typeMethod = annotationType.getMethod("type");
                                    Method pluginMethod = annotationType.getMethod("id");
                                    Method serviceMethod = annotationType.getMethod("svc");

                                    Object type = typeMethod.invoke(annotation);
                                    // type is an enum constant; its name() selects the
                                    // registration path, and names other than "Service" or
                                    // "ServicePlugin" are ignored.
                                    String typeName = (String) type.getClass().getMethod("name").invoke(type);

                                    String name = (String) pluginMethod.invoke(annotation);

                                    if (typeName.equals("Service")) {
                                        // For example, id "auth" with type Service registers under
                                        // "auth"; a ServicePlugin with id "google" and svc "auth"
                                        // is staged as "auth:.:google".
                                        registerService(name, pluginClass);
                                    } else if (typeName.equals("ServicePlugin")) {
                                        String serviceName = (String) serviceMethod.invoke(annotation);
                                        registerServicePlugin(name, serviceName, pluginClass);
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            // plugin classes that cannot be loaded are skipped
                        }
                    }

                } catch (Exception ex) {
                    // packages without a usable PluginRegistry are skipped
                }

            }

            // Runs only after every package has been scanned, so initializers can be given any
            // registered service.
            injectDependencies();

        } catch (Exception ex) {
            // Reached when the master registry cannot be used or an initializer fails; in the
            // first case no plugins load and injection is skipped.
            Log.e(LOG_TAG, "Error loading AetherSDK Plugins.", ex);
        }

    }

    // The first class registered under a name wins. A class that is not an AetherServicePlugin
    // fails the cast, and that failure is only logged.
    private void registerService(String serviceName, Class<?> serviceClass) {
        try {
            if (mServices.containsKey(serviceName)) {
                Log.w(LOG_TAG, "Skipping duplicate service " + serviceName);
                return;
            }

            Log.i(LOG_TAG, "Registering Aether Service " + serviceName);
            AetherServicePlugin ins = (AetherServicePlugin) serviceClass.newInstance();
            mServices.put(serviceName, ins);
            ins.setRequestQueue(mRequestQueue);
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error loading service " + serviceName, ex);
        }
    }

    private void registerServicePlugin(String pluginName, String serviceName, Class<?> pluginClass) {

        try {
            // The ":.:" separator is later split apart by injectDependencies to recover the
            // service and plugin names.
            String plugin = serviceName + ":.:" + pluginName;

            if (mServicePlugins.containsKey(plugin)) {
                Log.w(LOG_TAG, "Skipping duplicate service plugin " + plugin);
                return;
            }

            Log.i(LOG_TAG, "Registering plugin " + plugin);
            // The plugin is created with its no-arg constructor at registration, before any
            // initializer runs.
            mServicePlugins.put(plugin, new SimpleEntry<Class<?>, Object>(pluginClass, pluginClass.newInstance()));

        } catch (Exception ex) {
            Log.w(LOG_TAG, "Error loading service plugin " + pluginName + " of service " + serviceName, ex);
        }

    }

    // Service initializers run first, then plugin initializers, and only then are plugins handed
    // to their services, so a plugin's initializer runs before registerPlugin sees it.
    private void injectDependencies() {

        // run initializers for services
        for (AetherServicePlugin svc : mServices.values()) {
            runInitializerMethod(svc);
        }

        // run initializers for service plugins
        for (SimpleEntry<Class<?>, Object> svcp : mServicePlugins.values()) {
            runInitializerMethod(svcp.getValue());
        }

        for (String svcKey : mServicePlugins.keySet()) {
            SimpleEntry<Class<?>, Object> svcp = mServicePlugins.get(svcKey);
            String[] parts = svcKey.split(":.:");
            String svcName = parts[0];
            String svcPlugName = parts[1];
            // Plugins naming a service that was never registered are dropped without a log entry.
            if (mServices.containsKey(svcName)) {
                mServices.get(svcName).registerPlugin(svcPlugName, svcp.getKey(), svcp.getValue());
            }
        }

        // From here on, only the owning services hold references to plugin instances.
        mServicePlugins.clear();

    }

    // Takes methods declared directly on the object's class and runs only the first one found that
    // carries AetherPluginInitializer. Each parameter receives a registered service whose class is
    // assignable to the parameter's type. When several services match, the last one in map
    // iteration order wins, and a parameter with no match gets null. For example, in
    // init(AuthService a, String s), a receives the AuthService instance and s stays null.
    private void runInitializerMethod(Object obj) {
        Class<?> cls = obj.getClass();

        for (Method method : cls.getDeclaredMethods()) {
            if (method.getAnnotation(AetherPluginInitializer.class) != null) {

                Class<?>[] paramTypes = method.getParameterTypes();
                Object[] parameters = new Object[paramTypes.length];

                for (int i = 0; i < paramTypes.length; i++) {
                    Class<?> ptype = paramTypes[i];
                    for (AetherServicePlugin svc : mServices.values()) {
                        if (ptype.isAssignableFrom(svc.getClass())) {
                            parameters[i] = svc;
                        }
                    }
                }

                try {
                    method.invoke(obj, parameters);
                } catch (Exception e) {
                    // Wrapping lets the failure propagate out of injectDependencies to the outer
                    // catch in loadPluginsFromRegistry, where it is logged.
                    throw new RuntimeException("Unable to call initializer", e);
                }

                break;
            }
        }
    }

}
