// Stand-in for the plugin framework's value converter (org.java.plugin.extension.converter.Converter).
package org.java.plugin.extension.converter;

public interface Converter {

    /**
     * @param loader the class loader to resolve class names and resources with
     */
    Object convert(Object value, ClassLoader loader);
}
