/*
 * Drives the OAAM configuration upgrade as a ConfigUpgrade plugin: createUpgradeItems builds the
 * work list, doUpgrade runs it, and getPostUpgradeText reports counters gathered during the run.
 * The list holds a properties item followed by a keystores item, and doUpgrade dispatches to them
 * in that order, so properties are upgraded before keys move to the credential store. The
 * properties item is also kept in its own field because the summary text reads its counts after
 * the run. The static isValidOAAMDatabase lets a caller confirm that a connection reaches a schema
 * holding VCRYPT_DB_PATCHES.
 */
package oracle.ias.upgrade.config.oaam;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.HomeManager;
import oracle.ias.upgrade.LoggingManager;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.config.ConfigUpgrade;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;

/**
 * Upgrades the OAAM configuration to the new format
 *
 */
public class OAAMConfigUpgrade extends ConfigUpgrade {

    /**
     * Taken from the base class in the constructor and used to log unexpected failures in
     * doUpgrade.
     */
    private Logger m_logger;
    private List<String> m_docList;


    /**
     * Set only by createUpgradeItems; getPostUpgradeText dereferences it, so that method needs
     * createUpgradeItems to have run first or it throws NullPointerException.
     */
    private OAAMPropertiesUpgrade propertiesUpgrade=null;


    public OAAMConfigUpgrade(String pluginName, String displayName) {
        super(pluginName, displayName);

        m_logger = getLogger();
    }

    /* (non-Javadoc)
     * @see oracle.ias.upgrade.config.ConfigUpgrade#createUpgradeItems()
     */
    @Override
    public void createUpgradeItems() throws UpgradeException {

        // A fresh list on each call, so calling it again replaces the items instead of adding
        // duplicates.
        m_upgradeItems = new ArrayList<ConfigUpgradeItem>();

        // create up the items that upgrade the config for this product.
        // These need to be added to the m_upgradeItems list

        String srcHome = HomeManager.getSourceHomePath();
        String srcHost = HomeManager.getSourceHost();
        String srcVersion = HomeManager.getSourceVersion();
        String srcHomeName = HomeManager.getSourceHomeName();
        String srcInstallType = HomeManager.getSourceInstallType();
        String srcPatchVersion = HomeManager.getSourcePatchVersion();
        String destHome = HomeManager.getDestHomePath();
        String destHost = HomeManager.getDestHost();
        String destInstance = HomeManager.getDestInstancePath();
        String destVersion = HomeManager.getDestVersion();
        boolean isAnyRemote = HomeManager.isDestHostRemote();

        String srcHomeVersion = this.getSourceVersion();
        String destHomeVersion = this.getDestVersion();


        propertiesUpgrade=new OAAMPropertiesUpgrade(this);
        m_upgradeItems.add(propertiesUpgrade);

        OAAMKeystoresUpgrade keystoreUpgrade = new OAAMKeystoresUpgrade(this);
        m_upgradeItems.add(keystoreUpgrade);
    }
    
    /**
     * Returns true or throws; it never returns false. Any SQLException, whether the table is
     * missing or the connection fails, is logged with its cause and becomes an UpgradeException
     * carrying the OAAM_OAAM_TABLE_NOTFOUND message.
     */
    public static boolean isValidOAAMDatabase(Connection conn) throws UpgradeException {       
        try {
            String sqlStmt = "select 1 from VCRYPT_DB_PATCHES";
            // try-with-resources closes the statement even when execute throws; no rows are read,
            // only whether the query runs.
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sqlStmt);
            }
                       
         } catch(SQLException sqlException){
             String msg = ResourceBundleManager.getPluginsString("OAAM_OAAM_TABLE_NOTFOUND");               
             LoggingManager.getLogger().log(ODLLevel.ERROR, msg, sqlException);                                                       
            throw new UpgradeException(msg);             
         } 

        return true;
        
    }


    /* (non-Javadoc)
     * @see oracle.ias.upgrade.config.ConfigUpgrade#doUpgrade(oracle.ias.upgrade.UpgradeProgress)
     */
    @Override
    public void doUpgrade(UpgradeProgress progress) throws UpgradeException {

        try {

        // Items run in list order; an item of any other type would only be logged and reported to
        // progress, with nothing upgraded.
        for (ConfigUpgradeItem item : m_upgradeItems) {
            logStartUpgradeItem(item.getName());
            // tell the progress monitor what we are currently processing
            progress.processingConfigDoc(item.getName());
            //Call the doUpgrade in the item. item is an OAAMPropertiesUpgrade or an OAAMKeystoresUpgrade
            if(item instanceof OAAMPropertiesUpgrade)
              ((OAAMPropertiesUpgrade)item).doUpgrade(progress);
            else if(item instanceof OAAMKeystoresUpgrade)
               ((OAAMKeystoresUpgrade)item).doUpgrade(progress);
                        
           
            logFinishUpgradeItem(item.getName());
        }
        }
        catch (UpgradeException ue) {
            // Rethrown unchanged so an item's own message is not replaced by the generic one
            // below.
            throw ue;
        }
        catch (Throwable ex) {
            m_logger.log(ODLLevel.ERROR,"UNEXPECTED_EXCEPTION", ex);
            String msg = ResourceBundleManager.getPluginsString( "UNEXPECTED_EXCEPTION");
            throw new UpgradeException(msg, ex);
        }
    }
    
    /**
     * Eight summary lines, one per counter the properties item kept during doUpgrade.
     */
    public String[] getPostUpgradeText() throws UpgradeException {
        
        return new String[] {
                "Number of inserted properties = "+propertiesUpgrade.getInsertedPropertiesCount(),
                "Number of updated properties = "+propertiesUpgrade.getUpdatedPropertiesCount(),                
                "Number of inserted enums = "+propertiesUpgrade.getInsertedEnumsCount(),
                "Number of updated enums = "+propertiesUpgrade.getUpdatedEnumsCount(),
                "Number of inserted enum elements = "+propertiesUpgrade.getInsertedEnumElementsCount(),
                "Number of updated enum elements = "+propertiesUpgrade.getUpdatedEnumElementsCount(),
                "Number of inserted enum element attributes = "+propertiesUpgrade.getInsertedEnumElementAttributesCount(),
                "Number of updated enum element attributes = "+propertiesUpgrade.getUpdatedEnumElementAttributesCount()
        };
    }

    /**
     * @return the docList
     */
    public List<String> getDocList() {
        return m_docList;
    }


}
