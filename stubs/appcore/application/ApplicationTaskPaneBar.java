// Stand-in for the application core's task pane bar definition (appcore.application.ApplicationTaskPaneBar).
package appcore.application;

import java.util.List;

public interface ApplicationTaskPaneBar extends ApplicationComponent {

    ApplicationTaskPane getTaskPane(String name);

    List<String> getLayout();
}
