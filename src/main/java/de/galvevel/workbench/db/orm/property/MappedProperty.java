package de.galvevel.workbench.db.orm.property;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.Property;

/**
 * Abstract super class for bridging particular database types to Java types
 * @param <V> value type of field, e.g. Integer (IntegerProperty), String (StringProperty), etc.
 * @param <T> property value type, e.g. Number for IntegerProperty, LongProperty, etc.
 * @param <P> property type, e.g. IntegerProperty, StringProperty, etc.
 */
public abstract class MappedProperty<V, T, P extends Property<T>> {
    
    /**
     * The JavaFX property itself is kept, so UI controls can bind to the mapped value directly.
     */
    private P valueProperty;
    private String columnName;
    
    /**
     * Returned by getValueAsFormattedString for null values.
     */
    static final String NULL_FORMATTED_STRING = "";

    /**
     * @param valueProperty property containing the initial field value
     * @param columnName name of the database table column corresponding to this particular field value 
     * @param valueType More or less primitive field value type 
     */
    MappedProperty(P valueProperty, Class<V> valueType, String columnName) {
        // valueType only fixes V at the call site; it is not stored.
        this.valueProperty = valueProperty;
        this.columnName = columnName;
    }

    /**
     * No bridging - sets value to special (mapped database) NULL
     */
    public abstract void setValueNull();

    /**
     * @return true if field value is special (mapped database) NULL
     */
    public abstract boolean isValueNull();

    /**
     * Bridges database table column to the java value field
     * @param rs the ResultSet containing already database query data for that particular record
     * @throws SQLException 
     */
    public abstract void mapColumnValue(ResultSet rs) throws SQLException;

    /**
     * @param statement 
     * @param parameterIndex index of query parameter (from 1 to (count of parameters)
     * @throws SQLException if some wrong parameter index occurs
     */
    public abstract void setQueryParameter(PreparedStatement statement, int parameterIndex) throws SQLException;

    /**
     * @return value as database compatible formatted string
     */
    public abstract String getValueAsFormattedString();
    
    String columnNameWithoutTablePrefix(String column) {
        // Keeps only the part after the first dot, upper-cased, so "t.id" becomes "ID". Names
        // without a dot are returned unchanged.
        if(column.toUpperCase().contains(".")) {
            return column.toUpperCase().split("\\.")[1];
        }
        else 
            return column;
    }
    
    /**
     * Just an debug or log output of a collection query parameters
     */
    public static String mappedPropstoString(MappedProperty<?, ?, ? extends Property<?>> ... parameters) {
        // Uses toString, which shows raw values: a null long appears as
        // value=-9223372036854775808, not as "".
        StringBuilder sqlParamsLogString=new StringBuilder("[");
        for(int i=0; i<parameters.length; i++) {
            if(i!=0) sqlParamsLogString.append(", ");
            sqlParamsLogString.append(parameters[i].toString());
        }
        sqlParamsLogString.append("]");
        
        return sqlParamsLogString.toString();
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName()+"[value="+getValue()+"]";
     }
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }
    
    public V getValue() {
        // Unchecked cast. It holds because the JavaFX number properties box to Long or Double.
        return (V) valueProperty.getValue();
    }

    public void setValue(T value) {
        this.valueProperty.setValue(value);
    }
    
    /**
     * @return casted property as a property. 
     * This might be necessary for avoiding explicitly casting to some Property subtype
     */
    public P valueProperty() {
        return valueProperty;
    }
    
    public void setValueObject(Object value) {
        // The cast is unchecked, so a value of the wrong type is not rejected here.
        this.setValue((T)value);
    }
}
