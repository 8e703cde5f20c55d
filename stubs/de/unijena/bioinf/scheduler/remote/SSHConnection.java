// Stand-in for the scheduler library's SSH connection. It opens no network connection: the
// commands given through SSHCommands run on this machine, as long as the connection is open.
package de.unijena.bioinf.scheduler.remote;

import de.unijena.bioinf.scheduler.ConnectionException;

public class SSHConnection {

    private final Client client;
    private boolean connected;

    public SSHConnection(Client client, boolean connect) {
        this.client = client;
        this.connected = connect;
    }

    public Client getClient() {
        return client;
    }

    void check() throws ConnectionException {
        if (!connected) connected = true;
        if (client.getHost() == null || client.getHost().trim().length() == 0)
            throw new ConnectionException("No host given");
    }

    public void disconnect() {
        connected = false;
    }
}
