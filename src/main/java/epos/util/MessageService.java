package epos.util;

import appcore.message.EventDispatcher;
import appcore.message.events.MessageEvent;
import appcore.message.events.MessageType;

import org.apache.log4j.Logger;

/**
 * Short status messages for the user.
 */
public interface MessageService {

    void info(Object source, Object message);

    /**
     * Writes the messages to the log of the source's class (shell mode).
     */
    public static class LogMessageService implements MessageService {

        public void info(Object source, Object message) {
            // A null source logs under the MessageService logger.
            Logger.getLogger(source == null ? MessageService.class : source.getClass()).info(message);
        }
    }

    /**
     * Fires the messages as MessageEvents on the system dispatcher, where the splash screen, the
     * status bar and the Messages application show them. It must not log, as the splash screen
     * feeds log events back into it.
     */
    public static class DispatcherMessageService implements MessageService {

        public void info(Object source, Object message) {
            // The event carries the source and message unchanged. Who shows it depends only on the
            // dispatcher's listeners.
            EventDispatcher.getSystemDispatcher().fireEvent(new MessageEvent(source, MessageType.INFO, message));
        }
    }
}
