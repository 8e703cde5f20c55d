package epos;

import static epos.ui.Gui.*;
import static org.junit.Assert.assertEquals;

import epos.ncbi.DefaultNcbiService;
import epos.ncbi.NcbiService;
import epos.ui.NcbiPreferences;

import java.awt.Window;

import javax.swing.JTextField;

import org.java.plugin.extension.InstanceFactory;
import org.junit.Test;

public class NcbiModuleTest {

	/**
	 * Without a stored e-mail the start asks for one, and the NCBI service takes it with the
	 * default URLs; the NCBI preferences change the URLs of the service and of later starts.
	 */
	@Test(timeout = 120000)
	public void startAsksForEmailAndPreferencesSetTheUrls() throws Exception {
		home(true, null);
		// main runs on its own thread so the test can answer the e-mail dialog that the start
		// waits on.
		Thread start = new Thread(() -> Epos.main(new String[] { "--tmp", "--db", "MEM" }));
		start.start();
		final Window dialog = dialog("Configure EMail");
		// Text fields are changed on the event dispatch thread. Every field in the dialog gets the
		// address.
		edt(() -> {
			for (JTextField field : findAll(dialog, JTextField.class, c -> true)) {
				field.setText("me@example.org");
			}
			return null;
		});
		click("Finish");
		// Waits at most 30 seconds for the start to finish.
		start.join(30000);

		DefaultNcbiService service = (DefaultNcbiService) InstanceFactory.getInstance().get(NcbiService.class);
		assertEquals("me@example.org", service.getEmail());
		// The default fetch URL was stored in the preferences at start.
		assertEquals(DefaultNcbiService.DEFAULT_NCBI_FETCH_URL, Preferences.get("ncbi.ncbiFetchUrl", null));

		NcbiPreferences preferences = InstanceFactory.getInstance().get(NcbiPreferences.class);
		preferences.load();
		preferences.setNcbiUrl("http://localhost/entrez?db=");
		preferences.apply();
		assertEquals("http://localhost/entrez?db=", service.getNcbiUrl());
		// A new service reads the URL stored by apply, so later starts see the change too.
		assertEquals("http://localhost/entrez?db=", new DefaultNcbiService("me@example.org", "Epos").getNcbiUrl());
	}
}
