/*
 * Supplies the JDBC settings for an embedded Derby database below the workspace directory and
 * builds DdlUtils platforms for it. It has no settings panel, and its settings always count as
 * valid.
 */
package epos.workspace;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.PlatformFactory;
import org.apache.ddlutils.platform.derby.DerbyPlatform;

/**
 * The default database: embedded Derby in the directory "workspace" of the workspace directory.
 */
public class DerbyDatabase implements JPADatabase {

    private static final long serialVersionUID = 1L;

    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    public JComponent createDialog() {
        return null;
    }

    public String validate() {
        return null;
    }

    public Map<String, String> getConnectionProperties(File workspaceDir) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("javax.persistence.jdbc.driver", DRIVER);
        // Example: for /home/ws the URL is jdbc:derby:/home/ws/workspace;create=true, and
        // create=true makes Derby create the database on first connection.
        p.put("javax.persistence.jdbc.url", "jdbc:derby:" + new File(workspaceDir, "workspace").getAbsolutePath() + ";create=true");
        return p;
    }

    public Platform getDDLUtilPlatform(Connection connection) {
        // DdlUtils gets a separate pooled data source on the connection's URL, so it opens its own
        // connections to the same database; a failure reading that URL becomes an unchecked
        // exception.
        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName(DRIVER);
        try {
            dataSource.setUrl(connection.getMetaData().getURL());
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the database URL", e);
        }
        Platform platform = PlatformFactory.createNewPlatformInstance(DerbyPlatform.DATABASENAME);
        platform.setDataSource(dataSource);
        return platform;
    }

    @Override
    public String toString() {
        return "Embedded Derby Database";
    }
}
