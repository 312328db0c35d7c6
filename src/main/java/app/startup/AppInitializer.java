/*
 * Runs app startup components. discoverAndInitialize scans a metadata Bundle for keys whose value
 * equals the androidx_startup string, loads those classes, keeps the ones implementing Initializer
 * and initializes each. initializeComponent builds an Initializer by its no-argument constructor,
 * initializes its declared dependencies depth first, then calls create with the application
 * context and caches the result per class. The shared inProgress set marks classes on the current
 * dependency path so a cycle becomes an error, and initializedComponents lets create run once per
 * class for each AppInitializer.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.example.paimalink.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.tracing.Trace;

public final class AppInitializer {

    /**
     * Guards the first creation of the singleton; with the volatile field it lets getInstance skip
     * locking once instance is set.
     */
    public static final Object lock = new Object();

    public static volatile AppInitializer instance;

    public final HashSet discoveredClasses;

    public final HashMap initializedComponents;

    public final Context appContext;

    public AppInitializer(Context context) {
        this.appContext = context.getApplicationContext();
        this.discoveredClasses = new HashSet();
        this.initializedComponents = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        // The second null test inside the lock stops two threads that both saw null from building
        // two instances; later calls ignore their context argument.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }

        return instance;
    }

    public final void discoverAndInitialize(Bundle bundle) {
        // An entry counts only when its string value equals this resource string; its key is then
        // loaded as a class name.
        String string = this.appContext.getString(R.string.androidx_startup);

        // A null bundle means nothing is discovered or initialized.
        if (bundle != null) {
            try {
                HashSet inProgress;
                inProgress = new HashSet();
                // Metadata entries whose value is the startup marker name initializer classes.
                Iterator keyIterator = bundle.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = (String) keyIterator.next();
                    if (string.equals(bundle.getString(key, null))) {
                        Class<?> cls = Class.forName(key);

                        // A class that does not implement Initializer is ignored. A key
                        // naming no loadable class throws, wrapped in StartupException.
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discoveredClasses.add(cls);
                        }
                    }
                }

                // One inProgress set is shared by all roots; each successful call removes its own
                // class again, so the set only holds the path currently being built.
                Iterator componentIterator = this.discoveredClasses.iterator();
                while (componentIterator.hasNext()) {
                    initializeComponent((Class) componentIterator.next(), inProgress);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public final synchronized Object initializeComponent(Class<?> componentClass, HashSet inProgress) {
        boolean traceEnabled = Trace.isEnabled();
        Object result;
        try {
            if (traceEnabled) {
                Trace.beginSection(componentClass.getSimpleName());
            }

            // Example: A depends on B and B on A; initializing A puts A in inProgress, B's
            // dependency loop reaches A again, and this check throws.
            if (inProgress.contains(componentClass)) {
                String message = "Cannot initialize " + componentClass.getName() + ". Cycle detected.";
                throw new IllegalStateException(message);
            }

            if (!this.initializedComponents.containsKey(componentClass)) {
                inProgress.add(componentClass);
                try {
                    Initializer initializer = (Initializer) componentClass.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class cls : (List<Class>) dependencies) {
                            if (!this.initializedComponents.containsKey(cls)) {
                                initializeComponent(cls, inProgress);
                            }
                        }
                    }

                    result = initializer.create(this.appContext);
                    // The class is removed only after create returns, so it stays marked while its
                    // dependencies run.
                    inProgress.remove(componentClass);
                    this.initializedComponents.put(componentClass, result);
                } catch (Throwable throwable) {
                    // Any failure, including a cycle or a failure raised by a dependency deeper
                    // down, reaches the caller wrapped in StartupException.
                    throw new StartupException(throwable);
                }
            } else {
                // A class already created returns its cached result without building a new
                // instance.
                result = this.initializedComponents.get(componentClass);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }
}
