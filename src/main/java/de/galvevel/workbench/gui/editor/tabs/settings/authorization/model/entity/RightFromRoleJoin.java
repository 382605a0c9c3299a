/*
 * Maps a join of the user-right table (alias "ur") with the role-to-right table (alias "r") onto
 * one RightDb, reading its id, name, description and type columns; getRightDb hands out that
 * RightDb with this entity's connection attached.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;

/**
 * ORM mapped entity of a right connected via VV_SQTS_ROLE2USER_RIGHT (alias "r") to a role.
 */
@SuppressWarnings("javadoc")
public class RightFromRoleJoin extends MappedEntity<MappedLongPrimaryKey>
{
	private static final String RIGHT_ALIAS = "ur";
	private static final String RIGHT_ALIAS_DOT = RIGHT_ALIAS + ".";
	private static final String ROLE2RIGHT_ALIAS = "r";

	private RightDb rightDb;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		// The id column gets the "ur." prefix because both joined tables have USER_RIGHT_ID, so a
		// column named USER_RIGHT_ID becomes ur.USER_RIGHT_ID.
		rightDb = new RightDb();
		rightDb.getMappedPK().getIdMappedProperty()
				.setColumnName(RIGHT_ALIAS_DOT + rightDb.getMappedPK().getIdMappedProperty().getColumnName());

		return MappedEntity.mapTable("VV_SQTS_USER_RIGHT " + RIGHT_ALIAS + " join VV_SQTS_ROLE2USER_RIGHT "
				+ ROLE2RIGHT_ALIAS + " on " + RIGHT_ALIAS_DOT + "USER_RIGHT_ID=" + ROLE2RIGHT_ALIAS + ".USER_RIGHT_ID",
				rightDb.getMappedPK())
				.mapColumn(rightDb.getNameMappedProperty()).mapColumn(rightDb.getDescriptionMappedProperty())
				.mapColumn(rightDb.getTypeMappedProperty());
	}

	public RightDb getRightDb()
	{
		// Copies this entity's current connection onto rightDb at each call, so the returned
		// RightDb works on the same connection as this row.
		rightDb.setDbConnection(getDbConnection());
		return rightDb;
	}
}
