/*
 * Pairs one mapped column property with its generator setting and an optional caller-supplied
 * value for columns the database does not generate. MappedPrimaryKey keeps one of these per key
 * column and reads each column's name and value through getMappedPrimaryKeyProperty.
 */
package de.galvevel.workbench.db.orm.primarykey;

import de.galvevel.workbench.db.orm.property.MappedProperty;

import javafx.beans.property.Property;

public class MappedPrimaryKeyProperty {

    private MappedProperty<?, ?, ? extends Property<?>> mappedPrimaryKeyProperty;
    private MappedPrimaryKey.Generator pkGenerator;
    /**
     * Untyped and null until set, usually through
     * MappedPrimaryKey.setValueOfNotGeneratedMappedPkProperty. Readers cast it, as
     * MappedLongPrimaryKey casts to Long.
     */
    private Object valueNotGenerated;
    
    public MappedPrimaryKeyProperty(MappedProperty<?, ?, ? extends Property<?>> mappedPrimaryKeyProperty, MappedPrimaryKey.Generator pkGenerator) {
        this.mappedPrimaryKeyProperty=mappedPrimaryKeyProperty;
        this.pkGenerator=pkGenerator;
    }
    
    /**
     * Returns constant text that reflects neither the column nor the value.
     * MappedPrimaryKey.toString does not call it.
     */
    public String toString() {
        return "NOCH NIX";
     }
    
    public MappedProperty<?, ?, ? extends Property<?>> getMappedPrimaryKeyProperty() {
        return mappedPrimaryKeyProperty;
    }

    public void setMappedPrimaryKeyProperty(MappedProperty<?, ?, ? extends Property<?>> mappedPrimaryKeyProperty) {
        this.mappedPrimaryKeyProperty = mappedPrimaryKeyProperty;
    }

    public MappedPrimaryKey.Generator getPkGenerator() {
        return pkGenerator;
    }

    public void setPkGenerator(MappedPrimaryKey.Generator pkGenerator) {
        this.pkGenerator = pkGenerator;
    }
    
    public Object getValueNotGenerated() {
        return valueNotGenerated;
    }
    
    public void setValueNotGenerated(Object valueNotGenerated) {
        this.valueNotGenerated = valueNotGenerated;
    }

}
