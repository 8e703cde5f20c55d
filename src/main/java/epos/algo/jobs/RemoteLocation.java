/*
 * Describes an SGE grid reached over SSH and builds the poller that tracks its jobs. The
 * no-argument constructor seeds three script templates. The copy constructor and applyChanges copy
 * deeply the executables maps and the templates, so editing a copy, for example in a settings
 * dialog, leaves the original untouched until changes are applied back. createPoller joins the
 * host, account, port, SGE root and interval into one SSH scheduler, and the inherited listener
 * replaces the job list on each poll.
 */
package epos.algo.jobs;

import de.unijena.bioinf.scheduler.Schedulers;
import de.unijena.bioinf.scheduler.SchedulerPoller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A grid reached over SSH (an SGE cluster): host, account, the folder jobs run in, how often it
 * is polled, and the job script templates.
 */
public class RemoteLocation extends Location {

    private String hostName;
    private String userName;
    private String password;
    private int port = 22;
    private int updateInterval = 60;
    private List<ScriptTemplate> templates = new ArrayList<ScriptTemplate>();

    public RemoteLocation() {
        // Name and grid start null; the grid is then set to SGE.
        super(null);
        setGrid("SGE");
        // The Epos template starts Epos on the job folder; the other two run the executable
        // directly, the last through mpirun on the slots the grid grants.
        templates.add(new ScriptTemplate("Epos", "#!/bin/bash\n#$ -cwd\n${epos} --algo $PWD > stdout.log 2> stderr.log\n", true, false));
        templates.add(new ScriptTemplate("External program", "#!/bin/bash\n#$ -cwd\n${scriptEnvironment}${executable} ${paramters} > stdout.log 2> stderr.log\n", false, false));
        templates.add(new ScriptTemplate("External MPI program", "#!/bin/bash\n#$ -cwd\n#$ -pe mpi 4\n${scriptEnvironment}mpirun -np $NSLOTS ${executable} ${paramters} > stdout.log 2> stderr.log\n", false, true));
    }

    public RemoteLocation(RemoteLocation location) {
        // Grid, name and all other settings come from the source in applyChanges.
        super(null);
        applyChanges(location);
    }

    /** Takes over all settings of the given location. */
    public void applyChanges(RemoteLocation location) {
        setName(location.getName());
        setGrid(location.getGrid());
        setRemoteFolder(location.getRemoteFolder());
        hostName = location.hostName;
        userName = location.userName;
        password = location.password;
        port = location.port;
        updateInterval = location.updateInterval;
        getExecutables().clear();
        // Each inner map is copied, so changing a tool path on this location does not change the
        // source's map.
        for (Map.Entry<String, Map<String, String>> e : location.getExecutables().entrySet())
            getExecutables().put(e.getKey(), new HashMap<String, String>(e.getValue()));
        getConfiguration().clear();
        getConfiguration().putAll(location.getConfiguration());
        templates = new ArrayList<ScriptTemplate>();
        // Copies compare equal to their originals, since template equality ignores the script
        // text.
        for (ScriptTemplate template : location.templates) templates.add(new ScriptTemplate(template));
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** Seconds between two polls. */
    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    public List<ScriptTemplate> getTemplates() {
        return templates;
    }

    /** Where Epos is expected in the remote folder when no core executable is configured. */
    public String getEposLocation() {
        // Plain string joining, for example a remote folder /scratch/run gives
        // /scratch/run/epos/epos.
        return getRemoteFolder() + "/epos/epos";
    }

    /** An SGE scheduler over SSH with the configured SGE root. */
    public SchedulerPoller createPoller() {
        // A missing or blank sgeroot is passed on as null.
        String root = getConfiguration().get("sgeroot");
        SchedulerPoller poller = new SchedulerPoller(Schedulers.createSGESSH(hostName, userName, password, port,
                root != null && root.trim().length() > 0 ? root : null), getJobs(), updateInterval * 1000);
        return listen(poller);
    }
}
