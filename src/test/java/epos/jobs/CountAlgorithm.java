package epos.jobs;

import epos.algo.Algorithm;
import epos.algo.Input;
import epos.algo.Output;
import epos.workspace.BaseEntity;

import java.util.List;

/** Test algorithm that runs inside Epos: counts its inputs; with no inputs it fails. */
public class CountAlgorithm extends Algorithm {

    /**
     * min 0 lets the algorithm be submitted without inputs, so call runs and throws, which gives
     * the failing-job test its error.
     */
    @Input(name = "Entities", min = 0)
    List<BaseEntity> entities;

    @Output
    BaseEntity count;

    public Object call() {
        // Logged before any failure, so the log has it even when the job fails.
        getLog().info("counting");
        if (entities == null || entities.isEmpty()) throw new IllegalStateException("nothing to count");
        count = new BaseEntity();
        count.setName(entities.size() + " entities");
        return count;
    }
}
