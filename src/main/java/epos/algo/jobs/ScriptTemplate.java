package epos.algo.jobs;

/**
 * A job script for a grid. The script is a template with the variables ${epos} (the Epos
 * executable), ${executable}, ${paramters}, ${scriptEnvironment} and the job's configuration
 * keys. An Epos script starts Epos with an exported algorithm; the others start the external
 * program directly, an MPI script through mpirun.
 */
public class ScriptTemplate {

    private String name;
    private String script;
    private boolean eposScript;
    private boolean mpiScript;

    public ScriptTemplate(String name, String script, boolean eposScript, boolean mpiScript) {
        this.name = name;
        this.script = script;
        this.eposScript = eposScript;
        this.mpiScript = mpiScript;
    }

    public ScriptTemplate(ScriptTemplate template) {
        this(template.name, template.script, template.eposScript, template.mpiScript);
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public boolean isEposScript() {
        return eposScript;
    }

    public boolean isMpiScript() {
        return mpiScript;
    }

    /** Templates with the same name and kind are the same template, whatever their edited text. */
    public boolean equals(Object o) {
        if (!(o instanceof ScriptTemplate)) return false;
        ScriptTemplate t = (ScriptTemplate) o;
        // The script text is left out, so an edited template still equals the template of the same
        // name and kind.
        return name.equals(t.name) && eposScript == t.eposScript && mpiScript == t.mpiScript;
    }

    public int hashCode() {
        // Name only, which stays consistent with equals because equal templates share a name.
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
