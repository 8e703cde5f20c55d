// Stand-in for the application core's message event (appcore.message.events.MessageEvent):
// a message of some kinds from some source.
package appcore.message.events;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;

public class MessageEvent implements ApplicationEvent<MessageEvent.Listener> {

    private final Object source;
    private final Object message;
    private final Collection<MessageType> types;

    public MessageEvent(Object source, MessageType type, Object message) {
        this.source = source;
        this.message = message;
        this.types = Collections.unmodifiableSet(EnumSet.of(type));
    }

    public Object getSource() {
        return source;
    }

    public Object getMessage() {
        return message;
    }

    public Collection<MessageType> getMessageTypes() {
        return types;
    }

    public void notify(Listener listener) {
        listener.messageReceived(this);
    }

    @Override
    public String toString() {
        return types + " " + message;
    }

    public interface Listener {
        void messageReceived(MessageEvent message);
    }
}
