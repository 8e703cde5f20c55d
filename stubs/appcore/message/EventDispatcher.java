// Stand-in for the application core's event dispatcher (appcore.message.EventDispatcher):
// listeners per event class plus global listeners; every event also goes on to the parent
// dispatcher. Listeners run on the Swing event thread.
package appcore.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import appcore.message.events.ApplicationEvent;
import appcore.message.events.GlobalEventListener;

public class EventDispatcher {

    private static final EventDispatcher SYSTEM = new EventDispatcher(null);

    private final EventDispatcher parent;

    private final Map<Class<?>, List<Object>> listeners = new ConcurrentHashMap<Class<?>, List<Object>>();

    private final List<GlobalEventListener> globalListeners = new CopyOnWriteArrayList<GlobalEventListener>();

    public EventDispatcher(EventDispatcher parent) {
        this.parent = parent;
    }

    public static EventDispatcher getSystemDispatcher() {
        return SYSTEM;
    }

    /**
     * The listener gets every event that is an instance of the event class.
     */
    public <L> void addListener(Class<? extends ApplicationEvent<L>> eventClass, L listener) {
        List<Object> l = listeners.get(eventClass);
        if (l == null) {
            listeners.putIfAbsent(eventClass, new CopyOnWriteArrayList<Object>());
            l = listeners.get(eventClass);
        }
        l.add(listener);
    }

    public void addGlobalListener(GlobalEventListener listener) {
        globalListeners.add(listener);
    }

    public void removeaApplicationEventListener(GlobalEventListener listener) {
        globalListeners.remove(listener);
    }

    /**
     * Delivers the event on the event thread: at once when called there, else later.
     */
    public void fireEvent(final ApplicationEvent<?> event) {
        if (SwingUtilities.isEventDispatchThread()) {
            deliver(event);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void deliver(ApplicationEvent event) {
        for (Map.Entry<Class<?>, List<Object>> e : listeners.entrySet()) {
            if (!e.getKey().isInstance(event))
                continue;
            for (Object listener : e.getValue()) {
                try {
                    event.notify(listener);
                } catch (RuntimeException ex) {
                    Logger.getLogger(EventDispatcher.class).error("Event listener failed on " + event, ex);
                }
            }
        }
        for (GlobalEventListener listener : globalListeners) {
            try {
                listener.eventReceived(event);
            } catch (RuntimeException ex) {
                Logger.getLogger(EventDispatcher.class).error("Event listener failed on " + event, ex);
            }
        }
        if (parent != null)
            parent.deliver(event);
    }
}
