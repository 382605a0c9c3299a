package de.galvevel.workbench.gui.editor.tabs.batch.tree.item;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.Batch;
import de.galvevel.workbench.gui.editor.model.entity.transdb.batch.element.BatchElement;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Folder;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;

/**
 *
 * This class contains methods which help transfer Transformation elements {@link MappedEntity} to batch elements {@link BatchElement}.
 *
 *
 */

public class EntityToBatchElement
{
	/**
	 * Type codes shared by both createKey overloads and createBatchElement. Keys compare as
	 * "type:id", so changing a code here changes which entities and elements match.
	 */
	public static final String ELEMENTTYPE_ACTION = "A";
	public static final String ELEMENTTYPE_SHEET = "S";
	public static final String ELEMENTTYPE_FOLDER = "F";

	/**
	 * Compares a {@link MappedEntity} with a {@link BatchElement}
	 *
	 * @param entity {@link MappedEntity}
	 * @param be     {@link BatchElement}
	 * @return true, if a {@link MappedEntity} and an {@link BatchElement} form a pair
	 */
	public static boolean areCorresponding(MappedEntity<MappedLongPrimaryKey> entity, BatchElement be)
	{
		// A null on either side never matches, so callers can pass the result of a failed lookup
		// without checking it first.
		if (entity == null || be == null)
		{
			return false;
		}
		final String entityKey = createKey(entity);
		final String beKey = createKey(be);
		// Both sides are rendered as "type:id". For example, a Sheet with id 42 and a batch
		// element of type "S" with id 42 both give "S:42" and so correspond.
		return entityKey.equals(beKey);
	}

	/**
	 * Creates a key out of a {@link BatchElement} containing the id and type of the element.
	 *
	 * @param be {@link BatchElement} from which the key is created
	 * @return key in the format: type:id
	 */
	private static String createKey(final BatchElement be)
	{
		String type = be.getMappedPK().getElementType();
		long id = be.getMappedPK().getElementId();
		// The mapped primary key is preferred. If its type is null or empty, or its id equals
		// Long.MIN_VALUE, the element's own type and id are used instead.
		if (type == null || type.isEmpty() || id == Long.MIN_VALUE)
		{
			type = be.getElementType();
			id = be.getElementId();
		}
		return type + ":" + id;
	}

	/**
	 * Creates a key out of an {@link MappedEntity} containing the id and type of the element.
	 * Only {@link Action}, {@link Sheet} or {@link Folder} are allowed.
	 *
	 * @param entity {@link MappedEntity} from which the key is created
	 * @return key in the format: type:id
	 */
	private static String createKey(final MappedEntity<MappedLongPrimaryKey> entity)
	{
		// An entity that is not an Action, Sheet or Folder keeps the empty type. Its key then
		// looks like ":42" and matches only an element whose resolved type is also empty.
		String elementType = "";
		if (entity instanceof Action)
		{
			elementType = ELEMENTTYPE_ACTION;
		}
		else if (entity instanceof Sheet)
		{
			elementType = ELEMENTTYPE_SHEET;
		}
		else if (entity instanceof Folder)
		{
			elementType = ELEMENTTYPE_FOLDER;
		}
		return elementType + ":" + entity.getMappedPK().getId();
	}

	/**
	 * Creates a {@link BatchElement} out of an {@link MappedEntity}, the {@link Batch} to which the element belongs to and the start mode
	 * (seleted when creating new elements to the batch).
	 *
	 * @param entity           {@link MappedEntity} which will be added as a {@link BatchElement}
	 * @param batch            {@link Batch} to which the {@link BatchElement} will be added
	 * @param startModeDefault The default start mode of a {@link BatchElement}
	 * @return {@link BatchElement} which references to an {@link MappedEntity}
	 */
	public static BatchElement createBatchElement(MappedEntity<MappedLongPrimaryKey> entity, Batch batch, String startModeDefault)
	{
		// Uses the same type mapping as createKey. An entity of any other class yields an element
		// with an empty type and an empty name.
		String elementType = "";
		String name = "";
		if (entity instanceof Action)
		{
			elementType = ELEMENTTYPE_ACTION;
			name = ((Action) entity).getName();
		}
		else if (entity instanceof Sheet)
		{
			elementType = ELEMENTTYPE_SHEET;
			name = ((Sheet) entity).getTitle();
		}
		else if (entity instanceof Folder)
		{
			elementType = ELEMENTTYPE_FOLDER;
			name = ((Folder) entity).getTitle();
		}
		// The batch id and the database connection both come from the batch, so the element is
		// bound to the batch's database.
		final BatchElement element = new BatchElement(batch.getMappedPK().getId(), elementType, entity.getMappedPK().getId(), name);
		element.setDbConnection(batch.getDbConnection());
		element.setPriority(Long.MIN_VALUE);
		element.setStartMode(startModeDefault);
		return element;
	}
}
