/*
 * Builds the first wizard step for a remote location: a form whose text fields, spinners and grid
 * combo box are bound in both directions to the properties of a RemoteLocation. getWizardPanel
 * builds the form once and wraps it in an anonymous WizardPanel whose validate() checks the
 * location's fields. Each binding sync asks the dialog to re-validate, so the error shown follows
 * each edit. When the selected grid is "SGE", the next step is a RemoteSGEConfiguration that works
 * on the same location object.
 */
package epos.ui.applications.jobs;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import epos.algo.jobs.Location;
import epos.algo.jobs.RemoteLocation;
import epos.jobs.JobHandler;
import epos.ui.util.BindingUtils;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.WizardPanel;
import epos.util.StringUtils;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingListener;
import org.jdesktop.beansbinding.PropertyStateEvent;

class RemoteLocationPanel {

    /**
     * Edited in place: the bindings write user input straight into this object, so changes reach
     * it while the wizard is still open.
     */
    private RemoteLocation location;
    private JobHandler jobHandler;
    /**
     * True when an already registered location is edited; the name field is then locked and
     * validate() skips the duplicate-name check.
     */
    private boolean configureExisting;


    public RemoteLocationPanel(RemoteLocation location, JobHandler jobHandler, boolean configureExisting) {
        this.location = location;
        this.jobHandler = jobHandler;
        this.configureExisting = configureExisting;
    }

    /**
     * The component is built once here, before the anonymous panel exists, so every getComponent()
     * of the returned panel hands out the same bound form.
     */
    public WizardPanel getWizardPanel(final WizardDialog dialog) {
        final JComponent component = createComponent(dialog);
        return new WizardPanel() {

            public WizardPanel getNext() {
                // Only the "SGE" grid has a follow-up step; for any other grid value no next panel
                // is returned.
                if (location.getGrid().equals("SGE")) {
                    return new RemoteSGEConfiguration(location);
                }
                return null;
            }

            public JComponent getComponent() {
                return component;
            }

            public void displayed(WizardDialog wizard) {

            }

            public void dispose(WizardDialog wizard) {

            }

            // Checks run in a fixed order (name, duplicate name, user name, password, remote
            // folder, host) and the first failing check's message is returned; null means all
            // checks pass.
            public String validate() {
                if (!StringUtils.isSet(location.getName())) {
                    return "Please specify a name";
                }
                if (!configureExisting) {
                    String name = location.getName();
                    // The identity test skips the edited location itself, so a location already
                    // held by the handler does not clash with its own name; name matching is
                    // case-sensitive.
                    for (Location l : jobHandler.getLocations()) {
                        if (l != location) {
                            if (l.getName().equals(name)) {
                                return "Location " + name + " already exists ! Please choose a different name";
                            }
                        }
                    }

                }
                if (!StringUtils.isSet(location.getUserName())) {
                    return "Please specify a user name";
                }
                if (!StringUtils.isSet(location.getPassword())) {
                    return "Please specify a password";
                }
                if (!StringUtils.isSet(location.getRemoteFolder())) {
                    return "Please specify a remote folder";
                }
                if (!StringUtils.isSet(location.getHostName())) {
                    return "Please specify a remote host";
                }
                return null;
            }

            public String getTitle() {
                return "Remote location";
            }

            public String getDescription() {
                return "Configure the remote location. You have to specify the remote host with a valid username and password" +
                        " and a valid, existing, remote folder. If there is no epos installation, only externaljobs will be run.";
            }
        };
    }

    /**
     * Port defaults to 22 within 1..65535 in steps of 1; the update interval defaults to 60
     * seconds with minimum 10, maximum 65635 and step 60.
     */
    private JComponent createComponent(final WizardDialog dialog) {
        JTextField name = ComponentUtils.createTextField();
        JTextField username = ComponentUtils.createTextField();
        JTextField password = ComponentUtils.createPasswordField();
        JTextField hostname = ComponentUtils.createTextField();
        JTextField remoteFolder = ComponentUtils.createTextField();
        JSpinner port = ComponentUtils.createSpinner(22, 1, 65535, 1);
        JSpinner updates = ComponentUtils.createSpinner(60, 10, 65635, 60);
        JComboBox grids = ComponentUtils.createComboBox(new String[]{"SGE"}, "SGE");

        // A locked name cannot be changed when editing, which matters because validate() then no
        // longer checks it against other locations.
        if (configureExisting) {
            name.setEditable(false);
            name.setEnabled(false);
        }

        DefaultFormBuilder b = ComponentUtils.formBuilder();
        b.append(ComponentUtils.createLabel("Cluster"), grids);
        b.append(ComponentUtils.createLabel("Name"), name);
        b.append(ComponentUtils.createLabel("Host"), hostname);
        b.append(ComponentUtils.createLabel("Port"), port);
        b.append(ComponentUtils.createLabel("Username"), username);
        b.append(ComponentUtils.createLabel("Password"), password);
        b.append(ComponentUtils.createLabel("Remote Folder"), remoteFolder);
        b.append(ComponentUtils.createLabel("Update Interval (in seconds)"), updates);

        // Bindings exist only when a dialog is given; with a null dialog the form just shows the
        // widget defaults and edits never reach the location.
        if (dialog != null) {
            BindingListener listener = new BindingListener() {
                public void bindingBecameBound(Binding binding) {
                }

                public void bindingBecameUnbound(Binding binding) {
                }

                // Only this callback reacts: after each value sync it makes the dialog re-run
                // validation.
                public void synced(Binding binding) {
                    dialog.validate();
                }

                public void syncFailed(Binding binding, Binding.SyncFailure syncFailure) {
                }

                public void sourceChanged(Binding binding, PropertyStateEvent propertyStateEvent) {
                }

                public void targetChanged(Binding binding, PropertyStateEvent propertyStateEvent) {
                }
            };

            // Every binding gets the shared listener before bind() is called, so syncs made while
            // binding are already reported to the dialog.
            Binding binding = BindingUtils.bindReadWrite(grids, "selectedItem", location, "grid");
            binding.addBindingListener(listener);
            binding.bind();

            binding = BindingUtils.bindReadWrite(location, "name", name, "text");
            binding.addBindingListener(listener);
            binding.bind();

            binding = BindingUtils.bindReadWrite(location, "password", password, "text");
            binding.addBindingListener(listener);
            binding.bind();

            binding = BindingUtils.bindReadWrite(location, "hostName", hostname, "text");
            binding.addBindingListener(listener);
            binding.bind();

            binding = BindingUtils.bindReadWrite(location, "userName", username, "text");
            binding.addBindingListener(listener);
            binding.bind();

            binding = BindingUtils.bindReadWrite(location, "remoteFolder", remoteFolder, "text");
            binding.addBindingListener(listener);
            binding.bind();

            // The spinners are bound through their "value" property, the text fields through
            // "text".
            binding = BindingUtils.bindReadWrite(location, "port", port, "value");
            binding.addBindingListener(listener);
            binding.bind();

            binding = BindingUtils.bindReadWrite(location, "updateInterval", updates, "value");
            binding.addBindingListener(listener);
            binding.bind();
        }
        return b.getPanel();
    }




}
