/*
 * Maps a TIMESTAMP column to a LocalDateTime in an ObjectProperty, with a null reference as the
 * null marker. Values pass through java.sql.Timestamp in both directions, which keeps the local
 * date and time fields. Display text comes from TimeUtil.format.
 */
package de.galvevel.workbench.db.orm.property;

import de.datasqill.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Property type bridging Database DateTime to a Java time LocalDateTime
 * 
 */
public class MappedLocalDateTimeProperty extends MappedProperty<LocalDateTime, LocalDateTime, ObjectProperty<LocalDateTime>> {

    /**
     * Declared null so that setValueNull and isValueNull share one reference.
     */
    public static final LocalDateTime NULL = null;
    
    public MappedLocalDateTimeProperty(String columnName) {
        super(new SimpleObjectProperty<>(), LocalDateTime.class, columnName);
    }
    
    public MappedLocalDateTimeProperty(String columnName, LocalDateTime value) {
        super(new SimpleObjectProperty<>(value), LocalDateTime.class, columnName);
    }
    
    @Override
    public void setValueNull() {
        setValue(NULL);
    }
    
    @Override
    public boolean isValueNull() {
        return getValue()==NULL;
    }
    
    @Override
    public void mapColumnValue(ResultSet rs) throws SQLException {
        String columnName =  columnNameWithoutTablePrefix(getColumnName());

        java.sql.Timestamp val = rs.getTimestamp(columnName);
        // When the column is SQL NULL, val is null, so wasNull must be checked before
        // toLocalDateTime is called.
        if( rs.wasNull() )
            setValueNull();
        else
            setValue(val.toLocalDateTime());
    }
    
    @Override
    public void setQueryParameter(PreparedStatement statement, int i) throws SQLException {
        // A null value is bound as typed NULL with Types.TIMESTAMP.
        if(isValueNull())
            statement.setNull(i, java.sql.Types.TIMESTAMP);
        else
            statement.setTimestamp(i, java.sql.Timestamp.valueOf(getValue()));
    }

    @Override
    public String getValueAsFormattedString() {
        // Null gives the empty string, so TimeUtil.format only ever receives a value.
        return isValueNull()? NULL_FORMATTED_STRING : TimeUtil.format(getValue());
    }

}
