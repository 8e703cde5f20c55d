// Stand-in for the application core's menu component (appcore.application.ApplicationMenu).
package appcore.application;

import javax.swing.JMenuBar;

public interface ApplicationMenu extends ApplicationComponent {

    JMenuBar getMenu();
}
