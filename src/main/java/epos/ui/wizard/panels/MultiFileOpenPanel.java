/*
 * Wizard step that gathers a list of files and lets the wizard move on only once the list is
 * non-empty. The file list is created on the first getComponent call and hooked so that adding or
 * removing files triggers the wizard's validation, which calls validate here. getFiles and
 * validate read that same list and need getComponent to have run first.
 */
package epos.ui.wizard.panels;

import epos.ui.util.ComponentUtils;
import epos.ui.util.components.FileListPanel;
import epos.ui.wizard.AbstractWizardPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class MultiFileOpenPanel extends AbstractWizardPanel {
    private JPanel panel;
    private FileListPanel filePanel;

    public MultiFileOpenPanel() {
        this("File Selection");
    }

    public MultiFileOpenPanel(String title) {
        super(title, "Please select the Files you want to load");
    }

    public MultiFileOpenPanel(String title, String description) {
        super(title, description);
    }

    public JComponent getComponent() {
        if(panel == null) {
            this.filePanel = new FileListPanel() {
                // The import runs first and validation second, so the check sees the new files;
                // the import result is returned unchanged.
                protected boolean importData(List<File> entities) {
                    boolean r = super.importData(entities);
                    wizard.validate();
                    return r;
                }

                public void removeSelected() {
                    super.removeSelected();
                    wizard.validate();
                }
            };
            panel = ComponentUtils.createPanel();
            panel.setLayout(new BorderLayout());
            panel.add(filePanel, BorderLayout.CENTER);
        }
        return panel;
    }

    public List<File> getFiles() {
        return filePanel.getElements();
    }

    public String validate() {
        // null signals ready, and the message is returned while the list is empty.
        if(filePanel.getElements().size() > 0) {
            return null;
        }
        return "Please choose at least one file";
    }
}
