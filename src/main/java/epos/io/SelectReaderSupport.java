/*
 * Lets callers choose which reader to use for a file type.
 */
package epos.io;

import appcore.io.FileType;

public interface SelectReaderSupport {

    public void setSelectedReader(FileType type);

}
