/*
 * Provides the NCBI preferences page, which holds two service URLs and the user's email as bound
 * properties. load fills these from the global email preference and from the injected service's
 * current URLs. The form edits them through two-way bindings. apply writes them back to the
 * preferences store and, when the service is the default implementation, into the service itself.
 */
package epos.ui;

import com.google.inject.Inject;
import com.jgoodies.forms.builder.DefaultFormBuilder;

import epos.Preferences;
import epos.ncbi.DefaultNcbiService;
import epos.ncbi.NcbiService;
import epos.ui.util.BindingUtils;
import epos.ui.util.ComponentUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;

@Extension(value = "EposCore@Preferences", parameter = {
    @Parameter(id = "name", value = "NCBI"),
    @Parameter(id = "icon", value = "epos/resources/ncbi.png")
})
public class NcbiPreferences extends UIPreferences {
	private String ncbiUrl;
	private String ncbiFetchUrl;
	private String userEmail;
	private NcbiService ncbiService;

	@Inject
	public NcbiPreferences(NcbiService ncbiService) {
		this.ncbiService = ncbiService;
	}

	@Override
	public String getKey() {
		// Replaces the base class's class-name key with a short fixed prefix.
		return "ncbi";
	}

	@Override
	public void load() {
		// The email defaults to an empty string when unset, while the URLs come from the service
		// rather than from stored preferences.
		setUserEmail(Preferences.get("user.email", ""));
		setNcbiUrl(ncbiService.getNcbiUrl());
		setNcbiFetchUrl(ncbiService.getNcbiFetchUrl());
	}

	@Override
	public void apply() {
		Preferences.put("user.email", getUserEmail());
		Preferences.put("ncbi.ncbiUrl", getNcbiUrl());
		Preferences.put("ncbi.ncbiFetchUrl", getNcbiFetchUrl());
		// Only the default implementation is updated here; any other service implementation is
		// left unchanged by apply.
		if (ncbiService instanceof DefaultNcbiService) {
			DefaultNcbiService defaultService = (DefaultNcbiService) ncbiService;
			defaultService.setEmail(getUserEmail());
			defaultService.setNcbiFetchUrl(getNcbiFetchUrl());
			defaultService.setNcbiUrl(getNcbiUrl());
		}
	}

	public String getNcbiUrl() {
		return ncbiUrl;
	}

	// Each setter fires a property change so the bound text fields refresh; the other two setters
	// follow the same pattern.
	public void setNcbiUrl(String ncbiUrl) {
		String oldNcbiUrl = this.ncbiUrl;
		this.ncbiUrl = ncbiUrl;
		firePropertyChange("ncbiUrl", oldNcbiUrl, ncbiUrl);
	}

	public String getNcbiFetchUrl() {
		return ncbiFetchUrl;
	}

	public void setNcbiFetchUrl(String ncbiFetchUrl) {
		String oldNcbiFetchUrl = this.ncbiFetchUrl;
		this.ncbiFetchUrl = ncbiFetchUrl;
		firePropertyChange("ncbiFetchUrl", oldNcbiFetchUrl, ncbiFetchUrl);
	}

	public String getUserEmail() {
		return userEmail;
	}

	public void setUserEmail(String userEmail) {
		String oldUserEmail = this.userEmail;
		this.userEmail = userEmail;
		firePropertyChange("userEmail", oldUserEmail, userEmail);
	}

	@Override
	public JComponent getComponent() {
		// Creates new fields and bindings on every call, so each returned panel is bound to this
		// bean independently.
		JTextField urlField = ComponentUtils.createTextField();
		JTextField fetchUrlField = ComponentUtils.createTextField();
		JTextField emailField = ComponentUtils.createTextField();

		JComponent reset = resetButtons();

		BindingUtils.bindReadWrite(this, "ncbiUrl", urlField, "text").bind();
		BindingUtils.bindReadWrite(this, "ncbiFetchUrl", fetchUrlField, "text").bind();
		BindingUtils.bindReadWrite(this, "userEmail", emailField, "text").bind();

		DefaultFormBuilder builder = ComponentUtils.formBuilder();
		builder.append(ComponentUtils.createLabel("NCBI Url"), urlField);
		builder.append(ComponentUtils.createLabel("NCBI Fetch Url"), fetchUrlField);
		builder.append(ComponentUtils.createLabel("EMail"), emailField);
		builder.appendSeparator();
		// The reset row spans three form columns.
		builder.append(reset, 3);
		return builder.getPanel();
	}

	// Reset restores both URLs to built-in defaults and leaves the email untouched; the new values
	// reach the fields through the fired property events.
	private JComponent resetButtons() {
		JButton resetButton = ComponentUtils.createButton();
		resetButton.setText("Reset");
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setNcbiUrl("http://www.ncbi.nlm.nih.gov/sites/entrez?cmd=retrieve&db=");
				setNcbiFetchUrl("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?");
			}
		});
		// The glue before the button pushes it to the right end of the row.
		return ComponentUtils.createHBox(Box.createGlue(), resetButton);
	}

}
