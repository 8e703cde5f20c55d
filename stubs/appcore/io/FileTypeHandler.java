// Stand-in for appcore's appcore.io.FileTypeHandler (outside library, not served by any registry).
package appcore.io;

import com.google.inject.Singleton;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.java.plugin.PluginController;
import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;

/**
 * The file types registered at the CorePlugin "FileType" extension point (parameters name and
 * extensions), read on first use. A file's type is found by its name extension.
 */
@Singleton
public class FileTypeHandler {

    private List<FileType> types;

    public FileTypeHandler() {
    }

    private synchronized List<FileType> getTypes() {
        if (types == null) {
            List<FileType> list = new ArrayList<FileType>();
            for (Extension e : extensions("FileType")) {
                list.add(new FileType(e.getId(), e.get("name"), split(e.get("extensions"))));
            }
            types = list;
        }
        return types;
    }

    /**
     * The type with the given id, or null.
     */
    public FileType getFileType(String id) {
        for (FileType type : getTypes()) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The first type listing the file's name extension (case ignored), or null.
     */
    public FileType getFileType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String ext = name.substring(dot + 1).toLowerCase();
        for (FileType type : getTypes()) {
            for (String e : type.getExtensions()) {
                if (e.toLowerCase().equals(ext)) {
                    return type;
                }
            }
        }
        return null;
    }

    static Collection<Extension> extensions(String point) {
        PluginController pc = InstanceFactory.getInstance().get(PluginController.class);
        try {
            return pc.getPlugin("CorePlugin").getExtensionPoint(point).getAvailableExtensions();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read extension point CorePlugin@" + point, e);
        }
    }

    static List<String> split(String value) {
        List<String> list = new ArrayList<String>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (s.trim().length() > 0) {
                    list.add(s.trim());
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    static Type loadType(String name) {
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name.trim(), false, AllPluginsClassLoader.getInstance());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Unknown type " + name, e);
        }
    }
}
