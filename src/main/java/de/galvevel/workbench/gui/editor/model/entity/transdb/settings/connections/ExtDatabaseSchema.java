/*
 * Represents one row of VV_SQTS_DATABASE_SCHEMA: a schema name and a grant flag held as a string,
 * stored under a DATABASE_ID key. Several rows can share one DATABASE_ID and are told apart by
 * schema name. The mapped properties are created inside mapTable, and JavaFX properties expose
 * them for binding. The grant flag is also offered as a boolean view.
 */
package de.galvevel.workbench.gui.editor.model.entity.transdb.settings.connections;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

/**
 * Java object representation of a row in table VV_SQTS_DATABASE_SCHEMA
 */
public class ExtDatabaseSchema extends MappedEntity<MappedLongPrimaryKey>  {

	/**
	 * Assigned inside mapTable as each column is registered; every accessor below reads these same
	 * instances.
	 */
	private MappedStringProperty schema;
	private MappedStringProperty isGrantAllowed;
	/**
	 * Created on the first call to grantAllowedBooleanProperty and reused after that.
	 */
	private BooleanProperty grantAllowedBoolean;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		return MappedEntity.mapTable("VV_SQTS_DATABASE_SCHEMA", new MappedLongPrimaryKey("DATABASE_ID"))
				.mapColumn(schema = new MappedStringProperty("SCHEMA_NAME"))
				.mapColumn(isGrantAllowed = new MappedStringProperty("GRANT_ALLOWED"));
	}

	@Override
	public String toString() {
		return schema.getValue();
	}

	@Override
	public boolean equals(Object o) {
		// Two schemas are equal only if they are of exactly the same class and have the same
		// schema name. The DATABASE_ID is not compared, so the same name under different databases
		// counts as equal.
		if(o == null) {
			return false;
		}
		if(o == this) {
			return true;
		}
		if(!(o.getClass().equals(this.getClass()))) {
			return false;
		}
		ExtDatabaseSchema extDS = (ExtDatabaseSchema) o;
		return ( this.getSchema().equals( extDS.getSchema()));
	}

	@Override
	public int hashCode() {
		return schema.hashCode();
	}

	/**
	 * @return the schema
	 */
	public String getSchema() {
		return schema.getValue();
	}

	/**
	 * @param schema the schema to set
	 */
	public void setSchema(String schema) {
		this.schema.setValue(schema);
	}
	
	public StringProperty schemaProperty() {
		return schema.valueProperty();
	}
	
	public String getSchemaColumnName() {
		return schema.getColumnName();
	}
	
	/**
	 * @return the isGrantAllowed
	 */
	public String getIsGrantAllowed() {
		return isGrantAllowed.getValue();
	}

	/**
	 * @param isGrantAllowed the isGrantAllowed to set
	 */
	public void setIsGrantAllowed(String isGrantAllowed) {
		this.isGrantAllowed.setValue(isGrantAllowed);
	}

	public StringProperty isGrantAllowedProperty() {
		return isGrantAllowed.valueProperty();
	}
	
	public BooleanProperty grantAllowedBooleanProperty() {
		if (grantAllowedBoolean == null) {
			// Built once over the string property, with "Y" and "N" as its two string values.
			// Later calls return this same instance, so existing bindings stay attached.
			grantAllowedBoolean  = initializeBooleanStringWrapperPropertyFor(isGrantAllowedProperty(), "Y", "N");
		}
		return grantAllowedBoolean;
	}
	
	public String getIsGrantAllowedColumnName() {
		return isGrantAllowed.getColumnName();
	}
}
