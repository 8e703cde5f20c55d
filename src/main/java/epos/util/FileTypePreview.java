/*
 * Supplies the preview text shown for one file type.
 */
package epos.util;

public interface FileTypePreview {

    public String getPreview();

}
