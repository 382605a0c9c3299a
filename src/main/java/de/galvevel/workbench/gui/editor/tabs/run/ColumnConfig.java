/*
 * Bean that holds one column's visibility, sort direction and position. Its static Jackson helpers
 * turn any object into pretty-printed JSON and back.
 */
package de.galvevel.workbench.gui.editor.tabs.run;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javafx.scene.control.TableColumn;

public class ColumnConfig {

	private boolean visible = true;
	private TableColumn.SortType sortType = TableColumn.SortType.ASCENDING;
	/**
	 * Position that ActionTableView uses to order the columns, lowest first.
	 */
	private int index = 0;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public TableColumn.SortType getSortType() {
		return sortType;
	}

	public void setSortType(TableColumn.SortType sortType) {
		this.sortType = sortType;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public static String toJson(Object o) throws JsonProcessingException {
		return new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(o);
	}

	/**
	 * Throws on malformed JSON or on properties the class lacks instead of returning defaults;
	 * ActionTableConfig catches this.
	 */
	public static <T> T fromJson(String json, Class<T> clazz) throws JsonParseException, JsonMappingException, IOException {
		return new ObjectMapper().readValue(json, clazz);
	}

}
