// Stand-in for the application core's message kinds (appcore.message.events.MessageType).
package appcore.message.events;

public enum MessageType {
    INFO, WARN, ERROR
}
