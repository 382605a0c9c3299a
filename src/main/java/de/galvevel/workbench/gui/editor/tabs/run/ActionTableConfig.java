/*
 * Keeps per-column display settings as JSON strings, keyed by column name, in an in-memory map.
 * bindColumn applies the stored or default ColumnConfig to a column and attaches it as the
 * column's user data. It also writes each later visibility change back to the map.
 */
package de.galvevel.workbench.gui.editor.tabs.run;

import de.galvevel.workbench.log.LogUtilities;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TableColumn;

public class ActionTableConfig {

	private static final Logger LOGGER = Logger.getLogger(ActionTableConfig.class.getName());

	private final Map<String, String> userPreferences = new HashMap<>();


	/**
	 * The config stays attached as user data so that ActionTableView can later sort its columns by
	 * the stored index.
	 */
	public void bindColumn(final  String columnName, TableColumn<?,?> column){
		ColumnConfig conf = loadColumnConfig(columnName);
		column.setVisible(conf.isVisible());
		column.setSortType(conf.getSortType());
		column.visibleProperty().addListener((ChangeListener)  (observable, oldValue, newValue) -> {
			conf.setVisible((boolean)newValue);
			saveColumnConfig(columnName, conf);
		});
		column.setUserData(conf);
	}

	private ColumnConfig loadColumnConfig(String columnName) {
		String confAsJson = userPreferences.get(columnName);
		// A name with nothing stored gets the defaults: visible, ascending, index 0.
		if ( confAsJson == null ) {
			return new ColumnConfig();
		} else {
			try {
				return ColumnConfig.fromJson(confAsJson, ColumnConfig.class);
			} catch (Exception e) {
				LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Load column preferences", columnName, e);
				return null;
			}
		}
	}

	private void saveColumnConfig(String columnName, ColumnConfig conf) {
		try {
			userPreferences.put(columnName, ColumnConfig.toJson(conf));
		} catch (Exception e) {
			LogUtilities.logSevereExceptionAndShowDialog(LOGGER, "Save column preferences", columnName, e);
		}
	}

}
