/*
 * Checks how the plug-in copies the ARM and ASA property files into V_B_CONFIG and the three enum
 * tables. fixture() writes both web app folders into the test folder and opens a new database.
 * assertFirstRun then checks the summary and every row after one run on an empty schema. Other
 * tests change the files and run again to check updates and history, and cover a stopped run, a
 * rollback, enum entries that are not inserted, and the database check.
 */
package oracle.ias.upgrade.config.oaam;

import static oracle.ias.upgrade.config.oaam.UpgradeFixture.ORACLE;
import static oracle.ias.upgrade.config.oaam.UpgradeFixture.SQL_SERVER;
import static oracle.ias.upgrade.config.oaam.UpgradeFixture.summary;
import static oracle.ias.upgrade.config.oaam.UpgradeFixture.writeWebAppFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import oracle.ias.upgrade.exception.UpgradeException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAAMPropertiesUpgradeTest {

    /**
     * In this file, sample.color.enum is an enum whose value becomes its description. red and blue
     * are its elements, and their values are numbers. The keys below an element, such as name and
     * hex, are its attributes. properties.filelist is not copied: the first run inserts only
     * sample.timeout and the ASA greeting as properties.
     */
    private static final String ARM_FILE = String.join("\n",
            "sample.timeout=30",
            "sample.color.enum=Colours",
            "sample.color.enum.red=1",
            "sample.color.enum.red.name=Red",
            "sample.color.enum.red.hex=ff0000",
            "sample.color.enum.blue=2",
            "sample.color.enum.blue.name=Blue",
            "properties.filelist=excluded.properties");

    @TempDir
    Path dir;

    /**
     * Every call opens a new database, since UpgradeFixture numbers them. The folder stays the
     * same, so files written here replace earlier ones.
     */
    private UpgradeFixture fixture(String databaseType, String armFile) throws Exception {
        UpgradeFixture fixture = new UpgradeFixture(dir, databaseType, true);
        // writeWebAppFile returns the web app folder, not the file, and that folder is what
        // OAAM_ARM_DIR must name.
        fixture.set("OAAM_ARM_DIR", writeWebAppFile(dir.resolve("arm"), "bharosa_arm.properties", armFile).toString());
        // The ASA file lives one folder deeper, under bharosa_properties in WEB-INF/classes.
        fixture.set("OAAM_ASA_DIR", writeWebAppFile(dir.resolve("asa"), "bharosa_properties/bharosa_asa.properties", "sample.asa.greeting=Hello").toString());
        return fixture;
    }

    private void assertFirstRun(UpgradeFixture fixture) throws Exception {
        // The counts in order are: 2 properties (sample.timeout and sample.asa.greeting), 1 enum,
        // 2 elements (red and blue), and 3 attributes (red.name, red.hex and blue.name). Nothing
        // is updated.
        assertArrayEquals(summary(2, 0, 1, 0, 2, 0, 3, 0), fixture.run().getPostUpgradeText());
        // Enum keys go only into the enum tables, not into V_B_CONFIG.
        assertEquals(List.of("sample.asa.greeting|Hello", "sample.timeout|30"),
                fixture.rows("select CONFIG_NAME, CONFIG_VALUE from V_B_CONFIG order by CONFIG_NAME"));
        // The enum's LABEL is its own key, and its DESCRIPTION is the key's value.
        assertEquals(List.of("sample.color.enum|sample.color.enum|Colours"),
                fixture.rows("select PROP_NAME, LABEL, DESCRIPTION from V_B_ENUM"));
        // For each element, STR_VALUE is the last part of its key, NUM_VALUE is the key's value,
        // and LABEL comes from its name attribute. The last column checks that both elements point
        // at the one enum row.
        assertEquals(List.of("sample.color.enum.blue|Blue|2|blue|true", "sample.color.enum.red|Red|1|red|true"),
                fixture.rows("select e.PROP_NAME, e.LABEL, e.NUM_VALUE, e.STR_VALUE, e.ENUM_ID = n.ENUM_ID from V_B_ENUM_ELMNT e, V_B_ENUM n order by e.PROP_NAME"));
        // ATTR_NAME is the last part of the attribute key. The join checks that each attribute
        // hangs off the element whose key it extends.
        assertEquals(List.of("sample.color.enum.blue.name|name|Blue|sample.color.enum.blue", "sample.color.enum.red.hex|hex|ff0000|sample.color.enum.red",
                "sample.color.enum.red.name|name|Red|sample.color.enum.red"),
                fixture.rows("select a.PROP_NAME, a.ATTR_NAME, a.ATTR_VALUE, e.PROP_NAME from V_B_ENUM_ELMNT_ATTR a join V_B_ENUM_ELMNT e on a.ELEMENT_ID = e.ELEMENT_ID order by a.PROP_NAME"));
    }

    @Test
    void oracleRunInsertsThenUpdatesWithHistory() throws Exception {
        UpgradeFixture fixture = fixture(ORACLE, ARM_FILE);
        assertFirstRun(fixture);

        // The second run renames blue without giving its number again: the stored number stays.
        writeWebAppFile(dir.resolve("arm"), "bharosa_arm.properties", ARM_FILE.replace("sample.color.enum.blue=2\n", "").replace("name=Blue", "name=Navy")
                .replace("Colours", "Colors").replace("name=Red", "name=Scarlet").replace("ff0000", "FF0000").replace("timeout=30", "timeout=45"));
        // The counts show 1 enum updated (Colours to Colors), 2 elements updated (both labels
        // changed), and 3 attributes updated, including the hex value that changed only in case.
        // sample.timeout changed to 45 but counts as neither inserted nor updated.
        assertArrayEquals(summary(0, 0, 0, 1, 0, 2, 0, 3), fixture.run().getPostUpgradeText());

        assertEquals(List.of("Colors"), fixture.rows("select DESCRIPTION from V_B_ENUM"));
        assertEquals(List.of("Navy|2", "Scarlet|1"), fixture.rows("select LABEL, NUM_VALUE from V_B_ENUM_ELMNT order by STR_VALUE"));
        assertEquals(List.of("FF0000", "Scarlet"), fixture.rows("select ATTR_VALUE from V_B_ENUM_ELMNT_ATTR where PROP_NAME like 'sample.color.enum.red.%' order by ATTR_VALUE"));
        // The existing V_B_CONFIG value stays 30 although the file now says 45.
        assertEquals(List.of("30"), fixture.rows("select CONFIG_VALUE from V_B_CONFIG where CONFIG_NAME = 'sample.timeout'"));
        // Each history row holds the row as it was before the update.
        assertEquals(List.of("Colours|mt_ua"), fixture.rows("select DESCRIPTION, ACCESS_LOGIN_ID from V_B_ENUM_HIST"));
        assertEquals(List.of("Blue|sample.color.enum.blue", "Red|sample.color.enum.red"), fixture.rows("select LABEL, PROP_NAME from V_B_ENUM_ELMNT_HIST order by LABEL"));
        // Each attribute's old value, including both old names, is kept in the history table.
        assertEquals(List.of("Blue", "Red", "ff0000"), fixture.rows("select ATTR_VALUE from V_B_ENUM_ELMNT_ATTR_HIST order by ATTR_VALUE"));
        // No property was updated, so no property history row is written.
        assertEquals(List.of(), fixture.rows("select * from V_B_CONFIG_HIST"));
    }

    @Test
    void sqlServerRunInserts() throws Exception {
        // The same first-run rows must come out when the database is in SQL Server mode.
        assertFirstRun(fixture(SQL_SERVER, ARM_FILE));
    }

    @Test
    void missingPropertyFileStopsTheRunBeforeAnyWrite() throws Exception {
        UpgradeFixture fixture = fixture(ORACLE, ARM_FILE);
        // This web app folder has no bharosa_asa.properties.
        Path emptyWebApp = writeWebAppFile(dir.resolve("empty"), "other.properties", "sample.other=1");
        fixture.set("OAAM_ASA_DIR", emptyWebApp.toString());

        UpgradeException e = assertThrows(UpgradeException.class, fixture::run);
        assertEquals("The property file bharosa_asa.properties was not found in the web app folder " + emptyWebApp + ".", e.getMessage());
        // No row is written even though the ARM file is complete, so the missing ASA file is found
        // before the plug-in inserts anything.
        assertEquals(List.of("0"), fixture.rows("select count(*) from V_B_CONFIG"));
    }

    @Test
    void failurePartWayRollsBackEveryRow() throws Exception {
        // The extra value of 4001 characters makes the run throw.
        UpgradeFixture fixture = fixture(ORACLE, ARM_FILE + "\nsample.long=" + "x".repeat(4001));

        assertThrows(UpgradeException.class, fixture::run);
        // All four tables stay empty, so nothing written earlier in the failed run is kept.
        assertEquals(List.of("0|0|0|0"), fixture.rows("select (select count(*) from V_B_CONFIG), (select count(*) from V_B_ENUM), "
                + "(select count(*) from V_B_ENUM_ELMNT), (select count(*) from V_B_ENUM_ELMNT_ATTR)"));
    }

    @Test
    void incompleteEnumsAndElementsAreNotInserted() throws Exception {
        // nodesc has elements but no enum key. nonumber has an enum key, but its element b has
        // only a name and no number. noelements has an enum key and nothing under it.
        UpgradeFixture fixture = fixture(ORACLE, String.join("\n",
                "nodesc.enum.a=1",
                "nodesc.enum.a.name=A",
                "nonumber.enum=No number",
                "nonumber.enum.b.name=B",
                "noelements.enum=No elements"));

        // The one inserted property is the ASA greeting, and the one enum is nonumber.enum. None
        // of these enum keys is inserted as a plain property, and no element or attribute row is
        // written.
        assertArrayEquals(summary(1, 0, 1, 0, 0, 0, 0, 0), fixture.run().getPostUpgradeText());
        assertEquals(List.of("nonumber.enum"), fixture.rows("select PROP_NAME from V_B_ENUM"));
        assertEquals(List.of("0|0"), fixture.rows("select (select count(*) from V_B_ENUM_ELMNT), (select count(*) from V_B_ENUM_ELMNT_ATTR)"));
    }

    @Test
    void databaseCheck() throws Exception {
        // A database built with the schema passes the check and returns true.
        assertTrue(OAAMConfigUpgrade.isValidOAAMDatabase(new UpgradeFixture(dir, ORACLE, true).conn));

        UpgradeException e = assertThrows(UpgradeException.class,
                () -> OAAMConfigUpgrade.isValidOAAMDatabase(new UpgradeFixture(dir, ORACLE, false).conn));
        // A database without the schema throws, and the message names the missing
        // VCRYPT_DB_PATCHES table.
        assertTrue(e.getMessage().contains("VCRYPT_DB_PATCHES was not found"), e.getMessage());
    }
}
