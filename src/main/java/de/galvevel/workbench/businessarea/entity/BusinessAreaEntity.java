/*
 * Maps the VV_DATASQILL_BUSINESS_AREA columns to typed properties and exposes them as a tree
 * element. It can also copy its values into a plain BusinessArea. The property fields are assigned
 * only inside mapTable, so the getters, the setters and toBusinessArea work only after mapTable
 * has run.
 */
package de.galvevel.workbench.businessarea.entity;

import de.datasqill.entity.businessarea.BusinessArea;
import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.editor.model.entity.transdb.tree.TreeElementEntity;
import de.galvevel.workbench.gui.editor.tree.item.EditorTreeItem;
import de.galvevel.workbench.gui.editor.tree.item.businessarea.BusinessAreaTreeItem;

import java.util.function.Consumer;

/**
 * ORM entity for business area tree nodes
 */
public class BusinessAreaEntity extends TreeElementEntity {

    private MappedLongProperty businessAreaId;
    private MappedStringProperty businessAreaName;
    private MappedStringProperty businessAreaDescription;
    private MappedLongProperty iconId;
    private MappedStringProperty businessAreaSorting;

    /**
     * Set only through setTreeItem and not part of the column mapping.
     */
    private BusinessAreaTreeItem businessAreaTreeItem;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // BUSINESS_AREA_ID is mapped twice, once as the non-generated primary key and once as a
        // property. Ids therefore must be supplied by the caller, and setBusinessAreaId keeps the
        // two in step.
        return MappedEntity.mapTable("VV_DATASQILL_BUSINESS_AREA", new MappedLongPrimaryKey("BUSINESS_AREA_ID", MappedPrimaryKey.Generator.NOT_GENERATED))
                .mapColumn(businessAreaId = new MappedLongProperty("BUSINESS_AREA_ID"))
                .mapColumn(businessAreaName = new MappedStringProperty("BUSINESS_AREA_NAME"))
                .mapColumn(businessAreaDescription = new MappedStringProperty("BUSINESS_AREA_DESCRIPTION"))
                .mapColumn(iconId = new MappedLongProperty("ICON_ID"))
                .mapColumn(businessAreaSorting = new MappedStringProperty("BUSINESS_AREA_SORTING"));
    }

    /**
     * @return plain {@link BusinessArea} object with the current entity data
     */
    public BusinessArea toBusinessArea() {
        // Builds a new BusinessArea on each call from the current property values. Later changes
        // to the entity are not reflected in objects already returned.
        BusinessArea businessArea = new BusinessArea();
        businessArea.setBusinessAreaId(getBusinessAreaId());
        businessArea.setBusinessAreaName(getBusinessAreaName());
        businessArea.setBusinessAreaDescription(getBusinessAreaDescription());
        businessArea.setIconId(getIconId());
        businessArea.setBusinessAreaSorting(getBusinessAreaSorting());

        return businessArea;
    }

    /**
     * Returns a primitive long, so the id property must hold a value when this is called.
     */
    public long getBusinessAreaId() {
        return businessAreaId.getValue();
    }

    public void setBusinessAreaId(Long businessAreaId) {
        this.businessAreaId.setValue(businessAreaId);
        // The primary key object is separate from the businessAreaId property. Both are updated so
        // that they name the same id.
        getMappedPK().setId(businessAreaId);
    }

    public String getBusinessAreaName() {
        return businessAreaName.getValue();
    }

    public void setBusinessAreaName(String businessAreaName) {
        this.businessAreaName.setValue(businessAreaName);
    }

    public String getBusinessAreaDescription() {
        return businessAreaDescription.getValue();
    }

    public void setBusinessAreaDescription(String businessAreaDescription) {
        this.businessAreaDescription.setValue(businessAreaDescription);
    }

    @Override
    public Long getIconId() {
        return iconId.getValue();
    }

    @Override
    public void setIconId(Long iconId) {
        this.iconId.setValue(iconId);
    }

    public String getBusinessAreaSorting() {
        return businessAreaSorting.getValue();
    }

    /**
     * The sorting value is stored as a string, exactly as the BUSINESS_AREA_SORTING column is
     * mapped.
     */
    public void setBusinessAreaSorting(String sorting) {
        this.businessAreaSorting.setValue(sorting);
    }

    @Override
    public void visit(Consumer<EditorTreeItem> visitor) {
        // The visitor receives the item given to setTreeItem, or null if none has been set yet.
        visitor.accept(businessAreaTreeItem);
    }

    public void setTreeItem(BusinessAreaTreeItem businessAreaTreeItem) {
        this.businessAreaTreeItem = businessAreaTreeItem;
    }
}
