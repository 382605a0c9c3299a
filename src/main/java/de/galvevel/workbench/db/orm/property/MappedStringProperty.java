/*
 * Wraps a JavaFX string property as a mapped column value that is read from a ResultSet and bound
 * into a PreparedStatement. A CLOB flag chooses between plain string access and CLOB or
 * character-stream binding; it can be set by the three-argument constructor or by setCLOB. Null or
 * whitespace-only values count as null, so they are bound as SQL NULL typed CLOB or VARCHAR and
 * formatted as empty text.
 */
package de.galvevel.workbench.db.orm.property;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class MappedStringProperty extends MappedProperty<String, String, StringProperty> {

	/**
	 * A null typed as String, passed by setValueNull and by callers that build an empty CLOB
	 * property with the three-argument constructor.
	 */
	public static final String NULL = null;

	/*
	 * Is CLOB
	 */
	private boolean isCLOB = false;


	public MappedStringProperty(final String columnName) {
		super(new SimpleStringProperty(), String.class, columnName);
	}

	public MappedStringProperty(final String columnName, final String value) {
		super(new SimpleStringProperty(value), String.class, columnName);
	}

	public MappedStringProperty(final String columnName, final String value, final boolean isCLOB) {
		super(new SimpleStringProperty(value), String.class, columnName);
		setCLOB(isCLOB);
	}

	@Override
	public void setValue(final String value) {
		super.setValue(value);
	}

	/**
	 * @return the isCLOB
	 */
	public boolean isCLOB() {
		return isCLOB;
	}

	/**
	 * @param isCLOB the isCLOB to set
	 */
	public void setCLOB(boolean isCLOB) {
		this.isCLOB = isCLOB;
	}

	@Override
	public void setValueNull() {
		setValue(NULL);
	}

	@Override
	public boolean isValueNull() {
		final String value    = getValue();
		// Whitespace-only text such as "   " trims to length 0, so it is reported as null just
		// like a real null.
		final boolean isEmpty = ((value != null) && (value.trim().length() == 0));

		return ((value == null) || isEmpty);
	}

	@Override
	public void mapColumnValue(final ResultSet rs) throws SQLException {
		String colValue = null;
		if(isCLOB()) {
			// The ResultSet is read by the name returned from columnNameWithoutTablePrefix, not by
			// the raw column name.
			final String columnName = columnNameWithoutTablePrefix(getColumnName());
			colValue = readCLOB(rs, columnName);
			setValue(colValue);
		}else {
			final String columnName = columnNameWithoutTablePrefix(getColumnName());
			colValue = rs.getString(columnName);
			setValue(colValue);
		}
	}

	public static String readCLOB(ResultSet rs, String columnName) throws SQLException {
		// The JDBC driver converts the CLOB column to a String here. A SQL NULL gives null, which
		// mapColumnValue then stores as the value.
		String result = rs.getString(columnName);
		return result;
	}

	@Override
	public void setQueryParameter(PreparedStatement statement, int parameterIndex) throws SQLException {
		// Blank strings also take this branch, so a value of "  " is written as SQL NULL and not
		// as spaces.
		if(isValueNull()) {
			if(isCLOB()) {
				statement.setNull(parameterIndex, Types.CLOB);
			}else {
				statement.setNull(parameterIndex, Types.VARCHAR);
			}
		}else {
			final String string = getValue();
			if(isCLOB()) {
				// The reader is passed with the exact character count, so the driver reads the
				// whole string and nothing more.
				StringReader stringReader = new StringReader(string);
				final int strlen = string.length();
				if(strlen == 0) {
					statement.setCharacterStream(parameterIndex, stringReader, strlen);
				}else {
					statement.setClob(parameterIndex, stringReader, strlen);
				}
			}else {
				statement.setString(parameterIndex, string);
			}
		}
	}

	/**
	 * Returns a formatted <code>String</code> representation of the value of this {@link MappedProperty}.
	 *
	 * @return formatted <code>String</code> representation of the value
	 */
	@Override
	public String getValueAsFormattedString() {
		// Both null and blank values format as "".
		String formattedString = isValueNull() ? "" : getValue();
		return formattedString;
	}
	
}
