/*
 * Maps file types to preview providers contributed as plugin extensions. The default service's
 * constructor first registers a "filePreview" component builder in the static
 * PropertyComponentFactory. It then instantiates each extension of the EposCore plugin's
 * FileTypePreview point, keyed by the FileType resolved from the extension's "fileType" parameter.
 * getPreview returns null for any type that has no registered preview.
 */
package epos.util;

import appcore.io.FileType;
import appcore.io.FileTypeHandler;

import com.google.inject.Inject;

import de.randgestalten.bean.ComponentBuilder;
import de.randgestalten.bean.PropertyComponentFactory;
import de.randgestalten.bean.PropertyEntry;

import epos.ui.util.ComponentUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Bindings;

public interface FileTypePreviewService {

    public FileTypePreview getPreview(FileType type);

    public static class DefaultFileTypePreviewService implements FileTypePreviewService {

        private Logger log = Logger.getLogger(DefaultFileTypePreviewService.class);

        private Map<FileType, FileTypePreview> previews;

        @Inject
        public DefaultFileTypePreviewService(PluginController controller, final FileTypeHandler typehandler) {
            // Builds a non-editable, non-wrapping monospaced text area bound to the bean property
            // named by the entry's field, wrapped in a scroll pane with a preferred size of 300 by
            // 150.
            PropertyComponentFactory.addComponentBuilder("filePreview", new ComponentBuilder() {
                public JComponent createComponent(PropertyComponentFactory factory, PropertyEntry entry) {
                    final Object bean = entry.getBean();
                    JTextArea text = new JTextArea();
                    text.setFont(Font.decode("Courier-PLAIN-11"));
                    text.setEditable(false);
                    text.setLineWrap(false);
                    // Changes to the bean property update the text; because the area is not
                    // editable, users cannot push edits back through this binding.
                    Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, BeanProperty.create(entry.getField().getName()), text, BeanProperty.create("text"));
                    factory.postJComponent(text, entry);
                    factory.bind(binding, entry);
                    JScrollPane scroll = ComponentUtils.createScrollPane(text);
                    scroll.setBorder(ComponentUtils.createInsetBorder(1, 1, 1, 1));
                    scroll.setPreferredSize(new Dimension(300, 150));
                    return scroll;
                }
            });

            previews = new HashMap<FileType, FileTypePreview>();
            // If the plugin or extension point lookup fails, the map stays empty and the service
            // is still constructed.
            try {
                ExtensionPoint ep = controller.getPlugin("EposCore").getExtensionPoint("FileTypePreview");
                for (Extension extension : ep.getAvailableExtensions()) {
                    // Each extension has its own try block, so one that fails to instantiate or
                    // resolve is skipped without stopping the others.
                    try {
                        FileTypePreview p = (FileTypePreview) extension.createInstance();
                        FileType type = typehandler.getFileType(extension.get("fileType"));
                        // A null FileType makes this line throw, so the extension is logged as
                        // failed and skipped rather than stored under null.
                        log.info("Registered filetype " + type.getName() + " " + type.getExtensions());
                        // If two extensions resolve to the same type, the later one replaces the
                        // earlier.
                        previews.put(type, p);
                    }
                    catch (Exception e) {
                        log.error("Unable to register filetype preview for " + extension.getUniqueId(), e);
                    }
                }
            }
            catch (Exception e) {
                log.error("unable to collect file type previews " + e.getMessage(), e);
            }
        }

        public FileTypePreview getPreview(FileType type) {
            return previews.get(type);
        }
    }

}
