package de.galvevel.workbench.gui.editor.tabs.settings.localsettings.model.entity;

/**
 * A key/value pair of the local settings, e.g. an additional logging property.
 */
public class Property {

	private String key;
	private String value;

	public Property() {
	}

	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
