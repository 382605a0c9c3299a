/* Stand-in part of the datasqill server (a server that commands other machines; not rebuilt): the repository
   trigger that lets an INSERT of an existing environment replace it. */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2.api.Trigger;

/**
 * BEFORE INSERT trigger of VV_SQTS_TRANS_DATABASE: deletes the row with the same TRANS_DATABASE_ID first, because
 * the program saves an edited environment with an INSERT (ClassicConfigCatalog.saveEnvironments).
 */
public class TransDatabaseUpsertTrigger implements Trigger {

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "DELETE FROM DATASQILL_REPOSITORY.VV_SQTS_TRANS_DATABASE WHERE TRANS_DATABASE_ID = ?")) {
            ps.setObject(1, newRow[0]);
            ps.executeUpdate();
        }
    }
}
