/*
 * Moves the schema and rows of a Derby workspace database to and from DdlUtils XML files. The
 * path-based methods open the embedded database at workspaceDir/workspace through a DBCP data
 * source built on each call. The JPA-based methods instead take the JDBC connection behind an open
 * EclipseLink entity manager, do their work inside its transaction, and close the manager at the
 * end, so callers must not reuse it afterwards. updateDerbyWorkspaceModel chains dumpDerbyModel
 * into updateDerbyModel, and main runs dumpDerbyData.
 */
package epos.util;

import epos.workspace.JPADatabase;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.io.DatabaseDataIO;
import org.apache.ddlutils.io.DatabaseIO;
import org.apache.ddlutils.model.Database;
import org.eclipse.persistence.internal.databaseaccess.Accessor;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.sessions.server.ClientSession;
import org.eclipse.persistence.sessions.server.ServerSession;

public class DatabaseDumper {

    /**
     * Reads the live schema under the model name "model" and writes only its table definitions,
     * with no rows, as DdlUtils XML to targetFile.
     */
    public static void dumpDerbyModel(String workspaceDir, String targetFile) {
        BasicDataSource datasource = new BasicDataSource();
        datasource.setUsername("");
        datasource.setPassword("");
        // The database lives in a "workspace" directory under workspaceDir, so "/data/ws" gives
        // the URL jdbc:derby:/data/ws/workspace.
        datasource.setUrl("jdbc:derby:" + workspaceDir + "/workspace");
        datasource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");

        // DdlUtils picks the platform by inspecting the data source, here the embedded Derby
        // driver.
        Platform platform = PlatformFactory.createNewPlatformInstance(datasource);
        Database database = platform.readModelFromDatabase("model");
        DatabaseIO io = new DatabaseIO();
        io.write(database, targetFile);
    }

    /**
     * Uses the same connection setup as dumpDerbyModel, but writes the rows of every table as
     * UTF-8 XML. The model is read first so the writer knows which tables and columns to export.
     */
    public static void dumpDerbyData(String workspaceDir, String targetFile) {
        BasicDataSource datasource = new BasicDataSource();
        datasource.setUsername("");
        datasource.setPassword("");
        datasource.setUrl("jdbc:derby:" + workspaceDir + "/workspace");
        datasource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");

        Platform platform = PlatformFactory.createNewPlatformInstance(datasource);
        Database database = platform.readModelFromDatabase("model");
        DatabaseDataIO io = new DatabaseDataIO();
        io.writeDataToXML(platform, database, targetFile, "UTF-8");
    }

    public static void updateDerbyModel(String workspaceDir, String newModel) {
        BasicDataSource datasource = new BasicDataSource();
        datasource.setUsername("");
        datasource.setPassword("");
        datasource.setUrl("jdbc:derby:" + workspaceDir + "/workspace");
        datasource.setDriverClassName("org.apache.derby.jdbc.EmbeddedDriver");
        Platform platform = PlatformFactory.createNewPlatformInstance(datasource);
        // newModel is a file path holding DdlUtils model XML, such as the output of
        // dumpDerbyModel; the target's tables are then altered to match it.
        Database newDB = new DatabaseIO().read(newModel);
        platform.alterTables(newDB, false);
    }

    /**
     * Copies the schema of sourceWorkspace onto targetWorkspace through a temporary model file.
     */
    public static void updateDerbyWorkspaceModel(String sourceWorkspace, String targetWorkspace) throws IOException {
        // The schema passes between the two workspaces through a temporary file named ddl*.xml in
        // the system temp directory.
        File newModel = File.createTempFile("ddl", ".xml");
        dumpDerbyModel(sourceWorkspace, newModel.getAbsolutePath());
        updateDerbyModel(targetWorkspace, newModel.getAbsolutePath());
        newModel.delete();
    }


    /**
     * Writes the rows of every table in the model read from the entity manager's live connection
     * to targetFile as UTF-8 XML. The reading runs between begin and commit on manager, and the
     * manager is closed afterwards.
     */
    public static void dumpDerbyDatabase(JPADatabase jpa, EntityManager manager, File targetFile) throws IOException {
        manager.getTransaction().begin();

        // The cast requires manager to be EclipseLink's EntityManagerImpl; any other
        // implementation throws ClassCastException here.
        ServerSession session = ((EntityManagerImpl) manager).getServerSession();
        ClientSession clientSession = session.acquireClientSession();
        Accessor accessor = clientSession.getAccessor();
        Connection connection = accessor.getConnection();

        // jpa chooses the DdlUtils platform for this connection, so the dump follows whatever
        // database the workspace actually uses.
        Platform platform = jpa.getDDLUtilPlatform(connection);
        Database database = platform.readModelFromDatabase(connection, "model");
        DatabaseDataIO io = new DatabaseDataIO();
        io.writeDataToXML(platform, database, new FileWriter(targetFile, StandardCharsets.UTF_8), "UTF-8");
        manager.getTransaction().commit();
        manager.close();
    }


    /**
     * Reads the current schema, creates the tables again, and loads the rows in the XML file
     * sourceFile into them.
     */
    public static void importDerbyDatabase(JPADatabase jpa, EntityManager manager, File sourceFile) throws IOException {
        manager.getTransaction().begin();

        ServerSession session = ((EntityManagerImpl) manager).getServerSession();
        ClientSession clientSession = session.acquireClientSession();
        Accessor accessor = clientSession.getAccessor();
        Connection connection = accessor.getConnection();

        Platform platform = jpa.getDDLUtilPlatform(connection);
        Database database = platform.readModelFromDatabase(connection, "model");
        // In DdlUtils the flags mean drop tables first and continue on error, so rows that existed
        // before the import are discarded and the tables are recreated empty.
        platform.createTables(database, true, true);
        DatabaseDataIO io = new DatabaseDataIO();
        // The rows from sourceFile go into the freshly created tables; the file is read as UTF-8,
        // in the format that dumpDerbyDatabase writes.
        io.writeDataToDatabase(platform, database, new Reader[]{new FileReader(sourceFile, StandardCharsets.UTF_8)});
        manager.getTransaction().commit();
        // ids handed out before the load would clash with the loaded ones
        session.getSequencingControl().initializePreallocated();
        manager.close();
    }


    /**
     * Needs exactly two arguments, the source workspace directory and the output file; any other
     * count prints usage and exits with status 1.
     */
    public static void main(String args[]) {
        if (args.length != 2) {
            System.err.println("Usage: DatabaseDumper <pathToSourceWorkspace> <targetfile>");
            System.exit(1);
        }
        dumpDerbyData(args[0], args[1]);
    }
}
