// Stand-in for the plugin framework's instance factory as this code calls it
// (org.java.plugin.extension.InstanceFactory): answers from the application's one Guice injector.
package org.java.plugin.extension;

import java.util.Map;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

public class InstanceFactory {

    private static InstanceFactory instance;

    private final Injector injector;

    public InstanceFactory(Injector injector) {
        this.injector = injector;
    }

    /**
     * @throws IllegalStateException before an application core has set the factory
     */
    public static InstanceFactory getInstance() {
        if (instance == null)
            throw new IllegalStateException("InstanceFactory is not initialized, no application core was built");
        return instance;
    }

    public static void setInstance(InstanceFactory factory) {
        instance = factory;
    }

    public <T> T get(Class<T> type) {
        return injector.getInstance(type);
    }

    /**
     * Loads a class from the application class path or, failing that, from any plugin.
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name, false, InstanceFactory.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return AllPluginsClassLoader.getInstance().loadClass(name);
        }
    }

    /**
     * Builds the class through the injector with the given strings bound as {@code @Named}
     * constants (names the injector binds already keep their binding).
     */
    public <T> T create(Class<T> type, final Map<String, String> named) {
        if (named == null || named.isEmpty())
            return injector.getInstance(type);
        Injector child = injector.createChildInjector(new AbstractModule() {
            @Override
            protected void configure() {
                for (Map.Entry<String, String> e : named.entrySet()) {
                    Key<String> key = Key.get(String.class, Names.named(e.getKey()));
                    if (injector.getExistingBinding(key) == null && e.getValue() != null)
                        bind(key).toInstance(e.getValue());
                }
            }
        });
        return child.getInstance(type);
    }
}
