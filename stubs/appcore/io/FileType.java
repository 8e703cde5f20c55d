// Stand-in for appcore's appcore.io.FileType (outside library, not served by any registry).
package appcore.io;

import java.util.List;

/**
 * A file type declared at the CorePlugin "FileType" extension point: id, name and the file name
 * extensions (without dots) that mark it.
 */
public class FileType {

    private final String id;
    private final String name;
    private final List<String> extensions;

    public FileType(String id, String name, List<String> extensions) {
        this.id = id;
        this.name = name;
        this.extensions = extensions;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<String> getExtensions() {
        return extensions;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileType && id.equals(((FileType) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
