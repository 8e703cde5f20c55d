package epos.ui.view;

import appcore.application.ApplicationToolBar;

import com.explodingpixels.macwidgets.HudWidgetFactory;

import epos.ui.util.ComponentUtils;
import epos.ui.util.ComponentUtils.ButtonPosition;
import epos.ui.util.components.BottomBarPanel;
import epos.ui.util.toolbar.CustomizedToolbar;
import epos.ui.util.toolbar.MacToolbarSeparatorUI;
import epos.util.OperatingSystemChecker;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Builder to create application toolbars from an {@link ApplicationToolBar} definition.
 * The layout keys of the definition are interpreted as follows: the keys "   ", "  " and " "
 * create an empty space, "\t" creates a glue and "-" a separator. Every other key is looked up
 * as an action or a component of the definition. Action keys may contain the markers defined
 * in this class to create grouped buttons, toggle buttons or buttons with text.
 * <p/>
 * The name given to {@link #buildToolbar(ApplicationToolBar, String)} has to be unique in the application.
 */
public class ToolbarBuilder {

	private static Logger log = Logger.getLogger(ToolbarBuilder.class);
	
	/** Marks a button as first element in a group. 
	 * Used in toolbar definitions as part of the action key.**/
	public final static String BUTTON_LEFT = "$l_";
	/** Marks a button as central element in a group. 
	 * Used in toolbar definitions as part of the action key.**/
	public final static String BUTTON_MIDDLE = "$m_";
	/** Marks a button as last element in a group. 
	 * Used in toolbar definitions as part of the action key.**/
	public final static String BUTTON_RIGHT = "$r_";
	/** Marks a button as toggle button. 
	 * Used in toolbar definitions as part of the action key.**/
	public final static String TOGGLE_BUTTON = "$s_";
	/** Marks a button as to be drawn with text. 
	 * Used in toolbar definitions as part of the action key.**/
	public final static String SHOW_TEXT = "$t_";
	/** Marks a button as to be drawn without an icon. 
	 * Used in toolbar definitions as part of the action key.**/
	public final static String HIDE_ICON = "$i_";

	/**
	 * Builds a button that is part of a group. The markers are found anywhere in the key.
	 * TOGGLE_BUTTON selects a JToggleButton, and SHOW_TEXT and HIDE_ICON are read on their own, so
	 * one key may carry all three.
	 */
	private static AbstractButton createButton(Action action, ButtonPosition position, String key) {
		if (key.contains(TOGGLE_BUTTON)) {
			return ComponentUtils.createToolbarToggleButton(action, position, key.contains(SHOW_TEXT), !key.contains(HIDE_ICON));
		}
		else {
			return ComponentUtils.createToolbarButton(action, position, key.contains(SHOW_TEXT), !key.contains(HIDE_ICON));
		}
	}
	
	/**
	 * Variant for ungrouped buttons. The toggle path passes ButtonPosition.NONE, while the plain
	 * path uses the overload without a position.
	 */
	private static AbstractButton createButton(Action action, String key) {
		if (key.contains(TOGGLE_BUTTON)) {
			return ComponentUtils.createToolbarToggleButton(action, ButtonPosition.NONE, key.contains(SHOW_TEXT), !key.contains(HIDE_ICON));
		}
		else {
			return ComponentUtils.createToolbarButton(action, key.contains(SHOW_TEXT), !key.contains(HIDE_ICON));
		}
	}
	
	/**
	 * Builds a new {@link JComponent} toolbar based on the {@link ApplicationToolBar}
	 * backend.
	 *
	 * @param definition the toolbar definition
	 * @param toolbarName a unique name for the toolbar
	 * @return a single JComponent
	 */
	public static JComponent buildToolbar(ApplicationToolBar definition, String toolbarName) {
		if (definition == null)
			throw new NullPointerException();

		if (toolbarName == null)
			throw new NullPointerException("You have to specify a unique toolbar name!");

		// The two lists are filled in step. Layout holds every key in order, spacer tokens
		// included, and components holds one entry per non-spacer layout key. For the layout keys
		// "a", " ", "b" the lists end up with 3 and 2 entries.
		ArrayList<JComponent> components = new ArrayList<JComponent>();
		List<String> layout = new ArrayList<String>();
		// Holds the buttons from a left marker up to the closing right marker. It is null outside
		// a group.
		ButtonGroup group = null;
		
		for (String key : definition.getLayout()) {
			// All three spacer widths collapse to the single token " ".
			if (key.equals("   ") || key.equals(" ") || key.equals("  ")) {
				layout.add(" ");
			}
			else if (key.equals("\t")) {
				layout.add("\t");
			}
			else if (key.equals("-")) {
				layout.add("-");
				
			}
			else if (definition.getAction(key) != null) {
				Action action = definition.getAction(key);
				// Left and middle buttons go into neither list. They only reach the toolbar
				// through the group component built at the right marker.
				if (key.contains(BUTTON_LEFT)) {
					AbstractButton c = createButton(action, ButtonPosition.LEFT, key);
					c.setName(key);
					// A new left marker replaces any group that is still open.
					group = new ButtonGroup();
					group.add(c);
				}
				else if (key.contains(BUTTON_MIDDLE)) {
					AbstractButton c = createButton(action, ButtonPosition.CENTER, key);
					c.setName(key);
					if (group == null) log.error("There was no left button before the middel button !");
					group.add(c);
				}
				else if (key.contains(BUTTON_RIGHT)) {
					AbstractButton c = createButton(action, ButtonPosition.RIGHT, key);
					if (group == null) log.error("There was no left button before the right button !");
					group.add(c);
					layout.add(key);					
					// The whole group becomes one component, named and laid out under the right
					// button's key.
					JComponent buttonBar = ComponentUtils.getButtonGroupComponent(group, false);
					buttonBar.setName(key);
					components.add(buttonBar);
					// Reset, so the next middle or right marker needs a new left marker first.
					group = null;
				}
				else {
					layout.add(key);
					AbstractButton c = createButton(definition.getAction(key), key);
					c.setName(key);
					components.add(c);
				}
			}
			else if (definition.getComponent(key) != null){
				JComponent c =  definition.getComponent(key);
				c.setName(key);
				layout.add(key);
				components.add(c);
			}
		}
		// The class documentation requires the name to be unique in the application.
		return new CustomizedToolbar(components.toArray(new JComponent[components.size()]),layout.toArray(new String[layout.size()]), toolbarName);
	}

	/**
	 * Builds a bar in MigLayout. The group, toggle, text and icon markers are not read here: every
	 * action becomes a plain button, and a HUD button on Mac OS X.
	 */
	public static JComponent buildHudbar(ApplicationToolBar definition) {
		if (definition == null)
			throw new NullPointerException();

		JPanel bar = new JPanel();
		bar.setLayout(new MigLayout());
		for (String key : definition.getLayout()) {
			if (key.equals("   ") || key.equals(" ") || key.equals("  ")) {
				// Every spacer width gives the same 10 pixel strut.
				bar.add(Box.createHorizontalStrut(10));
			}
			else if (key.equals("\t")) {
				// "push" lets the glue take all remaining width in MigLayout.
				bar.add(Box.createGlue(), "push");
			}
			else if (key.equals("-")) {
				JSeparator newSeparator = new JSeparator(JSeparator.VERTICAL);
				// The Mac separator UI is used on every platform.
				newSeparator.setUI(new MacToolbarSeparatorUI());
				bar.add(newSeparator);
			}

			else if (definition.getAction(key) != null) {
				JButton button = null;
				if (OperatingSystemChecker.isMacOSX())
					button = HudWidgetFactory.createHudButton("");
				else
					button = ComponentUtils.createToolbarButton("");
				// setAction takes text, icon and enabled state from the action, which replaces the
				// empty text given at creation.
				button.setAction(definition.getAction(key));
				button.setName(key);
				bar.add(button);
			}
			else if (definition.getComponent(key) != null) {
				JComponent c =  definition.getComponent(key);
				c.setName(key);
				bar.add(c);
			}
		}

		return bar;
	}

	public static JComponent buildBottomBar(ApplicationToolBar definition) {
		if (definition == null)
			throw new NullPointerException();

		JComponent bar = new BottomBarPanel();
		// "ins 0" removes the default MigLayout insets, so the content sits flush with the bar
		// panel.
		bar.setLayout(new MigLayout("ins 0"));
		ButtonGroup group = null;
		for (String key : definition.getLayout()) {
			if (key.equals("   ") || key.equals(" ") || key.equals("  ")) {
				bar.add(Box.createHorizontalStrut(10));
			}
			else if (key.equals("\t")) {
				bar.add(Box.createGlue(), "push");
			}
			else if (key.equals("-")) {
				JSeparator newSeparator = new JSeparator(JSeparator.VERTICAL);
				newSeparator.setUI(new MacToolbarSeparatorUI());
				bar.add(newSeparator);
			}
			else if (definition.getAction(key) != null) {
				Action action = definition.getAction(key);
				if (key.contains(BUTTON_LEFT)) {
					AbstractButton c = createButton(action, ButtonPosition.LEFT, key);
					c.setName(key);
					group = new ButtonGroup();
					group.add(c);
				}
				else if (key.contains(BUTTON_MIDDLE)) {
					AbstractButton c = createButton(action, ButtonPosition.CENTER, key);
					c.setName(key);
					if (group == null) log.error("There was no left button before the middel button !");
					group.add(c);
				}
				else if (key.contains(BUTTON_RIGHT)) {
					AbstractButton c = createButton(action, ButtonPosition.RIGHT, key);
					if (group == null) log.error("There was left button before the right button !");
					group.add(c);
					JComponent buttonBar = ComponentUtils.getButtonGroupComponent(group, false);
					buttonBar.setName(key);
					bar.add(buttonBar);
					group = null;
				}
				else {
					AbstractButton c = createButton(definition.getAction(key), key);
					c.setName(key);
					bar.add(c);
				}
			}
			else if (definition.getComponent(key) != null){
				JComponent c =  definition.getComponent(key);
				c.setName(key);
				bar.add(c);
			}
		}

		return bar;
	}


	/**
	 * Unlike the other builders, toggle state comes from the action's "Toggle Action" value and
	 * not from the TOGGLE_BUTTON marker. The group markers must be key prefixes (startsWith), not
	 * just contained.
	 */
	static JComponent buildBar(ApplicationToolBar definition) {
		if (definition == null)
			throw new NullPointerException();

		JComponent bar =  ComponentUtils.createPanel();
		bar.setLayout(new MigLayout("ins 0"));
		ButtonGroup group = null;
		for (String key : definition.getLayout()) {
			if (key.equals("   ") || key.equals(" ") || key.equals("  ")) {
				bar.add(Box.createHorizontalStrut(10));
			}
			else if (key.equals("\t")) {
				bar.add(Box.createGlue(), "push");
			}
			else if (key.equals("-")) {
				JSeparator newSeparator = new JSeparator(JSeparator.VERTICAL);
				newSeparator.setUI(new MacToolbarSeparatorUI());
				bar.add(newSeparator);
			}
			else if (definition.getAction(key) != null) {
				Action action = definition.getAction(key);
				boolean showText = key.contains(SHOW_TEXT);
				boolean showIcon = !key.contains(HIDE_ICON);
				// A missing value counts as false. A value that is present must be a Boolean.
				boolean isToggle = action.getValue(ComponentUtils.TOGGLE_ACTION) != null && ((Boolean) action.getValue(ComponentUtils.TOGGLE_ACTION));
				if (key.startsWith(BUTTON_LEFT)) {
					AbstractButton c;
					if (isToggle) c = ComponentUtils.createToolbarToggleButton(action, ButtonPosition.LEFT, showText, showIcon);
					else c = ComponentUtils.createToolbarButton(action, ButtonPosition.LEFT, showText, showIcon);
					c.setName(key);
					group = new ButtonGroup();
					group.add(c);
				}
				else if (key.startsWith(BUTTON_MIDDLE)) {
					AbstractButton c;
					if (isToggle) c = ComponentUtils.createToolbarToggleButton(action, ButtonPosition.CENTER, showText, showIcon);
					else c = ComponentUtils.createToolbarButton(action, ButtonPosition.CENTER, showText, showIcon);
					c.setName(key);
					if (group == null) log.error("There was no left button before the middel button !");
					group.add(c);
				}
				else if (key.startsWith(BUTTON_RIGHT)) {
					AbstractButton c;
					if (isToggle) c = ComponentUtils.createToolbarToggleButton(action, ButtonPosition.RIGHT, showText, showIcon);
					else c = ComponentUtils.createToolbarButton(action, ButtonPosition.RIGHT, showText, showIcon);
					if (group == null) log.error("There was left button before the right button !");
					group.add(c);
					JComponent buttonBar = ComponentUtils.getButtonGroupComponent(group, false);
					buttonBar.setName(key);
					bar.add(buttonBar);
					group = null;
				}
				else {
					AbstractButton c;
					if (isToggle) c = ComponentUtils.createToolbarToggleButton(action, ButtonPosition.NONE, showText, showIcon);
					else c = ComponentUtils.createToolbarButton(action, ButtonPosition.NONE, showText, showIcon);
					c.setName(key);
					bar.add(c);
				}
			}
			else if (definition.getComponent(key) != null){
				JComponent c =  definition.getComponent(key);
				c.setName(key);
				bar.add(c);
			}
		}

		return bar;
	}

}
