package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog.model.entity;

/**
 * Read-only holder: every field is set once in the constructor and no setters exist.
 */
public class FormatOption {

	/**
	 * Name of the option
	 */
	private String name;

	/**
	 * Description of the option
	 */
	private String description;

	/**
	 * Value to set for the option
	 */
	private String value;

	/**
	 * Id of the referenced entry
	 */
	private Integer referenz;

	/**
	 * Construct a new FormatOption and hand over parameters
	 */
	public FormatOption(final String name, final String description, final String value, final Integer referenz) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.referenz = referenz;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public Integer getReferenz() {
		return referenz;
	}

	/**
	 * Only the name is returned, so anything rendering this option as text shows the name alone.
	 */
	@Override
	public String toString() {
		return name;
	}
}
