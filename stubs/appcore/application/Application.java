// Stand-in for the application core's application (appcore.application.Application):
// one view of the program with a body, optional components and optional data.
package appcore.application;

import javax.swing.JComponent;

public interface Application {

    JComponent getBody();

    /**
     * @return the component for that position, or null
     */
    ApplicationComponent getMenu(ApplicationComponent.Position position);

    void setData(Object data);

    /**
     * @return true if the application could be closed
     */
    boolean dispose();
}
