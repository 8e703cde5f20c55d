// Stand-in for the application core's base application (appcore.application.AbstractApplication).
// ApplicationDescription.createInstance runs initResources() and init() once after creation.
package appcore.application;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class AbstractApplication implements Application {

    protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    private boolean initialized;

    /** Loads resources; runs before init(). */
    public void initResources() {
    }

    /** Sets the application up; runs once before the body is asked for. */
    public void init() {
    }

    final void initOnce() {
        if (initialized)
            return;
        initialized = true;
        initResources();
        init();
    }

    public ApplicationComponent getMenu(ApplicationComponent.Position position) {
        return null;
    }

    public void setData(Object data) {
    }

    public boolean dispose() {
        return true;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
}
