/*
 * Provides the "General" preferences page, registered as a plugin extension, with a workspace path
 * field and browse button, the proxy selection panel and a spinner for the overview cache size.
 * getComponent builds the form and keeps its parts in fields; apply writes the proxy settings and
 * the cache size and reopens the workspace when the path has changed; load discards the form so it
 * is rebuilt from stored values. The nested builder owns the path field and a directory chooser
 * that fills it.
 */
package epos.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import epos.Epos;
import epos.Preferences;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.panels.ProxySelectionPanel;
import epos.util.NetworkUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;

@Extension(value = "EposCore@Preferences", parameter = {
        @Parameter(id = "name", value = "General"),
        @Parameter(id="icon", value="epos/resources/epos-frog.png")})
public class EposPreferences extends UIPreferences {

    private JPanel panel;
    private WorkspaceBuilder workspaceBuilder;
    private ProxySelectionPanel proxyPanel;
    private JSpinner cacheSizeSpinner;

    // The panel is built once per load and the same instance is returned on later calls. apply
    // relies on the fields set here, so this must run before apply.
    public JComponent getComponent() {
        if (panel == null) {
            workspaceBuilder = new WorkspaceBuilder();
            JComponent workspace = workspaceBuilder.createComponent();
            proxyPanel = new ProxySelectionPanel();
            JComponent proxy = proxyPanel.getComponent();
            // Falls back to 1000 when no cache size is stored yet.
            Integer cacheSize = Preferences.get("epos.master.cacheSize",1000);
            cacheSizeSpinner = ComponentUtils.createSpinner(cacheSize.intValue(),100,Integer.MAX_VALUE, 1000);
            
            // JGoodies column spec: right-aligned labels, a 2 dlu gap, then a field column that
            // fills, starts at 300 px and grows with the panel.
            DefaultFormBuilder b = ComponentUtils.formBuilder("r:p, 2dlu, f:300px:g");
            b.append(ComponentUtils.createLabel("Workspace"), workspace);
            b.appendSeparator("Network Settings");
            // The proxy panel spans all three columns instead of sitting beside a label.
            b.append(proxy, 3);
            b.appendSeparator("Master Views");
            b.append(ComponentUtils.createLabel("Overview cache size"), cacheSizeSpinner);
            panel = b.getPanel();
        }
        return panel;
    }

    // Drops the built panel, so the next getComponent shows the stored values again.
    public void load() {
        super.load();
        panel = null;
    }

    public void apply() {
        super.apply();
        proxyPanel.getNext();
        NetworkUtils.applyProxySettings();
        // The cache size is stored as the Integer held by the spinner.
        Preferences.put("epos.master.cacheSize", (Integer)cacheSizeSpinner.getValue());
        // The workspace is reopened only when the typed path differs from the workspace in use.
        String oldWS = Epos.getWorkspaceDirectory().getAbsolutePath();
        String newWS = workspaceBuilder.getWorkspace();
        if (!oldWS.equals(newWS)) {
            Epos.getEpos().openWorkspace(new File(newWS));
        }
    }

    public String getKey() {
        return "epos";
    }

    // Holds the workspace path field. createComponent rereads the current workspace each time, but
    // it builds the field only once, so later calls do not refresh the shown path; EposPreferences
    // creates a new builder whenever it rebuilds its panel.
    private static class WorkspaceBuilder {

        private JPanel panel;
        private JTextField fileField;
        private File location;

        public JComponent createComponent() {
            location = Epos.getWorkspaceDirectory();
            if (panel == null) {
                fileField = new JTextField();
                fileField.setName("File");
                if (location != null) {
                    fileField.setText(location.getAbsolutePath());
                }
                JButton browse = new JButton("Browse...");
                browse.addActionListener(new ActionListener() {
                        // Kept across clicks, so the last path the chooser started from or
                        // returned survives between uses of the button.
                        public File selectedFile;
                        // The chooser starts at the path currently typed in the field. Cancelling
                        // leaves the field as it is; if the chooser reports no selection, the
                        // previous selection is written back to the field.
                        public void actionPerformed(ActionEvent e) {
                            JFileChooser f = new JFileChooser();
                            f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                            if (fileField.getText() != null && fileField.getText().length() > 0) {
                                selectedFile = new File(fileField.getText());
                                f.setSelectedFile(selectedFile);
                                f.setCurrentDirectory(selectedFile);
                            }
                            f.setMultiSelectionEnabled(false);
                            if (f.showSaveDialog(Epos.getEpos().getViewManager().getMainContainer()) != JFileChooser.APPROVE_OPTION) {
                                return;
                            }
                            if (f.getSelectedFile() != null) {
                                selectedFile = f.getSelectedFile();
                            }
                            if (selectedFile != null) fileField.setText(selectedFile.getAbsolutePath());
                        }
                    }
                );
                panel = new JPanel(new FormLayout("f:p:g, 2dlu, p", "p"));
                CellConstraints cc = new CellConstraints();
                panel.add(fileField, cc.xy(1,1));
                panel.add(browse, cc.xy(3,1));
            }
            return panel;
        }

        /**
         * Returns the text exactly as typed, without checking that it names an existing directory.
         */
        public String getWorkspace() {
            return fileField.getText();
        }
    }

}
