/*
 * Picks a MappedProperty implementation for one result column from its java.sql.Types code, so
 * each column gets a matching JavaFX property type; unlisted codes are logged and fall back to a
 * string property.
 */
package de.galvevel.workbench.db.orm.property;

import java.sql.Types;
import java.util.logging.Logger;

import javafx.beans.property.Property;

/**
 * Mapper class to convert sqlType into corresponding MappedProperty class.
 */
public class SqlTypeToMappedProperty {
	private static final Logger LOGGER = Logger.getLogger(SqlTypeToMappedProperty.class.getName());

	/**
	 * columnTypeName is used only in the warning, and scale matters only for NUMERIC.
	 */
	public static MappedProperty<?, ?, ? extends Property<?>> toMappedProperty(final String columnName, final int columnType, final String columnTypeName, final int scale) {
		MappedProperty<?, ?, ? extends Property<?>> mappedProperty = null;

		switch(columnType) {
		case Types.BIGINT:
		case Types.INTEGER:
			mappedProperty = new MappedLongProperty(columnName);
			break;
		case Types.NUMERIC:
			// NUMERIC(10,0) has scale 0 and becomes a long, while NUMERIC(10,2) has scale 2 and
			// becomes a double.
			mappedProperty = scale > 0 ? new MappedDoubleProperty(columnName) : new MappedLongProperty(columnName);
			break;
		case Types.CHAR:
		case Types.VARCHAR:
			mappedProperty = new MappedStringProperty(columnName);
			break;
		case Types.DECIMAL:
			mappedProperty = new MappedDoubleProperty(columnName);
			break;
		case Types.TIMESTAMP:
			mappedProperty = new MappedLocalDateTimeProperty(columnName);
			break;
		case Types.CLOB:
			mappedProperty = new MappedStringProperty(columnName, MappedStringProperty.NULL, true);
			break;

		default:
			// Unlisted codes such as Types.DATE still get a string property, so the result is
			// never null.
			LOGGER.warning("mapColumnsDynamically: Found new Type: colName=" + columnName + ", colType=" + columnType + ", colTypeName=" + columnTypeName);
			mappedProperty = new MappedStringProperty(columnName);
		}

		return mappedProperty;
	}

}
