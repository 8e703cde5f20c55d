// Stand-in for the plugin framework's class loader over all plugins
// (org.java.plugin.extension.AllPluginsClassLoader): asks the application class path first,
// then each plugin's own class loader.
package org.java.plugin.extension;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllPluginsClassLoader extends ClassLoader {

    static {
        registerAsParallelCapable();
    }

    private static final AllPluginsClassLoader INSTANCE = new AllPluginsClassLoader();

    private final List<ClassLoader> pluginLoaders = new CopyOnWriteArrayList<ClassLoader>();

    private AllPluginsClassLoader() {
        super(AllPluginsClassLoader.class.getClassLoader());
    }

    public static AllPluginsClassLoader getInstance() {
        return INSTANCE;
    }

    public void addPluginClassLoader(ClassLoader loader) {
        if (loader != null && loader != getParent() && !pluginLoaders.contains(loader))
            pluginLoaders.add(loader);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (ClassLoader loader : pluginLoaders) {
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    @Override
    protected URL findResource(String name) {
        for (ClassLoader loader : pluginLoaders) {
            URL url = loader.getResource(name);
            if (url != null)
                return url;
        }
        return null;
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        List<URL> urls = new ArrayList<URL>();
        for (ClassLoader loader : pluginLoaders)
            for (URL url : Collections.list(loader.getResources(name)))
                if (!urls.contains(url))
                    urls.add(url);
        return Collections.enumeration(urls);
    }
}
