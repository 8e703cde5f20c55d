// Stand-in for the scheduler library's SSH client settings (host, user, password, port). The
// stand-in never contacts the host: every command runs on this machine.
package de.unijena.bioinf.scheduler.remote;

import java.io.Serializable;

public class Client implements Serializable {

    private final String host;
    private final String user;
    private final String password;
    private final int port;

    public Client(String host, String user, String password, int port) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public int getPort() {
        return port;
    }
}
