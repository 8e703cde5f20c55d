/*
 * Collects enabled application descriptions that have an extension into a map keyed by the
 * extension's unique id, for lookup with getApplication. Repeated handle calls add to the same
 * map, and a later description with an id already present replaces the earlier one.
 */
package epos.ui.applications;

import appcore.application.ApplicationDescription;

import com.google.inject.Singleton;

import epos.Epos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java.plugin.extension.annotations.Extension;

/**
 * Map of applications, keyed by the unique id of their extension.
 *
 */
@Extension("CorePlugin@ApplicationTypeHandler")
@Singleton
public class ApplicationTypeHandler implements appcore.application.ApplicationTypeHandler {

    private Map<String, ApplicationDescription> applications;
    /**
     * Empty fixed-size list, so getTypes names no application type for this handler.
     */
    private static final List<String> TYPES = Arrays.asList();

    public ApplicationTypeHandler() {
        applications = new HashMap<String, ApplicationDescription>();
    }

    public void handle(List<ApplicationDescription> applications) {
        for (ApplicationDescription application : applications) {
            // The extension check comes before getUniqueId, which needs a non-null extension;
            // disabled descriptions are skipped too.
            if (Epos.eposContext.isEnabled(application) && application.getExtension() != null) {
                this.applications.put(application.getExtension().getUniqueId(), application);
            }
        }
    }

    public ApplicationDescription getApplication(String id) {
        // Returns null for an id that was never registered.
        return applications.get(id);
    }

    @Override
    public List<String> getTypes() {
        return TYPES;
    }

}
