/*
 * Moves OAAM encryption keys out of keystore files under the ARM web app into the JPS credential
 * store. doUpgrade checks that an ARM directory is configured, points the JPS configuration at the
 * domain's fmwconfig file, opens the credential store, then calls migrateKeyStore twice, first for
 * the database algorithm and then for the system algorithm. migrateKeyStore reads that algorithm's
 * keystore settings from OAAM properties, opens the file with getKeystore, extracts the key with
 * getKey and writes it, Base64 encoded, as a generic credential under the configured map name and
 * the key's alias. Property lookups go through OAAMUpgradeUtil, which the constructor gives this
 * plugin's logger.
 */
package oracle.ias.upgrade.config.oaam;

import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.upgrade.WLSDomainRuntime;
import oracle.ias.upgrade.config.ConfigUpgradeItem;
import oracle.ias.upgrade.exception.UpgradeException;
import oracle.security.jps.JpsContext;
import oracle.security.jps.JpsContextFactory;
import oracle.security.jps.JpsException;
import oracle.security.jps.service.credstore.Credential;
import oracle.security.jps.service.credstore.CredentialFactory;
import oracle.security.jps.service.credstore.CredentialStore;

/**
 * Upgrade the keystores files to the Credential Store
 *
 */
public class OAAMKeystoresUpgrade extends ConfigUpgradeItem {
    private OAAMConfigUpgrade oaamConfigUpgrade = null;
    private Logger m_logger = null;
    
    /**
     * Names of OAAM properties whose values are algorithm names; each algorithm name is spliced
     * into keys under cipherEnumName, so algorithm aes gives
     * bharosa.cipher.encryption.algorithm.enum.aes.keystoreFile.
     */
    private String dbEncryptionAlgorithmProperty = "bharosa.cipher.encryption.algorithm.default";
    private String systemEncryptionAlgorithmProperty = "bharosa.cipher.encryption.algorithm.system.default";
    private String cipherEnumName = "bharosa.cipher.encryption.algorithm.enum";
    
    public OAAMKeystoresUpgrade(OAAMConfigUpgrade oaamUpgrade) {
        super("OAAM Keystores Upgrade", "Keystores files");
        oaamConfigUpgrade = oaamUpgrade;
        m_logger = oaamUpgrade.getLogger();
        // Done here so OAAMUpgradeUtil logs through this plugin's logger before doUpgrade makes
        // any lookups.
        OAAMUpgradeUtil.setLogger(m_logger);
    }

    /* (non-Javadoc)
     * @see oracle.ias.upgrade.config.ConfigUpgradeItem#doUpgrade(oracle.ias.upgrade.UpgradeProgress)
     */
    public void doUpgrade(UpgradeProgress progress) throws UpgradeException {
    	          
        try {
            Environment environment = Environment.getEnvironment();
            String armWebAppPath = environment.getOaamArmDir();
            
            // A null or empty ARM path ends the item without error: no keys are migrated and the
            // JPS system property is left as it was.
            if ((armWebAppPath == null) || (armWebAppPath.length() == 0)) {
                m_logger.log(ODLLevel.INFO, "Skipping keystores migration to CSF since ARM is not selected for upgrade");
                return;
            }

            WLSDomainRuntime wlsDomainRuntime = environment.getWlsDomainRuntime();
            String domainHome = wlsDomainRuntime.getDomainRootDir();
            
            String jpsConfigFileName = OAAMUpgradeUtil.getUpgradeProperty("OAAM.JPS.config.file");    
            if ((jpsConfigFileName == null) || (jpsConfigFileName.length() == 0)) {
               jpsConfigFileName = "jps-config-jse.xml";
            }
            
            // For a domain root of /u01/domain and no configured name this gives
            // /u01/domain/config/fmwconfig/jps-config-jse.xml.
            String jpsContextFilePath = domainHome + "/config/fmwconfig/" + jpsConfigFileName;
            // Set as a JVM-wide system property before the context factory is asked for a context
            // below, and it stays set for the rest of the process.
            System.getProperties().setProperty("oracle.security.jps.config", jpsContextFilePath);        

            JpsContextFactory ctxFactory = JpsContextFactory.getContextFactory();
            JpsContext ctx = ctxFactory.getContext();
            CredentialStore store = (CredentialStore)ctx.getServiceInstance(CredentialStore.class);
            // Both keys go into this one map, told apart only by alias, so if both algorithms use
            // the same alias the second is skipped by the existing-credential check.
            String oaamCSFMapName = OAAMUpgradeUtil.getUpgradeProperty("OAAM.CSF.map.name");

          
            //Migrate the db key
            String dbEncryptionAlgorithm = OAAMUpgradeUtil.getOaamProperty(dbEncryptionAlgorithmProperty);
            // The boolean result is ignored; a key not held in a keystore only produces an info
            // message.
            migrateKeyStore(armWebAppPath, dbEncryptionAlgorithm, store, oaamCSFMapName);
            
            //Migrate the system key
            String systemEncryptionAlgorithm = OAAMUpgradeUtil.getOaamProperty(systemEncryptionAlgorithmProperty);
            migrateKeyStore(armWebAppPath, systemEncryptionAlgorithm, store, oaamCSFMapName);                  

        }
        catch (UpgradeException ue) {
            // UpgradeException passes through unchanged; JpsException and any other Throwable are
            // logged and wrapped alike with the UNEXPECTED_EXCEPTION message.
            throw ue;
        }
        catch (JpsException jpse) {
            m_logger.log(ODLLevel.ERROR,"UNEXPECTED_EXCEPTION", jpse);
            String msg = ResourceBundleManager.getPluginsString( "UNEXPECTED_EXCEPTION");
            throw new UpgradeException(msg, jpse);
        }
        catch (Throwable t) {
            m_logger.log(ODLLevel.ERROR,"UNEXPECTED_EXCEPTION", t);
            String msg = ResourceBundleManager.getPluginsString( "UNEXPECTED_EXCEPTION");
            throw new UpgradeException(msg, t);
        }
    }
    
        
    /**
     * Returns false when the algorithm's key is not held in a keystore, true when a credential is
     * written or already present, and throws when passwords are missing or the keystore or key
     * cannot be read. A null algorithm becomes the text null inside every property key built here.
     */
    private boolean migrateKeyStore(String webAppPath, String algorithm, CredentialStore store, String oaamCSFMapName) throws Exception {
                
        // Migrate only if the Key Retrieval class is KeystoreKeyRetrieval.
        
        String keyStoreRetrievalClass = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".keyRetrieval.classname");
        // A null class or any other class name means nothing is read from a keystore for this
        // algorithm.
        if ((keyStoreRetrievalClass == null) || (!keyStoreRetrievalClass.equals("com.bharosa.common.util.cipher.KeystoreKeyRetrieval"))) {
            m_logger.log(ODLLevel.INFO,"No migration is needed as the key is not stored in keystore. Please refer to OAAM Upgrade document for setting up encryption keys");
            return false;
        }
        
        
        // Now get the keystore properties
        String keyStoreFilename = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".keystoreFile");
        String keystorePassword = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".keystorePassword");
        String aliasPassword = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".aliasPassword");
        String passwordRetrievalClass = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".passwordRetrieval.classname");
        
        String keyStoreType = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".keystoreType");
        // The per-algorithm type wins; otherwise the shared default property is read with JCEKS
        // passed as the fallback.
        if (keyStoreType == null)
          keyStoreType = OAAMUpgradeUtil.getOaamProperty("bharosa.cipher.encryption.keystore.default.type","JCEKS");           

        String keyStoreAlias = OAAMUpgradeUtil.getOaamProperty(cipherEnumName+"."+algorithm+".alias");

        m_logger.log(ODLLevel.TRACE,"WebAppPath = ["+webAppPath+"], Algorithm = ["+algorithm+"], KeyStoreFileName = ["+
                     keyStoreFilename+"], KeyStorePassword = [****], AliasPassword = [****], PasswordRetrievalClass = ["+
                     passwordRetrievalClass+"]");
        
        // decode the passwords if the password retrieval class is SystemKSBase64PassRetrImpl
        if ((passwordRetrievalClass != null) && (passwordRetrievalClass.equals("com.bharosa.common.util.cipher.SystemKSBase64PassRetrImpl"))) {
            keystorePassword = Base64.decodeBase64(keystorePassword); 
            aliasPassword = Base64.decodeBase64(aliasPassword);           
        }
        
        // Make sure that the keystore passwords are available  
        if (keystorePassword == null || keystorePassword.length() == 0) {
            m_logger.log(ODLLevel.INCIDENT_ERROR, "Keystore password is null for the keystore ["+keyStoreFilename+"]. Cannot migrate the keystore");            
            String msg = ResourceBundleManager.getPluginsString("OAAM_KEYSTORE_MIGRATION_FAILED", new String[] {keyStoreAlias, keyStoreFilename});               
            throw new UpgradeException(msg);            
        }

        // Make sure that the key alias passwords are available
        if (aliasPassword == null || aliasPassword.length() == 0) {
            m_logger.log(ODLLevel.INCIDENT_ERROR, "Key alias password is null for the keystore ["+keyStoreFilename+"]. Cannot migrate the keystore");           
            String msg = ResourceBundleManager.getPluginsString("OAAM_KEYSTORE_MIGRATION_FAILED", new String[] {keyStoreAlias, keyStoreFilename});               
            throw new UpgradeException(msg);
        }
        
        // The keystore is opened and the key extracted before the existing-credential check, so a
        // wrong password or missing alias fails the upgrade even when the credential is already
        // present.
        KeyStore keyStore = getKeystore(webAppPath, keyStoreFilename, keyStoreType, keystorePassword);
        String keyBytes = getKey(keyStoreFilename, keyStore, aliasPassword, keyStoreAlias);

        // Do not migrate the file if a CSF Credential entry already exists with mapName and alias
        if (store.containsCredential(oaamCSFMapName, keyStoreAlias)) {
                m_logger.log(ODLLevel.WARNING, "CSF Credential already exists for mapName = ["+oaamCSFMapName+"], alias = ["+keyStoreAlias+"]. Not migrating the key from 10G");
                return true;
        }
        
        Credential gc = CredentialFactory.newGenericCredential(keyBytes);
        store.setCredential(oaamCSFMapName, keyStoreAlias, gc);
        // setCredential alone does not persist; store() writes the change out.
        store.store();
        m_logger.log(ODLLevel.INFO,"Created Credential with mapName = ["+oaamCSFMapName+"], alias = ["+keyStoreAlias+"]");
        
        return true;
    }
    
    
    /**
    * Returns the Base64 encoded key stored under the alias
    */
    private String getKey(String pKeyStoreFileName, KeyStore pKeyStore, String pPassword, String pAlias) throws UpgradeException {
        String retKey = null;
        try {
            // isKeyEntry is false for a certificate-only or absent alias, which leaves retKey null
            // and raises OAAM_KEY_ALIAS_NOT_FOUND.
            if (pKeyStore.isKeyEntry(pAlias)) {
                Key lKey = pKeyStore.getKey(pAlias, pPassword.toCharArray());
                // The key's raw encoded bytes, Base64 encoded into text; this text is the value
                // stored in the credential.
                retKey = new String(Base64.encodeBase64(lKey.getEncoded()));                
            }
            if (retKey == null) {
                m_logger.log(ODLLevel.ERROR, "Key not found for alias="+pAlias+new Throwable().fillInStackTrace());
                String msg = ResourceBundleManager.getPluginsString("OAAM_KEY_ALIAS_NOT_FOUND", new Object[]{pAlias, pKeyStoreFileName});               
                throw new UpgradeException(msg);
            }
        } catch (UpgradeException ue) {
            // Needed so the not-found exception above is not caught by the generic handler and
            // relabelled OAAM_CANNOT_RETRIEVE_KEY.
            throw ue;
        } catch (Exception e) {
            m_logger.log(ODLLevel.ERROR, "Exception while retrieving the Key pAlias = [" + pAlias + "] from keystore. This usually happens if the key alias password is wrong.", e);
            String msg = ResourceBundleManager.getPluginsString("OAAM_CANNOT_RETRIEVE_KEY", new Object[]{pAlias, pKeyStoreFileName});               
            throw new UpgradeException(msg, e);
        }
        return retKey;
    }

    /**
    * Returns keystore
    */
    private KeyStore getKeystore(String pWebAppPath, String pKeyStoreFilename, String pType, String pKeyStorePassword) throws Exception {        
        KeyStore retKeyStore = null;
        try {
            // An unknown type throws here and is caught below like a missing file or a wrong
            // password, all reported as OAAM_COULD_NOT_OPEN_KEYSTORE.
            retKeyStore = KeyStore.getInstance(pType);
            // try-with-resources closes the stream whether or not load succeeds.
            try (InputStream in = OAAMUpgradeUtil.getInputStream(pWebAppPath, pKeyStoreFilename)) {
                retKeyStore.load(in, pKeyStorePassword.toCharArray());
            }
        } catch (Exception e) {
            // Only the password length is logged, 0 when it is null.
            m_logger.log(ODLLevel.ERROR, "Exception while opening the keystore. This usually happens if the keystore file does not exist or if the keystore password is wrong. KeyStoreType = [" + pType + "], KeyStoreFilename = [" + pKeyStoreFilename + "], KeyStorePassword length = ["+(pKeyStorePassword != null? pKeyStorePassword.length(): 0)+"]", e);
            String msg = ResourceBundleManager.getPluginsString("OAAM_COULD_NOT_OPEN_KEYSTORE", new Object[]{pKeyStoreFilename});               
            throw new UpgradeException(msg, e);
        }
        return retKeyStore;
    }     

}
