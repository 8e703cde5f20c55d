/*
 * Event that carries the Application that raised it and an optional new title, and calls a
 * Listener back through notify.
 */
package epos.ui.applications;

import appcore.application.Application;

import java.util.EventObject;

public class ApplicationEvent extends EventObject implements appcore.message.events.ApplicationEvent<ApplicationEvent.Listener>{

    /**
     * Transient, so serializing the event leaves the application out, and a deserialized event
     * returns null from getApplication.
     */
    private transient Application application;
    /**
     * Stays null unless setNewTitle is called.
     */
    private String newTitle;
    private static final long serialVersionUID = 7938596199670814663L;

    public ApplicationEvent(Application source) {
        super(source);
        this.application = source;
    }

    public String getNewTitle() {
        return newTitle;
    }

    public void setNewTitle(String newTitle) {
        this.newTitle = newTitle;
    }

    public Application getApplication() {
        return application;
    }

    @SuppressWarnings("unchecked")
    public void notify(Listener listener) {
        listener.applicationEvent(this);
    }

    public interface Listener {
        void applicationEvent(ApplicationEvent event);
    }
}
