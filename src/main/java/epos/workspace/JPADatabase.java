package epos.workspace;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.ddlutils.Platform;

/**
 * A database the JPA workspace can run on. The workspace wizard stores a chosen one in
 * database.obj in the workspace directory; toString is its label there.
 */
public interface JPADatabase extends Serializable {

    /**
     * The settings panel, or null when there is nothing to configure.
     */
    JComponent createDialog();

    /**
     * Null when the settings are usable, otherwise the problem.
     */
    String validate();

    /**
     * The JDBC settings (javax.persistence.jdbc.*) for a workspace in the given directory.
     */
    Map<String, String> getConnectionProperties(File workspaceDir);

    /**
     * A DdlUtils platform for this database whose data source reaches the database the connection
     * belongs to.
     */
    Platform getDDLUtilPlatform(Connection connection);
}
