/*
 * Static helpers that give UI code access to the application framework's singleton: factories for
 * toolbar, menu and task pane builders, lookups of action and resource maps, and opening a
 * registered application by id. The handler field is static and set by injection, so
 * showApplication needs static injection to have run. The view manager is fetched from the plugin
 * instance factory on first use and cached.
 */
package epos.ui;

import appcore.application.ApplicationDescription;

import com.google.inject.Inject;

import epos.ui.applications.ApplicationTypeHandler;
import epos.ui.view.ApplicationContainer;
import epos.ui.view.Menubar;
import epos.ui.view.TaskPaneBar;
import epos.ui.view.Toolbar;

import javax.swing.ActionMap;

import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class Applications {

    private static ViewManager viewManager;
    
    
    public static Toolbar.Builder buildToolbar() {
        return new Toolbar.Builder();
    }
    
    public static Menubar buildMenu() {
        return new Menubar();
    }
    
    public static TaskPaneBar.Builder buildTaskPane() {
        return new TaskPaneBar.Builder();
    }
    
    public static ActionMap getActions(Object source) {
        return Application.getInstance().getContext().getActionMap(source);
    }
    
    public static ActionMap getActions(Class actionclass, Object source) {
        return Application.getInstance().getContext().getActionMap(actionclass, source);
    }
    
    public static ResourceMap getResources(Class source) {
        return Application.getInstance().getContext().getResourceMap(source);
    }
    
    public static ResourceMap getResources(Class start, Class stop) {
        return Application.getInstance().getContext().getResourceMap(start, stop);
    }

    
    @Inject
    private static ApplicationTypeHandler apphandler;
    
    /**
     * Returns null when no description is registered under the id. Otherwise the view manager
     * shows the application, and the application held by the returned container is handed back.
     */
    public static appcore.application.Application showApplication(String uniqueId) {
        ApplicationDescription app = apphandler.getApplication(uniqueId);
        if (app != null) {
            ApplicationContainer container =  getViewManager().showView(app);
            return container.getApplication();
        }
        return null;
    }

    /**
     * Looked up only on the first call and reused afterwards.
     */
    private static ViewManager getViewManager() {
        if (viewManager == null)
            viewManager = InstanceFactory.getInstance().get(ViewManager.class);
        return viewManager;
    }

}
