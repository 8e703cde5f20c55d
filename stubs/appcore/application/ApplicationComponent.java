// Stand-in for the application core's application component (appcore.application.ApplicationComponent):
// a part an application offers around its body (tool bar, menu, task panes).
package appcore.application;

import javax.swing.JComponent;

public interface ApplicationComponent {

    /** Where an application component goes. */
    enum Position {
        TOP, BOTTOM, LEFT, RIGHT, MENU
    }

    JComponent getComponent();
}
