/*
 * Supplies the main window's icon, title and its about, tip-of-the-day, help and preferences
 * actions, and each one can be replaced through a setter. Outside headless mode, the constructor
 * takes the actions from the action map built for this object's annotated methods. Each action
 * getter then returns an action that runs the matching method below. The preferences action
 * collects its pages from plugin extensions once and caches them. It then builds a dialog with one
 * button and one editor panel per page, where Ok applies every page and Cancel only closes.
 */
package epos.ui;

import com.bric.swing.PreferencePanel;
import com.jgoodies.forms.builder.ButtonBarBuilder;

import de.randgestalten.bean.PropertyEditorBuilder;
import de.randgestalten.bean.PropertyEntry;
import de.randgestalten.bean.validator.ValidationErrorHandler;

import epos.ui.help.HelpView;
import epos.ui.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.java.plugin.JpfException;
import org.java.plugin.Plugin;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

public class DefaultUIConfiguration implements UIConfiguration {
	private ImageIcon icon;
	private String title;
	private Action about;
	private Action tipOfTheDay;
	private Action help;
	/**
	 * Cache of preference pages, keyed by each page's own key; it stays null until the first
	 * successful lookup in showPreferences.
	 */
	private HashMap<String, UIPrefInfo> preferences;
	private Action preferencesAction;
	private String helpFilter;

	public DefaultUIConfiguration() {
		// In headless mode no actions or icon are created, so those getters return null unless a
		// setter supplied a value.
		if (!GraphicsEnvironment.isHeadless()) {
			// The keys are the names of the annotated methods below; the tip-of-the-day action is
			// bound to the method named chuck.
			ActionMap actions = Applications.getActions(this);
			about = actions.get("about");
			tipOfTheDay = actions.get("chuck");
			help = actions.get("helpDialog");
			preferencesAction = actions.get("showPreferences");
			icon = new ImageIcon(DefaultUIConfiguration.class.getResource("/epos/resources/icon.png"));
		}
	}

	public ImageIcon getFrameIcon() {
		return icon;
	}

	/**
	 * There is no default title; this is null until setTitle is called.
	 */
	public String getFrameTitle() {
		return title;
	}

	public Action getAboutAction() {
		return about;
	}

	public Action getTipOfTheDayAction() {
		return tipOfTheDay;
	}

	public Action getHelpAction() {
		return help;
	}

	public Action getPreferencesAction() {
		return preferencesAction;
	}

	public void setIcon(ImageIcon icon) {
		this.icon = icon;
	}

	public void setHelp(Action help) {
		this.help = help;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAbout(Action about) {
		this.about = about;
	}

	public void setTipOfTheDay(Action tipOfTheDay) {
		this.tipOfTheDay = tipOfTheDay;
	}

	public void setPreferencesAction(Action preferencesAction) {
		this.preferencesAction = preferencesAction;
	}

	public String getHelpFilter() {
		return helpFilter;
	}

	public void setHelpFilter(String helpFilter) {
		this.helpFilter = helpFilter;
	}

	////////////////////////////////////////////////////////////
	// ACTIONS /////////////////////////////////////////////////
	////////////////////////////////////////////////////////////

	@org.jdesktop.application.Action
	public void about() {
		About about = new About();
		about.setVisible(true);
	}

	@org.jdesktop.application.Action
	public void chuck() {
		Chuck.show();
	}

	@org.jdesktop.application.Action
	public void helpDialog() {
		// The help filter is passed through as set and may be null.
		HelpView helpView = new HelpView(getHelpFilter());
		helpView.setVisible(true);
	}

	@org.jdesktop.application.Action
	public void showPreferences() {
		// lazily collect the preference pages registered at the EposCore "Preferences" extension point
		if (preferences == null) {
			// If the plugin lookup throws before the map is assigned, the cache stays null, so the
			// next call tries again.
			try {
				Plugin core = InstanceFactory
						.getInstance().get(PluginController.class)
						.getPlugin("EposCore");
				ExtensionPoint point = core.getExtensionPoint("Preferences");
				preferences = new HashMap<String, UIPrefInfo>();
				for (Extension ext : point.getAvailableExtensions()) {
					// A page whose class cannot be created is logged and skipped, and the dialog
					// still shows the other pages.
					try {
						UIPreferences p = (UIPreferences) ext.createInstance();
						UIPrefInfo info = new UIPrefInfo();
						info.name = ext.get("name");
						info.icon = (Icon) ext.get("icon", Icon.class);
						info.description = ext.get("description");
						info.preferences = p;
						// A later extension with the same key replaces an earlier one, and HashMap
						// iteration means the button order is not fixed.
						preferences.put(p.getKey(), info);
					} catch (JpfException e) {
						Logger.getLogger(this.getClass()).warn(
								"Unable to load Preferences from " + ext
										+ " with class " + ext.get("class"));
					}
				}
			} catch (PluginLifecycleException e) {
				Logger.getLogger(this.getClass()).error(
						"Unable to load EposCore plugin from ViewManager!");
				return;
			}
		}

		PreferencePanel panel = new PreferencePanel("Epos Preferences");
		// Every page gets this same preferred size of 500 by 400.
		Dimension d = new Dimension(500, 400);
		final JLabel status = ComponentUtils.createLabel();
		status.setForeground(Color.RED);

		final JButton ok = ComponentUtils.createToolbarButton("Ok");
		JButton cancel = ComponentUtils.createToolbarButton("Cancel");
		List<JButton> buttons = new ArrayList<JButton>();
		List<JComponent> comps = new ArrayList<JComponent>();
		for (Map.Entry<String, UIPrefInfo> prefInfo : preferences.entrySet()) {
			JButton button = ComponentUtils.createToolbarIconButton(null);
			UIPrefInfo info = prefInfo.getValue();
			button.setText(info.name);
			button.setToolTipText(info.description);
			button.setIcon(info.icon);
			buttons.add(button);
			// All pages share one status label and one Ok button. A non-null error shows its text
			// and disables Ok, while a null error clears the text and enables Ok again, so the
			// last report from any page wins.
			PropertyEditorBuilder builder = new PropertyEditorBuilder(
					new ValidationErrorHandler() {
						public void handleValidationError(
								PropertyEntry<?> entry, String error) {
							status.setText(error);
							ok.setEnabled(error == null);
						}
					});
			// Stored values are loaded before the component is fetched or built, so the editor
			// starts from the current settings.
			info.preferences.load();
			JComponent comp = info.preferences.getComponent();
			// A page that offers no component of its own gets a property panel generated from its
			// properties.
			if (comp == null) {
				comp = builder.createPropertyPanel(info.preferences);
			}
			ComponentUtils.makeBordererdPanel(comp);
			comp.setPreferredSize(d);
			comps.add(comp);
		}
		panel.addButtonRow(buttons.toArray(new JButton[0]), comps
				.toArray(new JComponent[0]), "Preferences");
		panel.setFixedSize(true);
		ViewManager vm = InstanceFactory.getInstance().get(
				ViewManager.class);
		// The dialog is created before the listeners are added because they close over it to
		// dispose it.
		final JDialog dialog = panel.createDialog(vm.getMainFrame(),
				"Epos Preferences");

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Apply runs on every cached page, including pages the user never opened, and only
				// then is the dialog closed.
				for (UIPrefInfo info : preferences.values()) {
					info.preferences.apply();
				}
				dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		ButtonBarBuilder b = new ButtonBarBuilder();
		b.addGriddedGrowing(status);
		b.addFixed(ok);
		b.addFixed(cancel);
		// The dialog's existing content is wrapped so that the status and Ok/Cancel bar sits below
		// the preference panel.
		Container content = dialog.getContentPane();
		JPanel wrapper = ComponentUtils.createPanel();
		wrapper.setLayout(new BorderLayout());
		wrapper.add(content, BorderLayout.CENTER);
		wrapper.add(b.getPanel(), BorderLayout.SOUTH);
		dialog.setContentPane(wrapper);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setResizable(true);
		dialog.setVisible(true);

	}

	/**
	 * Pairs a page instance with the name, icon and description read from its extension
	 * declaration.
	 */
	private static class UIPrefInfo {
		public String name;
		public Icon icon;
		public String description;
		public UIPreferences preferences;
	}
}
