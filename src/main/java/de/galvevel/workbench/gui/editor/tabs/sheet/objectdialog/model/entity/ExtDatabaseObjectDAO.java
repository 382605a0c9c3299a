/*
 * Loads the objects of an external database for a connection, optionally narrowed to one schema.
 * Each result goes into a two-level cache: first by connection, then by the pair of database key
 * id and schema name. The public loader checks the cache, picks one of two queries on a miss and
 * stores what it gets. resetCache gives one connection an empty map, so the next call for it
 * queries again.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabase;
import de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections.ExtDatabaseSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.springframework.stereotype.Component;

/**
 * DAO for external database objects, cached per connection, database and schema.
 *
 */
@Component
public class ExtDatabaseObjectDAO extends MappedEntityDAO<ExtDatabaseObject> {
    /**
     * Cached lists are handed out as they are, so every caller asking for the same connection and
     * key shares one list instance.
     */
    private Map<DbConnection, Map<Pair<Long, String>, List<ExtDatabaseObject>>> extDbCache =
        new HashMap<>();

    public synchronized List<ExtDatabaseObject> loadByExtDbAndSchema(DbConnection transDb,
        final ExtDatabase extDb, final ExtDatabaseSchema extDbSchema) throws Exception {
        if (extDb == null) {
            throw new NullPointerException("Parameter extDb must not be null!");
        }
        Map<Pair<Long, String>, List<ExtDatabaseObject>> map = extDbCache.get(transDb);
        if (map == null) {
            map = new HashMap<>();
            extDbCache.put(transDb, map);
        }
        // A null schema becomes a null second element. Database 7 with schema HR keys as (7, HR),
        // and database 7 with no schema keys as (7, null): two separate entries.
        final Pair<Long, String> key =
            new Pair<Long, String>(extDb.getMappedPK().getId(), extDbSchema == null ? null
                : extDbSchema.getSchema());
        // containsKey makes a stored empty list count as a hit, so an empty result is not queried
        // again.
        if (map.containsKey(key)) {
            return map.get(key);
        }
        List<ExtDatabaseObject> result;
        if (extDbSchema != null) {
            result = loadByExtDbAndSchemaIntern(transDb, extDb, extDbSchema);
        } 
        else {
            result = loadByExtDb(transDb, extDb);
        }
        map.put(key, result);
        return result;
    }

    private List<ExtDatabaseObject> loadByExtDbAndSchemaIntern(DbConnection transDb,
        final ExtDatabase extDb, final ExtDatabaseSchema extDbSchema) throws Exception {
        // Filters on this entity's own key column, which holds the external database id, and on
        // the schema column, then sorts by object name. The second placeholder is bound to the
        // schema string.
        final String sql =
            selectWhere(defaultEntity.getMappedPK().getIdColumnName()).eqQu()
                .and(defaultEntity.getSchemaColumnName()).eqQu()
                .orderBy(defaultEntity.getNameColumnName()).get();
        return load(transDb, sql, extDb.getMappedPK().getIdMappedProperty(),
            new MappedStringProperty(null, extDbSchema.getSchema()));
    }

    private List<ExtDatabaseObject> loadByExtDb(DbConnection transDb, ExtDatabase extDb)
        throws Exception {
        // Same query without the schema filter, so objects of every schema in that database come
        // back together, sorted by name.
        final String sql =
            selectWhere(defaultEntity.getMappedPK().getIdColumnName()).eqQu()
                .orderBy(defaultEntity.getNameColumnName()).get();
        return load(transDb, sql, extDb.getMappedPK().getIdMappedProperty());
    }

    @Override
    protected ExtDatabaseObject newEntity() {
        return new ExtDatabaseObject();
    }

    /**
     * Unlike the loader, this method is not synchronized. It puts a new empty map in place of the
     * shared one rather than clearing it.
     */
    public void resetCache(TransDbConnection transDb) {
        HashMap<Pair<Long, String>, List<ExtDatabaseObject>> map = new HashMap<>();
        extDbCache.put(transDb, map);
    }
}
