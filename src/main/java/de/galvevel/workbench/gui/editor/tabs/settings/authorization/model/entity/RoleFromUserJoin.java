/*
 * Maps one row per role-to-user assignment by reading a three-table join of role, user-to-role
 * link and user. mapTable builds the join text and registers the key, name, description and type
 * properties of an inner Role, plus TRANS_DATABASE_ID, as this entity's columns; getRole then
 * hands that Role out.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

/**
 * ORM mapped entity of role connected via joins to a user.
 */
@SuppressWarnings("javadoc")
public class RoleFromUserJoin extends MappedEntity<MappedLongPrimaryKey>
{
	/**
	 * Aliases used in the join text; USER_ALIAS_DOT is public and gives the u. prefix for
	 * user-table columns.
	 */
	private static final String ROLE_ALIAS = "r";
	private static final String ROLE_ALIAS_DOT = ROLE_ALIAS + ".";
	private static final String USER2ROLE_ALIAS = "u2r";
	private static final String USER_ALIAS = "u";
	public static final String USER_ALIAS_DOT = USER_ALIAS + ".";

	/**
	 * Assigned only in mapTable, so it is null until mapTable has run.
	 */
	private Role role;
	private MappedLongProperty transDbId;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		role = new Role();
		// The join puts ROLE_ID in two tables, so the role key's column name N is qualified as
		// r.N, naming the role table's copy.
		role.getMappedPK().getIdMappedProperty()
				.setColumnName(ROLE_ALIAS_DOT + role.getMappedPK().getIdMappedProperty().getColumnName());

		// Yields VV_SQTS_ROLE r join VV_SQTS_USER2ROLE u2r on r.ROLE_ID=u2r.ROLE_ID join
		// VV_SQTS_USER u on u2r.USER_ID=u.USER_ID.
		return MappedEntity.mapTable("VV_SQTS_ROLE " + ROLE_ALIAS + " join VV_SQTS_USER2ROLE " + USER2ROLE_ALIAS
				+ " on " + ROLE_ALIAS_DOT + "ROLE_ID=" + USER2ROLE_ALIAS + ".ROLE_ID join VV_SQTS_USER " + USER_ALIAS
				+ " on " + USER2ROLE_ALIAS + ".USER_ID=" + USER_ALIAS_DOT + "USER_ID", role.getMappedPK())
				.mapColumn(transDbId = new MappedLongProperty("TRANS_DATABASE_ID"))
				.mapColumn(role.getNameMappedProperty()).mapColumn(role.getDescriptionMappedProperty())
				.mapColumn(role.getTypeMappedProperty());
	}

	public Role getRole()
	{
		// Copies this entity's current connection onto the role on every call, before returning
		// it.
		role.setDbConnection(getDbConnection());
		return role;
	}

	public long getTransDbId()
	{
		return transDbId.getValue();
	}

	public void setTransDbId(long transDbId)
	{
		this.transDbId.setValue(transDbId);
	}

	public LongProperty transDbIdProperty()
	{
		return transDbId.valueProperty();
	}

	public String getTransDbIdColumnName()
	{
		return transDbId.getColumnName();
	}
}
