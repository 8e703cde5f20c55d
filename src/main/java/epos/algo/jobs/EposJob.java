package epos.algo.jobs;

import de.unijena.bioinf.scheduler.Job;

import epos.algo.Algorithm;

import java.util.Map;

/**
 * An algorithm to submit, with its job name and, for a grid, the executable, the script template
 * and the template values; optionally a prepared grid job.
 */
public class EposJob {

    private final Algorithm algorithm;
    private final String name;
    private String executable;
    private String template;
    private Map<String, String> configuration;
    private Job job;

    /**
     * A job without executable, template or configuration; those getters return null.
     */
    public EposJob(Algorithm algorithm, String name) {
        this.algorithm = algorithm;
        this.name = name;
    }

    /**
     * The configuration map is kept as given, not copied.
     */
    public EposJob(Algorithm algorithm, String name, String executable, String template, Map<String, String> configuration) {
        this(algorithm, name);
        this.executable = executable;
        this.template = template;
        this.configuration = configuration;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getName() {
        return name;
    }

    public String getExecutable() {
        return executable;
    }

    public String getTemplate() {
        return template;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    public Job getJob() {
        return job;
    }
}
