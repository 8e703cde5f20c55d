// Stand-in for the plugin framework's base checked exception (org.java.plugin.JpfException).
package org.java.plugin;

public class JpfException extends Exception {

    private static final long serialVersionUID = 1L;

    public JpfException(String message) {
        super(message);
    }

    public JpfException(String message, Throwable cause) {
        super(message, cause);
    }
}
