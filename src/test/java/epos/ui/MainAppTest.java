package epos.ui;

import appcore.application.AbstractApplication;

import epos.Epos;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;
import org.junit.Test;

/**
 * Starts the program with a main application of its own in place of the workspace window.
 */
public class MainAppTest {

    /** A main application without a toolbar. */
    @Extension(value = "CorePlugin@Application", parameter = {@Parameter(id = "name", value = "Plain"),
            @Parameter(id = "types", value = "mainApp")})
    public static class Plain extends AbstractApplication {
        public JComponent getBody() {
            return new JLabel("plain");
        }
    }

    @Test
    public void mainAppWithoutToolbarShows() throws Exception {
        Gui.home(true, "a@localhost");
        // Passes once a showing frame titled "Plain" appears within the wait of about 30 s.
        Epos.main(new String[] {"--app", Plain.class.getName(), "--tmp", "--db", "MEM"});
        Gui.window("main app", w -> w instanceof JFrame && "Plain".equals(((JFrame) w).getTitle()));
    }
}
