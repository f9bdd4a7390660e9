// Stand-in for the host program's record of the source and destination homes: the host cannot be
// had here. Every value comes from the response file that the start loads.
package oracle.ias.upgrade;

public class HomeManager {

    private static String get(String key) {
        return Environment.getEnvironment().get(key);
    }

    public static String getSourceHomePath() {
        return get("SOURCE_HOME_PATH");
    }

    public static String getSourceHost() {
        return get("SOURCE_HOST");
    }

    public static String getSourceVersion() {
        return get("SOURCE_VERSION");
    }

    public static String getSourceHomeName() {
        return get("SOURCE_HOME_NAME");
    }

    public static String getSourceInstallType() {
        return get("SOURCE_INSTALL_TYPE");
    }

    public static String getSourcePatchVersion() {
        return get("SOURCE_PATCH_VERSION");
    }

    public static String getDestHomePath() {
        return get("DEST_HOME_PATH");
    }

    public static String getDestHost() {
        return get("DEST_HOST");
    }

    public static String getDestInstancePath() {
        return get("DEST_INSTANCE_PATH");
    }

    public static String getDestVersion() {
        return get("DEST_VERSION");
    }

    public static boolean isDestHostRemote() {
        return Boolean.parseBoolean(get("DEST_HOST_REMOTE"));
    }
}
