// Stand-in for the scheduler library's remote commands over SSH: mkdir, file copies and command
// execution. It carries them out on this machine (shell commands via /bin/sh, copies via the
// file system) and never contacts another host.
package de.unijena.bioinf.scheduler.remote;

import de.unijena.bioinf.scheduler.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SSHCommands {

    private final SSHConnection connection;

    public SSHCommands(SSHConnection connection) {
        this.connection = connection;
    }

    public void mkDir(String path) throws ConnectionException {
        connection.check();
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new ConnectionException("Unable to create directory " + path);
    }

    public void copyTo(File local, String remote) throws ConnectionException {
        connection.check();
        copy(local, new File(remote));
    }

    public void copyFrom(String remote, File local) throws ConnectionException {
        connection.check();
        copy(new File(remote), local);
    }

    private static void copy(File from, File to) throws ConnectionException {
        try {
            if (from.isDirectory()) {
                to.mkdirs();
                for (File f : from.listFiles())
                    copy(f, new File(to, f.getName()));
            } else {
                if (to.getParentFile() != null) to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException e) {
            throw new ConnectionException("Unable to copy " + from + " to " + to + " : " + e.getMessage(), e);
        }
    }

    public CommandBuilder create() {
        return new CommandBuilder();
    }

    public void disconnect() {
        connection.disconnect();
    }

    public class CommandBuilder {
        private final List<String> command = new ArrayList<String>();

        public CommandBuilder executable(String executable) {
            command.add(0, executable);
            return this;
        }

        public CommandBuilder addParameter(String parameter) {
            command.add(parameter);
            return this;
        }

        public Command get() {
            return new Command(command);
        }
    }

    public class Command {
        private final List<String> command;

        Command(List<String> command) {
            this.command = new ArrayList<String>(command);
        }

        /** Runs the command and returns its standard output; a non-zero exit status throws. */
        public String execute() throws ConnectionException {
            connection.check();
            try {
                Process p = new ProcessBuilder(command).redirectErrorStream(false).start();
                p.getOutputStream().close();
                String out = read(p.getInputStream());
                String err = read(p.getErrorStream());
                int exit = p.waitFor();
                if (exit != 0)
                    throw new ConnectionException(command.get(0) + " failed (" + exit + "): " + err.trim());
                return out;
            } catch (IOException e) {
                throw new ConnectionException("Unable to run " + command.get(0) + " : " + e.getMessage(), e);
            } catch (InterruptedException e) {
                throw new ConnectionException("Interrupted: " + command.get(0), e);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        in.transferTo(b);
        return b.toString();
    }
}
