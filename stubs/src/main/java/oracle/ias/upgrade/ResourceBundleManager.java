// Stand-in for the host program's message lookup: the host cannot be had here. It reads the
// plug-in's message bundle, src/main/resources/oracle/ias/upgrade/config/oaam/oaam_messages.properties.
package oracle.ias.upgrade;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceBundleManager {

    private static final String PLUGINS_BUNDLE = "oracle.ias.upgrade.config.oaam.oaam_messages";

    public static String getPluginsString(String key) {
        return getPluginsString(key, new Object[0]);
    }

    /**
     * The key's message with its arguments filled in; a key that the bundle lacks gives the key.
     */
    public static String getPluginsString(String key, Object[] args) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(PLUGINS_BUNDLE).getString(key), args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
