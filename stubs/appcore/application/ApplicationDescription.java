// Stand-in for the application core's application description (appcore.application.ApplicationDescription):
// what an Application extension (or a Builder) says about an application, and how to create it.
package appcore.application;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.java.plugin.JpfException;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.registry.Extension;

public class ApplicationDescription {

    private String name;
    private String description;
    private Icon icon;
    private List<String> types = Collections.emptyList();
    private Type dataType;
    private boolean singleton;
    private boolean closable;
    private Class<? extends Application> applicationClass;
    private Extension extension;

    private ApplicationDescription() {
    }

    /**
     * Reads the parameters class, name, description, icon, types (comma list), dataType,
     * singleton and closable of an Application extension.
     *
     * @throws ClassNotFoundException if the application or data type class is missing
     */
    public static ApplicationDescription fromExtension(Extension extension) throws ClassNotFoundException {
        ClassLoader loader = extension.getClassLoader();
        ApplicationDescription d = new ApplicationDescription();
        d.extension = extension;
        d.applicationClass = Class.forName(extension.get("class"), false, loader).asSubclass(Application.class);
        d.name = extension.get("name") != null ? extension.get("name") : extension.getId();
        d.description = extension.get("description");
        d.icon = (Icon) extension.get("icon", Icon.class);
        d.types = split(extension.get("types"));
        if (extension.get("dataType") != null)
            d.dataType = Class.forName(extension.get("dataType").trim(), false, loader);
        d.singleton = Boolean.parseBoolean(extension.get("singleton"));
        d.closable = Boolean.parseBoolean(extension.get("closable"));
        return d;
    }

    private static List<String> split(String list) {
        List<String> result = new ArrayList<String>();
        if (list != null)
            for (String s : list.split(","))
                if (s.trim().length() > 0)
                    result.add(s.trim());
        return Collections.unmodifiableList(result);
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    public List<String> getTypes() {
        return types;
    }

    public Type getDataType() {
        return dataType;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public boolean isClosable() {
        return closable;
    }

    public Class<? extends Application> getApplicationClass() {
        return applicationClass;
    }

    /**
     * @return the extension this description was read from, or null for built descriptions
     */
    public Extension getExtension() {
        return extension;
    }

    /**
     * Creates the application through the injector (with the extension's parameters as named
     * strings) and runs its initialisation.
     */
    public Application createInstance() {
        Application application;
        if (extension != null) {
            try {
                application = (Application) extension.createInstance();
            } catch (JpfException e) {
                throw new IllegalStateException("Unable to create application " + name + " : " + e.getMessage(), e);
            }
        } else {
            application = InstanceFactory.getInstance().get(applicationClass);
        }
        if (application instanceof AbstractApplication)
            ((AbstractApplication) application).initOnce();
        return application;
    }

    @Override
    public String toString() {
        return name + " [" + applicationClass.getName() + "]";
    }

    public static class Builder {

        private final ApplicationDescription d = new ApplicationDescription();

        public Builder(String name, Class<? extends Application> applicationClass) {
            d.name = name;
            d.applicationClass = applicationClass;
        }

        public Builder dataType(Type dataType) {
            d.dataType = dataType;
            return this;
        }

        public Builder description(String description) {
            d.description = description;
            return this;
        }

        public Builder icon(Icon icon) {
            d.icon = icon;
            return this;
        }

        public Builder types(List<String> types) {
            d.types = types == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(types));
            return this;
        }

        public Builder closable(boolean closable) {
            d.closable = closable;
            return this;
        }

        public Builder singleton(boolean singleton) {
            d.singleton = singleton;
            return this;
        }

        public ApplicationDescription build() {
            return d;
        }
    }
}
