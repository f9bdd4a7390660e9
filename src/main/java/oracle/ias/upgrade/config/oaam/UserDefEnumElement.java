/*
 * Holds one user defined enum element record: its own id, the id of the enum it belongs to, text
 * fields, a string value and a numeric value, an enabled flag and two timestamps. It is filled
 * either from the current row of a JDBC result set, where the flag comes from a numeric column, or
 * from values given by the caller. Each field then has a getter and setter, and the flag has both
 * a boolean getter and a getter that returns 1 or 0.
 */
package oracle.ias.upgrade.config.oaam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * This class wraps a user defined enum element database entry
 *
 */
public class UserDefEnumElement {
    private long elementId;
    private long enumId;
    private String globalId;
    private String label;
    private String labelRBKey;
    private String description;
    private String descriptionRBKey;
    private String propertyName;
    private String stringValue;
    private long numericValue;
    private boolean enabled;
    private String notes;
    private Date createTime;
    private Date updateTime;

    /**
     * Reads the row the cursor is on. Unlike the enum and attribute wrappers, nothing is caught
     * here. A SQLException from the driver reaches the caller. A SQL NULL in ELEMENT_ID, ENUM_ID,
     * NUM_VALUE, CREATE_TIME or UPDATE_TIME throws a NullPointerException while the object is
     * being built.
     */
    public UserDefEnumElement(ResultSet dbRow) throws SQLException {
        this.elementId = ((Number)dbRow.getObject("ELEMENT_ID")).longValue();
        this.enumId = ((Number)dbRow.getObject("ENUM_ID")).longValue();
        this.globalId = dbRow.getString("GLOBAL_ID");
        this.propertyName = dbRow.getString("PROP_NAME");
        this.label = dbRow.getString("LABEL");
        this.labelRBKey = dbRow.getString("LABEL_RBKEY");
        this.description = dbRow.getString("DESCRIPTION");
        this.descriptionRBKey = dbRow.getString("DESC_RBKEY");
        this.notes = dbRow.getString("NOTES");
        this.stringValue = dbRow.getString("STR_VALUE");
        this.numericValue = ((Number)dbRow.getObject("NUM_VALUE")).longValue();
        
        // IS_ENABLED is read as a Number so that a SQL NULL can be told apart from a value. Only a
        // value whose intValue is 1 enables the element, so 1 gives true while null, 0 or 2 give
        // false.
        Number isEnabledValue = (Number)dbRow.getObject("IS_ENABLED");
        if (isEnabledValue != null && isEnabledValue.intValue() == 1) {
            this.enabled = true;
        } else {
            this.enabled = false;
        }

        this.createTime = new Date(dbRow.getTimestamp("CREATE_TIME").getTime());
        this.updateTime = new Date(dbRow.getTimestamp("UPDATE_TIME").getTime());
    }

    /**
     * Leaves enabled at false and notes at null, since neither is a parameter. elementFQKey
     * becomes the property name and elementValue the numeric value. The same currentTime object
     * serves as both the create time and the update time.
     */
    public UserDefEnumElement(long elementPK, long enumPK, String globalId, String elementLabel, String elementLabelRBKey,
                              String description, String descriptionRBKey, String elementFQKey,
                              long elementValue, String elementStrValue, Date currentTime) {

        this.elementId = elementPK;
        this.enumId = enumPK;
        this.globalId = globalId;
        this.propertyName = elementFQKey;
        this.label = elementLabel;
        this.labelRBKey = elementLabelRBKey;
        this.description = description;
        this.descriptionRBKey = descriptionRBKey;
        this.stringValue = elementStrValue;
        this.numericValue = elementValue;
        this.createTime = currentTime;
        this.updateTime = currentTime;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public long getElementId() {
        return elementId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    public long getEnumId() {
        return enumId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLabelRBKey(String labelRBKey) {
        this.labelRBKey = labelRBKey;
    }

    public String getLabelRBKey() {
        return labelRBKey;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescriptionRBKey(String descriptionRBKey) {
        this.descriptionRBKey = descriptionRBKey;
    }

    public String getDescriptionRBKey() {
        return descriptionRBKey;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setNumericValue(long numericValue) {
        this.numericValue = numericValue;
    }

    public long getNumericValue() {
        return numericValue;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Gives the flag as 1 or 0, the same encoding the result-set constructor reads from
     * IS_ENABLED, so feeding this value back as that column yields the same boolean.
     */
    public int getIsEnabled() {
        if (this.enabled == true) {
            return 1;
        }

        return 0;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }
}
