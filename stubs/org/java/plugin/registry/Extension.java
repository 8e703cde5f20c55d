// Stand-in for the plugin framework's extension (org.java.plugin.registry.Extension), in the form
// this code calls it: string parameters, typed parameters through the converters, and instances of
// the extension's "class" parameter built through the application's injector.
package org.java.plugin.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import org.java.plugin.JpfException;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.extension.converter.Converter;
import org.java.plugin.extension.converter.ConverterGraph;

public class Extension {

    private static final ConverterGraph CONVERTERS = new ConverterGraph();

    private final String id;
    private final PluginDescriptor declaringPlugin;
    private final String extendedPluginId;
    private final String extendedPointId;
    private final Map<String, String> parameters;

    public Extension(String id, PluginDescriptor declaringPlugin, String extendedPluginId, String extendedPointId,
            Map<String, String> parameters) {
        this.id = id;
        this.declaringPlugin = declaringPlugin;
        this.extendedPluginId = extendedPluginId;
        this.extendedPointId = extendedPointId;
        this.parameters = new LinkedHashMap<String, String>(parameters);
    }

    public String getId() {
        return id;
    }

    public String getUniqueId() {
        return declaringPlugin.getId() + "@" + id;
    }

    public PluginDescriptor getDeclaringPluginDescriptor() {
        return declaringPlugin;
    }

    public String getExtendedPluginId() {
        return extendedPluginId;
    }

    public String getExtendedPointId() {
        return extendedPointId;
    }

    /**
     * @return the parameter's value, or null if the extension lacks it
     */
    public String get(String parameterId) {
        return parameters.get(parameterId);
    }

    /**
     * The parameter converted to the given type with the declaring plugin's class loader,
     * or null if the parameter is missing or no converter leads there.
     */
    public Object get(String parameterId, Class<?> type) {
        String value = get(parameterId);
        if (value == null)
            return null;
        Converter converter = CONVERTERS.getConverter(String.class, type);
        if (converter == null)
            return null;
        return converter.convert(value, getClassLoader());
    }

    public ClassLoader getClassLoader() {
        ClassLoader loader = declaringPlugin.getClassLoader();
        return loader != null ? loader : Extension.class.getClassLoader();
    }

    /**
     * Builds the class named by the "class" parameter through the injector; the parameters are
     * bound as named strings for it.
     */
    public Object createInstance() throws JpfException {
        String className = get("class");
        if (className == null)
            throw new JpfException("Extension " + getUniqueId() + " names no class");
        try {
            Class<?> c = getClassLoader().loadClass(className);
            return InstanceFactory.getInstance().create(c, parameters);
        } catch (ClassNotFoundException e) {
            throw new JpfException("Class " + className + " of extension " + getUniqueId() + " not found", e);
        } catch (RuntimeException e) {
            throw new JpfException("Unable to create " + className + " for extension " + getUniqueId() + " : " + e.getMessage(), e);
        } catch (LinkageError e) {
            throw new JpfException("Unable to load " + className + " for extension " + getUniqueId() + " : " + e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return getUniqueId() + " -> " + extendedPluginId + "@" + extendedPointId;
    }
}
