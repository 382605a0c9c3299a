package de.galvevel.workbench.gui.editor.model.entity.configdb.configglobal;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

/**
 * This entity implements the key value pairs to store all global configuration values in the configuration database.
 * The configuration is maintained by keys with up to four hierarchical levels and the value.
 */
public class ConfigData extends MappedEntity<ConfigDataPK> {
  /**
   * This property contains the configuration value to be used. The valid values are depending on the group, type and
   * category of this configuration value.
   */
  private MappedStringProperty configValue;

  /**
   * This property contains a remark of the user about this configuration value.
   */
  private MappedStringProperty configComment;


  /**
   * Create a configuration entry with the given four key parts.
   *
   * @param key1 First key part of the configuration key.
   * @param key2 Optional second key part of the configuration key.
   * @param key3 Optional third key part of the configuration key.
   * @param key4 Optional fourth key part of the configuration key.
   */
  public ConfigData(final String key1, final String key2, final String key3, final String key4) {
    // All four key parts go into non-generated primary key columns, so the key comes entirely from
    // these arguments. The optional parts may be null, as in newEntity of the DAO.
    this.getMappedPK().setValueOfNotGeneratedMappedPkProperty(this.getMappedPK().key1MappedProperty(), key1);
    this.getMappedPK().setValueOfNotGeneratedMappedPkProperty(this.getMappedPK().key2MappedProperty(), key2);
    this.getMappedPK().setValueOfNotGeneratedMappedPkProperty(this.getMappedPK().key3MappedProperty(), key3);
    this.getMappedPK().setValueOfNotGeneratedMappedPkProperty(this.getMappedPK().key4MappedProperty(), key4);
  }


  /**
   * Bind the configuration data attributes to the corresponding database columns in table {@code VV_SQTS_CONFIG_GLOBAL}.
   */
  @Override
  protected MappedEntity<MappedPrimaryKey> mapTable() {
    // configValue and configComment are assigned as a side effect inside the mapColumn arguments.
    // Their accessors fail with a NullPointerException until this method has run. Loaded rows are
    // ordered by CONFIG_SORT, which is not mapped as a property here.
    return MappedEntity.mapTable("VV_SQTS_CONFIG_GLOBAL", new ConfigDataPK()).
        orderBy("CONFIG_SORT").
        mapColumn(configValue = new MappedStringProperty("CONFIG_VALUE")).
        mapColumn(configComment = new MappedStringProperty("CONFIG_COMMENT"));
  }


  /**
   * Return the {@code dbValue} attribute. This property is missing in database and will therefore be set to the
   * keys fourth part.
   *
   * @return The fourth key part of this configuration entry.
   */
  public String getDbValue() {
    // There is no CONFIG_DB_VALUE column, so this returns the fourth key part. For example, key4
    // "X" gives a dbValue of "X".
    return getMappedPK().getKey4();
  }


  // Custom objectProperty accessor methods.
  /**
   * Get the value {@code configValue} of this configuration property.
   *
   * @return The configuration value as a string. You might need to convert this before using it.
   */
  public String getConfigValue() {
    return configValue.getValue();
  }


  /**
   * Set the value {@code configValue} of this configuration property.
   * This value will be stored to the database by the DAO.
   *
   * @param configValue The new configuration value as a string.
   */
  public void setConfigValue(final String configValue) {
    this.configValue.setValue(configValue);
  }


  /**
   * Get the value {@code configComment} of this configuration property.
   *
   * @return The configuration comment as a string.
   */
  public String getConfigComment() {
    return configComment.getValue();
  }


  /**
   * Set the value {@code configComment} of this configuration property.
   * This value will be stored to the database by the DAO.
   *
   * @param configComment The new configuration comment as a string.
   */
  public void setConfigComment(final String configComment) {
    this.configComment.setValue(configComment);
  }


  /**
   * Get the observable value property {@code configComment} to allow binding to GUI.
   *
   * @return The observable property of the comment.
   */
  public StringProperty configCommentProperty() {
    // This returns the live property, so a GUI binding changes the same value that the DAO stores.
    return configComment.valueProperty();
  }


  /**
   * Get the column name {@code configComment} of this property.
   *
   * @return The name of the column with the configuration comment.
   */
  public String getConfigCommentColumnName() {
    return configComment.getColumnName();
  }
}
