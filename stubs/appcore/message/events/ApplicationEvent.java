// Stand-in for the application core's event (appcore.message.events.ApplicationEvent):
// an event that knows how to notify listeners of type L.
package appcore.message.events;

public interface ApplicationEvent<L> {

    void notify(L listener);
}
