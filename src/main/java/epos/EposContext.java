/*
 * Decides whether an application may run, from the starter's disabled and enabled lists, keyed by
 * its extension's unique id or, without an extension, its name.
 */
package epos;

import appcore.application.ApplicationDescription;

import org.apache.log4j.Logger;

public class EposContext {

	EposStarter starter;
	private Logger log;

	public EposContext(EposStarter starter) {
		this.starter = starter;
		log = Logger.getLogger(getClass());
	}

	public boolean isEnabled(ApplicationDescription app) {
		boolean enabled = true;
		String id = app.getExtension() == null? app.getName(): app.getExtension().getUniqueId();
		if (starter.disabledApplications != null && starter.disabledApplications.contains(id)) {
			enabled = false;
		}
		// A non-null enabled list acts as an allow-list: an id "a" missing from it is disabled
		// even when no disabled list names it.
		if (enabled && starter.enabledApplications != null && !starter.enabledApplications.contains(id)) {
			enabled = false;
		}
		log.info("Check if Application is enabled " + id + " " + enabled);
		return enabled;
	}

}
