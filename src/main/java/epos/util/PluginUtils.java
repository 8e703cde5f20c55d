package epos.util;

import com.google.inject.Inject;

import org.java.plugin.PluginController;

/**
 * Static access to the plugin controller for code that is not created by injection; filled by
 * the static injection EposModule requests.
 */
public class PluginUtils {

    /**
     * Static field injection: the field stays null until the injector has run, and reads before
     * then return null.
     */
    @Inject
    private static PluginController pluginController;

    public static PluginController getPluginController() {
        return pluginController;
    }
}
