/*
 * Guice module that wires the application's services, mostly as singletons, from the starter's
 * options. Workspace-related services all draw on one WorkspaceManager, whose class is named by
 * the starter and loaded on first request. The first Workspace request runs initWorkspaceManager.
 * That method activates the database plugins, resolves a usable directory (asking the user when
 * needed), handles an existing lock file, records the choice in Preferences and starts the manager
 * before the workspace is returned. PluginUtils, Epos and Applications receive static injection.
 */
package epos;

import appcore.ApplicationCore;

import com.bric.swing.QDialog;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import epos.jobs.JobHandler;
import epos.ui.Applications;
import epos.ui.UIConfiguration;
import epos.ui.ViewManager;
import epos.ui.applications.OverviewHandler;
import epos.ui.util.DialogUtils;
import epos.ui.wizard.wizards.WorkspaceWizard;
import epos.util.FileTypePreviewService;
import epos.util.InstallerHandler;
import epos.util.MessageService;
import epos.util.PluginUtils;
import epos.workspace.BaseEntity;
import epos.workspace.SearchService;
import epos.workspace.StorageServiceException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceManager;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.Logger;
import org.java.plugin.Plugin;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.jdesktop.application.ApplicationContext;

/*
 * Injection support for EPOS
 */
class EposModule extends AbstractModule {

	private Logger log;
	private EposStarter starter;
	/**
	 * Set after the first Workspace request so the manager is initialized and started only once.
	 */
	private boolean workspaceInitialized;

	public EposModule(EposStarter starter) {
		log = Logger.getLogger(EposModule.class);
		workspaceInitialized = false;
		this.starter = starter;
	}

	@Override
	protected void configure() {
		log.info("Initialize Bindings");	
		bind(FileTypePreviewService.class).to(FileTypePreviewService.DefaultFileTypePreviewService.class).in(Scopes.SINGLETON);
		bind(OverviewHandler.class).to(OverviewHandler.DefaultOverviewHandler.class);
		// Shell mode binds the log-based message service; otherwise the dispatcher-based one is
		// used.
		if (starter.shellmode) {
			bind(MessageService.class).to(MessageService.LogMessageService.class).in(Scopes.SINGLETON);
		} else {
			bind(MessageService.class).to(MessageService.DispatcherMessageService.class).in(Scopes.SINGLETON);
		}
		bind(ApplicationContext.class).toProvider(new Provider<ApplicationContext>() {
			@Inject
			private Epos epos;
			public ApplicationContext get() {
				// Singleton scope means the context is read from the injected Epos once and then
				// reused.
				return epos.getContext();
			}
		}).in(Scopes.SINGLETON);
		bindConstant().annotatedWith(Names.named("search.enabled")).to(starter.searchEngineEnabled);
		bindConstant().annotatedWith(Names.named("jpa.single.manager")).to(starter.singleEntityManger);
		// The jpa.log.level constant is bound only when that option is set, so it is absent
		// otherwise.
		if (starter.options.isDBLogLevel())
			bindConstant().annotatedWith(Names.named("jpa.log.level")).to(starter.options.getDBLogLevel());

		bind(WorkspaceManager.class).toProvider(new Provider<WorkspaceManager>() {
			@Inject private PluginController controller;
			WorkspaceManager workspaceManager;
			public WorkspaceManager get() {
				// The cached instance makes repeated calls return the same manager, on top of
				// singleton scope.
				if (workspaceManager != null) return workspaceManager;
				String managerClass = starter.storage;
				log.info("Loading workspace manager : " + managerClass);
				try {
					// The class named by starter.storage is looked up first with this class's
					// loader, then with the plugin loader; failing both throws a RuntimeException.
					Class<?> c = this.getClass().getClassLoader().loadClass(managerClass);
					// The manager instance is obtained through InstanceFactory for the loaded
					// class.
					workspaceManager = (WorkspaceManager) InstanceFactory.getInstance().get(c);
				} catch (ClassNotFoundException e) {
					log.warn("Unable to load workspace manager from default classloader, trying plugin classloader : " + e.getMessage(), e);
				}
				if (workspaceManager == null) {
					try {
						Class<?> c = controller.getPluginsClassLoader().loadClass(managerClass);
						workspaceManager = (WorkspaceManager) InstanceFactory.getInstance().get(c);		
					} catch (ClassNotFoundException e) {
						log.error("Unable to load workspace manager " + e.getMessage(), e);
						throw new RuntimeException("Unable to load workspace manager class " + managerClass, e);
					}
				}
				return workspaceManager;
			}
		}).in(Scopes.SINGLETON);

		bind(Workspace.class).toProvider(new Provider<Workspace>() {
			@Inject
			private WorkspaceManager manager;
			public Workspace get() {
				if (!workspaceInitialized) {
					// Initialization must precede getWorkspace, since it resolves the directory
					// and starts the manager.
					initWorkspaceManager(manager);
					workspaceInitialized = true;
				}
				log.info("Providing workspace");
				return manager.getWorkspace();
			}
		}).in(Scopes.SINGLETON);

		// Both this generic binding and the raw one below take the search service from the same
		// manager, each as its own singleton.
		bind(new TypeLiteral<SearchService<BaseEntity>>(){}).toProvider(new Provider<SearchService<BaseEntity>>() {
			@Inject
			private WorkspaceManager manager;

			public SearchService<BaseEntity> get() {
				log.info("Providing search service");
				return manager.getSearchService();
			}
		}).in(Scopes.SINGLETON);

		bind(SearchService.class).toProvider(new Provider<SearchService>() {
			@Inject
			private WorkspaceManager manager;
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public SearchService get() {
				log.info("Providing search service");
				return manager.getSearchService();
			}
		}).in(Scopes.SINGLETON);

		bind(ViewManager.class).in(Scopes.SINGLETON);
		bind(JobHandler.class).toProvider(new Provider<JobHandler>() {
			private JobHandler handler;
			@Inject
			private WorkspaceManager manager;
			
			public JobHandler get() {
				if (handler == null) {
					// Job files live in a "jobs" subdirectory of the manager's workspace
					// directory; the handler is created once.
					handler = new JobHandler(new File(manager.getWorkspaceDir(), "jobs"));
				}
				return handler;
			}
		}).in(Scopes.SINGLETON);
		bind(InstallerHandler.class).to(InstallerHandler.InstallerHandlerImpl.class).in(Scopes.SINGLETON);
		bind(UIConfiguration.class).toInstance(starter.uiConfiguration);
		log.info("Inject static instances");
		requestStaticInjection(PluginUtils.class);
		requestStaticInjection(Epos.class);
		requestStaticInjection(Applications.class);
	}

	/**
	 * Returns the directory the manager was started with; may open dialogs, exit the application,
	 * or throw a RuntimeException when the manager fails to start.
	 */
	protected String initWorkspaceManager(WorkspaceManager workspaceManager) {
		log.info("Starting workspace manager");
		ApplicationCore core = InstanceFactory.getInstance().get(ApplicationCore.class);
		PluginController pc = core.getPluginController();
		try {
			Plugin eposCore = pc.getPlugin("EposCore");
			ExtensionPoint dbPoint = eposCore.getExtensionPoint("Database");
			// The plugin declaring each Database extension is activated; a failure for one is
			// ignored so the rest still load.
			for (Extension extension : dbPoint.getAvailableExtensions()) {
				try {
					pc.activatePlugin(extension.getDeclaringPluginDescriptor());
				} catch (Exception e) {
				}
			}
		} catch (PluginLifecycleException e) {
			// A lifecycle failure here is printed and directory resolution continues.
			e.printStackTrace();
		}
		String workspaceDir = EposConfiguration.figureWorksapceDir(starter, log);
		File f = new File(workspaceDir);
		// A path that is not writable, not a directory or missing opens the workspace wizard; for
		// example a path naming a plain file.
		if (workspaceDir == null || !f.canWrite() || !f.isDirectory() || !f.exists()) {	
			workspaceDir = EposConfiguration.showWorkspaceWizard(starter, f);
			f = new File(workspaceDir);
		}
		File lockFile = new File(f, Epos.LOCK_FILE);
		// The conflict handling runs only when the lock file already exists and lockWorkspace()
		// returns true.
		if (lockFile.exists() && workspaceManager.lockWorkspace()) {
			if (!starter.shellmode) {
				String title = "Another instance is running";
				String description = starter.name + " was unable to start because it seems that another " +
						"instance is running using the current workspace. You can force the start and" +
						" see what happens, but usually you have another " + starter.name + " instance running. You can also choose another workspace location.";
				DialogUtils.initialize();
				// The options map to choices 0 "Force Start", 1 "Select Workspace" and 2 "Exit";
				// choice 0 falls through and keeps the current directory.
				int choice = QDialog.showDialog(new JFrame(), title, QDialog.ERROR_MESSAGE, 
						QDialog.createContentPanel(title, description, null, true),
						new JComponent[0], new String[]{"Force Start", "Select Workspace", "Exit"}, 1, true, null, null);
				if(choice == 2) {
					// Exit ends the JVM at once, before any lock file is created.
					System.exit(0);
				} else if (choice == 1) {
					Component parent = null;
					if (starter.getScreenerWindow() != null && starter.getScreenerWindow().isVisible()) {
						parent = starter.getScreenerWindow().getContentPane();
					}
					WorkspaceWizard workspaceWizard = new WorkspaceWizard(f);
					f = workspaceWizard.show(parent);
					workspaceDir = f != null? f.getAbsolutePath(): null;
					if (workspaceDir == null) {
						log.fatal("Could not load workspace, quiting...");
						// A cancelled wizard returns null, which is logged as fatal and exits.
						Epos.getInstance().exit();
					}
					// The lock file is re-pointed at the newly chosen workspace.
					lockFile = new File(f, Epos.LOCK_FILE);
				}
			} else {
				log.warn("Another instance might be running!");
			}
		}
		// Also locks a workspace chosen instead of the locked one.
		if (!(lockFile.exists() && workspaceManager.lockWorkspace())) {
			try {
				// createNewFile returns false when the file already exists, which is logged;
				// deleteOnExit removes the file at normal JVM termination in either case.
				if (!lockFile.createNewFile()) {
					log.error("Unable to create lock file");
				}
				lockFile.deleteOnExit();
			} catch (IOException e) {
				log.error("Unable to create lock file");
			}
		} 
		boolean forceWSTmp = starter.shellmode || starter.tempWorkspace;
		// Only a workspace that is neither explicit nor temporary is stored as the preferred
		// location and added to the recent list.
		if (starter.workspaceDirectory == null && !forceWSTmp) {
			Preferences.put(Epos.PREF_WORKSPACELOCATION, workspaceDir);
			Preferences.put("epos.recent.workspaces", Epos.updateRecentWorkspaceList(new File(workspaceDir)));
		}
		try {
			// A StorageServiceException is rethrown unchecked, so it surfaces from the Workspace
			// provider to whoever requested the workspace.
			workspaceManager.start(new File(workspaceDir));
		} catch (StorageServiceException e) {
			log.error("Unable to start workspace manager : " + e.getLocalizedMessage(),e);
			throw new RuntimeException(e);
		}
		return workspaceDir;
	}
}
