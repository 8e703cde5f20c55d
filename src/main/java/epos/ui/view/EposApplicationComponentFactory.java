/*
 * Turns an application's edge component into a Swing component according to its kind. A tool bar
 * becomes a top toolbar tagged with the application's class name at TOP, and a bottom bar at any
 * other position. A menu yields its menu bar, a task pane bar its docking pane, and anything else
 * its own component. A null component yields null, which the container treats as an empty edge.
 */
package epos.ui.view;

import appcore.application.Application;
import appcore.application.ApplicationComponent;
import appcore.application.ApplicationComponentFactory;
import appcore.application.ApplicationMenu;
import appcore.application.ApplicationTaskPaneBar;
import appcore.application.ApplicationToolBar;

import javax.swing.JComponent;

public class EposApplicationComponentFactory implements ApplicationComponentFactory{
    public JComponent createComponent(Application application , ApplicationComponent.Position position , ApplicationComponent component) {

        if(component==null) return null;

        if(component instanceof ApplicationToolBar){
            if(position == ApplicationComponent.Position.TOP) return ToolbarBuilder.buildToolbar((ApplicationToolBar) component , application.getClass().getName());
            else return ToolbarBuilder.buildBottomBar(((ApplicationToolBar) component));
        }

        else if(component instanceof ApplicationMenu) return ((ApplicationMenu) component).getMenu();

        else if(component instanceof ApplicationTaskPaneBar) return TaskPaneBarBuilder.getTaskPane((ApplicationTaskPaneBar) component);

        else return component.getComponent();
    }
}
