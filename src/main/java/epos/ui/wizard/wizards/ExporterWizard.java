/*
 * Builds and runs an export wizard, either starting from data that is already chosen or by letting
 * the user choose a writer first. The data-driven show derives one common class for the data,
 * keeps only writers that target a File and accept that class or a List of it, and adds pages only
 * as needed: writer configuration or writer choice, entity selection, and always a file page. The
 * other show offers every File writer; its overridden getNext derives the entity class from the
 * chosen writer and stores the selection page in a one-element array that the finish step reads.
 * On finish, ExporterTask writes the data and reports the outcome in dialogs.
 */
package epos.ui.wizard.wizards;

import appcore.io.Writer;
import appcore.io.WriterHandler;

import com.google.inject.util.Types;

import de.randgestalten.bean.PropertyEditorUtils;

import epos.Epos;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.WizardPanel;
import epos.ui.wizard.panels.EntitySelectionPanel;
import epos.ui.wizard.panels.FileSavePanel;
import epos.ui.wizard.panels.PropertyEditorWizardPanel;
import epos.ui.wizard.panels.SelectExporterPanel;
import epos.util.FileUtils;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This wizard collects all needed information and starts an export of some
 * workspace data to a specified file.
 * 
 */
public class ExporterWizard {

    /**
     * Used by ExporterTask to log the fallback to writing items one by one.
     */
    private static Logger log = Logger.getLogger(ExporterWizard.class);

    /**
     * Show the wizard to export the given data to a file.
     * 
     * @param parent The parent component.
     */
    public static void show(JComponent parent, Class baseClass, List data) {
        JFrame frame = null;
        try {
            // frame stays null when parent has no JFrame ancestor, and the dialog is then shown
            // without an owner frame.
            frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, parent);
        } catch (ClassCastException e) {
        }
        // A null or empty selection stops here with an error, before any wizard is built.
        if (data == null || data.size() == 0) {
            DialogUtils.showErrorMessage(parent, "No Data selected", "There are no data selected. "
                    + "Please select the data you want to export and try again!");
            return;
        } else if (baseClass == null) {
            // Starts from the first item's class and widens it to an item's class whenever that
            // class is a supertype. Tracing [Sub, Base] ends with Base, while [Base, Sub] reports
            // mixed data, because Sub is not assignable from Base. The result therefore depends on
            // order.
            baseClass = data.get(0).getClass();
            for (Object o : data) {
                if (o.getClass().isAssignableFrom(baseClass)) {
                    baseClass = o.getClass();
                } else {
                    DialogUtils.showErrorMessage(parent, "Mixed data selected",
                            "You have mixed data selected. Currently we are only able to export "
                            + "one data type at a time. Please reduce your selection to one data "
                            + "type (i.e. only Trees or only Sequences).");
                    return;
                }
            }
        }
        WizardDialog dialog = new WizardDialog(new EposWizardComponenetFactory());
        WriterHandler wh = Epos.getEpos().getCore().getWriterHandler();
        FileSavePanel filePanel = new FileSavePanel();
        // Created in every case, but added to the dialog only when no data was passed in.
        EntitySelectionPanel dataSelection = new EntitySelectionPanel(baseClass, Epos.getEpos().getWorkspaceManager().getWorkspace());
        SelectExporterPanel selectWriter = null;
        Writer writer = null;

        if (data.size() == 0) {
            data = null;
        }

        List<WriterHandler.WriterDescription> allWriter = new ArrayList<WriterHandler.WriterDescription>();
        for (WriterHandler.WriterDescription description : wh.getWriter()) {
            // Types.listOf builds the parameterized List<baseClass> type, so a writer declared for
            // either the single class or a list of it matches.
            if (description.getTargetType().equals(File.class)
                    && (description.getDataType().equals(baseClass)
                    || description.getDataType().equals(Types.listOf(baseClass)))) {
                allWriter.add(description);
            }
        }
        
        
        if (allWriter.size() == 0) {
            DialogUtils.showErrorMessage(parent, "No Writer found", Epos.getApplicationName()
                    + " was not able to find a writer that can export your data type, sorry!");
            return;
        } else if (allWriter.size() == 1) {
            writer = wh.getWriter(allWriter.get(0));
            WizardPanel writerConfig = SelectExporterPanel.createConfigurationPanel(writer);
            if (writerConfig != null) {
                dialog.add(writerConfig);
            }
        } else {
            selectWriter = new SelectExporterPanel(allWriter);
            dialog.add(selectWriter);
        }
        if (data == null) {
            dialog.add(dataSelection);
        }
        dialog.add(filePanel);

        if (dialog.show(frame, "Export") == WizardDialog.FINISHED) {
            File file = filePanel.getFile();
            // The writer comes either from the single-match case or from the choice page, and the
            // data comes either from the argument or from the entity selection page.
            new ExporterTask(parent, writer == null ? selectWriter.getSelectedWriter() : writer, data == null ? dataSelection.getEntities() : data, file).execute();
        }
    }

    public static void show(final JComponent parent) {
        JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, parent);

        WriterHandler wh = Epos.getEpos().getCore().getWriterHandler();
        // A one-element array lets the anonymous getNext overrides assign the panel they create,
        // while the finish step reads it afterwards.
        final EntitySelectionPanel[] dataSelection = new EntitySelectionPanel[]{null};
        List<WriterHandler.WriterDescription> allWriter = new ArrayList<WriterHandler.WriterDescription>();
        for (WriterHandler.WriterDescription description : wh.getWriter()) {
            // Filters only on the target type, so writers for every data type are offered.
            if (description.getTargetType().equals(File.class)) {
                allWriter.add(description);
            }
        }

        FileSavePanel filePanel = new FileSavePanel();

        WizardDialog dialog = new WizardDialog(new EposWizardComponenetFactory());
        SelectExporterPanel selectWriter = new SelectExporterPanel(allWriter) {

            @Override
            public WizardPanel getNext() {
                // Without a chosen writer there is no next page.
                if (getSelectedWriter() == null) {
                    return null;
                }
                if (PropertyEditorUtils.hasProperties(getSelectedWriter())) {
                    return new PropertyEditorWizardPanel("Exporter [ Type ]",
                            "Configure the selected exporter", getSelectedWriter()) {

                        @Override
                        public WizardPanel getNext() {
                            // A parameterized type such as List<Tree> yields its first argument,
                            // Tree. Any other type is cast directly to a Class.
                            Type type = getSelectedDescription().getDataType();
                            Class baseClass = null;
                            if (type instanceof ParameterizedType) {
                                baseClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
                            } else {
                                baseClass = (Class) type;
                            }
                            dataSelection[0] = new EntitySelectionPanel(baseClass, Epos.getEpos().getWorkspaceManager().getWorkspace());
                            return dataSelection[0];
                        }
                    };
                } else {
                    Type type = getSelectedDescription().getDataType();
                    Class baseClass = null;
                    if (type instanceof ParameterizedType) {
                        baseClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
                    } else {
                        baseClass = (Class) type;
                    }
                    dataSelection[0] = new EntitySelectionPanel(baseClass, Epos.getEpos().getWorkspaceManager().getWorkspace());
                    return dataSelection[0];
                }
            }
        };
        // Checked after the panels are built; with no File writers, the panels are discarded and
        // an error is shown.
        if (allWriter.size() == 0) {
            DialogUtils.showErrorMessage(parent, "No Writer found", Epos.getApplicationName()
                    + " was not able to find a writer that can export your data type, sorry!");
            return;
        } else {
            dialog.add(selectWriter);
        }
        dialog.add(filePanel);
        if (dialog.show(frame, "Export") == WizardDialog.FINISHED) {
            File file = filePanel.getFile();
            // dataSelection[0] holds the panel created by whichever getNext override ran last.
            new ExporterTask(parent, selectWriter.getSelectedWriter(), dataSelection[0].getEntities(), file).execute();
        }
    }

    /**
     * Runs as an EposTask: doInBackground performs the write, and succeeded or failed then shows
     * the matching dialog.
     */
    private static class ExporterTask extends EposTask<File> {

        private Writer writer;
        private List data;
        private File file;

        public ExporterTask(JComponent parentComponent, Writer writer, List data, File file) {
            super(parentComponent, "Exporting");
            this.writer = writer;
            this.data = data;
            this.file = file;
        }

        @Override
        protected File doInBackground() throws Exception {

            setMessage("Writing data");
            try {
                // Writes the whole list first. A ClassCastException is taken to mean the writer
                // expects single objects, so each element is then written to the same file in
                // turn.
                writer.write(data, file);
            } catch (ClassCastException cc) {
                log.warn("Could not write singel data...trying collection export...");
                for (Object dataObject : data) {
                    writer.write(dataObject, file);
                }
            }

            setMessage("Export successfull");
            return file;
        }

        protected void failed(Throwable throwable) {
            super.failed(throwable);
            // The exception's message is included in the dialog, together with a pointer to the
            // application log file.
            DialogUtils.showErrorMessage(getParentComponent(), "Export failed", "An error occured while exporting your data.\n"
                    + throwable.getMessage()
                    + "\nPlease check your data. You can also take a look at the "
                    + Epos.getApplicationName()
                    + ".log file "
                    + "(use the Logger HUD in the View menu), it might contain more information about the error. Sorry :)");
        }

        protected void succeeded(File result) {
            super.succeeded(result);
            if (result != null) {
                int ret = DialogUtils.showCustomDialog(getParentComponent(), "Export successfull", "All data were exported successfully to " + result.getAbsolutePath()
                        + ".", null, new String[]{"Close", "Show File"}, 0);
                // Index 1 is the "Show File" button; 0, "Close", is the default.
                if (ret == 1) {
                    FileUtils.openFinder(result);
                }
            }
        }
    }
}
