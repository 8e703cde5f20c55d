/*
 * Holds the settings and child components of one task pane, which can only be filled in through
 * its Builder because the constructor is private. A new pane is collapsable and starts out not
 * expanded. A Builder made by a TaskPaneBar.Builder keeps a reference to it, so close returns to
 * the bar builder for further chaining.
 */
package epos.ui.view;

import appcore.application.ApplicationTaskPane;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class TaskPane implements ApplicationTaskPane {

    private String name;
    private String title;
    private String description;
    private ImageIcon icon;
    private boolean isCollapsable = true;
    /**
     * getComponents returns this list itself, and the bar renderer adds the components to the pane
     * in this order.
     */
    private List<JComponent> components;
    /**
     * The bar renderer reads this only for collapsable panes, where it decides whether the pane
     * starts open.
     */
    private boolean expand;

    private TaskPane(String name) {
        this.name = name;
        components = new ArrayList<JComponent>();
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ImageIcon getIcon() {
        return icon;
    }

    public boolean isCollapsable() {
        return isCollapsable;
    }

    public List<JComponent> getComponents() {
        return components;
    }


    public boolean isExpand() {
        return expand;
    }

    public static class Builder {

        TaskPane pane;
        TaskPaneBar.Builder barBuilder;

        /**
         * A builder made with this constructor has no bar builder, so its close returns null.
         */
        public Builder(String name) {
            pane = new TaskPane(name);
        }

        public Builder(String name,TaskPaneBar.Builder barBuilder){
            this(name);
            this.barBuilder = barBuilder;
        }


        public Builder title(String title) {
            pane.title = title;
            return this;
        }

        public Builder description(String description) {
            pane.description = description;
            return this;
        }

        public Builder expand(boolean expand) {
            pane.expand = expand;
            return this;
        }

        public Builder icon(ImageIcon icon) {
            pane.icon = icon;
            return this;
        }

        public Builder collapsable(boolean collapsable) {
            pane.isCollapsable = collapsable;
            return this;
        }

        public Builder add(JComponent component) {
            pane.components.add(component);
            return this;
        }

        /**
         * Returns the same pane that the builder keeps editing, so later builder calls still
         * change it.
         */
        public TaskPane get() {
            return pane;
        }

        public TaskPaneBar.Builder close(){
            return barBuilder;
        }

    }

}
