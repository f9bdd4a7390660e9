/*
 * Holds one OAAM configuration property row, with columns CONFIG_ID through UPDATE_TIME. One
 * constructor copies the current row of a ResultSet by column name; the other builds a new
 * property, filling version 1, type 0, empty notes and one timestamp for both create and update
 * time. The getters and setters that follow store and return values without any checks.
 */
package oracle.ias.upgrade.config.oaam;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class OAAMProperty
{
  private long configId;
  private String globalId;
  private String configName;
  private String configValue;
  private int    configType;
  /**
   * Kept as the int read by getInt rather than a boolean, so any stored number passes through
   * unchanged.
   */
  private int    isSecure;
  private long   versionNum;
  private String description;
  private String notes;
  private Date   createTime;
  private Date   updateTime;
  
  /**
   * Expects the named columns; any numeric JDBC type is accepted. A NULL numeric column reads as 0
   * and a NULL time as null; a column that cannot be read throws.
   */
  public OAAMProperty(ResultSet dbRow) throws SQLException {
      this.configId = dbRow.getLong("CONFIG_ID");
      this.globalId = dbRow.getString("GLOBAL_ID");
      this.configName = dbRow.getString("CONFIG_NAME");
      this.configValue = dbRow.getString("CONFIG_VALUE");
      this.configType = dbRow.getInt("CONFIG_TYPE");
      this.description = dbRow.getString("DESCRIPTION");
      this.isSecure = dbRow.getInt("IS_SECURE");
      this.notes = dbRow.getString("NOTES");
      this.versionNum = dbRow.getLong("VERSION_NUM");
      // getTimestamp returns java.sql.Timestamp, a subclass of Date, so rows read here hold
      // Timestamps, while the other constructor stores whatever Date the caller passes.
      this.createTime = dbRow.getTimestamp("CREATE_TIME");
      this.updateTime = dbRow.getTimestamp("UPDATE_TIME");
  }

  /**
   * Description is not set here and stays null, unlike notes, which becomes an empty string.
   */
  public OAAMProperty(long propertyPK, String globalId, String key, String value, int isSecure, Date currentTime ){
      this.configId = propertyPK;
      this.globalId = globalId;
      this.configName = key;
      this.configValue = value;      
      this.isSecure = isSecure;
      // The same Date reference goes into both fields and stays shared with the caller, so
      // mutating that object changes both create and update time.
      this.createTime = currentTime;
      this.updateTime = currentTime;
      this.notes="";
      // New properties start at version 1 and type 0.
      this.versionNum = 1;
      this.configType = 0;
  }
  
  public void setConfigId(long configId)
  {
    this.configId = configId;
  }

  public long getConfigId()
  {
    return this.configId;
  }

  public void setGlobalId(String globalId)
  {
    this.globalId = globalId;
  }

  public String getGlobalId()
  {
    return this.globalId;
  }

  public void setConfigName(String configName)
  {
    this.configName = configName;
  }

  public String getConfigName()
  {
    return this.configName;
  }

  public void setConfigValue(String configValue)
  {
    this.configValue = configValue;
  }

  public String getConfigValue()
  {
    return this.configValue;
  }

  public void setConfigType(int configType)
  {
    this.configType = configType;
  }

  public int getConfigType()
  {
    return this.configType;
  }

  public void setIsSecure(int isSecure)
  {
    this.isSecure = isSecure;
  }

  public int getIsSecure()
  {
    return this.isSecure;
  }

  public void setVersionNum(long versionNum)
  {
    this.versionNum = versionNum;
  }

  public long getVersionNum()
  {
    return this.versionNum;
  }

  public void setDescription(String description)
  {
    this.description = description;
  }

  public String getDescription()
  {
    return this.description;
  }

  public void setNotes(String notes)
  {
    this.notes = notes;
  }

  public String getNotes()
  {
    return this.notes;
  }

  public void setCreateTime(Date createTime)
  {
    this.createTime = createTime;
  }

  public Date getCreateTime()
  {
    return this.createTime;
  }

  public void setUpdateTime(Date updateTime)
  {
    this.updateTime = updateTime;
  }

  public Date getUpdateTime()
  {
    return this.updateTime;
  }
  
  
}
