package oracle.ias.upgrade.config.oaam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.jdbc.OracleDriver;

/**
 * This class contains useful methods that can be needed at lots of places
 * of the OAAM Component Upgrade plugin
 *
 */
public class OAAMUpgradeUtil {
    /**
     * Stays null until setLogger is called; until then every log call is silently dropped.
     */
    private static Logger m_logger = null;

    /**
     * Guarded by lockObject; gives each generated id a prefix that is unique within this class
     * loader.
     */
    private static int uidCounter = 0;
    private static final Object lockObject = new Object();
    private static Random rand = new Random();

    /**
     * Lazily filled by loadARMProperties and then kept for the life of the class, so later file
     * changes are not seen.
     */
    private static Properties oaamProperties = null;
    private static Properties upgradeProperties = null;

    public static void setLogger(Logger logger) {
        m_logger = logger;
    }

    /**
     * Compare two Strings.
     * @param - String1
     * @param - String2
     * @return - Flag indicating whether string1 and string2 are equal.
     */
    public static boolean compareStrings(String string1, String string2) {
        // Null-safe equality: two nulls count as equal, one null never equals a non-null.
        if (string1 == null && string2 == null) {
            return true;
        } else if (string1 != null && string2 == null) {
            return false;
        } else if (string1 == null && string2 != null) {
            return false;
        } else if (string1.equals(string2)) {
            return true;
        }

        return false;
    }

    public static long ip2long(String ipString) {
        try {
            if ((ipString == null) || (ipString.length() == 0)) {
                return -1;
            }

            ipString = ipString.trim();
            StringTokenizer st = new StringTokenizer(ipString, ".");

            // Exactly four dot-separated parts are required; StringTokenizer skips empty tokens,
            // so "1..2.3" counts only three.
            if (st.countTokens() != 4) {
                log(ODLLevel.WARNING, "ip2long() IPString = [" + ipString + "]. Got only [" + st.countTokens() + "] tokens instead of 4");
                return -1;
            }

            int shift = 24;
            long val = 0;
            int position = 0;

            while (st.hasMoreTokens()) {
                // A non-numeric part throws here and is turned into -1 by the catch below.
                long longValue = Long.parseLong(st.nextToken());

                // Each octet must fit in 8 bits, otherwise the shifted parts would overlap.
                if (longValue < 0 || longValue > 255) {
                    log(ODLLevel.WARNING, "IPString = [" + ipString + "]" + longValue + "Value " + longValue + " found in position " + position + " is not between 0 to 255");
                    return -1;
                }

                // The first octet lands in bits 24-31, the last in bits 0-7; a long keeps the
                // value positive above 127.x.x.x.
                val += (longValue << shift);
                shift -= 8;
                position++;
            }
        
            return val;
        } catch (Exception ex) {
            log(ODLLevel.WARNING, "Error while converting IPAddress to long. IPString = [" + ipString + "]", ex);    
        }

        return -1;
    }

    /**
     * Builds an id of the form "<counter>_<32 hex md5 digits>". If MD5 is unavailable or any step
     * fails, the plain hash-code string is returned instead.
     */
    public static String generateUID() {
        MessageDigest md5 = null;
        String uid = String.valueOf((new Object()).hashCode());

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            //Do nothing
        }

        try {
            String prefix;

            // The counter increment must stay inside the lock so that no two callers get the same
            // prefix.
            synchronized (lockObject) {
                prefix = String.valueOf(uidCounter++);

                //Briefly release the lock so other waiting threads
                //can take the next counter
                try {
                    lockObject.wait(1);
                } catch (Exception ex) { //Do Nothing
                }
            }
            
            long time = System.currentTimeMillis();
            long randomNumber = rand.nextLong();
            
            // Hash code, time and a random long are mixed so the digest differs even when the
            // counter restarts in a new JVM.
            uid = uid + "-" + time + "-" + randomNumber;

            // A null md5 throws here and is swallowed, which leaves uid as the bare hash-code
            // string.
            md5.update(uid.getBytes());
            byte[] array = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < array.length; ++j) {
                int b = array[j] & 0xFF;
                // Pads to two hex digits per byte, so the digest always gives 32 characters.
                if (b < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b));
            }
            uid = prefix + "_" + sb.toString();
        } catch (Exception ex) {
            //Do nothing
        }

        log(ODLLevel.TRACE, "Generated Global Id = [" + uid + "]");
        
        return uid;
    }

    /**
     * This will return the database connection object
     * to the oaam Source database
     * @return
     * @throws UpgradeException
     */
    public static Connection getConnection() throws UpgradeException {
        // Stays null, and is returned as null, when the database type is unset or matches neither
        // supported type.
        Connection conn = null; // Database connection object
        try {
            Environment environment = Environment.getEnvironment();

            if (environment.getOaamDatabaseType() != null) {
                String type = environment.getOaamDatabaseType();

                String username = environment.getOaamUserName();
                String password = environment.getOaamPassword();
                String connstr = environment.getOaamConnectString();

                if (type.equals("Oracle")) {
                    try {
                        // Credentials go into the thin URL as user/password@connect-string.
                        String connectString = "jdbc:oracle:thin:" + username + "/" + password + "@" + connstr;
                        DriverManager.registerDriver(new OracleDriver());
                        conn = DriverManager.getConnection(connectString);
                    } catch (SQLException e) {
                        log(ODLLevel.ERROR, "CANNOT_CONNECT_TO_TARGET_DATABASE", e);
                        int ecode = e.getErrorCode();
                        // Well-known Oracle error codes get a hint message in the log before the
                        // exception is rethrown.
                        if (ecode == 17002) {
                            log(ODLLevel.WARNING, "HINT_LISTENER");
                        } else if (ecode == 1017) {
                            log(ODLLevel.WARNING, "HINT_PASSWORD");
                        } else if (ecode == 28009) {
                            log(ODLLevel.WARNING, "HINT_SYSDBA");
                        } else if (ecode == 1034) {
                            log(ODLLevel.WARNING, "HINT_DOWN");
                        }
                        throw e;
                    } // end exception
                } else if (type.equals("Microsoft SQL Server")) {
                    try {
                        String connectString = "jdbc:weblogic:sqlserver:" + connstr + ";User=" + username + ";Password=" + password;
                        // Loaded by name, so the SQL Server driver class is needed only when that
                        // type is configured.
                        Class driverClass = Class.forName("weblogic.jdbc.sqlserver.SQLServerDriver");
                        Driver driverObject = (Driver) driverClass.newInstance();
                        DriverManager.registerDriver(driverObject);
                        conn = DriverManager.getConnection(connectString);

                    } catch (Throwable e) {
                        log(ODLLevel.ERROR, "CANNOT_CONNECT_TO_TARGET_DATABASE", e);
                        throw e;
                    } // end exception
                } // end if-then
            } // end if-then
        } catch (Throwable t) {
            log(ODLLevel.ERROR, "OAAM_CONNECTION_EXCEPTION", t);
            String msg = ResourceBundleManager.getPluginsString("OAAM_CONNECTION_EXCEPTION");
            // Every failure, including ones rethrown above, reaches the caller as an
            // UpgradeException.
            throw new UpgradeException(msg, t);
        }
        return conn;
        
    } // end getConnection()

    private static void loadUpgradeProperties() {
        try {
            // Loaded only once; if loading fails, the empty Properties object stays cached and is
            // not retried.
            if (upgradeProperties == null) {
                upgradeProperties = new Properties();
                //Load upgrade Properties
                // A missing resource gives a null stream, the load fails, and the error is only
                // logged.
                try (InputStream in = OAAMUpgradeUtil.class.getResourceAsStream("oaam_midtier_upgrade.properties")) {
                    upgradeProperties.load(in);
                }
            }
        } catch (Exception e) {
            log(ODLLevel.ERROR, "Error while loading OAAM Upgrade properties", e);
        }
    }

    /**
     * Internal method to lookup all the ARM properties
     * listed in the lookup.properties file
     */
    private static void loadARMProperties() {
        try {
            // Files named later in properties.filelist override same keys from earlier files
            // through putAll.
            if (oaamProperties == null) {
                oaamProperties = new Properties();

                Environment environment = Environment.getEnvironment();

                //Read properties from ARM
                String armWebAppPath = environment.getOaamArmDir();

                //Get the input stream of lookup.properties file from ARM
                InputStream inStream = getInputStream(armWebAppPath, "lookup.properties");

                Properties lookupProperties = new Properties();
                
                if (inStream != null) {
                    try (InputStream in = inStream) {
                        lookupProperties.load(in);
                    }

                    //Get all the properyFiles to read from the file list
                    String propertyFiles = lookupProperties.getProperty("properties.filelist");

                    // A lookup.properties without properties.filelist makes this throw, and the
                    // error is only logged.
                    String filenames[] = propertyFiles.split(",");

                    for (int i = 0; i < filenames.length; i++) {
                        log(ODLLevel.TRACE, "Loading properties file [" + filenames[i] + "] from webApp at [" + armWebAppPath + "]");
                        inStream = getInputStream(armWebAppPath, filenames[i].trim());
                        if (inStream != null) {
                            Properties tempProperties = new Properties();
                            try (InputStream in = inStream) {
                                tempProperties.load(in);
                            }
                            oaamProperties.putAll(tempProperties);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log(ODLLevel.ERROR, "Error while loading ARM properties", e);
        }
    }

    /**
     * This is a utility method used to get the value
     * for the oaam Properties from the database,
     * falling back to the ARM properties files
     * @param propertyName
     * @return
     */
    public static String getOaamProperty(String propertyName) {
        // The database value wins; the ARM files are read only when it is null or empty.
        String propertyValue = getOaamPropertyFromDB(propertyName);

        if (propertyValue == null || propertyValue.length() == 0) {
            if (oaamProperties == null) {
                loadARMProperties();
            }

            // An empty database value is replaced by the file value, which may be null.
            propertyValue = oaamProperties.getProperty(propertyName);
        }

        log(ODLLevel.TRACE, "getOaamProperty(): Returning value = [" + propertyValue + "] for property = [" + propertyName + "]");
        return propertyValue;
    }

    /**
     * This method returns the valude for the given propertyName,
     * if it exists. Else it will return the given defaultValue
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static String getOaamProperty(String propertyName, String defaultValue) {
        String propertyValue = getOaamProperty(propertyName);

        // An empty string is returned as is; the default is used only for null.
        if (propertyValue == null) {
            if (defaultValue != null) {
                return defaultValue;
            }
        }

        return propertyValue;

    }

    /**
     * This method gets the property values from OAAM database
     * @param propertyName
     * @return
     */
    private static String getOaamPropertyFromDB(String propertyName) {
        String propertyValue = null;

        // Closing the connection closes its statement and result set too.
        try (Connection conn = getConnection()) {
            //Query the database
            // Only the first matching row is read.
            PreparedStatement pStmt = conn.prepareStatement("select CONFIG_VALUE from V_B_CONFIG where CONFIG_NAME=?");

            pStmt.setString(1, propertyName);

            ResultSet rs = pStmt.executeQuery();

            if (rs != null && rs.next()) {
                propertyValue = rs.getString(1);
                rs.close();
            }
        } catch (Exception e) {
            log(ODLLevel.ERROR, "Error in getOaamPropertyFromDB()", e);
        }

        log(ODLLevel.TRACE, "getOaamPropertyFromDB() returning [" + propertyValue + "] for propertyName = [" + propertyName + "]");

        return propertyValue;

    }

    /**
     * This is the utility method used to get the value for the
     * the upgrade Properties from oaam_midtier_upgrade.properties file
     * @param propertyName
     * @return
     */
    public static String getUpgradeProperty(String propertyName) {
        if (upgradeProperties == null) {
            loadUpgradeProperties();
        }

        // loadUpgradeProperties always leaves the field set, even when loading fails.
        return upgradeProperties.getProperty(propertyName);
    }

    /**
     * This method returns the valude for the given propertyName,
     * if it exists. Else it will return the given defaultValue
     * @param propertyName
     * @param defaultValue
     * @return
     */
    public static String getUpgradeProperty(String propertyName, String defaultValue) {
        String propertyValue = getUpgradeProperty(propertyName);

        // As with getOaamProperty, the default replaces only null, not an empty string.
        if (propertyValue == null) {
            if (defaultValue != null) {
                return defaultValue;
            }
        }

        return propertyValue;

    }

    /**
     * Utility method used to create the input stream from the properties file
     * @param webAppPath
     * @param fileName
     * @return
     * @throws UpgradeException
     */
    public static InputStream getInputStream(String webAppPath, String fileName) throws UpgradeException {
        // Looks in WEB-INF/classes first, then WEB-INF/classes/bharosa_properties. Returns null
        // when the file is in neither place; the caller must close the stream.
        InputStream inputStream = null;

        try {
            //Convert all backslashes to '/'
            webAppPath = webAppPath.replaceAll("\\\\", "/");

            File file = new File(webAppPath);

            if (file.exists()) {
                String filePath = webAppPath + "/WEB-INF/classes/" + fileName;
                String alternativeFilePath = webAppPath + "/WEB-INF/classes/bharosa_properties/" + fileName;
                
                file = new File(filePath);

                if (file.exists()) {
                     inputStream = new FileInputStream(file);
                } else {
                    //might be there at another location
                    file = new File(alternativeFilePath);
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                    } 
                }
            } else {
                log(ODLLevel.WARNING, "WebApp [" + webAppPath + "] path is invalid. Could not load the properties file [" + fileName + "]. Please specify valid webApp path");
            }
        } catch (Throwable t) {
            // A null webAppPath also lands here, through the NullPointerException in replaceAll.
            log(ODLLevel.WARNING, "Could not load the properties file [" + fileName + "] from webApp [" + webAppPath + "]. Please check if it exists in the webApp", t);
        }

        return inputStream;
    }

    private static void log(Level level, String msg) {
        if (m_logger != null) {
            m_logger.log(level, msg);
        }
    }

    private static void log(Level level, String msg, Throwable thrown) {
        if (m_logger != null) {
            m_logger.log(level, msg, thrown);
        }
    }
}
