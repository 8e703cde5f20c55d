/*
 * Declares the main frame's icon and title plus its about, tips, help and preferences actions.
 */
package epos.ui;

import javax.swing.Action;
import javax.swing.ImageIcon;

public interface UIConfiguration {

    ImageIcon getFrameIcon();
    String getFrameTitle();
    Action getAboutAction();
    Action getTipOfTheDayAction();
    Action getHelpAction();
    Action getPreferencesAction();
    
}
