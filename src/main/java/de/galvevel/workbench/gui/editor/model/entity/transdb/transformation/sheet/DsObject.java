package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.TransDbConnection;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity.InterfaceType;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.img.Icon;

import eu.mihosoft.vrl.workflow.Connector;
import eu.mihosoft.vrl.workflow.VFlow;
import eu.mihosoft.vrl.workflow.VNode;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseEvent;

/**
 * Class to handle table objects properties.
 *
 */
public class DsObject extends TreeElementEntity implements VNodeCreator {

  /**
   * Matches the default of the SQTS_OBJECT_TYPE_ID column in mapTable(), so a new object starts as
   * this type.
   */
  public static final int TABLE_OR_VIEW_OBJECT_TYPE_ID = 1;

  /**
   * Must be set through setLayout before createVNode runs, which dereferences it without a null
   * check.
   */
  private Layout layout;

  // sheet
  private Sheet sheet;


  /**
   * Both connectors are assigned in createVNode and stay null until a node has been created.
   */
  private Connector input;
  private Connector output;

  // mapped columns
  private MappedLongProperty objectTypeId;
  /**
   * These fields are assigned in mapTable(), not here. DsObjectJoinLayout reads them right after
   * construction.
   */
  private MappedLongProperty dataBaseId;
  private MappedStringProperty tabName;
  private MappedStringProperty tabOwner;
  private MappedStringProperty partitionName;
  private MappedStringProperty objectDescription;
  private MappedStringProperty interfaceType;
  private MappedLongProperty sheetId;


  /**
   * The sheet may be null; DsObjectDAO.newEntity creates objects this way. Set it before calling
   * visit.
   */
  public DsObject(final Sheet sheet) {
    setSheetInit(sheet);
  }

  /**
   * Set dsobject sheet
   * @param sheet the sheet to be set
   * */
  void setSheetInit(final Sheet sheet) {
    this.setSheet(sheet);
  }


  @Override
  public VNode createVNode(final VFlow vFlow, final EventHandler<MouseEvent> mouseDoubleClickEvent, final EventHandler<MouseEvent> mouseDragEvent, final EventHandler<MouseEvent> mouseReleaseEvent, final ContextMenu contextMenu) {
    VNode vNode = vFlow.newNode();

    // The node title follows the table name from here on. copyFrom has to undo this binding and
    // then restore it.
    vNode.titleProperty().bind(tabNameProperty());

    // The connector names are visible in the flow. Each call replaces the stored input and output
    // with the new node's connectors.
    input = vNode.addInput("ActionTarget");
    vNode.setMainInput(input);

    output = vNode.addOutput("ActionSource");
    vNode.setMainOutput(output);

    // Both connectors ask the skin to lay edges out top-down.
    input.getVisualizationRequest().set("visualization-request:connector:prefer-top-down", true);
    output.getVisualizationRequest().set("visualization-request:connector:prefer-top-down", true);

    // Connect vFlow object with the model
    vNode.getValueObject().setValue(this);

    // With no sheet the node is never locked. This call comes before layout.bindVNode, as the
    // method name requires.
    applyEditLockBeforeSkin(vNode, sheet != null && sheet.isLockGraphNodesOnCreate());
    layout.bindVNode(vNode, vFlow, mouseDoubleClickEvent, mouseDragEvent, mouseReleaseEvent, contextMenu);
    return vNode;
  }


  /**
   * Creates this object by copying the values from the specified one. The id
   * will not get copied.
   */
  public void copyFrom(final DsObject otherDsObject) {
    // A bound JavaFX property throws when set, so it is released before copyFields writes a new
    // name.
    tabName.valueProperty().unbind();
    // If no node was ever bound, only the property is unbound and nothing is rebound afterwards.
    final VNode vNode = getLayout() != null ? getLayout().getvNode() : null;
    if (vNode != null) {
      vNode.titleProperty().unbind();
    }

    copyFields(otherDsObject);

    // The new name is already in place, so the rebound title shows it at once.
    if (vNode != null) {
      vNode.titleProperty().bind(tabName.valueProperty());
    }
  }

  /**
   * Copies the various field values from the specified object into this object.
   *
   * @param otherDsObject The object of which the values are copied
   */
  public void copyFields(final DsObject otherDsObject) {
    // The sheet id is copied as well, so the copy points at the other object's sheet. The primary
    // key is not copied.
    objectTypeId.setValue(otherDsObject.getObjectTypeId());
    dataBaseId.setValue(otherDsObject.getDataBaseId());
    tabName.setValue(otherDsObject.getTabName());
    tabOwner.setValue(otherDsObject.getTabOwner());
    partitionName.setValue(otherDsObject.getParititionName());
    objectDescription.setValue(otherDsObject.getObjectDescription());
    // The value comes through getInterfaceType, so it arrives normalized. Reading it also
    // normalizes the stored value of the source object.
    interfaceType.setValue(otherDsObject.getInterfaceType());
    sheetId.setValue(otherDsObject.getSheetId());
  } // copyFields()


  /**
   * @see MappedEntity#mapTable()
   */
  @Override
  protected MappedEntity<MappedPrimaryKey> mapTable() {
    // Keys come from the SQ_SQTS_OBJ generator. Defaults: type 1, database 1, table name "" so the
    // bound node title starts as an empty string. The interface type defaults to the Y variant.
    return MappedEntity.mapTable("VV_SQTS_OBJECT", new MappedLongPrimaryKey("SQTS_OBJECT_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
        .mapColumn(objectTypeId = new MappedLongProperty("SQTS_OBJECT_TYPE_ID", 1L))
        .mapColumn(dataBaseId = new MappedLongProperty("DATABASE_ID", 1L))
        .mapColumn(tabName = new MappedStringProperty("TAB_NAME", ""))
        .mapColumn(tabOwner = new MappedStringProperty("TAB_OWNER"))
        .mapColumn(partitionName = new MappedStringProperty("PARTITION_NAME"))
        .mapColumn(objectDescription = new MappedStringProperty("OBJ_DESCRIPTION"))
        .mapColumn(interfaceType = new MappedStringProperty("INTERFACE_TYPE", InterfaceType.DEFAULT_INTERFACE_TYPE_Y.getType()))
        .mapColumn(sheetId = new MappedLongProperty("SQTS_DIAGRAM_GROUP_ID"));
  } // mapTable()

  /** @return current value of {@link #objectTypeId} */
  public long getObjectTypeId() {
    return objectTypeId.getValue();
  }

  /**
   * Setter for {@link #objectTypeId}.
   * @param objectTypeId the new object type id
   */
  public void setObjectTypeId(final long objectTypeId) {
    this.objectTypeId.setValue(objectTypeId);
  }

  /** @return observable property for {@link #objectTypeId} */
  public LongProperty objectTypeIdProperty() {
    return objectTypeId.valueProperty();
  }

  /** @return name of column for {@link #objectTypeId} */
  public String getObjectTypeIdColumnName() {
    return objectTypeId.getColumnName();
  }

  /** @return mapped property for {@link #objectTypeId} */
  MappedLongProperty getObjectTypeIdMappedProperty() {
    return objectTypeId;
  }

  /** @return current value of {@link #dataBaseId} */
  public long getDataBaseId() {
    return dataBaseId.getValue();
  }

  /**
   * Setter for {@link #dataBaseId}.
   * @param dataBaseId the new database id
   */
  public void setDataBaseId(final long dataBaseId) {
    this.dataBaseId.setValue(dataBaseId);
  }

  /** @return observable property for {@link #dataBaseId} */
  public LongProperty dataBaseIdProperty() {
    return dataBaseId.valueProperty();
  }

  /** @return name of column for {@link #dataBaseId} */
  public String getDataBaseIdColumnName() {
    return dataBaseId.getColumnName();
  }

  /** @return mapped property for {@link #dataBaseId} */
  MappedLongProperty getDataBaseIdMappedProperty() {
    return dataBaseId;
  }

  /** @return current value of {@link #tabName} */
  public String getTabName() {
    return tabName.getValue();
  }

  /**
   * Setter for {@link #tabName}.
   * @param tabName the new table name
   */
  public void setTabName(final String tabName) {
    this.tabName.setValue(tabName);
  }

  /** @return observable property for {@link #tabName} */
  public StringProperty tabNameProperty() {
    return tabName.valueProperty();
  }

  /** @return name of column for {@link #tabName} */
  public String getTabNameColumnName() {
    return tabName.getColumnName();
  }

  /** @return mapped property for {@link #tabName} */
  MappedStringProperty getTabNameMappedProperty() {
    return tabName;
  }

  /** @return current value of {@link #tabOwner} */
  public String getTabOwner() {
    return tabOwner.getValue();
  }

  /**
   * Setter for {@link #tabOwner}.
   * @param tabOwner the new table owner
   */
  public void setTabOwner(final String tabOwner) {
    this.tabOwner.setValue(tabOwner);
  }

  /** @return observable property for {@link #tabOwner} */
  public StringProperty tabOwnerProperty() {
    return tabOwner.valueProperty();
  }

  /** @return name of column for {@link #tabOwner} */
  public String getTabOwnerColumnName() {
    return tabOwner.getColumnName();
  }

  /** @return mapped property for {@link #tabOwner} */
  MappedStringProperty getTabOwnerMappedProperty() {
    return tabOwner;
  }

  /** @return current value of {@link #partitionName} */
  public String getParititionName() {
    return partitionName.getValue();
  }

  /**
   * Setter for {@link #partitionName}.
   * @param parititionName the new partition name
   */
  public void setParititionName(final String parititionName) {
    this.partitionName.setValue(parititionName);
  }

  /** @return observable property for {@link #partitionName} */
  public StringProperty parititionNameProperty() {
    return partitionName.valueProperty();
  }

  /** @return name of column for {@link #partitionName} */
  public String getParititionNameColumnName() {
    return partitionName.getColumnName();
  }

  /** @return mapped property for {@link #partitionName} */
  MappedStringProperty getParititionNameMappedProperty() {
    return partitionName;
  }

  /** @return current value of {@link #objectDescription} */
  public String getObjectDescription() {
    return objectDescription.getValue();
  }

  /**
   * Setter for {@link #objectDescription}.
   * @param objectDescription the new description
   */
  public void setObjectDescription(final String objectDescription) {
    this.objectDescription.setValue(objectDescription);
  }

  /** @return observable property for {@link #objectDescription} */
  public StringProperty objectDescriptionProperty() {
    return objectDescription.valueProperty();
  }

  /** @return name of column for {@link #objectDescription} */
  public String getObjectDescriptionColumnName() {
    return objectDescription.getColumnName();
  }

  /** @return mapped property for {@link #objectDescription} */
  MappedStringProperty getObjectDescriptionMappedProperty() {
    return objectDescription;
  }

  /** @return current value of {@link #interfaceType} */
  public String getInterfaceType() {
    // This getter writes back. A null, "N" or "E" value is stored as the N type, and any other
    // value becomes the Y type. Every read can fire listeners on interfaceTypeProperty.
    String iType = interfaceType.getValue();
    final InterfaceType no = InterfaceType.INTERFACE_TYPE_N;
    final InterfaceType yes = InterfaceType.DEFAULT_INTERFACE_TYPE_Y;
    // Example: a loaded "E" is returned and saved as INTERFACE_TYPE_N's type.
    if (iType == null || iType.equals(no) || iType.equals("N") || iType.equals("E")) {
      setInterfaceType(no);
      return no.getType();
    }
    setInterfaceType(yes);
    return yes.getType();
  }

  /**
   * Setter for {@link #interfaceType}.
   * @param interfaceType the new interface type
   */
  public void setInterfaceType(final InterfaceType interfaceType) {
    this.interfaceType.setValue(interfaceType.getType());
  }

  /** @return observable property for {@link #interfaceType} */
  public StringProperty interfaceTypeProperty() {
    return interfaceType.valueProperty();
  }

  /** @return name of column for {@link #interfaceType} */
  public String getInterfaceTypeColumnName() {
    return interfaceType.getColumnName();
  }

  /** @return mapped property for {@link #interfaceType} */
  MappedStringProperty getInterfaceTypeMappedProperty() {
    return interfaceType;
  }

  /** @return current value of {@link #sheetId} */
  public long getSheetId() {
    return sheetId.getValue();
  }

  /**
   * Setter for {@link #sheetId}.
   * @param sheetId the new sheet id
   */
  public void setSheetId(final long sheetId) {
    this.sheetId.setValue(sheetId);
  }

  /** @return observable property for {@link #sheetId} */
  public LongProperty sheetIdProperty() {
    return sheetId.valueProperty();
  }

  /** @return name of column for {@link #sheetId} */
  public String getSheetIdColumnName() {
    return sheetId.getColumnName();
  }

  /** @return mapped property for {@link #sheetId} */
  MappedLongProperty getSheetIdMappedProperty() {
    return sheetId;
  }

  @Override
  public Layout getLayout() {
    return layout;
  }

  /**
   * Every layout given to this object is forced to layout type 1. Passing null clears the layout
   * without touching the old one.
   */
  public void setLayout(final Layout layout) {
    if (layout != null) {
      layout.setLayoutType(1L);
    }
    this.layout = layout;
  }

  public Connector getInput() {
    return input;
  }

  public void setInput(final Connector input) {
    this.input = input;
  }

  public Connector getOutput() {
    return output;
  }

  public void setOutput(final Connector output) {
    this.output = output;
  }

  @Override
  public Sheet getSheet() {
    return sheet;
  }

  public void setSheet(final Sheet sheet) {
    this.sheet = sheet;
  }

  @Override
  public void visit(final Consumer<EditorTreeItem> visitor) {
    // The sheet's visit callback supplies its own tree item, which becomes this item's parent. The
    // sheet must be non-null. If the sheet never calls back, the parent stays null.
    final AtomicReference<EditorTreeItem> sheetItemRef = new AtomicReference<>();
    getSheet().visit(sheetItemRef::set);

    final EditorTreeItem editorTreeItem = new EditorTreeItem(this, getIcon(), Icon.DEFAULT_ICON, false, sheetItemRef.get()) {
    };
    // The entity name is refreshed from the table name on every visit.
    setName(getTabName());
    editorTreeItem.setParentItem(sheetItemRef.get());
    visitor.accept(editorTreeItem);
  }

  @Override
  public TransDbConnection getDbConnection() {
    // Assumes the connection is a TransDbConnection and throws ClassCastException otherwise.
    return (TransDbConnection) super.getDbConnection();
  }

}
