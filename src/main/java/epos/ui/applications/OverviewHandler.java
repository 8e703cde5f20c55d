package epos.ui.applications;

import appcore.application.Application;
import appcore.application.ApplicationDescription;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import epos.Epos;
import epos.ui.view.ApplicationContainer;
import epos.util.MessageService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.java.plugin.extension.annotations.Extension;

public interface OverviewHandler extends appcore.application.ApplicationTypeHandler {

	/**
	 * @return all overview applications
	 */
	public List<ApplicationDescription> getApplications();

	/**
	 * @return the ApplicationDescription for the Type t or null if n/a
	 */
	public ApplicationDescription getByDatatype(Type t);

	/**
	 * Opens the default overview for this type if one exists.
	 * 
	 * @param t the data type
	 * @return true if a view was opened
	 */
	public boolean showDefaultOverview(Type t);


	/**
	 * Opens a NEW Overview for the application.
	 * 
	 * @param app the overview application
	 * @return the opened application or null if app is null
	 */
	public Application showOverview(ApplicationDescription app);

	/**
	 * Collects the enabled applications of the overview type.
	 */
	@Extension("CorePlugin@ApplicationTypeHandler")
	@Singleton
	public static class DefaultOverviewHandler implements OverviewHandler {

		private Logger log = Logger.getLogger(DefaultOverviewHandler.class);

		private static final List<String> TYPES = Arrays.asList(new String[] {"overview"});

		private List<ApplicationDescription> apps;
		private MessageService messageService;


		@Inject
		public DefaultOverviewHandler(MessageService messageService) {
			this.messageService = messageService;
			apps = new ArrayList<ApplicationDescription>();
		}

		@Override
		public void handle(List<ApplicationDescription> applications) {
			// In shell mode nothing is registered, so getApplications() stays empty and
			// getByDatatype always returns null.
			if (Epos.isShellMode()) {
				return;
			}


			// Only applications that the context reports as enabled are kept. Each one is logged
			// and also announced as a message.
			for (ApplicationDescription application : applications) {
				if (Epos.eposContext.isEnabled(application)) {
					log.info("Register overview application " + application.getName());
					messageService.info(this, "Register overview application " + application.getName());
					apps.add(application);
				}
			}
		}

		@Override
		public List<ApplicationDescription> getApplications() {
			// Callers get a read-only view of the list. Later calls to handle() still show up in
			// it.
			return Collections.unmodifiableList(apps);
		}

		@Override
		public ApplicationDescription getByDatatype(Type type) {
			for (ApplicationDescription app : apps) {
				// Descriptions without a data type never match. The first registered match wins
				// when several share a type.
				if (app.getDataType() != null && app.getDataType().equals(type)) {
					return app;
				}
			}
			return null;
		}

		@Override
		public boolean showDefaultOverview(Type type) {

			// A null type is rejected outright rather than treated as "no overview".
			if (type == null) {
				throw new NullPointerException("Null application type not permitted!");
			}

			// get default overview for this type
			ApplicationDescription app = getByDatatype(type);
			if (app != null) {
				// show
				Epos.getEpos().getViewManager().showView(app);
				return true;
			}

			return false;
		}

		@Override
		public Application showOverview(ApplicationDescription app) {

			if (app != null) {

				// The description is copied with closable true and singleton false, so every call
				// opens a separate, closable view instead of reusing an existing one.
				ApplicationDescription d = new ApplicationDescription.Builder(app.getName(),
						app.getApplicationClass()).dataType(app.getDataType()).description(app.getDescription())
						.icon(app.getIcon()).types(app.getTypes()).closable(true) // new app
																					// can be
																					// closed
						.singleton(false) // we need a new one
						.build();

				ApplicationContainer applicationContainer = Epos.getEpos().getViewManager().showView(d);

				return applicationContainer.getApplication();
			}

			return null;
		}

		@Override
		public List<String> getTypes() {
			return TYPES;
		}



	}
}
