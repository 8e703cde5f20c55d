/*
 * Holds task panes by name together with their display order, and only its Builder can create an
 * instance. The Builder makes one TaskPane.Builder per pane, named pane_0, pane_1 and so on from
 * its counter. Each call to get collects the current state of all those builders into a new bar.
 */
package epos.ui.view;

import appcore.application.ApplicationTaskPane;
import appcore.application.ApplicationTaskPaneBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class TaskPaneBar implements ApplicationTaskPaneBar {

    /**
     * Looked up by name through getTaskPane, while layout keeps the names in creation order.
     */
    private Map<String, ApplicationTaskPane> panes;
    private List<String> layout;

    private TaskPaneBar() {
        panes = new HashMap<String, ApplicationTaskPane>();
        layout = new ArrayList<String>();
    }

    public ApplicationTaskPane getTaskPane(String name) {
        return panes.get(name);
    }

    public List<String> getLayout() {
        return layout;
    }

    public JComponent getComponent() {
        return TaskPaneBarBuilder.getTaskPane(this);
    }

    public static class Builder {

        List<TaskPane.Builder> builders;
        int counter = 0;

        public Builder() {
            builders = new ArrayList<TaskPane.Builder>();
        }

        public TaskPane.Builder createPane() {
            // The counter makes each generated pane name unique within this builder.
            TaskPane.Builder b = new TaskPane.Builder("pane_" + counter++,this);
            builders.add(b);
            return b;
        }

        public TaskPane.Builder createPane(JComponent component) {
            // An empty title is used when no title is given.
            return createPane("", component);
        }

        public TaskPane.Builder createPane(String title, JComponent component) {
            TaskPane.Builder b = createPane();
            b.title(title);
            b.add(component);
            return b;
        }

        /**
         * Each call builds a new bar from the same pane builders, so bars made by successive calls
         * share the same TaskPane objects.
         */
        public TaskPaneBar get() {
            TaskPaneBar bar = new TaskPaneBar();
            for (TaskPane.Builder builder : builders) {
                final TaskPane pane = builder.get();
                bar.panes.put(pane.getName(), pane);
                bar.layout.add(pane.getName());
            }
            return bar;
        }

        public JComponent getComponent() {
            return get().getComponent();
        }
    }
}
