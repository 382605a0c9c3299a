/*
 * Entity for one role row with name, type and description. The name and description properties
 * also serve JavaFX bindings and list display. Rows load ordered by ROLE_NAME. AuthorizationModel
 * looks for the first role of type "C" to find or create the admin role.
 */
package de.galvevel.workbench.gui.editor.tabs.settings.authorization.model.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;
import de.galvevel.workbench.gui.controls.listview.SimpleListViewText;

import javafx.beans.property.StringProperty;

/**
 * ORM mapped entity of the VV_SQTS_ROLE table. The type is "C" (config DB, admin) or "T" (TransDB, the default).
 */
@SuppressWarnings("javadoc")
public class Role extends MappedEntity<MappedLongPrimaryKey> implements SimpleListViewText
{
	private MappedStringProperty name;
	private MappedStringProperty type;
	private MappedStringProperty description;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable()
	{
		return MappedEntity.mapTable("VV_SQTS_ROLE", new MappedLongPrimaryKey("ROLE_ID"))
				.mapColumn(name = new MappedStringProperty("ROLE_NAME"))
				.mapColumn(type = new MappedStringProperty("ROLE_TYPE", "T"))
				.mapColumn(description = new MappedStringProperty("ROLE_DESCRIPTION")).orderBy("ROLE_NAME");
	}

	public String getName()
	{
		return name.getValue();
	}

	public void setName(String name)
	{
		this.name.setValue(name);
	}

	/**
	 * Exposes the JavaFX property behind the mapped name so UI controls can bind to it.
	 */
	public StringProperty nameProperty()
	{
		return name.valueProperty();
	}

	public MappedStringProperty getNameMappedProperty()
	{
		return name;
	}

	public String getType()
	{
		return type.getValue();
	}

	public void setType(String type)
	{
		this.type.setValue(type);
	}

	public MappedStringProperty getTypeMappedProperty()
	{
		return type;
	}

	public String getDescription()
	{
		return description.getValue();
	}

	public void setDescription(String description)
	{
		this.description.setValue(description);
	}

	public StringProperty descriptionProperty()
	{
		return description.valueProperty();
	}

	public MappedStringProperty getDescriptionMappedProperty()
	{
		return description;
	}

	/**
	 * List views show the role name, with the description as tool tip.
	 */
	@Override
	public String getListViewText()
	{
		return getName();
	}

	@Override
	public String getListViewToolTipText()
	{
		return getDescription();
	}
}
