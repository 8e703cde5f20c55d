// Stand-in for the plugin framework's runtime plugin object (org.java.plugin.Plugin):
// an activated plugin that gives access to the extension points its descriptor declares.
package org.java.plugin;

import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class Plugin {

    private final PluginDescriptor descriptor;

    public Plugin(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * @return the extension point with that id declared by this plugin, or null
     */
    public ExtensionPoint getExtensionPoint(String id) {
        return descriptor.getExtensionPoint(id);
    }

    @Override
    public String toString() {
        return descriptor.toString();
    }
}
