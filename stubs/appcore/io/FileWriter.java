// Stand-in for appcore's appcore.io.FileWriter (outside library, not served by any registry).
package appcore.io;

import java.io.File;

/**
 * A writer whose target is a file.
 */
public interface FileWriter<S> extends Writer<S, File> {
}
