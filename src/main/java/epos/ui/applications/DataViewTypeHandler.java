/*
 * Keeps enabled dataview applications in registration order and finds those whose data type equals
 * a requested Type. In shell mode handle registers nothing. Otherwise it logs each registration
 * and reports it through the injected MessageService. A description without a data type only gets
 * a warning and is still kept. getApplications() lists it, but getApplications(Type) never returns
 * it.
 */
package epos.ui.applications;

import appcore.application.ApplicationDescription;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import epos.Epos;
import epos.util.MessageService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.java.plugin.extension.annotations.Extension;

/**
 * Handle DataViewApplications
 */
@Extension("CorePlugin@ApplicationTypeHandler")
@Singleton
public class DataViewTypeHandler implements appcore.application.ApplicationTypeHandler {

    private final Logger log = Logger.getLogger(DataViewTypeHandler.class);
    private static final List<String> TYPES = Arrays.asList("dataview");
    private List<ApplicationDescription> apps;
    private MessageService messageService;
    /**
     * Guice supplies the MessageService that receives a message for each registration.
     */
    @Inject
    public DataViewTypeHandler(MessageService messageService) {
        this.messageService = messageService;
        this.apps = new ArrayList<ApplicationDescription>();
    }

    @SuppressWarnings({"unchecked"})
    public void handle(List<ApplicationDescription> applications) {
        // In shell mode the list stays empty, so both lookups return empty lists.
        if (Epos.isShellMode()) {
            return;
        }
        for (ApplicationDescription application : applications) {
            if (Epos.eposContext.isEnabled(application)) {
                log.info("Register data view application " + application.getName());
                messageService.info(this, "Register data view application " + application.getName());
                if (application.getDataType() == null) {
                    String msg = "Application " + application.getName() + " has no data type. Make sure you provide the datatype parameter in the extension!";
                    // The RuntimeException is only passed to the logger to record a stack trace;
                    // it is never thrown, and the application is added below anyway.
                    log.warn(msg, new RuntimeException(msg));
                }
                apps.add(application);
            }
        }
    }

    public List<ApplicationDescription> getApplications(Type type) {
        ArrayList<ApplicationDescription> list = new ArrayList<ApplicationDescription>();

        for (ApplicationDescription app: apps) {
            // The null check comes first so that equals is never called on a missing data type;
            // such descriptions never match any requested type.
            if (app.getDataType() != null && app.getDataType().equals(type)) {
                list.add(app);
            }
        }
        return list;
    }

    public List<ApplicationDescription> getApplications() {
        // A read-only view of the live list, so later handle calls show up in it.
        return Collections.unmodifiableList(apps);
    }

    public List<String> getTypes() {
        return TYPES;
    }
}
