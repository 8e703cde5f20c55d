// Stand-in for the plugin framework's converter graph (org.java.plugin.extension.converter.ConverterGraph):
// finds a converter between two types, directly or through String.
package org.java.plugin.extension.converter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ConverterGraph {

    private final Map<Class<?>, Map<Class<?>, Converter>> edges = new LinkedHashMap<Class<?>, Map<Class<?>, Converter>>();

    public ConverterGraph() {
        add(Object.class, String.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return value.toString();
            }
        });
        add(String.class, Integer.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return Integer.valueOf(((String) value).trim());
            }
        });
        add(String.class, Long.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return Long.valueOf(((String) value).trim());
            }
        });
        add(String.class, Double.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return Double.valueOf(((String) value).trim());
            }
        });
        add(String.class, Boolean.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return Boolean.valueOf(((String) value).trim());
            }
        });
        add(String.class, File.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return new File((String) value);
            }
        });
        add(String.class, URL.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                return resource((String) value, loader);
            }
        });
        add(String.class, Class.class, new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                try {
                    return Class.forName(((String) value).trim(), false, loader);
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        });
        Converter icon = new Converter() {
            public Object convert(Object value, ClassLoader loader) {
                URL url = resource((String) value, loader);
                return url == null ? null : new ImageIcon(url);
            }
        };
        add(String.class, Icon.class, icon);
        add(String.class, ImageIcon.class, icon);
    }

    /** A class path resource of the loader, else a URL given in full; null if neither. */
    private static URL resource(String value, ClassLoader loader) {
        String path = value.startsWith("/") ? value.substring(1) : value;
        URL url = loader.getResource(path);
        if (url != null)
            return url;
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private void add(Class<?> from, Class<?> to, Converter converter) {
        Map<Class<?>, Converter> m = edges.get(from);
        if (m == null)
            edges.put(from, m = new LinkedHashMap<Class<?>, Converter>());
        m.put(to, converter);
    }

    /**
     * @return a converter from values of type {@code from} to {@code to}, or null if none
     */
    public Converter getConverter(Class<?> from, Class<?> to) {
        final Class<?> target = wrap(to);
        if (target.isAssignableFrom(from))
            return new Converter() {
                public Object convert(Object value, ClassLoader loader) {
                    return value;
                }
            };
        final Converter direct = find(from, target);
        if (direct != null)
            return direct;
        if (from != String.class) {
            final Converter toString = find(from, String.class);
            final Converter fromString = find(String.class, target);
            if (toString != null && fromString != null)
                return new Converter() {
                    public Object convert(Object value, ClassLoader loader) {
                        return fromString.convert(toString.convert(value, loader), loader);
                    }
                };
        }
        return null;
    }

    /** The converter for the nearest supertype of from that has an edge to the target. */
    private Converter find(Class<?> from, Class<?> to) {
        for (Class<?> c = from; c != null; c = c.getSuperclass()) {
            Map<Class<?>, Converter> m = edges.get(c);
            if (m != null && m.containsKey(to))
                return m.get(to);
        }
        return null;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive())
            return c;
        if (c == int.class)
            return Integer.class;
        if (c == long.class)
            return Long.class;
        if (c == double.class)
            return Double.class;
        if (c == boolean.class)
            return Boolean.class;
        return c;
    }
}
