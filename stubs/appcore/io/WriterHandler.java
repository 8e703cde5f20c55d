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
        return (Writer) description.createInstance();
    }

    /**
     * A new writer for the given target and data type, or null when none is registered.
     */
    public Writer getWriter(Class target, Type dataType) {
        for (WriterDescription d : getWriter()) {
            if (d.handles(target, dataType)) {
                return getWriter(d);
            }
        }
        return null;
    }

    public static class WriterDescription extends IoDescription {

        WriterDescription(Extension extension) {
            super(extension, "targetType");
        }

        public Type getTargetType() {
            return getIoType();
        }
    }
}
