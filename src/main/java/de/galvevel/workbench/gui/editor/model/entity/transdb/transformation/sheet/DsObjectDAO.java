/*
 * Loads the table and view objects shown on a sheet and finds every action, on any sheet, that
 * reads or writes the same database object. loadBySheetId and newEntity serve the generic
 * mapped-entity loading, while loadUsages runs one hand-written SQL query and turns each row into
 * an ObjectUsage. The query resolves an object through the database dependency view before
 * comparing, so a name that depends on a table is matched by that table's database, owner and
 * name.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectUsagesDialog.ObjectUsage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO class to load DS objects.
 *
 */
@Component
public class DsObjectDAO extends MappedEntityDAO<DsObject> implements SheetLoader<DsObject> {

  /**
   * Both the filter column and the bound value use the default entity's sheet id column name, so
   * they stay in step if that mapping changes.
   */
  @Override
  public List<DsObject> loadBySheetId(final DbConnection db, final long sheetId) throws Exception {
    // The placeholder produced by selectWhere(...).eqQu() is filled from a MappedLongProperty that
    // carries sheetId under the same column name.
    return load(db, selectWhere(this.defaultEntity.getSheetIdColumnName()).eqQu().get(), new MappedLongProperty(this.defaultEntity
        .getSheetIdColumnName(), sheetId));
  }


  @Override
  protected DsObject newEntity() {
    // Entities built here have no sheet, so a caller has to set one before visit(), which calls
    // getSheet() without a null check.
    return new DsObject(null);
  }


  /**
   * The four placeholders are the requested object's type id, database id, owner and table name.
   * Both the requested object and every used object are normalised alike: if a dependency row of
   * type TABLE exists, its referenced database, owner and name replace the object's own, and owner
   * and name are lower-cased. For example, owner "Sales" and name "V_Orders" depending on table
   * "orders" in database 7 becomes (7, owner of that table, "orders"). Matching also treats two
   * NULLs as equal and requires the same object type id. Each target or source entry yields its
   * own row.
   */
  private static final String USAGES_QUERY = "SELECT used.used_as\n"
      + "    , vv_sqts_action.sqts_action_id\n"
      + "    , vv_sqts_action.action_name\n"
      + "    , vv_sqts_diagram_group.sqts_diagram_group_name\n"
      + "    , used.sqts_diagram_group_id\n"
      + "    , used.sqts_object_id\n"
      + " FROM (SELECT requested.sqts_object_type_id\n"
      + "                 , CASE WHEN db_dep.referenced_object_type = 'TABLE'\n"
      + "                    THEN db_dep.referenced_database_id\n"
      + "                    ELSE requested.database_id\n"
      + "                  END database_id\n"
      + "                 , LOWER(CASE WHEN db_dep.referenced_object_type = 'TABLE'\n"
      + "                    THEN db_dep.referenced_object_owner\n"
      + "                    ELSE requested.tab_owner\n"
      + "                  END) object_owner\n"
      + "                 , LOWER(CASE WHEN db_dep.referenced_object_type = 'TABLE'\n"
      + "                    THEN db_dep.referenced_object_name\n"
      + "                    ELSE requested.tab_name\n"
      + "                  END) object_name\n"
      + "              FROM (SELECT CAST(? AS NUMBER) sqts_object_type_id\n"
      + "                        , CAST(? AS NUMBER) database_id\n"
      + "                        , CAST(? AS VARCHAR(600)) tab_owner\n"
      + "                        , CAST(? AS VARCHAR(600)) tab_name\n"
      + "                     FROM dual\n"
      + "                  ) requested\n"
      + "              LEFT OUTER JOIN vv_sqts_database_dependency db_dep\n"
      + "                ON requested.database_id = db_dep.database_id\n"
      + "               AND LOWER(requested.tab_owner) = LOWER(db_dep.object_owner)\n"
      + "               AND LOWER(requested.tab_name) = LOWER(db_dep.object_name)\n"
      + "               AND db_dep.referenced_object_type = 'TABLE'\n"
      + "      ) requested\n"
      + "INNER JOIN (SELECT used.used_as\n"
      + "                 , used.sqts_action_id\n"
      + "                 , used.sqts_object_id\n"
      + "                 , CASE WHEN used_db_dep.referenced_object_type = 'TABLE'\n"
      + "                    THEN used_db_dep.referenced_database_id\n"
      + "                    ELSE used_obj.database_id\n"
      + "                  END database_id\n"
      + "                 , LOWER(CASE WHEN used_db_dep.referenced_object_type = 'TABLE'\n"
      + "                    THEN used_db_dep.referenced_object_owner\n"
      + "                    ELSE used_obj.tab_owner\n"
      + "                  END) object_owner\n"
      + "                 , LOWER(CASE WHEN used_db_dep.referenced_object_type = 'TABLE'\n"
      + "                    THEN used_db_dep.referenced_object_name\n"
      + "                    ELSE used_obj.tab_name\n"
      + "                  END) object_name\n"
      + "                 , used_obj.sqts_diagram_group_id\n"
      + "                 , used_obj.sqts_object_type_id\n"
      + "              FROM (SELECT 'target' used_as\n"
      + "                         , sqts_action_id\n"
      + "                         , sqts_object_id\n"
      + "                      FROM vv_sqts_action_target\n"
      + "                     UNION ALL\n"
      + "                     SELECT 'source' used_as\n"
      + "                          , sqts_action_id\n"
      + "                          , sqts_object_id\n"
      + "                       FROM vv_sqts_action_source\n"
      + "                   ) used\n"
      + "             INNER JOIN vv_sqts_object used_obj\n"
      + "                ON used.sqts_object_id = used_obj.sqts_object_id\n"
      + "              LEFT OUTER JOIN vv_sqts_database_dependency used_db_dep\n"
      + "                ON used_obj.database_id = used_db_dep.database_id\n"
      + "               AND LOWER(used_obj.tab_owner) = LOWER(used_db_dep.object_owner)\n"
      + "               AND LOWER(used_obj.tab_name) = LOWER(used_db_dep.object_name)\n"
      + "               AND used_db_dep.referenced_object_type = 'TABLE'\n"
      + "      ) used\n"
      + "   ON (requested.database_id IS NULL AND used.database_id IS NULL OR requested.database_id = used.database_id)\n"
      + "  AND (requested.object_owner IS NULL AND used.object_owner IS NULL OR requested.object_owner = used.object_owner)\n"
      + "  AND (requested.object_name IS NULL AND used.object_name IS NULL OR requested.object_name = used.object_name)\n"
      + "  AND requested.sqts_object_type_id = used.sqts_object_type_id\n"
      + "INNER JOIN vv_sqts_action\n"
      + "   ON used.sqts_action_id = vv_sqts_action.sqts_action_id\n"
      + "INNER JOIN vv_sqts_diagram_group\n"
      + "   ON used.sqts_diagram_group_id = vv_sqts_diagram_group.sqts_diagram_group_id";

  /**
   * Returns an empty list when no action uses a matching object; the sheet id and sheet name let
   * the caller show or open the sheet that holds each use.
   */
  public List<ObjectUsage> loadUsages(final DbConnection db, final DsObject dsObject) throws Exception {
    final List<ObjectUsage> objectUsageList = new ArrayList<>();
    final PreparedStatement preparedStatement = db.getConnection().prepareStatement(USAGES_QUERY);
    try {
      // The binding order has to follow the placeholder order in USAGES_QUERY: type id, database
      // id, owner, name.
      preparedStatement.setLong(1, dsObject.getObjectTypeId());
      preparedStatement.setLong(2, dsObject.getDataBaseId());
      preparedStatement.setString(3, dsObject.getTabOwner());
      preparedStatement.setString(4, dsObject.getTabName());

      final ResultSet objectUsageResults = preparedStatement.executeQuery();

      // One ObjectUsage per row, and the column labels are read in upper case, as the query leaves
      // its aliases unquoted.
      while (objectUsageResults.next()) {
        final ObjectUsage objectUsage = new ObjectUsage();
        objectUsage.setActionName(objectUsageResults.getString("ACTION_NAME"));
        objectUsage.setObjectId(objectUsageResults.getLong("SQTS_OBJECT_ID"));
        objectUsage.setActionId(objectUsageResults.getLong("SQTS_ACTION_ID"));
        objectUsage.setSheetId(objectUsageResults.getLong("SQTS_DIAGRAM_GROUP_ID"));
        objectUsage.setSheetName(objectUsageResults.getString("SQTS_DIAGRAM_GROUP_NAME"));
        // Holds the literal "target" or "source" from the UNION ALL inside the query.
        objectUsage.setUsedAs(objectUsageResults.getString("USED_AS"));
        objectUsageList.add(objectUsage);
      }
      return objectUsageList;
    } finally {
      // Under JDBC, closing the statement also closes its ResultSet, and the finally block makes
      // this happen even when executing or reading fails.
      preparedStatement.close();
    }

  }

}
