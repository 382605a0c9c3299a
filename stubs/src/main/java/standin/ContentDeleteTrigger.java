/* Stand-in part of the datasqill server (a server that commands other machines; not rebuilt): the repository
   trigger that lets a delete of a sheet's or batch's content count as a change of the sheet or batch (and of an
   action's attribute or trigger as a change of the action). */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.api.Trigger;

/**
 * AFTER DELETE trigger of the tables of a sheet's content (column SQTS_DIAGRAM_GROUP_ID) and of a batch's content
 * (tables VV_SQTS_BATCH_*, column SQTS_BATCH_ID): touches the owning sheet or batch row (and the action row of an
 * action's attribute or trigger), so that its change id, time and user, of which EDIT_INFOS takes the newest, move on
 * also when a save only deletes.
 */
public class ContentDeleteTrigger implements Trigger {

    private final List<String> updates = new ArrayList<>();
    private final List<Integer> ownerColumns = new ArrayList<>();

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before,
            int type) throws SQLException {
        boolean batch = tableName.startsWith("VV_SQTS_BATCH_");
        String owner = batch ? "SQTS_BATCH_ID" : "SQTS_DIAGRAM_GROUP_ID";
        touch(conn, schemaName, tableName, owner, batch ? "VV_SQTS_BATCH" : "VV_SQTS_DIAGRAM_GROUP", owner);
        // an action's attribute or trigger row also counts as a change of the action (the action dialog's edit info)
        String action = switch (tableName) {
            case "VV_SQTS_ACTION_ATTRIBUTE" -> "SQTS_ACTION_ID";
            case "VV_DATASQILL_ACTION_TRIGGER" -> "ACTION_ID";
            default -> null;
        };
        if (action != null) {
            touch(conn, schemaName, tableName, action, "VV_SQTS_ACTION", "SQTS_ACTION_ID");
        }
    }

    /** Adds the update of the owner row whose key the deleted row holds in the column. */
    private void touch(Connection conn, String schemaName, String tableName, String column, String ownerTable,
            String ownerKey) throws SQLException {
        updates.add("UPDATE " + schemaName + "." + ownerTable
                + " SET SQDV_INSERT_TRX_ID = NEXT VALUE FOR " + schemaName + ".SQ_SQDV_TRX,"
                + " SQDV_VALID_FROM_DT = LOCALTIMESTAMP, SQDV_INSERT_USER = COALESCE(@DS_USER, USER)"
                + " WHERE " + ownerKey + " = ?");
        try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, column)) {
            rs.next();
            ownerColumns.add(rs.getInt("ORDINAL_POSITION") - 1);
        }
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        for (int i = 0; i < updates.size(); i++) {
            try (PreparedStatement ps = conn.prepareStatement(updates.get(i))) {
                ps.setObject(1, oldRow[ownerColumns.get(i)]);
                ps.executeUpdate();
            }
        }
    }
}
