package epos;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import epos.ncbi.DefaultNcbiService;
import epos.ncbi.NcbiService;

public class NcbiModule extends AbstractModule {

    private boolean enableConfigureDialog;

    private EposStarter starter;

    public NcbiModule(boolean enableConfigureDialog, EposStarter starter) {
	this.enableConfigureDialog = enableConfigureDialog;
	this.starter = starter;
    }

    @Override
    protected void configure() {

	// The provider runs once, as an eager singleton, when the injector is built, so the email
	// dialog shows at start and at most once per injector.
	bind(NcbiService.class).toProvider(new Provider<NcbiService>() {
	    public NcbiService get() {
		if (enableConfigureDialog)
		    configureNcbiWebservice();
		
		// Without a stored user email a fixed placeholder address is used.
		DefaultNcbiService service = new DefaultNcbiService(Preferences
			.get("user.email", "unknown@nobody.com"), "Epos");
		
		// Stores the service's default URLs only when no value was stored, so user overrides are
		// kept; the changes are not saved here.
		Preferences.put("ncbi.ncbiFetchUrl", Preferences.get("ncbi.ncbiFetchUrl", service.getNcbiFetchUrl()));
		Preferences.put("ncbi.ncbiUrl", Preferences.get("ncbi.ncbiUrl", service.getNcbiUrl()));

		return service;
	    }
	}).asEagerSingleton();

    }

    public void configureNcbiWebservice() {
	EposConfiguration.showEmailConfiguration(starter);
    }

}
