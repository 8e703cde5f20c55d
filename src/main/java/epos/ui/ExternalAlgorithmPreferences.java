/*
 * Supplies the preferences page registered under the name Applications. The page is a scrollable
 * single-column form with a separator and an installer panel for each installer from the injected
 * handler.
 */
package epos.ui;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import epos.ui.util.ComponentUtils;
import epos.util.Installer;
import epos.util.InstallerHandler;
import epos.util.InstallerPanelBuilder;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;

@Extension(value = "EposCore@Preferences", parameter = {
    @Parameter(id = "name", value = "Applications"),
    @Parameter(id = "icon", value = "epos/resources/apps.png")
})
public class ExternalAlgorithmPreferences extends UIPreferences {
	private InstallerHandler installerHandler;
	private JComponent panel;

	@Inject
	public ExternalAlgorithmPreferences(InstallerHandler installerHandler) {
		this.installerHandler = installerHandler;
	}

	@Override
	public JComponent getComponent() {
		// Builds the form on the first call and returns the same cached scroll pane afterwards, so
		// installers added later do not appear; the local panel shadows the field.
		if (panel == null) {
			JPanel panel = new JPanel();
			DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("f:d:g", ""), panel);

			for (Installer installer : installerHandler.getInstaller()) {
				builder.appendSeparator(installer.getDescription());
				builder.append(new InstallerPanelBuilder.InstallerPanel(installer));
			}
			JScrollPane scrollPane = ComponentUtils.createScrollPane(panel);
			// The scroll pane and its viewport are both made transparent so the background behind
			// them shows through.
			scrollPane.setOpaque(false);
			scrollPane.getViewport().setOpaque(false);
			this.panel = scrollPane;
		}
		return panel;
	}
}
