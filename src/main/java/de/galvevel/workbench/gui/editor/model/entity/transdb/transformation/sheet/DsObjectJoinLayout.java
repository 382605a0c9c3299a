package de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.sheet;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.gui.editor.model.entity.transdb.transformation.Sheet;

/**
 * A mapped entity for a join of VV_SQTS_OBJECT and VV_SQTS_LAYOUT.
 */
public class DsObjectJoinLayout extends MappedEntity<MappedLongPrimaryKey> {

  /** The alias to use for VV_SQTS_OBJECT. */
  private static final String OBJECT_ALIAS = "o";
  /** The alias to use for VV_SQTS_OBJECT, followed by a dot. */
  private static final String OBJECT_ALIAS_DOT = OBJECT_ALIAS + ".";
  /** The alias to use for VV_SQTS_LAYOUT. */
  private static final String LAYOUT_ALIAS = "l";
  /** The alias to use for VV_SQTS_LAYOUT, followed by a dot. */
  private static final String LAYOUT_ALIAS_DOT = LAYOUT_ALIAS + ".";

  /** The sheet object. */
  private DsObject dsObject;
  /** The layout of the sheet object. */
  private Layout layout;


  /**
   * Constructor.
   *
   * @param sheet The sheet to set
   * @param nodeId the node Id
   */
  public DsObjectJoinLayout(final Sheet sheet, final long nodeId) {
    // dsObject and layout are already set here. mapTable() assigned them before this constructor
    // body runs, otherwise these calls would throw.
    this.dsObject.setSheetInit(sheet);
    this.layout.setNodeIdInit(nodeId, this.dsObject);
  }

  @Override
  protected MappedEntity<MappedPrimaryKey> mapTable() {
    // Long.MIN_VALUE marks a layout with no joined row. getLayout() checks for it.
    this.dsObject = new DsObject(null);
    this.layout = new Layout(Long.MIN_VALUE, this.dsObject);

    // add alias for all columns needed to distinguish between identical names in the two tables
    this.dsObject.getSheetIdMappedProperty().setColumnName(OBJECT_ALIAS_DOT + this.dsObject.getSheetIdMappedProperty().getColumnName());
    // The alias remains part of this property's column name. getLayout() removes it again for
    // layouts built from scratch.
    this.layout.getSheetIdMappedProperty().setColumnName(LAYOUT_ALIAS_DOT + this.layout.getSheetIdMappedProperty().getColumnName());

    return MappedEntity.mapTable(
        "VV_SQTS_OBJECT o left join VV_SQTS_LAYOUT l on o.SQTS_OBJECT_ID=l.SQTS_LAYOUT_ID", this.dsObject.getMappedPK())
        // VV_SQTS_OBJECT columns
        .mapColumn(this.dsObject.getObjectTypeIdMappedProperty())
        .mapColumn(this.dsObject.getDataBaseIdMappedProperty())
        .mapColumn(this.dsObject.getTabNameMappedProperty())
        .mapColumn(this.dsObject.getTabOwnerMappedProperty())
        .mapColumn(this.dsObject.getParititionNameMappedProperty())
        .mapColumn(this.dsObject.getObjectDescriptionMappedProperty())
        .mapColumn(this.dsObject.getInterfaceTypeMappedProperty())
        .mapColumn(this.dsObject.getSheetIdMappedProperty())
        // VV_SQTS_LAYOUT columns
        .mapColumn(this.layout.getMappedPK().getIdMappedProperty())
        .mapColumn(this.layout.getLayoutTypeMappedProperty())
        .mapColumn(this.layout.getXMappedProperty())
        .mapColumn(this.layout.getYMappedProperty())
        .mapColumn(this.layout.getHeightMappedProperty())
        .mapColumn(this.layout.getWidthMappedProperty())
        .mapColumn(this.layout.getSheetIdMappedProperty());
  } // mapTable


  /**
   * Returns the sheet object.
   *
   * @return The sheet object
   */
  public DsObject getObject() {
    // The joined row's connection is handed on, so the object can be saved on its own.
    this.dsObject.setDbConnection(getDbConnection());
    return this.dsObject;
  }

  /**
   * Returns the layout of the sheet object.
   *
   * @return The layout
   */
  public Layout getLayout() {
    this.layout.setDbConnection(getDbConnection());
    if (this.layout.getMappedPK().getId() == Long.MIN_VALUE) {
      // Removes the "l." prefix (two characters) so the new layout's sheet id names a plain column
      // of its own table.
      this.layout.getSheetIdMappedProperty().setColumnName(this.layout.getSheetIdMappedProperty().getColumnName().substring(LAYOUT_ALIAS_DOT.length()));
      this.layout.setNodeIdInit(this.dsObject.getMappedPK().getId(), this.dsObject);
      // A missing layout gets a default size of 150 by 30 and type 1, matching the type that
      // DsObject.setLayout enforces.
      this.layout.setHeight(30.0d);
      this.layout.setWidth(150d);
      this.layout.setLayoutType(1L);
    }
    return this.layout;
  }


} // class DsObjectJoinLayout
