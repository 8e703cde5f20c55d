// Stand-in for the plugin framework's exception for failed plugin look-up or activation.
package org.java.plugin;

public class PluginLifecycleException extends JpfException {

    private static final long serialVersionUID = 1L;

    public PluginLifecycleException(String message) {
        super(message);
    }

    public PluginLifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
