// Stand-in for appcore's appcore.io.FileReader (outside library, not served by any registry).
package appcore.io;

import java.io.File;

/**
 * A reader whose source is a file.
 */
public interface FileReader<T> extends Reader<File, T> {
}
