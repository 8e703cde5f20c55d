/*
 * Holds what a plugin declares for one algorithm and turns it into a class or a fresh instance on
 * demand. The class is looked up by name through the plugin InstanceFactory on each call, not
 * cached. Two descriptions are equal when class name and display name match, so group, description
 * and extension play no part in lists or sets that hold them.
 */
package epos.algo;

import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;

/**
 * An algorithm a plugin declares at the EposCore@Algorithm point: its name, menu group ("A/B"),
 * description and class.
 */
public class AlgorithmDescription {

    private final String name;
    private final String group;
    private final String description;
    private final String className;
    private final Extension extension;

    public AlgorithmDescription(String name, String group, String description, String className, Extension extension) {
        this.name = name;
        this.group = group;
        this.description = description;
        this.className = className;
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getDescription() {
        return description;
    }

    public Class<? extends Algorithm> getAlgorithmClass() throws ClassNotFoundException {
        return (Class<? extends Algorithm>) InstanceFactory.getInstance().loadClass(className);
    }

    /** A new instance of the algorithm. */
    public Algorithm createAlgorithm() throws Exception {
        // A declaring extension creates the instance itself; without one (null) the factory builds
        // it from the loaded class.
        if (extension != null) return (Algorithm) extension.createInstance();
        return InstanceFactory.getInstance().get(getAlgorithmClass());
    }

    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmDescription)) return false;
        AlgorithmDescription d = (AlgorithmDescription) o;
        return className.equals(d.className) && name.equals(d.name);
    }

    /**
     * Built from the same two fields as equals, so equal descriptions always share a hash code.
     */
    public int hashCode() {
        return className.hashCode() * 31 + name.hashCode();
    }

    public String toString() {
        return name;
    }
}
