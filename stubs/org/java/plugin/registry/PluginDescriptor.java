// Stand-in for the plugin framework's plugin descriptor (org.java.plugin.registry.PluginDescriptor):
// what one plugin.xml-like file declares, plus the class loader of the plugin's code.
package org.java.plugin.registry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginDescriptor {

    private final String id;
    private final String version;
    private final URL location;
    private final List<String> requires = new ArrayList<String>();
    private final List<URL> libraries = new ArrayList<URL>();
    private final Map<String, ExtensionPoint> points = new LinkedHashMap<String, ExtensionPoint>();
    private final List<Extension> extensions = new ArrayList<Extension>();
    private ClassLoader classLoader;
    PluginRegistry registry;

    public PluginDescriptor(String id, String version, URL location) {
        this.id = id;
        this.version = version;
        this.location = location;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public URL getLocation() {
        return location;
    }

    public List<String> getRequiredPluginIds() {
        return requires;
    }

    /**
     * @return the class path entries of this plugin, resolved against its descriptor's location
     */
    public List<URL> getLibraries() {
        return libraries;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ExtensionPoint getExtensionPoint(String pointId) {
        return points.get(pointId);
    }

    public Collection<Extension> getExtensions() {
        return Collections.unmodifiableList(extensions);
    }

    public void addExtensionPoint(String pointId) {
        points.put(pointId, new ExtensionPoint(pointId, this));
    }

    /**
     * Adds an extension unless one with the same id is declared already.
     */
    public boolean addExtension(Extension extension) {
        for (Extension e : extensions)
            if (e.getId().equals(extension.getId()))
                return false;
        extensions.add(extension);
        return true;
    }

    @Override
    public String toString() {
        return id + "@" + version;
    }
}
