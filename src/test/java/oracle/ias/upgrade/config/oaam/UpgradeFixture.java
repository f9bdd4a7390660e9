/*
 * Sets up each test's world and drives the plug-in the way the host does. The constructor opens an
 * H2 database in the requested mode, creates a minimal JPS configuration and fills the response
 * settings. Tests can add settings with set() and database rows with putConfig(). set() only
 * records values: they reach the plug-in when load() or run() writes the whole set to a file and
 * loads it into the shared Environment. rows() and summary() build the strings the tests compare
 * against.
 */
package oracle.ias.upgrade.config.oaam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;

/**
 * Test helper: an H2 database in memory made from the schema, a domain folder with its JPS
 * configuration, and a response file that is loaded into the host's environment before each run.
 */
class UpgradeFixture {

    /**
     * These are the two OAAM_DATABASE_TYPE values the tests use; they also choose the H2 mode.
     */
    static final String ORACLE = "Oracle";
    static final String SQL_SERVER = "Microsoft SQL Server";

    /**
     * A class-wide counter gives each fixture its own database name (oaam1, oaam2, and so on), so
     * no test sees another test's rows.
     */
    private static int databases = 0;

    final Path dir;
    final Connection conn;
    private final Properties response = new Properties();

    UpgradeFixture(Path dir, String databaseType, boolean withSchema) throws Exception {
        this.dir = dir;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM.
        // OAAM_CONNECT_STRING gets this string without the MODE part.
        String connectString = "mem:oaam" + (++databases) + ";DB_CLOSE_DELAY=-1";
        // Any type other than ORACLE gets SQL Server mode.
        String mode = ORACLE.equals(databaseType) ? "Oracle" : "MSSQLServer";
        // The first connection creates the H2 database with this user and password, so the
        // plug-in's connections must use the same values, which are set as OAAM_USER_NAME and
        // OAAM_PASSWORD below.
        conn = DriverManager.getConnection("jdbc:h2:" + connectString + ";MODE=" + mode, "oaam", "secret");
        if (withSchema) {
            // The script path is relative to the working directory, so tests must run from the
            // project folder.
            conn.createStatement().execute("RUNSCRIPT FROM 'src/main/sql/oaam_schema.sql'");
        }
        // Writes a minimal JPS configuration under the domain folder that DOMAIN_ROOT_DIR names
        // below; a test can delete it to make opening the credential store fail.
        writeFile(jpsConfig(), "<jpsConfig/>");
        set("OAAM_DATABASE_TYPE", databaseType);
        set("OAAM_USER_NAME", "oaam");
        set("OAAM_PASSWORD", "secret");
        set("OAAM_CONNECT_STRING", connectString);
        set("DOMAIN_ROOT_DIR", dir.resolve("domain").toString());
    }

    void set(String key, String value) {
        response.setProperty(key, value);
    }

    Path jpsConfig() {
        return dir.resolve("domain/config/fmwconfig/jps-config-jse.xml");
    }

    /** Writes a file under WEB-INF/classes of the web app folder and returns that folder. */
    static Path writeWebAppFile(Path webApp, String file, String content) throws Exception {
        // The file name may include subfolders, as in bharosa_properties/bharosa_asa.properties.
        writeFile(webApp.resolve("WEB-INF/classes/" + file), content);
        return webApp;
    }

    /**
     * Creates any missing folders and replaces an existing file.
     */
    static void writeFile(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    /** Writes the response file and loads it, as the start does. */
    void load() throws Exception {
        // The response file is written again on every load, so settings changed with set() after
        // an earlier run take effect.
        Path responseFile = dir.resolve("response.properties");
        try (var out = Files.newOutputStream(responseFile)) {
            response.store(out, null);
        }
        // Environment.load clears what was loaded before, so no setting from an earlier fixture
        // carries over.
        Environment.getEnvironment().load(responseFile.toString());
    }

    /** Loads the response file and runs the plug-in as the host does. */
    OAAMConfigUpgrade run() throws Exception {
        load();
        // Unlike UpgradeHost, this does not run isValidOAAMDatabase first. createUpgradeItems must
        // come before doUpgrade. The plug-in is returned so tests can read getPostUpgradeText.
        OAAMConfigUpgrade upgrade = new OAAMConfigUpgrade("OAAM", "OAAM configuration");
        upgrade.createUpgradeItems();
        upgrade.doUpgrade(new UpgradeProgress());
        return upgrade;
    }

    /** Each row of the query as its columns joined by "|". */
    List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // String.valueOf and append print a null column as "null" and a boolean as true or
                // false, which is how the enum test compares ENUM_ID.
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= columns; i++) {
                    row.append('|').append(rs.getObject(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    void putConfig(String name, String value) throws Exception {
        // The statement runs on the fixture's connection. With JDBC's default auto-commit the row
        // is visible at once to the plug-in's own connections. GLOBAL_ID is "test-" plus the name.
        PreparedStatement insert = conn.prepareStatement("insert into V_B_CONFIG (CONFIG_ID, GLOBAL_ID, CONFIG_NAME, CONFIG_VALUE, CREATE_TIME, UPDATE_TIME) values (NEXT VALUE FOR V_B_CONFIG_SEQ, ?, ?, ?, ?, ?)");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        insert.setString(1, "test-" + name);
        insert.setString(2, name);
        insert.setString(3, value);
        insert.setTimestamp(4, now);
        insert.setTimestamp(5, now);
        insert.execute();
    }

    /**
     * Builds the eight summary lines in the exact order and wording that getPostUpgradeText must
     * return.
     */
    static String[] summary(int insertedProperties, int updatedProperties, int insertedEnums, int updatedEnums,
                            int insertedElements, int updatedElements, int insertedAttributes, int updatedAttributes) {
        return new String[] {
            "Number of inserted properties = " + insertedProperties,
            "Number of updated properties = " + updatedProperties,
            "Number of inserted enums = " + insertedEnums,
            "Number of updated enums = " + updatedEnums,
            "Number of inserted enum elements = " + insertedElements,
            "Number of updated enum elements = " + updatedElements,
            "Number of inserted enum element attributes = " + insertedAttributes,
            "Number of updated enum element attributes = " + updatedAttributes
        };
    }
}
