/*
 * Checks how the plug-in moves the ARM database key out of a keystore and into the credential
 * store. makeWebApp runs once and builds two things: a JCEKS keystore holding one DESede key, and
 * ARM property files that point the default algorithm DESede_db at that keystore. Each test starts
 * from a fresh UpgradeFixture aimed at that shared folder. It runs the plug-in, then reads
 * credentials.properties, which sits beside the fixture's JPS configuration. A test that expects
 * nothing to be stored checks only that the file does not exist, because reading a missing file
 * would throw.
 */
package oracle.ias.upgrade.config.oaam;

import static oracle.ias.upgrade.config.oaam.UpgradeFixture.ORACLE;
import static oracle.ias.upgrade.config.oaam.UpgradeFixture.writeFile;
import static oracle.ias.upgrade.config.oaam.UpgradeFixture.writeWebAppFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import oracle.ias.upgrade.exception.UpgradeException;
import oracle.security.jps.JpsException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * All tests share one ARM web app folder: OAAMUpgradeUtil reads the ARM files once for the life of
 * its class. A test changes a setting by putting it in V_B_CONFIG, which wins over the files.
 */
class OAAMKeystoresUpgradeTest {

    /**
     * Each algorithm setting is this prefix plus the algorithm name and the setting, for example
     * ENUM + "DESede_db.alias".
     */
    private static final String ENUM = "bharosa.cipher.encryption.algorithm.enum.";

    @TempDir
    static Path shared;

    private static Path armWebApp;
    /**
     * Holds the value the credential store should end up with: the raw bytes of the generated key,
     * encoded in Base64.
     */
    private static String keyBase64;

    /**
     * This folder is new for each test, so each test's domain, JPS configuration and credential
     * store file start out absent.
     */
    @TempDir
    Path dir;

    private UpgradeFixture fixture;

    @BeforeAll
    static void makeWebApp() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DESede");
        SecretKey key = generator.generateKey();
        keyBase64 = java.util.Base64.getEncoder().encodeToString(key.getEncoded());
        // The keystore is JCEKS because a plain JKS keystore cannot hold a secret key entry.
        // load(null, null) creates it empty, and setEntry throws on a keystore that was never
        // loaded.
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        keyStore.load(null, null);
        // The entry password differs from the store password, so
        // wrongAliasPasswordCannotRetrieveTheKey can break the alias password alone.
        keyStore.setEntry("oaam_db_key", new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection("keypass".toCharArray()));

        armWebApp = shared.resolve("arm");
        // The file holds JCEKS data despite its .jks name; the keystoreType setting below names
        // JCEKS.
        Path keystoreFile = armWebApp.resolve("WEB-INF/classes/oaam_keystore.jks");
        Files.createDirectories(keystoreFile.getParent());
        try (var out = Files.newOutputStream(keystoreFile)) {
            keyStore.store(out, "storepass".toCharArray());
        }
        writeWebAppFile(armWebApp, "lookup.properties", "properties.filelist=bharosa_arm.properties");
        // The two passwords are written in Base64, because the properties hold keystore passwords
        // in that form.
        writeWebAppFile(armWebApp, "bharosa_arm.properties", String.join("\n",
                "sample.other=from file",
                "bharosa.cipher.encryption.algorithm.default=DESede_db",
                ENUM + "DESede_db.keyRetrieval.classname=com.bharosa.common.util.cipher.KeystoreKeyRetrieval",
                ENUM + "DESede_db.passwordRetrieval.classname=com.bharosa.common.util.cipher.SystemKSBase64PassRetrImpl",
                ENUM + "DESede_db.keystoreFile=oaam_keystore.jks",
                ENUM + "DESede_db.keystoreType=JCEKS",
                ENUM + "DESede_db.alias=oaam_db_key",
                ENUM + "DESede_db.keystorePassword=" + base64("storepass"),
                ENUM + "DESede_db.aliasPassword=" + base64("keypass")));
    }

    /**
     * getBytes uses the platform charset; for the ASCII passwords used here the bytes are the same
     * as UTF-8.
     */
    private static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes());
    }

    @BeforeEach
    void makeFixture() throws Exception {
        fixture = new UpgradeFixture(dir, ORACLE, true);
        // Only OAAM_ARM_DIR is set. No ASA folder is given, so these runs exercise the keystore
        // path against the shared ARM files.
        fixture.set("OAAM_ARM_DIR", armWebApp.toString());
    }

    private Path credentialStore() {
        // The credential store file is credentials.properties in the same folder as
        // jps-config-jse.xml.
        return fixture.jpsConfig().resolveSibling("credentials.properties");
    }

    private Properties credentials() throws Exception {
        Properties credentials = new Properties();
        try (InputStream in = Files.newInputStream(credentialStore())) {
            credentials.load(in);
        }
        return credentials;
    }

    @Test
    void keyIsStoredOnceInTheCredentialStore() throws Exception {
        fixture.run();
        assertEquals(keyBase64, credentials().getProperty("oaam/oaam_db_key"));

        // Overwrites the whole store with a different value under the same name. The second run
        // must keep it, so an existing entry is not replaced.
        writeFile(credentialStore(), "oaam/oaam_db_key=stored before");
        fixture.run();
        assertEquals("stored before", credentials().getProperty("oaam/oaam_db_key"));
    }

    @Test
    void wrongAliasPasswordCannotRetrieveTheKey() throws Exception {
        // A V_B_CONFIG row overrides the file's aliasPassword. It affects this test only, because
        // each fixture has its own database.
        fixture.putConfig(ENUM + "DESede_db.aliasPassword", base64("wrong"));

        UpgradeException e = assertThrows(UpgradeException.class, fixture::run);
        assertEquals("The key oaam_db_key could not be read from the keystore oaam_keystore.jks. Check the key alias and its password.", e.getMessage());
    }

    @Test
    void missingKeystorePasswordFailsTheMigration() throws Exception {
        // An algorithm whose settings lack the keystore password, in the database and the files.
        fixture.putConfig("bharosa.cipher.encryption.algorithm.default", "DESede_nopass");
        // These rows define the whole DESede_nopass algorithm in the database. No keystorePassword
        // exists for it anywhere, and aliasPassword is given without Base64.
        fixture.putConfig(ENUM + "DESede_nopass.keyRetrieval.classname", "com.bharosa.common.util.cipher.KeystoreKeyRetrieval");
        fixture.putConfig(ENUM + "DESede_nopass.keystoreFile", "oaam_keystore.jks");
        fixture.putConfig(ENUM + "DESede_nopass.alias", "oaam_db_key");
        fixture.putConfig(ENUM + "DESede_nopass.aliasPassword", "keypass");

        UpgradeException e = assertThrows(UpgradeException.class, fixture::run);
        assertEquals("The key oaam_db_key of the keystore oaam_keystore.jks was not migrated: the keystore password or the key alias password is missing.", e.getMessage());
        // The failed run must not leave a credential store file behind.
        assertFalse(Files.exists(credentialStore()));
    }

    @Test
    void otherKeyRetrievalOrNoArmStoresNothing() throws Exception {
        // Any key retrieval class other than KeystoreKeyRetrieval leaves nothing to migrate.
        fixture.putConfig(ENUM + "DESede_db.keyRetrieval.classname", "com.bharosa.common.util.cipher.FileKeyRetrieval");
        fixture.run();
        assertFalse(Files.exists(credentialStore()));

        // The same fixture is reused, so the FileKeyRetrieval row is still in the database; the
        // empty ARM folder setting is then also in force.
        fixture.set("OAAM_ARM_DIR", "");
        fixture.run();
        assertFalse(Files.exists(credentialStore()));
    }

    @Test
    void missingJpsConfigFails() throws Exception {
        // Without the JPS configuration the credential store cannot be opened. The run reports
        // this as an UpgradeException whose cause is the JpsException.
        Files.delete(fixture.jpsConfig());

        UpgradeException e = assertThrows(UpgradeException.class, fixture::run);
        assertInstanceOf(JpsException.class, e.getCause());
    }

    @Test
    void databaseValueWinsOverArmFiles() throws Exception {
        // load() only puts the response into the environment, without running the plug-in, so
        // getOaamProperty reads this fixture's database and ARM folder.
        fixture.load();
        fixture.putConfig("sample.other", "from database");

        assertEquals("from database", OAAMUpgradeUtil.getOaamProperty("sample.other"));
        fixture.conn.createStatement().execute("delete from V_B_CONFIG where CONFIG_NAME = 'sample.other'");
        // After the row is deleted, the file value comes back, which shows every lookup queries
        // the database again rather than caching the first answer.
        assertEquals("from file", OAAMUpgradeUtil.getOaamProperty("sample.other"));
        // Each lookup closes its connection: only the test's own session is left.
        assertEquals(List.of("1"), fixture.rows("select count(*) from INFORMATION_SCHEMA.SESSIONS"));
    }
}
