package de.galvevel.workbench.gui.editor.tabs.connections.connectiontype;

import de.galvevel.workbench.gui.controls.dialog.basedialog.BaseCTL;
import de.galvevel.workbench.gui.controls.tablefilter.TableFilter;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Presenter of {@link ConnectionTypesView}
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ConnectionTypesCTL extends BaseCTL
{
	/**
	 * The {@link TableView}
	 */
	@FXML
	private TableView<ConnectionType> table;

	/**
	 * The {@link TableColumn} for the ids of the {@link ConnectionType}
	 */
	@FXML
	private TableColumn<ConnectionType, Long> idColumn;

	/**
	 * The {@link TableColumn} for the types of the {@link ConnectionType}
	 */
	@FXML
	private TableColumn<ConnectionType, String> typeColumn;

	/**
	 * The {@link TableColumn} for the implementation of the {@link ConnectionType}
	 */
	@FXML
	private TableColumn<ConnectionType, String> clazzColumn;

	/**
	 * Initializer method of presenter of {@link ConnectionTypesView}
	 *
	 * @param connectionTypes The {@link ConnectionType}s that will be shown
	 */
	public void init(List<ConnectionType> connectionTypes)
	{
		// PropertyValueFactory finds getters by name ("id" finds getId). Renaming a getter in
		// ConnectionType leaves that column empty without any error.
		idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
		typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
		clazzColumn.setCellValueFactory(new PropertyValueFactory<>("clazz"));
		// A null list shows an empty table. The items are copied into a new observable list, so
		// later changes to the argument are not shown.
		table.setItems(FXCollections.observableArrayList(connectionTypes != null ? connectionTypes : List.of()));
		registerInput(table, false);
		// The filter is installed only after the items are in place.
		TableFilter.forTableView(table).apply();
	}

	/**
	 * Getter for the {@link TableView} of the presenter of the {@link ConnectionTypesView}
	 *
	 * @return Returns the {@link TableView} of the presenter of the {@link ConnectionTypesView}
	 */
	public TableView<ConnectionType> getTable()
	{
		return table;
	}

	/**
	 * Refresh the table
	 */
	public void refresh()
	{
		// Redraws the cells only; no data is reloaded.
		getTable().refresh();
	}
}
