/*
 * Wizard step for choosing and editing the job script template of a remote location and, when an
 * algorithm is given, its remote executable and a job name. The one-argument constructor offers
 * the location's templates; the two-argument one filters them by whether the algorithm is
 * external, adds templates a TemplateProvider algorithm supplies, and reads installer keys by
 * reflection over Installer-typed fields. getComponent builds the form lazily and picks the
 * initial template. The editor text is written back into the selected template, and the JobHandler
 * configuration saved, when the selection changes, on getNext and on dispose. The getters return
 * null until getComponent has built the fields.
 */
package epos.ui.applications.jobs;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import epos.algo.Algorithm;
import epos.algo.ExternalAlgorithm;
import epos.algo.jobs.RemoteLocation;
import epos.algo.jobs.ScriptTemplate;
import epos.algo.jobs.TemplateProvider;
import epos.jobs.JobHandler;
import epos.ui.util.ComponentUtils;
import epos.ui.wizard.AbstractWizardPanel;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.WizardPanel;
import epos.util.Installer;
import epos.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

class RemoteLocationsTemplates extends AbstractWizardPanel {

    /**
     * Key into location.getExecutables(); "core" unless a non-null Installer field of the
     * algorithm supplies one, and never set by the one-argument constructor.
     */
    private String installerKey;
    /**
     * Key inside the installer's executables map that selects this tool's path; stays null if no
     * non-null Installer field is found.
     */
    private String installerToolKey;
    private JTextField executableField;
    private JTextField nameField;
    private RemoteLocation location;
    private Algorithm algorithm;
    private JComponent panel;
    /**
     * Template currently in the editor; saveCurrent copies the editor text into it, so it must
     * match the editor before any switch.
     */
    private ScriptTemplate current = null;
    private JEditorPane editor;
    /**
     * Templates offered in the environment combo box, in the order they are added.
     */
    private List<ScriptTemplate> availableEnvironments;

    public RemoteLocationsTemplates(RemoteLocation location) {
        super("Templates","Configure the startup templates.");
        this.location = location;
        availableEnvironments = location.getTemplates();
    }

    public RemoteLocationsTemplates(RemoteLocation location, Algorithm algorithm) {
        super("Template and Executable", "Select the template and the remote executable location. " +
                "You can also specify a job name to identify the job on the cluster.");
        this.location = location;
        this.algorithm = algorithm;
        availableEnvironments = new ArrayList<ScriptTemplate>();
        // External algorithms are offered only templates that are not epos scripts; all other
        // algorithms only epos scripts.
        if (algorithm instanceof ExternalAlgorithm) {
            for (ScriptTemplate template : location.getTemplates()) {
                if (!template.isEposScript()) {
                    availableEnvironments.add(template);
                }
            }
        }else{
            for (ScriptTemplate template : location.getTemplates()) {
                if (template.isEposScript()) {
                    availableEnvironments.add(template);
                }
            }
        }
        // Provided templates are added to both the offered list and the location's own list,
        // skipping entries already contained, and the configuration is saved so the additions
        // persist; current ends on the last provided template.
        if (algorithm instanceof TemplateProvider) {
            TemplateProvider provider = (TemplateProvider) algorithm;
            List<ScriptTemplate> templates = provider.getTemplates(location.getGrid());
            if (templates != null) {
                for (ScriptTemplate template : templates) {
                    if (!availableEnvironments.contains(template)) {
                        availableEnvironments.add(template);
                    }
                    if (!location.getTemplates().contains(template)) {
                        location.getTemplates().add(template);
                    }
                    // indexOf returns the equal entry already in the list, which may be a
                    // different instance from the provided template.
                    current = availableEnvironments.get(availableEnvironments.indexOf(
                            template)
                    );
                }
                try {
                    InstanceFactory.getInstance().get(JobHandler.class).save();
                } catch (Exception e) {
                    Logger.getLogger(getClass()).error("Unable to store location configuration :"+e.getMessage(),e);
                }
            }
        }
        // Fields are scanned across the whole class hierarchy; each non-null Installer field
        // overwrites the keys, so the last one visited wins.
        installerKey = "core";
        for (Field field : getFields(algorithm.getClass())) {
            if (Installer.class.isAssignableFrom(field.getType())) {
                // setAccessible lets private fields be read; an IllegalAccessException leaves the
                // keys as they were.
                field.setAccessible(true);
                try {
                    Object inst = field.get(algorithm);
                    if (inst != null) {
                        installerKey = ((Installer) inst).getKey();

                        installerToolKey = ((Installer) inst).getToolKey();
                    }
                } catch (IllegalAccessException e) {
                    //ignore
                }
            }
        }
    }


    /**
     * Built once and cached in panel; when no template was chosen earlier, at least one available
     * template is needed or get(0) fails.
     */
    public JComponent getComponent() {
        if (panel == null) {
            if (current == null) {
                current = availableEnvironments.get(0);
            }
            // If an MPI template is offered and any executable for installerKey contains "mpi",
            // "MPI" or "Mpi" (for example "/opt/tool/mpirun"), that template becomes current, even
            // over a provider's choice; the break only leaves the inner loop, so the last such
            // template wins.
            for (ScriptTemplate template : availableEnvironments) {
                if (template.isMpiScript()) {
                    Map<String,String> map = location.getExecutables().get(installerKey);

                    if (map != null) {
                        for (String t : map.values()) {
                            if (StringUtils.isSet(t) && (t.contains("mpi") || t.contains("MPI") || t.contains("Mpi"))) {
                                current = template;
                                break;
                            }
                        }
                    }

                }
            }
            final JComboBox envSelect = ComponentUtils.createComboBox(availableEnvironments, current);
            editor = new JEditorPane();
            applyCurrent();
            JScrollPane scroll = ComponentUtils.createScrollPane(editor);
            scroll.setBorder(BorderFactory.createLineBorder(ComponentUtils.BORDERCOLOR));
            DefaultFormBuilder builder = ComponentUtils.formBuilder();
            builder.append(ComponentUtils.createLabel("Environment"), envSelect);
            if (algorithm != null) {
                executableField = ComponentUtils.createTextField();
                nameField = ComponentUtils.createTextFieldPrompt("Job Name");

                // An empty executable falls back,
                // for non-external algorithms only, to the "core" entry or to the epos location. A
                // null executable, or no executables map for installerKey, leaves the field empty.
                Map<String,String> installerMap = location.getExecutables().get(installerKey);
                String executable = installerMap != null ? installerMap.get(installerToolKey) : null;
                if (executable != null) {
                    if (!StringUtils.isSet(executable)) {
                        if (!(algorithm instanceof ExternalAlgorithm)) {
                            Map<String,String> core = location.getExecutables().get("core");
                            if (core != null) {
                                executableField.setText(core.get("core"));
                            } else {
                                executableField.setText(location.getEposLocation());
                            }
                        }
                    } else {
                        executableField.setText(executable);
                    }

                }
                builder.append(ComponentUtils.createLabel("Executable"), executableField);
                builder.append(ComponentUtils.createLabel("Job Name"), nameField);

            }

            builder.appendSeparator("Template");
            // The "f:d:g" row fills and grows, so the template editor takes the remaining height,
            // and the scroll pane spans three columns.
            builder.appendRow("f:d:g");
            builder.append(scroll, 3);
            panel = builder.getPanel();
            // Saving before switching keeps the edits to the template being left; each switch also
            // persists the whole configuration.
            envSelect.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    saveCurrent();
                    current = (ScriptTemplate) envSelect.getSelectedItem();
                    applyCurrent();
                }
            });
            // The job name comes from a public getResultName() if the class has one, otherwise
            // from toString(). For example, "epos.algo.Foo@1a2b" becomes "Foo".
            if (nameField != null && algorithm != null) {
                String name = null;
                try {
                    Method resultNameMethod = algorithm.getClass().getMethod("getResultName");
                    Object resultName = resultNameMethod.invoke(algorithm);
                    if (resultName != null) {
                        name = resultName.toString();
                    }
                } catch (NoSuchMethodException ignore) {

                } catch (InvocationTargetException ignore) {

                } catch (IllegalAccessException ignore) {

                }
                if (name == null || name.trim().length() == 0) {
                    name = algorithm.toString();
                    if (name.contains("@")) {
                        int dot = name.lastIndexOf(".");
                        name = name.substring(dot + 1, name.indexOf("@"));
                    }
                }
                if (name != null) {
                    // Runs of whitespace become underscores, for example "My Result" gives
                    // "My_Result".
                    name = name.replaceAll("\\s+", "_");
                    nameField.setText(name);
                }

            }
        }
        return panel;
    }

    /**
     * Requires both editor and current to be set, which getComponent does before the first call.
     */
    private void applyCurrent() {
        editor.setText(current.getScript());
    }

    /**
     * The editor text is stored before moving on; this relies on getComponent having created the
     * editor.
     */
    @Override
    public WizardPanel getNext() {
        saveCurrent();
        return super.getNext();
    }

    @Override
    public void dispose(WizardDialog wizard) {
        super.dispose(wizard);
        saveCurrent();
    }

    /**
     * Saves the whole JobHandler configuration on each call; a save failure is only logged, so the
     * wizard goes on with the in-memory changes.
     */
    private void saveCurrent() {
        current.setScript(editor.getText());
        try {
            InstanceFactory.getInstance().get(JobHandler.class).save();
        } catch (Exception e) {
            Logger.getLogger(getClass()).error("Unable to store location configuration :" + e.getMessage(), e);
        }
    }

    /**
     * Editor text, or null before getComponent has run.
     */
    public String getTemplate(){
        if (editor!=null){
            return editor.getText();
        }else return null;
    }

    /**
     * Only set up for the algorithm constructor; null otherwise or before getComponent.
     */
    public String getExecutable(){
        if (executableField!=null){
            return executableField.getText();
        }else return null;
    }

    /**
     * Same lifetime as the executable field: null without an algorithm or before the form exists.
     */
    public String getJobName(){
        if (nameField!=null){
            return nameField.getText();
        }else return null;
    }

    /**
     * Collects the public fields, including inherited ones, plus the declared fields of each class
     * up to the root, so one field can appear several times; a repeat only reassigns the same
     * keys.
     */
    private static List<Field> getFields(Class clazz) {
        if (clazz == null) return Collections.emptyList();
        ArrayList<Field> list = new ArrayList<Field>();
        list.addAll(Arrays.asList(clazz.getFields()));
        list.addAll(Arrays.asList(clazz.getDeclaredFields()));
        list.addAll(getFields(clazz.getSuperclass()));
        return list;
    }


}
