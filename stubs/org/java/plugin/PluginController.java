// Stand-in for the plugin framework's plugin manager, in the form this code calls it
// (org.java.plugin.PluginController): looks plugins up in the registry, activates them
// (with the plugins they require) and offers one class loader over all plugins.
package org.java.plugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

public class PluginController {

    private final PluginRegistry registry;

    private final Map<String, Plugin> active = new HashMap<String, Plugin>();

    public PluginController(PluginRegistry registry) {
        this.registry = registry;
    }

    /**
     * Returns the plugin with that id, activating it first if needed.
     */
    public synchronized Plugin getPlugin(String id) throws PluginLifecycleException {
        PluginDescriptor descriptor = registry.getPluginDescriptor(id);
        if (descriptor == null)
            throw new PluginLifecycleException("Unknown plugin " + id);
        activatePlugin(descriptor);
        return active.get(id);
    }

    /**
     * Activates the plugin after the plugins it requires; a missing required plugin fails.
     */
    public synchronized void activatePlugin(PluginDescriptor descriptor) throws PluginLifecycleException {
        if (descriptor == null)
            throw new PluginLifecycleException("No plugin descriptor given");
        if (active.containsKey(descriptor.getId()))
            return;
        // marked first so that cyclic requirements end
        active.put(descriptor.getId(), new Plugin(descriptor));
        for (String required : descriptor.getRequiredPluginIds()) {
            PluginDescriptor r = registry.getPluginDescriptor(required);
            if (r == null) {
                active.remove(descriptor.getId());
                throw new PluginLifecycleException("Plugin " + descriptor.getId() + " requires missing plugin " + required);
            }
            activatePlugin(r);
        }
        Logger.getLogger(PluginController.class).debug("Plugin activated " + descriptor);
    }

    public ClassLoader getPluginsClassLoader() {
        return AllPluginsClassLoader.getInstance();
    }
}
