/*
 * Maps a numeric column to a long in a LongProperty, with Long.MIN_VALUE as the null marker
 * because a primitive property cannot hold null. As a result, a stored Long.MIN_VALUE reads back
 * as null and is written back as SQL NULL. MappedLongPrimaryKey starts its id at this marker, so a
 * new key counts as unset.
 */
package de.galvevel.workbench.db.orm.property;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javafx.beans.property.LongProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleLongProperty;

/**
 * Property type bridging Database Numeric to a Java Long
 */
public class MappedLongProperty extends MappedProperty<Long, Number, LongProperty> {

    public static final long NULL = Long.MIN_VALUE;
    
    public MappedLongProperty(String columnName) {
        super(new SimpleLongProperty(), Long.class, columnName);
    }
    
    public MappedLongProperty(String columnName, long value) {
        super(new SimpleLongProperty(value), Long.class, columnName);
    }
    
    @Override
    public void setValueNull() {
        // Writes the same value as the NULL constant.
        setValue(Long.MIN_VALUE);
    }

    @Override
    public boolean isValueNull() {
        return getValue().equals(Long.MIN_VALUE);
    }
    
    @Override
    public void mapColumnValue(ResultSet rs) throws SQLException {
        String columnName =  columnNameWithoutTablePrefix(getColumnName());
        
        long val = rs.getLong(columnName);
        // getLong returns 0 for SQL NULL, so only wasNull separates a stored zero from a missing
        // value.
        if( rs.wasNull() )
            setValueNull();
        else
            setValue(val);
    }
    
    @Override
    public void setQueryParameter(PreparedStatement statement, int i) throws SQLException {
        // A null value is bound as typed NULL with Types.BIGINT.
        if(isValueNull())
            statement.setNull(i, java.sql.Types.BIGINT);
        else
            statement.setLong(i, getValue());
    }

    @Override
    public String getValueAsFormattedString() {
        // Null gives the empty string, and 42 gives "42".
        return String.valueOf(isValueNull()? NULL_FORMATTED_STRING : getValue());
    }
}
