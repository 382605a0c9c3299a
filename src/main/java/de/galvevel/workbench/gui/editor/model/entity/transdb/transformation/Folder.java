/*
 * Represents one persisted transformation folder row. mapTable binds the title, parent folder ID
 * and sort order to table columns and orders loaded rows by the order column, and the accessors
 * read and write those mapped properties. The child folder list, the sheet list and the parent
 * reference live only in memory and stay null until a caller sets them. getName/setName and
 * getTitle/setTitle act on the same title value.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.datasqill.entity.artifact.TreeElementType;
import de.datasqill.entity.tree.FolderType;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.tree.item.artifact.model.FolderEntity;

import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * The name yet speaks for itself. A folder is a container of Sheets. A tree of folders.
 * 
 */
public class Folder extends FolderEntity
{
   /**
    * Sub folders of this folder.
    * (not persisted)
    */
   private ObservableList<Folder> folders;

   /**
    * Sheets located inside this folder.
    * (not persisted)
    */
   private ObservableList<Sheet> sheets;

	/**
	 * Assigned only inside mapTable(), with no initializer, so a value set there during
	 * construction is not overwritten afterwards.
	 */
	private MappedStringProperty title;
	private MappedLongProperty parentId;
	private MappedStringProperty order;

   /**
    * Standard constructor.
    * @param title the folder title, may be null.
    */
	public Folder(String title)
	{
      super(FolderType.TRANSFORMATIONS);
		// Relies on mapTable() having created title before this line runs; if title were still
		// null, this would throw a NullPointerException.
		this.title.setValue(title);
	}

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		// Rows are sorted by the same column that getSorting() and setSorting() use, so changing
		// the order string changes the load order.
		return mapTable("VV_SQTS_DIAGRAM_FOLDER", new MappedLongPrimaryKey("SQTS_DIAGRAM_FOLDER_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
				.orderBy("SQTS_DIAGRAM_FOLDER_ORDER")
				.mapColumn(title = new MappedStringProperty("SQTS_DIAGRAM_FOLDER_NAME"))
				.mapColumn(parentId = new MappedLongProperty("SQTS_PARENT_DIAGRAM_FOLDER_ID"))
				.mapColumn(order = new MappedStringProperty("SQTS_DIAGRAM_FOLDER_ORDER"));
	}

   public String getTitle()
   {
      return title.getValue();
   }
   
   public void setTitle(String title)
   {
      this.title.setValue(title);
   }

	/* non-javadoc - Use getters only! */
   public StringProperty titleProperty()
   {
      return title.valueProperty();
   }
   
   @Override
   public Long getId()
   {
      return getMappedPK().getId();
   }
   
   @Override
   public String getName()
   {
      return getTitle();
   }

   @Override
   public Long getParentId()
   {
      return parentId.getValue();
   }
   
   public void setParentId(long parentId)
   {
      // Takes a primitive, so this setter cannot clear the parent ID to null, even though
      // getParentId() may return null.
      this.parentId.setValue(parentId);
   }

   public String getParentIdColumnName()
   {
      return parentId.getColumnName();
   }

   @Override
   public String getSorting()
   {
      return order.getValue();
   }

   @Override
   public void setName(String name)
   {
      title.setValue(name);
   }

   @Override
   public void setSorting(String order)
   {
      this.order.setValue(order);
   }

   @Override
   public void setId(Long id)
   {
      getMappedPK().setId(id);
   }
   
   @Override
   public TreeElementType getTreeElementType()
   {
      // Reports a sheet folder even though the constructor passes the transformations folder type.
      return TreeElementType.SHEET_FOLDER;
   }

   public ObservableList<Folder> getFolders()
   {
      return folders;
   }

   public void setFolders(ObservableList<Folder> folders)
   {
      this.folders = folders;
   }

   public ObservableList<Sheet> getSheets()
   {
      return sheets;
   }

   public void setSheets(ObservableList<Sheet> sheets)
   {
      this.sheets = sheets;
   }
   
	/**
	 * In-memory parent link that is not mapped to a column; it is separate from parentId, so the
	 * caller must keep the two consistent.
	 */
	private Folder parent;
   
   public void setParent(Folder parent)
   {
      this.parent = parent;
   }
	
	@Override
	public Folder getParent()
	{
		return parent;
	}

}
