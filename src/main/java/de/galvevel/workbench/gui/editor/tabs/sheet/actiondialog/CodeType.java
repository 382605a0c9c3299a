/*
 * Maps a code type name to its language identifier string.
 */
package de.galvevel.workbench.gui.editor.tabs.sheet.actiondialog;

public enum CodeType {
	SQL("sql"), MARKDOWN("markdown"), CLOB(""), SHELL("shell");

	private final String language;

	public String getLanguage() {
		return language;
	}

	/**
	 * A null name falls back to CLOB and yields an empty string; "SQL" yields "sql". A name that
	 * matches no constant makes valueOf throw IllegalArgumentException.
	 */
	public static String convert(final String codeType) {
		CodeType codeTypeEnum = CLOB;
		if (codeType != null) {
			codeTypeEnum = CodeType.valueOf(codeType);
		}
		return codeTypeEnum.language;
	}

	private CodeType(final String language) {
		this.language = language;
	}
}
