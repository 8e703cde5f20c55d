// Stand-in for the application core's worker handler (appcore.worker.WorkerHandler): watches the
// tasks of the application's task services and reports their state changes as WorkerStateEvents
// on the system dispatcher.
package appcore.worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import org.jdesktop.application.Application;
import org.jdesktop.application.Task;
import org.jdesktop.application.TaskService;

import appcore.message.EventDispatcher;

public class WorkerHandler {

    private static WorkerHandler instance;

    private final PropertyChangeListener stateListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            if ("state".equals(evt.getPropertyName())) {
                // the tasks' SwingWorker states: PENDING, STARTED, DONE
                String s = String.valueOf(evt.getNewValue());
                WorkerStates state = s.equals("STARTED") ? WorkerStates.RUNNING
                        : s.equals("DONE") ? WorkerStates.DONE : WorkerStates.PENDING;
                EventDispatcher.getSystemDispatcher().fireEvent(new WorkerStateEvent(evt.getSource(), state));
            }
        }
    };

    private final PropertyChangeListener tasksListener = new PropertyChangeListener() {
        @SuppressWarnings("unchecked")
        public void propertyChange(PropertyChangeEvent evt) {
            if (!"tasks".equals(evt.getPropertyName()))
                return;
            List<Task> oldTasks = (List<Task>) evt.getOldValue();
            for (Task task : (List<Task>) evt.getNewValue())
                if (oldTasks == null || !oldTasks.contains(task))
                    task.addPropertyChangeListener(stateListener);
        }
    };

    private WorkerHandler() {
        for (TaskService service : Application.getInstance().getContext().getTaskServices())
            service.addPropertyChangeListener(tasksListener);
    }

    public static synchronized WorkerHandler getInstance() {
        if (instance == null)
            instance = new WorkerHandler();
        return instance;
    }
}
