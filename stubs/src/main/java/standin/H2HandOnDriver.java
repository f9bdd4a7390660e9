// Shared part of the database driver stand-ins (oracle.jdbc.OracleDriver and
// weblogic.jdbc.sqlserver.SQLServerDriver): the database servers cannot be had here, so each
// driver turns its URL into an H2 URL and hands the connection on to the H2 database.
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class H2HandOnDriver implements Driver {

    /**
     * The H2 URL for a URL of this driver, with its user and password put into h2Info; null for
     * any other URL.
     */
    protected abstract String toH2Url(String url, Properties h2Info);

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // The info argument is ignored, so user and password come only from the URL; real drivers
        // take them from info.
        Properties h2Info = new Properties();
        String h2Url = toH2Url(url, h2Info);
        if (h2Url == null) {
            return null;
        }
        try {
            // Loaded by name: H2 is needed at run time only.
            Driver h2 = (Driver) Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance();
            return h2.connect(h2Url, h2Info);
        } catch (ReflectiveOperationException e) {
            throw new SQLException("The H2 database is not on the class path", e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return toH2Url(url, new Properties()) != null;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
