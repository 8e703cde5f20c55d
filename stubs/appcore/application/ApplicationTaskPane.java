// Stand-in for the application core's task pane definition (appcore.application.ApplicationTaskPane).
package appcore.application;

import java.util.List;

import javax.swing.JComponent;

public interface ApplicationTaskPane {

    String getTitle();

    boolean isCollapsable();

    List<JComponent> getComponents();
}
