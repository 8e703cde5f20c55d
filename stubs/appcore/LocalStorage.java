// Stand-in for the application core's local storage (appcore.LocalStorage): the per-user
// directory of an application, ".<name>" in the user's home, or in the directory the system
// property "appcore.home" names.
package appcore;

import java.io.File;

public class LocalStorage {

    public static final String HOME_PROPERTY = "appcore.home";

    private final File directory;

    public LocalStorage(String name) {
        directory = new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.home")), "." + name.toLowerCase());
    }

    /**
     * @return the directory, created if it is missing
     */
    public File getDirectory() {
        if (!directory.isDirectory())
            directory.mkdirs();
        return directory;
    }
}
