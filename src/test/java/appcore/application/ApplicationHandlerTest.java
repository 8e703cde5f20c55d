package appcore.application;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ApplicationHandlerTest {

    private static ApplicationDescription app(String name, String... types) {
        return new ApplicationDescription.Builder(name, Application.class).types(Arrays.asList(types)).build();
    }

    private static ApplicationTypeHandler handler(String... types) {
        final List<String> t = Arrays.asList(types);
        return new ApplicationTypeHandler() {
            public void handle(List<ApplicationDescription> applications) {
            }

            public List<String> getTypes() {
                return t;
            }
        };
    }

    /** A handler gets the applications sharing one of its types; one that names none gets all. */
    @Test
    public void handlersGetTheApplicationsOfTheirTypes() {
        ApplicationDescription search = app("Search", "tool"), logger = app("Logger", "hud"), both = app("Both", "hud", "tool");
        ApplicationHandler handler = new ApplicationHandler(Arrays.asList(search, logger, both));
        assertEquals(Arrays.asList(search, both), handler.getApplicationDescriptionsFor(handler("tool")));
        assertEquals(Collections.emptyList(), handler.getApplicationDescriptionsFor(handler("mainApp")));
        assertEquals(Arrays.asList(search, logger, both), handler.getApplicationDescriptionsFor(handler()));
    }
}
