/*
 * Maps a DATE column to a LocalDate in an ObjectProperty, with a null reference as the null
 * marker. Values pass through java.sql.Date in both directions, and display text uses the
 * day.month.year pattern of format.
 */
package de.galvevel.workbench.db.orm.property;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Property type bridging Database Date to a Java time LocalDate
 */
public class MappedLocalDateProperty extends MappedProperty<LocalDate, LocalDate, ObjectProperty<LocalDate>> {

    public MappedLocalDateProperty(String columnName) {
        super(new SimpleObjectProperty<>(), LocalDate.class, columnName);
    }
    public MappedLocalDateProperty(String columnName, LocalDate value) {
        super(new SimpleObjectProperty<>(value), LocalDate.class, columnName);
    }
    /**
     * Declared null so that setValueNull and isValueNull share one marker.
     */
    public static final LocalDate NULL = null;
    @Override
    public void setValueNull() {
        setValue(NULL);
    }
    
    @Override
    public boolean isValueNull() {
        return getValue()==null;
    }
    
    @Override
    public void mapColumnValue(ResultSet rs) throws SQLException {
        String columnName =  columnNameWithoutTablePrefix(getColumnName());

        java.sql.Date val = rs.getDate(columnName);
        // When the column is SQL NULL, val is null, so wasNull must be checked before toLocalDate
        // is called.
        if( rs.wasNull() )
            setValueNull();
        else
            setValue(val.toLocalDate());
    }
    
    @Override
    public void setQueryParameter(PreparedStatement statement, int i) throws SQLException {
        // A null value is bound as typed NULL with Types.DATE.
        if(isValueNull())
            statement.setNull(i, java.sql.Types.DATE);
        else
            statement.setDate(i, java.sql.Date.valueOf(getValue()));
    }
    
    /**
     * Pads day and month to two digits and writes a four-digit year, separated by dots. A null
     * date throws NullPointerException.
     */
    public static String format(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }
    
    @Override
    public String getValueAsFormattedString() {
        // Null gives the empty string instead of reaching format, which cannot take null.
        return isValueNull()? NULL_FORMATTED_STRING : format(getValue());
    }

}
