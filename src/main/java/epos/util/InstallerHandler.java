/*
 * Finds installers by key, combining the extensions of the EposCore plugin's "Installer" point
 * with installers registered at runtime. Extensions are recorded at construction but instantiated
 * lazily, then cached in instances under their "key" parameter, so each key yields one shared
 * instance. registerInstaller writes into the same map and rejects a null key or a key already
 * present, including keys of extensions that have already been instantiated.
 */
package epos.util;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

public interface InstallerHandler {

    public Installer getInstaller(String key);

    public List<Installer> getInstaller();

    public void registerInstaller(Installer i);

    public static class InstallerHandlerImpl implements InstallerHandler {

        private static Logger log = Logger.getLogger(InstallerHandlerImpl.class);

        /**
         * Holds the extensions in the order the registry returned them; none is instantiated here.
         */
        private ArrayList<Extension> installerExtensions = new ArrayList<Extension>();
        /**
         * Acts as both the cache of instantiated extensions and the store of installers registered
         * at runtime.
         */
        private Map<String, Installer> instances = new HashMap<String, Installer>();

        @Inject
        public InstallerHandlerImpl(PluginController pc) {
            try {
                ExtensionPoint ep = pc.getPlugin("EposCore").getExtensionPoint("Installer");
                for (Extension extension : ep.getAvailableExtensions()) {
                    log.info("Register installer " + extension.getUniqueId());
                    installerExtensions.add(extension);
                }
            }
            catch (PluginLifecycleException e) {
                log.error("Unable to load CorePlugin to detect Installer extensions! " + e.getMessage(), e);
            }
        }

        public Installer getInstaller(String key) {
            // The map is checked first, so an installer registered under a key wins over an
            // extension with the same key that has not yet been instantiated.
            if (instances.containsKey(key)) {
                return instances.get(key);
            }

            for (Extension extension : installerExtensions) {
                if (extension.get("key").equals(key)) {
                    return getInstaller(extension);
                }
            }
            return null;
        }

        /**
         * Returns the extension installers in discovery order, followed by the registered
         * installers not already in the list. An extension that fails to instantiate contributes a
         * null entry.
         */
        public List<Installer> getInstaller() {
            ArrayList<Installer> installers = new ArrayList<Installer>();
            for (Extension extension : installerExtensions) {
                installers.add(getInstaller(extension));
            }
            for (Installer installer : instances.values()) {
                if (!installers.contains(installer)) {
                    installers.add(installer);
                }
            }
            return installers;
        }

        public void registerInstaller(Installer installer) {
            if (installer.getKey() == null) {
                throw new RuntimeException("Null Key for installer not permitted!");
            }
            if (instances.containsKey(installer.getKey())) {
                throw new RuntimeException("Installer " + installer.getKey() + " is already registered");
            }
            instances.put(installer.getKey(), installer);
        }

        protected Installer getInstaller(Extension extension) {
            Installer i = instances.get(extension.get("key"));
            // A failed creation is logged and not cached, so the next request for that extension
            // tries to create it again.
            if (i == null) {
                try {
                    i = (Installer) extension.createInstance();
                    instances.put(extension.get("key"), i);
                }
                catch (Exception e) {
                    log.error("Unable to create installer instance for " + extension.getUniqueId() + "! " + e.getMessage(), e);
                }
            }
            return i;
        }
    }
}
