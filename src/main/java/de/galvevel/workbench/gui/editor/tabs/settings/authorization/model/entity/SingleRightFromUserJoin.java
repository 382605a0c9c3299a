/*
 * Maps one row per right-to-user assignment by reading a three-table join of user right,
 * user-to-right link and user. mapTable builds the join and registers the key, name, description
 * and type properties of an inner RightDb, plus TRANS_DATABASE_ID, as columns; getRightDb hands
 * that RightDb out.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

/**
 * ORM mapped entity of single right connected via joins to a user.
 */
@SuppressWarnings("javadoc")
public class SingleRightFromUserJoin extends MappedEntity<MappedLongPrimaryKey>
{
	/**
	 * Aliases used in the join text; the link table uses u2ur, and USER_ALIAS_DOT is public,
	 * giving the u. prefix for user-table columns.
	 */
	private static final String RIGHT_ALIAS = "r";
	private static final String RIGHT_ALIAS_DOT = RIGHT_ALIAS + ".";
	private static final String USER2RIGHT_ALIAS = "u2ur";
	private static final String USER_ALIAS = "u";
	public static final String USER_ALIAS_DOT = USER_ALIAS + ".";

	/**
	 * Assigned only in mapTable, so it is null until mapTable has run.
	 */
	private RightDb rightDb;
	private MappedLongProperty transDbId;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		rightDb = new RightDb();
		// The join puts USER_RIGHT_ID in two tables, so the right key's column name N is qualified
		// as r.N, naming the right table's copy.
		rightDb.getMappedPK().getIdMappedProperty()
				.setColumnName(RIGHT_ALIAS_DOT + rightDb.getMappedPK().getIdMappedProperty().getColumnName());

		// Yields VV_SQTS_USER_RIGHT r join VV_SQTS_USER2USER_RIGHT u2ur on
		// r.USER_RIGHT_ID=u2ur.USER_RIGHT_ID join VV_SQTS_USER u on u2ur.USER_ID=u.USER_ID.
		return MappedEntity.mapTable("VV_SQTS_USER_RIGHT " + RIGHT_ALIAS + " join VV_SQTS_USER2USER_RIGHT "
				+ USER2RIGHT_ALIAS + " on " + RIGHT_ALIAS_DOT + "USER_RIGHT_ID=" + USER2RIGHT_ALIAS
				+ ".USER_RIGHT_ID join VV_SQTS_USER " + USER_ALIAS + " on " + USER2RIGHT_ALIAS + ".USER_ID="
				+ USER_ALIAS_DOT + "USER_ID", rightDb.getMappedPK())
				.mapColumn(transDbId = new MappedLongProperty("TRANS_DATABASE_ID"))
				.mapColumn(rightDb.getNameMappedProperty()).mapColumn(rightDb.getDescriptionMappedProperty())
				.mapColumn(rightDb.getTypeMappedProperty());
	}

	public RightDb getRightDb()
	{
		// Sets the right's connection from this entity on each call, so the returned object uses
		// whatever connection is current at that moment.
		rightDb.setDbConnection(getDbConnection());
		return rightDb;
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
