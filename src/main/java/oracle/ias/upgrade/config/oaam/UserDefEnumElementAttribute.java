/*
 * Holds one user defined enum element attribute record: a name and value pair tied to an element
 * id, with its own id, a global id, a property name, notes and two timestamps. It is filled from
 * the current row of a JDBC result set or from values given by the caller, and each field then has
 * a getter and setter.
 */
package oracle.ias.upgrade.config.oaam;

import java.sql.ResultSet;
import java.util.Date;

/**
 * Class to wrap a user defined enum element attribute database entry
 *
 */
public class UserDefEnumElementAttribute {
    private long attributeId;
    private long elementId;
    private String globalId;
    private String attributeName;
    private String attributeValue;
    private String propertyName;
    private String notes;
    private Date createTime;
    private Date updateTime;


    /**
     * Reads the row the cursor is on, assigning fields in the order written and swallowing any
     * Throwable, so a failure keeps whatever was set before it. For example, a SQL NULL in ATTR_ID
     * makes the first longValue call fail and leaves every field null or zero.
     */
    public UserDefEnumElementAttribute(ResultSet dbRow) {
        try {
            this.attributeId = ((Number)dbRow.getObject("ATTR_ID")).longValue();
            this.elementId = ((Number)dbRow.getObject("ELEMENT_ID")).longValue();
            this.globalId = dbRow.getString("GLOBAL_ID");
            this.propertyName = dbRow.getString("PROP_NAME");
            this.notes = dbRow.getString("NOTES");
            this.attributeName = dbRow.getString("ATTR_NAME");
            this.attributeValue = dbRow.getString("ATTR_VALUE");
            // Only whole milliseconds survive the copy into Date, so any finer fraction the
            // Timestamp holds is dropped.
            this.createTime = new Date(dbRow.getTimestamp("CREATE_TIME").getTime());
            this.updateTime = new Date(dbRow.getTimestamp("UPDATE_TIME").getTime());
        } catch (Throwable t) { //Do nothing
        }
    }

    /**
     * Notes are not a parameter and stay null. attributeFQKey becomes the property name, and the
     * create time and the update time share the one currentTime object.
     */
    public UserDefEnumElementAttribute(long attrPK, long elementPK, String globalId, String attributeName, String attributeValue, String attributeFQKey, Date currentTime) {
        this.attributeId = attrPK;
        this.elementId = elementPK;
        this.globalId = globalId;
        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.propertyName = attributeFQKey;
        this.createTime = currentTime;
        this.updateTime = currentTime;
    }

    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
    }

    public long getAttributeId() {
        return attributeId;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public long getElementId() {
        return elementId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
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
