// Stand-in for the application core's builder (appcore.ApplicationCoreBuilder). get() registers the
// plugin descriptors (the added ones, the core's own CorePlugin and the plugin directories),
// registers classes annotated with @Extension, builds one Guice injector over the core bindings and
// the added modules, lets InstanceFactory answer from it and hands every application type handler
// the applications of its types.
package appcore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.java.plugin.JpfException;
import org.java.plugin.PluginController;
import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.extension.annotations.Parameter;
import org.java.plugin.extension.converter.ConverterGraph;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;

import appcore.application.ApplicationComponentFactory;
import appcore.application.ApplicationDescription;
import appcore.application.ApplicationHandler;
import appcore.application.ApplicationTypeHandler;

public class ApplicationCoreBuilder {

    public static final String CORE_PLUGIN = "CorePlugin";

    /** The descriptor file that makes a sub-directory of a plugin location a plugin. */
    public static final String PLUGIN_DESCRIPTOR = "plugin.xml";

    private static final byte[] EXTENSION_ANNOTATION = ("L" + org.java.plugin.extension.annotations.Extension.class.getName()
            .replace('.', '/') + ";").getBytes(StandardCharsets.ISO_8859_1);

    private final Logger log = Logger.getLogger(ApplicationCoreBuilder.class);

    private final LocalStorage localStorage;
    private final List<URL> plugins = new ArrayList<URL>();
    private final List<File> locations = new ArrayList<File>();
    private final List<Module> modules = new ArrayList<Module>();
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private Class<? extends ApplicationComponentFactory> componentFactory;
    private boolean initializeAll = true;
    private Collection<String> handlersToInitialize;
    private ApplicationCore core;

    ApplicationCoreBuilder(String name, String vendor) {
        log.info("Application core for " + name + " by " + vendor);
        localStorage = new LocalStorage(name);
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    public ApplicationCoreBuilder withComponentFactory(Class<? extends ApplicationComponentFactory> factory) {
        componentFactory = factory;
        return this;
    }

    /** Adds a plugin descriptor; the first one added declares the annotated classes of the application class path. */
    public ApplicationCoreBuilder addPlugin(URL descriptor) {
        plugins.add(descriptor);
        return this;
    }

    public ApplicationCoreBuilder resetLocations() {
        locations.clear();
        return this;
    }

    /** Adds a directory whose sub-directories holding a plugin.xml are plugins. */
    public ApplicationCoreBuilder addLocation(File directory) {
        locations.add(directory);
        return this;
    }

    public ApplicationCoreBuilder addModule(Module module) {
        modules.add(module);
        return this;
    }

    /**
     * Chooses the application type handlers get() creates, by extension unique id; null creates
     * none. Without this call all are created.
     */
    public ApplicationCoreBuilder initialize(Collection<String> handlerIds) {
        initializeAll = false;
        handlersToInitialize = handlerIds;
        return this;
    }

    public ApplicationCoreBuilder set(String key, String value) {
        settings.put(key, value);
        return this;
    }

    /**
     * Builds the core once; later calls return the same core.
     */
    public synchronized ApplicationCore get() {
        if (core != null)
            return core;
        log.debug("Settings " + settings);
        final PluginRegistry registry = new PluginRegistry();
        ClassLoader appLoader = ApplicationCore.class.getClassLoader();

        // descriptors on the application class path
        List<URL> descriptors = new ArrayList<URL>(plugins);
        descriptors.add(ApplicationCore.class.getResource(CORE_PLUGIN + ".xml"));
        PluginDescriptor mainPlugin = null;
        for (URL url : descriptors) {
            PluginDescriptor d = readDescriptor(url);
            if (d == null)
                continue;
            d.setClassLoader(appLoader);
            if (registry.register(d) && mainPlugin == null)
                mainPlugin = d;
        }

        // plugin directories
        List<PluginDescriptor> dirPlugins = new ArrayList<PluginDescriptor>();
        for (File location : locations) {
            File[] dirs = location.listFiles();
            if (dirs == null)
                continue;
            Arrays.sort(dirs);
            for (File dir : dirs) {
                File xml = new File(dir, PLUGIN_DESCRIPTOR);
                if (!xml.isFile())
                    continue;
                try {
                    PluginDescriptor d = readDescriptor(xml.toURI().toURL());
                    if (d == null)
                        continue;
                    d.setClassLoader(new URLClassLoader(d.getLibraries().toArray(new URL[0]), appLoader));
                    if (registry.register(d)) {
                        AllPluginsClassLoader.getInstance().addPluginClassLoader(d.getClassLoader());
                        dirPlugins.add(d);
                        log.info("Plugin " + d + " found in " + dir);
                    }
                } catch (IOException e) {
                    log.error("Unable to read plugin in " + dir + " : " + e.getMessage(), e);
                }
            }
        }

        // annotated classes
        for (URL root : applicationRoots(descriptors))
            scan(root, appLoader, mainPlugin);
        for (PluginDescriptor d : dirPlugins)
            for (URL library : d.getLibraries())
                scan(library, d.getClassLoader(), d);

        // applications
        List<ApplicationDescription> applications = new ArrayList<ApplicationDescription>();
        for (Extension e : extensions(registry, "Application")) {
            try {
                applications.add(ApplicationDescription.fromExtension(e));
            } catch (ClassNotFoundException | LinkageError | RuntimeException ex) {
                log.error("Unable to load application " + e.getUniqueId() + " : " + ex, ex);
            }
        }
        final ApplicationHandler applicationHandler = new ApplicationHandler(applications);

        final PluginController controller = new PluginController(registry);
        core = new ApplicationCore(localStorage, controller);
        List<Module> all = new ArrayList<Module>();
        all.add(new AbstractModule() {
            @Override
            protected void configure() {
                bind(ApplicationCore.class).toInstance(core);
                bind(PluginController.class).toInstance(controller);
                bind(PluginRegistry.class).toInstance(registry);
                bind(ConverterGraph.class).toInstance(new ConverterGraph());
                bind(ApplicationHandler.class).toInstance(applicationHandler);
                if (componentFactory != null)
                    bind(ApplicationComponentFactory.class).to(componentFactory);
                // first of all injections, so that providers may use the InstanceFactory
                requestStaticInjection(InjectorHook.class);
            }
        });
        all.addAll(modules);
        core.injector = Guice.createInjector(all);

        // application type handlers
        if (initializeAll || handlersToInitialize != null) {
            List<ApplicationTypeHandler> handlers = new ArrayList<ApplicationTypeHandler>();
            for (Extension e : extensions(registry, "ApplicationTypeHandler")) {
                if (!initializeAll && !handlersToInitialize.contains(e.getUniqueId()))
                    continue;
                try {
                    handlers.add((ApplicationTypeHandler) e.createInstance());
                } catch (JpfException | ClassCastException ex) {
                    log.error("Unable to create application type handler " + e.getUniqueId() + " : " + ex.getMessage(), ex);
                }
            }
            for (ApplicationTypeHandler handler : handlers)
                handler.handle(applicationHandler.getApplicationDescriptionsFor(handler));
        }
        return core;
    }

    /** Lets the InstanceFactory answer from the injector while the injector is being created. */
    static class InjectorHook {
        @Inject
        static void setInjector(Injector injector) {
            InstanceFactory.setInstance(new InstanceFactory(injector));
        }
    }

    private PluginDescriptor readDescriptor(URL url) {
        try {
            return PluginRegistry.read(url);
        } catch (JpfException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static Collection<Extension> extensions(PluginRegistry registry, String pointId) {
        PluginDescriptor core = registry.getPluginDescriptor(CORE_PLUGIN);
        if (core == null || core.getExtensionPoint(pointId) == null)
            return Collections.emptyList();
        return core.getExtensionPoint(pointId).getAvailableExtensions();
    }

    /**
     * The directories of the application class path and the jars that hold one of the descriptors.
     */
    private List<URL> applicationRoots(List<URL> descriptors) {
        Set<URL> roots = new LinkedHashSet<URL>();
        try {
            Enumeration<URL> dirs = ApplicationCore.class.getClassLoader().getResources("");
            while (dirs.hasMoreElements())
                roots.add(dirs.nextElement());
        } catch (IOException e) {
            log.error("Unable to list the class path : " + e.getMessage(), e);
        }
        for (URL url : descriptors) {
            if (url != null && "jar".equals(url.getProtocol())) {
                try {
                    roots.add(((JarURLConnection) url.openConnection()).getJarFileURL());
                } catch (IOException e) {
                    log.error("Unable to open " + url + " : " + e.getMessage(), e);
                }
            }
        }
        return new ArrayList<URL>(roots);
    }

    /**
     * Registers every class below the root (a directory or a jar) annotated with @Extension as an
     * extension declared by the given plugin.
     */
    private void scan(URL root, ClassLoader loader, PluginDescriptor plugin) {
        if (plugin == null || !"file".equals(root.getProtocol()))
            return;
        File file;
        try {
            file = new File(root.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return;
        }
        List<String> classes = new ArrayList<String>();
        try {
            if (file.isDirectory()) {
                final Path base = file.toPath();
                try (Stream<Path> paths = Files.walk(base)) {
                    paths.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                        try {
                            if (annotated(Files.readAllBytes(p)))
                                classes.add(className(base.relativize(p).toString().replace(File.separatorChar, '/')));
                        } catch (IOException e) {
                            log.warn("Unable to read " + p);
                        }
                    });
                }
            } else if (file.isFile()) {
                try (JarFile jar = new JarFile(file)) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        if (!entry.getName().endsWith(".class"))
                            continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (annotated(in.readAllBytes()))
                                classes.add(className(entry.getName()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("Unable to scan " + file + " : " + e.getMessage(), e);
        }
        for (String name : classes) {
            try {
                Class<?> c = Class.forName(name, false, loader);
                org.java.plugin.extension.annotations.Extension a = c
                        .getAnnotation(org.java.plugin.extension.annotations.Extension.class);
                if (a == null)
                    continue;
                int at = a.value().indexOf('@');
                if (at < 0) {
                    log.error("Extension " + name + " names no Plugin@Point : " + a.value());
                    continue;
                }
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("class", c.getName());
                for (Parameter p : a.parameter())
                    params.put(p.id(), p.value());
                plugin.addExtension(new Extension(c.getSimpleName(), plugin, a.value().substring(0, at),
                        a.value().substring(at + 1), params));
            } catch (ClassNotFoundException | LinkageError e) {
                log.warn("Unable to load annotated class " + name + " : " + e);
            }
        }
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean annotated(byte[] classFile) {
        outer: for (int i = 0; i <= classFile.length - EXTENSION_ANNOTATION.length; i++) {
            for (int j = 0; j < EXTENSION_ANNOTATION.length; j++)
                if (classFile[i + j] != EXTENSION_ANNOTATION[j])
                    continue outer;
            return true;
        }
        return false;
    }
}
