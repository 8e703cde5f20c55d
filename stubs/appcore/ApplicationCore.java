// Stand-in for the application core (appcore.ApplicationCore): the plugin controller, the local
// storage and the io handlers of a running application, all served by its one injector.
package appcore;

import org.java.plugin.PluginController;

import com.google.inject.Injector;

import appcore.io.FileTypeHandler;
import appcore.io.ReaderHandler;
import appcore.io.WriterHandler;

public class ApplicationCore {

    private final LocalStorage localStorage;
    private final PluginController pluginController;
    Injector injector;

    ApplicationCore(LocalStorage localStorage, PluginController pluginController) {
        this.localStorage = localStorage;
        this.pluginController = pluginController;
    }

    public static ApplicationCoreBuilder builder(String name, String vendor) {
        return new ApplicationCoreBuilder(name, vendor);
    }

    public PluginController getPluginController() {
        return pluginController;
    }

    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    public ReaderHandler getReaderHandler() {
        return injector.getInstance(ReaderHandler.class);
    }

    public WriterHandler getWriterHandler() {
        return injector.getInstance(WriterHandler.class);
    }

    public FileTypeHandler getFileTypeHandler() {
        return injector.getInstance(FileTypeHandler.class);
    }
}
