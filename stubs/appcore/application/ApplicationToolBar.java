// Stand-in for the application core's tool bar definition (appcore.application.ApplicationToolBar):
// named actions and components in a layout order.
package appcore.application;

import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;

public interface ApplicationToolBar extends ApplicationComponent {

    Action getAction(String name);

    JComponent getComponent(String name);

    List<String> getLayout();
}
