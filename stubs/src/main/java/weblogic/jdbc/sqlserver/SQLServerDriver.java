// Stand-in for the application server's SQL Server JDBC driver: no SQL Server database can be had
// here. It takes jdbc:weblogic:sqlserver:<connect string>;User=<user>;Password=<password> and
// hands on to the H2 database jdbc:h2:<connect string>;MODE=MSSQLServer with that user and
// password.
package weblogic.jdbc.sqlserver;

import java.util.Properties;

import standin.H2HandOnDriver;

public class SQLServerDriver extends H2HandOnDriver {

    private static final String PREFIX = "jdbc:weblogic:sqlserver:";

    @Override
    protected String toH2Url(String url, Properties h2Info) {
        if (url == null || !url.startsWith(PREFIX)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        int user = rest.lastIndexOf(";User=");
        int password = rest.indexOf(";Password=", user + 1);
        // A URL without both parts is refused here, unlike the real driver.
        if (user < 0 || password < 0) {
            return null;
        }
        h2Info.setProperty("user", rest.substring(user + ";User=".length(), password));
        h2Info.setProperty("password", rest.substring(password + ";Password=".length()));
        return "jdbc:h2:" + rest.substring(0, user) + ";MODE=MSSQLServer";
    }
}
