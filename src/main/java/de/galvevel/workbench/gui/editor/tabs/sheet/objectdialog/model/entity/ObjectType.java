/*
 * Maps one row of VV_SQTS_OBJECT_TYPE: a named, described object type plus a label string and a
 * behaviour string for each of five fields (table name, table owner, partition name, interface
 * type, database id). mapTable creates and assigns a MappedStringProperty for every column. Each
 * one is reached through the same four accessors: a value getter, a setter, the JavaFX
 * StringProperty for binding, and the column name for building queries. toString returns the
 * description, so lists of object types show it rather than the name.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

/**
 * Object types with their labels and behaviours.
 *
 */
public class ObjectType extends MappedEntity<MappedLongPrimaryKey> {
    /**
     * Behaviour strings HIDE and TEXT. Nothing in this class checks the behaviour columns against
     * them, so any string can be stored there.
     */
    public static String BEHAVIOUR_HIDE = "HIDE";
    public static String BEHAVIOUR_TEXT = "TEXT";

    private MappedStringProperty name;
    private MappedStringProperty description;
    /**
     * Each label field holds free text for one of the five fields, kept as a plain string.
     */
    private MappedStringProperty labelTabName;
    private MappedStringProperty labelTabOwner;
    private MappedStringProperty labelPartitionName;
    private MappedStringProperty labelInterfaceType;
    private MappedStringProperty labelDatabaseId;
    /**
     * The behaviour fields pair one to one with the label fields, each holding a behaviour string
     * for the same field.
     */
    private MappedStringProperty behaviourTabName;
    private MappedStringProperty behaviourTabOwner;
    private MappedStringProperty behaviourPartitionName;
    private MappedStringProperty behaviourInterfaceType;
    private MappedStringProperty behaviourDatabaseId;

    /**
     * Columns are mapped in field order. Each field is assigned only here, inside its mapColumn
     * argument, so the accessors rely on this mapping having been built. The key uses the
     * SQ_SQTS_OBJ generator, the same one ExtDatabaseObject uses.
     */
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        return MappedEntity.mapTable("VV_SQTS_OBJECT_TYPE",
            new MappedLongPrimaryKey("SQTS_OBJECT_TYPE_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
            .mapColumn(name = new MappedStringProperty("OBJECT_TYPE_NAME"))
            .mapColumn(description = new MappedStringProperty("OBJECT_TYPE_DESCRIPTION"))
            .mapColumn(labelTabName = new MappedStringProperty("LABEL_TAB_NAME"))
            .mapColumn(labelTabOwner = new MappedStringProperty("LABEL_TAB_OWNER"))
            .mapColumn(labelPartitionName = new MappedStringProperty("LABEL_PARTITION_NAME"))
            .mapColumn(labelInterfaceType = new MappedStringProperty("LABEL_INTERFACE_TYPE"))
            .mapColumn(labelDatabaseId = new MappedStringProperty("LABEL_DATABASE_ID"))
            .mapColumn(behaviourTabName = new MappedStringProperty("BEHAVIOUR_TAB_NAME"))
            .mapColumn(behaviourTabOwner = new MappedStringProperty("BEHAVIOUR_TAB_OWNER"))
            .mapColumn(
                behaviourPartitionName = new MappedStringProperty("BEHAVIOUR_PARTITION_NAME"))
            .mapColumn(behaviourInterfaceType = new MappedStringProperty("BEHAVIOUR_INTERFACE_TYPE"))
            .mapColumn(behaviourDatabaseId = new MappedStringProperty("BEHAVIOUR_DATABASE_ID"));
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(final String name) {
        this.name.setValue(name);
    }

    /**
     * Returns the mapped property's own StringProperty, so a control bound to it and setName act
     * on the same value.
     */
    public StringProperty nameProperty() {
        return name.valueProperty();
    }

    /**
     * The column-name getters let a DAO build WHERE and ORDER BY clauses without repeating the
     * literal, as ExtDatabaseObjectDAO does for its own entity.
     */
    public String getNameColumnName() {
        return name.getColumnName();
    }

    /**
     * Getter and setter pass straight through to the mapped property, with no conversion or check
     * in between.
     */
    public String getDescription() {
        return description.getValue();
    }

    public void setDescription(final String description) {
        this.description.setValue(description);
    }

    public StringProperty descriptionProperty() {
        return description.valueProperty();
    }

    public String getDescriptionColumnName() {
        return description.getColumnName();
    }

    public String getLabelTabName() {
        return labelTabName.getValue();
    }

    public void setLabelTabName(final String labelTabName) {
        this.labelTabName.setValue(labelTabName);
    }

    public StringProperty labelTabNameProperty() {
        return labelTabName.valueProperty();
    }

    public String getLabelTabNameColumnName() {
        return labelTabName.getColumnName();
    }

    public String getLabelTabOwner() {
        return labelTabOwner.getValue();
    }

    public void setLabelTabOwner(final String labelTabOwner) {
        this.labelTabOwner.setValue(labelTabOwner);
    }

    public StringProperty labelTabOwnerProperty() {
        return labelTabOwner.valueProperty();
    }

    public String getLabelTabOwnerColumnName() {
        return labelTabOwner.getColumnName();
    }

    public String getLabelPartitionName() {
        return labelPartitionName.getValue();
    }

    public void setLabelPartitionName(final String labelPartitionName) {
        this.labelPartitionName.setValue(labelPartitionName);
    }

    public StringProperty labelPartitionNameProperty() {
        return labelPartitionName.valueProperty();
    }

    public String getLabelPartitionNameColumnName() {
        return labelPartitionName.getColumnName();
    }

    /**
     * Holds the raw interface type code as a string rather than an InterfaceType. Turning a code
     * into Wait or Ignore is left to InterfaceType.fromString, which this class never calls.
     */
    public String getLabelInterfaceType() {
        return labelInterfaceType.getValue();
    }

    public void setLabelInterfaceType(final String labelInterfaceType) {
        this.labelInterfaceType.setValue(labelInterfaceType);
    }

    public StringProperty labelInterfaceTypeProperty() {
        return labelInterfaceType.valueProperty();
    }

    public String getLabelInterfaceTypeColumnName() {
        return labelInterfaceType.getColumnName();
    }

    /**
     * The database id columns are mapped as strings, not numbers, so any conversion to a numeric
     * key id is up to the caller.
     */
    public String getLabelDatabaseId() {
        return labelDatabaseId.getValue();
    }

    public void setLabelDatabaseId(final String labelDatabaseId) {
        this.labelDatabaseId.setValue(labelDatabaseId);
    }

    public StringProperty labelDatabaseIdProperty() {
        return labelDatabaseId.valueProperty();
    }

    public String getLabelDatabaseIdColumnName() {
        return labelDatabaseId.getColumnName();
    }

    public String getBehaviourTabName() {
        return behaviourTabName.getValue();
    }

    public void setBehaviourTabName(final String behaviourTabName) {
        this.behaviourTabName.setValue(behaviourTabName);
    }

    public StringProperty behaviourTabNameProperty() {
        return behaviourTabName.valueProperty();
    }

    public String getBehaviourTabNameColumnName() {
        return behaviourTabName.getColumnName();
    }

    public String getBehaviourTabOwner() {
        return behaviourTabOwner.getValue();
    }

    public void setBehaviourTabOwner(final String behaviourTabOwner) {
        this.behaviourTabOwner.setValue(behaviourTabOwner);
    }

    public StringProperty behaviourTabOwnerProperty() {
        return behaviourTabOwner.valueProperty();
    }

    public String getBehaviourTabOwnerColumnName() {
        return behaviourTabOwner.getColumnName();
    }

    public String getBehaviourPartitionName() {
        return behaviourPartitionName.getValue();
    }

    public void setBehaviourPartitionName(final String behaviourPartitionName) {
        this.behaviourPartitionName.setValue(behaviourPartitionName);
    }

    public StringProperty behaviourPartitionNameProperty() {
        return behaviourPartitionName.valueProperty();
    }

    public String getBehaviourPartitionNameColumnName() {
        return behaviourPartitionName.getColumnName();
    }

    /**
     * Like its label counterpart, the behaviour for the interface type field is stored as an
     * unconverted string.
     */
    public String getBehaviourInterfaceType() {
        return behaviourInterfaceType.getValue();
    }

    public void setBehaviourInterfaceType(final String behaviourInterfaceType) {
        this.behaviourInterfaceType.setValue(behaviourInterfaceType);
    }

    public StringProperty behaviourInterfaceTypeProperty() {
        return behaviourInterfaceType.valueProperty();
    }

    public String getBehaviourInterfaceTypeColumnName() {
        return behaviourInterfaceType.getColumnName();
    }

    public String getBehaviourDatabaseId() {
        return behaviourDatabaseId.getValue();
    }

    public void setBehaviourDatabaseId(final String behaviourDatabaseId) {
        this.behaviourDatabaseId.setValue(behaviourDatabaseId);
    }

    public StringProperty behaviourDatabaseIdProperty() {
        return behaviourDatabaseId.valueProperty();
    }

    public String getBehaviourDatabaseIdColumnName() {
        return behaviourDatabaseId.getColumnName();
    }

    /**
     * ExtDatabaseObject's toString, by contrast, gives the name.
     */
    @Override
    public String toString() {
        return description.getValue();
    }
}
