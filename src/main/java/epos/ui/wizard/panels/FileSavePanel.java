/*
 * Wizard step for choosing a single file path, either typed into a text field or picked through a
 * browse dialog, with an optional required extension. The key listener and the browse button both
 * write the shared selectedFile and then ask the wizard to revalidate. validate only checks that
 * some file has been set. The extension and dialog mode are read when Browse is pressed, so the
 * setters take effect whether they are called before or after the component is built.
 */
package epos.ui.wizard.panels;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import epos.ui.util.ComponentUtils;
import epos.ui.util.FileDialogs;
import epos.ui.wizard.AbstractWizardPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class FileSavePanel extends AbstractWizardPanel {
    private File selectedFile;
    private JPanel panel;
    private String extension;
    private String extensionDescription;
    /**
     * Chooses between the open and the save dialog when Browse is pressed; the save dialog is the
     * default.
     */
    private boolean useOpenDialog = false;

    public FileSavePanel() {
        this("File Selection");
    }

    public FileSavePanel(String title) {
        this(title, "Please specify location an file name");
    }

    public FileSavePanel(String title, String description) {
        super(title, description);
    }

    public boolean isUseOpenDialog() {
        return useOpenDialog;
    }

    public void setUseOpenDialog(boolean useOpenDialog) {
        this.useOpenDialog = useOpenDialog;
    }

    public void setFileExtension(String extension, String extensionDescription) {
        this.extension = extension;
        // Normalises to a leading dot, so "fa" and ".fa" both become ".fa"; extension must be
        // non-null here.
        if(!extension.startsWith(".")) {
            this.extension = "." + extension;
        }
        this.extensionDescription = extensionDescription;
    }

    public JComponent getComponent() {
        if(panel == null) {
            panel = ComponentUtils.createPanel();
            final JTextField fileField = ComponentUtils.createTextField();
            fileField.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    // Every key release replaces the selection with a File built from the raw
                    // text, with no extension appended; even an empty field yields a non-null File
                    // here.
                    selectedFile = new File(fileField.getText());
                    wizard.validate();
                }
            });
            JButton save = new JButton("Browse...");
            save.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Without an extension the filter stays null and is passed to FileDialogs as
                    // null.
                    FileFilter filter = null;
                    if(extension != null) {
                        filter = new FileFilter() {
                            public boolean accept(File f) {
                                // Directories stay visible so the user can navigate, and files
                                // must end with the extension: with ".fa", "seq.fa" is shown but
                                // "seq.fasta" is not.
                                return f.isDirectory() || f.getName().endsWith(extension);
                            }

                            public String getDescription() {
                                return extensionDescription;
                            }
                        };
                    }

                    if(isUseOpenDialog()) {
                        selectedFile = FileDialogs.showOpenFileDialog(panel, filter);
                    }
                    else {
                        selectedFile = FileDialogs.showSaveDialog(panel, filter);
                    }
                    // When the dialog returns null, the selection is cleared while the text field
                    // keeps its old text.
                    if(selectedFile != null) {
                        // A missing extension is appended: picking "/tmp/out" with ".nex" gives
                        // "/tmp/out.nex", while "/tmp/out.nex" is kept as is.
                        if(extension != null && !selectedFile.getName().endsWith(extension)) {
                            selectedFile = new File(selectedFile.getAbsolutePath() + extension);
                        }
                        fileField.setText(selectedFile.getAbsolutePath());
                    }
                    // Revalidates even when nothing was picked, because selectedFile may just have
                    // become null.
                    wizard.validate();
                }
            });
            panel.setLayout(new FormLayout("f:p:g, 2dlu, p", "d"));
            CellConstraints cc = new CellConstraints();
            panel.add(fileField, cc.xy(1, 1));
            panel.add(save, cc.xy(3, 1));

        }
        return panel;
    }

    @Override
    public String validate() {
        // As in the other panels, null means ready and any non-null result means not ready; the
        // empty string blocks progress without showing any wording.
        if(selectedFile == null) {
            return "";
        }
        return null;
    }

    public File getFile() {
        return selectedFile;
    }
}
