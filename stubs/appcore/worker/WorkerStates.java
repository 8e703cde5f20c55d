// Stand-in for the application core's background worker states (appcore.worker.WorkerStates).
package appcore.worker;

public enum WorkerStates {
    PENDING, RUNNING, DONE
}
