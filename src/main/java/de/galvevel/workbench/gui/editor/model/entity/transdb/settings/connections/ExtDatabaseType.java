package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedLongProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.LongProperty;
import javafx.beans.property.StringProperty;

/**
 * An entity class used to grab known external database types in i.e. TransDB manager
 */
public class ExtDatabaseType extends MappedEntity<MappedLongPrimaryKey> {
    
    /**
     * These fields are assigned only inside mapTable, so every accessor below relies on that
     * mapping having run before it is called.
     */
    private MappedStringProperty    typeName;
    private MappedStringProperty    typeClass;
    /**
     * Holds the ID of the query that reads table metadata for this database type.
     */
    private MappedLongProperty      tableMetadatQueryId;
    private MappedLongProperty      columnMetadataQueryId;
    private MappedLongProperty      dependencyMetadataQueryId;
    
    @Override
    protected MappedEntity<MappedPrimaryKey> mapTable() {
        // Maps VV_SQTS_DATABASE_TYPE with DATABASE_TYPE_ID drawn from the SQ_SQTS_OBJ generator.
        // Each mapColumn call also assigns its field, so the column name strings here must match
        // the table.
        return mapTable("VV_SQTS_DATABASE_TYPE", new MappedLongPrimaryKey("DATABASE_TYPE_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
                .mapColumn(typeName = new MappedStringProperty("DATABASE_TYPE_NAME"))
                .mapColumn(typeClass = new MappedStringProperty("DATABASE_TYPE_CLASS"))
                .mapColumn(tableMetadatQueryId = new MappedLongProperty("TABLE_METADATA_QUERY_ID"))
                .mapColumn(columnMetadataQueryId = new MappedLongProperty("COLUMN_METADATA_QUERY_ID"))
                .mapColumn(dependencyMetadataQueryId = new MappedLongProperty("DEPENDENCY_METADATA_QUERY_ID"));
    }
    
    /**
     * The name of the external database type
     * 
     * @return
     */
    public String getTypeName() {
        return typeName.getValue();
    }
    
    /**
     * The name of the external database type
     * 
     * @param typeName
     */
    public void setTypeName(String typeName) {
        this.typeName.setValue(typeName);
    }
    
    /**
     * The name of the external database type
     * 
     * @return
     */
    public StringProperty typeNameProperty() {
        // Exposes the JavaFX property behind the mapped column, so UI controls can bind to it
        // instead of polling the getter.
        return typeName.valueProperty();
    }
    
    /**
     * The name of the external database type
     * 
     * @return
     */
    public String getTypeNameColumnName() {
        // Returns the column name given at mapping time, here DATABASE_TYPE_NAME, not the stored
        // value.
        return typeName.getColumnName();
    }
    
    /**
     * The driver class of the external database type
     * 
     * @return
     */
    public String getTypeClass() {
        return typeClass.getValue();
    }
    
    /**
     * The driver class of the external database type
     * 
     * @param typeClass
     */
    public void setTypeClass(String typeClass) {
        this.typeClass.setValue(typeClass);
    }
    
    /**
     * The driver class of the external database type
     * 
     * @return
     */
    public StringProperty typeClassProperty() {
        return typeClass.valueProperty();
    }
    
    /**
     * The driver class of the external database type
     * 
     * @return
     */
    public String getTypeClassColumnName() {
        return typeClass.getColumnName();
    }
    
    /**
     * The ID of the database query for database table metadata
     * 
     * @return
     */
    public long getTableMetadatQueryId() {
        return tableMetadatQueryId.getValue();
    }
    
    /**
     * The ID of the database query for database table metadata
     * 
     * @param tableMetadatQueryId
     */
    public void setTableMetadatQueryId(long tableMetadatQueryId) {
        this.tableMetadatQueryId.setValue(tableMetadatQueryId);
    }

    /**
     * The ID of the database query for database table metadata
     * 
     * @return
     */
    public LongProperty tableMetadatQueryIdProperty() {
        return tableMetadatQueryId.valueProperty();
    }
    
    /**
     * The ID of the database query for database table metadata
     * 
     * @return
     */
    public String getTableMetadatQueryIdColumnName() {
        return tableMetadatQueryId.getColumnName();
    }
    
    /**
     * The ID of the database query for database column metadata
     * 
     * @return
     */
    public long getColumnMetadataQueryId() {
        return columnMetadataQueryId.getValue();
    }

    /**
     * The ID of the database query for database column metadata
     * 
     * @param columnMetadataQueryId
     */
    public void setColumnMetadataQueryId(long columnMetadataQueryId) {
        this.columnMetadataQueryId.setValue(columnMetadataQueryId);
    }

    /**
     * The ID of the database query for database column metadata
     * 
     * @return
     */
    public LongProperty columnMetadataQueryIdProperty() {
        return columnMetadataQueryId.valueProperty();
    }
    
    /**
     * The ID of the database query for database column metadata
     * 
     * @return
     */
    public String getColumnMetadataQueryIdColumnName() {
        return columnMetadataQueryId.getColumnName();
    }
    
    /**
     * The ID of the database query for database dependency metadata
     * 
     * @return
     */
    public long getDependencyMetadataQueryId() {
        return dependencyMetadataQueryId.getValue();
    }
    
    /**
     * The ID of the database query for database dependency metadata
     * 
     * @param dependencyMetadataQueryId
     */
    public void setDependencyMetadataQueryId(long dependencyMetadataQueryId) {
        this.dependencyMetadataQueryId.setValue(dependencyMetadataQueryId);
    }
    
    /**
     * The ID of the database query for database dependency metadata
     * 
     * @return
     */
    public LongProperty dependencyMetadataQueryIdProperty() {
        return dependencyMetadataQueryId.valueProperty();
    }
    
    /**
     * The ID of the database query for database dependency metadata
     * 
     * @return
     */
    public String getDependencyMetadataQueryIdColumnName() {
        return dependencyMetadataQueryId.getColumnName();
    }
}
