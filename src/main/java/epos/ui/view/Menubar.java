/*
 * Builds a JMenuBar through chained MenuBuilder calls. Each menu call creates a JMenu, and each
 * builder method returns the builder, with parent and bar to step back up. On macOS the quit,
 * about and preferences actions are not added as menu items; instead they are kept in the builder
 * and registered with OSXAdapter, which calls the builder's close, about or preferences method by
 * reflection.
 */
package epos.ui.view;

import appcore.application.ApplicationMenu;

import epos.ui.util.ComponentUtils;
import epos.ui.util.macos.OSXAdapter;
import epos.util.OperatingSystemChecker;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * A convenience class to build a consistent menubar
 * 
 *
 */
public class Menubar implements ApplicationMenu{

	private JMenuBar bar;

	public Menubar() {
		bar = new JMenuBar();
	}

	public MenuBuilder menu(String name) {
		return new MenuBuilder(this, name);
	}

	public JMenuBar getMenu() {
		return bar;
	}

    /**
     * Returns null; the menu bar itself is reached through getMenu, which is what the component
     * factory uses for menus.
     */
    public JComponent getComponent() {
        return null;
    }


    public static class MenuBuilder {
		/**
		 * Left at package access so a nested builder can add its own menu to its parent's menu.
		 */
		JMenu menu;
		private Menubar builder;
		private MenuBuilder parent;
		private Action closeAction;
		private Action aboutAction;
		private Action preferencesAction;

		private MenuBuilder(Menubar builder, String name) {
			this.builder = builder;
			menu = new JMenu(name);
			// The menu joins the bar at once, so top-level menus appear in the order they were
			// created.
			builder.bar.add(menu);
		}

		private MenuBuilder(Menubar builder, String name, MenuBuilder parent) {
			this(builder, name);
			this.parent = parent;
			// The chained constructor has already put this menu on the bar, but Swing removes a
			// component from its previous container when it is added to another one, so a submenu
			// ends up only in its parent menu.
			if (parent != null)
				parent.menu.add(menu);
		}

		public MenuBuilder menu(String name) {
			return new MenuBuilder(builder, name, this);
		}

		public Menubar bar() {
			return builder;
		}

		public MenuBuilder parent() {
			return parent;
		}

		public MenuBuilder add(final Action action) {
			menu.add(ComponentUtils.createMenuItem(action));
			return this;
		}

		public MenuBuilder add(final Component c) {
			menu.add(c);
			return this;
		}

		public MenuBuilder addSeparator() {
			menu.addSeparator();
			return this;
		}

		/**
		 * On macOS the action is stored rather than shown, and close is registered as the quit
		 * handler; a failed method lookup only prints a stack trace, and the builder is still
		 * returned.
		 */
		public MenuBuilder addQuitAction(final Action action) {
			if (OperatingSystemChecker.isMacOSX()) {
				closeAction = action;
				try {
					OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("close", (Class[]) null));
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
			else
				add(action);
			return this;
		}

		/**
		 * Follows the same pattern as addQuitAction, with about as the handler method.
		 */
		public MenuBuilder addAboutAction(final Action action) {
			if (OperatingSystemChecker.isMacOSX()) {
				aboutAction = action;
				try {
					OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("about", (Class[]) null));
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
			else
				add(action);
			return this;
		}

		/**
		 * Follows the same pattern as addQuitAction, with preferences as the handler method.
		 */
		public MenuBuilder addPreferencesAction(final Action action) {
			if (OperatingSystemChecker.isMacOSX()) {
				preferencesAction = action;
				try {
					OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("preferences", (Class[]) null));
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
			}
			else
				add(action);
			return this;
		}

		public MenuBuilder add(final String name, final ActionListener a) {
			final JMenuItem item = ComponentUtils.createMenuItem(name);
			// A null listener still adds the item, which then does nothing when chosen.
			if (a != null)
				item.addActionListener(a);
			menu.add(item);
			return this;
		}

		/**
		 * Called through the macOS quit handler; the stored action receives a null event, and
		 * nothing happens if no quit action was registered.
		 */
		public void close() {
			if (closeAction != null)
				closeAction.actionPerformed(null);
		}

		public void preferences() {
			if (preferencesAction != null)
				preferencesAction.actionPerformed(null);
		}

		public void about() {
			if (aboutAction != null)
				aboutAction.actionPerformed(null);
		}

		public JMenu getMenu() {
			return menu;
		}

		public MenuBuilder add(final Iterable<Action> list) {
			// Adds the actions one at a time through add(Action), in the list's iteration order.
			for (final Action action : list) {
				add(action);
			}
			return this;
		}
	}
}
