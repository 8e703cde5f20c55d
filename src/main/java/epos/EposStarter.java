package epos;

import appcore.ApplicationCore;
import appcore.ApplicationCoreBuilder;
import appcore.application.ApplicationDescription;
import appcore.message.EventDispatcher;
import appcore.message.events.ApplicationEvent;
import appcore.message.events.GlobalEventListener;
import appcore.message.events.MessageEvent;

import com.google.inject.Module;

import epos.trac.DummyTracModule;
import epos.trac.TracModule;
import epos.ui.DefaultUIConfiguration;
import epos.ui.UIConfiguration;
import epos.ui.util.ComponentUtils;
import epos.ui.util.DialogUtils;
import epos.ui.view.EposApplicationComponentFactory;
import epos.util.DefaultInstaller;
import epos.util.MessageService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.jdesktop.swingx.JXBusyLabel;

import uk.co.flamingpenguin.jewel.cli.ArgumentValidationException;
import uk.co.flamingpenguin.jewel.cli.Cli;
import uk.co.flamingpenguin.jewel.cli.CliFactory;

/**
 * Configures and starts an Epos instance.
 * 
 */

public class EposStarter {

    public enum Storage {
	MEM, FILE, DB
    };

    String name, vendor, algorithm;

    String[] arguments;

    Epos.CLOptions options;

    List<String> pluginDirs;

    List<URL> plugins;

    ApplicationCoreBuilder builder;

    List<Module> modules;

    File logfile;

    File pluginCache;

    boolean shellmode;

    URL screenerImage;

    Screener screener;

    boolean initializeHandler = true;

    String workspaceDirectory;

    boolean tempWorkspace;

    String mainApplication;

    String groovyScript;

    String[] groovyScriptArgs;

    String storage;

    boolean searchEngineEnabled = false;

    boolean enableNcbiService;

    private boolean enableAutoConfigureNcbi;

    private String helpFilter = "help";

    UIConfiguration uiConfiguration;

    ApplicationDescription mainApplicationDescriptor;

    Module tracModule;

    boolean singleEntityManger = true;

    File defaultWorkspaceLocation = new File(System
	    .getProperty("user.home"), ".epos-workspace");

    List<String> disabledApplications;

    List<String> enabledApplications;

    String contactEmail = null;

    CoreInstaller.Builder coreInstallerBuilder;

    private Logger log;

    /**
     * New instance configured from the given command line arguments.
     * 
     * @param name
     *                this will be visible i.e. on the window titles *
     * @param vendor
     *                the name of your
     *                company/organisation/university/whatever
     * @param arguments
     *                the arguments to be pass to Epos, i.e. the String[] args
     *                you got in your public static void main(String[] args)
     */
    public EposStarter(String name, String vendor, String[] arguments) {

	this.name = name;

	this.vendor = vendor;

	this.arguments = arguments;

	pluginDirs = new ArrayList<String>();

	plugins = new ArrayList<URL>();

	modules = new ArrayList<Module>();

	// parse command line options
	try {

	    options = CliFactory.parseArguments(Epos.CLOptions.class, arguments);

	    if (options.isHelp()) {

		Cli<Epos.CLOptions> cli = CliFactory
			.createCli(Epos.CLOptions.class);

		System.out.println(cli.getHelpMessage());

		System.exit(0);
	    }

	} catch (ArgumentValidationException e) {

	    System.err.println(e.getLocalizedMessage());

	    System.exit(1);

	}

	// Log4j is configured before the logger field is assigned, so the logger picks up the
	// configured appenders and levels.
	configureLog4j(Epos.class.getResource("/log4j.properties"));

	// A log level given on the command line overrides the levels from the properties file.
	if (options.isLogLevel()) {

	    logLevel(Level.toLevel(options.getLogLevel()));

	}

	log = Logger.getLogger(EposStarter.class);

	if (!Beans.isDesignTime()) {

	    try {

		System.setProperty("java.net.useSystemProxies", "true");

	    } catch (SecurityException ignoreException) {
	    }

	}

	URL corePluginURL = Epos.class.getResource("/META-INF/eposCore.xml");

	// The core plugin descriptor must be on the classpath; without it construction fails at once.
	if (corePluginURL == null)
	    throw new NullPointerException("Epos Core Plugin in META-INF"
		    + " not found !!!");

	plugins.add(corePluginURL);

	shellmode = options.isShellMode();

	workspaceDirectory = options.isWorkspaceDir() ? options
		.getWorkspaceDir() : null;

	tempWorkspace = options.isWorkspaceTemp();

	mainApplication = options.isApp() ? options.getApp() : null;

	groovyScript = options.isScript() ? options.getScript() : null;

	groovyScriptArgs = new String[] {};

	// Script arguments are split on runs of whitespace, so "a  b\tc" gives three arguments;
	// quoting is not honoured.
	if (options.isScriptArgs())
	    groovyScriptArgs = options.getScriptArgs().split("\\s+");

	algorithm = options.isAlgo() ? options.getAlgo() : null;

	// Running an algorithm forces shell mode and turns off handler initialisation, so start()
	// passes null to the builder's initialize call.
	if (algorithm != null) {

	    shellmode = true;

	    initializeHandler = false;

	}

	// Shell mode, whether from the command line or forced by an algorithm option, uses the
	// embedded workspace manager unless the db option names another storage.
	if (shellmode) {

	    storage = "epos.workspace.EmbeddedWorkspaceManager";

	    log.info("Using Embedded workspace in shell mode!");

	} else {

	    storage = "epos.workspace.JPAWorkspaceManager";

	}

	if (options.isDb()) {

	    String db = options.getDb();

	    if (db.equalsIgnoreCase("DB")) {
		storage = "epos.workspace.JPAWorkspaceManager";
	    } else if (db.equalsIgnoreCase("MEM")) {
		storage = "epos.workspace.EmbeddedWorkspaceManager";
	    } else if (db.equalsIgnoreCase("FILE")) {
		storage = "epos.workspace.XMLWorkspaceManager";
	    } else {
		// Any db value other than DB, MEM or FILE (case ignored) aborts construction.
		throw new RuntimeException("Unknown DB parameter "
			+ options.getDb());
	    }

	}

	// A storage class given with -m wins over the db option; the option's default leaves the
	// choice above.
	if (!options.getStorage().equals("JPAWorkspaceManager"))
	    storage = options.getStorage();

	DefaultUIConfiguration cfg = new DefaultUIConfiguration();

	cfg.setTitle(name);

	cfg.setHelpFilter(helpFilter);

	uiConfiguration = cfg;

	try {

	    // Preferences are loaded from the core builder's local storage directory, which also
	    // creates the builder early; a load failure is only logged.
	    Preferences.init(getCoreBuilder().getLocalStorage().getDirectory());

	} catch (IOException e) {

	    log.error("Error while loading preferences : " + e.getMessage(), e);

	}

	// A dummy Trac module is the default so that start() always has a module to add; enableTrac
	// replaces it.
	tracModule = new DummyTracModule();
    }

    /**
     * Starts Epos
     */
    public void start() {

	if (!shellmode) {

	    DialogUtils.APPLICATION_NAME = name;

	    if (contactEmail != null && contactEmail.length() > 0)
		DialogUtils.CONTACT_EMAIL = contactEmail;

	}

	// The builder must exist before the component factory, logging and plugins are set on it.
	getCoreBuilder();

	getCoreBuilder().withComponentFactory(
		EposApplicationComponentFactory.class);

	// File logging is set up before the screener so that the log file also receives startup
	// messages.
	prepareFileLogging();

	showScreener();

	for (URL plugin : plugins)
	    builder.addPlugin(plugin);

	// Plugin directories from the command line replace those added through addPluginDirectory,
	// dropping duplicates while keeping their order.
	if (options.isPlugins()) {

	    pluginDirs.clear();

	    // The list is split on ':', so Windows paths with a drive letter would be split apart.
	    String[] dirs = options.getPlugins().split(":");

	    for (String dir : dirs) {

		if (!pluginDirs.contains(dir))
		    pluginDirs.add(dir);

	    }

	}

	// add plugins from custom directory locations
	builder.resetLocations();

	for (String dir : pluginDirs) {

	    log.info("Adding default plugin location : "
		    + dir);

	    builder.addLocation(new File(dir));

	}

	// add core plugin module
	modules.add(new EposModule(this));

	// Add optional tracModule
	modules.add(tracModule);
	    
	if (enableNcbiService)
	    modules.add(new NcbiModule(enableAutoConfigureNcbi
		    && !shellmode, this));

	// add modules
	for (Module module : modules)
	    builder.addModule(module);

	// When handler initialisation is off, the builder is initialised with null before the core is
	// built.
	if (!initializeHandler) {

	    builder.initialize(null);

	}

	preparePluginCache();

	// The context must be set before builder.get() and the Epos static initialisation that follow.
	Epos.eposContext = new EposContext(this);

	builder.get();

	// static initialisation
	Epos.getEpos();

	// The starter is published only after Epos.getEpos() has run, and before initialize and
	// startup use it.
	Epos.starter = this;

	Epos.getEpos().initialize(arguments);

	Epos.getEpos().startup();

    }

    public void disableApplication(String applicationId) {

	if (disabledApplications == null)
	    disabledApplications = new ArrayList<String>();

	if (!disabledApplications.contains(applicationId))
	    disabledApplications.add(applicationId);

    }

    public void enableApplication(String applicationId) {

	if (enabledApplications == null)
	    enabledApplications = new ArrayList<String>();

	if (!enabledApplications.contains(applicationId))
	    enabledApplications.add(applicationId);

    }

    /**
     * Without a cache file the builder keeps its own plugin cache setting.
     */
    private void preparePluginCache() {

	if (pluginCache == null)
	    return;

	builder.set("jpf.plugincache", pluginCache.getAbsolutePath());

    }

    /**
     * No splash window is shown in shell mode or when no image was given.
     */
    private void showScreener() {

	if (shellmode)
	    return;

	if (screenerImage == null)
	    return;

	screener = new Screener(screenerImage);

    }

    /**
     * Outside shell mode a file log is written only when a log file was set; in shell mode it
     * defaults to "<name>.log" in the application directory.
     */
    private void prepareFileLogging() {

	if (!shellmode && logfile == null)
	    return;

	try {

	    if (logfile == null) {

		logfile = new File(getApplicationDirectory(), name + ".log");

		// If the directory is missing and cannot be created, file logging is skipped and startup
		// goes on.
		if (!logfile.getParentFile().exists()
			&& !logfile.getParentFile().mkdirs()) {

		    log.error("Unable to create log file in " + logfile
			    + " skipping file logging");

		    return;

		}

	    }

	    log.info("Creating log file : " + logfile);

	    // The appender overwrites the file instead of appending, so each run starts a fresh log.
	    FileAppender fileAppender = new FileAppender(new PatternLayout(
		    "%d [%t] [%-5p] [%c] %m%n"), logfile.getAbsolutePath(),
		    false);

	    Logger.getRootLogger().addAppender(fileAppender);

	} catch (IOException e) {

	    log.error("Error while creating log file : " + e.getMessage());

	}

    }

    /**
     * The builder is created lazily on first use and then shared, so every call returns the same
     * builder.
     */
    private ApplicationCoreBuilder getCoreBuilder() {

	if (builder == null) {

	    log.info("Creating Application Core");

	    builder = ApplicationCore.builder(name, vendor);

	}

	return builder;

    }

    public EposStarter workspaceDirectory(String dir) {

	workspaceDirectory = dir;

	return this;

    }

    public EposStarter uiConfiguration(UIConfiguration uiConfiguration) {

	this.uiConfiguration = uiConfiguration;

	return this;

    }

    public EposStarter tempWorkspace(boolean tempWorkspace) {

	this.tempWorkspace = tempWorkspace;

	return this;

    }

    /**
     * Sets the contact Email address, the default is null
     * 
     * @param email
     *                the contact email
     * @return the current EposStarter instance
     */
    public EposStarter contactEmail(String email) {

	this.contactEmail = email;

	return this;

    }

    public EposStarter enableSearchEngine(boolean enable) {

	this.searchEngineEnabled = enable;

	return this;

    }

    /**
     * Sets a specific StorageManager.
     * 
     * @param className
     *                the fully qualified class name
     * @return the current EposStarter instance
     */
    public EposStarter storage(String className) {

	this.storage = className;

	return this;

    }

    /**
     * Initializes a certain storage manager
     * 
     * @param storage
     *                the storage type, anything but MEM and FILE selects
     *                the JPA storage
     * @return the current EposStarter instance
     */
    public EposStarter storage(Storage storage) {

	switch (storage) {

	case MEM:
	    this.storage = "epos.workspace.EmbeddedWorkspaceManager";
	    break;

	case FILE:
	    this.storage = "epos.workspace.XMLWorkspaceManager";
	    break;

	default:
	    this.storage = "epos.workspace.JPAWorkspaceManager";
	}

	return this;

    }

    public EposStarter screenerImage(URL imageURL) {

	screenerImage = imageURL;

	return this;

    }

    public EposStarter initializeHandler(boolean initializeHandler) {

	this.initializeHandler = initializeHandler;

	return this;

    }

    /**
     * Set the main application to be started on startup, independent of the
     * command line
     * 
     * @param mainAppID
     *                the fully qualified name of the main extension point
     * @return the Current EposStarter instance
     */
    public EposStarter mainApplicationID(String mainAppID) {

	mainApplication = mainAppID;

	return this;

    }

    /**
     * Set the main application to be started on startup, independent of the
     * command line
     * 
     * @param description
     *                the description of the main application
     * @return the EposStarter instance
     */
    public EposStarter mainApplication(ApplicationDescription description) {

	mainApplicationDescriptor = description;

	return this;

    }

    /**
     * @return the main application descriptor if one is set. May return null
     *         if there is no main application
     */
    public ApplicationDescription getMainApplicationDescriptor() {

	return mainApplicationDescriptor;

    }

    /**
     * Sets wheater a single EntityManager should be used or separate once ( one
     * for each view ). The default is TRUE
     * 
     * @param singleManager
     *                true for a single EntityManager for all views false for
     *                separate instances for each view
     * @return the current EposStarter instance
     */
    public EposStarter useSingleEntityManager(boolean singleManager) {

	singleEntityManger = singleManager;

	return this;

    }

    public EposStarter configureLog4j(URL properties) {

	PropertyConfigurator.configure(properties);

	return this;

    }

    public EposStarter logLevel(Level level) {

	Logger.getRootLogger().setLevel(level);

	Logger.getLogger("org.java.plugin").setLevel(level);

	Logger.getLogger("epos").setLevel(level);

	return this;

    }

    public EposStarter addPluginDirectory(String directory) {

	// Null and duplicate directories are ignored.
	if (directory != null && !pluginDirs.contains(directory))
	    pluginDirs.add(directory);

	return this;

    }

    public EposStarter addModule(Module module) {

	if (module != null)
	    modules.add(module);

	return this;

    }

    public File getApplicationDirectory() {

	return getCoreBuilder().getLocalStorage().getDirectory();

    }

    public EposStarter shellMode(boolean shellmode) {

	this.shellmode = shellmode;

	return this;

    }

    public EposStarter enableNcbiService(boolean enableNcbiService, boolean enableAutoConfigureNcbi) {

	this.enableNcbiService = enableNcbiService;
	
	this.enableAutoConfigureNcbi = enableAutoConfigureNcbi;

	return this;

    }

    public EposStarter logfile(File file) {

	logfile = file;

	return this;

    }

    public EposStarter pluginCache(File file) {

	pluginCache = file;

	return this;

    }

    public EposStarter enableTrac(String tracURL, String username,
	    String password) {

	tracModule = new TracModule(tracURL, username, password);

	return this;

    }

    public EposStarter helpFilter(String filter) {
	helpFilter = filter;
	if (uiConfiguration instanceof DefaultUIConfiguration)
	    ((DefaultUIConfiguration) uiConfiguration).setHelpFilter(filter);
	return this;
    }

    public EposStarter groovyScript(String pathToScript) {

	this.groovyScript = pathToScript;

	return this;

    }

    /**
     * Adds an Plugin to the current Epos instance
     * 
     * @param plugin
     *                the java.net.URL to the plugin descriptor
     * @return the EposStarter instance
     */
    public EposStarter addPlugin(URL plugin) {

	plugins.add(plugin);

	return this;

    }

    /**
     * Sets the default workspace location
     * 
     * @param file
     *                the workspace location, must not be null
     * @return the current EposStarter instance
     * 
     */
    public EposStarter defaultWorkspaceLocation(File file) {

	// A null location is rejected here rather than failing later when the workspace is opened.
	if (file == null)
	    throw new NullPointerException("Null Workspace location is not"
		    + " allowed");

	defaultWorkspaceLocation = file;

	return this;

    }

    /**
     * Configure a CoreInstaller for Epos
     * 
     * @param baseUrl
     *                the base url of the installer
     * @param description
     *                the description of the installer
     * @return an EposStarterInstaller instance to add OS specific configuration
     */
    public EposStarterInstaller coreInstaller(String baseUrl,
	    String description) {

	return new EposStarterInstaller(baseUrl, description);

    }

    /**
     * Fluent helper that fills the starter's CoreInstaller builder; done() returns to the starter.
     */
    public class EposStarterInstaller {

	/**
	 * Each new installer replaces any CoreInstaller builder configured before.
	 */
	public EposStarterInstaller(String baseUrl, String description) {

	    coreInstallerBuilder = new CoreInstaller.Builder(baseUrl,

	    description);

	}

	public EposStarterInstaller addOS(DefaultInstaller.OS os, String downlaod,
		String executable) {

	    coreInstallerBuilder.addOS(os, downlaod, executable);

	    return this;

	}

	public EposStarter done() {

	    return EposStarter.this;

	}

    }

    /**
     * Splash window with a busy label showing progress messages and log output during startup.
     */
    private class Screener {

	private URL image;

	private GlobalEventListener globalEventListener = new GlobalEventListener() {

	    @Override
	    public void eventReceived(ApplicationEvent e) {

		// The label is set to null on dispose, so events that arrive later are ignored.
		if (busyLabel != null && (e instanceof MessageEvent))
		    busyLabel.setText(
		    ((MessageEvent) e).getMessage().toString());

	    }

	};

	private JXBusyLabel busyLabel;

	private JFrame screenerWindow;

	private AppenderSkeleton screenerAppender;

	private MessageService messageService;

	public Screener(URL image) {

	    // Shell mode never creates a screener, so in practice the dispatcher message service is
	    // used.
	    if (shellmode) {

		messageService = new MessageService.LogMessageService();

	    } else {

		messageService = new MessageService.DispatcherMessageService();

	    }

	    this.image = image;

	    // If the image cannot be read, the stack trace is printed and no window or appender is
	    // registered; dispose then does nothing.
	    try {

		BufferedImage screener = ImageIO.read(image);

		ImageIcon screenerIcon = new ImageIcon(screener);

		EventDispatcher.getSystemDispatcher().addGlobalListener(
			globalEventListener);

		busyLabel = new JXBusyLabel(new Dimension(16, 16));

		busyLabel.setBackground(ComponentUtils.BACKGOUND_LIGHTBLUE);

		busyLabel.setFont(ComponentUtils.DEFAULT_OPTION_FONT);

		busyLabel.setBusy(true);

		screenerWindow = new JFrame();

		if (uiConfiguration != null
			&& uiConfiguration.getFrameIcon() != null)
		    screenerWindow.setIconImage(uiConfiguration.getFrameIcon()
			    .getImage());

		if (uiConfiguration != null)
		    screenerWindow.setTitle(uiConfiguration.getFrameTitle());

		screenerWindow.setUndecorated(true);

		screenerWindow.getContentPane().setLayout(new BorderLayout());

		screenerWindow.getContentPane().add(new JLabel(screenerIcon),
			BorderLayout.CENTER);

		screenerWindow.getContentPane().add(busyLabel,
			BorderLayout.SOUTH);

		screenerWindow.pack();

		screenerWindow.setLocationRelativeTo(null);

		screenerWindow.setVisible(true);

		// Every root log event is forwarded to the message service, so log lines also reach the
		// busy label.
		screenerAppender = new AppenderSkeleton() {

		    @Override
		    protected void append(LoggingEvent loggingEvent) {

			if (messageService != null)
			    messageService.info(this, loggingEvent.getMessage());

		    }

		    @Override
		    public boolean requiresLayout() {
			return false;
		    }

		    @Override
		    public void close() {
		    }

		};

		Logger.getRootLogger().addAppender(screenerAppender);

	    } catch (IOException e) {

		e.printStackTrace();

	    }

	}

	public void disposeScreener() {

	    // Only a fully built window has a listener and appender to remove, so a failed setup is
	    // skipped.
	    if (screenerWindow != null) {

		screenerWindow.setVisible(false);

		screenerWindow.dispose();

		busyLabel.setBusy(false);

		busyLabel = null;

		EventDispatcher.getSystemDispatcher()
			.removeaApplicationEventListener(globalEventListener);

		Logger.getRootLogger().removeAppender(screenerAppender);

	    }

	}

    }

    /**
     * Safe to call when no screener was created.
     */
    void disposeScreener() {

	if (screener != null)
	    screener.disposeScreener();

    }

    JFrame getScreenerWindow() {

	if (screener != null)
	    return screener.screenerWindow;

	return null;

    }

}
