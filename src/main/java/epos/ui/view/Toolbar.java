/*
 * Describes a toolbar as actions and components keyed by name, plus a layout list of those names,
 * and leaves the rendering to ToolbarBuilder. The layout can also hold markers, a tab for a
 * flexible gap and a dash for a separator. Toolbar.Builder fills the maps and the layout, encoding
 * display options as prefixes on action names. A BuilderGroup collects its entries separately and,
 * when closed, copies them into its parent with prefixes that mark left, middle and right
 * positions. main shows a small demo frame built from an action map of the desktop application
 * framework.
 */
package epos.ui.view;

import appcore.application.ApplicationToolBar;

import epos.ui.util.ComponentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.jdesktop.application.Application;

public class Toolbar implements ApplicationToolBar {

	private final Map<String,Action> actionMap;
    private final Map<String,JComponent> componentMap;
    private final List<String> layout;

    public Toolbar(final Map<String, Action> actionMap, List<String> layout) {
        this(actionMap,new HashMap<String, JComponent>(),layout);
    }

    public Toolbar(final Map<String, Action> actionMap, final Map<String,JComponent> componentMap) {
        this(actionMap,componentMap,null);
    }

    /**
     * Without a layout, all action names come first and then all component names, each in its
     * map's iteration order, which for a HashMap is not insertion order.
     */
    public Toolbar(final Map<String, Action> actionMap, final Map<String,JComponent> componentMap  , List<String> layout) {
        if (actionMap == null || componentMap == null  )
			throw new NullPointerException();
        this.actionMap = actionMap;
        this.componentMap = componentMap;
        if(layout == null){
            this.layout = new ArrayList<String>();
            for (String s : actionMap.keySet()) this.layout.add(s);
            for (String s : componentMap.keySet()) this.layout.add(s);
        }
        else {
            this.layout = layout;
        }
	}

	public Action getAction(String name) {
		return actionMap.get(name);
	}

    public JComponent getComponent(String name){
        return componentMap.get(name);
    }

    public List<String> getLayout() {
        return layout;
    }

    public JComponent getComponent() {
        return ToolbarBuilder.buildBar(this);
    }

    public static class Builder {

        Map<String,JComponent> components;
        Map<String,Action> actions;
        ArrayList<String> layout;
        ApplicationToolBar bar;
        /**
         * Holds at most one open group; getToolbar closes it first so that its entries reach this
         * builder's layout.
         */
        BuilderGroup group;
        /**
         * Numbers the generated Component_ and Action_ names.
         */
        int counter = 0;

        public Builder() {
            components = new HashMap<String,JComponent>();
            actions = new HashMap<String,Action>();
            layout = new ArrayList<String>();
        }

        public Toolbar getToolbar() {
            if(group != null) group.closeGroup();
            return new Toolbar(actions,components,layout);
        }

        public JComponent getComponent() {
            return getToolbar().getComponent();
        }

        public JComponent getBottomBar() {
            return ToolbarBuilder.buildBottomBar(getToolbar());
        }

        public Builder add(final JComponent component) {
            // An unnamed component gets a Component_ name; reusing a name replaces the earlier
            // component in the map, while both layout entries stay.
            String name = component.getName();
            if (name == null) {
                name = "Component_" + counter++;
            }
            components.put(name, component);
            layout.add(name);
            return this;
        }

        public Builder addFlexibleGap() {
            layout.add("\t");
            return this;
        }

        public Builder add(final Action action) {
            if (action == null)
                throw new NullPointerException("You can not add a null action to a toolbar ! Check for any typos when you get the action from the ActionMap!");
            // Text is shown only when the action has no small icon.
            return add(action, action.getValue(Action.SMALL_ICON) == null);
        }

        public Builder add(final Action action, final boolean showtext) {
            return add(action,showtext,true);
        }

        public Builder add(final Action action, final boolean showtext,final boolean showIcon) {
            if (action == null)
                throw new NullPointerException("You can not add a null action to a toolbar ! Check for any typos when you get the action from the ActionMap!");
            // The counter advances even when the action has a name; for example, a toggle action
            // named Save, shown with text and without an icon, is stored as $i_$t_$s_Save.
            String name = "Action_" + counter++;
            if (action.getValue(Action.NAME) != null) {
                name = action.getValue(Action.NAME).toString();
            }
            if (action.getValue(ComponentUtils.TOGGLE_ACTION) != null && (Boolean)action.getValue(ComponentUtils.TOGGLE_ACTION))
                name = "$s_" + name;
            if (showtext) name = "$t_" + name;
            if(!showIcon) name = "$i_" + name;
            actions.put(name, action);
            layout.add(name);
            return this;
        }

        public Builder hide(){
            // Removes only the last layout entry; its action or component stays in the map but no
            // longer appears in the layout.
            if(layout.size() >  0) layout.remove(layout.size() - 1);
            return this;
        }

        /**
         * Replaces any group still open on this builder, so getToolbar and closeGroup then close
         * only the newest group.
         */
        public BuilderGroup createGroup() {
            group = new BuilderGroup(this);
            return group;
        }

        public Builder closeGroup(){
            if(group != null) return group.closeGroup();
            else return this;
        }

        public Builder addToggle(Action action) {
            // Marks the action as a toggle that starts unselected; add then prefixes its name with
            // $s_.
            action.putValue(ComponentUtils.TOGGLE_ACTION, true);
            action.putValue(Action.SELECTED_KEY, false);
            return add(action);
        }

        public Builder addToggle(Action action,boolean selected) {
            action.putValue(ComponentUtils.TOGGLE_ACTION, true);
            action.putValue(Action.SELECTED_KEY, selected);
            return add(action);
        }

        public Builder addSeparator() {
            layout.add("-") ;
            return this;
        }

        public class BuilderGroup extends Builder {

            private Builder parent;

            public BuilderGroup(Builder parent) {
                this.parent = parent;
                // Goes on from the parent's count, so generated names do not repeat the parent's.
                this.counter = parent.counter;
            }

            @Override
            public Builder hide() {
                // Leaves the group's layout unchanged and only prints a message.
                System.err.println("You can not hide elements within a group, sorry!");
                return this;
            }

            @Override
            public Builder closeGroup() {
                // With three entries A, B and C, the parent gets $l_A, $m_B and $r_C, while a
                // single entry is copied without a prefix; entries found in neither map, such as a
                // separator marker, go only into the parent's layout.
                int c = 0;
                for (String l : layout) {
                    String n = l;
                    if(layout.size() > 1){
                        if(c == 0) n = "$l_" + l;
                        else if(c == layout.size() -1 ) n = "$r_" + l;
                        else n = "$m_" + l;
                    }
                    parent.layout.add(n);
                       if (components.containsKey(l))
                           parent.components.put(n, components.get(l));
                       if (actions.containsKey(l))
                           parent.actions.put(n, actions.get(l));
                    c++;
                }
                // The parent's counter moves on by the number of entries that were copied.
                parent.counter += c;
                // Clearing this lets the parent's getToolbar skip the group, so its entries are
                // not copied a second time.
                parent.group = null;
                return parent;
            }
        }

    }



	/**
	 * Builds a toolbar from a label, a plain action and a toggle action taken from the TestBean's
	 * action map, and shows it in a frame that exits the program when closed.
	 */
	public static void main(final String[] args) {
		final JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		final TestBean bean = new TestBean();
		ActionMap actions = Application.getInstance().getContext().getActionMap(bean);

        Builder b = new Builder();

        b.add(new JLabel("Component"));
        b.add(actions.get("test"));
        b.addToggle(actions.get("toggle"));

        JComponent tb = b.getComponent();
		f.getContentPane().add(tb);
        f.pack();
		f.setVisible(true);
	}

	/**
	 * Its two annotated methods become the actions named test and toggle that main looks up.
	 */
	public static class TestBean {

		@org.jdesktop.application.Action
		public void test() {
			System.out.println("Test");
		}

		@org.jdesktop.application.Action
		public void toggle() {
			System.out.println("toggle");
		}

	}

}
