/*
 * Shows one algorithm, created from the AlgorithmDescription passed to setData, and runs it here
 * or at a chosen location. The body is built lazily by getBody, and each call to createAlgorithm
 * rebuilds it once it exists. Two error sources decide whether Run is enabled: inputError, set by
 * input assignment, setErrorText and validateAlgorithm, and propertyError, set by the property
 * editors. showError merges them, and the input error wins. After a successful run, the jobs view
 * is shown and a fresh algorithm instance replaces the submitted one.
 */
package epos.ui.applications.jobs;

import appcore.application.AbstractApplication;

import com.google.inject.Inject;

import de.randgestalten.bean.PropertyEntry;
import de.randgestalten.bean.validator.ValidationErrorHandler;

import epos.algo.Algorithm;
import epos.algo.AlgorithmDescription;
import epos.algo.AlgorithmInput;
import epos.algo.AlgorithmUI;
import epos.algo.jobs.EposJob;
import epos.algo.jobs.Location;
import epos.algo.jobs.RemoteLocation;
import epos.jobs.JobHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

/**
 * The view of one algorithm (an {@link AlgorithmDescription}): its inputs and settings, the
 * validation message, and Run here or at a chosen location.
 */
public class AlgorithmApplication extends AbstractApplication {

    private static Logger log = Logger.getLogger(AlgorithmApplication.class);

    /**
     * Supplies the locations for the Run combo box and takes local submissions.
     */
    private final JobHandler jobHandler;

    private AlgorithmDescription description;

    private Algorithm algorithm;

    private AlgorithmUI algorithmUI;

    private JPanel content;

    private JLabel errorLabel;

    private JButton runButton;

    /**
     * An empty string still counts as an error: Run stays disabled while the label shows nothing.
     */
    private String inputError;

    private String propertyError;

    /** Told by the property editors after each edit; a null message means all settings are valid. */
    ValidationErrorHandler errorValidator = new ValidationErrorHandler() {
        public void handleValidationError(PropertyEntry<?> entry, String message) {
            propertyError = message;
            showError();
        }
    };

    @Inject
    public AlgorithmApplication(JobHandler jobHandler) {
        this.jobHandler = jobHandler;
    }

    @Override
    public void setData(Object data) {
        // Any object that is not an AlgorithmDescription fails here with a ClassCastException.
        description = (AlgorithmDescription) data;
        createAlgorithm();
    }

    private void createAlgorithm() {
        try {
            algorithm = description.createAlgorithm();
            algorithmUI = algorithm.getAlgorithmUI();
            // Gives the default UI a reference to this view.
            if (algorithmUI instanceof DefaultAlgorithmUI)
                ((DefaultAlgorithmUI) algorithmUI).setApplication(this);
        } catch (Exception e) {
            log.error("Unable to create algorithm " + description + " : " + e.getMessage(), e);
            // With both fields null, buildContent shows a message in place of the settings, and
            // showError keeps Run disabled.
            algorithm = null;
            algorithmUI = null;
        }
        // Only rebuilds a body that was already created; otherwise getBody builds it on first use.
        if (content != null) buildContent();
    }

    @Override
    public JComponent getBody() {
        if (content == null) {
            content = new JPanel(new BorderLayout());
            buildContent();
        }
        return content;
    }

    private void buildContent() {
        // buildContent runs again after every createAlgorithm, so the old components are removed
        // first.
        content.removeAll();
        // The new configuration component has new editors, so an error from the old ones no longer
        // applies.
        propertyError = null;
        errorLabel = ComponentUtils.createLabel("", Color.RED);
        runButton = ComponentUtils.createButton();
        runButton.setText("Run");
        final JComboBox locations = ComponentUtils.createComboBox(jobHandler.getExecutorLocations(), null);
        // With no executor locations the selection stays null, and run then does nothing.
        if (locations.getItemCount() > 0) locations.setSelectedIndex(0);
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                run((Location) locations.getSelectedItem());
            }
        });
        JComponent center;
        if (algorithmUI != null) {
            center = algorithmUI.getConfigurationComponent();
            inputError = null;
            // Each input gets an empty list and is set into the algorithm. The first exception
            // ends the loop, and its message becomes inputError, which disables Run.
            for (AlgorithmInput input : AlgorithmInput.create(algorithm)) {
                try {
                    input.setData(new ArrayList<Object>());
                    input.set(algorithm);
                } catch (Exception e) {
                    inputError = e.getMessage();
                    break;
                }
            }
        } else {
            center = ComponentUtils.createLabel("Unable to create the algorithm " + description + ". See the log for details.");
            // Non-null, so Run is disabled; the reason is shown in the center label, not the error
            // label.
            inputError = "";
        }
        String text = description != null && description.getDescription() != null ? description.getDescription() : "";
        content.add(ComponentUtils.createVerticalLabeledComponent(String.valueOf(description), text, 300, center), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(errorLabel, BorderLayout.NORTH);
        bottom.add(ComponentUtils.createHBox(Box.createHorizontalGlue(), ComponentUtils.createLabel("Run at "), locations, runButton),
                BorderLayout.SOUTH);
        content.add(bottom, BorderLayout.SOUTH);
        content.revalidate();
        content.repaint();
        // Called last because showError needs errorLabel and runButton to exist.
        showError();
    }

    /** Shows a problem with the inputs; the Run button is off until the inputs are valid again. */
    public void setErrorText(String text) {
        inputError = text;
        showError();
    }

    /** Called once all inputs were set into the algorithm. */
    public void validateAlgorithm() {
        inputError = null;
        showError();
    }

    private void showError() {
        // Before the body exists, the error fields are only kept; buildContent shows them later.
        if (errorLabel == null) return;
        String error = inputError;
        if (error == null) error = propertyError;
        errorLabel.setText(error != null ? error : "");
        // Run needs both no error and a created algorithm.
        runButton.setEnabled(error == null && algorithm != null);
    }

    /** Offers the data to the first input that takes it. */
    public void setFirstMatchingInput(List data) {
        // Builds the body first, so the inputs already hold their empty lists when the data is
        // applied.
        getBody();
        if (algorithmUI != null) algorithmUI.applyData(data);
    }

    private void run(Location location) {
        if (location == null) return;
        try {
            if (location instanceof RemoteLocation) {
                // A false result stops here, without showing the jobs or replacing the algorithm.
                if (!RemoteJobs.createRunWizard(jobHandler, (RemoteLocation) location, algorithm)) return;
            } else {
                jobHandler.submit(new EposJob(algorithm, description.getName()), location);
            }
        } catch (Exception e) {
            log.error("Unable to run " + description + " : " + e.getMessage(), e);
            DialogUtils.showErrorMessage(content, "Run failed", "Unable to run " + description + " : " + e.getMessage());
            return;
        }
        // Reached only after a successful submission; a failure has already returned above.
        InstanceFactory.getInstance().get(JobsApplication.class).showJobs();
        // the submitted instance now belongs to the job; further runs configure a new one
        createAlgorithm();
    }
}
