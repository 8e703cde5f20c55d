/*
 * Lets an implementation report the file types it can handle.
 */
package epos.io;

import appcore.io.FileType;

import java.util.List;

public interface FileTypeSupport {

    public List<FileType> getSupportedFileTypes();

}
