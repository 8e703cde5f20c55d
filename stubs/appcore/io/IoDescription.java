// Stand-in for the part that appcore's reader and writer descriptions share (outside library, not
// served by any registry).
package appcore.io;

import java.lang.reflect.Type;

import org.java.plugin.registry.Extension;

/**
 * A reader or writer registered at a CorePlugin extension point: its name, description, the type
 * of data it handles and the type it reads from or writes to.
 */
public class IoDescription {

    private final Extension extension;
    private final Type ioType;
    private final Type dataType;

    IoDescription(Extension extension, String ioTypeParameter) {
        this.extension = extension;
        this.ioType = FileTypeHandler.loadType(extension.get(ioTypeParameter));
        this.dataType = FileTypeHandler.loadType(extension.get("dataType"));
    }

    public String getName() {
        return extension.get("name");
    }

    public String getDescription() {
        return extension.get("description");
    }

    public Type getDataType() {
        return dataType;
    }

    /**
     * The name of the reader's or writer's class.
     */
    public String getExtension() {
        return extension.get("class");
    }

    Type getIoType() {
        return ioType;
    }

    /**
     * A new instance of the described reader or writer.
     */
    Object createInstance() {
        try {
            return extension.createInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create " + getName(), e);
        }
    }

    boolean handles(Class ioClass, Type data) {
        return ioClass.equals(ioType) && data.equals(dataType);
    }

    @Override
    public String toString() {
        return getName();
    }
}
