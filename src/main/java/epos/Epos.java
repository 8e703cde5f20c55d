/*
 * Starts and stops the Swing Application Framework application, which is itself created by Guice.
 * The static main builds an EposStarter from the arguments, plugin folders and per-OS
 * core-installer downloads, then starts it. The injected constructor wires this instance into the
 * framework context by reflection and picks a look and feel. startup prepares the workspace and
 * proxy, registers the core installer, then either shows the UI or runs a script or algorithm in
 * shell mode. shutdown, also triggered by a shutdown hook, cleans up files, the workspace lock,
 * preferences and managers; static helpers reach the singleton through getEpos.
 */
package epos;

import appcore.ApplicationCore;
import appcore.application.ApplicationDescription;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import epos.algo.Algorithm;
import epos.jobs.JobHandler;
import epos.ui.ViewManager;
import epos.ui.util.DialogUtils;
import epos.ui.util.macos.OSXAdapter;
import epos.ui.wizard.EposWizardComponenetFactory;
import epos.ui.wizard.WizardDialog;
import epos.ui.wizard.panels.ProxySelectionPanel;
import epos.util.DefaultInstaller;
import epos.util.FileUtils;
import epos.util.InstallerHandler;
import epos.util.MessageService;
import epos.util.NetworkUtils;
import epos.util.OperatingSystemChecker;
import epos.util.groovy.ScriptStarter;
import epos.workspace.StorageServiceException;
import epos.workspace.Workspace;
import epos.workspace.WorkspaceManager;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.extension.InstanceFactory;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.Resource;
import org.jdesktop.application.ResourceMap;

import uk.co.flamingpenguin.jewel.cli.Option;

@Singleton
public class Epos extends Application {

    /**
     * Holds the raw arguments of the latest main call, including calls made by launchShell and
     * launchShellEmbedded.
     */
    public static String[] currentArguments = null;


    private static Logger log = Logger.getLogger(Epos.class);
    public static final String PREF_WORKSPACELOCATION = "epos.workspace";
    /**
     * Name of the lock file inside the workspace directory; shutdown deletes it.
     */
    final static String LOCK_FILE = "lock.file";


    /**
     * Read by startup, shutdown and the shell-mode checks. main declares a local variable with the
     * same name, so main does not set this field.
     */
    static EposStarter starter;
    /**
     * Returned by getVersion. The version main reads from application.properties is a local
     * variable and does not change this field.
     */
    private static String version = "v0.9";
    @Inject
    private static Epos instance;
    @Inject
    private static MessageService messageService;

    private ApplicationCore core;
    @Resource(key = "Application.homepage")
    private String homepage;
    private WorkspaceManager workspaceManager;
    private ViewManager viewManager;
    private boolean isShutdown;

    /**
     * Files and directories that shutdown removes; deleteFileOnShutdown appends to it and skips
     * null.
     */
    private List<File> shutdownDelete = new ArrayList<File>();

    public static EposContext eposContext;


    @Inject
    Epos(ApplicationCore core) {
        this.core = core;
        final ApplicationContext ctx = getContext();
        ctx.setApplicationClass(Epos.class);
        try {
            // Points the private application fields of the context and of this Application at this
            // instance. If a field is missing or cannot be accessed, the error is ignored and
            // construction goes on.
            final Field appField = ApplicationContext.class.getDeclaredField("application");
            boolean isAccessible = appField.isAccessible();
            appField.setAccessible(true);
            appField.set(ctx, this);
            appField.setAccessible(isAccessible);

            final Field appClassField = Application.class.getDeclaredField("application");
            isAccessible = appClassField.isAccessible();
            appClassField.setAccessible(true);
            appClassField.set(this, this);
            appClassField.setAccessible(isAccessible);

        } catch (NoSuchFieldException ignored) {
        } catch (IllegalAccessException ignored) {
        }
        final ResourceMap appResourceMap = ctx.getResourceMap();
        try {
            // Adds a "platform" resource, "osx" or "default" as computed by platform(), through
            // the map's non-public putResource method; any failure is only printed.
            final Method putResourceMethod = appResourceMap.getClass().
                    getDeclaredMethod("putResource", String.class, Object.class);
            boolean access = putResourceMethod.isAccessible();
            putResourceMethod.setAccessible(true);

            putResourceMethod.invoke(appResourceMap, "platform", platform());

            putResourceMethod.setAccessible(access);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The look and feel is left unchanged in design time, in headless mode and in shell mode.
        if (!Beans.isDesignTime() && !(GraphicsEnvironment.isHeadless()) && !(isShellMode())) {
            String key = "Application.lookAndFeel";
            // The generic key is the fallback; the OS-specific key below overrides it only when it
            // has a value.
            String lnfResource = appResourceMap.getString(key);

            if (OperatingSystemChecker.isWindows()) {
                key = "Application.lookAndFeel.win";
                final String resource = appResourceMap.getString(key);
                if (resource != null) {
                    lnfResource = resource;
                }
            } else if (OperatingSystemChecker.isMacOSX()) {
                key = "Application.lookAndFeel.mac";
                final String resource = appResourceMap.getString(key);
                if (resource != null) {
                    lnfResource = resource;
                }
                // The epos.icon system property names a classpath resource that replaces the
                // resource-map dock icon; on IOException the resource-map icon is kept.
                Image dockIcon = appResourceMap.getImageIcon("dockicon").getImage();
                if (System.getProperty("epos.icon") != null) {
                    String icon = System.getProperty("epos.icon");
                    try {
                        dockIcon = ImageIO.read(getClass().getResource(icon));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (dockIcon != null)
                    OSXAdapter.setDockImage(dockIcon);
            } else {
                key = "Application.lookAndFeel.unix";
                final String resource = appResourceMap.getString(key);
                if (resource != null) {
                    lnfResource = resource;
                }
            }
            // No value at all means "system". "default" keeps the current look and feel, and any
            // other value is used as a class name. The warning names the last key tried, which is
            // the OS-specific key even when the value came from the generic one.
            final String lnf = lnfResource == null ? "system" : lnfResource;
            try {
                if (lnf.equalsIgnoreCase("system")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else if (!lnf.equalsIgnoreCase("default")) {
                    UIManager.setLookAndFeel(lnf);
                }
            } catch (Throwable e) {
                log.warn("Couldn't set LookandFeel " + key + " = \"" + lnfResource + "\"", e);
            }
        }

    }


    public PluginController getPluginController() {
        return core.getPluginController();
    }


    public ApplicationCore getCore() {
        return core;
    }

    public static void main(String[] args) {
        currentArguments = args;
        EposStarter starter = new EposStarter("Epos", "EPoS", args);
        starter.addPluginDirectory("plugins").addPluginDirectory("Plugins");
        starter.screenerImage(Epos.class.getResource("/epos/resources/frog-screener.jpg"));
        starter.initializeHandler(!starter.shellmode);
        starter.enableTrac("https://trac.epos.example/epos", "<trac-user>", "<trac-password>");
        starter.enableNcbiService(true, !starter.shellmode);
        starter.useSingleEntityManager(false);
        String base = "http://epos.example/epos";
        // -Depos.repository=URL points the core installer's downloads elsewhere, e.g. a file: URL on this machine.
        String repo = System.getProperty("epos.repository", "https://repo.epos.example/artifactory/libs-snapshots-local/epos");
        String version = "0.9.1-SNAPSHOT";
        String name = "epos";

        // When /application.properties is on the classpath, its application.version replaces the
        // default version; a read error is logged and the default is kept.
        final URL appProperties = Epos.class.getResource("/application.properties");
        if (appProperties != null) {
            final Properties p = new Properties();
            try (InputStream in = appProperties.openStream()) {
                p.load(in);
                final String property = p.getProperty("application.version");
                if (property != null) version = property;
            } catch (IOException e) {
                Logger.getLogger(Epos.class).warn("Unable to load Application properties file! " + e.getMessage());
            }
        }
        // Archive paths follow repo/version/name-version plus an OS suffix. With the default
        // version, linux downloads repo/0.9.1-SNAPSHOT/epos-0.9.1-SNAPSHOT-unix.tar.gz and runs
        // epos-0.9.1-SNAPSHOT/epos. sun uses the same archive, win uses a -win.zip holding
        // epos.exe, and mac uses a plain .zip holding the app bundle stub.
        starter.coreInstaller(base, "Epos").
                addOS(DefaultInstaller.OS.linux, repo + "/" + version + "/" + name + "-" + version + "-unix.tar.gz", name + "-" + version + "/epos").
                addOS(DefaultInstaller.OS.sun, repo + "/" + version + "/" + name + "-" + version + "-unix.tar.gz", name + "-" + version + "/epos").
                addOS(DefaultInstaller.OS.win, repo + "/" + version + "/" + name + "-" + version + "-win.zip", name + "-" + version + "/epos.exe").
                addOS(DefaultInstaller.OS.mac, repo + "/" + version + "/" + name + "-" + version + ".zip", name + "-" + version + "/Epos.app/Contents/MacOS/JavaApplicationStub");

        starter.start();
    }

    /**
     * Returns the same object as getEpos, so this call can also trigger the embedded shell launch.
     */
    public static Application getInstance() {
        return getEpos();
    }

    @Override
    protected void initialize(String[] args) {
        super.initialize(args);
        // Injects @Resource fields such as homepage from the Epos resource map.
        getContext().getResourceMap(Epos.class).injectFields(this);
        if (!GraphicsEnvironment.isHeadless()) {

        }
    }

    protected void startup() {
        messageService.info(this, "Initialize Workspace");
        workspaceManager = InstanceFactory.getInstance().get(WorkspaceManager.class);
        Workspace workspace = InstanceFactory.getInstance().get(Workspace.class);

        // 0 means no proxy choice has been stored yet; only the value 2 applies the stored proxy
        // settings.
        int useProxy = Preferences.get("epos.proxy.use", 0);


        // The proxy wizard appears only with a display and outside shell mode. The preference is
        // read again afterwards, so the choice made in the wizard takes effect at once.
        if (useProxy == 0 && !GraphicsEnvironment.isHeadless() && !starter.shellmode) {
            WizardDialog d = new WizardDialog(new EposWizardComponenetFactory());
            d.add(new ProxySelectionPanel());
            d.show("Proxy Settings");
            useProxy = Preferences.get("epos.proxy.use", 0);
        }
        if (useProxy == 2) {
            NetworkUtils.applyProxySettings();
        }

        // Queues the algorithm logs for deletion; shutdown also deletes this directory directly.
        deleteFileOnShutdown(Algorithm.LOG_DIRECTORY);

        // Only when a core installer was configured on the starter is its shared CoreInstaller
        // registered with the installer handler.
        if (starter.coreInstallerBuilder != null)
            InstanceFactory.getInstance().get(InstallerHandler.class).registerInstaller(starter.coreInstallerBuilder.get());

        if (!starter.shellmode) {
            // Builds the UI on the Swing event thread. A failure shows a fatal dialog and exits,
            // and the screener is closed in every case.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    messageService.info(this, "Load UI");
                    try {
                        getViewManager().showUI();
                    } catch (Exception e) {
                        log.error("Startup error ! " + e.getMessage(), e);
                        DialogUtils.showFatalError(null, e);
                        exit();
                    } finally {
                        starter.disposeScreener();
                    }
                }
            });

        } else {
            // In shell mode a script runs first, then an exported algorithm. Errors from either
            // are logged or printed and do not stop startup.
            if (starter.groovyScript != null) {
                log.info("Executing script " + starter.groovyScript);
                try {
                    final String error = ScriptStarter.execute(starter.groovyScript, starter.groovyScriptArgs);
                    if (error != null)
                        log.error("Error while executing script " + error);
                } catch (Exception e) {
                    log.error("Error while executing script " + e.getMessage(), e);
                }
            }
            if (starter.algorithm != null) {
                JobHandler handler = InstanceFactory.getInstance().get(JobHandler.class);
                try {
                    handler.executeExternalAlgorithm(starter.algorithm);
                } catch (Exception e) {
                    System.err.println("Error while executing algorithm !");
                    System.err.println(e.getMessage());

                }

            }
        }

        // The hook runs the same cleanup when the JVM ends; the isShutdown flag stops the cleanup
        // from running again after a completed call.
        Runtime.getRuntime().addShutdownHook(new Thread() {


            @Override
            public void run() {
                shutdown();
            }
        });

    }

    public static String getApplicationName() {
        // Falls back to "Epos" while the starter is not set.
        return starter != null ? starter.name : "Epos";
    }


    public File getLocalStorageDir() {
        return core.getLocalStorage().getDirectory();
    }


    public void deleteFileOnShutdown(File file) {
        if (file != null)
            shutdownDelete.add(file);
    }

    @Override
    public void shutdown() {

        if (isShutdown)
            return;
        synchronized (this) {

            // Cleanup runs in this order: queued files, the workspace lock file, preferences, the
            // workspace manager, the view manager, the algorithm logs, and last the framework's
            // own shutdown.
            if (shutdownDelete != null && shutdownDelete.size() > 0)
                for (File file : shutdownDelete) {
                    if (!file.exists()) continue;
                    if (file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            File wsdir = getWorkspaceDirectory();
            if (wsdir != null) {
                File lockFile = new File(wsdir, LOCK_FILE);
                lockFile.delete();
            }
            try {
                Preferences.save();
            } catch (IOException e) {
                log.error("Error while storing Preferences!", e);
            }

            // The view manager is shut down only inside this branch, so it is skipped when no
            // workspace manager exists.
            if (workspaceManager != null) {
                try {
                    workspaceManager.shutdown();
                } catch (StorageServiceException e) {
                    log.error("Error while shutting down workspace : " + e.getMessage(), e);
                }
                if (viewManager != null) {
                    viewManager.shutdown();
                }
            }
            // Errors while deleting the algorithm logs are logged and do not stop the rest of the
            // shutdown.
            try {

                File algo_log_dir = Algorithm.LOG_DIRECTORY;
                log.info("Removing algorithm logs from " + algo_log_dir.getAbsolutePath());
                FileUtils.deleteDirectory(algo_log_dir);
            } catch (Exception e) {
                log.error("unable to delete algorithm logs in " + Algorithm.LOG_DIRECTORY);
            }

            super.shutdown();
            isShutdown = true;
        }

    }


    /**
     * Accepts only a directory or a path that does not exist yet; an existing regular file is
     * ignored. The new location is stored in the preferences and takes effect only after a
     * restart, which the user can choose to do now by exiting.
     */
    public void openWorkspace(File file) {
        if (file == null) {
            return;
        }

        if (file.isDirectory() || !file.exists()) {
            ArrayList<File> wsList = updateRecentWorkspaceList(file);
            //updating top-level prefs
            Preferences.put(PREF_WORKSPACELOCATION, file.getAbsolutePath());
            // keeping recentworkspaces updated
            Preferences.put("epos.recent.workspaces", wsList);

            int ret = DialogUtils
                            .showQuestion(
                                            null,
                                            "Open workspace",
                                            "You have to restart Epos to use a new Workspace location.Do you want to quit Epos now ?",
                                            null);
            if (ret == DialogUtils.OK_OPTION) {
                exit();
            } else {
                return;
            }
        }


    }

    /**
     * Moves file to the front, drops its earlier entry, and removes entries from the end while ten
     * or more remain, so at most nine are kept. For example, nine stored entries plus a new file
     * make ten, and the oldest is dropped to get back to nine.
     */
    static ArrayList<File> updateRecentWorkspaceList(File file) {
        ArrayList<File> wsList = Preferences.get("epos.recent.workspaces", null);
        if (wsList == null) {
            wsList = new ArrayList<File>();
        }
        if (wsList.contains(file))
            wsList.remove(file);
        wsList.add(0, file);
        while (wsList.size() >= 10)
            wsList.remove(wsList.size() - 1);
        return wsList;
    }

    /**
     * When Guice has not injected the instance, launches an embedded shell through main with a
     * temporary workspace and an in-memory store, then returns the field.
     */
    public static Epos getEpos() {
        if (instance == null) {
            log.error("Epos instance is not initialized properly! Starting epos with minimal configuration and temporary workspace");
            launchShellEmbedded(null, true);
        }
        return instance;
    }


    public static File getWorkspaceDirectory() {
        WorkspaceManager manager = getEpos().getWorkspaceManager();
        if (manager == null)
            return null;
        return manager.getWorkspaceDir();
    }

    /**
     * Creates the workspace's data subdirectory when needed; a failed mkdirs is only logged and
     * the path is still returned.
     */
    public static File getWorkspaceDataDirectory() {
        getWorkspaceDirectory();
        File d = new File(getWorkspaceDirectory(), "data");
        if (!d.exists())
            if (!d.mkdirs())
                log.warn("unable to create worksapce data directory " + d);
        return d;
    }

    public static File getApplicationDirectory() {
        return getEpos().getCore().getLocalStorage().getDirectory();
    }

    /**
     * Logs go into a logs subdirectory of the application's local storage, which is created when
     * needed.
     */
    public static File getLogDirectory() {
        File logDir = new File(getApplicationDirectory(), "logs");
        if (!logDir.exists()) {
            if (!logDir.mkdirs()) {
                log.error("Unable to create log directory");
            }
        }
        return logDir;


    }

    public static String getVersion() {
        return version;
    }

    public String getWebURL() {
        return homepage;
    }

    @SuppressWarnings("deprecation")
    private static String platform() {
        String platform = "default";
        try {
            String osName = System.getProperty("os.name");
            if (osName != null) {
                if (osName.toLowerCase().startsWith("mac os x")) {
                    platform = "osx";
                }
            }
        } catch (SecurityException ignore) {
        }
        return platform;
    }

    public static ApplicationContext getAppContext() {
        return Epos.getEpos().getContext();
    }

    public WorkspaceManager getWorkspaceManager() {
        return workspaceManager;
    }


    public static MessageService getMessageService() {
        return messageService;
    }

    public ViewManager getViewManager() {
        // Created on first use through the InstanceFactory; shutdown reaches it only if it was
        // created by then.
        if (viewManager == null)
            viewManager = InstanceFactory.getInstance().get(ViewManager.class);
        return viewManager;
    }


    public String getMainApplicationID() {
        return starter.mainApplication;
    }


    public static void launchShell(String workspace) {
        // Builds "-s --tmp" or "-s -w <workspace>" and reruns main. The string is split on spaces,
        // so a workspace path that contains spaces becomes several arguments.
        String s = "-s " + ((workspace == null) ? "--tmp" : ("-w " + workspace));
        main(s.split(" "));
    }

    public static void launchShellEmbedded(String workspace, boolean mem) {
        // Works like launchShell but adds "--db MEM" or "--db FILE" to choose how the workspace is
        // stored.
        String s = "-s " + ((workspace == null) ? "--tmp" : ("-w " + workspace)) + " --db " + (mem ? "MEM" : "FILE");
        main(s.split(" "));
    }

    public static boolean isShellMode() {
        // Returns false until the starter is set.
        if (starter == null)
            return false;
        return starter.shellmode;
    }

    public ApplicationDescription getMainApplicationDescriptor() {
        return starter.mainApplicationDescriptor;

    }


    /**
     * Command-line options read through jewel-cli; each isX method pairs with the matching getX
     * and reports whether that option was given.
     */
    public interface CLOptions {


        @Option(longName = "algo", description = "Specify a folder that contains an exported algorithm to run")
        public String getAlgo();

        public boolean isAlgo();

        @Option(longName = "app", description = "Specify a main application")
        public String getApp();

        public boolean isApp();

        @Option(longName = "plugins", description = "Specify pugin directories, seperated with \":\"")
        public String getPlugins();

        public boolean isPlugins();


        @Option(longName = "log", description = "Specify log level [DEBUG|INFO|ERROR|FATAL]")
        public String getLogLevel();

        public boolean isLogLevel();

        @Option(longName = "db", description = "Specify workspace manager [DB|FILE|MEM]")
        public String getDb();

        public boolean isDb();

        @Option(longName = "dblog", description = "Specify DB log level [OFF|ALL|SEVERE|WARNING|INFO|FINE|FINER|FINEST|OFF]")
        public String getDBLogLevel();

        public boolean isDBLogLevel();

        @Option(shortName = "s", longName = "shell", description = "Use Shell mode and do not boot the UI")
        public boolean isShellMode();

        @Option(shortName = "w", longName = "workspace", description = "Specify workspace directory")
        public String getWorkspaceDir();

        public boolean isWorkspaceDir();

        @Option(longName = "tmp", description = "Use temp folder as workspace location (i.e. when in embedded mode)")
        public boolean isWorkspaceTemp();

        @Option(shortName = "m", longName = "storage", description = "Specify a storage manager class (has to implement WorkspaceManager)", defaultValue = "JPAWorkspaceManager")
        public String getStorage();

        public boolean isStorage();


        @Option(longName = "script", description = "Specify a Script ")
        public String getScript();

        public boolean isScript();

        @Option(longName = "scriptargs", description = "Specify script arguments - splitted by space internally ")
        public String getScriptArgs();

        public boolean isScriptArgs();


        @Option(longName = "help", description = "Show help")
        public boolean isHelp();
    }


}
