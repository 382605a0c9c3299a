/* Stand-in of the datasqill server (a server that commands other machines; not rebuilt): the commands of
   environments, icons, authorization, computed from the request and the repository rows. */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Map;

import de.datasqill.entity.tree.ElementIcon;
import de.datasqill.errorhandling.DatasqillErrorID;
import de.datasqill.errorhandling.DatasqillException;
import de.galvevel.datasqill.entity.icon.SaveIconsRequestPayload;
import de.galvevel.datasqill.entity.lock.LockResourceType;
import de.galvevel.datasqill.serverinterface.ServerCommand;
import de.galvevel.datasqill.serverinterface.ServerRequest;

final class SettingsCommands {

    private SettingsCommands() {
    }

    static void register(Map<ServerCommand, DatasqillServerStandIn.Handler> handlers) {
        handlers.put(ServerCommand.SAVE_ICONS, SettingsCommands::saveIcons);
    }

    /**
     * SAVE_ICONS: under the held ICONS lock, updates the icons with an id and inserts those without one (next id
     * after the highest), then releases the lock (the program forgets its lock id after saving); answers the complete
     * library after saving.
     */
    private static Object saveIcons(ServerRequest request, Connection conn) throws Exception {
        SaveIconsRequestPayload payload = request.getPayload(SaveIconsRequestPayload.class);
        if (payload == null || payload.getIcons() == null) {
            throw DatasqillServerStandIn.illegalPayload("SAVE_ICONS", "icons are required");
        }
        if (!holdsLock(conn, LockResourceType.ICONS, payload.getLockId())) {
            throw new DatasqillException(DatasqillErrorID.ERR_CTL_ICONS_NOT_LOCKED, "datasqill server stand-in",
                    "SAVE_ICONS", "SettingsCommands.saveIcons", "The icon library is not locked by this session.", null);
        }
        for (ElementIcon icon : payload.getIcons()) {
            if (icon.iconName() == null || icon.iconName().isBlank()) {
                throw DatasqillServerStandIn.illegalPayload("SAVE_ICONS", "iconName is required");
            }
            long id = icon.iconId() != null ? icon.iconId() : nextIconId(conn);
            try (PreparedStatement ps = conn.prepareStatement(
                    "MERGE INTO VV_SQTS_ICON (SQTS_ICON_ID, ICON_NAME, ICON) KEY (SQTS_ICON_ID) VALUES (?, ?, ?)")) {
                ps.setLong(1, id);
                ps.setString(2, icon.iconName());
                ps.setString(3, icon.iconBase64());
                ps.executeUpdate();
            }
        }
        DatasqillServerStandIn.releaseLock(conn, LockResourceType.ICONS, payload.getLockId());
        return DatasqillServerStandIn.loadIcons(request, conn);
    }

    private static boolean holdsLock(Connection conn, LockResourceType type, Long lockId) throws SQLException {
        if (lockId == null) {
            return false;
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT EXPIRE_DT FROM DATASQILL_SERVER_LOCK"
                + " WHERE RESOURCE_TYPE = ? AND LOCK_ID = ?")) {
            ps.setString(1, type.getResourceType());
            ps.setLong(2, lockId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getTimestamp(1).toLocalDateTime().isAfter(LocalDateTime.now());
            }
        }
    }

    private static long nextIconId(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT COALESCE(MAX(SQTS_ICON_ID), 0) + 1 FROM VV_SQTS_ICON");
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
