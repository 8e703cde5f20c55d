// Stand-in for the job class of the de.unijena.bioinf scheduler library (not served by any registry):
// one batch job with id, name, queue, slots, state, its files and the results to fetch.
package de.unijena.bioinf.scheduler;

import java.io.File;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum State {Queued, Waiting, Running, Error, Done}

    private String id;
    private String name;
    private String queue;
    private int slots = 1;
    private State state = State.Queued;
    private Map<String, String> results = new HashMap<String, String>();
    private String baseDir;
    private String workingDirectory;
    private String bashScript;
    private Map<File, String> files = new HashMap<File, String>();

    public Job() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getSlots() {
        return slots;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public EnumSet<State> getState() {
        return EnumSet.of(state);
    }

    public void setState(State state) {
        this.state = state;
    }

    /** Remote path (relative to the working directory) to local name, copied by fetchResults. */
    public Map<String, String> getResults() {
        return results;
    }

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getBashScript() {
        return bashScript;
    }

    public void setBashScript(String bashScript) {
        this.bashScript = bashScript;
    }

    /** Local file to the name it gets in the working directory. */
    public Map<File, String> getFiles() {
        return files;
    }

    public void setFiles(Map<File, String> files) {
        this.files = files;
    }

    public String toString() {
        return name != null ? name : String.valueOf(id);
    }
}
