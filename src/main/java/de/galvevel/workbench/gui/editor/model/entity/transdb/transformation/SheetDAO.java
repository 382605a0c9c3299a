package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * <h2>Sheet Data Access Object</h2>
 * <p>
 *
 */
@Component
public class SheetDAO extends MappedEntityDAO<Sheet>
{

	/**
	 * This method loads a list of {@code Sheet}s specified by their folder ID from the database.
	 *
	 * @param db the database connection.
	 * @param folderId the folder ID.
	 * @return the sheets with the specified folder ID.
	 * @throws Exception when something goes wrong.
	 */
	public List<Sheet> loadByFolderId(DbConnection db, long folderId) throws Exception
	{
		// The column name comes from the template entity, and the folder id is bound as a
		// parameter. The rows come back in the sheet order column order.
		return load(db, selectWhere(defaultEntity.getFolderIdColumnName()).eqQu().orderBy(defaultEntity.getOrderBy()).get(), new MappedLongProperty(defaultEntity.getFolderIdColumnName(), folderId));
	}

	@Override
	protected Sheet newEntity()
	{
		// Template and row instance. The title starts as null.
		return new Sheet(null);
	}
}
