package epos;

import static org.junit.Assert.assertEquals;

import epos.ncbi.DefaultNcbiService;
import epos.ncbi.NcbiService;
import epos.ui.NcbiPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.java.plugin.extension.InstanceFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NcbiModuleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Dialog emailDialog() {
		for (Window window : Window.getWindows()) {
			if (window instanceof Dialog && window.isShowing() && "Configure EMail".equals(((Dialog) window).getTitle())) {
				return (Dialog) window;
			}
		}
		return null;
	}

	private static void fill(Component c, String email) {
		if (c instanceof JTextField) {
			((JTextField) c).setText(email);
		}
		if (c instanceof AbstractButton && "Finish".equals(((AbstractButton) c).getText())) {
			SwingUtilities.invokeLater(((AbstractButton) c)::doClick);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				fill(child, email);
			}
		}
	}

	/**
	 * Without a stored e-mail the start asks for one, and the NCBI service takes it with the
	 * default URLs; the NCBI preferences change the URLs of the service and of later starts.
	 */
	@Test(timeout = 120000)
	public void startAsksForEmailAndPreferencesSetTheUrls() throws Exception {
		System.setProperty("appcore.home", tmp.newFolder("home").getPath());
		Preferences.put("epos.proxy.use", 1);
		Preferences.put("epos.configured", true);
		Thread start = new Thread(() -> Epos.main(new String[] { "--tmp", "--db", "MEM" }));
		start.start();
		for (int i = 0; i < 200 && emailDialog() == null; i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> fill(emailDialog(), "me@example.org"));
		start.join(30000);

		DefaultNcbiService service = (DefaultNcbiService) InstanceFactory.getInstance().get(NcbiService.class);
		assertEquals("me@example.org", service.getEmail());
		assertEquals(DefaultNcbiService.DEFAULT_NCBI_FETCH_URL, Preferences.get("ncbi.ncbiFetchUrl", null));

		NcbiPreferences preferences = (NcbiPreferences) InstanceFactory.getInstance().get(NcbiPreferences.class);
		preferences.load();
		preferences.setNcbiUrl("http://localhost/entrez?db=");
		preferences.apply();
		assertEquals("http://localhost/entrez?db=", service.getNcbiUrl());
		assertEquals("http://localhost/entrez?db=", new DefaultNcbiService("me@example.org", "Epos").getNcbiUrl());
	}
}
