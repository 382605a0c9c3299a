/*
 * Models a table's primary key as an ordered list of MappedPrimaryKeyProperty entries, each
 * pairing a mapped column with a generator setting. From that list it derives SQL fragments, a
 * display string, equality and a hash code. Subclasses supply the layout in mapPrimaryKey(), which
 * the no-arg constructor calls and whose list it adopts without copying. Layouts are built with
 * create() and chained mapColumn calls. DefaultMappedPrimaryKey is that builder target and uses
 * the Object constructor so that building one never calls mapPrimaryKey again.
 */
package de.galvevel.workbench.db.orm.primarykey;

import de.galvevel.workbench.db.orm.property.MappedProperty;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.beans.property.Property;

public abstract class MappedPrimaryKey {
    
    /**
     * Each constant carries its printed name and whether the database supplies the value.
     */
    public static enum Generator {
        NOT_GENERATED("NOT_GENERATED", false),
        SQ_SQTS_RUN("SQ_SQTS_RUN", true), 
        SQ_SQTS_OBJ("SQ_SQTS_OBJ", true);
        
        private String name;
        private boolean generated;
        
        private Generator(String name, boolean generated) {
            this.name = name;
            this.generated = generated;
        }
        

        /**
         * Only generated constants yield their name, so SQ_SQTS_RUN gives
         * Optional.of("SQ_SQTS_RUN") and NOT_GENERATED gives empty.
         */
        public Optional<String> nextval() {            
            return (generated) ? Optional.of(name) : Optional.empty();
        }

        @Override
        public String toString() {            
            return name;
        }
        
    }
    
    /**
     * Starts true. Only mapColumnNotGenerated or setGenerated clears it, and the flag covers the
     * whole key rather than one column.
     */
    private boolean isGenerated=true;
    private List<MappedPrimaryKeyProperty> mappedProperties;
    /**
     * Package-private so that subclasses in this package, such as MappedLongPrimaryKey, can reach
     * the layout returned by mapPrimaryKey.
     */
    MappedPrimaryKey defaultMappedEntity;
    /**
     * Filled on the first getColumnsAsCSV call. Later list or column-name changes are not
     * reflected in it.
     */
    private String columnsAsCSV;
    
    protected abstract MappedPrimaryKey mapPrimaryKey();
    
    /**
     * mapPrimaryKey runs before any subclass field initializer or constructor body, so it must not
     * depend on subclass state.
     */
    protected MappedPrimaryKey() {
        this.defaultMappedEntity=mapPrimaryKey();
        this.mappedProperties=defaultMappedEntity.getMappedProperties();
        this.isGenerated=defaultMappedEntity.isGenerated;
    }
    
    /**
     * Leaves mappedProperties null until setMappedProperties is called. Without this constructor,
     * DefaultMappedPrimaryKey would call create() from its own construction and recurse without
     * end.
     */
    protected MappedPrimaryKey(Object object) {
        //nix tun
    }
    
    /**
     * Starts with an empty LinkedList so that mapColumn can append in declaration order.
     */
    public static MappedPrimaryKey create() {
        DefaultMappedPrimaryKey defaultMappedPrimaryKey = new DefaultMappedPrimaryKey();
        defaultMappedPrimaryKey.setMappedProperties(new LinkedList<>());
        return defaultMappedPrimaryKey;
    }

    /**
     * Rejects a null property, but accepts a null generator and duplicate columns. Returns this so
     * calls can be chained.
     */
    public MappedPrimaryKey mapColumn(MappedProperty<? , ?, ? extends Property<?>> mappedProperty, Generator pkGenerator) {
        if(mappedProperty==null)
            throw new IllegalArgumentException("mappedProperty is null");
        mappedProperties.add(new MappedPrimaryKeyProperty(mappedProperty, pkGenerator));
        return this;
    }
    
    /**
     * Clears isGenerated for the whole key, even when other columns use a generator.
     */
    public MappedPrimaryKey mapColumnNotGenerated(MappedProperty<? , ?, ? extends Property<?>> mappedProperty) {
        this.isGenerated=false;
        return mapColumn(mappedProperty, Generator.NOT_GENERATED);
    }

    /**
     * For columns ID and VERSION this yields "ID, VERSION". An empty list yields "".
     */
    public String getColumnsAsCSV() {
        if(columnsAsCSV==null) {
            columnsAsCSV=mappedProperties.stream()
                    .map(pk->pk.getMappedPrimaryKeyProperty().getColumnName())
                    .reduce((left, right)-> left+", "+right)
                    .orElse("");
        }
        return columnsAsCSV;
    }
    
    /**
     * For columns ID and VERSION this yields "ID=? and VERSION=?", suitable as a WHERE condition.
     * Unlike the CSV form it is rebuilt on every call.
     */
    public String getColumnsAsAndSV() {
        return mappedProperties.stream()
                .map((pk)->pk.getMappedPrimaryKeyProperty().getColumnName()+"=?")
                .reduce((left, right)-> left+" and "+right)
                .orElse("");
    }
    
    /**
     * For example MappedLongPrimaryKey[ID=42]. Unset values show their null marker.
     */
    public String toString() {
       return 
       this.getClass().getSimpleName()+"["+mappedProperties.stream()
            .map(pk->pk.getMappedPrimaryKeyProperty().getColumnName()+"="+pk.getMappedPrimaryKeyProperty().getValue())
            .reduce((left, right)-> left+", "+right)
            .orElse("")+
        "]";
    }
    
    static class DefaultMappedPrimaryKey extends MappedPrimaryKey {
        
        private DefaultMappedPrimaryKey() {
            super(null);
        }
        
        @Override
        protected MappedPrimaryKey mapPrimaryKey() {
            return MappedPrimaryKey.create();
        }
    }
    


    /**
     * True only when every column holds its type's null marker. An empty list also counts as null.
     */
    public boolean isNull() {
        for(MappedPrimaryKeyProperty pk: mappedProperties ) {
            if( !pk.getMappedPrimaryKeyProperty().isValueNull() ) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Matches by exact column-name equality and updates only the first match. An unmatched name is
     * silently ignored.
     */
    public<T> void setValueOfNotGeneratedMappedPkProperty(MappedProperty<?, T, ? extends Property<T>> mappedPkProperty, T value) {
        String ofColumnName = mappedPkProperty.getColumnName();
        mappedProperties.stream()
            .filter(pkProp->pkProp.getMappedPrimaryKeyProperty().getColumnName().equals(ofColumnName))
            .findFirst()
            .ifPresent(element-> element.setValueNotGenerated(value));
    }

    /**
     * Returns the live list, so changes made by callers alter this key.
     */
    public List<MappedPrimaryKeyProperty> getMappedProperties() {
        return mappedProperties;
    }

    public void setMappedProperties(List<MappedPrimaryKeyProperty> mappedProperties) {
        this.mappedProperties = mappedProperties;
    }
    
    protected Stream<MappedPrimaryKeyProperty> getMappedPropertiesStream() {
        return mappedProperties.stream();
    }

    public boolean isGenerated() {
        return isGenerated;
    }

    public void setGenerated(boolean isGenerated) {
        this.isGenerated = isGenerated;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MappedPrimaryKey other = (MappedPrimaryKey) obj;
        
        // Pairs entries by position, iterating over the other key's size.
        for(int i=0; i<other.mappedProperties.size(); i++) {
            MappedPrimaryKeyProperty otherMP=other.mappedProperties.get(i);
            MappedPrimaryKeyProperty thisMP=this.mappedProperties.get(i);
            Object otherValue=otherMP.getMappedPrimaryKeyProperty().getValue();
            Object thisValue=thisMP.getMappedPrimaryKeyProperty().getValue();
            if( !(Objects.equals(otherValue, thisValue)) ) {
                return false;
            }
        }
        // Reaching this point means this != obj, so two keys whose values are all null are never
        // equal. This keeps unsaved entities apart.
        if( isNull() && other.isNull() )
            return this==other;
            
        return true;
    }
    
    @Override
    public int hashCode() {
        StringBuilder sb=new StringBuilder();
        // Concatenates the string form of each value. Values 1 and 23 give "123", the same as 12
        // and 3; such a clash only collides hashes and does not break equals.
        for(int i=0; i<mappedProperties.size(); i++) {
            sb.append(mappedProperties.get(i).getMappedPrimaryKeyProperty().getValue());
        }
        return sb.toString().hashCode();
   }
}
