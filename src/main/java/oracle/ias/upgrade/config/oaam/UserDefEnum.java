/*
 * Holds the values of one user defined enum record, filled either from the current row of a JDBC
 * result set or from values given by the caller, and exposes each value through a plain getter and
 * setter pair. The result-set constructor reads named columns. The two value constructors build a
 * record without a database row, and the shorter one fills the label and both resource-bundle keys
 * from the property name.
 */
package oracle.ias.upgrade.config.oaam;

import java.sql.ResultSet;
import java.util.Date;

/**
 * This class wraps a user defined enum database entry
 */
public class UserDefEnum {
    private String globalId;
    private long enumId;
    private String label;
    private String labelRBKey;
    private String description;
    private String descriptionRBKey;
    private String propertyName;
    private String notes;
    private Date createTime;
    private Date updateTime;


    /**
     * Reads the row the cursor is on, so the caller must already have moved it there with next().
     * Fields are filled in the order written and any Throwable is swallowed, so a failure keeps
     * the fields set before it and leaves the rest at null or zero. For example, a SQL NULL in
     * CREATE_TIME makes getTimestamp return null, getTime then throws, and both times stay null
     * while every text field is already set.
     */
    public UserDefEnum(ResultSet dbRow) {
        try {
            this.enumId = ((Number)dbRow.getObject("ENUM_ID")).longValue();
            this.globalId = dbRow.getString("GLOBAL_ID");
            this.propertyName = dbRow.getString("PROP_NAME");
            this.label = dbRow.getString("LABEL");
            this.labelRBKey = dbRow.getString("LABEL_RBKEY");
            this.description = dbRow.getString("DESCRIPTION");
            this.descriptionRBKey = dbRow.getString("DESC_RBKEY");
            this.notes = dbRow.getString("NOTES");
            // Copying the millisecond value into a new Date keeps no reference to the driver's
            // Timestamp object.
            this.createTime = new Date(dbRow.getTimestamp("CREATE_TIME").getTime());
            this.updateTime = new Date(dbRow.getTimestamp("UPDATE_TIME").getTime());
        } catch (Throwable t) { //Do nothing
        }
    }

    public UserDefEnum(long enumId, String globalId, String propertyName, String description, Date createTime) {
        this.enumId = enumId;
        this.globalId = globalId;
        this.propertyName = propertyName;
        // The label and both resource-bundle keys all take the property name, and notes become an
        // empty string rather than null.
        this.label = propertyName;
        this.labelRBKey = propertyName;
        this.description = description;
        this.descriptionRBKey = propertyName;
        this.notes = "";
        this.createTime = createTime;
        // The update time is the same Date object as the create time, so mutating that Date
        // changes both values.
        this.updateTime = createTime;
    }

    public UserDefEnum(long enumId, String globalId, String propertyName, String label, String labelRBKey, String description, String descRBKey, String notes, Date createTime, Date updateTime) {
        this.enumId = enumId;
        this.globalId = globalId;
        this.propertyName = propertyName;
        this.label = label;
        this.labelRBKey = labelRBKey;
        this.description = description;
        this.descriptionRBKey = descRBKey;
        this.notes = notes;
        this.createTime = createTime;
        this.updateTime = updateTime;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setEnumId(long enumId) {
        this.enumId = enumId;
    }

    public long getEnumId() {
        return enumId;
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
