/*
 * Guice module that binds TracService to a DefaultTracService built from the URL and credentials
 * given to the constructor; the singleton scope means the service is built on first request and
 * shared afterwards.
 */
package epos.trac;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Scopes;

import de.unijena.bioinf.trac.DefaultTracService;
import de.unijena.bioinf.trac.TracService;

public class TracModule extends AbstractModule {

	private String tracURL, username, password;
	
	public TracModule(String tracURL, String username, String password) {
		this.tracURL = tracURL;
		this.username = username;
		this.password = password;
	}
	
	@Override
	protected void configure() {
		// The provider reads the fields only when get runs, so the service is created when first
		// injected, not when configure runs.
		bind(TracService.class).toProvider(new Provider<TracService>() {
			public TracService get() {
				return new DefaultTracService(tracURL, username, password);
			}
		}).in(Scopes.SINGLETON);
	}
	
	
}
