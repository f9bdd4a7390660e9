// Stand-in for the host program's base class of configuration-upgrade plug-ins: the host cannot
// be had here.
package oracle.ias.upgrade.config;

import java.util.List;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.LoggingManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.exception.UpgradeException;

public abstract class ConfigUpgrade {

    protected List<ConfigUpgradeItem> m_upgradeItems;

    private final String pluginName;
    private final String displayName;

    public ConfigUpgrade(String pluginName, String displayName) {
        this.pluginName = pluginName;
        this.displayName = displayName;
    }

    public abstract void createUpgradeItems() throws UpgradeException;

    public abstract void doUpgrade(UpgradeProgress progress) throws UpgradeException;

    public Logger getLogger() {
        return LoggingManager.getLogger();
    }

    public String getSourceVersion() {
        return HomeManager.getSourceVersion();
    }

    public String getDestVersion() {
        return HomeManager.getDestVersion();
    }

    protected void logStartUpgradeItem(String itemName) {
        getLogger().log(ODLLevel.INFO, displayName + " (" + pluginName + "): starting " + itemName);
    }

    protected void logFinishUpgradeItem(String itemName) {
        getLogger().log(ODLLevel.INFO, displayName + " (" + pluginName + "): finished " + itemName);
    }
}
