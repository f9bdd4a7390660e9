/*
 * Reads the ARM and ASA web-app property files named in a bundled upgrade list and merges them
 * into one Properties set. It sorts each key into a plain setting, an enum, an enum element or an
 * element attribute, and writes them to the OAAM database tables in one transaction. doUpgrade
 * drives the flow: it loads files through getInputStream, fills the shared maps with handleEnum,
 * handleEnumElement and handleEnumElementAttribute, then opens a connection with getConnection and
 * calls updateEnum, updateEnumElement and updateProperty. Statements are prepared on first use and
 * cached in fields, and each changed enum, element or attribute gets a history row holding its
 * values from before the change.
 */
package oracle.ias.upgrade.config.oaam;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.jdbc.OracleDriver;

/**
 * Holds the parsed key maps, cached statements and row counters for a run. The maps are filled
 * completely before any database work starts, because later lookups read values from
 * allPropertiesMap by full key whatever order the keys were enumerated in.
 */
public class OAAMPropertiesUpgrade extends ConfigUpgradeItem {

    private Logger m_logger = null;

    /**
     * Maps an enum key such as foo.enum to a map of element key to a map of attribute name to
     * value. Entries are created only by handleEnum, so every enum key maps to a non-null map,
     * which is empty when no element keys were seen.
     */
    private HashMap enumsElementsMap = new HashMap();
    
    /**
     * Every key loaded from the files with its value, enum-related keys included; updateEnum's
     * description and updateEnumElement's numeric value are looked up here by full key.
     */
    private HashMap allPropertiesMap = new HashMap();
    
    /**
     * Keys with neither a .enum suffix nor a .enum. infix; each one becomes a V_B_CONFIG row
     * through updateProperty.
     */
    private HashMap regularPropertiesMap = new HashMap();

    /**
     * Looks up an enum row by PROP_NAME, which holds the full enum key such as foo.enum.
     */
    private String getEnumSQL = "select ENUM_ID, GLOBAL_ID, PROP_NAME, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, NOTES, CREATE_TIME, UPDATE_TIME from V_B_ENUM where prop_name=?";

    /**
     * On an existing enum only DESCRIPTION and UPDATE_TIME change, and the row is chosen by
     * PROP_NAME.
     */
    private String updateEnumSQL = "update V_B_ENUM set DESCRIPTION=?, UPDATE_TIME=? where PROP_NAME=?";

    /**
     * Finds an element by its full key, the enum key plus a dot plus the element key, inside one
     * enum, so the same element key under another enum is a separate row.
     */
    private String getEnumElementSQL = "select ELEMENT_ID, ENUM_ID, GLOBAL_ID, PROP_NAME, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, NUM_VALUE, STR_VALUE, IS_ENABLED, NOTES, CREATE_TIME, UPDATE_TIME from V_B_ENUM_ELMNT where PROP_NAME=? and ENUM_ID=?";

    /**
     * Rewrites every changeable column of an element; the caller passes the stored label,
     * description and number when the properties leave them out.
     */
    private String updateEnumElementSQL = "update V_B_ENUM_ELMNT set LABEL=?, LABEL_RBKEY=?, DESCRIPTION=?, DESC_RBKEY=?, NUM_VALUE=?, STR_VALUE=?, UPDATE_TIME = ? where PROP_NAME=? and ENUM_ID=?";

    /**
     * Attributes are matched by ELEMENT_ID and ATTR_NAME rather than by their full PROP_NAME.
     */
    private String getEnumElementAttributeSQL = "select ATTR_ID, ELEMENT_ID, GLOBAL_ID, PROP_NAME, ATTR_NAME, ATTR_VALUE, NOTES, CREATE_TIME, UPDATE_TIME from V_B_ENUM_ELMNT_ATTR where ELEMENT_ID=? and ATTR_NAME=?";

    private String updateEnumElementAttributeSQL = "update V_B_ENUM_ELMNT_ATTR set ATTR_VALUE = ?, UPDATE_TIME =? where ELEMENT_ID=? and ATTR_NAME=?";

    /**
     * Property rows are matched by CONFIG_NAME, the key exactly as it appears in the property
     * file.
     */
    private String getPropertySQL = "select CONFIG_ID, GLOBAL_ID, CONFIG_NAME, CONFIG_VALUE, CONFIG_TYPE, IS_SECURE, DESCRIPTION, NOTES, VERSION_NUM, CREATE_TIME, UPDATE_TIME from V_B_CONFIG where CONFIG_NAME=?";

    private String updatePropertySQL = "update V_B_CONFIG set CONFIG_VALUE=?, UPDATE_TIME=? where CONFIG_NAME=?";

    /**
     * The statements below are prepared on the connection passed to the first method that needs
     * them and reused for every later row; the insert forms depend on oaamDatabaseType, so it must
     * be set before the first insert is prepared.
     */
    private PreparedStatement getEnumPStmt = null;

    private PreparedStatement updateEnumPStmt = null;

    private PreparedStatement insertEnumPStmt = null;

    private PreparedStatement insertEnumHistoryPStmt = null;

    private PreparedStatement getEnumElementPStmt = null;

    private PreparedStatement updateEnumElementPStmt = null;

    private PreparedStatement insertEnumElementPStmt = null;

    private PreparedStatement insertEnumElementHistoryPStmt = null;

    private PreparedStatement getEnumElementAttributePStmt = null;

    private PreparedStatement updateEnumElementAttributePStmt = null;

    private PreparedStatement insertEnumElementAttributePStmt = null;

    private PreparedStatement insertEnumElementAttributeHistoryPStmt = null;

    private PreparedStatement getPropertyPStmt = null;

    private PreparedStatement updatePropertyPStmt = null;

    private PreparedStatement insertPropertyPStmt = null;

    private PreparedStatement insertPropertyHistoryPStmt = null;

    /**
     * Static counter that prefixes every generated global id; it is shared by all instances and
     * incremented under lockObject, so each call in the process gets its own prefix until the int
     * wraps.
     */
    private static int uidCounter = 0;

    /**
     * Monitor that serializes the counter increment and the short pause in generateUID.
     */
    private static final Object lockObject = new Object();

    /**
     * Shared random source; one random long goes into the hashed input of each id.
     */
    private static Random rand = new Random();

    /**
     * Row counters read back through the getters; each is incremented right after its statement
     * executes, inside the open transaction.
     */
    private int insertedPropertiesCount = 0;

    private int updatedPropertiesCount = 0;

    private int insertedEnumsCount = 0;

    private int updatedEnumsCount = 0;

    private int insertedEnumElementsCount = 0;

    private int updatedEnumElementsCount = 0;

    private int insertedEnumElementAttributesCount = 0;

    private int updatedEnumElementAttributesCount = 0;

    /**
     * Parent upgrade item; it supplies the logger.
     */
    private OAAMConfigUpgrade oaamConfigUpgrade = null;
    
    /**
     * Set at the start of doUpgrade from the environment; the exact string Oracle selects the
     * sequence-based insert statements, and any other value selects the forms that leave out the
     * id column.
     */
    private String oaamDatabaseType = null;

    public OAAMPropertiesUpgrade(OAAMConfigUpgrade oaamUpgrade) {
        super("OAAM Properties Upgrade", "Properties files");
        oaamConfigUpgrade = oaamUpgrade;
        // The logger comes from the parent item, so every log call in this class goes to the
        // parent's log.
        m_logger = oaamUpgrade.getLogger();
    }

    /* All the updates happen as a batch of entities ie if any of the entity updates fail, we rollback all the 
     * updates. We don't want to do partial updates
     */
    public void doUpgrade(UpgradeProgress progress) throws UpgradeException {
        m_logger.log(ODLLevel.TRACE, "Entering doUpgrade()");
        Connection conn = null;
        try {
            Environment environment = Environment.getEnvironment();
            // Read before any insert statement can be prepared, since every insert and history
            // helper branches on it.
            oaamDatabaseType = environment.getOaamDatabaseType();
            String armWebAppPath = environment.getOaamArmDir();
            String asaWebAppPath = environment.getOaamAsaDir();
            
            Properties upgradeProps = new Properties();
            // The upgrade list is loaded from the class path next to this class; it names, per web
            // app, the comma-separated property files to read and the keys to exclude.
            InputStream inStream = this.getClass().getResourceAsStream("oaam_midtier_upgrade.properties");
            // try-with-resources closes the stream whether loading succeeds or throws.
            try (InputStream in = inStream) {
                upgradeProps.load(in);
            }
            
            /*
             * ARM property files
             */
            Properties oaamProperties = new Properties(); // For OAAM
            // An empty or missing ARM path skips ARM entirely, leaving the merged set with only
            // ASA keys.
            if (armWebAppPath != null && armWebAppPath.length() > 0)
            {
                // All ARM files load into this one object, so a key repeated in a later file of
                // the list replaces the earlier value.
                Properties armProperties = new Properties();
                
                String propertyFiles = (String) upgradeProps.get("OAAM.ARM.properties");
                m_logger.log(ODLLevel.TRACE, "ARM properties files that need to be upgraded: [" + propertyFiles + "]");

                if (propertyFiles != null)
                {
                    // Names are split on commas without trimming, so a list such as a.properties,
                    // b.properties looks for a second file whose name begins with a space.
                    String filenames[] = propertyFiles.split(",");
                    for (int i = 0; i < filenames.length; i++) {
                        // Load each file and load into our properties object
                        m_logger.log(ODLLevel.TRACE,"Loading properties file [" + filenames[i] + "] from webApp at [" + armWebAppPath + "]");
                        inStream = getInputStream(armWebAppPath, filenames[i]);
                        // getInputStream returns null for a missing web-app directory, for a file
                        // found in neither location, and for an open failure; any of these stops
                        // the whole upgrade before a connection is opened.
                        if (inStream == null) {
                            // Cannot proceed without the property file
                            m_logger.log(ODLLevel.ERROR, "OAAM_PROPERTY_FILE_NOT_LOADED");
                            String msg = ResourceBundleManager.getPluginsString("OAAM_PROPERTY_FILE_NOT_LOADED",new String[] { filenames[i],armWebAppPath });
                            throw new UpgradeException(msg);
                        }
                        try (InputStream in = inStream) {
                            armProperties.load(in);
                        }
                    }
                    
                    // Filter out excluded properties
                    String excludePropertiesStr = (String) upgradeProps.get("OAAM.ARM.excluded.properties");
                    // An exclusion list one character long or shorter is ignored; each listed name
                    // is removed by exact match, again without trimming.
                    if(excludePropertiesStr != null && excludePropertiesStr.length() > 1){
                        String[] excludedProperties = excludePropertiesStr.split(",");
                        if(excludedProperties != null && excludedProperties.length > 0){
                            for (int i = 0; i < excludedProperties.length; i++) {
                                armProperties.remove(excludedProperties[i]);
                            }
                        }
                    }
                }

                if (armProperties.size() > 0) {
                    m_logger.log(ODLLevel.TRACE, "Loaded [" + armProperties.size() + "] properties from webApp at [" + armWebAppPath + "]");
                    // ARM keys are copied in first, so ASA keys merged afterwards can replace
                    // them.
                    oaamProperties.putAll(armProperties);
                }
            }
            
            /*
             *  ASA property files
             */
            if (asaWebAppPath != null && asaWebAppPath.length() > 0) {
                Properties asaProperties = new Properties();
                
                String propertyFiles = (String) upgradeProps.get("OAAM.ASA.properties");
                m_logger.log(ODLLevel.TRACE, "ASA properties files that need to be upgraded: [" + propertyFiles + "]");

                if (propertyFiles != null)
                {
                    String filenames[] = propertyFiles.split(",");
                    for (int i = 0; i < filenames.length; i++) {
                        // Load each file and load into our properties object
                        m_logger.log(ODLLevel.INFO, "Loading properties file [" + filenames[i] + "] from webApp at [" + asaWebAppPath + "]");
                        inStream = getInputStream(asaWebAppPath, filenames[i]);
                        if (inStream == null) {
                            // Cannot proceed without the property file
                            m_logger.log(ODLLevel.ERROR, "OAAM_PROPERTY_FILE_NOT_LOADED");
                            String msg = ResourceBundleManager.getPluginsString("OAAM_PROPERTY_FILE_NOT_LOADED",new String[] { filenames[i], asaWebAppPath });
                            throw new UpgradeException(msg);
                        }
                        try (InputStream in = inStream) {
                            asaProperties.load(in);
                        }
                    }
                    
                    // Filter out excluded properties. 
                    // Don't list the property that is not for upgrade.
                    String excludePropertiesStr = (String) upgradeProps.get("OAAM.ASA.excluded.properties");
                    if(excludePropertiesStr != null && excludePropertiesStr.length() > 1){
                        String[] excludedProperties = excludePropertiesStr.split(",");
                        if(excludedProperties != null && excludedProperties.length > 0){
                            for (int i = 0; i < excludedProperties.length; i++) {
                                asaProperties.remove(excludedProperties[i]);
                            }
                        }
                    }
                }

                if (asaProperties.size() > 0) {
                    m_logger.log(ODLLevel.TRACE, "Loaded [" + asaProperties.size() + "] properties from webApp at [" + asaWebAppPath + "]");
                    // Merged after ARM, so for a key present in both web apps the ASA value wins.
                    oaamProperties.putAll(asaProperties);
                }
            }

            // Now we will start processing property keys and populate appropriate lists
            // We will then insert/update appropriate rows in the database
            Enumeration keys = oaamProperties.keys();
            // With no keys loaded, no connection is opened and nothing is written.
            if (oaamProperties.size()>0) {
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Object value = oaamProperties.get(key);

                    // Special handling for enums
                    if (key.endsWith(".enum")) {
                        // A key ending in .enum, such as foo.enum, declares the enum itself; its
                        // value is the enum's description, read later from allPropertiesMap.
                        m_logger.log(ODLLevel.TRACE, "Handling property [" + key + "] as enum");
                        handleEnum(key, value);
                    } else {
                        // Check if it is of the form <key_name>.enum.<enum_element_name>[.<enum_element_attr_name>]]
                        int keyIndex = key.indexOf(".enum.");
                        // Only the first .enum. in the key splits it: foo.enum.bar gives enumKey
                        // foo.enum and suffix bar, while foo.enum.bar.name gives suffix bar.name,
                        // element bar and attribute name.
                        if (keyIndex != -1) {
                            // Enum value. 
                            String enumKey = key.substring(0, keyIndex + ".enum".length());
                            String suffix = key.substring(keyIndex + ".enum.".length());
                            int propertyIndex = suffix.indexOf('.');
                            if (propertyIndex == -1) {
                                m_logger.log(ODLLevel.TRACE, "Handling property [" + key + "] as enum element");
                                // Enum element, example: <key_name>.enum.<enum_element_name>
                                String enumElementKey = suffix;
                                handleEnumElement(enumKey, enumElementKey, value);
                            } else {
                                m_logger.log(ODLLevel.TRACE, "Handling property [" + key + "] as enum element attribute");
                                // Enum element attribute, example: <key_name>.enum.<enum_element_name>.<enum_element_attr_name>
                                String enumElementKey = suffix.substring(0, propertyIndex);
                                // Everything after the first dot of the suffix is the attribute
                                // name, so foo.enum.bar.x.y gives element bar and attribute x.y.
                                String attributeName = suffix.substring(propertyIndex + 1, suffix.length());
                                handleEnumElementAttribute(enumKey, enumElementKey, attributeName, value);
                            }
                        } else {
                            // It is a regular property
                            regularPropertiesMap.put(key, value);
                        }
                    }
                    // Every key, whatever its kind, is stored here before any database work, so
                    // later lookups by full key see the complete set.
                    allPropertiesMap.put(key, value);
                }
                
                // Port all the definitions to the database. Create a connection
                // We need a connection only if we have enums or some properties
                // handle enums & enum elements
                conn = getConnection();
                // With autocommit off, every insert, update and history row below stays pending
                // until the single commit, and the catch block's rollback undoes all of them
                // together.
                conn.setAutoCommit(false); // Start our own transaction

                // Enums are written before plain properties because element rows need the enum's
                // primary key, which updateEnum returns.
                Iterator it = enumsElementsMap.keySet().iterator();
                while (it.hasNext()) {
                    String enumKey = (String) it.next();
                    // The description is the value of the enum key itself; an enum whose .enum key
                    // never appeared in the files has none, so it and all its elements are
                    // skipped.
                    String description = (String) allPropertiesMap.get(enumKey);
                    HashMap elementsMap = (HashMap) enumsElementsMap.get(enumKey);
                    boolean dontCreate = false;
                    // Example: foo.enum=Colors with no foo.enum.* keys gives an empty element map,
                    // so an existing foo.enum row can still get a new description but no new row
                    // is created.
                    if (elementsMap == null || elementsMap.size()==0) {
                        // This entity has no elements. Do not create it. 
                        // If it exists, then this is an update scenario else skip it
                        dontCreate = true;
                    }
                    if (description == null  || description.length()==0) {
                        m_logger.log(ODLLevel.WARNING, "Description is NULL for the enum [" + enumKey + "]. Skipping updates to it since complete details of enum are not available");
                        continue;
                    }
                    // Returns the enum's id, or -1 when the enum is neither in the database nor
                    // created here.
                    long enumPK = updateEnum(conn, enumKey, description, dontCreate);
                    // Elements are processed only for an enum that now has a database row.
                    if (enumPK > 0) {
                        // Enum is there in the database now. 
                        // Lets insert the elements if they don't exist. Else update the elements with new values
                        Set elementKeys = elementsMap.keySet();
                        Iterator eIterator = elementKeys.iterator();
                        while (eIterator.hasNext()) {
                            String elementKey = (String) eIterator.next();
                            HashMap elementAttributesMap = (HashMap) elementsMap.get(elementKey);
                            // Each element's attribute map also carries name, description and
                            // their RB keys, which updateEnumElement reads for the element's own
                            // columns.
                            updateEnumElement(conn, enumPK, enumKey, elementKey, elementAttributesMap);
                        }
                    }
                }

                // Handle properties that are not enum
                it = regularPropertiesMap.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // Values come from Properties loaded from files, so they are always Strings.
                    String value = (String) regularPropertiesMap.get(key);
                    updateProperty(conn, key, value);
                }
                
                // We will commit the changes here. Since we turned off autocommit, we have to explicitly commit the changes
                conn.commit();
            }
        } catch (Throwable t) {
            try {
                // Roll back the transaction on any failure
                if (conn!= null) {
                    // A rollback needs a connection; a failure while loading files happens before
                    // one exists and leaves nothing to undo.
                    m_logger.log(ODLLevel.TRACE, "Doing transaction rollback", t);
                    conn.rollback();
                }
            } catch (SQLException sqlException) {
                // If the rollback itself fails, the original failure is logged and wrapped, not
                // the rollback error.
                m_logger.log(ODLLevel.ERROR, "Error while transaction rollback", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
            // UpgradeExceptions, such as a missing property file, keep their own message; any
            // other throwable is logged and wrapped with a generic message.
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        } finally {
            // Release the connection
            try {
            	// Closing runs on every path, after the commit or the rollback has already
            	// finished.
            	if (conn != null && !conn.isClosed()) {
            		conn.close();
            	}
            } catch (SQLException sqlException) {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", sqlException);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, sqlException);
            }
        }
        m_logger.log(ODLLevel.TRACE, "Exiting doUpgrade()");
    }

    /**
     * Opens a new connection from the environment's database type, user name, password and connect
     * string. The type Oracle uses a thin-driver URL of the form user/password@connect-string; the
     * type Microsoft SQL Server loads a driver class by name and passes user and password as URL
     * properties. A null type or any other value returns null. Every failure is logged and
     * rethrown as an UpgradeException.
     */
    private Connection getConnection() throws UpgradeException {
        Connection conn = null;
        try {
            Environment environment = Environment.getEnvironment();
            if (environment.getOaamDatabaseType() != null) {
                String type = environment.getOaamDatabaseType();
                String username = environment.getOaamUserName();
                String password = environment.getOaamPassword();
                String connstr = environment.getOaamConnectString();
                if (type.equals("Oracle")) {
                    try {
                        String connectString = "jdbc:oracle:thin:" + username + "/" + password + "@" + connstr;
                        // Registering the driver before connecting lets DriverManager resolve the
                        // jdbc:oracle:thin: URL.
                        DriverManager.registerDriver(new OracleDriver());
                        conn = DriverManager.getConnection(connectString);
                    } catch (SQLException e) {
                        m_logger.log(ODLLevel.ERROR, "CANNOT_CONNECT_TO_TARGET_DATABASE", e);
                        // The driver's error code selects one of four hint messages, logged as
                        // warnings before the exception is rethrown; any other code logs no hint.
                        int ecode = e.getErrorCode();

                        if (ecode == 17002) {
                            m_logger.log(ODLLevel.WARNING, "HINT_LISTENER");
                        } else if (ecode == 1017) {
                            m_logger.log(ODLLevel.WARNING, "HINT_PASSWORD");
                        } else if (ecode == 28009) {
                            m_logger.log(ODLLevel.WARNING, "HINT_SYSDBA");
                        } else if (ecode == 1034) {
                            m_logger.log(ODLLevel.WARNING, "HINT_DOWN");
                        }
                        throw e;
                    }
                } else if (type.equals("Microsoft SQL Server")) {
                    try {
                        String connectString = "jdbc:weblogic:sqlserver:" + connstr + ";User=" + username + ";Password=" + password;
                        // The driver is loaded by reflection, so a missing driver class surfaces
                        // here as a throwable and is logged and rethrown like a connection
                        // failure.
                        Class driverClass = Class.forName("weblogic.jdbc.sqlserver.SQLServerDriver");
                        Driver driverObject = (Driver) driverClass.newInstance();
                        DriverManager.registerDriver(driverObject);
                        conn = DriverManager.getConnection(connectString);
                    } catch (Throwable e) {
                        m_logger.log(ODLLevel.ERROR, "CANNOT_CONNECT_TO_TARGET_DATABASE", e);
                        throw e;
                    }
                }
            }
            return conn;
        } catch (Throwable t) {
            m_logger.log(ODLLevel.ERROR, "OAAM_CONNECTION_EXCEPTION", t);
            String msg = ResourceBundleManager.getPluginsString("OAAM_CONNECTION_EXCEPTION");
            throw new UpgradeException(msg, t);
        }
    }

    /**
     * Returns an open stream for fileName inside the web app, looking first in WEB-INF/classes and
     * then in WEB-INF/classes/bharosa_properties. Returns null when the web-app directory is
     * missing, when the file exists in neither place, or when opening throws; these cases are only
     * logged as warnings here. The caller owns the returned stream and must close it.
     */
    private InputStream getInputStream(String webAppPath, String fileName) throws UpgradeException {
        InputStream inputStream = null;
        try {
            // Backslashes become forward slashes, e.g. C:\oaam\arm becomes C:/oaam/arm, so the
            // joined paths use one separator.
            webAppPath = webAppPath.replaceAll("\\\\", "/");
            File file = new File(webAppPath);
            if (file.exists()) {
                String filePath = webAppPath + "/WEB-INF/classes/" + fileName;
                String alternativeFilePath = webAppPath + "/WEB-INF/classes/bharosa_properties/" + fileName;
                file = new File(filePath);
                if (file.exists()) {
                    inputStream = new FileInputStream(file);
                } else {
                    file = new File(alternativeFilePath);
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                    }
                }
            } else {
                m_logger.log(ODLLevel.WARNING, "WebApp [" + webAppPath + "] path is invalid. Could not load the properties file [" + fileName + "]. Please specify valid webApp path");
            }
        } catch (Throwable t) {
            m_logger.log(ODLLevel.WARNING, "Could not load the properties file [" + fileName + "] from webApp [" + webAppPath + "]. Please check if it exists in the webApp", t);
        }
        return inputStream;
    }

    /**
     * Inserts a V_B_CONFIG row for key when no row with exactly that CONFIG_NAME exists; an
     * existing row is left as it is, whatever its value. The new row gets a fresh global id,
     * CONFIG_TYPE and VERSION_NUM of 1, IS_SECURE 0, and equal create and update times.
     */
    private void updateProperty(Connection conn, String key, String value) throws UpgradeException {
        try {
            // Get the database value for this property
            if (getPropertyPStmt == null) {
                getPropertyPStmt = conn.prepareStatement(getPropertySQL);
            }
            getPropertyPStmt.setString(1, key);
            ResultSet rs = getPropertyPStmt.executeQuery();
            OAAMProperty oaamProperty = null;
            if (rs!=null && rs.next()) {
                oaamProperty = new OAAMProperty(rs);
                rs.close();
            }
            // if we did not find the property, we have to create it
            if (oaamProperty == null || oaamProperty.getConfigName() == null || !oaamProperty.getConfigName().equals(key)) {
                m_logger.log(ODLLevel.TRACE, "Inserting row for property [" + key + "] with value [" + value + "]");

                // Both insert forms bind the same six parameters; on Oracle the id comes from the
                // sequence inside the SQL, and in the other form the id column is left out for the
                // database to fill.
                if (insertPropertyPStmt == null) {
					if (oaamDatabaseType.equals("Oracle")) {
						insertPropertyPStmt = conn
								.prepareStatement("insert into V_B_CONFIG (CONFIG_ID, GLOBAL_ID, VERSION_NUM, CONFIG_NAME, CONFIG_VALUE, CONFIG_TYPE, IS_SECURE, CREATE_TIME, UPDATE_TIME) values (V_B_CONFIG_SEQ.NEXTVAL, ?, 1,?,?,1,?,?,?)");
					} else {
						insertPropertyPStmt = conn
								.prepareStatement("insert into V_B_CONFIG (GLOBAL_ID, VERSION_NUM, CONFIG_NAME, CONFIG_VALUE, CONFIG_TYPE, IS_SECURE, CREATE_TIME, UPDATE_TIME) values (?, 1,?,?,1,?,?,?)");
					}
                }

                int isSecure = 0; // 0 for false
                
                String globalId = generateUID();

				insertPropertyPStmt.setString(1, globalId); // Global ID
				insertPropertyPStmt.setString(2, key); // Property name
				insertPropertyPStmt.setString(3, value); // config value
				insertPropertyPStmt.setLong(4, isSecure);

				Date currentTime = new java.util.Date();
				Timestamp createTime = new java.sql.Timestamp(currentTime.getTime());
				insertPropertyPStmt.setTimestamp(5, createTime);
				insertPropertyPStmt.setTimestamp(6, createTime);

				insertPropertyPStmt.execute();
				insertedPropertiesCount++;
            } else {
                m_logger.log(ODLLevel.TRACE, "Property [" + key + "] already exists in database. Not updating it.");
            }
        } catch (Throwable t) {
            // Any throwable other than an UpgradeException is logged and wrapped, so callers see
            // only UpgradeException and doUpgrade rolls the whole run back.
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }

    /**
     * Returns the enum row for enumKey built from the first result row, or null when the key has
     * no row.
     */
    private UserDefEnum getEnum(Connection conn, String enumKey) throws SQLException {
        UserDefEnum userDefEnum = null;
        if (getEnumPStmt == null) {
            getEnumPStmt = conn.prepareStatement(getEnumSQL);
        }
        getEnumPStmt.setString(1, enumKey);// PROP_NAME
        ResultSet rs = getEnumPStmt.executeQuery();
        if (rs!=null && rs.next()) {
            userDefEnum = new UserDefEnum(rs);
            rs.close();
        }
        return userDefEnum;
    }

    // Returns enumPK
    private long updateEnum(Connection conn, String key, String description, boolean dontCreate) throws UpgradeException {
        // Stays -1 when no row exists and none is created, which tells doUpgrade to skip the
        // enum's elements.
        long enumPK = -1;
        UserDefEnum dbUserDefEnum = null;
        try {
            // The row read here, before any change, is what the history record stores.
            dbUserDefEnum = getEnum(conn, key);
            if (dbUserDefEnum != null) {
                // Database enum is not null and hence this is an update case
                if (!compareStrings(dbUserDefEnum.getDescription(), description)) {
                    // Only description has changed. Rest everything else is same.
                    m_logger.log(ODLLevel.TRACE, "Updating enum [" + key + "] with new description [" + description + "]");

                    if (updateEnumPStmt == null) {
                        updateEnumPStmt = conn.prepareStatement(updateEnumSQL);
                    }
                    // DESCRIPTION, UPDATE_TIME where PROP_NAME=?";
                    updateEnumPStmt.setString(1, description);

                    // The new update time is the moment of this run; the history row gets the old
                    // row's update time as its start and this moment as its end.
                    Timestamp updateTime = new java.sql.Timestamp(new java.util.Date().getTime());
                    updateEnumPStmt.setTimestamp(2, updateTime);

                    // PROP_NAME
                    updateEnumPStmt.setString(3, key);

                    // Execute the update
                    updateEnumPStmt.executeUpdate();
                    
                    // Create historical record
                    createHistoryRecord(conn, dbUserDefEnum);
                    
                    // Increment the count
                    updatedEnumsCount++;
                }
            } else if (!dontCreate){
                // Database enum is null and hence we will insert the enum
                m_logger.log(ODLLevel.TRACE, "Inserting new row for enum [" + key + "] with description [" + description + "]");
                
                // Reached only when dontCreate is false, that is when the enum has at least one
                // element in the files.
                String globalId = generateUID();

                if (insertEnumPStmt == null) {
					if (oaamDatabaseType.equals("Oracle")) {
						insertEnumPStmt = conn
								.prepareStatement("insert into V_B_ENUM (ENUM_ID, GLOBAL_ID, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, PROP_NAME, NOTES, CREATE_TIME, UPDATE_TIME) values(V_B_ENUM_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?)");
					} else {
						insertEnumPStmt = conn
								.prepareStatement("insert into V_B_ENUM (GLOBAL_ID, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, PROP_NAME, NOTES, CREATE_TIME, UPDATE_TIME) values(?,?,?,?,?,?,?,?,?)");
					}
                }

                // A new enum uses its key for the label, both RB keys and the property name, along
                // with the given description, empty notes and one timestamp for both create and
                // update time.
                insertEnumPStmt.setString(1, globalId); // Global ID
                insertEnumPStmt.setString(2, key); // Enum Label
                insertEnumPStmt.setString(3, key); // Enum Label RB Key
                insertEnumPStmt.setString(4, description); // Description
                insertEnumPStmt.setString(5, key); // Description RB Key
                insertEnumPStmt.setString(6, key); // property name
                insertEnumPStmt.setString(7, ""); // notes

                Date currentTime = new java.util.Date();
                Timestamp createTime = new java.sql.Timestamp(currentTime.getTime());
                insertEnumPStmt.setTimestamp(8, createTime);
                insertEnumPStmt.setTimestamp(9, createTime);

                insertEnumPStmt.execute();
                insertedEnumsCount++;
                
                // Enum would have been inserted into the database. Lets get the row from the database
                dbUserDefEnum = getEnum(conn, key);
            }

            // After an insert the row is read back by key to learn the id the database or sequence
            // assigned; if that read finds nothing the result stays -1.
            if (dbUserDefEnum != null) {
                enumPK = dbUserDefEnum.getEnumId();
            }
            
            return enumPK;
        } catch (Throwable t) {
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }

    /**
     * Returns the element with the given full key under enum enumPK, or null when none exists.
     */
    private UserDefEnumElement getEnumElement(Connection conn, String elementFQKey, long enumPK) throws SQLException {
        UserDefEnumElement userDefEnumElement = null;
        if (getEnumElementPStmt == null) {
            getEnumElementPStmt = conn.prepareStatement(getEnumElementSQL);
        }
        getEnumElementPStmt.setString(1, elementFQKey);
        getEnumElementPStmt.setLong(2, enumPK);
        ResultSet rs = getEnumElementPStmt.executeQuery();
        if (rs!=null && rs.next()) {
            userDefEnumElement = new UserDefEnumElement(rs);
            rs.close();
        }
        return userDefEnumElement;
    }

    /**
     * Inserts or updates one element row and then its attribute rows. Example: foo.enum.bar=3 with
     * foo.enum.bar.name=Bar gives PROP_NAME foo.enum.bar, NUM_VALUE 3, STR_VALUE bar, LABEL Bar,
     * LABEL_RBKEY foo.enum.bar.name and DESC_RBKEY foo.enum.bar.description, unless nameRBKey or
     * descriptionRBKey attributes are given. The element's id is then used to insert or update
     * every entry of elementAttributesMap, name and description included, as its own attribute
     * row.
     */
    private void updateEnumElement(Connection conn, long enumPK, String enumKey, String enumElementKey, HashMap elementAttributesMap) throws UpgradeException {
        try {
            String elementFQKey = enumKey + "." + enumElementKey;
            String elementLabel = (String) elementAttributesMap.get("name");
            String elementLabelRBKey = (String) elementAttributesMap.get("nameRBKey");
            if (elementLabelRBKey == null) {
                elementLabelRBKey = elementFQKey + ".name";
            }
            String description = (String) elementAttributesMap.get("description");
            String descriptionRBKey = (String) elementAttributesMap.get("descriptionRBKey");
            if (descriptionRBKey == null) {
                descriptionRBKey = elementFQKey + ".description";
            }
            Object elementValueObj = allPropertiesMap.get(elementFQKey);
            // The string value is always the element key itself, e.g. bar for foo.enum.bar.
            String elementStrValue = enumElementKey;
            long elementValue = -1;
            // A missing or non-numeric value leaves -1; foo.enum.bar=abc gives -1 after the parse
            // fails.
            if (elementValueObj != null) {
                try {
                    elementValue = Long.parseLong((String) elementValueObj);
                } catch (NumberFormatException nfe) {
                    m_logger.log(ODLLevel.TRACE, "Error while parsing elementValue");
                    // Absorb the exception since this is a non-fatal error
                }
            }
            UserDefEnumElement userDefEnumElement = getEnumElement(conn, elementFQKey, enumPK);
            // A new element needs a name attribute and a value of 0 or more; without them the
            // method returns early, so neither the element nor its attributes are written.
            if (userDefEnumElement == null ) {
                // Database element is null and hence we will insert it
                // if label or string value is null, we won't create the element
                if (elementLabel == null || elementStrValue == null || elementValue < 0) {
                    m_logger.log(ODLLevel.TRACE, "Skipping insert as complete enum information is not available");
                    return;
                }
                m_logger.log(ODLLevel.TRACE, "Inserting new row for enum element [" + elementFQKey + "] ");

                // Thirteen parameters in both forms; only the Oracle form names ELEMENT_ID, which
                // its sequence fills.
                if (insertEnumElementPStmt == null) {
					if (oaamDatabaseType.equals("Oracle")) {
						insertEnumElementPStmt = conn
								.prepareStatement("insert into V_B_ENUM_ELMNT (ELEMENT_ID, GLOBAL_ID, ENUM_ID, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, PROP_NAME, NUM_VALUE, STR_VALUE, IS_ENABLED, NOTES, CREATE_TIME, UPDATE_TIME) values (V_B_ENUM_ELMNT_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?,?,?)");
					} else {
						insertEnumElementPStmt = conn
								.prepareStatement("insert into V_B_ENUM_ELMNT (GLOBAL_ID, ENUM_ID, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, PROP_NAME, NUM_VALUE, STR_VALUE, IS_ENABLED, NOTES, CREATE_TIME, UPDATE_TIME) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
					}
                }

                // 1: globalId
                String globalId = generateUID();
                // New elements start with IS_ENABLED 0 and empty notes, and the read-back after
                // the insert supplies the id that the attribute rows need.
                insertEnumElementPStmt.setString(1, globalId); // Global Id

                // 2: ENUM_ID
                insertEnumElementPStmt.setLong(2, enumPK); // EnumId

                // 3: LABEL, 
                insertEnumElementPStmt.setString(3, elementLabel); // label

                // 4: LABEL_RBKEY
                insertEnumElementPStmt.setString(4, elementLabelRBKey); // label rb
                                                                        // key

                // 5: DESCRIPTION
                insertEnumElementPStmt.setString(5, description); // Description

                // 6: DESC_RBKEY
                insertEnumElementPStmt.setString(6, descriptionRBKey); // Description
                                                                       // RB key
                // 7: PROP_NAME
                insertEnumElementPStmt.setString(7, elementFQKey); // property
                                                                   // name

                // 8: NUM_VALUE
                insertEnumElementPStmt.setLong(8, elementValue); // numValue=integer
                                                                 // value

                // 9: STR_VALUE
                insertEnumElementPStmt.setString(9, elementStrValue); // string value

                // 10: IS_ENABLED
                insertEnumElementPStmt.setLong(10, 0); // is_enabled=0 not
                                                       // enabled

                // 11: NOTES
                insertEnumElementPStmt.setString(11, ""); // notes

                // 12: CREATE_TIME, 
                // 13: UPDATE_TIME
                Date currentTime = new java.util.Date();
                Timestamp createTime = new java.sql.Timestamp(currentTime.getTime());
                insertEnumElementPStmt.setTimestamp(12, createTime);
                insertEnumElementPStmt.setTimestamp(13, createTime);

                insertEnumElementPStmt.execute();
                insertedEnumElementsCount++;
                
                // Enum element would have been inserted into the database. Lets get the row from the database
                userDefEnumElement = getEnumElement(conn, elementFQKey, enumPK);
            } else {
            	//check if updation required at all
            	boolean isUpdate = false;
            	// A null label or description in the properties does not count as a change, and
            	// the update below keeps the stored value for it.
            	if (elementLabel != null && !compareStrings(userDefEnumElement.getLabel(), elementLabel)) {
            		// Each later check runs only while no difference has been found, since one
            		// difference is enough to rewrite the whole row.
            		isUpdate = true;
            	}
            	// RB keys are always compared because they fall back to derived defaults, so a
            	// stored key that differs from foo.enum.bar.name counts as a change.
            	if (!isUpdate && !compareStrings(userDefEnumElement.getLabelRBKey(), elementLabelRBKey)) {
            		isUpdate = true;
            	}
            	if (!isUpdate && description != null && !compareStrings(userDefEnumElement.getDescription(), description)) {
            		isUpdate = true;
            	}
            	if (!isUpdate && !compareStrings(userDefEnumElement.getDescriptionRBKey(), descriptionRBKey)) {
            		isUpdate = true;
            	}
            	// When no number was given, the numeric value is not used to detect a change, and
            	// the update below keeps the stored number.
            	if (!isUpdate && elementValue > -1 && userDefEnumElement.getNumericValue() != elementValue) {
            		isUpdate = true;
            	}
            	// The stored string value must equal the element key; any other stored value
            	// triggers an update.
            	if (!isUpdate && !compareStrings(userDefEnumElement.getStringValue(), elementStrValue)) {
            		isUpdate = true;
            	}
            	if (isUpdate) {
                    m_logger.log(ODLLevel.TRACE, "Updating enum element [" + elementFQKey + "] ");

                    if (updateEnumElementPStmt == null) {
                        updateEnumElementPStmt = conn.prepareStatement(updateEnumElementSQL);
                    }
                    // 1 LABEL, 2 LABEL_RBKEY, 3 DESCRIPTION, 4
                    // DESC_RBKEY, 5 NUM_VALUE, 6 STR_VALUE, 7 UPDATE_TIME 
                    // where 8 PROP_NAME 9 ENUM_ID

                    updateEnumElementPStmt.setString(1, elementLabel != null ? elementLabel : userDefEnumElement.getLabel());
                    // RB keys and the string value are written as computed here, never kept from
                    // the stored row.
                    updateEnumElementPStmt.setString(2, elementLabelRBKey);
                    updateEnumElementPStmt.setString(3, description != null ? description : userDefEnumElement.getDescription());
                    updateEnumElementPStmt.setString(4, descriptionRBKey);
                    updateEnumElementPStmt.setLong(5, elementValue > -1 ? elementValue : userDefEnumElement.getNumericValue());
                    updateEnumElementPStmt.setString(6, elementStrValue);
                    Timestamp updateTime = new java.sql.Timestamp(new java.util.Date().getTime());
                    updateEnumElementPStmt.setTimestamp(7, updateTime);
                    updateEnumElementPStmt.setString(8, elementFQKey);
                    updateEnumElementPStmt.setLong(9, enumPK);
                    // The history record is written after this update but from the row read before
                    // it, so it keeps the old values.
                    updateEnumElementPStmt.executeUpdate();
                    
                    // Create historical record
                    createHistoryRecord(conn, userDefEnumElement);
                    
                    // Increment the count
                    updatedEnumElementsCount++;
            	}
            }
            
            /*
             * Now enum element exists for sure and we can obtain the ELEMENT_ID.
             * Lets work with enum element attributes now.
             * We will also update or create appropriate rows in the EnumElementAttribute table
             */
            // If the insert branch's read-back finds no row, userDefEnumElement is null here and
            // the resulting exception rolls back the whole run.
            long elementPK = userDefEnumElement.getElementId();

            // Attributes are handled one at a time and independently, so the unspecified iteration
            // order of the HashMap does not change the result.
            Iterator it = elementAttributesMap.keySet().iterator();
            // Prepare the lookup statement once for all the element attributes
            if (getEnumElementAttributePStmt == null) {
                getEnumElementAttributePStmt = conn.prepareStatement(getEnumElementAttributeSQL);
            }
            while (it.hasNext()) {
                String attributeName = (String) it.next();
                String attributeValue = (String) elementAttributesMap.get(attributeName);
                String attributeFQKey = elementFQKey + "." + attributeName;

                // 1 ELEMENT_ID 2 ATTR_NAME
                getEnumElementAttributePStmt.setObject(1, elementPK);
                getEnumElementAttributePStmt.setObject(2, attributeName);
                // Each attribute is matched by element id and attribute name, e.g. element 42 with
                // attribute name.
                ResultSet rs = getEnumElementAttributePStmt.executeQuery();
                if (rs!=null && rs.next()) {
                    // Update enum element attribute
                    UserDefEnumElementAttribute enumElementAttribute = new UserDefEnumElementAttribute(rs);
                    // An unchanged value writes nothing, neither an update nor a history row.
                    if (!compareStrings(enumElementAttribute.getAttributeValue(), attributeValue)) {
                        m_logger.log(ODLLevel.TRACE, "Updating enum element attribute [" + attributeFQKey + "] with new value [" + attributeValue + "]");

                        if (updateEnumElementAttributePStmt == null) {
                            updateEnumElementAttributePStmt = conn.prepareStatement(updateEnumElementAttributeSQL);
                        }
                        // ATTR_VALUE = ?, UPDATE_TIME =? where ELEMENT_ID=? and ATTR_NAME=?";

                        updateEnumElementAttributePStmt.setString(1, attributeValue);
                        Timestamp updateTime = new java.sql.Timestamp(new java.util.Date().getTime());
                        updateEnumElementAttributePStmt.setTimestamp(2, updateTime);
                        // ELEMENT_ID
                        updateEnumElementAttributePStmt.setLong(3, elementPK);
                        // ATTR_NAME
                        updateEnumElementAttributePStmt.setString(4, attributeName);
                        // Execute the update
                        updateEnumElementAttributePStmt.executeUpdate();
                        
                        // Create historical record
                        createHistoryRecord(conn, enumElementAttribute);
                        
                        // Increment the count
                        updatedEnumElementAttributesCount++;
                    }
                } else {
                    // This is an insert scenario. Insert a new row
                    m_logger.log(ODLLevel.TRACE, "Inserting new row for enum element attribute [" + attributeFQKey + "] with value [" + attributeValue + "]");

					// Eight parameters in both forms; PROP_NAME is the full attribute key, e.g.
					// foo.enum.bar.name, and only the Oracle form fills ATTR_ID from its sequence.
					if (insertEnumElementAttributePStmt == null) {
						if (oaamDatabaseType.equals("Oracle")) {
							insertEnumElementAttributePStmt = conn
									.prepareStatement("insert into V_B_ENUM_ELMNT_ATTR (ATTR_ID, GLOBAL_ID, ELEMENT_ID, ATTR_NAME, ATTR_VALUE, PROP_NAME, NOTES, CREATE_TIME, UPDATE_TIME) values (V_B_ENUM_ELMNT_ATTR_SEQ.NEXTVAL,?,?,?,?,?,?,?,?)");
						} else {
							insertEnumElementAttributePStmt = conn
									.prepareStatement("insert into V_B_ENUM_ELMNT_ATTR (GLOBAL_ID, ELEMENT_ID, ATTR_NAME, ATTR_VALUE, PROP_NAME, NOTES, CREATE_TIME, UPDATE_TIME) values (?,?,?,?,?,?,?,?)");
						}
					}

                    // 1: GlOBALID, 2: ELEMENT_ID, 3: ATTR_NAME, 4: ATTR_VALUE, 5: PROP_NAME, 6: NOTES, 7 CREATE_TIME, 8 UPDATE_TIME

                    String globalId = generateUID();
                    insertEnumElementAttributePStmt.setString(1, globalId); // Global
                                                                            // ID
                    insertEnumElementAttributePStmt.setLong(2, elementPK); // elementId
                                                                         // (Foreign
                                                                         // key)
                    insertEnumElementAttributePStmt.setString(3, attributeName); // attr
                                                                            // name
                    insertEnumElementAttributePStmt.setString(4, attributeValue); // attr
                                                                                // value
                    insertEnumElementAttributePStmt.setString(5, attributeFQKey); // PROP_NAME
                                                                            // (key+elementname+attrname)
                    insertEnumElementAttributePStmt.setString(6, ""); // notes

                    Date currentTime = new java.util.Date();
                    Timestamp createTime = new java.sql.Timestamp(currentTime.getTime());
                    insertEnumElementAttributePStmt.setTimestamp(7, createTime);
                    insertEnumElementAttributePStmt.setTimestamp(8, createTime);

                    insertEnumElementAttributePStmt.execute();
                    insertedEnumElementAttributesCount++;
                    
                    // Debug statement
                    m_logger.log(ODLLevel.TRACE, "Inserted Enum Element Attributes Count = [" + insertedEnumElementAttributesCount + "], " +
                            "updatedEnumElementAttributesCount = [" + updatedEnumElementAttributesCount + "]");
                }
            }
            
        } catch (Throwable t) {
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }

    // we will add the enum name to the list and intialize the value
    private HashMap handleEnum(String enumKey, Object value) {
        // Creates the enum's element map the first time the key is seen and returns the same map
        // afterwards, so keys for one enum can arrive in any order. The value argument is not
        // stored here; doUpgrade keeps every value in allPropertiesMap.
        HashMap elementsMap = (HashMap) enumsElementsMap.get(enumKey);
        if (elementsMap == null) {
            elementsMap = new HashMap();
            enumsElementsMap.put(enumKey, elementsMap);
        }
        return elementsMap;
    }

    // We will add the enum element key to the list
    // Also add the enum element key to the enum name list
    private HashMap handleEnumElement(String enumKey, String enumElementKey, Object value) {
        // Calling handleEnum first registers the enum even when its .enum key comes later or is
        // absent; an enum that is never given a description is later skipped.
        HashMap elementsMap = handleEnum(enumKey, null);
        HashMap enumAttributesMap = (HashMap) elementsMap.get(enumElementKey);
        if (enumAttributesMap == null) {
            enumAttributesMap = new HashMap();
            elementsMap.put(enumElementKey, enumAttributesMap);
        }
        return enumAttributesMap;
    }

    // We will add the enum element attribute name to the list
    // We will also add the enum attribute name to the enum element list
    // Also add the enum element key to the enum name list
    private void handleEnumElementAttribute(String enumKey, String enumElementKey, String enumAttributeName, Object enumAttributeValue) {
        // First add the enum element key
        HashMap enumAttributesMap = handleEnumElement(enumKey, enumElementKey, null);
        // Store the attribute name and value
        enumAttributesMap.put(enumAttributeName, enumAttributeValue);
    }

    /**
     * Fills the first four history parameters: FROM_TIME is the old row's update time, TO_TIME is
     * now, ACCESS_LOGIN_ID is the fixed login mt_ua, and ACCESS_IP_ADDR is the local host address
     * as a number from ip2long, or -1 when it cannot be read. Every history insert binds its own
     * columns from parameter 5 on because of this order.
     */
    private void setCommonHistoryRecordValues(Connection conn, PreparedStatement pStmt, Date lastUpdateTime) throws SQLException, UpgradeException {
        pStmt.setTimestamp(1, new java.sql.Timestamp(lastUpdateTime.getTime()));

        Timestamp currentTimeStamp = new java.sql.Timestamp(new java.util.Date().getTime());
        pStmt.setTimestamp(2, currentTimeStamp);
        pStmt.setString(3, "mt_ua");
        // access ip address
        try {
            InetAddress addr = InetAddress.getLocalHost();
            pStmt.setLong(4, ip2long(addr.getHostAddress()));
        } catch (Exception e) {
            m_logger.log(ODLLevel.WARNING, "Error while trying to get IPAddress of localhost", e);
            pStmt.setLong(4, -1);
        }
    }
    
    /**
     * Copies an enum row, as read before its update, into V_B_ENUM_HIST, recording the span from
     * its old update time to now.
     */
    private void createHistoryRecord(Connection conn, UserDefEnum userDefEnum) throws UpgradeException {
        try {
            if (insertEnumHistoryPStmt == null) {
				if (oaamDatabaseType.equals("Oracle")) {
					insertEnumHistoryPStmt = conn
							.prepareStatement("insert into V_B_ENUM_HIST (LOG_ID, FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, ENUM_ID, GLOBAL_ID, PROP_NAME, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, NOTES) values (V_B_ENUM_HIST_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?,?)");
				} else {
					insertEnumHistoryPStmt = conn
							.prepareStatement("insert into V_B_ENUM_HIST (FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, ENUM_ID, GLOBAL_ID, PROP_NAME, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, NOTES) values (?,?,?,?,?,?,?,?,?,?,?,?)");
				}
            }

            // 1: FROM_TIME, 2: TO_TIME, 3: ACCESS_LOGIN_ID, 4: ACCESS_IP_ADDR

            setCommonHistoryRecordValues(conn, insertEnumHistoryPStmt, userDefEnum.getUpdateTime());
            // 5 ENUM_ID (Foreign Key), 6 GLOBAL_ID, 7 PROP_NAME, 8 LABEL, 9 LABEL_RBKEY, 10
            // DESCRIPTION, 11 DESC_RBKEY, 12 NOTES

            insertEnumHistoryPStmt.setLong(5, userDefEnum.getEnumId());// Foreign Key
            insertEnumHistoryPStmt.setString(6, userDefEnum.getGlobalId());// GlOBAL_ID

            insertEnumHistoryPStmt.setString(7, userDefEnum.getPropertyName());// PROP_NAME
            insertEnumHistoryPStmt.setString(8, userDefEnum.getLabel());// LABEL
            insertEnumHistoryPStmt.setString(9, userDefEnum.getLabelRBKey());// LABEL_RBKEY
            insertEnumHistoryPStmt.setString(10, userDefEnum.getDescription());// DESCRIPTION
            insertEnumHistoryPStmt.setString(11, userDefEnum.getDescriptionRBKey());// DESC_RBKEY
            insertEnumHistoryPStmt.setString(12, userDefEnum.getNotes());// notes

            insertEnumHistoryPStmt.execute();
        } catch (Throwable t) {
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }
    
    /**
     * Copies an element row, as read before its update and including number, string value and
     * enabled flag, into V_B_ENUM_ELMNT_HIST.
     */
    private void createHistoryRecord(Connection conn, UserDefEnumElement userDefEnumElement) throws UpgradeException {
        try {
            if (insertEnumElementHistoryPStmt == null) {
				if (oaamDatabaseType.equals("Oracle")) {
					insertEnumElementHistoryPStmt = conn
							.prepareStatement("insert into V_B_ENUM_ELMNT_HIST (LOG_ID, FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, ELEMENT_ID, ENUM_ID, GLOBAL_ID, PROP_NAME, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, NUM_VALUE, STR_VALUE, IS_ENABLED, NOTES) values (V_B_ENUM_ELMNT_HIST_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				} else {
					insertEnumElementHistoryPStmt = conn
							.prepareStatement("insert into V_B_ENUM_ELMNT_HIST (FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, ELEMENT_ID, ENUM_ID, GLOBAL_ID, PROP_NAME, LABEL, LABEL_RBKEY, DESCRIPTION, DESC_RBKEY, NUM_VALUE, STR_VALUE, IS_ENABLED, NOTES) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
            }

            // 1: FROM_TIME, 2: TO_TIME, 3: ACCESS_LOGIN_ID, 4: ACCESS_IP_ADDR
            setCommonHistoryRecordValues(conn, insertEnumElementHistoryPStmt, userDefEnumElement.getUpdateTime());

            // 5 ELEMENT_ID (Foreign Key)
			// 6 ENUM_ID
			// 7 GLOBAL_ID
			// 8 PROP_NAME
			// 9 LABEL
			// 10 LABEL_RBKEY
			// 11 DESCRIPTION
			// 12 DESC_RBKEY
			// 13 NUM_VALUE
			// 14 STR_VALUE
			// 15 IS_ENABLED
			// 16 NOTES

            insertEnumElementHistoryPStmt.setLong(5, userDefEnumElement.getElementId());// Foreign
                                                                                // Key
            insertEnumElementHistoryPStmt.setLong(6, userDefEnumElement.getEnumId());// ENUM_ID
            insertEnumElementHistoryPStmt.setString(7, userDefEnumElement.getGlobalId());// GlOBAL_ID
            insertEnumElementHistoryPStmt.setString(8, userDefEnumElement.getPropertyName());// PROP_NAME
            insertEnumElementHistoryPStmt.setString(9, userDefEnumElement.getLabel());// LABEL
            insertEnumElementHistoryPStmt.setString(10, userDefEnumElement.getLabelRBKey());// LABEL_RBKEY
            insertEnumElementHistoryPStmt.setString(11, userDefEnumElement.getDescription());// DESCRIPTION
            insertEnumElementHistoryPStmt.setString(12, userDefEnumElement.getDescriptionRBKey());// DESC_RBKEY
            insertEnumElementHistoryPStmt.setLong(13, userDefEnumElement.getNumericValue());// NUM_VALUE
            insertEnumElementHistoryPStmt.setString(14, userDefEnumElement.getStringValue());// STR_VALUE
            insertEnumElementHistoryPStmt.setInt(15, userDefEnumElement.getIsEnabled());// IS_ENABLED
            insertEnumElementHistoryPStmt.setString(16, userDefEnumElement.getNotes());// NOTES

            insertEnumElementHistoryPStmt.execute();
        } catch (Throwable t) {
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }

    /**
     * Copies an attribute row, as read before its update, into V_B_ENUM_ELMNT_ATTR_HIST with its
     * attribute and element ids.
     */
    private void createHistoryRecord(Connection conn, UserDefEnumElementAttribute userDefEnumElementAttribute) throws UpgradeException {
        try {
            if (insertEnumElementAttributeHistoryPStmt == null) {
				if (oaamDatabaseType.equals("Oracle")) {
					insertEnumElementAttributeHistoryPStmt = conn
							.prepareStatement("insert into V_B_ENUM_ELMNT_ATTR_HIST (LOG_ID, FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, ATTR_ID, ELEMENT_ID, GLOBAL_ID, PROP_NAME, ATTR_NAME, ATTR_VALUE, NOTES) values (V_B_ENUM_ELMNT_ATTR_HIST_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?)");
				} else {
					insertEnumElementAttributeHistoryPStmt = conn
							.prepareStatement("insert into V_B_ENUM_ELMNT_ATTR_HIST (FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, ATTR_ID, ELEMENT_ID, GLOBAL_ID, PROP_NAME, ATTR_NAME, ATTR_VALUE, NOTES) values (?,?,?,?,?,?,?,?,?,?,?)");
				}
            }

            // 1: FROM_TIME, 2: TO_TIME, 3: ACCESS_LOGIN_ID, 4: ACCESS_IP_ADDR

            setCommonHistoryRecordValues(conn, insertEnumElementAttributeHistoryPStmt, userDefEnumElementAttribute.getUpdateTime());

            // 5 ATTR_ID
			// 6 ELEMENT_ID 
			// 7 GLOBAL_ID 
			// 8 PROP_NAME 
			// 9 ATTR_NAME
			// 10 ATTR_VALUE 
			// 11 NOTES 

            insertEnumElementAttributeHistoryPStmt.setLong(5, userDefEnumElementAttribute.getAttributeId());// ATTR_ID
            insertEnumElementAttributeHistoryPStmt.setLong(6, userDefEnumElementAttribute.getElementId());// ELEMENT_ID
            insertEnumElementAttributeHistoryPStmt.setString(7, userDefEnumElementAttribute.getGlobalId());// GlOBAL_ID
            insertEnumElementAttributeHistoryPStmt.setString(8, userDefEnumElementAttribute.getPropertyName());// PROP_NAME
            insertEnumElementAttributeHistoryPStmt.setString(9, userDefEnumElementAttribute.getAttributeName());// ATTR_NAME
            insertEnumElementAttributeHistoryPStmt.setString(10, userDefEnumElementAttribute.getAttributeValue());// ATTR_VALUE
            insertEnumElementAttributeHistoryPStmt.setString(11, userDefEnumElementAttribute.getNotes());// NOTES

            insertEnumElementAttributeHistoryPStmt.execute();
        } catch (Throwable t) {
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }
    
    /**
     * Copies a V_B_CONFIG row into V_B_CONFIG_HIST, binding parameters 1 to 4 through
     * setCommonHistoryRecordValues as the other history methods do.
     */
    private void createHistoryRecord(Connection conn, OAAMProperty oaamProperty) throws UpgradeException {
        try {
            if (insertPropertyHistoryPStmt == null) {
				if (oaamDatabaseType.equals("Oracle")) {
					insertPropertyHistoryPStmt = conn
							.prepareStatement("insert into V_B_CONFIG_HIST (LOG_ID, FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, CONFIG_ID, GLOBAL_ID, CONFIG_NAME, CONFIG_VALUE, CONFIG_TYPE, IS_SECURE, DESCRIPTION, NOTES, VERSION_NUM) values (V_B_CONFIG_HIST_SEQ.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?,?,?)");
				} else {
					insertPropertyHistoryPStmt = conn
							.prepareStatement("insert into V_B_CONFIG_HIST (FROM_TIME, TO_TIME, ACCESS_LOGIN_ID, ACCESS_IP_ADDR, CONFIG_ID, GLOBAL_ID, CONFIG_NAME, CONFIG_VALUE, CONFIG_TYPE, IS_SECURE, DESCRIPTION, NOTES, VERSION_NUM) values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
				}
            }

            // 1: FROM_TIME, 2: TO_TIME, 3: ACCESS_LOGIN_ID, 4: ACCESS_IP_ADDR

            setCommonHistoryRecordValues(conn, insertPropertyHistoryPStmt, oaamProperty.getUpdateTime());

            // 5 CONFIG_ID (Foreign Key)
			// 6 GLOBAL_ID 
			// 7 CONFIG_NAME 
			// 8 CONFIG_VALUE 
			// 9 CONFIG_TYPE 
			// 10 IS_SECURE 
			// 11 DESCRIPTION 
			// 12 NOTES
			// 13 VERSION_NUM

            insertPropertyHistoryPStmt.setLong(5, oaamProperty.getConfigId());// Foreign
                                                                         // Key
            insertPropertyHistoryPStmt.setString(6, oaamProperty.getGlobalId());// GlOBAL_ID
            insertPropertyHistoryPStmt.setString(7, oaamProperty.getConfigName());// CONFIG_NAME
            insertPropertyHistoryPStmt.setString(8, oaamProperty.getConfigValue());// CONFIG_VALUE
            insertPropertyHistoryPStmt.setInt(9, oaamProperty.getConfigType());// CONFIG_TYPE
            insertPropertyHistoryPStmt.setInt(10, oaamProperty.getIsSecure());// IS_SECURE
            insertPropertyHistoryPStmt.setString(11, oaamProperty.getDescription());// DESCRIPTION
            insertPropertyHistoryPStmt.setString(12, oaamProperty.getNotes());// NOTES
            insertPropertyHistoryPStmt.setLong(13, oaamProperty.getVersionNum());// VERSION_NUM

            insertPropertyHistoryPStmt.execute();
        } catch (Throwable t) {
            if (t instanceof UpgradeException) {
                throw (UpgradeException) t;
            } else {
                m_logger.log(ODLLevel.ERROR, "UNEXPECTED_EXCEPTION", t);
                String msg = ResourceBundleManager.getPluginsString("UNEXPECTED_EXCEPTION");
                throw new UpgradeException(msg, t);
            }
        }
    }

    /**
     * Builds a global id as the counter, an underscore, then 32 lowercase hex digits of the MD5 of
     * a hash code, the current time and a random long. The static counter keeps prefixes distinct
     * within the process, and the hashed part spreads ids across processes.
     */
    private String generateUID() {
        MessageDigest md5 = null;
        // Starting value; any exception below is swallowed, and the method returns whatever uid
        // last held.
        String uid = String.valueOf(new Object().hashCode());

		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}

		try {
			String prefix = null;
			synchronized (lockObject) {
				prefix = String.valueOf(uidCounter++);
				try {
					// wait(1) releases the lock and pauses for about a millisecond, so
					// back-to-back calls tend to read different times.
					lockObject.wait(1);
				} catch (Exception ex) {
				}
			}
			long time = System.currentTimeMillis();
			long r = rand.nextLong();

			uid = uid + "-" + time + "-" + r;

			md5.update(uid.getBytes());

			byte[] digest = md5.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking gives 0 to 255, and values below 16 get a leading zero so every byte is
				// two digits, e.g. 10 becomes 0a; the 16 digest bytes give 32 digits.
				int unsignedByte = digest[i] & 0xff;
				if (unsignedByte < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(unsignedByte));
			}

			uid = prefix + "_" + sb.toString();
        } catch (Exception e) {
        }
        m_logger.log(ODLLevel.TRACE, "Generated Global Id = [" + uid + "]");
        return uid;
    }
 
    /**
     * Null-safe equality: two nulls are equal, one null against a value is unequal, and otherwise
     * String.equals decides.
     */
    private boolean compareStrings(String string1, String string2) {
    	if (string1 == null && string2 == null) {
    		return true;
    	} else if (string1!= null && string2 ==null) {
    		return false;
    	} else if (string1 == null && string2 !=null) {
    		return false;
    	} else if (string1.equals(string2)) {
    		return true;
    	}
    	return false;
    }

	private long ip2long(String ipString) {

		try {
			if ((ipString == null) || (ipString.length() == 0)) {
				return -1;
			}
			ipString = ipString.trim();
			StringTokenizer st = new StringTokenizer(ipString, ".");
			if (st.countTokens() != 4) {
				m_logger.log(ODLLevel.WARNING, "ip2long() IPString = ["
						+ ipString + "]. Got only [" + st.countTokens()
						+ "] tokens instead of 4");
				return -1;
			}
			// The first part goes into the top byte and each later part 8 bits lower, ending at
			// shift 0.
			int shift = 24; // 4 bytes, we need to shift left
			long val = 0; // initialize the result
			int position = 0;
			while (st.hasMoreTokens()) {
				long longValue = Long.parseLong(st.nextToken());

				if (longValue < 0 || longValue > 255) {
					m_logger.log(ODLLevel.WARNING, ("IPString = [" + ipString),
							("]" + longValue + "Value " + longValue
									+ " found in position " + position + " is not between 0 to 255"));
					return -1;
				} else {
				    val += (longValue << shift);
					shift -= 8;
				}
				position++;
			}
			return val;
		} catch (Exception ex) {
			m_logger.log(ODLLevel
							.WARNING,
							"Error while converting IPAddress to long. IPString = ["
									+ ipString + "]", ex.toString());
			return -1;
		}
	}
	


    /**
     * The getters report the counts gathered by doUpgrade and are meant to be read after it
     * returns.
     */
    public int getInsertedPropertiesCount() {
        return insertedPropertiesCount;
    }

    public int getUpdatedPropertiesCount() {
        return updatedPropertiesCount;
    }

    public int getInsertedEnumsCount() {
        return insertedEnumsCount;
    }

    public int getUpdatedEnumsCount() {
        return updatedEnumsCount;
    }

    public int getInsertedEnumElementsCount() {
        return insertedEnumElementsCount;
    }

    public int getUpdatedEnumElementsCount() {
        return updatedEnumElementsCount;
    }

    public int getInsertedEnumElementAttributesCount() {
        return insertedEnumElementAttributesCount;
    }

    public int getUpdatedEnumElementAttributesCount() {
        return updatedEnumElementAttributesCount;
    }
}
