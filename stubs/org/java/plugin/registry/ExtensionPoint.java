// Stand-in for the plugin framework's extension point (org.java.plugin.registry.ExtensionPoint).
package org.java.plugin.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ExtensionPoint {

    private final String id;
    private final PluginDescriptor declaringPlugin;

    ExtensionPoint(String id, PluginDescriptor declaringPlugin) {
        this.id = id;
        this.declaringPlugin = declaringPlugin;
    }

    public String getUniqueId() {
        return declaringPlugin.getId() + "@" + id;
    }

    /**
     * @return the extensions of this point declared by all registered plugins
     */
    public Collection<Extension> getAvailableExtensions() {
        PluginRegistry registry = declaringPlugin.registry;
        if (registry == null)
            return Collections.emptyList();
        Collection<Extension> result = new ArrayList<Extension>();
        for (PluginDescriptor d : registry.getPluginDescriptors())
            for (Extension e : d.getExtensions())
                if (e.getExtendedPluginId().equals(declaringPlugin.getId()) && e.getExtendedPointId().equals(id))
                    result.add(e);
        return result;
    }

    @Override
    public String toString() {
        return getUniqueId();
    }
}
