/*
 * Provides a single-page wizard that picks a workspace directory and a database. The constructor
 * gathers a DerbyDatabase plus any JPADatabase instances offered at the "Database" extension point
 * of the EposCore plugin. init builds the panel: a directory field with a browse button, and a
 * database combo whose selection sets remoteDb when that database has a configuration panel.
 * validate checks remoteDb, and apply creates the directory and serializes remoteDb into it as
 * database.obj. init must run before getComponent or apply, since it creates fileField and comp;
 * show calls it itself.
 */
package epos.ui.wizard.wizards;

import appcore.ApplicationCore;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.WizardPanel;
import epos.workspace.DerbyDatabase;
import epos.workspace.JPADatabase;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.java.plugin.Plugin;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

public class WorkspaceWizard  implements WizardPanel
{
    private File selectedFile;
    private String text = "The Directory is used to store imported data and configuration information as well as computational results.";
    private JTextField fileField;
    private List<JPADatabase> databases;
    private JPADatabase remoteDb;
    private JComponent configPanel;

    private JPanel comp;

    /**
     * Used when the panel joins an existing wizard; init binds the listeners to that wizard so
     * changes re-run its validation.
     */
    public WorkspaceWizard(File selectedFile, WizardDialog wizard) {
        this(selectedFile);
        init(wizard);
    }

    /**
     * Derby is added first; an extension that fails to instantiate is printed and skipped, and if
     * the plugin lookup throws, the list holds only Derby.
     */
    public WorkspaceWizard(File selectedFile)
    {
        this.selectedFile = selectedFile;
        ApplicationCore core = InstanceFactory.getInstance().get(ApplicationCore.class);
        PluginController pc =  core.getPluginController();
        try {
            databases = new ArrayList<JPADatabase>();
            databases.add(new DerbyDatabase());
            Plugin eposCore = pc.getPlugin("EposCore");
            ExtensionPoint dbPoint = eposCore.getExtensionPoint("Database");
            for (Extension extension : dbPoint.getAvailableExtensions()) {
                try {
                    databases.add((JPADatabase) extension.createInstance());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } catch (PluginLifecycleException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds fresh components and replaces comp and fileField.
     */
    protected void init(WizardDialog wizard) {
        fileField = new JTextField();
        fileField.setName("File");
        if(selectedFile != null)
            fileField.setText(selectedFile.getAbsolutePath());
        JButton browse = new JButton("Browse...");
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser f = new JFileChooser();
                f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // A typed path is preselected so the chooser opens at it.
                if(fileField.getText() != null && fileField.getText().length() > 0) {
                    selectedFile = new File(fileField.getText());
                    f.setSelectedFile(selectedFile);
                    f.setCurrentDirectory(selectedFile);
                }
                f.setMultiSelectionEnabled(false);
                // The dialog's return code is not checked; whatever the chooser reports as
                // selected afterwards is taken.
                f.showSaveDialog(null);

                if(f.getSelectedFile() != null)
                    selectedFile = f.getSelectedFile();
                if(selectedFile != null)
                    fileField.setText(selectedFile.getAbsolutePath());
            }
        });

        // Derby is preselected, and remoteDb stays null until the user changes the selection, so
        // the default choice writes no database.obj.
        final JComboBox remote = ComponentUtils.createComboBox(databases, databases.get(0));
        final JButton configRemote = new JButton("Configure");
        configRemote.setEnabled(false);
        remote.setEnabled(databases.size() > 0);
        remote.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                JPADatabase db = (JPADatabase) remote.getSelectedItem();
                configPanel = db.createDialog();
                // Only a database that offers a configuration panel is written to database.obj.
                if(db != null && configPanel != null) {
                    configRemote.setEnabled(true);
                    remoteDb = db;
                } else {
                    configRemote.setEnabled(false);
                    remoteDb = null;
                }
                // Revalidating makes the wizard call validate, which now checks the newly chosen
                // database.
                wizard.validate();
            }
        });
        configRemote.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                if(remoteDb != null && configPanel != null) {
                    // On OK the connection is validated and any error is logged and shown, but
                    // remoteDb is kept, so the wizard's own validate will still report it.
                    int answer = DialogUtils.showQuestion(fileField, "Remote Database", "Configure Remote database", configPanel);
                    if(answer == DialogUtils.OK_OPTION) {
                        String error = remoteDb.validate();
                        if(error != null) {
                            Logger.getLogger(getClass()).error("Error while validating database connection : " + error);
                            DialogUtils.showErrorMessage(fileField, "Connection Error", "An error occurred while " +
                                    "validating the database connection. Please check your settings and try again.<br> " + error);
                        }
                    }
                    wizard.validate();
                }
            }
        });
        // The grow column holds the directory field and the combo; the preferred-width column
        // holds the two buttons, with rows 1 and 3 separated by a 2dlu gap.
        comp = new JPanel(new FormLayout("f:p:g, 2dlu, p", "p, 2dlu, p"));
        comp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        CellConstraints cc = new CellConstraints();
        comp.add(fileField, cc.xy(1, 1));
        comp.add(browse, cc.xy(3, 1));
        comp.add(remote, cc.xy(1, 3));
        comp.add(configRemote, cc.xy(3, 3));
    }

    /**
     * Builds its own wizard and returns the directory only when the wizard finishes.
     */
    public File show(Component parent)
    {
        WizardDialog wizard = new WizardDialog(new EposWizardComponenetFactory());
        init(wizard);
        wizard.add(this);
        int result = wizard.show("Workspace Selection");
        if(result == WizardDialog.FINISHED)
            return apply();

        return null;
    }

    /**
     * The directory comes from the text field, not from selectedFile, so a typed path is used as
     * entered.
     */
    public File apply() {
        File f = new File(fileField.getText());
        f.mkdirs();
        if(remoteDb != null) {
            ObjectOutputStream out = null;
            try {
                // A write failure is logged and the directory is still returned without the
                // database file.
                out = new ObjectOutputStream(new FileOutputStream(new File(f, "database.obj")));
                out.writeObject(remoteDb);
            } catch (IOException e) {
                Logger.getLogger(getClass()).error("Error while writing remote database configuration!", e);
            } finally {
                // Closing the object stream also closes the file stream beneath it.
                if (out != null) try { out.close(); } catch (IOException ignored) { }
            }
        }
        return f;
    }

    /**
     * Returning null makes this the only page.
     */
    public WizardPanel getNext() {
        return null;
    }

    public JComponent getComponent() {
        return comp;
    }

    public void displayed(WizardDialog wizard) {
    }

    public void dispose(WizardDialog wizard) {
    }

    /**
     * null means valid; when no configurable database is chosen, nothing is checked.
     */
    public String validate() {
        return remoteDb != null ? remoteDb.validate() : null;
    }

    public String getTitle() {
        return "Configure workspace location";
    }

    public String getDescription() {
        return "Epos stores its data in a database and a workspace directory. " +
        "Please select the workspace directory and the database you want to use. " +
        "You can have different workspaces for different projects.";
    }
}
