// Stand-in for the host program's upgrade environment: the host cannot be had here. Its values
// come from the response file (Java properties) that the start loads.
package oracle.ias.upgrade;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Environment {

    private static final Environment ENVIRONMENT = new Environment();

    private final Properties response = new Properties();

    public static Environment getEnvironment() {
        return ENVIRONMENT;
    }

    /**
     * Loads the response file; it replaces whatever was loaded before.
     */
    public void load(String responseFile) throws IOException {
        try (InputStream in = new FileInputStream(responseFile)) {
            response.clear();
            response.load(in);
        }
    }

    String get(String key) {
        return response.getProperty(key);
    }

    public String getOaamArmDir() {
        return get("OAAM_ARM_DIR");
    }

    public String getOaamAsaDir() {
        return get("OAAM_ASA_DIR");
    }

    public String getOaamDatabaseType() {
        return get("OAAM_DATABASE_TYPE");
    }

    public String getOaamUserName() {
        return get("OAAM_USER_NAME");
    }

    public String getOaamPassword() {
        return get("OAAM_PASSWORD");
    }

    public String getOaamConnectString() {
        return get("OAAM_CONNECT_STRING");
    }

    public WLSDomainRuntime getWlsDomainRuntime() {
        return new WLSDomainRuntime(get("DOMAIN_ROOT_DIR"));
    }
}
