/*
 * Creates an instance of each enabled background application as soon as handle receives its
 * description, unless there is no display or Epos runs in shell mode. The created instances are
 * held in backgroundApps.
 */
package epos.ui.applications;

import appcore.application.Application;
import appcore.application.ApplicationDescription;

import com.google.inject.Singleton;

import epos.Epos;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.java.plugin.extension.annotations.Extension;

/**
 * Handler for applications without ui.
 */
@Extension("CorePlugin@ApplicationTypeHandler")
@Singleton
public class BackgroundTypeHandler implements appcore.application.ApplicationTypeHandler {

    private static final List<String> TYPES = Arrays.asList("background");
    private List<Application> backgroundApps;

    public BackgroundTypeHandler() {
        backgroundApps = new ArrayList<Application>();
    }

    @Override
    public void handle(List<ApplicationDescription> applications) {
        // Headless or in shell mode nothing is created, and backgroundApps stays empty.
        if (GraphicsEnvironment.isHeadless() || Epos.isShellMode()) {
            return;
        }
        for (ApplicationDescription application : applications) {
            if (Epos.eposContext.isEnabled(application)) {
                // Each handle call creates new instances, so passing the same description twice
                // creates it twice.
                backgroundApps.add(application.createInstance());
            }
        }
    }

    @Override
    public List<String> getTypes() {
        return TYPES;
    }
}
