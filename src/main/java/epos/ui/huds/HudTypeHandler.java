/*
 * Serves the "hud" application type. handle stores one DisplayHudAction for each enabled
 * application description, and does nothing in shell mode. Each action creates its application on
 * first use, enlarges a small body, wraps it in an ApplicationContainer and opens it in a dialog
 * from HudFactory.createHUD; later uses show that same dialog again. getHudAction finds an action
 * by extension unique id, or by name when there is no extension, and show runs an action directly
 * and returns its container.
 */
package epos.ui.huds;

import appcore.application.Application;
import appcore.application.ApplicationDescription;
import appcore.application.ApplicationTypeHandler;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import epos.Epos;
import epos.ui.view.ApplicationContainer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;

import org.java.plugin.extension.annotations.Extension;

@Extension("CorePlugin@ApplicationTypeHandler")
@Singleton
public class HudTypeHandler implements ApplicationTypeHandler {

    private Epos epos;
    /**
     * Keyed by description; handling the same description again replaces its action, so a window
     * the old action created is no longer reachable here.
     */
    private Map<ApplicationDescription,DisplayHudAction> showHudActions;

    @Inject
    public HudTypeHandler(Epos epos) {
        this.epos = epos;
        this.showHudActions = new HashMap<ApplicationDescription, DisplayHudAction>();
    }

    public List<DisplayHudAction> getHudActions() {
        // Copies the map values, so callers cannot change the registry; the order is the
        // HashMap's, and getHudAction returns the first match in it.
        return Collections.unmodifiableList(new ArrayList<DisplayHudAction>(showHudActions.values()));
    }

    public Action getHudAction(String name) {
        for (DisplayHudAction showHudAction : getHudActions()) {
            // When an extension is present only its unique id is compared, never the display name.
            if (showHudAction.hudApp.getExtension()!=null) {
                if (showHudAction.hudApp.getExtension().getUniqueId().equals(name)) {
                    return showHudAction;
                }
            } else {
                if (showHudAction.hudApp.getName().equals(name)) return showHudAction;
            }
        }
        return null;
    }

    /**
     * Returns null for a description that was never handled; otherwise triggers the action and
     * returns its container, which exists after the first run.
     */
    public ApplicationContainer show(ApplicationDescription app) {
        final DisplayHudAction action = showHudActions.get(app);
        if (action==null) return null;
        // A null event is accepted because actionPerformed never reads it.
        action.actionPerformed(null);
        return action.container;
    }

    @Override
    public void handle(List<ApplicationDescription> applications) {
        // In shell mode nothing is registered, so getHudActions is empty and show returns null.
        if (Epos.isShellMode()) return;
        for (ApplicationDescription application : applications) {
            if (Epos.eposContext.isEnabled(application)) {
                final DisplayHudAction action = new DisplayHudAction(application);
                showHudActions.put(application,action);
            }
        }
    }

    @Override
    public List<String> getTypes() {
        return Arrays.asList("hud");
    }

    public static class DisplayHudAction extends AbstractAction {
        private ApplicationDescription hudApp;
        private Application app;
        private JDialog window;
        private ApplicationContainer container;

        private static final long serialVersionUID = 6355717505079750806L;

        public DisplayHudAction(ApplicationDescription hudApp) {
            super();
            this.hudApp = hudApp;
            this.putValue(NAME, hudApp.getName());
            this.putValue(LONG_DESCRIPTION, hudApp.getDescription());
            this.putValue(SMALL_ICON, hudApp.getIcon());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Creation happens once per action; later calls only make the existing dialog visible.
            if (app == null) {
                app = hudApp.createInstance();
                // Sizing rule: a positive preferred size with either side at most 150 is raised to
                // at least 600 by 400, e.g. 120x500 becomes 600x500. Without a usable preferred
                // size the current size is checked the same way, e.g. 0x0 becomes 600x400; 300x300
                // is left as is.
                final int badDim = 150, defaultWidth=600,defaultHeight=400;
                final JComponent component = app.getBody();
                Dimension prefSize = component.getPreferredSize();
                if (prefSize.width > 0 && prefSize.height > 0) {
                    if (prefSize.width<=badDim || prefSize.height<=badDim) {
                        app.getBody().setPreferredSize(new Dimension(Math.max(defaultWidth, prefSize.width), Math.max(defaultHeight, prefSize.height)));
                    }
                } else {
                    if (component.getWidth() <= badDim || component.getHeight() <= badDim) {
                        app.getBody().setPreferredSize(new Dimension(Math.max(defaultWidth, component.getWidth()),Math.max(defaultHeight, component.getHeight())));
                    }
                }
                container = new ApplicationContainer(hudApp.getName(), app);
                container.initComponents();
                // createHUD restores the dialog's saved session state from a file named after the
                // title; on close it saves that state and disposes the application.
                window = HudFactory.createHUD(hudApp.getName(), container, Epos.getEpos().getViewManager().getMainFrame());
            }
            window.setVisible(true);
        }
    }

}
