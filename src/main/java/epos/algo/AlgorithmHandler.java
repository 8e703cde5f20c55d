/*
 * Builds the list of declared algorithms lazily on the first getAlgorithmDescriptions call and
 * answers which of them can take given data, by reflecting each algorithm's input fields through
 * AlgorithmInput. The loadAlgorithm action works apart from that list: it returns a background
 * task that reads a finished algorithm from a chosen job directory through JobHandler and stores
 * its results in the workspace.
 */
package epos.algo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import epos.jobs.JobHandler;
import epos.ui.util.DialogUtils;
import epos.ui.util.EposTask;
import epos.ui.util.FileDialogs;
import epos.workspace.WorkspaceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;
import org.jdesktop.application.Action;
import org.jdesktop.application.Task;

/**
 * Knows the algorithms plugins declare at the EposCore@Algorithm point and which of them accept a
 * given input; loads the results of an algorithm from a job directory.
 */
@Singleton
public class AlgorithmHandler {

    private static Logger log = Logger.getLogger(AlgorithmHandler.class);

    private final PluginController pluginController;

    /**
     * Null until initializeHandler runs; each later run replaces it with a new list.
     */
    private List<AlgorithmDescription> descriptions;

    @Inject
    public AlgorithmHandler(PluginController pluginController) {
        this.pluginController = pluginController;
    }

    public void initializeHandler() {
        descriptions = new ArrayList<AlgorithmDescription>();
        try {
            for (Extension extension : pluginController.getPlugin("EposCore").getExtensionPoint("Algorithm").getAvailableExtensions()) {
                try {
                    // A failed activation is ignored and the algorithm is still listed; a class
                    // that then cannot load shows up in inputs(), which logs it and gives no
                    // inputs, so it is never offered.
                    pluginController.activatePlugin(extension.getDeclaringPluginDescriptor());
                } catch (Exception ignore) {
                }
                // Without a declared name the class name is shown.
                String name = extension.get("name") != null ? extension.get("name") : extension.get("class");
                descriptions.add(new AlgorithmDescription(name, extension.get("group"), extension.get("description"),
                        extension.get("class"), extension));
            }
        } catch (Exception e) {
            // A failure here stops the loop; descriptions added before it stay in the list.
            log.error("Unable to load algorithm extensions: " + e.getMessage(), e);
        }
    }

    public Collection<AlgorithmDescription> getAlgorithmDescriptions() {
        if (descriptions == null) initializeHandler();
        return descriptions;
    }

    /** The algorithms with an input that accepts the given object. */
    public List<AlgorithmDescription> getAvailableAlgorithms(Object data) {
        List<AlgorithmDescription> available = new ArrayList<AlgorithmDescription>();
        for (AlgorithmDescription description : getAlgorithmDescriptions()) {
            for (AlgorithmInput input : inputs(description)) {
                // Any one matching input is enough; for a list field the element type is tested,
                // and size limits are not checked for a single object.
                if (input.getInputClass().isInstance(data)) {
                    available.add(description);
                    break;
                }
            }
        }
        return available;
    }

    /** The algorithms with an input that takes all elements of the list at once. */
    public List<AlgorithmDescription> getAvailableAlgorithms(List data) {
        List<AlgorithmDescription> available = new ArrayList<AlgorithmDescription>();
        for (AlgorithmDescription description : getAlgorithmDescriptions()) {
            for (AlgorithmInput input : inputs(description)) {
                // Example: three entities against a list input with the default min 1 and max
                // Integer.MAX_VALUE pass the size test; a single-entity input caps max at 1, so it
                // rejects them. An empty list fails the default min of 1 but passes with min 0,
                // since the element loop then checks nothing.
                boolean accepts = data.size() >= input.getMinSize() && data.size() <= input.getMaxSize();
                // Every element must be an instance of the input class; one mismatch makes accepts
                // false for good.
                for (Object o : data) accepts &= input.getInputClass().isInstance(o);
                if (accepts) {
                    available.add(description);
                    break;
                }
            }
        }
        return available;
    }

    private List<AlgorithmInput> inputs(AlgorithmDescription description) {
        try {
            return AlgorithmInput.create(description.getAlgorithmClass());
        } catch (Throwable e) {
            log.error("Unable to load algorithm " + description.getName() + " : " + e.getMessage());
            return new ArrayList<AlgorithmInput>();
        }
    }

    /** Load Results...: reads a finished algorithm from a job directory and stores its results. */
    @Action
    public Task loadAlgorithm() {
        File[] dirs = FileDialogs.showOpenFileDialog(null, false, null, true);
        // Only a selection of exactly one directory runs; otherwise no task is returned.
        if (dirs == null || dirs.length != 1) return null;
        final File dir = dirs[0];
        return new EposTask<Algorithm>(null, "Load Results", "Load algorithm results from " + dir) {
            protected Algorithm doInBackground() throws Exception {
                JobHandler jobHandler = InstanceFactory.getInstance().get(JobHandler.class);
                Algorithm algorithm = jobHandler.loadAlgorithmResults(dir);
                jobHandler.storeResults(InstanceFactory.getInstance().get(WorkspaceManager.class), algorithm, false);
                return algorithm;
            }

            protected void failed(Throwable throwable) {
                // The base failure handling runs first, then the user sees the directory and the
                // cause.
                super.failed(throwable);
                DialogUtils.showErrorMessage("Load Results", "Unable to load algorithm results from " + dir + " : " + throwable.getMessage());
            }
        };
    }
}
