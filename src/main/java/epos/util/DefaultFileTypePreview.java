/*
 * Supplies preview text for a file type, with both values injected through Guice named bindings.
 * getPreview prefers the resource named by previewRef, looked up through a class loader that sees
 * all plugins, and falls back to the literal preview string when the reference is null, the
 * resource is missing, or reading it fails.
 */
package epos.util;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.log4j.Logger;
import org.java.plugin.extension.AllPluginsClassLoader;

public class DefaultFileTypePreview implements FileTypePreview {

    private Logger log=Logger.getLogger(DefaultFileTypePreview.class);

    private String preview;
    private String previewRef;

    @Inject
    public DefaultFileTypePreview(@Named("preview") String preview, @Named("previewRef") String previewRef) {
        this.preview = preview;
        this.previewRef = previewRef;
    }

    public String getPreview() {
        if (previewRef != null && previewRef != null) {
            try {
                URL resource = AllPluginsClassLoader.getInstance().getResource(previewRef);
                if (resource != null) {
                    // With no charset given, InputStreamReader decodes using the platform default
                    // encoding.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()));
                    String line = null;
                    StringBuffer text = new StringBuffer();
                    while ((line = reader.readLine()) != null) {
                        // Each line gets "\n" appended, so line endings are normalised and the
                        // text always ends with a newline; "a\r\nb" becomes "a\nb\n".
                        text.append(line).append("\n");
                    }
                    reader.close();
                    return text.toString();
                }
                else {
                    log.warn("Preview " + previewRef + " not found !");
                }
            }
            catch (IOException e) {
                log.error("Unable to read preview referece " + previewRef, e);
            }
        }
        // Reached when previewRef is null, the resource is missing, or an IOException occurs.
        return preview;
    }
}
