package de.galvevel.workbench.gui.editor.model.entity.configdb.configglobal;

import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

/**
 * This Implements the primary keys to configure the global configuration database.
 * The global configuration values are maintained with these keys.
 */
public class ConfigDataPK extends MappedPrimaryKey {
  /**
   * First token of the configuration key, stored in column {@code CONFIG_KEY1}.
   */
  private MappedStringProperty key1;

  /**
   * Second token of the configuration key, stored in column {@code CONFIG_KEY2}.
   */
  private MappedStringProperty key2;

  /**
   * Third token of the configuration key, stored in column {@code CONFIG_KEY3}.
   */
  private MappedStringProperty key3;

  /**
   * Fourth token of the configuration key, stored in column {@code CONFIG_KEY4}.
   */
  private MappedStringProperty key4;


  /**
   * Bind the four key attributes with the corresponding {@code CONFIG_KEY1} to {@code CONFIG_KEY4} columns.
   */
  @Override
  protected MappedPrimaryKey mapPrimaryKey() {
    // The four fields are assigned inside the mapColumnNotGenerated arguments, so every accessor
    // below throws a NullPointerException until this has run. None of the columns is generated, so
    // all key values must be set by the caller, as the ConfigData constructor does.
    return MappedPrimaryKey.create().
      mapColumnNotGenerated(key1 = new MappedStringProperty("CONFIG_KEY1")).
      mapColumnNotGenerated(key2 = new MappedStringProperty("CONFIG_KEY2")).
      mapColumnNotGenerated(key3 = new MappedStringProperty("CONFIG_KEY3")).
      mapColumnNotGenerated(key4 = new MappedStringProperty("CONFIG_KEY4"));
  }


  // Custom objectProperty accessor methods.
  /**
   * Get the value {@code key1} of this configuration key.
   *
   * @return The key part 1 as a string.
   */
  public String getKey1() {
    // The optional parts key2 to key4 may return null.
    return key1.getValue();
  }


  /**
   * Set the value {@code key1} of this configuration key.
   * This value will be stored to the database by the DAO.
   *
   * @param key1 The new value of the key part 1.
   */
  public void setKey1(final String key1) {
    this.key1.setValue(key1);
  }


  /**
   * Get the value {@code key1} property to allow binding this attribute to GUI.
   *
   * @return The observable property of the key part 1 attribute.
   */
  public StringProperty key1Property() {
    // This returns the live property, so a bound control edits the key value itself.
    return key1.valueProperty();
  }


  /**
   * Get the column name {@code key1} of this attribute.
   *
   * @return The name of the column with the key part 1 attribute.
   */
  public String getKey1ColumnName() {
    // ConfigDataDAO builds its WHERE clauses from these column names, so they must match the
    // table.
    return key1.getColumnName();
  }


  /**
   * Get the internal mapped column property of key part 1.
   *
   * @return The object containing this attribute with its database column name and the value.
   */
  MappedStringProperty key1MappedProperty() {
    // This is package-private so that ConfigData can hand the raw mapped property to
    // setValueOfNotGeneratedMappedPkProperty. GUI code should use key1Property instead.
    return this.key1;
  }


  // Custom objectProperty accessor methods.
  /**
   * Get the value {@code key2} of this configuration key.
   *
   * @return The key part 2 as a string.
   */
  public String getKey2() {
    return key2.getValue();
  }


  /**
   * Set the value {@code key2} of this configuration key.
   * This value will be stored to the database by the DAO.
   *
   * @param key2 The new value of the key part 2.
   */
  public void setKey2(final String key2) {
    this.key2.setValue(key2);
  }


  /**
   * Get the value {@code key2} property to allow binding this attribute to GUI.
   *
   * @return The observable property of the key part 2 attribute.
   */
  public StringProperty key2Property() {
    return key2.valueProperty();
  }


  /**
   * Get the column name {@code key2} of this attribute.
   *
   * @return The name of the column with the key part 2 attribute.
   */
  public String getKey2ColumnName() {
    return key2.getColumnName();
  }


  /**
   * Get the internal mapped column property of key part 2.
   *
   * @return The object containing this attribute with its database column name and the value.
   */
  MappedStringProperty key2MappedProperty() {
    // Like key1MappedProperty, this is visible only within this package.
    return this.key2;
  }


  // Custom objectProperty accessor methods.
  /**
   * Get the value {@code key3} of this configuration key.
   *
   * @return The key part 3 as a string.
   */
  public String getKey3() {
    return key3.getValue();
  }


  /**
   * Set the value {@code key3} of this configuration key.
   * This value will be stored to the database by the DAO.
   *
   * @param key3 The new value of the key part 3.
   */
  public void setKey3(final String key3) {
    this.key3.setValue(key3);
  }


  /**
   * Get the value {@code key3} property to allow binding this attribute to GUI.
   *
   * @return The observable property of the key part 3 attribute.
   */
  public StringProperty key3Property() {
    return key3.valueProperty();
  }


  /**
   * Get the column name {@code key3} of this attribute.
   *
   * @return The name of the column with the key part 3 attribute.
   */
  public String getKey3ColumnName() {
    return key3.getColumnName();
  }


  /**
   * Get the internal mapped column property of key part 3.
   *
   * @return The object containing this attribute with its database column name and the value.
   */
  MappedStringProperty key3MappedProperty() {
    return this.key3;
  }


  // Custom objectProperty accessor methods.
  /**
   * Get the value {@code key4} of this configuration key.
   *
   * @return The key part 4 as a string.
   */
  public String getKey4() {
    // ConfigData.getDbValue returns this value, since there is no separate column for it.
    return key4.getValue();
  }


  /**
   * Set the value {@code key4} of this configuration key.
   * This value will be stored to the database by the DAO.
   *
   * @param key4 The new value of the key part 4.
   */
  public void setKey4(final String key4) {
    this.key4.setValue(key4);
  }


  /**
   * Get the value {@code key4} property to allow binding this attribute to GUI.
   *
   * @return The observable property of the key part 4 attribute.
   */
  public StringProperty key4Property() {
    return key4.valueProperty();
  }


  /**
   * Get the column name {@code key4} of this attribute.
   *
   * @return The name of the column with the key part 4 attribute.
   */
  public String getKey4ColumnName() {
    return key4.getColumnName();
  }


  /**
   * Get the internal mapped column property of key part 4.
   *
   * @return The object containing this attribute with its database column name and the value.
   */
  MappedStringProperty key4MappedProperty() {
    return this.key4;
  }
}
