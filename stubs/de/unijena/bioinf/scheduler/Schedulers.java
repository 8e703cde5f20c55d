// Stand-in for the scheduler library's factory of schedulers.
package de.unijena.bioinf.scheduler;

import de.unijena.bioinf.scheduler.remote.Client;
import de.unijena.bioinf.scheduler.remote.SSHCommands;
import de.unijena.bioinf.scheduler.remote.SSHConnection;
import de.unijena.bioinf.scheduler.sge.SGEScheduler;

public class Schedulers {

    /** An SGE scheduler reached over SSH; a null root is detected from SGE_ROOT on the host. */
    public static SGEScheduler createSGESSH(String host, String user, String password, int port, String sgeRoot) {
        return new SGEScheduler(new SSHCommands(new SSHConnection(new Client(host, user, password, port), true)), sgeRoot);
    }
}
