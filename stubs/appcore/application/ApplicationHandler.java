// Stand-in for the application core's register of all applications (appcore.application.ApplicationHandler).
package appcore.application;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationHandler {

    private final List<ApplicationDescription> descriptions;

    public ApplicationHandler(List<ApplicationDescription> descriptions) {
        this.descriptions = Collections.unmodifiableList(new ArrayList<ApplicationDescription>(descriptions));
    }

    public List<ApplicationDescription> getApplicationDescriptions() {
        return descriptions;
    }

    /**
     * @return the applications that show data of exactly that type, in declaration order
     */
    public List<ApplicationDescription> getApplicationDescriptions(Type dataType) {
        List<ApplicationDescription> result = new ArrayList<ApplicationDescription>();
        for (ApplicationDescription d : descriptions)
            if (d.getDataType() != null && d.getDataType().equals(dataType))
                result.add(d);
        return result;
    }

    /**
     * @return the descriptions whose types meet the handler's types; all of them if it names none
     */
    public List<ApplicationDescription> getApplicationDescriptionsFor(ApplicationTypeHandler handler) {
        List<String> types = handler.getTypes();
        if (types == null || types.isEmpty())
            return descriptions;
        List<ApplicationDescription> result = new ArrayList<ApplicationDescription>();
        for (ApplicationDescription d : descriptions)
            if (!Collections.disjoint(d.getTypes(), types))
                result.add(d);
        return result;
    }
}
