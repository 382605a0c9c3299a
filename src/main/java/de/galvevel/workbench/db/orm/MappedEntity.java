/*
 * Holds the table name, primary key, ordered column properties, ordering and hint that SQL
 * generation reads for one entity type. A subclass implements mapTable() by calling the static
 * mapTable(tableName, pk) and chaining mapColumn, orderBy and hint on the returned template; the
 * public constructor calls it and copies those settings. Equality and hash code depend only on the
 * primary key. Columns can also be added from ResultSetMetaData, and string columns can be exposed
 * as bidirectionally bound booleans.
 */
package de.galvevel.workbench.db.orm;

import de.galvevel.workbench.db.jdbc.entity.DbConnection;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedProperty;
import de.galvevel.workbench.db.orm.property.SqlTypeToMappedProperty;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.util.StringConverter;

/**
 * supports field mapping for ORM-like SQL generation
 *
 * @param <PK> primary key type
 */
public abstract class MappedEntity<PK extends MappedPrimaryKey> {
	private static final Logger LOGGER = Logger.getLogger(MappedEntity.class.getName());
	
	private final String tableName;
	private final PK mappedPK;
	private DbConnection dbConnection;
	private String orderBy;
	private final List<MappedProperty<?, ?, ? extends Property<?>>> mappedProperties;
	private String columnsAsCSV;
	private String hint;
	private MappedEntity<PK> parent;

	@SuppressWarnings("unchecked")
	public MappedEntity() {
		// mapTable() is called from the superclass constructor, so it runs before the subclass's
		// field initializers and must not rely on subclass instance state.
		final MappedEntity<PK> defaultMappedEntity = (MappedEntity<PK>) mapTable();
		this.tableName = defaultMappedEntity.getTableName();
		this.orderBy = defaultMappedEntity.getOrderBy();
		this.hint = defaultMappedEntity.getHint();
		this.mappedPK = defaultMappedEntity.mappedPK;
		// The template's list itself is taken over, not a copy, so mapColumn on this instance adds
		// to the template's list.
		this.mappedProperties = defaultMappedEntity.getMappedProperties();
	}

	private MappedEntity(final String tableName, final PK pk) {
		this.mappedProperties = new LinkedList<>();
		this.tableName = tableName;
		this.mappedPK = pk;
		// Both checks are caught right here, so construction still completes with a blank name or
		// null key and only a stack trace is printed.
		try {
			if (this.tableName == null || this.tableName.isEmpty()) {
				throw new IllegalStateException("ORM: no table mapped.");
			}
			if (this.mappedPK == null) {
				throw new IllegalStateException("ORM: pk not mapped.");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract MappedEntity<MappedPrimaryKey> mapTable();

	public static MappedEntity<MappedPrimaryKey> mapTable(final String tableName, final MappedPrimaryKey pk) {
		return new DefaultMappedEntity(tableName, pk);
	}

	public MappedEntity<PK> orderBy(final String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public MappedEntity<PK> mapColumn(final MappedProperty<?, ?, ? extends Property<?>> mappedProperty) {
		if (mappedProperty == null) {
			throw new IllegalArgumentException("field is null");
		}
		this.mappedProperties.add(mappedProperty);
		return this;
	}

	public MappedEntity<PK> hint(final String hint) {
		setHint(hint);
		return this;
	}

	/**
	 * Computed once and cached, so columns added after the first call are not reflected.
	 * Properties named NAME and AGE give "NAME, AGE"; no properties give "".
	 */
	public String getColumnsAsCSV() {
		if (columnsAsCSV == null) {
			if (mappedProperties == null || mappedProperties.isEmpty()) {
				columnsAsCSV = "";
			} else {
				columnsAsCSV = mappedProperties.stream().map(columnName -> columnName.getColumnName())
						.reduce((col1, col2) -> col1 + ", " + col2).get();
			}
		}
		return columnsAsCSV;
	}
	
	/**
	 * Puts the key columns first and skips the separator when either side is blank: key "ID" with
	 * columns "NAME, AGE" gives "ID, NAME, AGE", and with no columns just "ID".
	 */
	public String getColumnsWithPkAsCSV() {
		if (getColumnsAsCSV().trim().isEmpty()) {
			return mappedPK.getColumnsAsCSV();
		} else if (mappedPK.getColumnsAsCSV().trim().isEmpty()) {
			return getColumnsAsCSV();
		} else {			
			return mappedPK.getColumnsAsCSV() + ", " + getColumnsAsCSV(); 
		}
	}

	public String getTableName() {
		return tableName;
	}

	public PK getMappedPK() {
		return mappedPK;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(final String orderBy) {
		this.orderBy = orderBy;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(final String hint) {
		this.hint = hint;
	}

	public List<MappedProperty<?, ?, ? extends Property<?>>> getMappedProperties() {
		return mappedProperties;
	}

	public Stream<MappedProperty<?, ?, ? extends Property<?>>> getMappedPropertiesStream() {
		return mappedProperties.stream();
	}
	
	public DbConnection getDbConnection() {
		return dbConnection;
	}
	
	public void setDbConnection(final DbConnection dbConnection) {
		this.dbConnection = dbConnection;
	}

	/**
	 * Matches equals by using only the key, so two instances with equal keys land in the same hash
	 * bucket whatever their column values.
	 */
	@Override
	public int hashCode() {
		return mappedPK == null ? 0 : mappedPK.hashCode();
	}

	/**
	 * Identity-based Object hash, used by toString to tell apart instances that are equal by key.
	 */
	public int superHashCode() {
		return super.hashCode();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so an instance never equals one of a different subclass even
		// with the same key.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final MappedEntity<PK> other = (MappedEntity<PK>) obj;
		return this.mappedPK.equals(other.getMappedPK());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() 
				+ "[@" + superHashCode() 
				+ ", " + mappedPK.toString() 
				+ ", " + mappedPropertiesToString() + "]";
	}

	private String mappedPropertiesToString() {
		if (mappedProperties == null || mappedProperties.isEmpty()) {
			return "NO_MAPPED_PROPS";
		} else {
			return mappedProperties.stream()
					.map(field -> field.getColumnName() + "=" + field.getValue())
					.reduce((f1, f2) -> f1 + ", " + f2).get();
		}
	}

	public void setParent(final MappedEntity<PK> parent) {
		this.parent = parent;
	}

	public MappedEntity<PK> getParent() {
		return parent;
	}

	/**
	 * Concrete template returned by the static mapTable; its private constructor path never calls
	 * mapTable, so the placeholder override below only satisfies the abstract method.
	 */
	static class DefaultMappedEntity extends MappedEntity<MappedPrimaryKey> {

		private DefaultMappedEntity(final String tableName, final MappedPrimaryKey pk) {
			super(tableName, pk);
		}

		@Override
		protected MappedEntity<MappedPrimaryKey> mapTable() {
			return MappedEntity.mapTable("DefaultMappedEntity", MappedPrimaryKey.create());
		}
	}

	/**
	 * Maps the properties of an {@link MappedEntity} dynamically by looking up the types of the columns and mapping them as properties, as far as supported.
	 * @param rsmd the ResultSetMetaData for the query that retrieved this MappedEntity
	 */
	void mapColumnsDynamically(final ResultSetMetaData rsmd) {
		try {
			final int columnCount = rsmd.getColumnCount();
			// JDBC column indexes start at 1; columns are appended after any already mapped. On an
			// exception the loop stops, the error is logged and columns added so far remain.
			for (int i = 1; i <= columnCount; i++) {
				mappedProperties.add(SqlTypeToMappedProperty.toMappedProperty(rsmd.getColumnName(i), rsmd.getColumnType(i), rsmd.getColumnTypeName(i), rsmd.getScale(i)));
			}
		} catch (NullPointerException | SQLException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		
	}		
	
	/**
	 * Starts true only when the string equals trueString; null or any other text starts as false.
	 */
	protected BooleanProperty initializeBooleanStringWrapperPropertyFor(final StringProperty stringProperty, final String trueString, final String falseString) {
		final BooleanProperty booleanStringWrapperProperty = new SimpleBooleanProperty(Objects.equals(stringProperty.get(), trueString));
		// Bind these together with a Converter
		Bindings.bindBidirectional(stringProperty, booleanStringWrapperProperty, new StringConverter<Boolean>() {
			@Override
            public Boolean fromString(String value) {
                if (value == null) {
                    return null;
                }
                // Blank or null text maps to null, while any non-blank text other than trueString
                // maps to false, so falseString is not required to match.
                value = value.trim();
                if (value.isEmpty()) {
                    return null;
                }
                return value.equals(trueString);
            }
			
            @Override
            public String toString(Boolean value) {
                // A null boolean writes an empty string, which fromString in turn reads back as
                // null.
                if (value == null) {
                    return "";
                }
                return value.equals(true) ? trueString : falseString;
            }
        });
		return booleanStringWrapperProperty;
	}


}
