/*
 * Shares one Cut, one Copy and one Paste action among all components that register. A component
 * opts in through client properties: REGISTERED marks it, the CUT, COPY and PASTE flags enable
 * each action, and FLAVORS limits Paste. Listeners on the permanent focus owner and on the system
 * clipboard call updateActions, which recomputes each action's enabled state from the focused
 * component. Running an action forwards it to Swing's TransferHandler action with the focused
 * component as the event source.
 */
package epos.ui.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Global Cut, Copy and Paste actions (the Edit menu) that follow the keyboard focus: each works
 * on the focused registered component through its TransferHandler and is enabled as that
 * component allows. Paste is only enabled while the clipboard holds one of the component's data
 * flavors.
 */
public class CutCopyPasteUtils {
	/**
	 * Client property keys stored on each registered component.
	 */
	private static final String REGISTERED = "ccp.registered";
	private static final String CUT = "ccp.cut";
	private static final String COPY = "ccp.copy";
	private static final String PASTE = "ccp.paste";
	private static final String FLAVORS = "ccp.flavors";

	/**
	 * Each global action wraps the matching TransferHandler action and shows its menu shortcut.
	 */
	private static final Action cutAction = new GlobalAction("Cut", KeyEvent.VK_X, TransferHandler.getCutAction());
	private static final Action copyAction = new GlobalAction("Copy", KeyEvent.VK_C, TransferHandler.getCopyAction());
	private static final Action pasteAction = new GlobalAction("Paste", KeyEvent.VK_V, TransferHandler.getPasteAction());

	static {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateActions();
			}
		});
		// Headless environments have no system clipboard, so no flavor listener is added.
		if (!GraphicsEnvironment.isHeadless()) {
			Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(new FlavorListener() {
				public void flavorsChanged(FlavorEvent e) {
					updateActions();
				}
			});
		}
		updateActions();
	}

	public static Action getCutAction() {
		return cutAction;
	}

	public static Action getCopyAction() {
		return copyAction;
	}

	public static Action getPasteAction() {
		return pasteAction;
	}

	/**
	 * Makes the global actions work on the component while it has the focus and binds the
	 * shortcut keys to its TransferHandler (text components have these bindings already).
	 */
	public static void registerCutCopyPasteBindings(JComponent component, boolean isTextComponent) {
		// Without this mark, focused() ignores the component and all three actions stay disabled
		// while it has focus.
		component.putClientProperty(REGISTERED, Boolean.TRUE);
		if (!isTextComponent) {
			InputMap input = component.getInputMap(JComponent.WHEN_FOCUSED);
			ActionMap actions = component.getActionMap();
			int mask = menuShortcutMask();
			// The keys map to the TransferHandler action names, and the action map maps those
			// names to the actions, so Ctrl or Cmd plus X, C or V works directly on the component.
			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, mask), TransferHandler.getCutAction().getValue(Action.NAME));
			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, mask), TransferHandler.getCopyAction().getValue(Action.NAME));
			input.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, mask), TransferHandler.getPasteAction().getValue(Action.NAME));
			actions.put(TransferHandler.getCutAction().getValue(Action.NAME), TransferHandler.getCutAction());
			actions.put(TransferHandler.getCopyAction().getValue(Action.NAME), TransferHandler.getCopyAction());
			actions.put(TransferHandler.getPasteAction().getValue(Action.NAME), TransferHandler.getPasteAction());
		}
		updateActions();
	}

	public static void setCutEnabled(JComponent component, boolean enabled) {
		// The flag is checked against Boolean.TRUE, so each action stays disabled for the
		// component until it is explicitly enabled.
		component.putClientProperty(CUT, enabled);
		updateActions();
	}

	public static void setCopyEnabled(JComponent component, boolean enabled) {
		component.putClientProperty(COPY, enabled);
		updateActions();
	}

	public static void setPasteEnabled(JComponent component, boolean enabled) {
		component.putClientProperty(PASTE, enabled);
		updateActions();
	}

	/**
	 * The flavors the component can paste.
	 */
	public static void registerDataFlavors(JComponent component, DataFlavor... flavors) {
		// Without flavors, Paste ignores the clipboard content; an empty array never matches.
		component.putClientProperty(FLAVORS, flavors);
		updateActions();
	}

	private static JComponent focused() {
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// Uses the permanent focus owner, so a temporary focus change, such as opening a menu,
		// does not disable the actions.
		if (c instanceof JComponent && ((JComponent) c).getClientProperty(REGISTERED) != null) {
			return (JComponent) c;
		}
		return null;
	}

	private static boolean flag(JComponent c, String key) {
		return Boolean.TRUE.equals(c.getClientProperty(key));
	}

	private static void updateActions() {
		JComponent c = focused();
		cutAction.setEnabled(c != null && flag(c, CUT));
		copyAction.setEnabled(c != null && flag(c, COPY));
		// For example, Paste is enabled only if the focused component is registered, its PASTE
		// flag is true, and the clipboard holds one of its flavors.
		pasteAction.setEnabled(c != null && flag(c, PASTE) && clipboardMatches(c));
	}

	private static boolean clipboardMatches(JComponent c) {
		DataFlavor[] flavors = (DataFlavor[]) c.getClientProperty(FLAVORS);
		// No flavors registered means any clipboard content counts as a match.
		if (flavors == null) return true;
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			for (DataFlavor f : flavors) {
				if (clipboard.isDataFlavorAvailable(f)) return true;
			}
		} catch (Exception e) {
			// clipboard not available (e.g. another program holds it)
		}
		// No flavor was found, or the clipboard could not be read.
		return false;
	}

	private static int menuShortcutMask() {
		// Headless environments cannot query the toolkit, so Ctrl is assumed.
		if (GraphicsEnvironment.isHeadless()) return InputEvent.CTRL_DOWN_MASK;
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}

	private static class GlobalAction extends AbstractAction {
		private final Action transferAction;

		GlobalAction(String name, int key, Action transferAction) {
			super(name);
			this.transferAction = transferAction;
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(key, menuShortcutMask()));
			// The action command carries the TransferHandler action name.
			putValue(ACTION_COMMAND_KEY, transferAction.getValue(NAME));
		}

		public void actionPerformed(ActionEvent e) {
			JComponent c = focused();
			if (c == null) return;
			// TransferHandler's actions act on the component in the event source, so a new event
			// is made with the focused component as its source.
			transferAction.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, (String) transferAction.getValue(NAME)));
			// Cut and copy change the clipboard, so the enabled states are refreshed right away.
			updateActions();
		}
	}
}
