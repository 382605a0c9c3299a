package de.galvevel.workbench.gui.editor.model.entity.configdb.configglobal;

import de.datasqill.entity.config.ConfigReadOptions;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This DAO is used to load and store the global configuration values of the repository in the configuration database.
 * The configuration is taken from the configuration database table {@code VV_SQTS_CONFIG_GLOBAL}.
 */
@Component
public class ConfigDataDAO extends MappedEntityDAO<ConfigData> {
  /**
   * Get all configuration data with the given first triple of keys and for any fourth key.
   *
   * @param db         Database configuration to be used.
   * @param configType Type of the configuration selecting the first three keys.
   * @return The list of all configuration data.
   * @throws Exception On any database error.
   */
  public List<ConfigData> loadByConfigData(final DbConnection db, final ConfigDataType configType) throws Exception {
    // A null configType throws a NullPointerException. The fourth key is not filtered, so every
    // entry of the category is returned in CONFIG_SORT order.
    return loadByKey123(db, configType.getKey1(), configType.getKey2(), configType.getKey3());
  }


  /**
   * Get a single configuration value as described by the provided configuration read options.
   *
   * @param configDB Database configuration to be used.
   * @param configReadOptions The configuration read options describing the keys.
   * @return The configuration data entity, or {@code null} if none was found.
   * @throws Exception On any database error.
   */
  public ConfigData loadByConfigData(final DbConnection configDB, final ConfigReadOptions configReadOptions) throws Exception {
    // All four keys are passed on, so at most one specific entry is expected.
    return loadByKey1234(configDB, configReadOptions.key1(), configReadOptions.key2(),
			configReadOptions.key3(), configReadOptions.key4());
  }


	/**
   * Get all configuration data matching the first three keys and any fourth key value.
   *
   * @param db   Database configuration to be used.
   * @param key1 First key to search for.
   * @param key2 Second key to search for, might be non-existent (=null).
   * @param key3 Third key to search for, might be non-existent (=null).
   * @return The list of all configuration data.
   * @throws Exception On any database error.
   */
  private List<ConfigData> loadByKey123(final DbConnection db, final String key1, final String key2, final String key3) throws Exception {
    // The column names are taken from the key mapping instead of literals, so renaming a column in
    // ConfigDataPK also updates this query.
    final var key1ColumnName = this.defaultEntity.getMappedPK().getKey1ColumnName();
    final var key2ColumnName = this.defaultEntity.getMappedPK().getKey2ColumnName();
    final var key3ColumnName = this.defaultEntity.getMappedPK().getKey3ColumnName();

    // The parameters are bound in placeholder order, key1, key2, key3. Reordering the conditions
    // requires reordering the properties below too.
    return load(db, selectWhere(key1ColumnName).eqQu().
          and(key2ColumnName).eqQu().
          and(key3ColumnName).eqQu().
          orderBy(this.defaultEntity.getOrderBy()).
          get(),
        new MappedStringProperty(key1ColumnName, key1),
        new MappedStringProperty(key2ColumnName, key2),
        new MappedStringProperty(key3ColumnName, key3)
    );
  }


   /**
    * Get a single configuration data value matching the first four keys.
    *
    * @param db   Database configuration to be used.
    * @param key1 First key to search for.
    * @param key2 Second key to search for, might be non-existent (=null).
    * @param key3 Third key to search for, might be non-existent (=null).
    * @param key4 Fourth key to search for, might be non-existent (=null).
    * @return The first matching configuration data, or {@code null} if none was found.
    * @throws Exception On any database error.
    */
  private ConfigData loadByKey1234(final DbConnection db, final String key1, final String key2, final String key3, final String key4) throws Exception {
    final var key1ColumnName = this.defaultEntity.getMappedPK().getKey1ColumnName();
    final var key2ColumnName = this.defaultEntity.getMappedPK().getKey2ColumnName();
    final var key3ColumnName = this.defaultEntity.getMappedPK().getKey3ColumnName();
    final var key4ColumnName = this.defaultEntity.getMappedPK().getKey4ColumnName();

    // This query has no orderBy, so if several rows match, which one comes first is up to the
    // database.
    final var configData =  load(db, selectWhere(key1ColumnName).eqQu().
                    and(key2ColumnName).eqQu().
                    and(key3ColumnName).eqQu().
                    and(key4ColumnName).eqQu().
                    get(),
            new MappedStringProperty(key1ColumnName, key1),
            new MappedStringProperty(key2ColumnName, key2),
            new MappedStringProperty(key3ColumnName, key3),
            new MappedStringProperty(key4ColumnName, key4)
    );
    // No match gives null rather than an exception, so callers must check for null.
    if (configData.isEmpty()) {
      return null;
    }
    return configData.get(0);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected ConfigData newEntity() {
    // This is a blank entity whose four key parts are all null.
    return new ConfigData(null, null, null, null);
  }
}
