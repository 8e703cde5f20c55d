/*
 * Gathers the enabled applications of the "tool" type that are handed to it, and lets callers list
 * them or look one up by its extension's unique id. handle only appends, so repeated calls build
 * up the list and keep duplicates. getApplications returns the stored list itself.
 */
package epos.ui.applications;

import appcore.application.ApplicationDescription;

import com.google.inject.Singleton;

import epos.Epos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.java.plugin.extension.annotations.Extension;

@Extension("CorePlugin@ApplicationTypeHandler")
@Singleton
public class ToolTypeHandler implements appcore.application.ApplicationTypeHandler {

    /**
     * This is the type key that this handler claims.
     */
    private static final List<String> TYPES = Arrays.asList("tool");

    private List<ApplicationDescription> applications = new ArrayList<ApplicationDescription>();


    @Override
    public void handle(List<ApplicationDescription> applications) {
        for (ApplicationDescription application : applications) {
            // Applications that the context reports as disabled are skipped.
            if (Epos.eposContext.isEnabled(application)) {
                this.applications.add(application);
            }
        }
    }


    @Override
    public List<String> getTypes() {
        return TYPES;
    }

    public Collection<? extends ApplicationDescription> getApplications() {
        return applications;
    }


    public ApplicationDescription getApplication(String id) {
        // This is a linear search where the first match wins; it returns null when no extension id
        // matches.
        for (ApplicationDescription application : applications) {
            if (application.getExtension().getUniqueId().equals(id)) {
                return application;
            }
        }
        return null;
    }
}
