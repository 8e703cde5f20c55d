/*
 * Registers enabled creator applications keyed by the fully qualified name of their application
 * class, for single lookup with get and listing with getAll. Two descriptions with the same
 * application class keep only the one handled last.
 */
package epos.ui.applications;

import appcore.application.ApplicationDescription;

import com.google.inject.Singleton;

import epos.Epos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java.plugin.extension.annotations.Extension;

@Extension("CorePlugin@ApplicationTypeHandler")
@Singleton
public class CreatorTypeHandler implements appcore.application.ApplicationTypeHandler {

    private static final List<String> TYPES = Arrays.asList("creator");
    private Map<String, ApplicationDescription> apps;

    public CreatorTypeHandler() {
        this.apps = new HashMap<String, ApplicationDescription>();
    }

    @Override
    public void handle(List<ApplicationDescription> applications) {
        for (ApplicationDescription application : applications) {
            if (Epos.eposContext.isEnabled(application)){
            // The key is Class.getName(), so a lookup with get must pass the fully qualified class
            // name.
            this.apps.put(application.getApplicationClass().getName(), application);
            }
        }
    }

    @Override
    public List<String> getTypes() {
        return TYPES;
    }

    public ApplicationDescription get(String key){
      return apps.get(key);
    }

    public List<ApplicationDescription> getAll(){
        // Returns a fresh copy in HashMap order, which is unspecified; changing it does not change
        // the registry.
        return new ArrayList<ApplicationDescription>(apps.values());
    }
}
