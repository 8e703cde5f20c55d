// Stand-in for the application core's worker state event (appcore.worker.WorkerStateEvent):
// fired on the system dispatcher when a background task changes state.
package appcore.worker;

import appcore.message.events.ApplicationEvent;

public class WorkerStateEvent implements ApplicationEvent<WorkerStateEvent.Listener> {

    private final Object source;
    private final WorkerStates state;

    public WorkerStateEvent(Object source, WorkerStates state) {
        this.source = source;
        this.state = state;
    }

    public WorkerStates getState() {
        return state;
    }

    public void notify(Listener listener) {
        listener.stateChanged(source, this);
    }

    public interface Listener {
        void stateChanged(Object source, WorkerStateEvent event);
    }
}
