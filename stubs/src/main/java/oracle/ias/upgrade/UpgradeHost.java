// Stand-in for the host program that loads the plug-in: the host cannot be had here. It does the
// host's part and no more: loads the response file, checks the database, runs the plug-in and
// prints its summary.
package oracle.ias.upgrade;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.config.oaam.OAAMConfigUpgrade;
import oracle.ias.upgrade.config.oaam.OAAMUpgradeUtil;
import oracle.ias.upgrade.exception.UpgradeException;

public class UpgradeHost {

    public static void main(String[] args) throws SQLException {
        if (args.length != 1) {
            System.err.println("Usage: UpgradeHost <response file>");
            System.exit(2);
        }
        try {
            Environment environment = Environment.getEnvironment();
            environment.load(args[0]);
            String logFile = environment.get("LOG_FILE");
            if (logFile != null && logFile.length() > 0) {
                Logger logger = LoggingManager.getLogger();
                FileHandler handler = new FileHandler(logFile, true);
                handler.setFormatter(new SimpleFormatter());
                logger.addHandler(handler);
                logger.setUseParentHandlers(false);
                logger.setLevel(ODLLevel.INFO);
            }

            Connection conn = OAAMUpgradeUtil.getConnection();
            if (conn == null) {
                throw new UpgradeException("OAAM_DATABASE_TYPE must be Oracle or Microsoft SQL Server");
            }
            try {
                OAAMConfigUpgrade.isValidOAAMDatabase(conn);
            } finally {
                conn.close();
            }

            OAAMConfigUpgrade upgrade = new OAAMConfigUpgrade("OAAM", "OAAM configuration");
            upgrade.createUpgradeItems();
            upgrade.doUpgrade(new UpgradeProgress());
            for (String line : upgrade.getPostUpgradeText()) {
                System.out.println(line);
            }
        } catch (IOException e) {
            System.err.println("Cannot read the response file or open the log file: " + e.getMessage());
            System.exit(1);
        } catch (UpgradeException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
