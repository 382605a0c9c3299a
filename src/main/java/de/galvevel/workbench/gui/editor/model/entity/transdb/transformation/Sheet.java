package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation;

import de.datasqill.entity.tree.FolderType;
import de.galvevel.datasqill.entity.editinfo.EditInfo;
import de.galvevel.workbench.BeanProvider;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.DirtyFlag;
import de.galvevel.workbench.gui.editor.model.DirtyListener;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.Action;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionSource;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.ActionTarget;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet.DsObject;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.ConnectionItem;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.TreeNavigation;
import de.galvevel.workbench.log.LogUtilities;
import de.galvevel.workbench.rest.TreeServiceClient;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

/**
 * <h2>Sheet</h2>
 * <p>
 * A Sheet is a "Tree element" {@link TreeElementEntity}. It holds the actions, objects, action sources and action targets
 * of a transformation diagram.
 */
public class Sheet extends TreeElementEntity implements DirtyFlag
{
   /**
    * Logger.
    */
   private static final Logger LOGGER = Logger.getLogger(Sheet.class.getName());

   /**
    * Edit info of this Sheet.
    */
   private EditInfo sheetEditInfo = new EditInfo();

   /**
    * Holds the actions included in this Sheet {@link Action}.
    */
	private ObservableList<Action> actions = FXCollections.observableArrayList(new LinkedList<>());

   /**
    * Holds the objects included in this Sheet {@link DsObject}.
    */
	private List<DsObject> dsObjects = new LinkedList<>();

   /**
    * Holds all ActionSources of this Sheet {@link ActionSource}.
    */
	private List<ActionSource> actionSources = new LinkedList<>();

   /**
    * Holds all ActionTargets of this Sheet {@link ActionTarget}.
    */
	private List<ActionTarget> actionTargets = new LinkedList<>();

   /**
    * Mapped property for the sheet title.
    */
	private MappedStringProperty title;

   /**
    * Mapped property for the sheet documentation.
    */
	private MappedStringProperty documentation;

   /**
    * Mapped property for order in tree.
    */
	private MappedStringProperty order;

   /**
    * Mapped property for Id of the parent folder.
    */
	private MappedLongProperty folderId;

	private final BooleanProperty isDirty = new SimpleBooleanProperty(false);

	/**
	 * Incremented on each {@link #setDirty} call ({@code true}) so layout changes during content load
	 * that set dirty without a user edit do not leave the sheet in a persistent dirty state.
	 */
	private long dirtyGeneration = 0L;

	/**
	 * Generation recorded by {@link #beginContentLoad()}; initially -1.
	 */
	private long contentLoadDirtyGeneration = -1L;

	private final DirtyListener dirtyListener = new DirtyListener(this, false);

	/**
	 * Whether graph nodes are created locked; also updated by locking or unlocking the sheet nodes.
	 */
	private boolean lockGraphNodesOnCreate = true;


   /**
    * Standard constructor.
    * @param title the sheet title, may be null.
    */
	public Sheet(String title)
	{
		// title and documentation are assigned only in mapTable(), so they must already exist by
		// the time super() returns.
		this.title.setValue(title);
      setElementType("S");
		// In this class only the documentation property feeds dirtyListener. Title, order and
		// folder changes do not mark the sheet dirty through it.
		documentation.valueProperty().addListener(dirtyListener);
		resetDocumentationDirtyBaseline();
	}
	
	public void copyFrom(Sheet otherSheet)
	{
		title.setValue(otherSheet.getTitle());
		// A bound JavaFX property cannot be set directly, so the binding is dropped before the
		// value is replaced.
		documentation.valueProperty().unbind();
      setDocumentationWithoutDirtyTracking(otherSheet.getDocumentation());
      order.setValue(otherSheet.getOrder());
		folderId.setValue(otherSheet.getFolderId());

		// The lists are shared, not copied, so both sheets now hold the same instances. Each
		// action and object is re-pointed to this sheet, while the sources and targets are not
		// touched.
		actions = otherSheet.getActions();
		actions.forEach(action -> {
			action.setSheet(this);
		});

		dsObjects = otherSheet.getObjects();
		dsObjects.forEach(dsObject -> {
			dsObject.setSheet(this);
		});

		actionSources = otherSheet.getActionSources();
		actionTargets = otherSheet.getActionTargets();
	}

	/**
	 * Sets the documentation without marking the sheet dirty.
	 * Re-adds the dirty listener so later user edits are tracked again.
	 *
	 * @param documentation the new documentation.
	 */
	public void setDocumentationWithoutDirtyTracking(String documentation)
	{
		// The listener is removed before the set, so this change fires no dirty event. It is
		// re-added afterwards and the baseline is moved to the new value.
		this.documentation.valueProperty().removeListener(dirtyListener);
		this.documentation.setValue(documentation);
		this.documentation.valueProperty().addListener(dirtyListener);
		resetDocumentationDirtyBaseline();
	}

	/**
	 * Sets the dirty baseline to the current documentation value.
	 */
	public void resetDocumentationDirtyBaseline()
	{
		dirtyListener.setInitialValue(getDocumentation());
	}

	/**
	 * Clears graph and layout references of the sheet.
	 */
	public void clearReferences()
	{
		// The null checks let this run twice, because the first call sets all the lists to null.
		if (actions != null)
		{
			actions.forEach(action -> {
				action.getLayout().clearReferences();
				action.setInput(null);
				action.setOutput(null);
			});
		}
		if (dsObjects != null)
		{
			dsObjects.forEach(dsObject -> {
				dsObject.getLayout().clearReferences();
				dsObject.setInput(null);
				dsObject.setOutput(null);
			});
		}
		// After this point the getters return null. lockSheetNodes() and the SheetTreeNav methods
		// need these lists and must not be used on a cleared sheet.
		actions = null;
		dsObjects = null;
		actionSources = null;
		actionTargets = null;
		sheetRequestLayoutCallback = null;
	}

	public void lockSheetNodes()
	{
		lockSheetNodes(true);
	}

	public void unlockSheetNodes()
	{
		lockSheetNodes(false);
	}

	public boolean isLockGraphNodesOnCreate()
	{
		return lockGraphNodesOnCreate;
	}

	public void setLockGraphNodesOnCreate(boolean lockGraphNodesOnCreate)
	{
		this.lockGraphNodesOnCreate = lockGraphNodesOnCreate;
	}

	private void lockSheetNodes(boolean lock)
	{
		// The flag is stored before the loops, so nodes created later get the same lock state as
		// the existing ones.
		lockGraphNodesOnCreate = lock;
		for(Action action : actions)
		{
			action.lockVNode(action.getLayout().getvNode(), lock);
		}

		for(DsObject dsObject : dsObjects)
		{
			dsObject.lockVNode(dsObject.getLayout().getvNode(), lock);
		}
	}

	private Callback<Void, Void> sheetRequestLayoutCallback;

	public void setSheetRequestLayoutCallback(Callback<Void,Void> callback)
	{
		sheetRequestLayoutCallback = callback;
	}

	@Override
	public void callOnSetDirtyCallback()
	{
		// The callback is optional and is also nulled by clearReferences().
		if(sheetRequestLayoutCallback != null)
		{
			sheetRequestLayoutCallback.call(null);
		}
	}

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return mapTable("VV_SQTS_DIAGRAM_GROUP", new MappedLongPrimaryKey("SQTS_DIAGRAM_GROUP_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
				.orderBy("sqts_diagram_group_order")
				.mapColumn(title = new MappedStringProperty("SQTS_DIAGRAM_GROUP_NAME"))
				.mapColumn(documentation = new MappedStringProperty("SHEET_DOCUMENTATION", MappedStringProperty.NULL, true))
				.mapColumn(order = new MappedStringProperty("SQTS_DIAGRAM_GROUP_ORDER"))
				.mapColumn(folderId = new MappedLongProperty("SQTS_DIAGRAM_FOLDER_ID"));
	}

   public String getTitle()
   {
      return title.getValue();
   }
   
   public void setTitle(String title)
   {
      this.title.setValue(title);
   }

   /**
    * non-javadoc - Use getters only!
    */
   public StringProperty titleProperty()
   {
      return title.valueProperty();
   }
   
   public String getDocumentation()
   {
      return documentation.getValue();
   }
   
   public void setDocumentation(String documentation)
	{
      this.documentation.setValue(documentation);
   }

   /**
    * non-javadoc - Use getters only!
    */
   public StringProperty documentationProperty()
   {
      return documentation.valueProperty();
   }
   
   public String getOrder()
   {
      return order.getValue();
   }
	
   public void setOrder(String order)
	{
      this.order.setValue(order);
   }

   public long getFolderId()
   {
      return folderId.getValue();
   }
   
   public void setFolderId(long folderId)
   {
      this.folderId.setValue(folderId);
   }
   
   public String getFolderIdColumnName()
   {
      return folderId.getColumnName();
   }

	public ObservableList<Action> getActions()
	{
		return actions;
	}

	public void setActions(ObservableList<Action> actions)
	{
		this.actions = actions;
	}

	public List<DsObject> getObjects()
	{
		return dsObjects;
	}

	public void setObjects(List<DsObject> dsObjects)
	{
		this.dsObjects = dsObjects;
	}

	public List<ActionSource> getActionSources()
	{
		return actionSources;
	}

	public void setActionSources(List<ActionSource> actionSources)
	{
		this.actionSources = actionSources;
	}

	public List<ActionTarget> getActionTargets()
	{
		return actionTargets;
	}

	public void setActionTargets(List<ActionTarget> actionTargets)
	{
		this.actionTargets = actionTargets;
	}

	public EditInfo getSheetEditInfo()
	{
		return sheetEditInfo;
	}

	public void setSheetEditInfo(EditInfo sheetEditInfo)
	{
		this.sheetEditInfo = sheetEditInfo;
	}

	@Override
	public TransDbConnection getDbConnection()
	{
		return (TransDbConnection) super.getDbConnection();
	}
	
	@Override
	public BooleanProperty isDirty()
	{
		return isDirty;
	}

	/**
	 * Call before loading sheet content (actions, objects, references).
	 * Dirty events observed between this call and {@link #clearDirtyAfterContentLoad()} are attributed
	 * to GUI load work rather than user edits.
	 */
	public void beginContentLoad()
	{
		// Takes a snapshot of the counter. Only a later setDirty(true) changes it.
		contentLoadDirtyGeneration = dirtyGeneration;
	}

	/**
	 * Clears the dirty flag if no {@code setDirty(true)} occurred since
	 * {@link #beginContentLoad()}.
	 */
	public void clearDirtyAfterContentLoad()
	{
		// Example: begin at generation 3. With no setDirty(true) the counter is still 3, so the
		// flag is cleared. After two calls it is 5, so the flag stays set. If beginContentLoad()
		// was never called the snapshot is -1, which never matches, so nothing is cleared.
		if (dirtyGeneration == contentLoadDirtyGeneration)
		{
			DirtyFlag.super.setDirty(false);
		}
	}

	@Override
	public void setDirty(boolean dirty)
	{
		if (dirty)
		{
			// Only true increments the counter. setDirty(false) therefore never stops a later
			// clear from matching.
			dirtyGeneration++;
		}
		DirtyFlag.super.setDirty(dirty);
	}

	@Override
	public Long getIconId()
	{
		return 18L;
	}

	@Override
	public String getName()
	{
		return getTitle();
	}

	@Override
	public Long getParentId()
	{
		// The value is autoboxed from a primitive long, so it is never null.
		return getFolderId();
	}

   @Override
   public void visit(Consumer<EditorTreeItem> visitor)
   {
		try
		{
			// Without a connection item the visitor is not called.
			ConnectionItem connectionItem = TreeNavigation.getConnectionItem(getDbConnection());
			if(connectionItem != null)
			{
				TreeServiceClient treeServiceClient = BeanProvider.getBean(TreeServiceClient.class);

				Long parentId = getParentId();
				// The ancestor folder ids of the parent folder are expanded as a path under the
				// connection item, and the sheet is then looked up in the last folder.
				List<Long> folderHierarchy = treeServiceClient.loadTreeAncestors(parentId, FolderType.TRANSFORMATIONS_ID, getDbConnection());
				EditorTreeItem parentItem = TreeNavigation.loadChildren(folderHierarchy, connectionItem);

				EditorTreeItem editorTreeItem = TreeNavigation.findItemInFolder(getId(), parentItem);
				visitor.accept(editorTreeItem);
			}
		}
		catch(Exception e)
		{
			// Any failure, including one thrown by the visitor, is logged and shown in a dialog
			// rather than propagated.
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Navigate to sheet", getTitle(), e);
		}
   }
}
