// Stand-in for the Oracle thin JDBC driver: no Oracle database can be had here. It takes
// jdbc:oracle:thin:<user>/<password>@<connect string> and hands on to the H2 database
// jdbc:h2:<connect string>;MODE=Oracle with that user and password.
package oracle.jdbc;

import java.util.Properties;

import standin.H2HandOnDriver;

public class OracleDriver extends H2HandOnDriver {

    private static final String PREFIX = "jdbc:oracle:thin:";

    @Override
    protected String toH2Url(String url, Properties h2Info) {
        if (url == null || !url.startsWith(PREFIX)) {
            return null;
        }
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        int at = rest.indexOf('@', slash + 1);
        // Unlike the real thin driver, this stub refuses a URL without a user and password.
        if (slash < 0 || at < 0) {
            return null;
        }
        h2Info.setProperty("user", rest.substring(0, slash));
        h2Info.setProperty("password", rest.substring(slash + 1, at));
        return "jdbc:h2:" + rest.substring(at + 1) + ";MODE=Oracle";
    }
}
