/*
 * Reads and writes action trigger rows and computes the triggers an action can offer for a module.
 * save loads the stored row through the primary-key load and writes only when the in-memory entity
 * differs from it. The bulk read, delete and copy methods work on every trigger of one action id.
 * loadAvailableTriggers runs a fixed SQL query that resolves each trigger to a statement set for
 * every database the action touches, as of the current time.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity.trigger.action;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Logger;

import org.springframework.stereotype.Component;

@Component
public class ActionTriggerDAO extends MappedEntityDAO<ActionTrigger> {

    /**
     * All temporal joins use the half-open test valid_from <= ref_date < valid_to, and every table
     * is filtered to delete flag 'N'. Binds, in order: action id, reference timestamp, module. A
     * trigger at level 'Connection' matches both source and target rows. The statement set comes
     * from a database-specific trigger first, then a database-type trigger, and otherwise falls
     * back to the literal 'inactive' put in by formatted. DISTINCT folds the duplicate rows that
     * arise when several objects share a database.
     */
    private static final String
    DEFAULT_TRIGGER =
("SELECT DISTINCT\n"
+ "       src_object.database_id\n"
+ "     , params.trigger_name\n"
+ "     , CASE WHEN database_trigger.database_id IS NOT NULL THEN database_trigger.statement_set_name\n"
+ "         WHEN database_type_trigger.database_type_id IS NOT NULL THEN database_type_trigger.statement_set_name\n"
+ "         ELSE '%s'\n"
+ "       END statement_set_name\n"
+ "  FROM (\n"
+ "         SELECT sqts_action_id\n"
+ "               , sqts_object_id\n"
+ "               , sqdv_valid_from_dt\n"
+ "               , sqdv_valid_to_dt\n"
+ "               , 'Source' trigger_level\n"
+ "            FROM tv_sqts_action_source\n"
+ "           WHERE sqdv_delete_flag = 'N'\n"
+ "           UNION ALL\n"
+ "           SELECT sqts_action_id\n"
+ "                , sqts_object_id\n"
+ "                , sqdv_valid_from_dt\n"
+ "                , sqdv_valid_to_dt\n"
+ "                , 'Target' trigger_level\n"
+ "             FROM tv_sqts_action_target\n"
+ "            WHERE sqdv_delete_flag = 'N'\n"
+ "        ) con\n"
+ "    INNER JOIN (\n"
+ "          SELECT base.action_id\n"
+ "               , module_trigger.trigger_name\n"
+ "               , module_trigger.trigger_level\n"
+ "               , base.ref_date\n"
+ "            FROM (SELECT CAST(? AS NUMBER) action_id\n"
+ "                       , CAST(? AS TIMESTAMP) ref_date\n"
+ "                       , CAST(? AS VARCHAR(200)) module\n"
+ "                    FROM dual\n"
+ "                 ) base\n"
+ "           INNER JOIN tv_datasqill_module_trigger module_trigger\n"
+ "              ON module_trigger.module = base.module\n"
+ "             AND module_trigger.sqdv_delete_flag = 'N'\n"
+ "             AND module_trigger.sqdv_valid_from_dt <= base.ref_date\n"
+ "             AND module_trigger.sqdv_valid_to_dt > base.ref_date\n"
+ "        ) params\n"
+ "     ON con.sqts_action_id = params.action_id\n"
+ "    AND con.sqdv_valid_from_dt <= params.ref_date\n"
+ "    AND con.sqdv_valid_to_dt > params.ref_date\n"
+ "    AND (con.trigger_level = params.trigger_level OR params.trigger_level = 'Connection')\n"
+ "  INNER JOIN tv_sqts_object src_object\n"
+ "     ON con.sqts_object_id = src_object.sqts_object_id\n"
+ "    AND src_object.sqts_object_type_id = 1\n"
+ "    AND src_object.sqdv_valid_from_dt <= params.ref_date\n"
+ "    AND src_object.sqdv_valid_to_dt > params.ref_date\n"
+ "    AND src_object.sqdv_delete_flag = 'N'\n"
+ "   LEFT OUTER JOIN tv_sqts_database database\n"
+ "     ON src_object.database_id = database.database_id\n"
+ "    AND database.sqdv_delete_flag = 'N'\n"
+ "    AND database.sqdv_valid_from_dt <= params.ref_date\n"
+ "    AND database.sqdv_valid_to_dt > params.ref_date\n"
+ "   LEFT OUTER JOIN tv_datasqill_database_type_trigger database_type_trigger\n"
+ "     ON database_type_trigger.database_type_id = database.database_type_id\n"
+ "    AND params.trigger_name = database_type_trigger.trigger_name\n"
+ "    AND database_type_trigger.sqdv_delete_flag = 'N'\n"
+ "    AND database_type_trigger.sqdv_valid_from_dt <= params.ref_date\n"
+ "    AND database_type_trigger.sqdv_valid_to_dt > params.ref_date\n"
+ "   LEFT OUTER JOIN tv_datasqill_database_trigger database_trigger\n"
+ "     ON database_trigger.database_id = src_object.database_id\n"
+ "    AND params.trigger_name = database_trigger.trigger_name\n"
+ "    AND database_trigger.sqdv_delete_flag = 'N'\n"
+ "    AND database_trigger.sqdv_valid_from_dt <= params.ref_date\n"
+ "    AND database_trigger.sqdv_valid_to_dt > params.ref_date\n"
+ " ORDER BY params.trigger_name, src_object.database_id\n")
.formatted("inactive");

    private static final Logger LOGGER = Logger.getLogger(ActionTriggerDAO.class.getName());

    @Override
    public void save(DbConnection db, ActionTrigger actionTrigger) throws Exception {
        // A missing row yields null, and equals(null) is false, so a new trigger always reaches
        // super.save.
        ActionTrigger dbTrigger = load(db, actionTrigger.getMappedPK());

        if (actionTrigger.equals(dbTrigger)) {
            LOGGER.fine("save: not necessary to save trigger "+actionTrigger);
        }
        else {
            LOGGER.fine("save: saving new trigger "+actionTrigger);
            super.save(db, actionTrigger);
        }
    }

    public List<ActionTrigger> loadActionTriggersByActionId(DbConnection db, long actionId) throws Exception {
        // The column name is read from the mapping instead of being hard-coded, so it follows any
        // change in ActionTriggerPK.
        String actionIdColumnName = defaultEntity.getMappedPK().getActionIdColumnName();
        return load(
                db,
                selectWhere(actionIdColumnName).eqQu().get(),
                new MappedLongProperty(actionIdColumnName, actionId)
        );
    }

    /**
     * Removes every trigger of the action in one statement, whatever its trigger name.
     */
    public void deleteActionTriggersByActionId(DbConnection db, long actionId) throws Exception {
        String actionIdColumnName = defaultEntity.getMappedPK().getActionIdColumnName();
        final String sql = deleteWhere(actionIdColumnName).eqQu().get();

        preparedDML(
                db,
                sql,
                new MappedLongProperty(actionIdColumnName, actionId)
        );
    }

    /**
     * Writes one copy of the trigger into the target connection under the new action id and sheet
     * id, keeping its trigger name and statement set name. The source trigger's own sheet id is
     * not used.
     */
    public void copyActionTriggers(ActionTrigger actionTrigger, DbConnection targetConnection, long toActionId, long toSheetId) throws Exception {
        final String sql =
                "INSERT INTO VV_DATASQILL_ACTION_TRIGGER " +
                        "(ACTION_ID, TRIGGER_NAME, STATEMENT_SET_NAME, SQTS_DIAGRAM_GROUP_ID) " +
                        "VALUES(?, ?, ?, ?)";
        final String triggerName = actionTrigger.getMappedPK().getTriggerName();
        final String statementSetName = actionTrigger.getStatementSetName();

        // Parameters bind by position in the order of the VALUES list, so the property column
        // names are left null.
        preparedDML(
                targetConnection,
                sql,
                new MappedLongProperty(null, toActionId),
                new MappedStringProperty(null, triggerName),
                new MappedStringProperty(null, statementSetName),
                new MappedLongProperty(null, toSheetId)
        );
    }

    public ActionTrigger load(DbConnection transactionDb, ActionTriggerPK actionTriggerPK) throws Exception {
        // Filters on both key columns, so at most one row is expected.
        String sql = selectWhere(actionTriggerPK.getActionIdColumnName()).eqQu()
                .and(actionTriggerPK.getTriggerNameColumnName()).eqQu()
                .get();

        List<ActionTrigger> resultSet = load(
                transactionDb,
                sql,
                actionTriggerPK.actionIdMappedProperty(),
                actionTriggerPK.triggerNameMappedProperty()
        );

        // More than one row under a full key means the table's data breaks the key's uniqueness,
        // and this is reported as an exception rather than picking a row.
        if (resultSet.size() > 1) {
            throw new Exception("Found multiple records matching primary key " + actionTriggerPK);
        } else if (resultSet.size() == 1) {
            return resultSet.get(0);
        }

        return null;
    }

    /**
     * Returns the open ResultSet unread, so the caller must iterate it and close it. actionId is
     * unboxed for setLong, so it must not be null.
     */
    public ResultSet loadAvailableTriggers(final DbConnection transactionDb, final Long actionId, final String module) throws SQLException {
        // The reference time is taken once, so every validity window in the query is tested
        // against the same instant.
        final Timestamp refDate = new Timestamp(System.currentTimeMillis());
        final PreparedStatement preparedStatement=transactionDb.getConnection().prepareStatement(DEFAULT_TRIGGER);

        preparedStatement.setLong(1, actionId);
        preparedStatement.setTimestamp(2, refDate);
        preparedStatement.setString(3, module);

        return preparedStatement.executeQuery();
    }

    @Override
    protected ActionTrigger newEntity() {
        // Uses Long.MIN_VALUE for the action id, the same default the key mapping declares for
        // ACTION_ID.
        return new ActionTrigger(Long.MIN_VALUE, "type of default entity", null, 0L);
    }
}
