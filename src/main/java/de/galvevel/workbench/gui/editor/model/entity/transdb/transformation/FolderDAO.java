package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.MappedEntityDAO;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * <h2>Folder Data Access Object</h2>
 * <p>
 *
 */
@Component
public class FolderDAO extends MappedEntityDAO<Folder>
{

	/**
	 * This method loads a list of {@code Folder}s specified by their parent ID from the database.
	 *
	 * @param db the database connection.
	 * @param parentId the parent ID.
	 * @return the folders with the specified parent ID.
	 * @throws Exception when something goes wrong.
	 */
	public List<Folder> loadByParentId(DbConnection db, long parentId) throws Exception
	{
		// The column name comes from the template entity, and the value is bound as a parameter.
		// The rows come back in the entity's orderBy column order.
		return load(db, selectWhere(defaultEntity.getParentIdColumnName()).eqQu().orderBy(defaultEntity.getOrderBy()).get(), new MappedLongProperty(defaultEntity.getParentIdColumnName(), parentId));
	}

	@Override
	protected Folder newEntity()
	{
		// Template and row instance. The title starts as null.
		return new Folder(null);
	}
}
