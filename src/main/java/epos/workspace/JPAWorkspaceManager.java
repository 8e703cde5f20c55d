/*
 * Builds the JPA workspace for a directory. It reads the database choice, adds EclipseLink session
 * and logging settings to that database's JDBC properties, and opens the persistence unit epos. It
 * keeps the workspace and database it created, so that shutdown can close the factory and, for
 * embedded Derby, stop the database for that directory.
 */
package epos.workspace;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.java.plugin.extension.InstanceFactory;

/**
 * A workspace in a database through EclipseLink: embedded Derby in the directory "workspace" of
 * the workspace directory, or the database the workspace wizard stored in database.obj there.
 */
public class JPAWorkspaceManager extends AbstractWorkspaceManager {

    private final boolean singleManager;
    private JPADatabase database;
    /**
     * Kept apart from the base class's copy so that shutdown can close this workspace; null before
     * start and after shutdown.
     */
    private JPAWorkspace workspace;

    /**
     * The database log level given on the command line, if any.
     */
    @Inject(optional = true)
    @Named("jpa.log.level")
    private String logLevel;

    @Inject
    public JPAWorkspaceManager(@Named("jpa.single.manager") boolean singleManager) {
        this.singleManager = singleManager;
    }

    @Override
    protected AbstractWorkspace createWorkspace(File workspaceDir) throws StorageServiceException {
        database = readDatabase(new File(workspaceDir, "database.obj"));
        Map<String, Object> properties = new HashMap<String, Object>(database.getConnectionProperties(workspaceDir));
        // The session name is keyed by the absolute directory path, so workspaces in different
        // directories get separate EclipseLink sessions.
        properties.put("eclipselink.session-name", "epos:" + workspaceDir.getAbsolutePath());
        // Without the optional binding the field stays null, and EclipseLink's default logging
        // level applies.
        if (logLevel != null) {
            properties.put("eclipselink.logging.level", logLevel);
        }
        // Failures while opening the persistence unit, such as an unreachable database, arrive as
        // runtime exceptions and are rewrapped together with the directory.
        try {
            workspace = new JPAWorkspace(Persistence.createEntityManagerFactory("epos", properties), singleManager);
        } catch (RuntimeException e) {
            throw new StorageServiceException("Unable to open the database of " + workspaceDir + ": " + e.getMessage(), e);
        }
        return workspace;
    }

    private JPADatabase readDatabase(File file) throws StorageServiceException {
        // No stored choice means the default embedded Derby database.
        if (!file.exists()) {
            return new DerbyDatabase();
        }
        // Any failure here, whether I/O, an unknown class or an object that is not a JPADatabase,
        // becomes a storage error.
        try {
            InputStream in = new FileInputStream(file);
            try {
                // The database may come from a plugin.
                return (JPADatabase) new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        try {
                            return super.resolveClass(desc);
                        } catch (ClassNotFoundException e) {
                            // Classes the default loader cannot see are looked up through the
                            // plugin framework's loader.
                            return InstanceFactory.getInstance().loadClass(desc.getName());
                        }
                    }
                }.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new StorageServiceException("Unable to read the database configuration " + file, e);
        }
    }

    public JPADatabase getDatabaseConfiguration() {
        return database;
    }

    @Override
    public void shutdown() throws StorageServiceException {
        // Returns at once when called before start or a second time.
        if (workspace == null) {
            return;
        }
        workspace.close();
        workspace = null;
        if (database instanceof DerbyDatabase) {
            try {
                // Example: jdbc:derby:/home/ws/workspace;create=true becomes
                // jdbc:derby:/home/ws/workspace;shutdown=true, which stops only that database.
                String url = database.getConnectionProperties(getWorkspaceDir()).get("javax.persistence.jdbc.url");
                DriverManager.getConnection(url.replace(";create=true", "") + ";shutdown=true");
            } catch (SQLException e) {
                // Derby answers a completed shutdown with an exception.
                Logger.getLogger(getClass()).debug("Derby shut down: " + e.getMessage());
            }
        }
    }
}
