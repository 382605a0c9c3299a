/*
 * Maps a numeric column to a double in a DoubleProperty. Because a primitive property cannot hold
 * null, Double.NaN serves as the null marker. Reading uses wasNull to tell SQL NULL from 0.0, and
 * writing binds NULL typed as DECIMAL.
 */
package de.galvevel.workbench.db.orm.property;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * Property type bridging Database Numeric to a Java Double
 */
public class MappedDoubleProperty extends MappedProperty<Double, Number, DoubleProperty> {

    public static final double NULL = Double.NaN;
    
    public MappedDoubleProperty(String columnName) {
        super(new SimpleDoubleProperty(), Double.class, columnName);
    }
    public MappedDoubleProperty(String columnName, double value) {
        super(new SimpleDoubleProperty(value), Double.class, columnName);
    }
    @Override
    public void setValueNull() {
        setValue(NULL);
    }
    @Override
    public boolean isValueNull() {
        // Double.equals treats NaN as equal to NaN, unlike ==, so this test works. A genuine NaN
        // value also counts as null.
        return getValue().equals(NULL);
    }
    
    @Override
    public void mapColumnValue(ResultSet rs) throws SQLException {
        String columnName =  columnNameWithoutTablePrefix(getColumnName());

        double val = rs.getDouble(columnName);
        // getDouble returns 0.0 for SQL NULL, so only wasNull separates a stored zero from a
        // missing value.
        if( rs.wasNull() )
            setValueNull();
        else
            setValue(val);
        
    }
    
    @Override
    public void setQueryParameter(PreparedStatement statement, int i) throws SQLException {
        if(isValueNull())
            statement.setNull(i, java.sql.Types.DECIMAL);
        else
            statement.setDouble(i, getValue());
    }

    @Override
    public String getValueAsFormattedString() {
        // Null gives the empty string, and 3.5 gives "3.5".
        return String.valueOf(isValueNull()? NULL_FORMATTED_STRING : getValue());
    }

}
