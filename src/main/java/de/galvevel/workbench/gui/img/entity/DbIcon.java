package de.galvevel.workbench.gui.img.entity;

import de.galvevel.workbench.db.orm.MappedEntity;
import de.galvevel.workbench.db.orm.primarykey.MappedLongPrimaryKey;
import de.galvevel.workbench.db.orm.primarykey.MappedPrimaryKey;
import de.galvevel.workbench.db.orm.property.MappedBlobProperty;
import de.galvevel.workbench.db.orm.property.MappedStringProperty;

import java.io.ByteArrayInputStream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class DbIcon extends MappedEntity<MappedLongPrimaryKey> {
	// Database representation of the icon
	private MappedStringProperty name;
	private MappedBlobProperty icon;

	@Override
	protected MappedEntity<MappedPrimaryKey> mapTable() {
		// Maps the entity to VV_SQTS_ICON and takes its ids from the SQ_SQTS_OBJ generator. name
		// and icon are assigned only here, as a side effect of building the mapping, and every
		// accessor below dereferences them.
		return MappedEntity.mapTable("VV_SQTS_ICON",
				new MappedLongPrimaryKey("SQTS_ICON_ID", MappedPrimaryKey.Generator.SQ_SQTS_OBJ))
				.mapColumn(name = new MappedStringProperty("ICON_NAME")).mapColumn(icon = new MappedBlobProperty("ICON"));
	}

	public String getName() {
		return name.getValue();
	}

	/**
	 * @param name
	 *            the icon name to set
	 */
	public void setName(final String name) {
		this.name.setValue(name);
	}

	/**
	 * FX Property for the db icon name
	 * 
	 * @return the name property
	 */
	public StringProperty nameProperty() {
		return name.valueProperty();
	}

	public String getNameColumnName() {
		return name.getColumnName();
	}

	public Image getIconAsImage() {
		// A new Image is decoded from the stored bytes on each call. A null blob makes the
		// ByteArrayInputStream constructor throw NullPointerException.
		return new Image(new ByteArrayInputStream(getIcon()));
	}

	public ImageView getIconAsImageView() {
		return new ImageView(getIconAsImage());
	}

	public byte[] getIcon() {
		return icon.getValue();
	}

	/**
	 * @param icon
	 *            the icon to set
	 */
	public void setIcon(final byte[] icon) {
		this.icon.setValue(icon);
	}

	/**
	 * FX Property for the db icon byte array
	 * 
	 * @return the icon property
	 */
	public ObjectProperty<byte[]> iconProperty() {
		return icon.valueProperty();
	}

	public String getIconColumnName() {
		return icon.getColumnName();
	}

}
