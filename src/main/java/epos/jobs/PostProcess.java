package epos.jobs;

import epos.workspace.WorkspaceManager;

/*
 * An interface for algorithms that have to perform some tasks after their completion
 */
public interface PostProcess {
    /**
     * Called from storeResults after the outputs are persisted. Exceptions are only logged.
     */
    public void postProcess(WorkspaceManager m) throws Exception;
}
