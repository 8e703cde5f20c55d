// Stand-in for the application core's handler of application types (appcore.application.ApplicationTypeHandler):
// an extension of CorePlugin@ApplicationTypeHandler; the core hands it the applications whose
// types it declares (an empty list means all applications).
package appcore.application;

import java.util.List;

public interface ApplicationTypeHandler {

    void handle(List<ApplicationDescription> applications);

    List<String> getTypes();
}
