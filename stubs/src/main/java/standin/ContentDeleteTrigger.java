/* Stand-in part of the datasqill server (a server that commands other machines; not rebuilt): the repository
   trigger that lets a delete of a sheet's or batch's content count as a change of the sheet or batch. */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.api.Trigger;

/**
 * AFTER DELETE trigger of the tables of a sheet's content (column SQTS_DIAGRAM_GROUP_ID) and of a batch's content
 * (tables VV_SQTS_BATCH_*, column SQTS_BATCH_ID): touches the owning sheet or batch row, so that its change id, time
 * and user, of which EDIT_INFOS takes the newest, move on also when a save only deletes.
 */
public class ContentDeleteTrigger implements Trigger {

    private String update;
    private int ownerColumn;

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before,
            int type) throws SQLException {
        boolean batch = tableName.startsWith("VV_SQTS_BATCH_");
        String owner = batch ? "SQTS_BATCH_ID" : "SQTS_DIAGRAM_GROUP_ID";
        update = "UPDATE " + schemaName + (batch ? ".VV_SQTS_BATCH" : ".VV_SQTS_DIAGRAM_GROUP")
                + " SET SQDV_INSERT_TRX_ID = NEXT VALUE FOR " + schemaName + ".SQ_SQDV_TRX,"
                + " SQDV_VALID_FROM_DT = LOCALTIMESTAMP, SQDV_INSERT_USER = COALESCE(@DS_USER, USER)"
                + " WHERE " + owner + " = ?";
        try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, owner)) {
            rs.next();
            ownerColumn = rs.getInt("ORDINAL_POSITION") - 1;
        }
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(update)) {
            ps.setObject(1, oldRow[ownerColumn]);
            ps.executeUpdate();
        }
    }
}
