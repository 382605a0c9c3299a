/*
 * Converts a transformation environment in both directions between the server type and the GUI
 * connection model, using static methods that hold no state. Server-to-GUI copies the fields and
 * maps a missing parent to Long.MIN_VALUE. GUI-to-server reverses that mapping, sends IDs below 1
 * as null, and may write a newly generated UUID back into the GUI object it was given.
 */
package de.galvevel.workbench.datasource.config;

import de.datasqill.entity.environment.TransformationEnvironment;
import de.galvevel.workbench.db.orm.MappedEntityUtil;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.util.List;
import java.util.UUID;

/**
 * Zustandsloser Feld-Mapper zwischen {@link TransformationEnvironment} und dem
 * GUI-Daten-Modell {@link TransDbConnection}.
 */
public final class TransformationEnvironmentMapper {

    private TransformationEnvironmentMapper() {
    }

    /** Server {@link TransformationEnvironment} → GUI {@link TransDbConnection}. */
    public static TransDbConnection toTransDbConnection(final TransformationEnvironment env) {
        // A null environment gives null rather than an empty connection.
        if (env == null) {
            return null;
        }
        final TransDbConnection db = new TransDbConnection(env.getName(), env.getDbUrl(), env.getDbUser(),
                env.getDbPassword());
        // Nur gueltige IDs (>= 1) uebernehmen
        final Long id = env.getId();
        // A server ID of 0 or below is not copied, so the connection keeps its default primary
        // key.
        if (id != null && id.longValue() >= 1L) {
            db.getMappedPK().setId(id.longValue());
        }
        // Long.MIN_VALUE steht fuer "kein Parent"
        if (env.getParentId() != null) {
            db.setDatabaseParentId(env.getParentId().longValue());
        } else {
            db.setDatabaseParentId(Long.MIN_VALUE);
        }
        if (env.getDomainId() != null) {
            db.setDomainId(env.getDomainId().longValue());
        }
        if (env.getColor() != null) {
            db.setColor(env.getColor());
        }
        final List<String> rest = env.getRestUri();
        // Only the first two REST URIs are used: for a list of three, the third is dropped.
        if (rest != null && !rest.isEmpty()) {
            db.setRestBaseUri(rest.get(0));
            if (rest.size() > 1) {
                db.setAltRestBaseUri(rest.get(1));
            }
        }
        db.setTransformationEnvironmentUuid(env.getTransformationEnvironmentUUID());
		if (env.getSorting() != null) {
			db.setSorting(env.getSorting());
		}
        return db;
    }

    /** GUI {@link TransDbConnection} → Server {@link TransformationEnvironment}. */
    public static TransformationEnvironment toTransformationEnvironment(final TransDbConnection db) {
        if (db == null) {
            return null;
        }
        // Eine Umgebung ohne UUID bekommt hier eine neue.
        String uuid = db.getTransformationEnvironmentUuid();
        if (uuid == null || uuid.isBlank()) {
            uuid = UUID.randomUUID().toString();
            // Storing the UUID back on db means a second conversion of the same object reuses it
            // instead of generating another.
            db.setTransformationEnvironmentUuid(uuid);
        }
        Long parentId = db.getDatabaseParentId();
        // Long.MIN_VALUE = kein Parent
        if (parentId != null && parentId.longValue() == Long.MIN_VALUE) {
            parentId = null;
        }
        // Nur IDs >= 1 werden uebergeben, sonst null.
        Long id = null;
        if (db.getMappedPK() != null) {
            final long raw = MappedEntityUtil.getIdOrValueOfNotGeneratedMappedPkProperty(db);
            // An unsaved connection whose PK value is 0 is sent with a null ID.
            if (raw >= 1L) {
                id = Long.valueOf(raw);
            }
        }
        return new TransformationEnvironment(uuid, db.getName(), null,
                db.getUrl(), db.getUsr(), db.getPwd(),
                TransformationEnvironment.toRestUriList(db.getRestBaseUri(),
                        new String[] { db.getAltRestBaseUri() }),
                db.getColor(), null, db.getSorting(), id,
                db.getDomainId(), parentId);
    }
}
