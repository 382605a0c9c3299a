/*
 * Describes a one-column primary key whose value is a long held in a MappedLongProperty. The
 * superclass constructor runs mapPrimaryKey first, so by the time this constructor body runs the
 * key already holds one long column with an empty name. The constructor then sets the generator on
 * that entry and gives it the real column name. The remaining accessors reach the value through
 * id, casting its wrapped property back to MappedLongProperty.
 */
package de.galvevel.workbench.db.orm.primarykey;

import de.galvevel.workbench.db.orm.property.MappedLongProperty;

import javafx.beans.property.LongProperty;

public class MappedLongPrimaryKey extends MappedPrimaryKey {

    private MappedPrimaryKeyProperty id;
    
    public MappedLongPrimaryKey(String pkColumnName, MappedPrimaryKey.Generator pkGenerator) {
        // The default entity's list and this key's list are the same object, because the
        // superclass constructor assigns it directly, so both lookups reach the same entry.
        MappedPrimaryKeyProperty mappedPrimaryKeyProperty=defaultMappedEntity.getMappedProperties().get(0);
        mappedPrimaryKeyProperty.setPkGenerator(pkGenerator);
        id=getMappedProperties().get(0);
        id.setPkGenerator(pkGenerator);
        id.getMappedPrimaryKeyProperty().setColumnName(pkColumnName);        
    }
    
    public MappedLongPrimaryKey(String pkColumnName ) {
        this(pkColumnName, MappedPrimaryKey.Generator.NOT_GENERATED);
        // Needed because isGenerated was copied as true from the default entity, which was built
        // with mapColumn rather than mapColumnNotGenerated.
        setGenerated(false);
    }
    
    @Override
    protected MappedPrimaryKey mapPrimaryKey() {
        
        // Long.MIN_VALUE is MappedLongProperty's null marker, so a new key reports isNull() true
        // until setId is called. The empty column name is replaced by the constructor.
        return MappedPrimaryKey.create()
                .mapColumn(new MappedLongProperty("", Long.MIN_VALUE), MappedPrimaryKey.Generator.NOT_GENERATED);
       
    }
    
    public LongProperty idProperty() {
        return ((MappedLongProperty)id.getMappedPrimaryKeyProperty()).valueProperty();
    }
    
    public MappedLongProperty idMappedProperty() {
        return (MappedLongProperty) id.getMappedPrimaryKeyProperty();
    }
    public MappedLongProperty getIdMappedProperty() {
        return (MappedLongProperty) id.getMappedPrimaryKeyProperty();
    }
    /**
     * Returns Long.MIN_VALUE while the key is unset.
     */
    public long getId() {
        return ((MappedLongProperty)id.getMappedPrimaryKeyProperty()).getValue();
    }
    public String getIdColumnName() {
    	return ((MappedLongProperty)id.getMappedPrimaryKeyProperty()).getColumnName();
    }
    public void setId(long id) {
        ((MappedLongProperty)this.id.getMappedPrimaryKeyProperty()).setValue(id);
    }
    
    public MappedPrimaryKey.Generator getPkGenerator() {
        return id.getPkGenerator();
    }
    
    public void setPkGeneratorSQL(MappedPrimaryKey.Generator pkGenerator) {
        id.setPkGenerator(pkGenerator);
    }
    
    /**
     * Returns null until a value has been stored. The stored Object is cast to Long, so storing
     * anything else fails here.
     */
    public Long getValueOfNotGeneratedMappedPkProperty() {
        return (Long) id.getValueNotGenerated();
    }
    
    public void setValueOfNotGeneratedMappedPkProperty(Long valueNotGenerated) {
        id.setValueNotGenerated(valueNotGenerated);
    }

}
