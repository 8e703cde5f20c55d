// Stand-in for the application core's listener for every event of a dispatcher
// (appcore.message.events.GlobalEventListener).
package appcore.message.events;

public interface GlobalEventListener {

    void eventReceived(ApplicationEvent e);
}
