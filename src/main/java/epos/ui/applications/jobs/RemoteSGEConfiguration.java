/*
 * Wizard step for the Sun Grid Engine settings of a remote location: the SGE root and the qstat,
 * qdel and qsub command paths. The fields are loaded from the location's configuration map when
 * the form is first built, and written back only by getNext. When the step is shown with a blank
 * root or qstat, an EposTask connects over SSH with the location's host, user, password and port,
 * validates the scheduler in the background and fills the fields, showing the panel busy
 * meanwhile. validateSGE does a similar check synchronously on Enter in the root field or on the
 * Validate button. A failure message is kept in error, which validate() reports before its
 * required-field checks.
 */
package epos.ui.applications.jobs;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.unijena.bioinf.scheduler.Schedulers;
import de.unijena.bioinf.scheduler.sge.SGEScheduler;

import epos.algo.jobs.RemoteLocation;
import epos.ui.util.ComponentUtils;
import epos.ui.util.EposTask;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.WizardPanel;
import epos.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.divxdede.swing.busy.JBusyComponent;

class RemoteSGEConfiguration extends AbstractWizardPanel {

    private RemoteLocation location;
    private JComponent component;
    private JTextField sgeRoot;
    private JTextField qstat;
    private JTextField qdel;
    private JTextField qsub;
    /**
     * Message of the last failed connection or check; null after a success or before any attempt.
     */
    private String error;
    private JBusyComponent busy;

    public RemoteSGEConfiguration(RemoteLocation location) {
        super("SGE Configuration", "Configure Sun Grid Engine");
        this.location = location;
    }


    /**
     * Returns the busy wrapper, not the bare form, so the wizard shows the component that can
     * display the busy state.
     */
    public JComponent getComponent() {
        if (component == null) {
            sgeRoot = ComponentUtils.createTextField();
            qstat = ComponentUtils.createTextField();
            qdel = ComponentUtils.createTextField();
            qsub = ComponentUtils.createTextField();

            JButton validatebutton = ComponentUtils.createToolbarButton("Validate");
            // Saved values are loaded first, so displayed() only auto-detects when the root or
            // qstat is still blank.
            readValues();
            sgeRoot.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    validateSGE();
                }
            });
            validatebutton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    validateSGE();
                }
            });
            // Columns are right-aligned label, gap, growing field, gap, button; the command fields
            // span three columns so they also cover the button column.
            DefaultFormBuilder b = ComponentUtils.formBuilder("r:p, 2dlu, f:p:g,1dlu,p");
            b.append(ComponentUtils.createLabel("SGE root"));
            b.append(sgeRoot);
            b.append(validatebutton);
            b.append(ComponentUtils.createLabel("SGE qstat"));
            b.append(qstat, 3);
            b.append(ComponentUtils.createLabel("SGE qdel"));
            b.append(qdel, 3);
            b.append(ComponentUtils.createLabel("SGE qsub"));
            b.append(qsub, 3);
            component = b.getPanel();
            busy = ComponentUtils.createBusyComponent(component);
        }
        return busy;
    }

    @Override
    public void displayed(final WizardDialog wizard) {
        super.displayed(wizard);
        // Makes sure the fields exist when the wizard shows the step before asking for its
        // component.
        if (busy == null) getComponent();
        // Detection runs only for a blank root or qstat, so a stored configuration is not
        // overwritten each time the step is shown.
        if (sgeRoot.getText().trim().length() == 0 || qstat.getText().trim().length() == 0) {
            busy.setBusy(true);
            new EposTask<SGEScheduler>(getComponent(), "Validating", "validating SGE configuration", false) {

                @Override
                protected SGEScheduler doInBackground() throws Exception {
                    String root = sgeRoot.getText();
                    if (root != null) {
                        root = root.trim();
                        // A blank root is passed on as null rather than as an empty string.
                        root = root.length() > 0 ? root : null;
                    }
                    SGEScheduler scheduler = Schedulers.createSGESSH(
                            location.getHostName(),
                            location.getUserName(),
                            location.getPassword(),
                            location.getPort(),
                            root
                    );
                    scheduler.validate();
                    return scheduler;
                }

                @Override
                protected void succeeded(SGEScheduler scheduler) {
                    super.succeeded(scheduler);
                    error = null;
                    qdel.setText(scheduler.getQdelCommand());
                    qstat.setText(scheduler.getQstatCommand());
                    qsub.setText(scheduler.getQsubCommand());
                    sgeRoot.setText(scheduler.getSgeRoot());
                    wizard.validate();
                    busy.setBusy(false);
                }

                @Override
                protected void failed(Throwable throwable) {
                    super.failed(throwable);
                    busy.setBusy(false);
                    // The message is kept so validate() reports it until validateSGE() or a later
                    // successful check clears it.
                    error = throwable.getMessage();
                    wizard.validate();
                }
            }.execute();
        }
    }

    /**
     * Runs on the Swing event thread from the action listeners, so the window waits for the SSH
     * check; the root field is not updated here.
     */
    private void validateSGE() {
        error = null;
        try {

            String root = sgeRoot.getText();
            if (root != null) {
                root = root.trim();
                root = root.length() > 0 ? root : null;
            }
            SGEScheduler scheduler = Schedulers.createSGESSH(
                    location.getHostName(),
                    location.getUserName(),
                    location.getPassword(),
                    location.getPort(),
                    root
            );
            // The command fields are filled before validate(), so they show the derived paths even
            // when validation then throws and error holds its message.
            qdel.setText(scheduler.getQdelCommand());
            qstat.setText(scheduler.getQstatCommand());
            qsub.setText(scheduler.getQsubCommand());
            scheduler.validate();
        } catch (Exception e) {
            error = e.getMessage();
        }
        wizard.validate();
    }

    private void readValues() {
        Map<String,String> cfg = location.getConfiguration();

        sgeRoot.setText(StringUtils.getText(cfg.get("sgeroot")));
        qstat.setText(StringUtils.getText(cfg.get("qstat")));
        qsub.setText(StringUtils.getText(cfg.get("qsub")));
        qdel.setText(StringUtils.getText(cfg.get("qdel")));
    }

    /**
     * Only getNext calls this; nothing else in this class writes the configuration map.
     */
    private void writeValues() {
        Map<String,String> cfg = location.getConfiguration();
        cfg.put("sgeroot", sgeRoot.getText());
        cfg.put("qsub", qsub.getText());
        cfg.put("qstat", qstat.getText());
        cfg.put("qdel", qdel.getText());
    }

    @Override
    public WizardPanel getNext() {
        writeValues();
        return super.getNext();
    }

    /**
     * A stored connection error takes precedence over the blank-field checks, and the superclass
     * check runs last.
     */
    @Override
    public String validate() {
        if (error != null) {
            return error;
        }
        if (!StringUtils.isSet(sgeRoot.getText())) {
            return "Please specify the SGE root";
        }
        if (!StringUtils.isSet(qstat.getText())) {
            return "Please specify the path to qstat";
        }
        if (!StringUtils.isSet(qdel.getText())) {
            return "Please specify the path to qdel";
        }
        if (!StringUtils.isSet(qsub.getText())) {
            return "Please specify the path to qsub";
        }
        return super.validate();
    }
}
