// Stand-in for appcore's appcore.io.ReaderHandler (outside library, not served by any registry).
package appcore.io;

import com.google.inject.Singleton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;

/**
 * The readers registered at the CorePlugin "Reader" extension point (parameters class, name,
 * description, sourceType, dataType, fileTypes), read on first use. Readers are created through
 * their extension.
 */
@Singleton
public class ReaderHandler {

    private List<ReaderDescription> readers;

    public ReaderHandler() {
    }

    public synchronized List<ReaderDescription> getReader() {
        if (readers == null) {
            List<ReaderDescription> list = new ArrayList<ReaderDescription>();
            for (Extension e : FileTypeHandler.extensions("Reader")) {
                if (e.get("fileTypes") != null) {
                    FileTypeHandler fileTypeHandler = InstanceFactory.getInstance().get(FileTypeHandler.class);
                    List<FileType> types = new ArrayList<FileType>();
                    for (String id : FileTypeHandler.split(e.get("fileTypes"))) {
                        FileType type = fileTypeHandler.getFileType(id);
                        if (type != null) {
                            types.add(type);
                        }
                    }
                    list.add(new FileReaderDescription(e, types));
                } else {
                    list.add(new ReaderDescription(e));
                }
            }
            readers = list;
        }
        return readers;
    }

    /**
     * A new instance of the described reader.
     */
    public Reader getReader(ReaderDescription description) {
        return (Reader) description.createInstance();
    }

    /**
     * A new reader for the given source and data type, or null when none is registered.
     */
    public Reader getReader(Class source, Type dataType) {
        for (ReaderDescription d : getReader()) {
            if (d.handles(source, dataType)) {
                return getReader(d);
            }
        }
        return null;
    }

    public static class ReaderDescription extends IoDescription {

        ReaderDescription(Extension extension) {
            super(extension, "sourceType");
        }

        public Type getSourceType() {
            return getIoType();
        }
    }

    /**
     * A reader description that names the file types the reader reads.
     */
    public static class FileReaderDescription extends ReaderDescription {

        private final List<FileType> fileTypes;

        FileReaderDescription(Extension extension, List<FileType> fileTypes) {
            super(extension);
            this.fileTypes = fileTypes;
        }

        public List<FileType> getFileTypes() {
            return fileTypes;
        }
    }
}
