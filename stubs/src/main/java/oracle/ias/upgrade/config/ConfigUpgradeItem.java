// Stand-in for the host program's upgrade item: the host cannot be had here.
package oracle.ias.upgrade.config;

public class ConfigUpgradeItem {

    private final String name;

    public ConfigUpgradeItem(String name, String description) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
