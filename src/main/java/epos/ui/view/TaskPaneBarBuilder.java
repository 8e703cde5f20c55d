/*
 * Renders a task pane bar as a DockingPane. For each name in the bar's layout, in order, it stacks
 * the pane's components vertically in a padded, transparent panel, wraps that panel in a
 * DockingContainer titled with the pane's title, and adds it to the dock.
 */
package epos.ui.view;

import appcore.application.ApplicationTaskPane;
import appcore.application.ApplicationTaskPaneBar;

import epos.ui.docking.DockingContainer;
import epos.ui.docking.DockingPane;
import epos.ui.util.ComponentUtils;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;

import org.apache.log4j.Logger;

class TaskPaneBarBuilder {

    private static Logger log = Logger.getLogger(TaskPaneBarBuilder.class);

    public static JComponent getTaskPane(ApplicationTaskPaneBar bar) {
        DockingPane dock = new DockingPane();
        for (String taskPane : bar.getLayout()) {
            ApplicationTaskPane pane = bar.getTaskPane(taskPane);
            // A name with no pane is logged and skipped instead of failing the whole bar.
            if(pane == null){
                log.error("TaskPane component [ " + taskPane + " ] is null! Skipping Component." );
                continue;
            }
            final JComponent component = ComponentUtils.createPanel();
            component.setLayout(new BoxLayout(component, BoxLayout.Y_AXIS));
            component.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
            for (JComponent c : pane.getComponents()) {
                component.add(c);
            }
            // The trailing glue takes up any spare height, so the components stay at the top.
            component.add(Box.createGlue());
            component.setOpaque(false);
            final DockingContainer container = new DockingContainer(pane.getTitle(), component, false, false, pane.isCollapsable());
            dock.addContainer(container);
            // Only this package's TaskPane carries an expand flag; other pane types and
            // non-collapsable panes keep the container's default visibility.
            if (pane instanceof TaskPane && pane.isCollapsable()) {
                container.setComponentVisible(((TaskPane) pane).isExpand(),null);
            }
        }
        return dock;
    }

}
