// Stand-in for appcore's appcore.io.WriterHandler (outside library, not served by any registry).
package appcore.io;

import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.java.plugin.registry.Extension;

/**
 * The writers registered at the CorePlugin "Writer" extension point (parameters class, name,
 * description, targetType, dataType, fileTypes), read on first use. Writers are created through
 * their extension.
 */
@Singleton
public class WriterHandler {

    private List<WriterDescription> writers;

    public WriterHandler() {
    }

    public synchronized List<WriterDescription> getWriter() {
        if (writers == null) {
            List<WriterDescription> list = new ArrayList<WriterDescription>();
            for (Extension e : FileTypeHandler.extensions("Writer")) {
                list.add(new WriterDescription(e));
            }
            writers = list;
        }
        return writers;
    }

    /**
     * A new instance of the described writer.
     */
    public Writer getWriter(WriterDescription description) {
        try {
            return (Writer) description.extension.createInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create writer " + description.getName(), e);
        }
    }

    /**
     * A new writer for the given target and data type, or null when none is registered.
     */
    public Writer getWriter(Class target, Type dataType) {
        for (WriterDescription d : getWriter()) {
            if (target.equals(d.getTargetType()) && dataType.equals(d.getDataType())) {
                return getWriter(d);
            }
        }
        return null;
    }

    public static class WriterDescription {

        private final Extension extension;
        private final Type targetType;
        private final Type dataType;

        WriterDescription(Extension extension) {
            this.extension = extension;
            this.targetType = FileTypeHandler.loadType(extension.get("targetType"));
            this.dataType = FileTypeHandler.loadType(extension.get("dataType"));
        }

        public String getName() {
            return extension.get("name");
        }

        public String getDescription() {
            return extension.get("description");
        }

        public Type getTargetType() {
            return targetType;
        }

        public Type getDataType() {
            return dataType;
        }

        /**
         * The name of the writer's class.
         */
        public String getExtension() {
            return extension.get("class");
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
