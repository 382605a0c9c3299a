/*
 * Maps one row of VV_SQTS_DATABASE_OBJECT onto JavaFX string properties: a schema name and an
 * object name, keyed by DATABASE_ID. mapTable builds the mapping and assigns both property fields
 * as it does, so every accessor depends on that having run. equals and hashCode let instances sit
 * in hashed collections, and toString shows the object name.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.StringProperty;

/**
 * External database object (schema and object name) of an external database.
 *
 */
public class ExtDatabaseObject extends MappedEntity<MappedLongPrimaryKey> {
    private MappedStringProperty schema;
    private MappedStringProperty name;

    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // The key takes its values from the SQ_SQTS_OBJ generator. The assignments inside the
        // mapColumn arguments are the only place the two fields are set.
        return MappedEntity.mapTable("VV_SQTS_DATABASE_OBJECT",
            new MappedLongPrimaryKey("DATABASE_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
            .mapColumn(schema = new MappedStringProperty("SCHEMA_NAME"))
            .mapColumn(name = new MappedStringProperty("OBJECT_NAME"));
    }

    public String getSchema() {
        return schema.getValue();
    }

    public void setSchema(final String schema) {
        this.schema.setValue(schema);
    }

    public StringProperty schemaProperty() {
        return schema.valueProperty();
    }

    public String getSchemaColumnName() {
        return schema.getColumnName();
    }

    public String getName() {
        return name.getValue();
    }

    public void setName(final String name) {
        this.name.setValue(name);
    }

    public StringProperty nameProperty() {
        return name.valueProperty();
    }

    public String getNameColumnName() {
        return name.getColumnName();
    }

    @Override
    public String toString() {
        return name.getValue();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExtDatabaseObject)) {
            return false;
        }
        final ExtDatabaseObject extDO = (ExtDatabaseObject) o;
        // Two objects are equal only when the key id, the object name and the schema name all
        // match.
        if (extDO.getMappedPK().getId() == getMappedPK().getId() && extDO.getName().equals(getName())
            && extDO.getSchema().equals(getSchema())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Leaves out the key id. Equal objects still get equal hashes, because equals also
        // requires a matching schema and name.
        return getSchema().hashCode() ^ getName().hashCode();
    }
}
