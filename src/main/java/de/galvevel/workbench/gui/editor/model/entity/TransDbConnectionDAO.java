package de.galvevel.workbench.gui.editor.model.entity;

import de.galvevel.workbench.db.jdbc.Connections;
import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * This DAO is used to load and store the database transformation connection definitions.
 */
@Component
public class TransDbConnectionDAO extends MappedEntityDAO<TransDbConnection> {
  /**
   * This is the injected list of all database connections.
   * This provides the configuration connection, which is the source to get the application config from.
   */
  @Inject
  Connections connections;


  /**
   * {@inheritDoc}
   */
  @Override
  protected TransDbConnection newEntity() {
    // This is a blank entity with all four constructor arguments null.
    return new TransDbConnection(null, null, null, null);
  }


  /**
   * Store the given database connection to the configuration database.
   *
   * @param conn The database connection to be stored in the configuration database.
   * @throws Exception On any error while writing to the database.
   */
  public void save(final TransDbConnection conn) throws Exception {
    // This always writes to the configuration database from the injected connections, never to any
    // other connection.
    save(getConfigDb(), conn);
  }


  /**
   * Delete the given database connection from the configuration database.
   *
   * @param conn The database connection to be removed from the configuration database.
   * @throws Exception On any error while writing to the database.
   */
  public void delete(final TransDbConnection conn) throws Exception {
    delete(getConfigDb(), conn);
  }


  /**
   * Load a complete list of database connections from the configuration database.
   * The list is sorted by the numeric id of the primary key.
   *
   * @return A list of all database transformation connections as found in the database. This might be empty
   * if the configuration database contains no connections list.
   * @throws Exception On any error while reading from the database.
   */
  public List<TransDbConnection> loadAll() throws Exception {
    // The cast requires every loaded entity to have a MappedLongPrimaryKey, otherwise a
    // ClassCastException is thrown. Sorting happens in memory after loading. For example, ids 7,
    // 2, 5 come back as 2, 5, 7.
    return loadAll(getConfigDb()).stream().
      sorted(Comparator.comparingLong(d -> ((MappedLongPrimaryKey)d.getMappedPK()).getId())).
      collect(Collectors.toList());
  }


  /**
   * Retrieve the global configuration database connection.
   *
   * @return The connection to the configuration database.
   */
  private DbConnection getConfigDb() {
    // This stays null until injection has run, so the DAO is only usable as a managed component.
    return connections.getConfigDB();
  }
}
