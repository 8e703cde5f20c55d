// Stand-in for the application core's component factory (appcore.application.ApplicationComponentFactory):
// turns an application's component definitions into Swing components.
package appcore.application;

import javax.swing.JComponent;

public interface ApplicationComponentFactory {

    JComponent createComponent(Application application, ApplicationComponent.Position position, ApplicationComponent component);
}
