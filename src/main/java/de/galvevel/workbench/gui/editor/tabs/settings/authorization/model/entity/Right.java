package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user rights of the workbench. Each constant carries the id of its row in VV_SQTS_USER_RIGHT
 * (= {@code UserRight} id of the auth server and the ids in JWT permissions) and the set of TransDB ids on
 * which the current user holds it (admin rights on TransDB id 0, the config DB).
 */
public enum Right
{
	ADMIN_AUTHORIZATION_CREATE(1),
	ADMIN_AUTHORIZATION_UPDATE(2),
	ADMIN_AUTHORIZATION_DELETE(3),
	ADMIN_TRANSFORMATION_DB_CREATE(4),
	ADMIN_TRANSFORMATION_DB_UPDATE(5),
	ADMIN_TRANSFORMATION_DB_DELETE(6),
	ADMIN_DOMAIN_CREATE(7),
	ADMIN_DOMAIN_UPDATE(8),
	ADMIN_DOMAIN_DELETE(9),
	EDITOR_TRANSFORMATION_DB_READ(10),
	EDITOR_TRANSFORMATIONS_FOLDER_CREATE(11),
	EDITOR_TRANSFORMATIONS_FOLDER_UPDATE(12),
	EDITOR_TRANSFORMATIONS_FOLDER_DELETE(13),
	EDITOR_TRANSFORMATIONS_FOLDER_EXECUTE(14),
	EDITOR_TRANSFORMATIONS_SHEET_READ(15),
	EDITOR_TRANSFORMATIONS_SHEET_CREATE(16),
	EDITOR_TRANSFORMATIONS_SHEET_UPDATE(17),
	EDITOR_TRANSFORMATIONS_SHEET_DELETE(18),
	EDITOR_TRANSFORMATIONS_SHEET_CONTENT_EDIT(19),
	EDITOR_TRANSFORMATIONS_SHEET_EXECUTE(20),
	EDITOR_BATCHES_FOLDER_CREATE(21),
	EDITOR_BATCHES_FOLDER_UPDATE(22),
	EDITOR_BATCHES_FOLDER_DELETE(23),
	EDITOR_BATCHES_BATCH_READ(24),
	EDITOR_BATCHES_BATCH_CREATE(25),
	EDITOR_BATCHES_BATCH_UPDATE(26),
	EDITOR_BATCHES_BATCH_DELETE(27),
	EDITOR_BATCHES_BATCH_EXECUTE(28),
	EDITOR_RUNS_RUN_READ(29),
	EDITOR_RUNS_RUN_EXECUTE(30),
	EDITOR_SETTINGS_CONNECTIONS_READ(31),
	EDITOR_SETTINGS_CONNECTIONS_CREATE(32),
	EDITOR_SETTINGS_CONNECTIONS_UPDATE(33),
	EDITOR_SETTINGS_CONNECTIONS_DELETE(34),
	EDITOR_SETTINGS_ICONS_READ(35),
	EDITOR_SETTINGS_ICONS_UPDATE(36),
	EDITOR_ARTIFACTS_FOLDER_READ(37),
	EDITOR_ARTIFACTS_FOLDER_CREATE(38),
	EDITOR_ARTIFACTS_FOLDER_DELETE(39),
	EDITOR_ARTIFACTS_ARTIFACT_READ(40),
	EDITOR_ARTIFACTS_ARTIFACT_CREATE(41),
	EDITOR_ARTIFACTS_ARTIFACT_UPDATE(42),
	EDITOR_ARTIFACTS_ARTIFACT_DELETE(43),
	EDITOR_PROJECT_READ(44),
	EDITOR_PROJECT_CREATE(45),
	EDITOR_PROJECT_UPDATE(46),
	DEPLOYMENT_PROJECT(47);

	private final long id;
	private final Set<Long> tdbIds = ConcurrentHashMap.newKeySet();

	Right(long id)
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}

	/**
	 * @return all rights
	 */
	public static List<Right> getAllRights()
	{
		return List.of(values());
	}

	/**
	 * @param id USER_RIGHT_ID
	 * @return the right with that id, empty for an unknown id
	 */
	public static Optional<Right> findById(long id)
	{
		for (Right right : values())
		{
			if (right.id == id)
			{
				return Optional.of(right);
			}
		}
		return Optional.empty();
	}

	/**
	 * Forgets on which TransDBs the current user holds this right.
	 */
	public void clearTdbIds()
	{
		tdbIds.clear();
	}

	/**
	 * Grants this right to the current user on the TransDB.
	 *
	 * @param tdbId TransDB id (0 = config DB)
	 */
	public void addOnTransDb(long tdbId)
	{
		tdbIds.add(tdbId);
	}

	/**
	 * @param tdb TransDB to check
	 * @return true if the current user holds this right on the TransDB
	 */
	public boolean isAuthorizedOnTransDb(TransDbConnection tdb)
	{
		return tdb != null && tdbIds.contains(tdb.getMappedPK().getId());
	}
}
